/*
 * Builds the game's home-area screens: a first-run welcome screen that records the player's name,
 * the main menu grid, career world and level pickers, the daily challenge, achievements,
 * statistics, the disease encyclopedia, hospital skills and upgrades, settings and an about page.
 * Each screen subclass fills a LinearLayout column in build() and moves forward by pushing a new
 * Screen onto the activity held in `a`. Handlers that change stored state write through Save, call
 * Save.save(), and then refresh or rerender so the screen shows the new values. Starting a shift
 * follows a fixed order: startGuard confirms before any saved Engine.SES is discarded, an Engine
 * start method creates the session, and openCase picks the music from it and pushes the case
 * screen.
 */
package com.fenvivio.doctorgame;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Holds only static helpers and the nested Screen subclasses listed by the main menu; shared
 * per-player state is read from Save and Engine rather than kept here.
 */
final class ScrHome {

    /** زر بطاقة بصرية للقائمة الرئيسية */
    static LinearLayout tile(String icon, String title, String sub, int color, final Runnable act) {
        // Builds a centred vertical card with an icon, a bold title and an optional subtitle, at
        // least 104dp tall. The border takes the tile's color at alpha 170, or plain white when
        // high contrast (UI.HC) is on, and the ripple gives touch feedback.
        LinearLayout box = UI.vbox();
        box.setGravity(Gravity.CENTER);
        box.setPadding(UI.dp(8), UI.dp(12), UI.dp(8), UI.dp(12));
        box.setBackground(UI.ripple(UI.rect(UI.CARD,
            UI.HC ? Color.WHITE : UI.alpha(color, 170), 1.5f, 18)));
        // Making the box itself clickable and focusable lets a tap anywhere on the card, or
        // keyboard and TalkBack focus, land on the tile rather than on one of its text children.
        box.setClickable(true); box.setFocusable(true);
        box.setMinimumHeight(UI.dp(104));
        TextView tIcon = UI.tv(icon, 30, UI.TX); tIcon.setGravity(Gravity.CENTER);
        // The child texts are hidden from accessibility so the box's single content description,
        // set below, is read once instead of as three separate items.
        tIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(tIcon);
        TextView tTitle = UI.tvb(title, 15, UI.TX); tTitle.setGravity(Gravity.CENTER);
        tTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(tTitle);
        // The subtitle is optional; the statistics, settings, about and exit tiles pass null, and
        // the content description then drops the ". " separator.
        if (sub != null) {
            TextView tSub = UI.tv(sub, 12, UI.MUT); tSub.setGravity(Gravity.CENTER);
            tSub.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            box.addView(tSub);
        }
        // الأيقونة زينة؛ يُنطق العنوان والوصف سطراً واحداً ويُعرَّف العنصر كزر
        box.setContentDescription(title + (sub != null ? ". " + sub : ""));
        // Reporting the Button class name makes TalkBack announce the tile as a button even though
        // it is a LinearLayout.
        box.setAccessibilityDelegate(new android.view.View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View v,
                                android.view.accessibility.AccessibilityNodeInfo i) {
                super.onInitializeAccessibilityNodeInfo(v, i);
                i.setClassName(android.widget.Button.class.getName());
            }
        });
        box.setOnClickListener(new View.OnClickListener() {
            // The select sound plays at 0.8 volume before the action runs, so it is still heard
            // when the action pushes a new screen.
            public void onClick(View v) { Snd.sfx("select", .8f); act.run(); }
        });
        return box;
    }

    /** رسائل تشويقية عند الدخول للرئيسية */
    static final String[] HYPE = {
        "جاهز لإنقاذ الأرواح؟!", "المرضى ينتظرونك يا بطل!",
        "اليوم يوم المعجزات الطبية!", "سماعتك جاهزة؟ هيا بنا!",
        "كل ثانية تفرق. تحرك!", "أنت الأمل الأخير للمريض!",
        "الطب شغف. أرنا ما عندك!"
    };

    /** يسأل قبل إلغاء مناوبة محفوظة ثم يبدأ الجديدة */
    static void startGuard(MainActivity activity, final Runnable start) {
        // With no saved session the new shift starts at once. Otherwise a confirm dialog appears,
        // and only its first button clears the saved session and runs start; the second button
        // leaves the saved session untouched and start never runs.
        if (Engine.SES == null) { start.run(); return; }
        UI.confirm("مناوبة غير مكتملة",
            "لديك مناوبة محفوظة لم تنتهِ بعد. بدء مناوبة جديدة سيلغي المحفوظة. هل تريد المتابعة؟",
            "ابدأ الجديدة", "ارجع للمحفوظة", new Runnable() {
                public void run() { Engine.clearSession(); start.run(); }
            });
    }

    static void openCase(MainActivity activity) {
        // The music is chosen from Engine.SES, so the caller must already have created the session
        // with one of the Engine start methods; a null session would fail inside musicFor.
        Snd.music(musicFor(Engine.SES));
        activity.push(new ScrCase.CaseScreen());
    }

    /** موسيقى الحالة حسب نوع المناوبة والمستوى */
    static String musicFor(Engine.Session s) {
        // The checks run in order: endless, daily, career boss level, and then level parity. For
        // example, career level 3 that is not a boss gives "pursuit", level 4 gives "run", and a
        // practice session also falls through to the parity rule.
        if (s.mode.equals("endless")) return "volatile";
        if (s.mode.equals("daily")) return "run";
        if (s.mode.equals("career") && Engine.bossLevel(s.level)) return "impact";
        return s.level % 2 == 1 ? "pursuit" : "run";
    }

    /** شاشة الترحيب؛ لا يمكن الخروج منها بالرجوع */
    static class Welcome extends Screen {
        { showBack = false; }
        void build(LinearLayout col) {
            TextView logo = UI.tv("🩺", 72, UI.P); logo.setGravity(Gravity.CENTER);
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The logo is decorative and hidden from TalkBack; the slogan under it carries the
            // spoken text.
            UI.add(col, logo, 20);
            TextView slogan = UI.tv("محاكاة طبية متكاملة: شخّص، عالج، وأنقذ الأرواح!", 17, UI.TX);
            slogan.setGravity(Gravity.CENTER);
            UI.add(col, slogan, 6);

            UI.add(col, UI.label("ما اسمك يا دكتور؟"), 20);
            // The length filter caps the name at 18 characters, the same limit the settings screen
            // uses, so a name saved here can be edited there without being cut.
            final EditText nm = new EditText(a);
            nm.setHint("اكتب اسمك يا دكتور");
            nm.setSingleLine(); nm.setTextColor(UI.TX); nm.setHintTextColor(UI.MUT);
            nm.setTextSize(UI.FS * 18);
            nm.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(18)});
            nm.setContentDescription("اسمك");
            nm.setBackground(UI.rect(UI.CARD2, UI.P, 1.5f, 12));
            nm.setPadding(UI.dp(14), UI.dp(10), UI.dp(14), UI.dp(10));
            UI.add(col, nm, 4);

            UI.add(col, UI.big("🚀 ابدأ المسيرة!", UI.PRIMARY, new Runnable() {
                public void run() {
                    // Whitespace is trimmed first, so a name made only of spaces also falls back
                    // to the default.
                    String v = nm.getText().toString().trim();
                    Save.put("name", v.isEmpty() ? "دكتور" : v);
                    // الاسم اختياري: فارغ → «دكتور»
                    Save.put(Save.o("settings"), "firstRun", false);
                    Save.save();
                    Snd.sfx("levelup");
                    a.home();
                }
            }), 18);

            TextView note = UI.tv("تنبيه: اللعبة للتعليم والترفيه فقط ولا تغني عن استشارة الطبيب.",
                13, UI.MUT); note.setGravity(Gravity.CENTER);
            UI.add(col, note, 16);
        }
        /**
         * The empty onBack, together with showBack = false, leaves no way back from this screen
         * except the start button.
         */
        void onBack() { /* لا رجوع من الترحيب */ }
        String title() { return "أنا طبيب"; }
    }

    /** القائمة الرئيسية — شبكة بصرية */
    static class Home extends Screen {
        { showBack = false; }
        String title() { return "أنا طبيب"; }
        String music() { return "heroic"; }

        /**
         * Exit asks first; on confirm Engine.persist() runs before the activity finishes, so the
         * current state is written out before the app closes.
         */
        void onBack() {
            UI.confirm("الخروج", "تقدمك محفوظ دائماً. هل تريد الخروج من اللعبة؟",
                "خروج", "ابقَ", new Runnable() {
                    public void run() { Engine.persist(); a.finish(); }
                });
        }

        void build(LinearLayout col) {
            // رصيد المحفظة فقط — الخبرة/المهارات/العناصر في بطاقة اللاعب
            LinearLayout walletRow = UI.hbox();
            // A width of 0 with weight 1 lets the wallet text take the whole row; the row's
            // description gives TalkBack the number with its unit instead of the coin emoji.
            TextView wallet = UI.tvb("🪙 " + Save.coins(), 20, UI.MID);
            walletRow.addView(wallet, new LinearLayout.LayoutParams(0, -2, 1));
            walletRow.setContentDescription("رصيدك " + Save.coins() + " عملة");
            UI.add(col, walletRow, 0);

            // بطاقة اللاعب: الرتبة، شريط التقدم، الخبرة، العناصر بأسماء
            LinearLayout card = UI.card(); card.setFocusable(true);
            LinearLayout top = UI.hbox();
            TextView av = UI.tv(Engine.avatarIcon(), 40, UI.TX);
            av.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            top.addView(av);
            LinearLayout info = UI.vbox();
            info.setPadding(UI.dp(12), 0, UI.dp(12), 0);
            info.addView(UI.tvb(Engine.playerName(), 19, UI.TX));
            info.addView(UI.tv("الرتبة: " + Engine.rankName(), 15, UI.P));
            top.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(top);
            // The rank index selects the current rank in Data.ranks; the progress bar is drawn
            // only when a next rank exists, and the top rank shows a message instead.
            int ri = Save.geti("rank");
            String bar = "";
            if (ri + 1 < Data.ranks.size()) {
                Data.Rank cur = Data.ranks.get(ri), nx = Data.ranks.get(ri + 1);
                int have = Save.geti("xp");
                // Progress is the share of the gap between the two ranks' XP thresholds, computed
                // in double and truncated. Example: current 100, next 300, have 150 gives
                // 50*100/200 = 25 percent, and 150 more XP still needed.
                int pct = (int) ((have - cur.xp) * 100.0 / (nx.xp - cur.xp));
                bar = "تبقى " + (nx.xp - have) + " خبرة للترقية إلى " + nx.n;
                UI.add(card, UI.bar(pct, UI.P), 8);
            } else {
                bar = "وصلت لأعلى رتبة!";
            }
            UI.add(card, UI.tv(bar, 13, UI.MUT), 4);
            // Hints, revives and skill points are always listed; the XP booster segment appears
            // only when the player owns at least one.
            String inv = "💡 " + Save.inv("hint") + " تلميح  ·  ⚡ " + Save.inv("revive")
                + " إنعاش  ·  ⭐ " + Save.geti("skillPts") + " نقطة مهارة"
                + (Save.inv("xpb") > 0 ? "  ·  🚀 مضاعف خبرة " + Save.inv("xpb") : "");
            UI.add(card, UI.tv(inv, 13, UI.TX), 4);
            // The emoji are stripped from the inventory text so the screen reader speaks only the
            // counts and names.
            card.setContentDescription(Engine.playerName() + ". الرتبة "
                + Engine.rankName() + ". " + bar + ". " + inv.replace("💡","").replace("⚡","")
                .replace("⭐","").replace("🚀",""));
            UI.add(col, card, 8);

            // A new Random is drawn on each build, so every refresh of the menu can show a
            // different line from HYPE.
            TextView hype = UI.tvb(HYPE[new Random().nextInt(HYPE.length)], 16, UI.S);
            hype.setGravity(Gravity.CENTER); UI.add(col, hype, 10);

            // The resume entry appears only while a saved session exists. Its summary depends on
            // the mode: career shows the world name, level and 1-based patient position such as "3
            // of 5", daily shows the patient position, practice shows the first case's disease
            // name, and any other mode is described as the endless shift with wave+1.
            if (Engine.SES != null) {
                Engine.Session s = Engine.SES;
                String sesInfo = s.mode.equals("career")
                    ? Data.worldById.get(s.world).n + "، المستوى " + s.level + "، المريض "
                        + (s.idx + 1) + " من " + s.cases.size()
                    : s.mode.equals("daily") ? "التحدي اليومي، المريض " + (s.idx + 1)
                        + " من " + s.cases.size()
                    : s.mode.equals("practice") ? "تدريب على: " + s.cases.get(0).d.n
                    : "المناوبة اللانهائية، الموجة " + (s.wave + 1);
                UI.add(col, UI.item("▶️", "متابعة المناوبة المحفوظة", sesInfo, UI.GOOD,
                    new Runnable() { public void run() { a.resumeSession(true); } }), 8);
            }

            // Each row holds icon, title, subtitle (null allowed), border color and the action
            // code passed to act(). Subtitles are computed on each build, so the daily tile's
            // completed label and the stock, achievement and encyclopedia counts stay current
            // after refresh.
            Object[][] items = {
                {"🏥", "المسيرة المهنية", Data.worlds.size() + " قسماً · " + (Data.worlds.size() * 20) + " مستوى", UI.P, 0},
                {"♾️", "المناوبة اللانهائية", "٣ أرواح", UI.S, 1},
                {"📅", Engine.dailyDone() ? "التحدي اليومي (مكتمل)" : "التحدي اليومي",
                    "٥ حالات", UI.MID, 2},
                {"🎮", "مركز التدريب", "ألعاب وتدريب الأمراض", UI.P, 3},
                {"🏗️", "المستشفى والمهارات",
                    Save.geti("skillPts") > 0 ? "لديك نقاط مهارة!" : "ترقيات ومهارات",
                    UI.S, 4},
                // الصيدلية والمتجر والحقيبة كأزرار مستقلة
                {"💊", "الصيدلية", "مخزون " + Engine.totalStock() + " وحدة", UI.GOOD, 5},
                {"🛒", "المتجر", "مئات المنتجات", UI.MID, 6},
                {"🎒", "حقيبتي", "مستلزماتي", UI.P, 7},
                {"🏆", "الإنجازات", Save.o("ach").length()
                    + " من " + Engine.ACHS.size(), UI.MID, 8},
                {"📖", "الموسوعة الطبية", Engine.seenCount() + " من " + Data.dis.size(), UI.P, 9},
                {"📊", "الإحصائيات", null, UI.S, 10},
                {"⚙️", "الإعدادات", null, UI.MUT, 11},
                {"ℹ️", "عن اللعبة", null, UI.P, 12},
                {"🚪", "خروج", null, UI.BAD, 13}
            };
            // شبكة البطاقات: بطاقتان في كل صف
            LinearLayout grid = UI.vbox();
            UI.add(col, grid, 8);
            // Tiles are laid out two per row with weightSum 2 and weight 1 each, so with an odd
            // item count the last tile would take half a row, not the full width.
            for (int i = 0; i < items.length; i += 2) {
                LinearLayout row = UI.hbox();
                row.setWeightSum(2);
                for (int j = i; j < Math.min(i + 2, items.length); j++) {
                    // The code is copied into a final local so each anonymous Runnable keeps its
                    // own tile's value rather than the loop index.
                    final int code = (Integer) items[j][4];
                    LinearLayout t = tile((String) items[j][0], (String) items[j][1],
                        (String) items[j][2], (Integer) items[j][3], new Runnable() {
                            public void run() { act(code); }
                        });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                    lp.setMargins(UI.dp(4), UI.dp(4), UI.dp(4), UI.dp(4));
                    row.addView(t, lp);
                }
                UI.add(grid, row, 0);
            }
        }

        /**
         * Maps a tile code to its screen; codes match the last column of the items table, so
         * adding a tile needs both a new row there and a case here.
         */
        void act(int code) {
            switch (code) {
                case 0: a.push(new Career()); break;
                // The endless shift asks twice: first to accept its rules, then through startGuard
                // if a saved session would be lost.
                case 1:
                    UI.confirm("المناوبة اللانهائية",
                        "مرضى بلا نهاية ولديك 3 أرواح. تفقد روحاً عند أي حالة أقل من 50 أو وفاة مريض. هل أنت مستعد؟",
                        "هيا!", "لاحقاً", new Runnable() {
                            public void run() {
                                ScrHome.startGuard(a, new Runnable() {
                                    public void run() { Engine.startEndless(); ScrHome.openCase(a); }
                                });
                            }
                        });
                    break;
                case 2: a.push(new Daily()); break;
                case 3: a.push(new ScrTrain.TrainHome()); break;
                case 4: a.push(new Hospital()); break;
                // الصيدلية والمتجر والحقيبة كأزرار مستقلة
                case 5: a.push(new ScrShop.PharmHome()); break;
                case 6: a.push(new ScrShop.ShopHome()); break;
                case 7: a.push(new ScrShop.Bag()); break;
                case 8: a.push(new Ach()); break;
                case 9: a.push(new Enc()); break;
                case 10: a.push(new Stats()); break;
                case 11: a.push(new Settings()); break;
                case 12: a.push(new About()); break;
                // The exit tile reuses onBack so both routes share the same confirmation and
                // persist step.
                case 13: onBack(); break;
            }
        }

        /**
         * done makes the delayed login and delivery checks run once per Home instance, even though
         * onShow fires again each time this screen comes back into view.
         */
        boolean done = false;
        void onShow() {
            if (done) return; done = true;
            // تأخير قصير قبل عرض الحوارات
            a.H.postDelayed(new Runnable() { public void run() { onResumeCheck(); } }, 500);
        }
        void onResumeCheck() {
            // لا تعرض حوارات مؤجلة إن غادر اللاعب الشاشة
            if (a.top() != this) return;
            // مكافأة الدخول اليومية
            Engine.Login lg = Engine.claimLogin();
            if (lg != null) {
                Snd.sfx("coin2");
                String msg = "اليوم رقم " + lg.streak + " على التوالي! حصلت على " + lg.coins
                    + " عملة" + (lg.opd > 0 ? " + " + lg.opd + " من العيادات الخارجية" : "")
                    + ".\n\n🚚 " + lg.delivery.get(0)
                    + "\n\nاستمر كل يوم لمكافآت أكبر!";
                UI.msg("🎁 مكافأة الدخول اليومية", msg, "رائع", null);
                // refresh() rebuilds the menu so the wallet and pharmacy stock show the reward
                // just added.
                refresh(); return;
            }
            // شحنة مجدولة جديدة
            if (!Engine.checkTimedDelivery().isEmpty()) {
                Snd.sfx("door");
                UI.toast("🚚 وصلت شحنة أدوية جديدة إلى الصيدلية!");
                refresh();
            }
        }
    }

    static class Career extends Screen {
        String title() { return "المسيرة المهنية"; }
        void build(LinearLayout col) {
            UI.add(col, UI.mut("اختر القسم الذي تريد العمل فيه. أكمل المزيد من المستويات لفتح أقسام جديدة. "
                + "لكل قسم 20 مستوى، والمستويات 5 و10 و15 و20 فيها زعيم! "
                + "المستويات من 11 إلى 20 للمحترفين."), 0);
            // For each world: its unlock state, levels completed, and stars summed over its 20
            // levels, with a ceiling of 60 at 3 stars per level.
            for (int wi = 0; wi < Data.worlds.size(); wi++) {
                final Data.World w = Data.worlds.get(wi);
                final boolean un = Engine.worldUnlocked(wi);
                int done = Engine.levelsDone(w.id), stars = 0;
                for (int li = 1; li <= 20; li++) stars += Engine.levelStars(w.id, li);
                // The levels still needed are counted across all worlds: for example a threshold
                // of 15 with 9 levels done anywhere gives 6.
                final int need = Engine.worldUnlockNeed(wi) - Engine.totalLevelsDone();
                String sub = un ? (done + " من 20 مستوى · " + stars + " من 60 نجمة")
                    : ("مقفل: أكمل " + need + " مستويات إضافية لفتحه");
                UI.add(col, UI.item(un ? w.ic : "🔒", w.n, sub, w.color, new Runnable() {
                    public void run() {
                        // Locked worlds stay tappable so the player hears the error sound and sees
                        // how many more levels are needed.
                        if (un) a.push(new World(w.id));
                        else { Snd.sfx("error"); UI.toast("🔒 أكمل " + need + " مستويات إضافية لفتح هذا القسم"); }
                    }
                }), 8);
            }
        }
    }

    static class World extends Screen {
        final String wid;
        World(String w) { this.wid = w; }
        String title() { Data.World w = Data.worldById.get(wid); return w.ic + " " + w.n; }
        void build(LinearLayout col) {
            final Data.World w = Data.worldById.get(wid);
            List<Data.Dis> ds = Data.disOf(wid);
            int seenN = 0;
            // A disease counts as discovered when its id is a key in the saved "seen" object.
            for (Data.Dis d : ds) if (Save.o("seen").has(d.id)) seenN++;
            UI.add(col, UI.mut("في هذا القسم " + ds.size() + " مرضاً. اكتشفت منها " + seenN + "."), 0);
            // تسمية صعوبة كل مستوى من 1 إلى 20
            final String[] diffLabels = {"سهل", "سهل", "متوسط", "متوسط", "صعب", "صعب", "خبير", "خبير", "جحيم",
                "أسطوري", "محترف", "محترف", "نخبة", "نخبة", "زعيم النخبة",
                "نخبة النخبة", "أسطورة", "أسطورة", "كابوس", "الأسطورة الخالدة"};
            // Levels run from 1 to 20; diffLabels is read at i-1, so it must keep exactly 20
            // labels.
            for (int i = 1; i <= 20; i++) {
                final boolean un = Engine.levelUnlocked(wid, i);
                int st = Engine.levelStars(wid, i);
                boolean boss = Engine.bossLevel(i);
                String sub = Engine.levelPatients(i) + " مرضى · " + diffLabels[i - 1]
                    + " · " + (un ? st + " نجوم" : "مقفل");
                // The icon shows st filled stars padded with empty ones: st=2 gives "★★☆". st must
                // stay between 0 and 3, or substring throws.
                String ic = un ? ("★★★".substring(0, st) + "☆☆☆".substring(0, 3 - st)) : "🔒";
                String name = "المستوى " + i + ": " + Data.levelNames.get(i - 1)
                    + (boss ? " 🐉 زعيم" : "");
                // lvl is a final copy of the loop counter so each row's Runnable starts its own
                // level.
                final int lvl = i;
                UI.add(col, UI.item(ic, name, sub, boss ? UI.S : w.color, new Runnable() {
                    public void run() {
                        // Locked levels are rejected before startGuard, so a saved session is
                        // never offered for discard on a level that cannot start.
                        if (!un) { Snd.sfx("error"); UI.toast("🔒 أكمل المستوى السابق أولاً"); return; }
                        ScrHome.startGuard(a, new Runnable() {
                            public void run() { Engine.startLevel(wid, lvl); ScrHome.openCase(a); }
                        });
                    }
                }), 8);
            }
        }
    }

    static class Daily extends Screen {
        String title() { return "📅 التحدي اليومي"; }
        void build(LinearLayout col) {
            UI.add(col, UI.mut("خمس حالات ثابتة لهذا اليوم من أقسام مختلفة، تزداد صعوبة. "
                + "أكملها مرة واحدة يومياً لتحصل على مكافأة كبيرة وسلسلة أيام متتالية."), 0);
            UI.add(col, UI.tvb("سلسلتك الحالية: " + Save.st("dailyStreak") + " يوم", 17, UI.MID), 10);
            // After today's challenge is done it can still be started; the button label changes
            // and the note says it gives no reward, while the start path stays the same.
            if (Engine.dailyDone()) UI.add(col, UI.tvb("✔ أكملت تحدي اليوم. عد غداً!"
                + " (يمكنك اللعب للتدريب بدون مكافأة)", 15, UI.GOOD), 10);
            UI.add(col, UI.big("🔥 " + (Engine.dailyDone() ? "العب للتدريب" : "ابدأ التحدي!"), UI.PRIMARY,
                new Runnable() { public void run() {
                    ScrHome.startGuard(a, new Runnable() {
                        public void run() { Engine.startDaily(); ScrHome.openCase(a); }
                    });
                } }), 14);
        }
    }

    // ===== عن اللعبة =====

    static class About extends Screen {
        String title() { return "ℹ️ عن اللعبة"; }

        /**
         * Adds a wrapped body text with 3dp of vertical padding straight to the given container,
         * which lets it fill any card on this page.
         */
        void para(LinearLayout col, String t) {
            TextView v = UI.tv(t, 15, UI.TX);
            v.setPadding(0, UI.dp(3), 0, UI.dp(3));
            col.addView(v);
        }

        void build(LinearLayout col) {
            // رأس الشاشة
            TextView logo = UI.tv("🩺", 64, UI.P); logo.setGravity(Gravity.CENTER);
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The decorative logo is hidden from TalkBack; the title below it is spoken instead.
            UI.add(col, logo, 0);
            TextView title = UI.tvb("أنا طبيب", 28, UI.TX); title.setGravity(Gravity.CENTER);
            UI.add(col, title, 0);
            TextView ver = UI.tv("الإصدار 2.2 — تحديث الأمراض والمستويات والتدريب", 14, UI.MUT);
            ver.setGravity(Gravity.CENTER); UI.add(col, ver, 0);

            // المطوّر
            UI.add(col, UI.h2("المطوِّر"), 8);
            LinearLayout devCard = UI.card(UI.P);
            TextView devName = UI.tvb("سامي عادل منصور", 24, UI.MID);
            devName.setGravity(Gravity.CENTER);
            devCard.addView(devName);
            TextView devRole = UI.tv("تصميم وبرمجة وكتابة المحتوى الطبي والتعليمي.", 14, UI.MUT);
            devRole.setGravity(Gravity.CENTER);
            devCard.addView(devRole);
            // The developer card is focusable with a combined description so it is read as one
            // item.
            devCard.setFocusable(true);
            devCard.setContentDescription("المطور: سامي عادل منصور. "
                + "تصميم وبرمجة وكتابة المحتوى الطبي والتعليمي.");
            UI.add(col, devCard, 0);

            // عن اللعبة
            UI.add(col, UI.h2("عن اللعبة"), 8);
            LinearLayout about = UI.card();
            // The counts of worlds, diseases, drugs and tests come from Data at build time, so the
            // text follows the loaded content.
            para(about, "محاكاة طبية عربية متكاملة تضعك مكان الطبيب في "
                + Data.worlds.size() + " قسماً من الطوارئ إلى العناية المركزة، "
                + "مع " + Data.dis.size() + " مرضاً مختلفاً و" + Data.drugs.size()
                + " دواءً وإجراءً و" + Data.tests.size() + " فحصاً. "
                + "تأخذ التاريخ المرضي، وتفحص المريض، وتطلب الفحوصات، وتشخّص، "
                + "وتصف العلاج من صيدلية المستشفى، وتتعامل مع الحالات الطارئة والإنعاش، "
                + "وتتخذ قرار التصرف النهائي.");
            para(about, "واجهة أندرويد أصلية سريعة تدعم قارئ الشاشة TalkBack بالكامل، "
                + "مع خيارات لحجم الخط والتباين العالي وتقليل الحركة. "
                + "وتُحفظ كل خطوة تلقائياً لتعود إلى نفس المريض بالضبط.");
            UI.add(col, about, 0);

            // مميزات اللعبة
            UI.add(col, UI.h2("المميزات"), 8);
            LinearLayout feats = UI.card();
            String[] features = {
                (Data.worlds.size() * 20) + " مستوى في " + Data.worlds.size() + " قسماً طبياً مع مستويات زعماء",
                "مناوبة لانهائية وتحدٍّ يومي ومكافآت دخول",
                "مركز تدريب: إنعاش قلبي رئوي، صدمات كهربائية، ترتيب خطوات الجراحة، الإسعافات الأولية، حساب الجرعات، وتمييز أصوات الجسم",
                "سماعة طبيب بأصوات حقيقية للقلب والرئة والأمعاء",
                "صيدلية للمستشفى بمخزون وشحنات دورية وطلبات طارئة",
                "متجر ضخم: أدوية وأجهزة وطاقم وحزم وألوان وصور ولقب",
                "ترقيات المستشفى وشجرة المهارات وإنجازات وموسوعة طبية",
                "محاذير واقعية: حساسية الأدوية والحمل والأمراض المزمنة",
                "حفظ تلقائي صارم للمرضى والمناوبات",
            };
            for (String f : features) para(feats, "• " + f);
            UI.add(col, feats, 0);

            // للسلامة (إخلاء مسؤولية مهم)
            UI.add(col, UI.h2("تنبيه مهم"), 8);
            LinearLayout warn = UI.card(UI.BAD);
            para(warn, "اللعبة للتعليم والترفيه فقط. المعلومات الطبية مبسطة "
                + "وقد تختلف عن الواقع، ولا تغني أبداً عن استشارة الطبيب "
                + "أو الذهاب للطوارئ. في الحالات الطارئة اتصل بالإسعاف فوراً.");
            UI.add(col, warn, 0);

            // الشكر والمصادر الصوتية
            UI.add(col, UI.h2("الشكر والمصادر الصوتية"), 8);
            LinearLayout cred = UI.card();
            cred.addView(UI.tvb("الموسيقى", 16, UI.P));
            // Each music credit entry is an array whose first element is placed into the fixed
            // attribution sentence; the other elements are not read here.
            for (String[] c : Data.creditMusic) {
                TextView line = UI.tv("Music: \"" + c[0] + "\" Kevin MacLeod (incompetech.com) "
                    + "Licensed under Creative Commons: By Attribution 4.0 License "
                    + "http://creativecommons.org/licenses/by/4.0/", 12, UI.MUT);
                line.setPadding(0, UI.dp(3), 0, UI.dp(3));
                cred.addView(line);
            }
            TextView h2a = UI.tvb("أصوات الفحص الطبي الحقيقية", 16, UI.P);
            h2a.setPadding(0, UI.dp(10), 0, 0); cred.addView(h2a);
            // Clinical sound credits are plain strings shown one per line in small muted text.
            for (String c : Data.creditClinical) {
                TextView line = UI.tv(c, 12, UI.MUT);
                line.setPadding(0, UI.dp(3), 0, UI.dp(3));
                cred.addView(line);
            }
            TextView h2b = UI.tvb("المؤثرات الصوتية (Freesound، ترخيص CC0)", 16, UI.P);
            h2b.setPadding(0, UI.dp(10), 0, 0); cred.addView(h2b);
            // The sound effect credits use the same layout with slightly tighter padding.
            for (String c : Data.creditFs) {
                TextView line = UI.tv(c, 12, UI.MUT);
                line.setPadding(0, UI.dp(2), 0, UI.dp(2));
                cred.addView(line);
            }
            UI.add(col, cred, 0);

            // حقوق الملكية
            TextView copy = UI.tv("جميع الحقوق محفوظة © سامي عادل منصور",
                13, UI.MUT);
            copy.setGravity(Gravity.CENTER);
            // The closing line gets a wider top gap to set it apart from the credits card.
            UI.add(col, copy, 14);
        }
    }

    // ===== الإعدادات =====

    static class Settings extends Screen {
        String title() { return "⚙️ الإعدادات"; }

        /**
         * The slider has 21 positions, 0 to 20, mapped to a stored 0.0 to 1.0 in steps of 0.05; a
         * missing setting defaults to 0.5, which is position 10. It adds itself to the screen's
         * col field, not to a parameter.
         */
        SeekBar slider(final String lbl, final String key) {
            UI.add(col, UI.label(lbl), 6);
            final SeekBar sb = new SeekBar(a);
            sb.setMax(20);
            sb.setProgress((int) Math.round(Save.set(key, 0.5) * 20));
            sb.setContentDescription(lbl);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean user) {
                    // Only user moves are stored, so setting the initial position above does not
                    // write anything. Each move updates the value in memory and applies music
                    // volume at once; the file is written when the touch ends.
                    if (!user) return;
                    Save.put(Save.o("settings"), key, p / 20.0);
                    if (key.equals("music")) Snd.applyMusicVol();
                }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {
                    Save.save();
                    // On release the sound-effects slider plays a coin sound at the new level as a
                    // preview.
                    if (key.equals("sfx")) Snd.sfx("coin", 0.8f); // معاينة الصوت
                }
            });
            // الرقم المئوي يُنطق مع الشريط نفسه لا الاسم وحده
            sb.setAccessibilityDelegate(new android.view.View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View v,
                                android.view.accessibility.AccessibilityNodeInfo i) {
                    super.onInitializeAccessibilityNodeInfo(v, i);
                    // TalkBack hears the label with a percentage worked from the position:
                    // position 12 × 5 gives "60 percent".
                    i.setContentDescription(sb.getContentDescription() + " "
                        + (sb.getProgress() * 5) + " بالمئة");
                }
            });
            UI.add(col, sb, 0);
            return sb;
        }

        void toggle(final String lbl, final String key, final boolean relayout) {
            // The switch starts from the stored boolean, and the listener is attached after
            // setChecked, so the initial state does not trigger a save.
            Switch sw = new Switch(a);
            sw.setText(lbl); sw.setTextColor(UI.TX); sw.setTextSize(UI.FS * 16);
            sw.setChecked(Save.setb(key));
            sw.setPadding(UI.dp(8), UI.dp(10), UI.dp(8), UI.dp(10));
            sw.setMinHeight(UI.dp(56));
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean on) {
                    Save.put(Save.o("settings"), key, on);
                    Save.save();
                    Snd.sfx("click");
                    // Only switches created with relayout true (here, high contrast) reapply the
                    // theme, repaint the background and rebuild the screen, because colors change
                    // everywhere.
                    if (relayout) { UI.applyTheme(); a.paintBg(); a.rerender(); }
                }
            });
            UI.add(col, sw, 4);
        }

        void build(LinearLayout col) {
            UI.add(col, UI.h2("الصوت"), 0);
            slider("مستوى المؤثرات الصوتية", "sfx");
            slider("مستوى الموسيقى", "music");
            toggle("قراءة كلام المريض بصوت عالٍ (عند عدم استخدام TalkBack)", "read", false);
            toggle("الاهتزاز", "vib", false);

            UI.add(col, UI.h2("العرض وإمكانية الوصول"), 8);
            // حجم الخط
            UI.add(col, UI.label("حجم الخط"), 0);
            LinearLayout fr = UI.hbox();
            final String[] FSN = {"صغير", "عادي", "كبير", "كبير جداً"};
            // Font size is stored as an index 0 to 3 and read back as a double, then truncated;
            // the default 1.0 selects the second label.
            int cur = (int) Save.set("fs", 1.0);
            for (int i = 0; i < 4; i++) {
                final int fi = i;
                boolean sel = (cur == i);
                TextView c = UI.chip(FSN[i], sel, new Runnable() {
                    public void run() {
                        Save.put(Save.o("settings"), "fs", fi);
                        Save.save();
                        // A font change reapplies the theme and rebuilds the current screen so
                        // every text picks up the new size factor.
                        UI.applyTheme(); a.rerender();
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                lp.setMargins(UI.dp(3), 0, UI.dp(3), 0); fr.addView(c, lp);
            }
            UI.add(col, fr, 4);
            toggle("تباين عالٍ", "contrast", true);
            toggle("الحركات والتأثيرات البصرية", "motion", false);
            toggle("السماح بالتلميحات", "hints", false);

            UI.add(col, UI.h2("الحساب"), 8);
            UI.add(col, UI.label("اسمك"), 0);
            final EditText nm = new EditText(a);
            nm.setText(Save.gets("name"));
            nm.setSingleLine(); nm.setTextColor(UI.TX); nm.setTextSize(UI.FS * 18);
            nm.setContentDescription("اسمك");
            nm.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(18)});
            nm.setBackground(UI.rect(UI.CARD2, UI.P, 1.5f, 12));
            nm.setPadding(UI.dp(14), UI.dp(10), UI.dp(14), UI.dp(10));
            UI.add(col, nm, 4);
            UI.add(col, UI.button("حفظ الاسم", UI.TONAL, new Runnable() {
                public void run() {
                    String v = nm.getText().toString().trim();
                    // Same rule as the welcome screen: an empty or blank name is stored as the
                    // default.
                    Save.put("name", v.isEmpty() ? "دكتور" : v);
                    Save.save();
                    UI.toast("✔ تم حفظ الاسم");
                }
            }), 8);

            UI.add(col, UI.h2("حفظ التقدم"), 8);
            UI.add(col, UI.mut("تقدمك يُحفظ تلقائياً بعد كل إجراء، بما في ذلك "
                + "المريض الذي لم يكتمل علاجه."), 0);
            UI.add(col, UI.button("حذف كل التقدم والبدء من جديد", UI.DANGER, new Runnable() {
                public void run() {
                    UI.confirm("حذف كل التقدم؟",
                        "سيتم حذف كل مستوياتك وعملاتك ومشترياتك وإنجازاتك نهائياً. لا يمكن التراجع!",
                        "احذف كل شيء", "إلغاء", new Runnable() {
                            public void run() {
                                // The reset order matters: the live session is dropped, stored
                                // data is wiped, pharmacy stock is restored, and theme and
                                // background are rebuilt from the reset settings. firstRun is set
                                // and saved, and the navigation stack is cleared so Welcome
                                // becomes the only screen.
                                Engine.SES = null; Save.reset();
                                Engine.ensureStock();
                                UI.applyTheme(); a.paintBg();
                                Save.put(Save.o("settings"), "firstRun", true);
                                Save.save();
                                a.stack.clear();
                                a.push(new Welcome());
                            }
                        });
                }
            }), 8);
        }
    }

    // ===== التقييم والإنجازات =====

    static class Ach extends Screen {
        String title() { return "🏆 الإنجازات"; }
        void build(LinearLayout col) {
            int n = 0;
            // Counts achievements whose id is a key in the saved "ach" object.
            for (Engine.Ach a : Engine.ACHS) if (Save.o("ach").has(a.id)) n++;
            UI.add(col, UI.tvb("حققت " + n + " من " + Engine.ACHS.size() + " إنجازاً", 17, UI.TX), 0);
            // Integer percentage: 7 of 30 gives 700/30 = 23.
            UI.add(col, UI.bar(n * 100 / Engine.ACHS.size(), UI.GOOD), 6);
            List<Engine.Ach> all = new ArrayList<>(Engine.ACHS);
            // Achieved entries sort before unachieved ones. Collections.sort is stable, so each
            // group keeps its order from Engine.ACHS; sorting a copy leaves the engine list
            // unchanged.
            Collections.sort(all, new Comparator<Engine.Ach>() {
                public int compare(Engine.Ach a, Engine.Ach b) {
                    boolean aa = Save.o("ach").has(a.id), ab = Save.o("ach").has(b.id);
                    return (ab ? 1 : 0) - (aa ? 1 : 0);
                }
            });
            for (Engine.Ach a : all) {
                boolean got = Save.o("ach").has(a.id);
                LinearLayout row = UI.item(got ? a.ic : "🔒", a.n,
                    a.d + " · 🪙 " + a.r + " · " + (got ? "تم تحقيقه" : "لم يتحقق بعد"),
                    got ? UI.GOOD : UI.MUT, null);
                // Achievement rows are display-only: they get a null action and are made
                // non-clickable.
                row.setClickable(false);
                UI.add(col, row, 8);
            }
        }
    }

    static class Stats extends Screen {
        String title() { return "📊 الإحصائيات"; }
        void build(LinearLayout col) {
            // JSONObject.optInt returns 0 for missing keys, so counters never recorded show as
            // zero instead of failing.
            JSONObject s = Save.o("stats");
            int ach = 0; for (Engine.Ach a : Engine.ACHS) if (Save.o("ach").has(a.id)) ach++;
            String[][] rows = {
                {"الرتبة", Engine.rankName()},
                {"إجمالي الخبرة", Save.geti("xp") + ""},
                {"الحالات المعالجة", s.optInt("cases") + ""},
                {"تشخيصات صحيحة", s.optInt("dxOk") + ""},
                {"حالات مثالية", s.optInt("perfect") + ""},
                {"وفيات المرضى", s.optInt("deaths") + ""},
                {"النجوم المجموعة", Engine.totalStars() + " من " + (Data.worlds.size() * 3 * 20)},
                {"المستويات المكتملة", Engine.totalLevelsDone() + " من " + (Data.worlds.size() * 20)},
                {"الزعماء المهزومون", s.optInt("bosses") + ""},
                {"الأحداث الطارئة الناجحة", s.optInt("eventsOk") + " من " + s.optInt("events")},
                {"الإنعاش القلبي الرئوي", s.optInt("cpr") + ""},
                {"التلميحات المستخدمة", s.optInt("hints") + ""},
                {"أفضل مناوبة لانهائية", s.optInt("endlessBest") + " مريضاً"},
                {"سلسلة التحدي اليومي", s.optInt("dailyStreak") + " يوم"},
                {"الأمراض المكتشفة", Engine.seenCount() + " من " + Data.dis.size()},
                {"إجمالي العملات المكتسبة", s.optInt("coinsEarned") + ""},
                {"عمليات الشراء", s.optInt("buys") + ""},
                {"إجمالي المصروف", s.optInt("spent") + ""},
                {"وحدات أدوية مشتراة", s.optInt("drugsBought") + ""},
                {"شحنات الأدوية المستلمة", s.optInt("deliveries") + ""},
                {"طلبات الأدوية الطارئة", s.optInt("emergency") + ""},
                {"الإنجازات", ach + " من " + Engine.ACHS.size()}
            };
            // Each row puts the label on a weighted left side and the value on the right, and is
            // focusable with "label: value" as its spoken text.
            for (String[] r : rows) {
                LinearLayout row = UI.hbox();
                row.setPadding(UI.dp(12), UI.dp(10), UI.dp(12), UI.dp(10));
                row.setBackground(UI.rect(UI.CARD, UI.alpha(UI.P, 60), 1, 12));
                TextView k = UI.tv(r[0], 15, UI.MUT);
                row.addView(k, new LinearLayout.LayoutParams(0, -2, 1));
                TextView v = UI.tvb(r[1], 16, UI.TX);
                row.addView(v);
                row.setFocusable(true); row.setContentDescription(r[0] + ": " + r[1]);
                UI.add(col, row, 6);
            }
        }
    }

    // ===== الموسوعة الطبية =====

    static class Enc extends Screen {
        String title() { return "📖 الموسوعة الطبية"; }
        void build(LinearLayout col) {
            UI.add(col, UI.mut("اكتشفت " + Engine.seenCount() + " من " + Data.dis.size()
                + " مرضاً. عالج حالة لتفتح صفحتها في الموسوعة."), 0);
            // Each world row shows how many of its diseases are discovered and opens that world's
            // disease list.
            for (final Data.World w : Data.worlds) {
                List<Data.Dis> ds = Data.disOf(w.id);
                int seenN = 0;
                for (Data.Dis d : ds) if (Save.o("seen").has(d.id)) seenN++;
                UI.add(col, UI.item(w.ic, w.n, "اكتشفت " + seenN + " من " + ds.size(), w.color,
                    new Runnable() {
                        public void run() { a.push(new EncWorld(w.id)); }
                    }), 8);
            }
        }
    }

    static class EncWorld extends Screen {
        final String wid;
        EncWorld(String w) { this.wid = w; }
        String title() { Data.World w = Data.worldById.get(wid); return w.ic + " " + w.n; }
        void build(LinearLayout col) {
            // Undiscovered diseases show a placeholder name and an error toast when tapped;
            // discovered ones show how many times they were treated, from the same "seen" object.
            for (final Data.Dis d : Data.disOf(wid)) {
                final boolean seen = Save.o("seen").has(d.id);
                UI.add(col, UI.item(seen ? "📄" : "❔", seen ? d.n : "مرض غير مكتشف بعد",
                    seen ? ("عولج " + Save.o("seen").optInt(d.id) + " مرات")
                         : "اعثر عليه في المسيرة",
                    Data.worldById.get(wid).color, new Runnable() {
                        public void run() {
                            if (seen) a.push(new EncDetail(d.id));
                            else { Snd.sfx("error"); UI.toast("عالج هذه الحالة أولاً لتفتحها"); }
                        }
                    }), 8);
            }
        }
    }

    static class EncDetail extends Screen {
        final String id;
        EncDetail(String i) { this.id = i; }
        String title() { return Data.disById.get(id).n; }
        void build(LinearLayout col) {
            Data.Dis d = Data.disById.get(id);
            Data.World w = Data.worldById.get(d.w);
            // Difficulty shows d.d stars capped at five; severity index d.u must be 0 to 3 to pick
            // one of the four labels.
            sec(col, "القسم", Arrays.asList(w.ic + " " + w.n + " — الصعوبة: "
                + "★★★★★".substring(0, Math.min(5, d.d)) + " — الخطورة: "
                + new String[]{"بسيطة", "متوسطة", "عالية", "حرجة"}[d.u]));
            sec(col, "شكوى المريض النموذجية", Arrays.asList("«" + d.cc + "»"));
            List<String> ah = new ArrayList<>();
            // d.hx and d.hxKey are parallel lists; only questions flagged as key are listed, each
            // as question ← answer.
            for (int i = 0; i < d.hx.size(); i++)
                if (d.hxKey.get(i)) ah.add(d.hx.get(i)[0] + " ← " + d.hx.get(i)[1]);
            sec(col, "الأسئلة المهمة", ah);
            List<String> ae = new ArrayList<>();
            for (String s : d.ex.keySet()) ae.add(Data.exams.get(s).n + ": " + d.ex.get(s));
            sec(col, "أهم نتائج الفحص", ae);
            List<String> at = new ArrayList<>();
            // Tests missing from Data.tests are skipped instead of stopping the page.
            for (String s : d.ts.keySet()) {
                Data.Test t = Data.tests.get(s);
                if (t != null) at.add(t.n + ": " + d.ts.get(s));
            }
            sec(col, "الفحوصات المفيدة", at);
            List<String> ad = new ArrayList<>();
            for (String s : d.dd) ad.add(Data.ddName(s));
            sec(col, "التشخيص التفريقي", ad);
            List<String> ar = new ArrayList<>();
            // Each inner list holds alternative drugs joined with "or", and each list becomes its
            // own bullet, for example one bullet for each needed treatment step.
            for (List<String> g : d.rx) {
                StringBuilder sb = new StringBuilder();
                for (String dg : g) {
                    if (sb.length() > 0) sb.append(" أو ");
                    sb.append(Data.drugs.get(dg).n);
                }
                ar.add(sb.toString());
            }
            sec(col, "العلاج", ar);
            sec(col, "التصرف", Arrays.asList(Engine.DISP_NAMES.get(d.disp)));
            sec(col, "معلومة", Arrays.asList(d.tip));
        }
        /**
         * Adds a heading and a card with one bullet per item; an empty list leaves an empty card
         * under the heading.
         */
        void sec(LinearLayout col, String h, List<String> items) {
            UI.add(col, UI.h2(h), 4);
            LinearLayout box = UI.card();
            for (String s : items) {
                TextView v = UI.tv("• " + s, 15, UI.TX);
                v.setPadding(0, UI.dp(3), 0, UI.dp(3));
                box.addView(v);
            }
            UI.add(col, box, 0);
        }
    }

    // ===== المستشفى والمهارات =====

    static class Hospital extends Screen {
        String title() { return "🏗️ المستشفى والمهارات"; }
        void build(LinearLayout col) {
            UI.add(col, UI.h2("المهارات (لديك " + Save.geti("skillPts") + " نقطة)"), 0);
            // Each skill card shows its level out of max and a bar at lv*100/max, for example 2 of
            // 5 gives 40.
            for (final String s : Data.skills.keySet()) {
                final Data.Skill sk = Data.skills.get(s);
                final int lv = Save.skill(s);
                LinearLayout c = UI.card();
                c.addView(UI.tvb(sk.n + " — مستوى " + lv + " من " + sk.max, 16, UI.TX));
                c.addView(UI.tv(sk.d, 13, UI.MUT));
                UI.add(c, UI.bar(lv * 100 / sk.max, UI.P), 6);
                // The button is disabled at max level; its handler checks for at least one skill
                // point before spending one.
                Button b = UI.button(lv >= sk.max ? "وصلت للحد الأقصى" : "ارفع المهارة (نقطة واحدة)", UI.PRIMARY,
                    new Runnable() {
                        public void run() {
                            if (Save.geti("skillPts") < 1) { Snd.sfx("error");
                                UI.toast("لا توجد نقاط مهارة. ارتقِ في الرتب لتحصل على نقاط."); return; }
                            // One point is spent and the skill goes up by one before saving.
                            // Achievements are then checked because spending can unlock some, and
                            // refresh redraws the level, bar and point count.
                            Save.put("skillPts", Save.geti("skillPts") - 1);
                            Save.put(Save.o("skills"), s, Save.skill(s) + 1);
                            Save.save();
                            Snd.sfx("powerup");
                            UI.announce("تم رفع " + sk.n + " إلى المستوى " + Save.skill(s));
                            UI.toast("✔ تم رفع " + sk.n);
                            ScrCase.showAchs(Engine.checkAchievements());
                            refresh();
                        }
                    });
                b.setEnabled(lv < sk.max);
                UI.add(c, b, 8); UI.add(col, c, 8);
            }

            UI.add(col, UI.h2("ترقيات المستشفى"), 8);
            for (final String u : Data.upgrades.keySet()) {
                final Data.Upg up = Data.upgrades.get(u);
                final int lv = Save.up(u);
                // The price is computed when the screen is built and captured by the handler,
                // which checks coins against that same value before spending.
                final int cost = Engine.upgradeCost(u);
                LinearLayout c = UI.card();
                c.addView(UI.tvb(up.ic + " " + up.n + " — مستوى " + lv + " من " + up.max, 16, UI.TX));
                c.addView(UI.tv(up.d, 13, UI.MUT));
                UI.add(c, UI.bar(lv * 100 / up.max, UI.S), 6);
                Button b = UI.button(lv >= up.max ? "وصلت للحد الأقصى"
                    : ("ترقية بسعر " + cost + " عملة"), UI.PRIMARY, new Runnable() {
                    public void run() {
                        if (Save.coins() < cost) { Snd.sfx("error"); UI.toast("عملاتك لا تكفي"); return; }
                        // Coins go out through Engine.addCoins with a negative amount, and then
                        // the upgrade level goes up by one before saving.
                        Engine.addCoins(-cost);
                        Save.put(Save.o("up"), u, Save.up(u) + 1);
                        Save.save();
                        Snd.sfx("coin2"); Snd.sfx("powerup", .6f);
                        UI.announce("تمت ترقية " + up.n + " إلى المستوى " + Save.up(u));
                        UI.toast("✔ تمت ترقية " + up.n);
                        ScrCase.showAchs(Engine.checkAchievements());
                        refresh();
                    }
                });
                b.setEnabled(lv < up.max);
                UI.add(c, b, 8); UI.add(col, c, 8);
            }

            // المعدات والطاقم والحزم (من المتجر)
            UI.add(col, UI.h2("المعدات والطاقم (من المتجر)"), 8);
            // BK and BN are parallel arrays of bonus keys and labels, 13 entries each; a new bonus
            // needs an entry in both at the same index.
            String[] BK = {"talkT", "labT", "radT", "decay", "stab", "reviveCh", "deliv",
                "drugCost", "testCost", "freeHint", "xp", "coin", "cprBonus"};
            String[] BN = {"توفير زمن الأسئلة والفحص", "توفير زمن التحاليل", "توفير زمن الأشعة",
                "إبطاء التدهور", "استقرار إضافي عند الوصول", "فرصة إنقاذ إضافية",
                "وحدات إضافية في كل شحنة", "خصم أسعار الأدوية", "خصم تكلفة الفحوصات",
                "تلميحات مجانية لكل حالة", "زيادة الخبرة", "زيادة العملات", "تعزيز الإنعاش"};
            LinearLayout bc = UI.card();
            boolean any = false;
            for (int i = 0; i < BK.length; i++) {
                double v = Save.bonus(BK[i]);
                // Bonuses of zero or less are skipped; if none remain, a hint pointing to the shop
                // is shown instead.
                if (v <= 0) continue; any = true;
                // Fractional bonuses under 1 are shown as percentages, so 0.15 gives "15٪". The
                // count-type keys stab, deliv, freeHint and cprBonus, and any value of 1 or more,
                // are shown as a truncated integer, so 2.7 gives "2".
                String disp = (v < 1 && !BK[i].equals("stab") && !BK[i].equals("deliv")
                    && !BK[i].equals("freeHint") && !BK[i].equals("cprBonus"))
                    ? Math.round(v * 100) + "٪" : ((int) v) + "";
                bc.addView(UI.tv("• " + BN[i] + ": " + disp, 15, UI.TX));
            }
            if (!any) bc.addView(UI.tv("لا تملك معدات أو طاقماً بعد. زر المتجر لشراء أجهزة "
                + "وتوظيف فريق بمزايا دائمة.", 14, UI.MUT));
            UI.add(col, bc, 4);
            UI.add(col, UI.button("🛒 افتح المتجر", UI.TONAL, new Runnable() {
                public void run() { a.push(new ScrShop.ShopHome()); }
            }), 8);
        }
    }
}
