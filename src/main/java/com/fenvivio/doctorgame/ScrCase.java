/*
 * Runs a single patient case from arrival to report, then routes the player onward. CaseScreen
 * builds an action bar, a header with stability and vitals, a six-tab row and a scrolling panel.
 * Each tab renderer reads and writes the shared Engine.SES session and its current case, and most
 * actions end in a status refresh, a death check and Engine.persist. Finishing a case hands off to
 * Result, which picks the next case, the level or daily summary, or the endless-shift summary,
 * while leave rebuilds the screen stack back to the right menu. The static tables map departments
 * and drug categories to sound names and define the tabs.
 */
package com.fenvivio.doctorgame;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// ================= شاشة الحالة =================
final class ScrCase {

    /** يربط قسم المستشفى بصوت دخول المريض. */
    static final Map<String,String> WORLD_SOUND = new HashMap<>();
    /** يربط فئة العلاج بصوت إعطائه. */
    static final Map<String,String> DRUG_SOUND = new HashMap<>();
    /** التبويبات: المعرّف، الأيقونة، الاسم. */
    static final String[][] TABS;

    static {
        // Flat key/value list read two entries at a time by the loop below: entry i is a
        // department id and entry i+1 its sound, so "er" maps to "siren2". Several departments
        // share "door". The array length must stay even or the loop reads past the end.
        String[] w = {
            "er","siren2","peds","babycry","chest","cough","int","stomach","surg","groan",
            "orth","bone","ent","sneeze","card","heartbeat1","neuro","groan2","icu","monitor",
            "ob","door","eye","door","derm","door","uro","water","dent","drill",
            "psy","door","neo","babycry2","onc","heartbeat4","sport","bone","plast","scissors",
            "anes","ventilator","occ","drill","trop","cough","nutr","stomach"
        };
        for (int i=0;i<w.length;i+=2) WORLD_SOUND.put(w[i], w[i+1]);
        // Same paired layout as the department list, keyed by drug category; execPlan looks the
        // category up through Data.drugs and falls back to "pills" for categories missing here.
        String[] d = {
            "abx","pills","pain","syringe","card","syringe","resp","breath","gi","water",
            "endo","syringe","neuro","syringe","proc","tape","local","pills","ob","syringe",
            "gen","select","uro","pills","vit","pills","anti","syringe","vacc","syringe",
            "heme","syringe","immun","syringe"
        };
        for (int i=0;i<d.length;i+=2) DRUG_SOUND.put(d[i], d[i+1]);
        // Each row is id, icon, label. The id is what s.tab stores and renderPanel switches on,
        // the array order is the on-screen tab order, and nameOfTab and the accessibility text
        // "tab i+1 of 6" both read from this table.
        TABS = new String[][]{
            {"hist","🗣️","التاريخ"},
            {"exam","🩺","الفحص"},
            {"tests","🧪","الفحوصات"},
            {"dx","🔍","التشخيص"},
            {"rx","💊","العلاج"},
            {"disp","🏁","التصرف"}
        };
    }

    /** يعرض الإنجازات الجديدة في رسالة واحدة. */
    static void showAchs(List<Engine.Ach> list) {
        // Returns quietly on null or empty input, so callers can pass Engine.checkAchievements()
        // straight through. Otherwise it plays one sound and joins every achievement into one
        // message, one line each with icon, name and coin reward, trimming the final newline.
        if (list==null||list.isEmpty()) return;
        Snd.sfx("tada");
        StringBuilder sb=new StringBuilder();
        for (Engine.Ach ach:list) sb.append(ach.ic).append(" ").append(ach.n).append(" — +").append(ach.r).append(" عملة\n");
        UI.msg("🏆 إنجاز جديد!",sb.toString().trim(),"رائع",null);
    }

    /** بعد المكافأة: رسالة الترقية (إن وُجدت) ثم الإنجازات. */
    static void afterReward(int rankUp) {
        // Achievements are checked before the promotion message is shown, so both dialogs reflect
        // the same state. A negative rankUp, such as the -1 LevelEndScreen passes, skips the
        // promotion and only the achievements appear; a non-negative value is used as an index
        // into Data.ranks.
        List<Engine.Ach> list=Engine.checkAchievements();
        if (rankUp>=0) {
            Snd.sfx("levelup");
            UI.msg("🎓 ترقية!","تمت ترقيتك إلى رتبة: "+Data.ranks.get(rankUp).n+"\nحصلت على نقطة مهارة و100 عملة!","ممتاز",null);
        }
        showAchs(list);
    }

    /** يغلق الجلسة ويعيد بناء مكدس الشاشات حسب نوعها. */
    static void leave() {
        // Mode and world are read before Engine.clearSession because they decide which screens to
        // rebuild. The stack is always rebuilt from Home. Practice adds the training home and the
        // disease practice list, career adds the career screen and the world screen for the saved
        // world, and any other mode returns to Home alone. Only the top screen is rendered.
        MainActivity act=UI.A;
        Engine.Session ses=Engine.SES;
        String mode=ses!=null?ses.mode:null;
        String world=ses!=null?ses.world:null;
        Engine.clearSession();
        act.stack.clear();
        Screen home=new ScrHome.Home(); home.a=act; act.stack.add(home);
        if ("practice".equals(mode)) {
            Screen train=new ScrTrain.TrainHome(); train.a=act; act.stack.add(train);
            Screen dis=new ScrTrain.DisPractice(); dis.a=act; act.stack.add(dis);
        }
        if ("career".equals(mode)) {
            Screen career=new ScrHome.Career(); career.a=act; act.stack.add(career);
            Screen ws=new ScrHome.World(world); ws.a=act; act.stack.add(ws);
        }
        Snd.music("heroic");
        act.render(act.top());
    }

    // ---------- شاشة الحالة (لب اللعبة) ----------
    static class CaseScreen extends Screen {
        // الجلسة والحالة الحالية
        final Engine.Session s;
        /**
         * Set once from s.cur() in the constructor, so moving to another case means building a new
         * CaseScreen, as Result does.
         */
        Engine.Case c;
        // عناصر واجهة ديناميكية تتحدث عند كل إجراء
        TextView stabV, vitV;
        /**
         * These containers are refilled in place by refreshStatus, buildTabs, drawPlan and
         * fillDrugs instead of rebuilding the whole screen; planBox and drugBox exist only after
         * panelRx has run.
         */
        LinearLayout barBox, panel, tabsRow, drugBox, planBox;
        ScrollView psv;
        View stabBar;
        /**
         * eventShowing stops triggerEvent from opening a second emergency dialog while one is on
         * screen; dying limits patientDied to a single dialog per screen instance.
         */
        boolean eventShowing = false, dying = false;
        /**
         * Maps each test category to whether fillTests shows it expanded; a missing key counts as
         * collapsed. It lives on the screen, not the session, so it resets when a new screen is
         * built.
         */
        HashMap<String,Boolean> open = new HashMap<>();   // حالة طي فئات الفحوصات
        /**
         * One search text is shared by the tests tab and the treatment tab: switching tabs
         * preloads the other field with the same text, and useHint clears it when it sends the
         * player to a treatment category.
         */
        String query = "";                                // نص البحث الحالي

        /**
         * Requires Engine.SES to be non-null with a current case, since s.cur() is called on it
         * directly.
         */
        CaseScreen() {
            s = Engine.SES; c = s.cur();
            showBack = false;
        }

        @Override String title() { return Engine.headline(c); }
        @Override String music() { return ScrHome.musicFor(s); }
        /** الخروج: حفظ وعودة، أو إلغاء المناوبة، أو إكمال العلاج. */
        @Override void onBack() {
            // Three choices: save and go home after sync; cancel the shift through a second
            // confirmation that calls ScrCase.leave; or continue, whose null action adds no
            // behaviour of its own.
            UI.dialog("مغادرة المريض؟",
                UI.tv("تقدمك محفوظ بالكامل. عندما تعود ستجد نفس المريض بالضبط وعلى نفس الحال.",16,UI.TX),
                new String[]{"حفظ والخروج للقائمة","إنهاء المناوبة وإلغاؤها","أكمل العلاج"},
                new Runnable[]{
                    ()->{ sync(); Engine.persist(); a.home(); },
                    ()->UI.confirm("إلغاء المناوبة؟","ستفقد تقدم هذه المناوبة المحفوظة نهائياً.","نعم، ألغِ","تراجع",
                        ()->ScrCase.leave()),
                    null}, true);
        }

        /**
         * Gives the session a tab before persisting, so a resumed case opens on history rather
         * than with no tab selected.
         */
        void sync() {
            s.tab = s.tab==null?"hist":s.tab;
            Engine.persist();
        }

        /**
         * Built top to bottom: action bar, patient header, tab row, then a ScrollView whose height
         * of 0 with weight 1 takes the remaining space. -1 and -2 are MATCH_PARENT and
         * WRAP_CONTENT. The three calls at the end fill the tabs, the header and the panel from
         * the current session state.
         */
        @Override View root() {
            LinearLayout root = UI.vbox();
            // ----- شريط العنوان (مغادرة + عنوان + تلميح + حقيبة) -----
            LinearLayout top = UI.hbox();
            top.setPadding(UI.dp(8),UI.dp(6),UI.dp(8),UI.dp(6));
            top.setBackground(UI.rect(UI.alpha(UI.CARD,235),0,0,0));

            Button exitB = UI.button("✖",UI.TONAL,this::onBack);
            // Both the TextView and the View minimum setters are used, so neither limit leaves the
            // touch target below 48dp.
            exitB.setMinWidth(UI.dp(48)); exitB.setMinimumWidth(UI.dp(48));
            exitB.setMinHeight(UI.dp(48)); exitB.setMinimumHeight(UI.dp(48));
            UI.cd(exitB, "مغادرة الحالة وحفظ التقدم");
            top.addView(exitB);
            titleV = UI.tvb(Engine.headline(c),17,UI.P); UI.heading(titleV);
            titleV.setFocusable(true);
            // Zero width with weight 1 lets the title take whatever width the three buttons leave.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,-2,1f);
            tlp.leftMargin = UI.dp(8); tlp.rightMargin = UI.dp(8);
            top.addView(titleV,tlp);
            // The count shown is purchased hints plus this case's free hints. refreshStatus finds
            // this button again by its "hint" tag and keeps the count current after hints or
            // coffee are used.
            Button hintB = UI.button("💡 "+(Save.inv("hint")+c.freeHints),UI.TONAL,this::useHint);
            hintB.setTag("hint");
            hintB.setMinWidth(UI.dp(60)); hintB.setMinimumWidth(UI.dp(60));
            hintB.setMinHeight(UI.dp(48)); hintB.setMinimumHeight(UI.dp(48));
            UI.cd(hintB, "اطلب تلميحاً. لديك "+(Save.inv("hint")+c.freeHints)+" تلميحات");
            top.addView(hintB);
            Button bagB = UI.button("🎒",UI.TONAL,this::bagDialog);
            bagB.setMinWidth(UI.dp(48)); bagB.setMinimumWidth(UI.dp(48));
            bagB.setMinHeight(UI.dp(48)); bagB.setMinimumHeight(UI.dp(48));
            UI.cd(bagB, "حقيبة المستلزمات");
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2,-2); bp.leftMargin=UI.dp(4);
            top.addView(bagB,bp);
            root.addView(top,new LinearLayout.LayoutParams(-1,-2));

            // ----- رأس معلومات المريض (الاستقرار والعلامات الحيوية) -----
            LinearLayout head = UI.vbox();
            head.setPadding(UI.dp(12),UI.dp(6),UI.dp(12),UI.dp(4));
            // The context prefix depends on mode. Career shows the world name and level. Endless
            // shows wave+1, so wave 0 reads as wave 1, plus the remaining lives. Practice shows a
            // fixed label, and every other mode is labelled as the daily challenge. Endless also
            // shows ∞ instead of the session's case count.
            String ctx = s.mode.equals("career") ? Data.worldById.get(s.world).n+" · المستوى "+s.level+" · "
                : s.mode.equals("endless") ? "الموجة "+(s.wave+1)+" · الأرواح "+s.lives+" · "
                : s.mode.equals("practice") ? "🎯 وضع التدريب · " : "التحدي اليومي · ";
            head.addView(UI.tv(ctx+"المريض "+(s.idx+1)+" من "+
                (s.mode.equals("endless")?"∞":s.cases.size())+(c.boss?" · زعيم المستوى 🐉":""),13,UI.MUT));
            stabV = UI.tvb("",15,UI.TX); head.addView(stabV);
            barBox = UI.vbox(); head.addView(barBox);
            vitV = UI.tv("",14,UI.TX); vitV.setPadding(0,UI.dp(4),0,0); head.addView(vitV);
            root.addView(head,new LinearLayout.LayoutParams(-1,-2));

            // ----- شريط التبويبات -----
            tabsRow = UI.hbox(); tabsRow.setPadding(UI.dp(4),UI.dp(2),UI.dp(4),UI.dp(2));
            root.addView(tabsRow,new LinearLayout.LayoutParams(-1,-2));

            // ----- لوحة المحتوى القابلة للتمرير -----
            psv = new ScrollView(a); psv.setFillViewport(true);
            panel = UI.vbox(); panel.setPadding(UI.dp(12),UI.dp(6),UI.dp(12),UI.dp(24));
            psv.addView(panel,new ViewGroup.LayoutParams(-1,-2));
            root.addView(psv,new LinearLayout.LayoutParams(-1,0,1f));

            buildTabs(); refreshStatus(); renderPanel();
            return root;
        }

        /**
         * Runs only while the session phase is null or "case". The department sound falls back to
         * "door" for departments missing from WORLD_SOUND, and an extra alert with vibration plays
         * when c.d.u is 3 or more.
         */
        @Override void onShow() {
            if (s.phase!=null && !s.phase.equals("case")) return;
            // صوت الدخول يميز القسم
            Snd.sfx(WORLD_SOUND.containsKey(c.d.w)? WORLD_SOUND.get(c.d.w):"door",0.9f);
            if (c.d.u>=3) { Snd.sfx("alert",0.5f); Snd.vibrate(80); }
            // عند أول دخول للحالة تُنطق الشكوى ويُعلن المريض
            if (c.actions==0) {
                Snd.speak(c.name+". "+Engine.cc(c));
                UI.announce((Gen.fem(c)?"مريضة جديدة. ":"مريض جديد. ")+Engine.headline(c)+". "+c.arrival+(Gen.fem(c)?". تقول: ":". يقول: ")+Engine.cc(c));
            }
            // A case saved after death but before finishing resumes straight into the death
            // dialog. Otherwise, a due emergency event is opened half a second later on the
            // activity handler.
            if (c.dead && !c.finished) {
                patientDied();
            } else if (Engine.eventDue(c)) a.H.postDelayed(this::triggerEvent,500);
        }

        // ----- بناء وإدارة التبويبات -----
        void buildTabs() {
            // Rebuilt from scratch on every tab change, so colours and the "selected" suffix
            // follow s.tab. Each tab is an icon-over-label box with equal weight. The icon and
            // label are hidden from accessibility, and the box carries one description such as
            // "label. tab 3 of 6. selected".
            tabsRow.removeAllViews();
            for (int i=0;i<TABS.length;i++) {
                final String id=TABS[i][0]; boolean sel=id.equals(s.tab);
                // التبويب أيقونة فوق نص
                LinearLayout b=UI.vbox(); b.setGravity(Gravity.CENTER);
                b.setPadding(UI.dp(2),UI.dp(6),UI.dp(2),UI.dp(6));
                b.setBackground(UI.ripple(UI.rect(sel?UI.P:UI.CARD2,sel?UI.P:UI.alpha(UI.P,70),1,12)));
                TextView ic=UI.tv(TABS[i][1],18,sel?0xFF04101F:UI.TX);
                ic.setGravity(Gravity.CENTER); ic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                b.addView(ic);
                TextView lb=UI.tvb(TABS[i][2],11,sel?0xFF04101F:UI.TX);
                lb.setGravity(Gravity.CENTER); lb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                lb.setSingleLine(); lb.setEllipsize(TextUtils.TruncateAt.END); b.addView(lb);
                b.setClickable(true); b.setFocusable(true);
                b.setContentDescription(TABS[i][2]+". تبويب "+(i+1)+" من "+TABS.length+(sel?". محدد":""));
                // Reports the box to accessibility services under the Button class name, so a
                // LinearLayout is announced as a pressable control.
                b.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override public void onInitializeAccessibilityNodeInfo(View h, AccessibilityNodeInfo n) {
                        super.onInitializeAccessibilityNodeInfo(h,n);
                        n.setClassName(Button.class.getName());
                    }
                });
                b.setOnClickListener(v->{Snd.sfx("select",0.6f); setTab(id,true);});
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1f);
                p.setMargins(UI.dp(2),0,UI.dp(2),0);
                tabsRow.addView(b,p);
            }
        }
        /**
         * s.tab is set first because buildTabs and renderPanel both read it; the session is then
         * persisted so the tab survives a resume. ann decides whether the tab name is announced.
         */
        void setTab(String id, boolean ann) {
            s.tab=id; buildTabs(); renderPanel(); Engine.persist();
            if (ann) UI.announce(nameOfTab(id));
        }
        /**
         * Unknown ids fall back to the id itself.
         */
        String nameOfTab(String id){ for(String[] t:TABS) if(t[0].equals(id)) return t[2]; return id; }

        // ----- تحديث واجهة رأس المعلومات -----
        void refreshStatus() {
            // Stability is rounded, then banded: above 66 is stable, above 33 is shaky, anything
            // else is critical, and text and bar take the matching colour. For example c.stab 66.4
            // rounds to 66 and is shaky, while 66.5 rounds to 67 and is stable.
            int st=(int)Math.round(c.stab);
            String stabLabel=st>66?"مستقر":st>33?"متأرجح":"حرج";
            stabV.setText(Gen.ui(c,"استقرار المريض ")+st+"٪ — "+stabLabel
                +"   ⏱️ "+c.time+" د   🪙 "+Save.coins());
            stabV.setContentDescription(Gen.ui(c,"استقرار المريض ")+st
                +" بالمئة، "+stabLabel+". الوقت المنقضي "+c.time+" دقيقة. رصيدك "+Save.coins()+" عملة");
            stabV.setTextColor(st>66?UI.GOOD:st>33?UI.MID:UI.BAD);
            barBox.removeAllViews(); barBox.addView(UI.bar(st,st>66?UI.GOOD:st>33?UI.MID:UI.BAD));

            // العلامات الحيوية: القيم الشاذة ملوّنة ومعلّمة بسهم
            String[][] vit={{"t","🌡️","الحرارة",c.v("t")+" °م"},{"hr","💓","النبض",(int)c.v("hr")+"/د"},
                {"sys","🩸","الضغط",(int)c.v("sys")+"/"+(int)c.v("dia")},{"rr","🫁","التنفس",(int)c.v("rr")+"/د"},
                {"spo2","🫧","الأكسجين",(int)c.v("spo2")+"%"},{"bg","🍬","السكر",""+(int)c.v("bg")}};
            // Each vitals row is key, icon, spoken name, display value. Blood pressure is keyed by
            // "sys" but shows sys/dia, so only the systolic value decides its state.
            // Engine.vitalState's result colours the entry red whenever it is non-empty, but only
            // "hi" and "lo" add an arrow. Three entries share a line: i%3==2 puts a newline after
            // the third and the sixth.
            SpannableStringBuilder sb=new SpannableStringBuilder();
            // نص منطوق لقارئ الشاشة بالكلمات بدل الرموز
            StringBuilder spoken=new StringBuilder("العلامات الحيوية. ");
            for(int i=0;i<vit.length;i++){
                String k=vit[i][0]; String lv=Engine.vitalState(k,c.v(k),c.age);
                int start=sb.length();
                sb.append(vit[i][1]).append(" ").append(vit[i][3])
                  .append(lv.equals("hi")?"▲":lv.equals("lo")?"▼":"");
                if(!lv.isEmpty()) sb.setSpan(new ForegroundColorSpan(UI.BAD),start,sb.length(),0);
                sb.append(i%3==2?"\n":"   ");
                String spokenState=lv.equals("hi")?"مرتفع":lv.equals("lo")?"منخفض":"طبيعي";
                // Spoken text replaces the per-minute and percent symbols with words. A heart rate
                // of 120 flagged "hi" is read as the name, 120 per minute, then high.
                spoken.append(vit[i][2]).append(" ").append(vit[i][3].replace("/د"," بالدقيقة").replace("%"," بالمئة"))
                      .append(" ").append(spokenState).append(". ");
            }
            vitV.setText(sb);
            vitV.setContentDescription(spoken.toString()); vitV.setFocusable(true);
            // عداد التلميحات في زر الشريط العلوي
            View hv=null; if(titleV!=null&&titleV.getParent()!=null) hv=((View)titleV.getParent()).findViewWithTag("hint");
            if(hv instanceof Button){ ((Button)hv).setText("💡 "+(Save.inv("hint")+c.freeHints)); hv.setContentDescription("اطلب تلميحاً. لديك "+(Save.inv("hint")+c.freeHints)+" تلميحات"); }
            // warned makes the critical alert fire once per drop. It is set at 33 or below and
            // cleared only above 40, so stability moving between 34 and 40 after an alert does not
            // trigger it again.
            if(st<=33&&!c.warned){ c.warned=true; Snd.sfx("alert"); Snd.vibrate(150); UI.announce(Gen.ui(c,"تحذير: حالة المريض حرجة!")); }
            if(st>40) c.warned=false;
        }

        // ----- معالجة مشتركة بعد كل فعل -----
        void afterAction() {
            // Common tail for questions, exams and tests run through qa. Engine.checkDeath returns
            // null, "dead" or a rescue outcome. "revive" is reported as the revival injection and
            // any other non-null result as the ICU rescue, with status refreshed again to show the
            // restored stability. On death the session is persisted before the dialog, and the
            // event check is skipped.
            refreshStatus();
            String death = Engine.checkDeath(c);
            if(death!=null&&!death.equals("dead")){
                Snd.sfx("zap"); Snd.sfx("powerup",0.8f); Snd.vibrate(200);
                String m=Gen.ui(c,death.equals("revive")?"⚡ حقنة الإنعاش أنقذت المريض!":"🏥 الرعاية المركزة أنقذت المريض!");
                UI.toast(m); UI.announce(m); refreshStatus();
            } else if("dead".equals(death)){
                Engine.persist(); patientDied(); return;
            }
            Engine.persist();
            // Events are checked after persisting, with a short delay so the action's own feedback
            // comes first; triggerEvent checks eventDue again itself.
            if (Engine.eventDue(c)) a.H.postDelayed(this::triggerEvent,350);
        }

        /** توفي المريض: حوار واحد يقود إلى شاشة التقرير. */
        void patientDied() {
            // Reached from onShow, afterAction, execPlan, runCpr and triggerEvent; the dying flag
            // keeps repeated calls from stacking dialogs. The single button goes to finishCase,
            // which ignores a case that is already finished.
            if (dying) return; dying=true;
            Snd.flatline();
            Snd.vibrate(500);
            UI.dialog(Gen.ui(c,"💔 توفي المريض"),
                UI.tv(Gen.ui(c,"انخفض استقرار المريض إلى الصفر.")
                    +" تعلّم من هذه الحالة وحاول أن تكون أسرع وأدق في المرة القادمة.",16,UI.TX),
                new String[]{"عرض التقرير"},
                new Runnable[]{this::finishCase},false);
            UI.announce(Gen.ui(c,"توفي المريض"));
        }

        // ----- رسم لوحة المحتوى حسب التبويب النشط -----
        void renderPanel() {
            // Scrolls back to the top on each redraw. Only five ids have their own branch; any
            // other value of s.tab, "disp" included, renders the disposition tab.
            panel.removeAllViews(); psv.scrollTo(0,0);
            switch (s.tab) {
                case "hist":  panelHist(); break;
                case "exam":  panelExam(); break;
                case "tests": panelTests(); break;
                case "dx":    panelDx(); break;
                case "rx":    panelRx(); break;
                default:      panelDisp(); break;
            }
        }

        // ----- عنصر سؤال/إجراء يكشف إجابته عند الضغط -----
        interface Asker { String ask(); }
        /**
         * Builds one tappable question row. done and ans are the saved state. The one-element
         * arrays dn and last let the click lambda and the paint runnable share and change that
         * state. The first tap calls act.ask: a null result leaves the row unanswered and skips
         * afterAction. Once answered, taps only repeat the known answer. The ask and reply sounds
         * are skipped only when ansLabel is exactly the exam label that panelExam passes.
         */
        LinearLayout qa(String q,boolean done,String ans,Asker act,String ansLabel) {
            LinearLayout it=UI.vbox(); it.setPadding(UI.dp(12),UI.dp(10),UI.dp(12),UI.dp(10));
            TextView t=UI.tvb((done?"✔ ":"❓ ")+q,16,UI.TX); t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); it.addView(t);
            TextView av=UI.tv("",15,UI.GOOD); av.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); av.setPadding(0,UI.dp(4),0,0); it.addView(av);
            it.setClickable(true); it.setFocusable(true); final boolean[] dn={done};
            // آخر إجابة معروفة تُرسم وتُعاد عند الضغط ثانية
            final String[] last={ans};
            // paint redraws the background, the tick or question mark, the answer line and the
            // description from dn and last; the answer line stays GONE until answered.
            Runnable paint=new Runnable(){public void run(){it.setBackground(UI.ripple(UI.rect(dn[0]?UI.alpha(UI.GOOD,30):UI.CARD,dn[0]?UI.GOOD:UI.alpha(UI.P,110),1.2f,14)));t.setText((dn[0]?"✔ ":"❓ ")+q);
                if(dn[0]){ av.setVisibility(View.VISIBLE); av.setText("الإجابة: "+last[0]); it.setContentDescription(q+". "+ansLabel+": "+last[0]); } else { av.setVisibility(View.GONE); it.setContentDescription(q); } }};
            paint.run();
            it.setAccessibilityDelegate(new View.AccessibilityDelegate(){
                @Override public void onInitializeAccessibilityNodeInfo(View h, AccessibilityNodeInfo n){
                    super.onInitializeAccessibilityNodeInfo(h,n); n.setClassName(Button.class.getName()); }});
            it.setOnClickListener(v->{
                if(dn[0]){UI.announce(ansLabel+": "+last[0]);Snd.speak(last[0]);return;}
                // أصوات السؤال والرد لأسئلة المريض فقط، لا لنتائج الفحص
                if(!ansLabel.equals("نتيجة الفحص")) Fx.askPop();
                String r=act.ask(); if(r==null) return;
                if(!ansLabel.equals("نتيجة الفحص")) Fx.reply(c,r);
                dn[0]=true;last[0]=r;paint.run();UI.announce(ansLabel+": "+r);afterAction(); });
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=UI.dp(6);it.setLayoutParams(lp);
            return it;
        }
        void sec(String t){ panel.addView(UI.h2(t)); }

        // ===== تبويب الاستجواب =====
        void panelHist() {
            // The complaint card is focusable with one combined description, so a screen reader
            // reads arrival, patient and complaint together.
            LinearLayout rc=UI.card(UI.S); rc.setFocusable(true);			// بطاقة الشكوى
            rc.addView(UI.tv(c.arrival+".",14,UI.MUT));
            rc.addView(UI.tvb("«"+Engine.cc(c)+"»",17,UI.TX));
            rc.setContentDescription(c.arrival+". "+Gen.pt(c)+(Gen.fem(c)?" تقول: ":" يقول: ")+Engine.cc(c));
            UI.add(panel,rc,4);

            // تظهر الأسئلة المهمة فقط ما لم يطلب اللاعب عرض الكل
            Set<String> shown = s.allQ ? null : Engine.histShown(c);
            // shown is null when every question is requested; otherwise only ids in
            // Engine.histShown appear. Ids use the prefix s_ for symptoms, h plus list position
            // for detailed items and g_ for general history. Every filtered-out question adds to
            // hidden, which feeds the reveal button's count.
            int hidden=0;
            sec("الأعراض");
            for (String sid : Data.symOrder) {
                if (shown!=null&&!shown.contains("s_"+sid)) { hidden++; continue; }
                boolean done=c.asked.contains("s_"+sid);
                panel.addView(qa(Engine.symQ(c,sid),done,done?Engine.answerSym(c,sid):"",
                    ()->{ String r=Engine.askSym(c,sid); Snd.speak(r); return r;},"الإجابة"));
            }
            sec("أسئلة تفصيلية");
            // An item with hi.i at 0 or above points at row hi.i of the disease's history table
            // and counts as asked through the "hx" key for that row in c.asked. A negative hi.i
            // means the item carries its own question, answer and done flag. The click passes the
            // list position idx, not hi.i, to Engine.askHxItem.
            for (int i=0;i<c.hxItems.size();i++) {
                if (shown!=null&&!shown.contains("h"+i)) { hidden++; continue; }
                final int idx=i;
                Engine.HxItem hi=c.hxItems.get(i);
                String q=Engine.hxQ(c,hi.i>=0?c.d.hx.get(hi.i)[0]:hi.q);
                boolean done=hi.i>=0?c.asked.contains("hx"+hi.i):hi.done;
                String ans=Gen.t(c,hi.i>=0?c.d.hx.get(hi.i)[1]:hi.a);
                panel.addView(qa(q,done,done?ans:"",()->{ String r=Engine.askHxItem(c,idx); Snd.speak(r); return r;},"الإجابة"));
            }
            sec("التاريخ العام");
            for (String gid : Data.genq.keySet()) {
                // The pregnancy question is dropped entirely when Gen.showPreg is false and is not
                // counted in hidden, unlike questions filtered by shown.
                if (gid.equals("preg")&&!Gen.showPreg(c)) continue;
                if (shown!=null&&!shown.contains("g_"+gid)) { hidden++; continue; }
                boolean done=c.asked.contains("g_"+gid);
                panel.addView(qa(Engine.genQ(c,gid),done,done?Engine.answerGen(c,gid):"",
                    ()->{ String r=Engine.askGen(c,gid); Snd.speak(r); return r;},"الإجابة"));
            }
            // Toggling s.allQ redraws the panel. The reveal button appears only when something was
            // actually hidden, and its label carries that count.
            if (s.allQ) {
                UI.add(panel,UI.button("🔽 إخفاء الأسئلة الإضافية (عرض الأسئلة المهمة فقط)",UI.TONAL,()->{
                    s.allQ=false; renderPanel(); UI.announce("تم عرض الأسئلة المهمة فقط"); }),10);
            } else if (hidden>0) {
                UI.add(panel,UI.big("🔎 عرض كل الأسئلة ("+hidden+" سؤالاً إضافياً)",UI.PRIMARY,()->{
                    s.allQ=true; renderPanel(); UI.announce("تم عرض كل الأسئلة"); }),10);
            }
        }

        // ===== تبويب الفحص =====
        // صوت السماعة: من بيانات المرض أولاً، وإلا يُستنتج من نص نتيجة الفحص.
        String stethSound(String examId) {
            // Disease-specific sounds in dd.snd win; otherwise the exam text picks one. For lungs,
            // wheeze words give "wheeze", crackle words "lung_crackles", stridor "stridor", and
            // anything else "breath". For the heart, murmur or valve words decide; without them a
            // rate above 115 gives "heartfast", so a plain finding at 120 plays the fast beat. For
            // the abdomen, absent or weak bowel movement gives "stomach", otherwise "bowel". Other
            // exams return null: no sound and no listen button.
            Data.Dis dd=c.d; String ex=dd.ex.containsKey(examId)?dd.ex.get(examId):"";
            if (dd.snd.containsKey(examId)) return dd.snd.get(examId);
            if (examId.equals("lung")) {
                return ex.matches(".*(صفير|ازيز).*")?"wheeze":ex.matches(".*(خراخر|فرقعة).*")?"lung_crackles":ex.contains("صرير")?"stridor":"breath";
            }
            if (examId.equals("heart")) {
                return ex.contains("لغط")?"murmur":ex.contains("صمام")?"heart_valve":(c.v("hr")>115?"heartfast":"heart_real");
            }
            if (examId.equals("abd")) {
                return (ex.contains("حركة الأمعاء")&&ex.matches(".*(غائب|ضعيف|توقف).*"))?"stomach":"bowel";
            }
            return null;
        }

        /**
         * "wheeze" goes through its own Snd.wheeze call; every other name plays as a normal effect
         * at full volume.
         */
        void playSteth(String examId) {
            String se=stethSound(examId); if (se==null) return;
            if (se.equals("wheeze")) Snd.wheeze(); else Snd.sfx(se,1f);
        }

        /**
         * An exam is listed when Elig.examOk allows it or when it is already done, so a performed
         * exam never disappears. The label includes the time from Engine.actionTime.
         */
        void panelExam() {
            UI.add(panel,UI.mut(Gen.ui(c,"افحص المريض. تظهر لك الفحوصات المناسبة لهذه الحالة فقط. الأجهزة الطبية تُسمع بالسماعة.")),4);
            for (String id : Data.examOrder) {
                if (!Elig.examOk(c,id)&&!c.examed.contains(id)) continue;		// الفحص غير المناسب يختفي
                Data.Exam e=Data.exams.get(id);
                LinearLayout box=UI.vbox();
                // زر إعادة سماع صوت السماعة، يظهر بعد إجراء الفحص
                Button listen=UI.button("🎧 استمع بالسماعة: "+e.n,UI.TONAL,()->{
                    playSteth(id); UI.announce("تشغيل صوت السماعة"); });
                // The listen button stays hidden until the exam is done, and it appears only for
                // exams that have a stethoscope sound.
                listen.setVisibility((c.examed.contains(id)&&stethSound(id)!=null)?View.VISIBLE:View.GONE);

                box.addView(qa(e.n+" ("+Engine.actionTime(c,e.min,"x")+" د)",c.examed.contains(id),
                    c.examed.contains(id)?Engine.examResult(c,id):"",()->{
                        // Fx.exam returns a wait in milliseconds. The stethoscope sound is posted
                        // after that wait so it starts once the exam effect is over, and the
                        // listen button is revealed at the same moment.
                        String r=Engine.doExam(c,id);
                        int wait = Fx.exam(c,id,r);
                        if (stethSound(id)!=null) {
                            listen.setVisibility(View.VISIBLE);
                            // صوت السماعة بعد انتهاء صوت الإجراء
                            a.H.postDelayed(()->playSteth(id),wait);
                        }
                        return r;
                    },"نتيجة الفحص"));
                UI.add(box,listen,4);
                UI.add(panel,box,0);
            }
        }

        // ===== تبويب الفحوصات (المخبرية والأشعة) =====
        void panelTests() {
            // Balance, coins spent in this case and free-test vouchers are read once, when the tab
            // is drawn.
            UI.add(panel,UI.mut("كل فحص يخصم ثمنه من رصيدك فوراً ويستغرق وقتاً. اطلب ما تحتاجه فقط! رصيدك الآن "+Save.coins()+" عملة، ودفعت في هذه الحالة "+c.cost+" عملة. قسائم الفحص المجاني لديك: "+Save.inv("freetest")+"."),4);
            final EditText qe=new EditText(a); qe.setHint("ابحث عن فحص"); qe.setSingleLine();
            qe.setTextColor(UI.TX); qe.setHintTextColor(UI.MUT);
            qe.setText(query); qe.setContentDescription("ابحث عن فحص");
            qe.setBackground(UI.rect(UI.CARD2,UI.P,1.2f,12));
            qe.setPadding(UI.dp(12),UI.dp(8),UI.dp(12),UI.dp(8));
            UI.add(panel,qe,6);
            final LinearLayout list=UI.vbox(); UI.add(panel,list,4);
            // إعادة رسم القائمة بعد توقف الكتابة قليلاً
            qe.addTextChangedListener(new TextWatcher(){ Runnable r;
                public void beforeTextChanged(CharSequence seq,int start,int count,int after){}
                public void onTextChanged(CharSequence seq,int start,int before,int count){}
                // Debounce: each change stores the trimmed text in the shared query, cancels the
                // pending redraw and schedules a new one 350 ms later, so fast typing refills the
                // list once after a pause. Only the list is refilled, so the EditText keeps focus.
                public void afterTextChanged(Editable e){
                    query=e.toString().trim(); if(r!=null) a.H.removeCallbacks(r);
                    r=()->fillTests(list); a.H.postDelayed(r,350);}});
            fillTests(list);
        }
        /** الفحص يظهر إن طُلب سابقاً أو كان مناسباً للحالة. */
        boolean shownTest(Data.Test t){ return c.tested.contains(t.id)||Elig.testOk(c,t.id); }
        /**
         * Two modes. With a query, every visible test whose name contains the text counts toward
         * n, but only the first 40 become rows; zero matches shows a no-results line, and
         * categories are ignored. Without a query, tests are grouped under category headers with
         * counts. Categories with no visible tests are skipped, and tapping a header flips its
         * entry in open and refills the list.
         */
        void fillTests(LinearLayout list) {
            list.removeAllViews();
            if (!query.isEmpty()) {
                int n=0; for (Data.Test t:Data.tests.values()) {
                    if(!shownTest(t))continue; if(!t.n.contains(query))continue; n++;
                    if(n<=40) list.addView(testRow(t));
                }
                if(n==0) list.addView(UI.mut("لا توجد نتائج."));
                return;
            }
            for (String cid:Data.testCats.keySet()) {
                // op is captured when the header is built; the list is rebuilt right after every
                // toggle, so the captured value always matches the current state.
                boolean op=open.containsKey(cid)&&open.get(cid);
                int n=0; for (Data.Test t:Data.tests.values()) if(t.cat.equals(cid)&&shownTest(t)) n++;
                if (n==0) continue;
                UI.add(list,UI.item(op?"▾":"◂",Data.testCats.get(cid)+" ("+n+")",
                    op?"اضغط للإخفاء":"اضغط للعرض",UI.P,()->{ open.put(cid,!op); fillTests(list); }),8);
                if (op) for (Data.Test t:Data.tests.values()) {
                    if(!t.cat.equals(cid)||!shownTest(t))continue;
                    list.addView(testRow(t));
                }
            }
        }
        /**
         * The pregnancy warning appears only once the pregnancy question was asked, the patient is
         * pregnant and the test lists "preg" among what it avoids. Timing uses "lab" for lab tests
         * and "rad" for all others. The click sound is x-ray for imaging, monitor for diagnostic
         * tests and typing otherwise.
         */
        View testRow(Data.Test t) {
            boolean done=c.tested.contains(t.id);
            String warn=(c.asked.contains("g_preg")&&c.preg&&t.avoid.contains("preg"))?" ⚠ غير آمن في الحمل":"";
            return qa(t.n+" — "+Engine.testCost(t)+" عملة، "+Engine.actionTime(c,t.min,t.cat.equals("lab")?"lab":"rad")+" د"+warn,
                done,done?Engine.testResult(c,t.id):"",()->{
                    Snd.sfx(t.cat.equals("img")?"xray":t.cat.equals("diag")?"monitor":"typing",0.7f);
                    // Engine.doTest handles the charge and returns the flags read below: denied
                    // with the needed amount, paid, harmful and free.
                    Engine.TestRes r=Engine.doTest(c,t.id);
                    if(r.denied){				// الرصيد لا يكفي: لا تظهر أي إجابة
                        Snd.sfx("error",0.8f); Snd.vibrate(80);
                        String m="رصيدك "+Save.coins()+" عملة ولا يكفي لهذا الفحص. تكلفته "+r.need+" عملة. اكسب عملات من الحالات أو اشترِ قسيمة فحص مجاني من المتجر.";
                        UI.announce(m);
                        UI.dialog("🪙 رصيد غير كافٍ",UI.tv(m,17,UI.TX),
                            new String[]{"اذهب إلى المتجر","حسناً"},
                            new Runnable[]{()->a.push(new ScrShop.ShopHome()),null},true);
                        // Returning null keeps qa from marking the row done and from calling
                        // afterAction.
                        return null;
                    }
                    if(r.paid>0){UI.toast("🪙 خُصم "+r.paid+" عملة · رصيدك "+Save.coins());Snd.sfx("coin",0.5f);}
                    if(r.harmful){ Snd.sfx("buzzer"); UI.toast("⚠ هذا الفحص غير آمن لأن المريضة حامل!"); Snd.vibrate(120); }
                    if(r.free) UI.toast("استُخدمت قسيمة فحص مجاني.");
                    return r.text; },"نتيجة "+t.n);
        }

        // ===== تبويب التشخيص =====
        void panelDx() {
            // Three states. A correct diagnosis shows the result and no options. Two or more tries
            // end guessing with a wrong-diagnosis notice. Otherwise the options are listed; after
            // one wrong try they are preceded by a notice whose wording depends on whether a retry
            // card was spent.
            sec("ما هو التشخيص؟");
            if (c.dxOk!=null&&c.dxOk) {
                UI.add(panel,UI.tvb("✔ تشخيص صحيح: "+c.d.n+(c.dxTries>1?" (بعد محاولتين)":""),17,UI.GOOD),6);
                return;
            }
            if (c.dxTries>=2) {
                UI.add(panel,UI.tvb("✖ التشخيص غير صحيح. أكمل العلاج بأفضل ما تراه، وستعرف الإجابة في التقرير.",16,UI.BAD),6);
                return;
            } else if (c.dxTries==1) {
                UI.add(panel,UI.tvb(c.retryUsed?"✖ تشخيص خاطئ! لديك محاولة أخيرة دون خسارة (بفضل بطاقة إعادة المحاولة). راجع الأعراض والفحوصات.":"✖ تشخيص خاطئ! لديك محاولة أخيرة بنصف الدرجة. راجع الأعراض والفحوصات.",16,UI.BAD),6);
            }
            UI.add(panel,UI.mut("اختر التشخيص الأقرب بعد جمع المعلومات. لا تتسرع!"),6);
            for (Engine.Opt o:c.dxOptions) {
                boolean el=c.elim.contains(o.t);
                // Eliminated options stay visible at half opacity, but tapping them does nothing.
                LinearLayout it=UI.item(el?"🚫":"🔘",o.t,el?"تم استبعاده":null,el?UI.MUT:UI.P,()->{
                    if(!el) confirmDx(o); });
                if(el) it.setAlpha(.5f);
                UI.add(panel,it,8);
            }
        }
        /**
         * Each confirmed choice counts as a try. A wrong first try eliminates that option and, if
         * the player owns a retry card, spends one and sets retryUsed; a wrong second try
         * eliminates nothing. A wrong option without an id is stored as "x", so c.dx is set after
         * any guess. This path persists and redraws but does not call afterAction, so no death or
         * event check follows a diagnosis.
         */
        void confirmDx(Engine.Opt o) {
            UI.confirm("تأكيد التشخيص","هل أنت متأكد أن التشخيص هو: "+o.t+"؟","نعم، أؤكد","تراجع",()->{
                c.dxTries++;
                if(o.ok){c.dxOk=true;c.dx=o.id;Snd.sfx("tada");Snd.vibrate(60);UI.toast("✔ تشخيص صحيح! "+o.t);UI.announce("تشخيص صحيح: "+o.t);}
                else { c.dxOk=false; c.dx=o.id!=null?o.id:"x"; Snd.sfx("error"); Snd.vibrate(150); UI.announce("تشخيص خاطئ");
                    // محاولتان: الثانية بنصف الدرجة
                    if(c.dxTries==1){ c.elim.add(o.t);
                        // بطاقة إعادة التشخيص تجعل المحاولة الثانية كاملة
                        if(Save.inv("dxretry")>0){ Save.addInv("dxretry",-1); c.retryUsed=true;
                            UI.toast("🔁 استُخدمت بطاقة إعادة المحاولة: فرصة ثانية كاملة!"); }
                    }
                }
                c.actions++; refreshStatus(); Engine.persist(); renderPanel();
            });
        }

        // ===== تبويب العلاج =====
        void panelRx() {
            // The plan box is added above the drug list, so chosen items stay at the top; drawPlan
            // and fillDrugs refill each box on its own. The debounced search works as in
            // panelTests but refills only drugBox.
            UI.add(panel,UI.mut("اختر العلاج من القسم المناسب ثم اضغط «نفّذ العلاج». انتبه للحساسية والأمراض المزمنة والحمل! اسأل المريض أولاً. الأدوية تُصرف من مخزون صيدلية المستشفى."),4);
            final EditText qe=new EditText(a); qe.setHint("ابحث عن دواء أو إجراء"); qe.setSingleLine();
            qe.setTextColor(UI.TX); qe.setHintTextColor(UI.MUT);
            qe.setText(query); qe.setContentDescription("ابحث عن دواء أو إجراء");
            qe.setBackground(UI.rect(UI.CARD2,UI.P,1.2f,12));
            qe.setPadding(UI.dp(12),UI.dp(8),UI.dp(12),UI.dp(8));
            UI.add(panel,qe,6);
            planBox=UI.vbox(); UI.add(panel,planBox,8); drawPlan();
            drugBox=UI.vbox(); UI.add(panel,drugBox,4);
            qe.addTextChangedListener(new TextWatcher(){ Runnable r;
                public void beforeTextChanged(CharSequence seq,int start,int count,int after){}
                public void onTextChanged(CharSequence seq,int start,int before,int count){}
                public void afterTextChanged(Editable e){
                    query=e.toString().trim(); if(r!=null) a.H.removeCallbacks(r);
                    r=()->fillDrugs(); a.H.postDelayed(r,350);}});
            fillDrugs();
            // سجل العلاج المعطى مع تصنيفه
            if(!c.rxLog.isEmpty()){
                sec("سجل العلاج");
                for(Engine.RxLog l:c.rxLog){
                    TextView tv=UI.tv((l.k.equals("good")?"✔ ":l.k.equals("bad")?"⛔ ":"• ")+l.t,14,
                        l.k.equals("good")?UI.GOOD:l.k.equals("bad")?UI.BAD:UI.TX);
                    tv.setPadding(0,UI.dp(4),0,UI.dp(4)); panel.addView(tv);
                }
            }
        }
        /** «خطة العلاج» تجمع المختار قبل التنفيذ. */
        void drawPlan() {
            // Lists s.pending by drug name, each with a remove button that updates the plan, the
            // list and the session. The execute button exists only when the plan is non-empty.
            // Every entry must be a key of Data.drugs.
            planBox.removeAllViews();
            LinearLayout box=UI.card(UI.GOOD);
            TextView h=UI.tvb("خطة العلاج الحالية ("+s.pending.size()+")",16,UI.GOOD);
            UI.heading(h); box.addView(h);
            if (s.pending.isEmpty()) { box.addView(UI.mut("لم تختر شيئاً بعد.")); }
            else {
                for (String did:s.pending) {
                    LinearLayout r=UI.hbox();
                    r.addView(UI.tv(Data.drugs.get(did).n,15,UI.TX),
                        new LinearLayout.LayoutParams(0,-2,1f));
                    Button rm=UI.button("إزالة",UI.GHOST,()->{ s.pending.remove(did); drawPlan(); fillDrugs(); Engine.persist();
                        UI.announce("تمت إزالة "+Data.drugs.get(did).n); });
                    rm.setMinHeight(UI.dp(44)); rm.setMinimumHeight(UI.dp(44)); UI.cd(rm,"إزالة "+Data.drugs.get(did).n);
                    r.addView(rm); UI.add(box,r,2);
                }
                UI.add(box,UI.big("💉 نفّذ العلاج الآن",UI.PRIMARY,this::execPlan),8);
            }
            planBox.addView(box);
        }
        /**
         * With a query, eligible drugs whose name contains the text are added until 50 are shown,
         * then the loop stops. Without one, s.rxCat picks the view. Null or "rec" shows
         * Engine.rxList's suggestions plus a button to all categories. "all" lists every drug
         * category with its count of eligible items, zero included. Any other value is a category
         * id, whose eligible drugs are listed with a back button. Each view change persists rxCat
         * so it survives a resume.
         */
        void fillDrugs() {
            drugBox.removeAllViews();
            if (!query.isEmpty()) {
                int n=0; for (Data.Drug d:Data.drugs.values()) {
                    if(!Elig.drugOk(c,d.id))continue; if(!d.n.contains(query))continue;
                    drugBox.addView(drugRow(d)); n++; if(n>=50)break;
                }
                if(n==0) drugBox.addView(UI.mut("لا توجد نتائج."));
                return;
            }
            if(s.rxCat==null||s.rxCat.equals("rec")){ drugBox.addView(UI.h2("⭐ العلاجات المقترحة لهذه الحالة")); drugBox.addView(UI.mut("اخترنا لك قائمة قصيرة فيها العلاجات المناسبة مع بعض الخيارات الأخرى. تأكد من الحساسية والحمل والأمراض المزمنة قبل الاختيار."));
                for(String did:Engine.rxList(c)) drugBox.addView(drugRow(Data.drugs.get(did)));
                UI.add(drugBox,UI.big("📂 كل أقسام العلاج",UI.TONAL,()->{ s.rxCat="all"; Engine.persist(); fillDrugs(); psv.scrollTo(0,0); UI.announce("عرض كل أقسام العلاج"); }),10);
            } else if(s.rxCat.equals("all")){ UI.add(drugBox,UI.button("⭐ العودة إلى العلاجات المقترحة",UI.TONAL,()->{ s.rxCat="rec"; Engine.persist(); fillDrugs(); psv.scrollTo(0,0); }),0); drugBox.addView(UI.h2("اختر قسم العلاج"));
                for(String cid:Data.drugCats.keySet()){int n=0;for(Data.Drug d:Data.drugs.values())if(d.cat.equals(cid)&&Elig.drugOk(c,d.id))n++;
                    UI.add(drugBox,UI.item("📂",Data.drugCats.get(cid),n+" عنصراً",UI.P,()->{ s.rxCat=cid; Engine.persist(); fillDrugs(); psv.scrollTo(0,0); UI.announce("قسم "+Data.drugCats.get(cid)); }),6); }
            } else {
                UI.add(drugBox,UI.button("◀ كل أقسام العلاج",UI.TONAL,()->{ s.rxCat="all"; Engine.persist(); fillDrugs(); }),0);
                drugBox.addView(UI.h2(Data.drugCats.get(s.rxCat)));
                for (Data.Drug d:Data.drugs.values()) { if(!d.cat.equals(s.rxCat)||!Elig.drugOk(c,d.id))continue; drugBox.addView(drugRow(d)); }
            }
        }
        /**
         * given and chosen are read once to build the row; the click handler checks s.pending
         * again, so it toggles correctly, then rebuilds plan and list. The stock line says given,
         * units left, or for a stocked drug that ran out an emergency price of twice
         * Engine.buyPrice. Non-stock items are procedures or advice. Out-of-stock rows are
         * coloured red but can still be chosen.
         */
        View drugRow(Data.Drug d) {
            boolean given=c.given.contains(d.id), chosen=s.pending.contains(d.id);
            String stock;
            if (given) stock="تم إعطاؤه";
            else if (d.stock) stock=(Save.stock(d.id)>0)?"المخزون: "+Save.stock(d.id)+" وحدة":"نفد المخزون — طلب طارئ بسعر "+(Engine.buyPrice(d)*2)+" عملة";
            else stock="إجراء أو نصيحة (بدون مخزون)";
            LinearLayout it=UI.item(given?"✔":chosen?"☑":"☐",
                d.n+(chosen?" (مختار)":""),stock,
                chosen?UI.GOOD:(d.stock&&Save.stock(d.id)<=0)?UI.BAD:UI.P,null);
            if(given) it.setAlpha(.5f);
            it.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    if(given) return;
                    Snd.sfx("select",0.6f);
                    if(s.pending.contains(d.id)) s.pending.remove(d.id); else s.pending.add(d.id);
                    drawPlan(); fillDrugs(); Engine.persist();
                    UI.announce(s.pending.contains(d.id)?"تمت إضافة "+d.n+" إلى الخطة":"تمت إزالة "+d.n);
                }
            }); UI.setItemText(it,d.n+(chosen?" (مختار)":""),stock);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=UI.dp(6);it.setLayoutParams(lp);
            return it;
        }
        /** تنفيذ العلاج: الأصوات تتتابع بفاصل زمني لكل دواء. */
        void execPlan() {
            // The plan is copied and cleared first, so the loop and later redraws work from a
            // fixed list. Every drug is given through Engine.giveDrug at once; only the sounds are
            // staggered 450 ms apart, so a three-drug plan plays at 0, 450 and 900 ms while all
            // toasts appear immediately.
            List<String> plan=new ArrayList<>(s.pending); s.pending.clear();
            StringBuilder all=new StringBuilder(); int delay=0;
            for (String did:plan) {
                Engine.RxRes rr=Engine.giveDrug(c,did);
                Engine.RxLog lg=new Engine.RxLog();
                // Kinds 2 and 4 are logged as bad unless a shield absorbed them, kind 0 is good,
                // and everything else, shielded harm included, is neutral with an empty kind.
                lg.k=(rr.kind==2||rr.kind==4)&&!rr.shielded?"bad":(rr.kind==0?"good":"");
                lg.t=rr.msg; c.rxLog.add(lg);
                all.append(rr.msg).append(" ");
                // cat and bad are fixed per drug for the delayed lambda. Harm plays a buzzer.
                // Otherwise shock and CPR have their own sounds, other drugs use DRUG_SOUND by
                // category with "pills" as fallback, and a good result adds a power-up.
                String cat=Data.drugs.get(did).cat;
                final boolean bad=lg.k.equals("bad");
                a.H.postDelayed(()->{
                    if(bad){ Snd.sfx("buzzer"); Snd.vibrate(300); }
                    else {
                        if(did.equals("shockd")) Snd.sfx("defib");
                        else if(did.equals("cpr")) Snd.sfx("heartbeat4");
                        else Snd.sfx(DRUG_SOUND.containsKey(cat)? DRUG_SOUND.get(cat):"pills",0.9f);
                        if(rr.kind==0)Snd.sfx("powerup",0.4f);
                    }
                },delay);
                delay+=450;
                UI.toast((bad?"⛔ ":rr.kind==0?"✔ ":"• ")+rr.msg,bad);
                // An emergency purchase plays its coin sound straight away, not on the delayed
                // schedule.
                if(rr.emergency) Snd.sfx("coin",0.5f);
            }
            UI.announce(all.toString());
            refreshStatus(); Engine.persist();
            // Death is checked once after the whole plan, not after each drug. A non-null result
            // other than "dead" is shown as a last-moment rescue; on death the panel is not
            // redrawn and no event is scheduled.
            String death=Engine.checkDeath(c);
            if("dead".equals(death)){ Engine.persist(); patientDied(); return; }
            else if(death!=null){ Snd.sfx("zap"); UI.toast(Gen.ui(c,"⚡ تم إنقاذ المريض في اللحظة الأخيرة!")); refreshStatus(); }
            renderPanel();
            if (Engine.eventDue(c)) a.H.postDelayed(this::triggerEvent,500);
        }

        // ===== تبويب التصرف =====
        void panelDisp() {
            // Options come from Engine.DISP_ORDER. The chosen one shows a filled mark and is
            // stored in s.dispPick and persisted, but nothing is final until tryFinish.
            sec("ما قرارك النهائي بشأن المريض؟");
            UI.add(panel,UI.mut("اختر المكان المناسب للمريض ثم أنهِ الحالة. تأكد من أنك شخّصت وعالجت أولاً."),4);
            for (String k:Engine.DISP_ORDER) {
                boolean sel=k.equals(s.dispPick);
                UI.add(panel,UI.item(sel?"◉":Engine.DISP_ICONS.get(k),Engine.DISP_NAMES.get(k)+(sel?" (مختار)":""),null,
                    sel?UI.GOOD:UI.P,()->{ s.dispPick=k; Snd.sfx("select",0.8f); Snd.sfx("page",0.5f); Engine.persist(); renderPanel(); UI.announce("اخترت "+Engine.DISP_NAMES.get(k)); }),8);
            }
            UI.add(panel,UI.big("🏁 اعتمد القرار وأنهِ الحالة",UI.GOODB,this::tryFinish),14);
        }
        /**
         * A disposition is required. A missing diagnosis attempt or an empty given list only
         * produces a warning listing the gaps, and the player may still finish. fin records the
         * disposition and whether it equals the disease's expected one, then calls finishCase.
         */
        void tryFinish() {
            if (s.dispPick==null) { UI.toast("اختر قرار التصرف أولاً"); Snd.sfx("error"); return; }
            List<String> miss=new ArrayList<>();
            if(c.dxTries==0) miss.add("لم تحدد التشخيص بعد");
            if(c.given.isEmpty()) miss.add("لم تعطِ أي علاج");
            Runnable fin=()->{ c.disp=s.dispPick; c.dispOk=c.disp.equals(c.d.disp); finishCase(); };
            if(!miss.isEmpty()) UI.confirm("هل تريد الإنهاء رغم النواقص؟",
                TextUtils.join("، ",miss)+". ستخسر نقاطاً.","أنهِ الآن","عد للعلاج",fin);
            else fin.run();
        }

        /**
         * c.finished guards against finishing twice. Result reads the newest entry of s.results,
         * so Engine.finishCase must run before it is built.
         */
        void finishCase() {
            if (c.finished) return;
            Engine.finishCase(c);
            a.replace(new Result());
        }

        // ---------- الإنعاش القلبي داخل الحالة ----------
        void runCpr() {
            // Every completed CPR counts toward the cpr stat. A score of 60 or more gives 12
            // stability, 30 to 59 gives 5, lower gives none; the cprBonus value is added only when
            // something was earned, and the total is clamped to 0..100. For example a score of 45
            // with a bonus of 3 raises stability by 8.
            ScrTrain.cprDialog(true, new ScrTrain.IntCb() { public void done(int sc) {
                Save.stAdd("cpr",1);
                // الإنعاش الجيد يعيد بعض الاستقرار
                int stabUp = sc>=60?12:sc>=30?5:0;
                if(stabUp>0) stabUp+=(int)Save.bonus("cprBonus");
                c.stab = Engine.clamp(c.stab+stabUp,0,100);
                UI.toast(stabUp>0?Gen.ui(c,"❤️ إنعاش ممتاز! استعاد المريض نبضه (+")+stabUp+" استقرار)":"إنعاش ضعيف. حاول الضغط بإيقاع منتظم.");
                refreshStatus(); Engine.persist();
                // runCpr is started from the event handler, so this callback does its own death
                // check and achievement check instead of going through afterAction.
                if ("dead".equals(Engine.checkDeath(c))) { patientDied(); return; }
                Engine.persist(); showAchs(Engine.checkAchievements());
            }});
        }

        // ---------- التلميحات ----------
        // التلميحات المجانية للحالة تُستهلك أولاً، ثم مخزون التلميحات المشتراة.
        void useHint() {
            // Finished cases and hints disabled in settings stop here. With no free hint and no
            // purchased hint, a shop dialog opens instead. The hint is fetched before either count
            // is decremented. Its "go" action sets the treatment category and clears the search
            // when it points at rx, then switches tab 80 ms later.
            if (c.finished) return;
            if (!Save.setb("hints")) { UI.toast("التلميحات متوقفة من الإعدادات"); return; }
            boolean free = c.freeHints>0;
            if (!free && Save.inv("hint")<=0) {
                Snd.sfx("error",0.8f);
                UI.dialog("🛒 نفدت التلميحات",
                    UI.tv("ليس لديك أي تلميحات الآن. يجب أن تشتري تلميحات من المتجر لتواصل استخدامها. ستجدها في قسم المستلزمات. حالتك الحالية محفوظة وستعود إليها كما هي.",17,UI.TX),
                    new String[]{"اذهب إلى المتجر","لاحقاً"},
                    new Runnable[]{()->a.push(new ScrShop.ShopHome()),null},true);
                UI.announce("نفدت التلميحات. يجب أن تشتري تلميحات من المتجر."); return;
            }
            Engine.Hint h=Engine.nextHint(c);
            if (free) c.freeHints--; else Save.addInv("hint",-1);
            c.hintsUsed++; Save.stAdd("hints",1);
            Snd.sfx("powerup",0.7f); Engine.persist(); refreshStatus();
            UI.dialog("💡 تلميح",UI.tv(h.t,17,UI.TX),
                new String[]{"اذهب إلى هناك","حسناً"},
                new Runnable[]{()->{ if (h.go.equals("rx")&&h.cat!=null){s.rxCat=h.cat; query="";} a.H.postDelayed(()->setTab(h.go,true),80);},null},true);
            UI.announce("تلميح: "+h.t);
        }

        // ---------- حقيبة المستلزمات ----------
        void bagDialog() {
            // Counts are read when the dialog opens, and action buttons exist only for owned
            // supplies. A null message from Engine.useSupply means the supply had no effect: this
            // is silent for first-aid kits and coffee, and reported as not applicable for tactical
            // items. Tactical items also redraw the panel, so their effect shows on the current
            // tab.
            LinearLayout box=UI.vbox();
            box.addView(UI.tv("🩹 حقائب الإسعاف: "+Save.inv("stabkit")+"   ☕ قهوة: "+Save.inv("coffee")
                +"\n🛡️ دروع: "+Save.inv("shield")+"   🔁 إعادة تشخيص: "+Save.inv("dxretry")+"   🎟️ فحص مجاني: "+Save.inv("freetest")
                +"\n⚡ حقن إنعاش: "+Save.inv("revive")+"  (تُستخدم تلقائياً عند الحاجة)",15,UI.TX));
            // أزرار للمستلزمات المتوفرة فقط
            if (Save.inv("stabkit")>0) UI.add(box,UI.button("🩹 استخدم حقيبة إسعاف (+10 استقرار)",UI.PRIMARY,()->{
                String m=Engine.useSupply("stabkit",c); if(m!=null){UI.toast(m);UI.announce(m);refreshStatus();Engine.persist();}}),8);
            if (Save.inv("coffee")>0) UI.add(box,UI.button("☕ اشرب قهوة (3 تلميحات مجانية)",UI.PRIMARY,()->{
                String m=Engine.useSupply("coffee",c); if(m!=null){UI.toast(m);UI.announce(m);refreshStatus();Engine.persist();}}),8);
            // المستلزمات التكتيكية
            String[][] tac={{"stabilizer","🧯 مثبّت الحالة (يبطئ التدهور للنصف)"},{"elimdx","📝 ورقة استبعاد تشخيص خاطئ"},{"insight","👓 نظارة الحدس (تكشف سؤالاً مهماً)"}};
            for(String[] t:tac) if(Save.inv(t[0])>0){
                final String id=t[0];
                UI.add(box,UI.button(t[1]+" × "+Save.inv(id),UI.PRIMARY,()->{
                    String m=Engine.useSupply(id,c);
                    if(m!=null){UI.toast(m);UI.announce(m);refreshStatus();Engine.persist();renderPanel();} else UI.toast("لا ينطبق الآن.");
                }),8);
            }
            UI.add(box,UI.mut("الدروع وبطاقات إعادة التشخيص وقسائم الفحص والإنعاش تعمل تلقائياً. للمزيد افتح المتجر من القائمة الرئيسية."),8);
            UI.dialog("🎒 الحقيبة",box,new String[]{"إغلاق"},null,true);
        }

        // ---------- الحدث الطارئ المفاجئ ----------
        void triggerEvent() {
            // Two guards: the event must still be due, and no event dialog may be open. An event
            // id with no data marks the event done, so it is not tried again. Options appear in
            // shuffled order, but each button keeps its index i into ev.o, which is compared with
            // ev.a to judge the answer.
            if (!Engine.eventDue(c) || eventShowing) return;
            Data.Event ev=Data.events.get(c.event);
            if (ev==null) { c.eventDone=true; return; }
            eventShowing=true; Engine.persist();
            Snd.sfx(ev.cpr?"siren":"alert"); if(ev.cpr) Snd.flatline(); Snd.vibrate(300);
            LinearLayout box=UI.vbox();
            box.addView(UI.tv(Gen.evP(c,ev),17,UI.TX));
            // ترتيب عشوائي للخيارات
            List<Integer> order=new ArrayList<>(); for(int i=0;i<ev.o.length;i++)order.add(i);
            order=Engine.shuffle(order);
            // The one-element array lets each option lambda dismiss a dialog that is created only
            // after the buttons.
            final AlertDialog[] dlg=new AlertDialog[1];
            AlertDialog.Builder b=new AlertDialog.Builder(a,android.R.style.Theme_Material_Dialog_Alert);
            LinearLayout content=UI.vbox(); content.setPadding(UI.dp(18),UI.dp(14),UI.dp(18),UI.dp(10));
            content.setBackground(UI.rect(UI.CARD,UI.BAD,2,18));
            TextView ttl=UI.tvb("🚨 "+ev.t,22,UI.BAD); UI.heading(ttl); content.addView(ttl);
            UI.add(content,box,6);
            ScrollView sv=new ScrollView(a); LinearLayout opt=UI.vbox(); sv.addView(opt);
            for (int i:order) {
                UI.add(opt,UI.button(Gen.evO(c,ev,i),UI.TONAL,()->{
                    dlg[0].dismiss(); eventShowing=false;
                    boolean good=i==ev.a;
                    if(good){ Snd.sfx("tada"); } else { Snd.sfx("error"); Snd.vibrate(200); }
                    Engine.resolveEvent(c,good);
                    UI.toast(good?"✔ تصرف صحيح!":Gen.ui(c,"✖ تصرف خاطئ! ساءت حالة المريض."));
                    UI.announce(good?"تصرف صحيح":Gen.ui(c,"تصرف خاطئ، ساءت حالة المريض"));
                    refreshStatus(); Engine.persist();
                    // A correct answer to a CPR event opens the CPR exercise after 300 ms and
                    // leaves the death check to runCpr; any other outcome checks for death here.
                    if(good&&ev.cpr) a.H.postDelayed(()->runCpr(),300);
                    else if("dead".equals(Engine.checkDeath(c))) patientDied(); else Engine.persist();
                }),8);
            }
            UI.add(content,sv,6);
            // Not cancelable, so the dialog closes only through an option, and each option handler
            // clears eventShowing.
            b.setView(content); b.setCancelable(false);
            AlertDialog ad=b.create(); dlg[0]=ad;
            if (ad.getWindow()!=null) ad.getWindow().setBackgroundDrawable(new ColorDrawable(0)); // خلفية شفافة للحوار
            ad.show();
            UI.announce("حدث طارئ! "+ev.t+". "+Gen.evP(c,ev));
        }
    }

    /** تقرير نهاية الحالة */
    static class Result extends Screen {
        /**
         * played makes onShow's sounds, announcement and reward dialogs run once per screen
         * instance.
         */
        final Engine.Session s=Engine.SES; boolean played=false;
        final Engine.Res r; final Engine.Case c;
        /**
         * Takes the newest result, so it must be built right after Engine.finishCase; when that
         * result carries no case, it falls back to s.cur().
         */
        Result(){ r=s.results.get(s.results.size()-1);
            c=r.c!=null?r.c:s.cur(); showBack=false; }
        @Override String title(){
            // Death overrides the score. Otherwise 85 and above is excellent, 50 to 84 is neutral
            // and below 50 needs improvement, the same thresholds used for colours and sounds.
            return c.dead?"💔 تقرير الحالة: وفاة المريض":r.sc.total>=85?"🎉 تقرير الحالة: أداء رائع!":r.sc.total>=50?"📋 تقرير الحالة":"📋 تقرير الحالة: تحتاج تحسيناً"; }
        /**
         * Cancelling an endless shift goes to its summary, whose constructor records the best wave
         * and pays the bonus; other modes leave directly.
         */
        @Override void onBack(){
            UI.dialog("إنهاء الجلسة؟",
                UI.tv("تقدمك محفوظ. يمكنك الخروج والمتابعة لاحقاً من الرئيسية.",16,UI.TX),
                new String[]{"حفظ والخروج","إلغاء المناوبة","بقاء"},
                new Runnable[]{()->{ Engine.persist(); a.home(); },
                    ()->{ if(s.mode.equals("endless")) endlessOver(); else ScrCase.leave(); },
                    null}, true);
        }
        void endlessOver(){ a.replace(new EndlessEnd()); }

        @Override void onShow(){
            if(played)return; played=true; Engine.Score sc=r.sc;
            if(c.dead) Snd.sfx("fail"); else if(sc.total>=85){ Snd.sfx("fanfare"); Snd.vibrate(100); } else if(sc.total>=50) Snd.sfx("complete"); else Snd.sfx("fail",0.7f);
            Snd.sfx("coin",0.6f);
            UI.announce("انتهت الحالة. درجتك "+sc.total+" من مئة. التشخيص الصحيح: "+c.d.n);
            // afterReward shows any promotion and achievement dialogs; the first delivery note, if
            // any, is toasted.
            afterReward(r.rankUp);
            if(!r.delivery.isEmpty()) UI.toast("🚚 "+r.delivery.get(0));
        }
        @Override void build(LinearLayout box){
            Engine.Score sc=r.sc;
            // Lives are clamped at zero for display.
            if(s.mode.equals("endless")) UI.add(box,UI.tvb("❤️ الأرواح: "+Math.max(0,s.lives)+" · الموجة "+s.wave,16,UI.BAD),0);
            LinearLayout badge=UI.vbox(); badge.setGravity(Gravity.CENTER); badge.setPadding(UI.dp(10),UI.dp(18),UI.dp(10),UI.dp(18));
            int col=sc.total>=85?UI.GOOD:sc.total>=50?UI.MID:UI.BAD;
            badge.setBackground(UI.rect(UI.CARD,col,3,24));
            TextView tot=UI.tvb(sc.total+"",56,col); tot.setGravity(Gravity.CENTER); badge.addView(tot);
            TextView of=UI.tv("من 100",15,UI.MUT); of.setGravity(Gravity.CENTER); badge.addView(of);
            badge.setFocusable(true);
            badge.setContentDescription("درجتك "+sc.total+" من مئة. "+Engine.starsFor(sc.total)+" نجوم");
            UI.add(box,badge,6);
            // The substrings need starsFor to give 0 to 3; a value of 2 shows ★★☆.
            int st=Engine.starsFor(sc.total);
            TextView stars=UI.tv("★★★".substring(0,st)+"☆☆☆".substring(0,3-st),36,UI.MID);
            stars.setGravity(Gravity.CENTER); stars.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            UI.add(box,stars,4);
            // تفصيل الدرجة
            Object[][] rows={{"التشخيص",sc.dx,30},{"العلاج",sc.tr,30},{"التصرف النهائي",sc.disp,10},{"جودة الفحص والتاريخ",sc.wk,15},{"استقرار المريض",sc.st,15}};
            for(Object[] row:rows){
                LinearLayout it=UI.hbox(); it.setPadding(UI.dp(12),UI.dp(8),UI.dp(12),UI.dp(8));
                it.setBackground(UI.rect(UI.CARD,UI.alpha(UI.P,60),1,12));
                String val=fmt((Double)row[1])+" من "+row[2];
                it.addView(UI.tv((String)row[0],15,UI.MUT),new LinearLayout.LayoutParams(0,-2,1f));
                it.addView(UI.tvb(val,16,UI.TX));
                it.setFocusable(true);
                it.setContentDescription(row[0]+": "+val);
                UI.add(box,it,5);
            }
            TextView prize=UI.tvb("🪙 +"+r.rw.coins+" عملة    ⭐ +"+r.rw.xp+" خبرة",18,UI.MID);
            prize.setGravity(Gravity.CENTER); prize.setFocusable(true);
            UI.add(box,prize,10);
            // تقرير تعلّمي مقتضب
            LinearLayout rep=UI.card();
            rep.addView(UI.h2("التشخيص الصحيح"));
            rep.addView(UI.tv(c.d.n+(c.dxOk!=null&&c.dxOk?" ✔":" (لم تصل إليه)"),16,UI.TX));
            rep.addView(UI.h2("العلاج الأمثل"));
            // For each treatment slot, up to three options that are not harmful for this patient
            // are named, joined by "or"; the slot is ticked when slotDone has an entry for it.
            for(int i=0;i<c.d.rx.size();i++){
                List<String> ok=new ArrayList<>();
                for(String x:c.d.rx.get(i)){ if(!Engine.harmful(c,x)&&ok.size()<3) ok.add(Data.drugs.get(x).n); }
                boolean done=c.slotDone.get(i)!=null;
                TextView dl=UI.tv((done?"✔ ":"✖ ")+TextUtils.join(" أو ",ok),15,done?UI.GOOD:UI.BAD);
                dl.setPadding(0,UI.dp(3),0,UI.dp(3)); rep.addView(dl);
            }
            rep.addView(UI.tv("التصرف الأنسب: "+Engine.DISP_NAMES.get(c.d.disp)+(c.disp!=null?(c.disp.equals(c.d.disp)?" ✔":" (اخترت: "+Engine.DISP_NAMES.get(c.disp)+")"):""),15,UI.TX));
            // ملاحظات مستنتجة من سلوك اللاعب
            List<String> notes=new ArrayList<>();
            if(c.flag!=null) notes.add(Gen.ui(c,"كان لدى المريض ")+Data.flags.get(c.flag).n+"، وكان يجب السؤال عنها قبل وصف الدواء.");
            if(c.preg) notes.add("كانت المريضة حاملاً، فتجنب الأدوية والأشعة غير الآمنة.");
            if(!c.harm.isEmpty()){
                List<String> hn=new ArrayList<>(); for(String h:c.harm) hn.add(Data.drugs.get(h).n);
                notes.add("أخطاء علاجية: "+TextUtils.join("، ",hn)+".");
            }
            if(!c.unneeded.isEmpty()){
                List<String> un=new ArrayList<>(); for(String u:c.unneeded) un.add(Data.drugs.get(u).n);
                notes.add("علاج غير ضروري: "+TextUtils.join("، ",un)+".");
            }
            if(c.irrelevantTests>0) notes.add("طلبت "+c.irrelevantTests+" فحوصات لم تفد التشخيص.");
            List<String> miss=new ArrayList<>();
            // Missed questions are history rows flagged in hxKey whose "hx" key never reached
            // c.asked.
            for(int i=0;i<c.d.hx.size();i++) if(c.d.hxKey.get(i)&&!c.asked.contains("hx"+i)) miss.add(Engine.hxQ(c,c.d.hx.get(i)[0]));
            if(!miss.isEmpty()) notes.add("أسئلة مهمة فاتتك: "+TextUtils.join(" / ",miss));
            if(c.eventResult!=null&&!c.eventResult) notes.add("أخطأت في التعامل مع الحدث الطارئ.");
            if(!notes.isEmpty()){
                rep.addView(UI.h2("ملاحظات"));
                for(String n:notes){ TextView nt=UI.tv("• "+n,15,UI.TX); nt.setPadding(0,UI.dp(3),0,UI.dp(3)); rep.addView(nt); }
            }
            rep.addView(UI.h2("💡 معلومة طبية"));
            rep.addView(UI.tv(c.d.tip,15,UI.TX));
            UI.add(box,rep,10);
            // الخطوة التالية حسب نوع الجلسة
            if(s.mode.equals("endless")){
                // Next step by mode. Endless continues while lives remain, otherwise it ends the
                // shift. Practice repeats the same disease with Engine.practiceDiff or leaves to
                // the disease list. The last case of a level or daily challenge goes to
                // finishSession. Otherwise the next case starts on a fresh CaseScreen.
                if(s.lives>0) UI.add(box,UI.big("المريض التالي",UI.PRIMARY,()->{ Engine.nextCase(); a.replace(new CaseScreen()); }),12);
                else UI.add(box,UI.big("انتهت المناوبة",UI.PRIMARY,this::endlessOver),12);
            } else if (Engine.practice()){
                UI.add(box,UI.big("🔁 تدرّب على نفس المرض مرة أخرى",UI.PRIMARY,()->{
                    Engine.startPractice(c.d.id,Engine.practiceDiff());
                    a.replace(new CaseScreen()); }),12);
                UI.add(box,UI.big("📚 اختيار مرض آخر",UI.TONAL,()->ScrCase.leave()),8);
            } else if (Engine.isLast()) {
                UI.add(box,UI.big("عرض نتيجة "+(s.mode.equals("daily")?"التحدي":"المستوى"),UI.PRIMARY,this::finishSession),12);
            } else {
                UI.add(box,UI.big("المريض التالي",UI.PRIMARY,()->{ Engine.nextCase(); a.replace(new CaseScreen()); }),12);
            }
            UI.add(box,UI.button("📖 الموسوعة: هذا المرض",UI.GHOST,()->a.push(new ScrHome.EncDetail(c.d.id))),8);
        }
        /**
         * Whole numbers lose the decimal part: 12.0 becomes "12", while 12.5 stays "12.5".
         */
        static String fmt(double d){ return d==Math.rint(d)?((int)d)+"":d+""; }
        /**
         * Daily sessions end on DailyEnd. All others let Engine.finishLevel compute the level
         * result, which LevelEndScreen accepts even when null.
         */
        void finishSession(){
            if(s.mode.equals("daily")) { a.replace(new DailyEnd()); return; }
            a.replace(new LevelEndScreen(Engine.finishLevel()));
        }
    }

    /** خلاصة نهاية المناوبة اللانهائية: عدد المرضى المعالَجين ومكافأتهم. */
    static class EndlessEnd extends Screen {
        /**
         * The constructor does the work: it reads the wave count before Engine.clearSession,
         * records it as best with stMax and adds 15 coins per wave, so 4 waves give 60 coins.
         */
        final int waves, bonus; boolean played=false;
        EndlessEnd(){ waves=Engine.SES.wave; Save.stMax("endlessBest",waves);
            bonus=waves*15; Engine.addCoins(bonus); Engine.clearSession(); showBack=false; }
        @Override void onBack(){ a.home(); }
        @Override void onShow(){ if(played)return; played=true;
            Snd.sfx("fail",0.6f); Snd.sfx("coin");
            UI.announce("انتهت المناوبة. عالجت "+waves+" مريضاً");
            showAchs(Engine.checkAchievements()); }
        @Override void build(LinearLayout box){
            TextView w=UI.tvb(""+waves,56,UI.GOOD); w.setGravity(Gravity.CENTER);
            w.setFocusable(true); w.setContentDescription("عدد المرضى "+waves);
            UI.add(box,w,10);
            TextView sub=UI.tv("أفضل رقم لك: "+Save.st("endlessBest")+" مريضاً. مكافأة: +"+bonus+" عملة.",16,UI.TX);
            sub.setGravity(Gravity.CENTER); UI.add(box,sub,8);
            UI.add(box,UI.big("مناوبة جديدة",UI.PRIMARY,()->{ Engine.startEndless(); a.replace(new CaseScreen()); }),14);
            UI.add(box,UI.button("القائمة الرئيسية",UI.GHOST,()->a.home()),8); }
        @Override String title(){ return "♾️ انتهت المناوبة اللانهائية"; }
    }

    /** شاشة نتيجة المستوى (النجوم والخطوة التالية) */
    static class LevelEndScreen extends Screen {
        final Engine.Session s=Engine.SES; boolean played=false; final Engine.LevelEnd le;
        /**
         * Without a level result, one is built from the session average, with stars from
         * Engine.starsFor.
         */
        LevelEndScreen(Engine.LevelEnd e){ this.le=e==null?(new Engine.LevelEnd()):e;
            if(e==null){ le.avg=s.avg; le.stars=Engine.starsFor(le.avg); } showBack=false; }
        @Override String title(){ return le.stars>0?"🏆 اكتمل المستوى!":"😓 لم تنجح هذه المرة"; }
        @Override void onBack(){ leave(); }
        @Override void onShow(){
            if(played)return; played=true;
            if(le.stars>=2){ Snd.sfx("applause"); Snd.sfx("levelup",0.7f); } else Snd.sfx(le.stars==1?"complete":"fail");
            UI.announce(le.stars>0?"اكتمل المستوى بـ "+le.stars+" نجوم":"لم تنجح في المستوى");
            afterReward(-1);
        }
        @Override void build(LinearLayout box){
            LinearLayout badge=UI.vbox(); badge.setGravity(Gravity.CENTER); badge.setPadding(UI.dp(10),UI.dp(18),UI.dp(10),UI.dp(18));
            int col=le.stars>=2?UI.GOOD:le.stars==1?UI.MID:UI.BAD;
            badge.setBackground(UI.rect(UI.CARD,col,3,24));
            TextView tot=UI.tvb(le.avg+"",56,col); tot.setGravity(Gravity.CENTER); badge.addView(tot);
            TextView of=UI.tv("المتوسط",15,UI.MUT); of.setGravity(Gravity.CENTER); badge.addView(of);
            badge.setFocusable(true);
            badge.setContentDescription("متوسط الدرجات "+le.avg+". "+le.stars+" نجوم");
            UI.add(box,badge,6);
            // النجوم مرسومة فقط؛ عددها مذكور في وصف البطاقة لقارئ الشاشة
            TextView stars=UI.tv("★★★".substring(0,le.stars)+"☆☆☆".substring(0,3-le.stars),44,UI.MID);
            stars.setGravity(Gravity.CENTER); stars.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); UI.add(box,stars,4);
            for(String m:le.msgs){ UI.add(box,UI.tvb(m,16,UI.GOOD),6); }
            // The messages cite 85 for three stars and an average of 50 to pass.
            UI.add(box,UI.mut(le.stars==3?"ثلاث نجوم! أداء أسطوري!":le.stars>0?"جيد! حاول الوصول إلى ثلاث نجوم (85 فأكثر).":"تحتاج إلى متوسط 50 على الأقل. حاول مرة أخرى وتعلم من التقارير."),8);
            // خيارات
            String w=s.world; int lv=s.level;
            // World and level are copied into locals for the button lambdas. The next-level button
            // appears only with at least one star and below level 20; after a failure, retry
            // becomes the primary button.
            if(le.stars>0 && lv<20) UI.add(box,UI.big("المستوى التالي ◂",UI.PRIMARY,()->{ Engine.startLevel(w,lv+1); a.replace(new CaseScreen());}),12);
            UI.add(box,UI.button("إعادة المستوى",le.stars>0?UI.TONAL:UI.PRIMARY,()->{ Engine.startLevel(w,lv); a.replace(new CaseScreen());}),8);
            UI.add(box,UI.button("العودة إلى القسم",UI.GHOST,ScrCase::leave),8);
        }
    }

    /** نهاية التحدي اليومي: المتوسط ومكافأة أول إكمال في اليوم. */
    static class DailyEnd extends Screen {
        final Engine.Session s=Engine.SES; boolean played=false;
        final int avg; final boolean first; final int bonus;
        /**
         * The average is the rounded mean of all case totals: 80, 90 and 75 give 245/3 ≈ 81.67,
         * shown as 82; with no results, the session average is kept. first is read before
         * Engine.completeDaily, so only the day's first completion earns a bonus. Setting phase to
         * "dailyEnd" and persisting makes a CaseScreen's onShow return early in this phase.
         */
        DailyEnd(){ int t=0; for(Engine.Res r:s.results)t+=r.sc.total;
            avg=s.results.isEmpty()?s.avg:Math.round(t/(float)s.results.size());
            first=!Engine.dailyDone(); bonus=first?Engine.completeDaily(avg):0;
            s.avg=avg; s.phase="dailyEnd"; Engine.persist(); showBack=false; }
        @Override String title(){ return "📅 اكتمل تحدي اليوم!"; }
        /**
         * Leaving clears the session, so the finished challenge is not resumed.
         */
        @Override void onBack(){ Engine.clearSession(); a.home(); }
        @Override void onShow(){ if(played)return; played=true;
            Snd.sfx("fanfare"); UI.announce("اكتمل تحدي اليوم. المتوسط "+avg);
            showAchs(Engine.checkAchievements()); }
        @Override void build(LinearLayout box){
            TextView avgV=UI.tvb(""+avg,56,UI.GOOD); avgV.setGravity(Gravity.CENTER);
            avgV.setFocusable(true); avgV.setContentDescription("المتوسط "+avg);
            UI.add(box,avgV,10);
            // The streak comes from the dailyStreak stat and is shown only together with a
            // first-completion bonus.
            TextView sub=UI.tv(first?("مكافأة اليوم: +"+bonus+" عملة. سلسلة الأيام المتتالية: "+Save.st("dailyStreak")):"لقد أكملت تحدي اليوم من قبل، عد غداً لمكافأة جديدة!",16,UI.TX);
            sub.setGravity(Gravity.CENTER); UI.add(box,sub,8);
            UI.add(box,UI.big("القائمة الرئيسية",UI.PRIMARY,()->{ Engine.clearSession(); a.home(); }),14);
        }
    }
}
