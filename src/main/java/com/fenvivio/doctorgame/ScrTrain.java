/*
 * Builds the training hub: a catalogue of mini-games, question generators for them, a quiz screen,
 * a CPR rhythm exercise, a result screen and a disease-practice browser. TrainHome lists the games
 * and pushes CprScreen for "cpr" or QuizScreen for any other id. QuizScreen gets its questions
 * from gen, which reads the Data tables. When either game ends, it replaces itself with
 * MiniResult. MiniResult's constructor calls rewardMini, which grants coins and XP and records
 * plays and best score under stats.mini. TrainHome later reads those stats to show each game's
 * status. The CPR exercise lives in CprPanel so it can run inside a full screen or inside the
 * modal built by cprDialog.
 */
package com.fenvivio.doctorgame;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScrTrain {

    /**
     * Each row is {id, emoji, title, description}. The id picks a branch in gen, is the key under
     * stats.mini in rewardMini and TrainHome, and is matched by QuizScreen to build its title. An
     * id with no dedicated branch in gen is looked up in Data.banks instead.
     */
    static final String[][] GAMES = {
        {"cpr", "❤️", "الإنعاش القلبي الرئوي", "اضغط بإيقاع منتظم لإنقاذ المريض."},
        {"defib", "⚡", "إيقاعات القلب والصدمات", "اقرأ رسم القلب وقرر: صدمة أم لا؟"},
        {"surgery", "🔪", "ترتيب خطوات الجراحة", "رتب خطوات عملية جراحية بالتسلسل الصحيح."},
        {"firstaid", "🚑", "اختبار الإسعافات الأولية", "عشرة أسئلة في الإسعاف الأولي."},
        {"dose", "💉", "حاسبة الجرعات", "احسب جرعات الأطفال بدقة."},
        {"sounds", "🎧", "أصوات الجسم", "استمع وميّز أصوات القلب والرئة والأجهزة."},
        {"dxquiz", "🔍", "تحدي التشخيص", "شخّص الحالة من الأعراض ونتائج الفحص."},
        {"rxquiz", "💊", "تحدي العلاج", "اختر العلاج الصحيح للتشخيص."},
        {"anat", "🫀", "علم التشريح", "أسئلة عن أعضاء الجسم ومواقعها ووظائفها."},
        {"labs", "🧪", "قراءة التحاليل", "فسّر نتائج التحاليل وقيمها الطبيعية."},
        {"triage", "🚦", "فرز الحالات (التريياج)", "من تعالج أولاً؟ رتّب الأولويات بسرعة."},
        {"pharm", "💊", "الأدوية وفصائلها", "اعرف الدواء واستخدامه وآثاره الجانبية."},
        {"safety", "🧼", "سلامة المريض ومكافحة العدوى", "أساسيات التعقيم والأمان في المستشفى."},
        {"peds", "🧒", "طب الأطفال والتطعيمات", "نمو الطفل والتطعيمات وأمراض الصغار."},
        {"ethics", "🤝", "أخلاقيات المهنة والتواصل", "تصرف كطبيب محترم مع المريض والزملاء."},
        {"ecg", "📈", "قراءة تخطيط القلب", "تعرّف على الإيقاعات واتخذ القرار الصحيح."},
        {"radio", "🩻", "قراءة الأشعة واختيار الفحص", "أي أشعة تطلب ومتى؟ وماذا تعني العلامات؟"},
        {"acls", "🚨", "الإنعاش المتقدم والطوارئ", "خطوات الإنعاش والاختناق والغرق والسكتة."},
        {"obgyn", "🤰", "النساء والتوليد", "الحمل والولادة ومضاعفاتهما."},
        {"micro", "🦠", "الميكروبات والمضادات الحيوية", "اختر المضاد المناسب واعرف طرق العدوى."},
        {"toxq", "☠️", "السموم والأضداد", "أي ترياق لأي تسمم؟"},
        {"neurq", "🧠", "الأعصاب والمخ", "السكتة والتشنج والصداع والأعصاب الطرفية."},
        {"nutrq", "🥗", "التغذية والفيتامينات", "الغذاء السليم ونقص الفيتامينات وسوء التغذية."},
    };

    /**
     * Rewards grow with the 0..100 score through integer division: a score of 100 gives 5 + 25 =
     * 30 coins and 5 + 20 = 25 XP, while 0 gives 5 and 5. The caller's out array must hold at
     * least three slots: coins, XP, and whatever Engine.addXP returns. MiniResult later passes
     * that third value to ScrCase.afterReward. Nothing is stored until Save.save runs at the end.
     */
    static void rewardMini(String gameId, int score, int[] out) {
        int coins = 5 + score / 4, xp = 5 + score / 5;
        JSONObject mini = Save.o("stats").optJSONObject("mini");
        // If the "mini" object does not exist yet, it is created and attached to stats before any
        // per-game entry is written, so the later put on mini lands in saved data.
        if (mini == null) { mini = new JSONObject(); Save.put(Save.o("stats"), "mini", mini); }
        // A game played for the first time gets a fresh object, which starts with plays 1 and best
        // equal to this score.
        JSONObject st = mini.optJSONObject(gameId);
        if (st == null) st = new JSONObject();
        Save.put(st, "plays", st.optInt("plays") + 1);
        Save.put(st, "best", Math.max(st.optInt("best"), score));
        Save.put(mini, gameId, st);
        Engine.addCoins(coins);
        out[0] = coins; out[1] = xp; out[2] = Engine.addXP(xp);
        Save.save();
    }

    /* ===== بناء أسئلة الاختبارات ===== */

    static class Question {
        /**
         * correct is an index into options. cue is either "ecg:<rhythm id>:<text description>" or
         * "sound:<sound name>" and drives the extra widget QuizScreen draws. shock makes a correct
         * answer play the charge-and-discharge sequence. okSound is the effect played on a right
         * answer, "scissors" for surgery questions.
         */
        String prompt; String[] options; int correct; String why; String cue; boolean shock; String okSound = "coin2";
    }

    /**
     * Each option is paired with a "1" or "0" tag before shuffling, so the correct index can be
     * recovered afterwards by scanning for the tag. This works even if a wrong option has the same
     * text as the right one. With an empty wrongs list, the question has a single option at index
     * 0.
     */
    static Question makeQuestion(String prompt, String correctText, List<String> wrongs, String why) {
        Question q = new Question();
        q.prompt = prompt; q.why = why;
        List<String[]> all = new ArrayList<>();
        all.add(new String[]{correctText, "1"});
        for (String w : wrongs) all.add(new String[]{w, "0"});
        all = Engine.shuffle(all);
        q.options = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            q.options[i] = all.get(i)[0];
            if (all.get(i)[1].equals("1")) q.correct = i;
        }
        return q;
    }

    static List<String> strs(JSONArray a) { return Data.strs(a); }

    /**
     * Returns an empty list for an id that matches no branch and is not in Data.banks. JSON errors
     * and index errors propagate to the caller; QuizScreen's constructor catches them and then
     * shows its could-not-load message.
     */
    static List<Question> gen(String id) throws JSONException {
        List<Question> out = new ArrayList<>();

        if (id.equals("firstaid")) {
            List<Integer> idx = new ArrayList<>();
            // Row format is [prompt, correct text, array of wrong texts, explanation]. Shuffled
            // indices give up to 10 distinct questions per round; a smaller table yields fewer.
            for (int i = 0; i < Data.fa.length(); i++) idx.add(i);
            idx = Engine.shuffle(idx);
            for (int k = 0; k < Math.min(10, idx.size()); k++) {
                JSONArray r = Data.fa.getJSONArray(idx.get(k));
                out.add(makeQuestion(r.getString(0), r.getString(1),
                        strs(r.getJSONArray(2)), r.getString(3)));
            }

        } else if (id.equals("surgery")) {
            // One random procedure supplies every question of the round, one question per step in
            // order. The prompt names the previous step as a hint.
            JSONObject proc = Data.procs.getJSONObject(Engine.R.nextInt(Data.procs.length()));
            List<String> steps = strs(proc.getJSONArray("s"));
            for (int k = 0; k < steps.size(); k++) {
                List<String> wrongs = new ArrayList<>(steps);
                wrongs.remove(k);
                // The wrong options are three other steps of the same procedure, so subList(0, 3)
                // needs at least four steps. With fewer, the exception reaches QuizScreen and the
                // round shows no questions.
                wrongs = Engine.shuffle(wrongs).subList(0, 3);
                Question q = makeQuestion(
                        "عملية: " + proc.getString("n") + ". ما هي الخطوة رقم " + (k + 1)
                        + " من " + steps.size() + "؟"
                        + (k > 0 ? " (بعد: " + steps.get(k - 1) + ")" : ""),
                        steps.get(k), wrongs,
                        "الترتيب الصحيح يحمي المريض.");
                q.okSound = "scissors";
                out.add(q);
            }

        } else if (id.equals("dose")) {
            for (int k = 0; k < 8; k++) {
                JSONObject d = Data.doses.getJSONObject(Engine.R.nextInt(Data.doses.length()));
                // Weight is drawn from Engine.ri(6, 30). Example: w = 10, mgkg = 15, conc = 120,
                // per = 5 gives mg = 150 and ml = 150 / 120 × 5 = 6.25. Times 10 is 62.5, which
                // Math.round makes 63, so the answer is 6.3 ml.
                int w = Engine.ri(6, 30);
                double mg = w * d.getDouble("mgkg");
                double ml = Math.round(mg / d.getDouble("conc") * d.getDouble("per") * 10) / 10.0;
                Set<Double> wrongs = new LinkedHashSet<>();
                double[] mults = {0.5, 2.0, 0.1, 1.5, 0.75, 3.0, 0.25};
                // Distractors are the correct volume scaled by a random multiplier and rounded to
                // one decimal, e.g. 6.3 × 0.5 = 3.15, shown as 3.2. Any value equal to the answer
                // or not above zero is rejected, and the LinkedHashSet drops repeats, so the loop
                // runs until three distinct values are found.
                while (wrongs.size() < 3) {
                    double v = Math.round(ml * mults[Engine.R.nextInt(mults.length)] * 10) / 10.0;
                    if (v != ml && v > 0) wrongs.add(v);
                }
                String prompt = "طفل وزنه " + w + " كجم. جرعة " + d.getString("n") + " "
                        + d.getInt("mgkg") + " ملجم لكل كجم. تركيز الشراب "
                        + d.getInt("conc") + " ملجم في كل " + d.getInt("per")
                        + " مل. كم مل تعطيه؟";
                String why = "الجرعة بالملجم = " + w + " × " + d.getInt("mgkg") + " = "
                        + formatNum(mg) + " ملجم، ثم نقسم على " + d.getInt("conc")
                        + " ونضرب في " + d.getInt("per") + " فتكون " + formatNum(ml) + " مل.";
                List<String> wrongStr = new ArrayList<>();
                for (double v : wrongs) wrongStr.add(formatNum(v) + " مل");
                out.add(makeQuestion(prompt, formatNum(ml) + " مل", wrongStr, why));
            }

        } else if (id.equals("sounds")) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < Data.sounds.length(); i++) idx.add(i);
            idx = Engine.shuffle(idx);
            for (int k = 0; k < Math.min(8, idx.size()); k++) {
                JSONArray s = Data.sounds.getJSONArray(idx.get(k));
                List<String> wrongs = new ArrayList<>();
                // The wrong labels come from other sound entries, in a freshly shuffled order for
                // each question, so the distractors vary between questions; at most three are
                // taken.
                for (int other : Engine.shuffle(idx))
                    if (other != idx.get(k) && wrongs.size() < 3)
                        wrongs.add(Data.sounds.getJSONArray(other).getString(1));
                Question q = makeQuestion("استمع جيداً. ما هذا الصوت؟",
                        s.getString(1), wrongs, s.getString(2));
                // Row layout is [sound name, label, explanation]. The name becomes the cue that
                // QuizScreen plays automatically and through its play button.
                q.cue = "sound:" + s.getString(0);
                out.add(q);
            }

        } else if (id.equals("defib")) {
            List<JSONObject> rh = new ArrayList<>();
            for (int i = 0; i < Data.rhythms.length(); i++) rh.add(Data.rhythms.getJSONObject(i));
            List<JSONObject> ex = new ArrayList<>(rh);
            // The first three rhythms are appended a second time before shuffling, so they show up
            // more often. This needs at least three rhythms. The modulo on the next index lets
            // eight questions be drawn even from a short list.
            for (int i = 0; i < 3; i++) ex.add(rh.get(i));
            ex = Engine.shuffle(ex);
            for (int k = 0; k < 8; k++) {
                JSONObject r = ex.get(k % ex.size());
                boolean shock = r.getBoolean("shock");
                String rid = r.getString("id");
                // Shockable rhythms share one correct answer, "asy" and "af" each have their own,
                // and every other non-shockable rhythm falls to monitoring only. The fixed wrong
                // answers flip with the shock flag so one option always contradicts the right
                // decision.
                String correct = shock ? "صدمة كهربائية فورية مع الإنعاش"
                        : rid.equals("asy") ? "إنعاش قلبي رئوي مستمر مع أدرينالين، بدون صدمة"
                        : rid.equals("af") ? "مراقبة والتحكم بالمعدل، بدون صدمة فورية"
                        : "مراقبة المريض فقط، بدون صدمة";
                List<String> wrongs = new ArrayList<>(Arrays.asList(
                        shock ? "إنعاش مستمر مع أدرينالين فقط بدون صدمة" : "صدمة كهربائية فورية",
                        shock ? "مراقبة المريض فقط" : "مناورة مبهمية",
                        "أعطه مسكناً وانتظر"));
                Question q = makeQuestion(r.getString("desc") + " ما التصرف؟",
                        correct, wrongs, r.getString("why"));
                // The cue carries the rhythm id, which picks the waveform in EcgView, and the "d"
                // text, which becomes the view's spoken description; the text is last because
                // split limits to three parts.
                q.cue = "ecg:" + rid + ":" + r.getString("d");
                q.shock = shock;
                out.add(q);
            }

        } else if (id.equals("dxquiz")) {
            List<Data.Dis> pool = Engine.shuffle(Data.dis);
            // subList(0, 8) requires at least eight diseases. The prompt combines the complaint,
            // one random exam finding and, if present, the first test result whose id exists in
            // Data.tests.
            for (Data.Dis ds : pool.subList(0, 8)) {
                List<String> examIds = new ArrayList<>(ds.ex.keySet());
                List<String> testIds = new ArrayList<>();
                for (String t : ds.ts.keySet()) if (Data.tests.containsKey(t)) testIds.add(t);
                String examId = examIds.get(Engine.R.nextInt(examIds.size()));
                List<String> wrongs = new ArrayList<>();
                // Differential diagnoses are converted to display names, and any that equal the
                // disease's own name are skipped so the answer never appears twice. At most three
                // are kept; fewer give a question with fewer options.
                for (String d : ds.dd) { String nm = Data.ddName(d); if (!nm.equals(ds.n)) wrongs.add(nm); }
                wrongs = Engine.shuffle(wrongs);
                if (wrongs.size() > 3) wrongs = wrongs.subList(0, 3);
                String prompt = "مريض يقول: «" + ds.cc + "». الفحص: "
                        + ds.ex.get(examId)
                        + (testIds.isEmpty() ? "" : " نتيجة " + Data.tests.get(testIds.get(0)).n + ": " + ds.ts.get(testIds.get(0)))
                        + " ما التشخيص الأرجح؟";
                out.add(makeQuestion(prompt, ds.n, wrongs, ds.tip));
            }

        } else if (id.equals("rxquiz")) {
            List<Data.Dis> pool = Engine.shuffle(Data.dis);
            for (Data.Dis ds : pool.subList(0, 8)) {
                // علاج صحيح: دواء عشوائي من إحدى قوائم العلاج
                List<String> tier = ds.rx.get(Engine.R.nextInt(ds.rx.size()));
                String correctId = tier.get(Engine.R.nextInt(tier.size()));
                // خيارات خاطئة: أدوية ضارة بهذا المرض وليست ضمن الآمنة
                Set<String> safeIds = new HashSet<>();
                // Every drug in any treatment tier, the disease's ok list and Data.DEFAULT_OK
                // count as safe, so none of them can appear as a wrong answer.
                for (List<String> row : ds.rx) safeIds.addAll(row);
                safeIds.addAll(ds.ok);
                safeIds.addAll(Arrays.asList(Data.DEFAULT_OK));
                List<String> verifiedBad = new ArrayList<>();
                for (String b : ds.bad) {
                    if (!safeIds.contains(b) && Data.drugs.containsKey(b)) verifiedBad.add(b);
                }
                verifiedBad = Engine.shuffle(verifiedBad);
                // At most two wrong answers come from the disease's own bad list, after dropping
                // safe ids and ids missing from Data.drugs. The rest are filled with random unsafe
                // drugs from other categories.
                List<String> badIds = new ArrayList<>(verifiedBad.subList(0, Math.min(2, verifiedBad.size())));
                // إكمال الخيارات الخاطئة بأدوية أخرى غير آمنة هنا
                List<Data.Drug> otherBad = new ArrayList<>();
                for (Data.Drug dr : Data.drugs.values())
                    if (!safeIds.contains(dr.id) && !dr.cat.equals("gen")) otherBad.add(dr);
                // The loop ends only once otherBad supplies enough distinct ids to reach three.
                while (badIds.size() < 3) {
                    Data.Drug dr = Engine.pick(otherBad);
                    if (!badIds.contains(dr.id)) badIds.add(dr.id);
                }
                List<String> wrongs = new ArrayList<>();
                for (String b : badIds) wrongs.add(Data.drugs.get(b).n);
                out.add(makeQuestion("المريض تم تشخيصه: " + ds.n
                                + ". أي من التالي مناسب في العلاج؟",
                        Data.drugs.get(correctId).n, wrongs, ds.tip));
            }

        } else if (Data.banks.has(id)) {
            // Bank rows use the same layout as the first-aid table, but the explanation at index 3
            // is optional and defaults to empty text.
            JSONArray bank = Data.banks.getJSONArray(id);
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < bank.length(); i++) idx.add(i);
            idx = Engine.shuffle(idx);
            for (int k = 0; k < Math.min(10, idx.size()); k++) {
                JSONArray r = bank.getJSONArray(idx.get(k));
                out.add(makeQuestion(r.getString(0), r.getString(1),
                        strs(r.getJSONArray(2)), r.optString(3, "")));
            }
        }
        return out;
    }

    /** عدد يظهر كعدد صحيح عند الإمكان (لا نعرض 15.0 مل) */
    static String formatNum(double v) {
        // Whole values print without a fraction, so 15.0 becomes "15" while 6.3 stays "6.3". The
        // int cast assumes the value fits in an int.
        return (v == Math.rint(v)) ? ("" + (int) v) : ("" + v);
    }

    /** حوار إنعاش منبثق يغلق نفسه ثم يعيد النتيجة */
    static void cprDialog(boolean shortMode, final IntCb cb) {
        // The one-element array lets the panel's callback, created before the dialog exists,
        // dismiss the dialog assigned later. Because the dialog is not cancelable, the panel
        // finishing is the only way out. Its score is passed on after the dismiss attempt, and any
        // error from dismiss is swallowed so the callback still runs.
        final AlertDialog[] dlg = new AlertDialog[1];
        CprPanel panel = new CprPanel(UI.A, shortMode, new IntCb() {
            public void done(int score) {
                try { dlg[0].dismiss(); } catch (Throwable ignored) { }
                cb.done(score);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(UI.A, android.R.style.Theme_Material_Dialog_Alert);
        LinearLayout box = UI.vbox();
        box.setPadding(UI.dp(18), UI.dp(14), UI.dp(18), UI.dp(14));
        box.setBackground(UI.rect(UI.CARD, UI.BAD, 2, 18));
        TextView head = UI.tvb("❤️ الإنعاش القلبي الرئوي", 22, UI.BAD);
        UI.heading(head);
        box.addView(head);
        ScrollView scroll = new ScrollView(UI.A);
        scroll.addView(panel);
        UI.add(box, scroll, 6);
        builder.setView(box);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dlg[0] = dialog;
        // The window background is made transparent so that only the box's own rounded, bordered
        // card is visible.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        UI.announce("إنعاش قلبي رئوي. اضغط زر ابدأ ثم اضغط مع الإيقاع");
    }

    /* =========================================================
       نموذج الإنعاش — مستقل عن الشاشات (يعمل في الشاشة والحوار)
       ========================================================= */
    interface IntCb { void done(int score); }

    /**
     * Timing model: beats are placed every interval starting from startTime, which sits three
     * intervals after begin. A press scores as good when it falls within tol milliseconds of the
     * nearest beat. begin must run before any press counts. finish or cancel stop the handler and
     * release the volume-key hook, and the done flag blocks every later press.
     */
    static class CprPanel extends LinearLayout {
        final MainActivity a;
        final boolean shortMode;
        final IntCb cb;
        int target, pressCount = 0, good = 0;
        long interval, tol, startTime;
        boolean started = false, done = false, talkBackOn;
        final Handler h = new Handler(Looper.getMainLooper());
        TextView pulse, counter, fb;
        Button start, press;
        Runnable beat, endTimer;

        CprPanel(MainActivity activity, boolean shortMode, IntCb callback) {
            super(activity);
            a = activity;
            this.shortMode = shortMode;
            cb = callback;
            setOrientation(VERTICAL);
            talkBackOn = Snd.talkBackOn();
            // Normal mode needs 30 presses and the short dialog mode needs 15. The score is
            // measured against this target, not against the number of presses.
            target = shortMode ? 15 : 30;
            interval = talkBackOn ? 900L : 545L; // 60/110 نبضة، أو إيقاع مسموع أبطأ يتزامن مع القارئ
            tol = talkBackOn ? 450L : 190L;      // هامش التوقيت المقبول للضغطة الممتازة
            UI.add(this, UI.tv("اضغط على الزر في نفس إيقاع صوت الطرق"
                            + (talkBackOn ? "" : " (110 ضغطة في الدقيقة)")
                            + ". أحسن الضغط " + target
                            + " مرة. لا تتوقف!"
                            + (talkBackOn ? " وضع المساعدة: الإيقاع أبطأ والتوقيت متسامح مع قارئ الشاشة. يمكنك أيضاً استخدام زري الصوت للضغط."
                                : " يمكنك أيضاً استخدام زري الصوت."),
                    15, UI.MUT), 0);
            pulse = UI.tv("❤️", 60, UI.BAD);
            pulse.setGravity(Gravity.CENTER);
            // القلب للزينة فقط؛ قارئ الشاشة يتجاهله
            pulse.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            UI.add(this, pulse, 6);
            counter = UI.tvb("الضغطات: 0 من " + target, 18, UI.TX);
            counter.setGravity(Gravity.CENTER);
            UI.add(this, counter, 4);
            fb = UI.tvb("", 18, UI.GOOD);
            fb.setGravity(Gravity.CENTER);
            fb.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            UI.add(this, fb, 4);
            start = UI.big("ابدأ الإنعاش!", UI.PRIMARY, new Runnable() {
                public void run() { begin(); }
            });
            UI.add(this, start, 10);
            press = UI.big("🫀 اضغط على الصدر", UI.DANGER, null);
            press.setMinHeight(UI.dp(110));
            press.setTextSize(UI.FS * 22);
            press.setEnabled(false);
            UI.cd(press, "اضغط على الصدر مع كل نبضة");
            // مع TalkBack يُحتسب النقر، وبدونه تُحتسب لحظة لمس الزر
            press.setOnClickListener(new View.OnClickListener() {
                // With TalkBack, the activation event arrives as a click, so only clicks count.
                // Without it, the touch listener counts the moment of touch-down and consumes it,
                // so the same tap does not also count as a click.
                public void onClick(View v) { if (talkBackOn) press(); }
            });
            press.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    if (!talkBackOn && e.getAction() == MotionEvent.ACTION_DOWN && press.isEnabled()) {
                        press();
                        return true;
                    }
                    return false;
                }
            });
            UI.add(this, press, 10);
        }

        void begin() {
            start.setEnabled(false);
            UI.announce("استعد. سيبدأ الإيقاع بعد ثلاث نبضات");
            // startTime and the delayed enable both lie three intervals ahead. The beat runnable
            // fires at once and then every interval, giving three lead-in ticks before presses are
            // accepted.
            startTime = System.nanoTime() / 1_000_000 + interval * 3;
            beat = new Runnable() {
                public void run() {
                    if (done) return;
                    Snd.sfx("tick", 1.0f);
                    if (UI.motion()) {
                        pulse.setScaleX(1.3f); pulse.setScaleY(1.3f);
                        pulse.animate().scaleX(1f).scaleY(1f).setDuration(250).start();
                    }
                    // The beat reposts itself until done is set; finish removes it from the
                    // handler as well.
                    h.postDelayed(this, interval);
                }
            };
            h.post(beat);
            h.postDelayed(new Runnable() {
                public void run() { started = true; press.setEnabled(true); }
            }, interval * 3);
            endTimer = new Runnable() { public void run() { finish(); } };
            // مهلة = عد تنازلي + وقت الضغطات + هامش
            h.postDelayed(endTimer, interval * 3 + interval * (target + 6) + 5000);
            a.keyHook = new MainActivity.KeyHook() {
                public boolean onKey(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                            || e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        // Both volume keys count as a press only on the first key-down;
                        // auto-repeats are ignored. Key-up is consumed too, so the volume does not
                        // change while the hook is set.
                        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) press();
                        return true;
                    }
                    return false;
                }
            };
        }

        void press() {
            if (!started || done) return;
            long t = System.nanoTime() / 1_000_000 - startTime;
            // The double modulo keeps phase in 0..interval-1 even if t were negative, and off is
            // the distance to the nearest beat. Example with interval 545 and tol 190: t = 1100
            // gives phase 10, which is good. t = 800 gives phase 255, so off = 255 and the press
            // misses; since phase is below half the interval, it is reported as late.
            long phase = ((t % interval) + interval) % interval;
            long off = Math.min(phase, interval - phase);
            pressCount++;
            Snd.sfx("click", 0.7f);
            Snd.vibrate(25);
            boolean ok = off <= tol;
            if (ok) { good++; fb.setText("ممتاز!"); fb.setTextColor(UI.GOOD); }
            else {
                // A phase past half the interval is closer to the next beat than to the last one,
                // so the press came early.
                fb.setText(phase > interval / 2 ? "مبكر قليلاً" : "متأخر قليلاً");
                fb.setTextColor(UI.BAD);
            }
            counter.setText("الضغطات: " + pressCount + " من " + target
                    + " · ممتازة: " + good);
            counter.setContentDescription("الضغطات " + pressCount + " من " + target
                    + ". ممتازة " + good);
            // Reaching the target ends the game at once instead of waiting for the timeout.
            if (pressCount >= target) finish();
        }

        void finish() {
            // The done guard makes finish run once, even if the final press and the timeout fire
            // close together.
            if (done) return;
            done = true;
            h.removeCallbacks(beat);
            h.removeCallbacks(endTimer);
            press.setEnabled(false);
            a.keyHook = null;
            // Example: 12 good presses out of 15 gives Math.round(80.0) = 80. A score of 60 or
            // more plays the defibrillator sound, anything lower the fail sound.
            final int score = Math.round(good * 100f / target);
            UI.announce("انتهى الإنعاش. " + good + " ضغطة ممتازة من " + target);
            Snd.sfx(score >= 60 ? "defib2" : "fail", 0.8f);
            // The result is sent after 900 ms so the closing sound and announcement can play
            // before the screen or dialog changes.
            h.postDelayed(new Runnable() {
                public void run() { cb.done(score); }
            }, 900);
        }

        void cancel() {
            done = true;
            // This clears every pending runnable on the handler, including a result delivery that
            // finish has already queued, so cb.done never fires after cancel.
            h.removeCallbacksAndMessages(null);
            a.keyHook = null;
        }
    }

    static class CprScreen extends Screen {
        CprPanel panel;
        String title() { return "❤️ الإنعاش القلبي الرئوي"; }
        void build(LinearLayout root) {
            // The callback reads panel.good and panel.target only after the game ends, so it
            // reports the final counts. It replaces this screen, so going back from the result
            // skips the finished game.
            panel = new CprPanel(a, false, new IntCb() {
                public void done(int score) {
                    a.replace(new MiniResult("cpr", score, "ضغطات ممتازة: "
                            + panel.good + " من " + panel.target));
                }
            });
            UI.add(root, panel, 0);
        }
        /**
         * Leaving the screen in either way stops the beat, the timeout and the key hook, so none
         * of them acts on a screen that is gone.
         */
        void onHide() { if (panel != null) panel.cancel(); }
        void onBack() {
            if (panel != null) panel.cancel();
            a.pop();
        }
    }

    /* خط ECG يُرسم بالكود — وصف نصي بديل في contentDescription */
    static class EcgView extends View {
        /**
         * Draws a waveform for the rhythm id given as kind, on a dark background with a 40-pixel
         * grid. The horizontal axis is normalised to 320 units and the height scale amp is h/110,
         * so the drawing scales with the view size. Canvas y grows downward, so subtracting from
         * base moves the line up. An unknown kind draws a flat line.
         */
        final Paint gridP = new Paint(), linePaint = new Paint();
        final String kind;
        EcgView(Context c, String kind) {
            super(c);
            this.kind = kind;
            gridP.setColor(0x1F39FF88); gridP.setStrokeWidth(1);
            linePaint.setColor(0xFF39FF88); linePaint.setStrokeWidth(5);
            linePaint.setStyle(Paint.Style.STROKE); linePaint.setAntiAlias(true);
        }
        protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            cv.drawColor(0xFF031A14); // خلفية الشاشة دائماً داكنة (خط ECG لا يتبع ثيم التطبيق)
            for (int x = 0; x < w; x += 40) cv.drawLine(x, 0, x, h, gridP);
            for (int y = 0; y < h; y += 40) cv.drawLine(0, y, w, y, gridP);
            Path p = new Path();
            float base = h / 2f, amp = h / 110f; // مقياس الارتفاع نسبةً لارتفاع الرسم
            boolean first = true;
            for (int x = 0; x < w; x++) {
                double t = x * 320.0 / w; // المحور الأفقي مُطبَّع إلى 320 وحدة
                double y = base;
                if (kind.equals("vf")) {
                    // The first term's amplitude is itself modulated by a slow sine, which makes
                    // the waveform irregular. The three terms together reach at most 36 amp units
                    // from the midline.
                    y += (Math.sin(t * 0.21) * 16 * Math.sin(t * 0.05 + 1) + Math.sin(t * 0.53) * 10 + Math.sin(t * 0.11) * 10) * amp;
                } else if (kind.equals("vt")) {
                    y -= Math.sin(t * 0.12) * 32 * amp;
                } else if (kind.equals("asy")) {
                    y += Math.sin(t * 0.05) * 1.5 * amp;
                } else if (kind.equals("sin") || kind.equals("af")) {
                    // Regular beats repeat every 70 units, about 4.6 per view width. For "af",
                    // each 70-unit block shifts its phase by a different offset from the table, so
                    // the spikes are irregularly spaced.
                    double ph = kind.equals("af") ? ((t + (new int[]{0, 18, -10, 25, -5, 12})[(int) (t / 70) % 6])) : t;
                    double cyc = ((ph % 70) + 70) % 70;
                    // Within each cycle, units 10 to 20 draw a small dip, a tall upward spike of
                    // 40 amp and a dip below the line. Units 34 to 46 add a half-sine bump, but
                    // only for "sin".
                    if (cyc > 10 && cyc < 14) y = base + 8 * amp;
                    else if (cyc >= 14 && cyc < 17) y = base - 40 * amp;
                    else if (cyc >= 17 && cyc < 20) y = base + 14 * amp;
                    else if (kind.equals("sin") && cyc > 34 && cyc < 46)
                        y -= Math.sin((cyc - 34) / 12 * Math.PI) * 8 * amp;
                    // A small, fast ripple is added across the whole "af" trace, on top of the
                    // beats.
                    if (kind.equals("af")) y += Math.sin(t * 0.9) * 2.5 * amp;
                }
                float py = (float) y;
                if (first) { p.moveTo(x, py); first = false; } else p.lineTo(x, py);
            }
            cv.drawPath(p, linePaint);
        }
    }

    /* ===== شاشة المسابقة العامة ===== */
    static class QuizScreen extends Screen {
        /**
         * The screen is redrawn from i, right, answered and picked. Before an answer, build shows
         * clickable options; after one, it shows the marks, the explanation and the next button.
         * Questions are generated once in the constructor; if that throws, the list stays empty
         * and build shows only a could-not-load message.
         */
        List<Question> qs;
        String gname;
        final String id;
        int i = 0, right = 0;
        boolean answered = false;
        int picked = -1;
        String title() { return gname; }

        QuizScreen(String gameId) {
            id = gameId;
            try { qs = gen(id); } catch (Exception e) { qs = new ArrayList<>(); }
            // gname is the emoji plus the title of the matching GAMES row and stays null if the id
            // is not in the table.
            for (String[] g : GAMES) if (g[0].equals(id)) gname = g[1] + " " + g[2];
            showBack = true;
        }

        /**
         * Leaving a round needs confirmation, and popping skips MiniResult, so no reward or stat
         * is recorded.
         */
        void onBack() {
            UI.confirm("إنهاء التدريب؟", "ستخسر مكافأة هذه الجولة.",
                    "إنهاء", "أكمل", new Runnable() {
                        public void run() { a.pop(); }
                    });
        }

        void build(LinearLayout root) {
            if (qs.isEmpty()) {
                UI.add(root, UI.mut("تعذر تحميل الأسئلة."), 0);
                return;
            }
            final Question q = qs.get(i);
            UI.add(root, UI.tv("السؤال " + (i + 1) + " من " + qs.size()
                    + " · الصحيح حتى الآن: " + right, 14, UI.MUT), 0);
            // Progress counts completed questions: on question 3 of 10, i is 2, so the bar shows
            // 20.
            UI.add(root, UI.bar(i * 100 / qs.size(), UI.P), 4);
            TextView qv = UI.tvb(q.prompt, 19, UI.TX);
            qv.setFocusable(true);
            UI.heading(qv);
            UI.add(root, qv, 10);
            // مواد مساندة
            if (q.cue != null && q.cue.startsWith("ecg:")) {
                String[] pp = q.cue.split(":", 3);
                EcgView ecg = new EcgView(a, pp[1]);
                ecg.setContentDescription("رسم القلب: " + pp[2]);
                ecg.setFocusable(true);
                android.widget.LinearLayout.LayoutParams lp =
                        new android.widget.LinearLayout.LayoutParams(-1, UI.dp(130));
                lp.topMargin = UI.dp(10);
                root.addView(ecg, lp);
            } else if (q.cue != null && q.cue.startsWith("sound:")) {
                final String snd = q.cue.substring(6);
                UI.add(root, UI.big("🔊 تشغيل الصوت", UI.PRIMARY, new Runnable() {
                    public void run() { Snd.sfx(snd, 1.0f); }
                }), 10);
                // The clip plays automatically 300 ms after the question appears. It is skipped if
                // the question is already answered or this screen is no longer on top, which also
                // stops it replaying when the screen is redrawn after an answer.
                if (!answered) a.H.postDelayed(new Runnable() {
                    public void run() {
                        if (a.top() == QuizScreen.this && !answered)
                            Snd.sfx(snd, 1.0f);
                    }
                }, 300);
            }
            // Letter labels cover four options, which every generator here produces at most when
            // it adds three wrong answers.
            String[] letters = {"أ", "ب", "ج", "د"};
            for (int k = 0; k < q.options.length; k++) {
                // After an answer, the correct row gets a check, the picked wrong row gets a
                // cross, and the remaining rows keep their letters.
                String mark = answered ? (k == q.correct ? "✔" : k == picked ? "✖" : letters[k]) : letters[k];
                String hint = answered ? (k == q.correct ? "الإجابة الصحيحة"
                        : k == picked ? "إجابتك" : null) : null;
                int col = answered ? (k == q.correct ? UI.GOOD : k == picked ? UI.BAD : UI.MUT) : UI.P;
                final int choice = k;
                LinearLayout row = UI.item(mark, q.options[k], hint, col, new Runnable() {
                    public void run() { answer(choice); }
                });
                if (answered) row.setClickable(false);
                UI.add(root, row, 8);
            }
            if (answered) {
                boolean ok = picked == q.correct;
                final TextView fb = UI.tvb((ok ? "✔ إجابة صحيحة! " : "✖ إجابة خاطئة. الصحيح: "
                        + q.options[q.correct] + ". ") + (q.why == null ? "" : q.why),
                        16, ok ? UI.GOOD : UI.BAD);
                fb.setFocusable(true);
                fb.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                UI.add(root, fb, 12);
                final boolean last = i == qs.size() - 1;
                UI.add(root, UI.big(last ? "عرض النتيجة" : "التالي", UI.PRIMARY, new Runnable() {
                    public void run() {
                        if (last) {
                            // Example: 7 right out of 10 gives Math.round(70.0) = 70. The result
                            // screen replaces this one so Back returns to the previous screen.
                            int score = Math.round(right * 100f / qs.size());
                            a.replace(new MiniResult(id, score, "أجبت صحيحاً على " + right
                                    + " من " + qs.size() + " أسئلة."));
                        } else {
                            // Moving on resets the answer state before redrawing and scrolls back
                            // to the top for the new question.
                            i++; answered = false; picked = -1;
                            refresh();
                            sv.scrollTo(0, 0);
                        }
                    }
                }), 10);
                // الإجابة نفسها تُقرأ فور الاختيار — والنقد يُقرأ هنا
                a.H.postDelayed(new Runnable() {
                    public void run() {
                        try { if (Snd.talkBackOn())
                            fb.performAccessibilityAction(
                                    android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null); }
                        catch (Throwable ignored) { }
                    }
                }, 300);
            }
        }

        void answer(int k) {
            // Ignores repeat taps, so right can be counted only once per question.
            if (answered) return;
            Question q = qs.get(i);
            answered = true;
            picked = k;
            boolean ok = k == q.correct;
            if (ok) {
                right++;
                Snd.sfx(q.okSound, 0.8f);
                // For shockable rhythms, the charge sound plays first and the discharge follows
                // 1.7 s later.
                if (q.shock) {
                    Snd.charge();
                    a.H.postDelayed(new Runnable() {
                        public void run() { Snd.sfx("defib"); }
                    }, 1700);
                }
            } else { Snd.sfx("error"); Snd.vibrate(120); }
            refresh();
            UI.announce((ok ? "إجابة صحيحة. " : "إجابة خاطئة. الصحيح: "
                    + q.options[q.correct] + ". ") + (q.why == null ? "" : q.why));
        }
    }

    /**
     * Rewards are granted in the constructor, once for each result screen created. A replay
     * creates a new game and, at its end, a new result.
     */
    static class MiniResult extends Screen {
        final String id, detail;
        final int score;
        final int[] rewards = new int[3];
        boolean played;

        MiniResult(String gameId, int gameScore, String gameDetail) {
            id = gameId; score = gameScore; detail = gameDetail;
            rewardMini(id, score, rewards);
        }

        String title() { return "نتيجة التدريب"; }

        void onShow() {
            // The played flag keeps the sound, the announcement and the post-reward hook from
            // repeating when this screen is shown again.
            if (played) return;
            played = true;
            Snd.sfx(score >= 60 ? "fanfare" : "complete");
            UI.announce("نتيجتك " + score + " من مئة. " + detail);
            ScrCase.afterReward(rewards[2]);
        }

        void build(LinearLayout root) {
            // The ring is green from 80, the middle colour from 50 and red below. The celebration
            // sound in onShow uses a separate threshold of 60.
            int col = score >= 80 ? UI.GOOD : score >= 50 ? UI.MID : UI.BAD;
            LinearLayout ring = UI.vbox();
            ring.setGravity(Gravity.CENTER);
            ring.setPadding(UI.dp(10), UI.dp(18), UI.dp(10), UI.dp(18));
            ring.setBackground(UI.rect(UI.CARD, col, 3, 24));
            TextView num = UI.tvb(score + "", 56, col);
            num.setGravity(Gravity.CENTER);
            ring.addView(num);
            TextView lab = UI.tv("من 100", 15, UI.MUT);
            lab.setGravity(Gravity.CENTER);
            ring.addView(lab);
            ring.setFocusable(true);
            ring.setContentDescription("نتيجتك " + score + " من مئة");
            UI.add(root, ring, 6);
            TextView det = UI.tv(detail, 16, UI.TX);
            det.setGravity(Gravity.CENTER);
            UI.add(root, det, 8);
            TextView rew = UI.tvb("🪙 +" + rewards[0] + " عملة    ⭐ +" + rewards[1] + " خبرة", 18, UI.MID);
            rew.setGravity(Gravity.CENTER);
            rew.setFocusable(true);
            UI.add(root, rew, 8);
            UI.add(root, UI.big("🔄 العب مرة أخرى", UI.PRIMARY, new Runnable() {
                // Replaying replaces the result screen, so Back from the new game skips this stale
                // result.
                public void run() { a.replace(id.equals("cpr") ? new CprScreen() : new QuizScreen(id)); }
            }), 14);
            UI.add(root, UI.button("مركز التدريب", UI.GHOST, new Runnable() {
                public void run() { a.pop(); }
            }), 8);
        }
    }

    /* ===== تدريب الأمراض ===== */
    static class DisPractice extends Screen {
        /**
         * Being static, the chosen level is shared by all instances and survives leaving and
         * reopening the screen.
         */
        static int diff; // 0 سهل، 1 متوسط، 2 صعب — يُحفظ بين الشاشات
        Runnable pending;
        String world = null;
        String query = "";
        String title() { return "🩺 تدريب الأمراض"; }

        void build(LinearLayout root) {
            UI.add(root, UI.mut("تدرّب على مرض بعينه: حالة واحدة بدون أرواح ولا عقوبة، "
                    + "والمكافأة أقل من الحالات العادية ولا تُحسب في الإحصائيات. "
                    + "نتيجتك فوق 85 تعني أنك أتقنت المرض."), 0);
            UI.add(root, UI.h2("مستوى التدريب"), 6);
            LinearLayout lvl = UI.hbox();
            String[] dn = {"سهل (بلا فخاخ)", "متوسط", "صعب (حساسية وحمل)"};
            for (int k = 0; k < 3; k++) {
                final int ki = k;
                Button lb = UI.button((diff == k ? "✔ " : "") + dn[k], diff == k ? UI.PRIMARY : UI.TONAL, new Runnable() {
                    public void run() { diff = ki; refresh();
                        UI.announce("مستوى التدريب " + dn[ki]); }
                });
                lb.setTextSize(UI.FS * 13);
                UI.cd(lb, dn[k] + (diff == k ? "، محدد" : ""));
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, -2, 1);
                plp.setMargins(UI.dp(3), 0, UI.dp(3), 0);
                lvl.addView(lb, plp);
            }
            UI.add(root, lvl, 4);
            UI.add(root, UI.big("🎲 مرض عشوائي لم أتقنه بعد", UI.PRIMARY, new Runnable() {
                public void run() {
                    JSONObject p = Save.o("practice");
                    List<Data.Dis> cand = new ArrayList<>();
                    // Diseases whose saved practice score is below 85 are the candidates. Once
                    // every disease reaches 85, the whole list is used instead.
                    for (Data.Dis d : Data.dis) if (p.optInt(d.id, 0) < 85) cand.add(d);
                    if (cand.isEmpty()) cand = Data.dis;
                    start(Engine.pick(cand).id);
                }
            }), 10);
            final EditText search = new EditText(a);
            search.setHint("ابحث عن مرض بالاسم");
            search.setSingleLine(true);
            search.setTextColor(UI.TX);
            search.setHintTextColor(UI.MUT);
            search.setText(query);
            search.setContentDescription("ابحث عن مرض بالاسم");
            search.setBackground(UI.rect(UI.CARD2, UI.P, 1.2f, 12));
            search.setPadding(UI.dp(12), UI.dp(8), UI.dp(12), UI.dp(8));
            UI.add(root, search, 10);
            final LinearLayout list = UI.vbox();
            UI.add(root, list, 4);
            fill(list);
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
                public void onTextChanged(CharSequence s, int st, int b, int c) { }
                // نؤجل الفلترة قليلاً حتى يتوقف المستخدم عن الكتابة
                public void afterTextChanged(Editable ed) {
                    // Each keystroke cancels the previous pending refresh, so the list is rebuilt
                    // only once the text has stayed unchanged for 300 ms.
                    query = ed.toString().trim();
                    if (pending != null) a.H.removeCallbacks(pending);
                    pending = new Runnable() { public void run() { fill(list); } };
                    a.H.postDelayed(pending, 300);
                }
            });
        }

        /**
         * There are three views: search results when query is set, a section list when no section
         * is chosen, and the diseases of the chosen section otherwise. Search is a plain substring
         * match on the disease name.
         */
        void fill(final LinearLayout list) {
            list.removeAllViews();
            JSONObject p = Save.o("practice");
            if (!query.isEmpty()) {
                int shown = 0;
                for (Data.Dis d : Data.dis) {
                    if (!d.n.contains(query)) continue;
                    // The check runs before the row is added, so at most 40 matches are listed;
                    // the 41st ends the loop.
                    if (shown++ >= 40) break;
                    list.addView(row(d, p));
                }
                if (shown == 0) list.addView(UI.mut("لا توجد نتائج."));
                return;
            }
            if (world == null) {
                list.addView(UI.h2("اختر القسم"));
                for (final Data.World w : Data.worlds) {
                    int done = 0, tot = 0;
                    for (Data.Dis d : Data.disOf(w.id)) { tot++;
                        // A disease counts as mastered in the section tally at a saved practice
                        // score of 85 or more, the same threshold used by row and by TrainHome.
                        if (p.optInt(d.id, 0) >= 85) done++; }
                    UI.add(list, UI.item(w.ic, w.n, "أتقنت " + done + " من " + tot,
                            UI.P, new Runnable() {
                        public void run() { world = w.id; fill(list); sv.scrollTo(0, 0);
                            UI.announce("قسم " + w.n); }
                    }), 6);
                }
                return;
            }
            UI.add(list, UI.button("◀ كل الأقسام", UI.TONAL, new Runnable() {
                public void run() { world = null; fill(list); sv.scrollTo(0, 0); }
            }), 0);
            list.addView(UI.h2(Data.worldById.get(world).n));
            for (Data.Dis d : Data.disOf(world)) list.addView(row(d, p));
        }

        View row(final Data.Dis d, JSONObject p) {
            // -1 marks a disease never practised, which a saved score of 0 cannot be confused
            // with.
            int best = p.optInt(d.id, -1);
            String status = best < 0 ? "لم تتدرب بعد"
                    : "أفضل نتيجة " + best + (best >= 85 ? " ✔ أتقنته" : "");
            LinearLayout row = UI.item(best >= 85 ? "✔" : "🩺", d.n,
                    status + " · الصعوبة " + d.d + " من 5",
                    best >= 85 ? UI.GOOD : UI.P, new Runnable() {
                public void run() { start(d.id); }
            });
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = UI.dp(6);
            row.setLayoutParams(lp);
            return row;
        }

        void start(final String disId) {
            // The practice case is set up and opened only inside the runnable given to
            // ScrHome.startGuard, using the difficulty selected at that moment.
            ScrHome.startGuard(a, new Runnable() {
                public void run() {
                    Engine.startPractice(disId, diff);
                    ScrHome.openCase(a);
                }
            });
        }
    }

    static class TrainHome extends Screen {
        String title() { return "🎮 مركز التدريب"; }
        String music() { return "snitch"; }

        void build(LinearLayout root) {
            UI.add(root, UI.mut("تدرّب على المهارات الطبية واكسب عملات وخبرة. "
                    + "كل لعبة تعطيك مكافأة حسب نتيجتك."), 0);
            JSONObject dp = Save.o("practice");
            int mastered = 0;
            // Mastery is counted from the "practice" object, while the games below read per-game
            // stats that rewardMini writes under stats.mini.
            for (Data.Dis d : Data.dis) if (dp.optInt(d.id, 0) >= 85) mastered++;
            UI.add(root, UI.item("🩺", "تدريب الأمراض",
                    "اختر أي مرض وتدرّب على حالة منه بدون أي خسارة. أتقنت "
                    + mastered + " من " + Data.dis.size() + " مرضاً.", UI.GOOD, new Runnable() {
                public void run() { a.push(new DisPractice()); }
            }), 8);
            for (final String[] g : GAMES) {
                JSONObject st = Save.o("stats").optJSONObject("mini");
                // A game with no saved entry shows as never played; otherwise the best score and
                // play count written by rewardMini are shown.
                st = st == null ? null : st.optJSONObject(g[0]);
                String status = st == null ? "لم تلعبها بعد"
                        : "أفضل نتيجة " + st.optInt("best") + " · لُعبت " + st.optInt("plays") + " مرة";
                UI.add(root, UI.item(g[1], g[2], g[3] + " " + status, UI.P, new Runnable() {
                    public void run() {
                        a.push(g[0].equals("cpr") ? new CprScreen() : new QuizScreen(g[0]));
                    }
                }), 8);
            }
        }
    }
}
