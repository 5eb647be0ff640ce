/*
 * Robolectric tests that drive the training centre, medical encyclopedia, settings and about
 * screens through the statically imported Play helpers (tap, back, dismiss, type, restart,
 * screenTexts and others), then read the results back from screen text, Save and the game's static
 * data. Most tests open with begin, so a named player is on Home before any tap. The helpers all,
 * quiz and playQuiz read whatever screen act().top() currently shows, so each must be called only
 * while the expected screen is on top. Save outlives restart(), which lets the tests check that
 * settings and training records persist.
 */
package com.fenvivio.doctorgame;

import static com.fenvivio.doctorgame.Play.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The training centre, encyclopedia, settings, about and the training rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TrainingTest {

    /** A first start: Welcome with a name, then Home with the daily reward taken. */
    static void begin(String name) { welcome(name); dismiss(); }

    /**
     * Keeps only the views under front() that are instances of c, cast to that type. Two SeekBars
     * on settings give a list of two.
     */
    static <T extends View> List<T> all(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (View v : views(front())) if (c.isInstance(v)) out.add(c.cast(v));
        return out;
    }

    /**
     * The cast throws ClassCastException when the top screen is not a quiz, so call this only
     * after opening a quiz.
     */
    static ScrTrain.QuizScreen quiz() { return (ScrTrain.QuizScreen) act().top(); }

    /** Answers every question of the showing quiz (right or wrong) and opens the result. */
    static void playQuiz(boolean right) {
        ScrTrain.QuizScreen q = quiz();
        // Each question is answered and then advanced, so the loop ends on the result screen that
        // dismiss then clears.
        for (int k = 0; k < q.qs.size(); k++) {
            ScrTrain.Question x = q.qs.get(k);
            // A wrong pick is the option after the correct one, wrapping around: with four options
            // and correct 3 it picks index 0. It is always a different option as long as a
            // question has at least two.
            String pick = x.options[right ? x.correct : (x.correct + 1) % x.options.length];
            assertTrue(q.id + ": " + pick, tap(pick));
            // Only the last question's button leads to the result, so the label to tap depends on
            // k.
            assertTrue(tap(k == q.qs.size() - 1 ? "عرض النتيجة" : "التالي"));
        }
        dismiss();
    }

    // ── training centre ──

    /** CprPanel times presses with System.nanoTime; instrumenting the game's classes makes that
     *  follow Robolectric's clock, as the beat's Handler does. */
    @Test @Config(instrumentedPackages = "com.fenvivio.doctorgame")
    public void cprAndEveryQuizReachTheirResult() {
        begin("سارة");
        assertTrue(tap("مركز التدريب"));
        assertTrue(tap("الإنعاش القلبي الرئوي"));
        assertTrue(tap("ابدأ الإنعاش!"));
        ScrTrain.CprPanel panel = ((ScrTrain.CprScreen) act().top()).panel;
        // panel.target is the number of presses the round asks for, 30 by the asserted result, and
        // each press is timed onto its own beat.
        for (int k = 0; k < panel.target; k++) {
            // game time runs on to the k-th beat after the three countdown beats
            waitMs(Math.max(0, panel.startTime + k * panel.interval - SystemClock.uptimeMillis()));
            if (k % 2 == 0) assertTrue(tap("🫀 اضغط على الصدر"));  // a touch on the button …
            else {                                     // … or a volume key
                act().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
                act().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
            }
        }
        // The extra second lets the round finish before the result is read.
        waitMs(1000);
        dismiss();
        List<String> res = screenTexts();
        assertTrue(res.toString(), res.contains("ضغطات ممتازة: 30 من 30"));
        assertTrue(res.contains("100"));
        assertTrue(res.contains("🪙 +30 عملة    ⭐ +25 خبرة"));
        // The round installs a key hook to take volume keys as presses, and it must be cleared
        // once the round ends.
        assertNull("the volume keys are released", act().keyHook);
        assertTrue(tap("🔄 العب مرة أخرى"));
        assertTrue(act().top() instanceof ScrTrain.CprScreen);
        // Playing again must give a fresh round with the press count back at zero.
        assertTrue(screenTexts().contains("الضغطات: 0 من 30"));
        back();

        // Each GAMES row is read as id at index 0 and button label at index 2. CPR is skipped
        // because it has its own panel, not questions.
        for (String[] g : ScrTrain.GAMES) {
            if (g[0].equals("cpr")) continue;
            assertTrue(g[0], tap(g[2]));
            ScrTrain.QuizScreen q = quiz();
            int n = q.qs.size();
            assertTrue(g[0], n > 0);
            playQuiz(true);
            res = screenTexts();
            assertTrue(g[0] + res, res.contains("🪙 +30 عملة    ⭐ +25 خبرة"));
            assertTrue(res.contains("أجبت صحيحاً على " + n + " من " + n + " أسئلة."));
            assertTrue(tap("🔄 العب مرة أخرى"));
            // Playing again must build a new QuizScreen, not reuse the old one.
            assertNotSame(q, act().top());
            // The new round starts at question 1 with nothing correct, and its size comes from the
            // new screen.
            assertTrue(g[0], screenTexts().contains("السؤال 1 من " + quiz().qs.size() + " · الصحيح حتى الآن: 0"));
            back();                                    // leaving asks first
            assertTrue(tap("إنهاء"));
            assertTrue(act().top() instanceof ScrTrain.TrainHome);
        }
    }

    // ── encyclopedia ──

    @Test public void encyclopediaLocksUnseenDiseasesAndShowsSeenOnes() {
        begin("سارة");
        assertTrue(tap("الموسوعة الطبية"));
        // With nothing treated, the counter shows zero out of the full disease list.
        assertTrue(screenTexts().contains("اكتشفت 0 من " + Data.dis.size() + " مرضاً. عالج حالة لتفتح صفحتها في الموسوعة."));
        assertTrue(tap("الطوارئ"));
        assertTrue(tap("مرض غير مكتشف بعد"));
        assertEquals("عالج هذه الحالة أولاً لتفتحها", latestToast());
        assertTrue(act().top() instanceof ScrHome.EncWorld);

        // The disease "mi" is put in the seen record with count 2, which the world list then shows
        // as treated twice and which unlocks its page.
        Save.put(Save.o("seen"), "mi", 2);
        // Going back and forward again makes the screens show the updated record.
        back();
        assertTrue(screenTexts().contains("اكتشفت 1 من 3"));
        assertTrue(tap("الطوارئ"));
        assertTrue(screenTexts().contains("عولج 2 مرات"));
        assertTrue(tap("الجلطة القلبية"));
        List<String> t = screenTexts();
        // Each of these section headings must appear on the unlocked page.
        for (String h : new String[]{"القسم", "شكوى المريض النموذجية", "الأسئلة المهمة", "أهم نتائج الفحص",
                "الفحوصات المفيدة", "التشخيص التفريقي", "العلاج", "التصرف", "معلومة"})
            assertTrue(h, t.contains(h));
        Data.Dis mi = Data.disById.get("mi");
        // The page text comes straight from the disease's fields, so it is checked against Data
        // rather than fixed strings.
        assertTrue(t.contains("• «" + mi.cc + "»"));
        assertTrue(t.contains("• " + Engine.DISP_NAMES.get(mi.disp)));
        assertTrue(t.contains("• " + mi.tip));
    }

    // ── settings ──

    static void setSlider(SeekBar sb, int p) {
        // The progress goes in as a float under the accessibility progress key, the way a screen
        // reader sets a slider.
        Bundle b = new Bundle();
        b.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, p);
        // performAccessibilityAction returns false if the SeekBar does not handle set-progress,
        // which fails the test.
        assertTrue(sb.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), b));
        // Idling lets the posted change reach Save before the caller reads it.
        idle();
    }

    @Test public void settingsChangeApplyAndSurviveARestart() {
        begin("سارة");
        assertTrue(tap("الإعدادات"));
        List<SeekBar> sl = all(SeekBar.class);
        // Slider steps map to volume at 0.05 each: 16 is 0.8 and 8 is 0.4.
        assertEquals(2, sl.size());
        assertEquals(16, sl.get(0).getProgress());        // sfx 0.8
        assertEquals(8, sl.get(1).getProgress());         // music 0.4
        assertTrue(tap("مستوى المؤثرات الصوتية"));         // a touch half way
        setSlider(sl.get(1), 12);                         // TalkBack's set-progress
        // Tapping the middle of the sfx slider gives progress 10, read back as 0.5. Setting music
        // to 12 gives 0.6. The -1 passed to Save.set is the fallback value.
        assertEquals(0.5, Save.set("sfx", -1), 1e-9);
        assertEquals(0.6, Save.set("music", -1), 1e-9);

        for (String sw : new String[]{"قراءة كلام المريض بصوت عالٍ (عند عدم استخدام TalkBack)", "الاهتزاز",
                "الحركات والتأثيرات البصرية", "السماح بالتلميحات"})
            assertTrue(sw, tap(sw));                       // all on by default: now off
        // Each switch starts on, so one tap each must leave all four off.
        assertFalse(Save.setb("read") || Save.setb("vib") || Save.setb("motion") || Save.setb("hints"));
        assertFalse(UI.HC);
        assertTrue(tap("تباين عالٍ"));                     // re-themes at once
        assertTrue(UI.HC);
        assertEquals(0xFF000000, UI.BG);
        assertEquals(0xFFFFFFFF, UI.TX);
        assertTrue(screenTexts().contains("☑ تباين عالٍ"));
        assertTrue(tap("كبير"));
        // Each size choice takes effect at once, with no restart: large is 1.2 and small is 0.85.
        assertEquals(1.2f, UI.FS, 1e-6);
        assertTrue(tap("صغير"));
        assertEquals(0.85f, UI.FS, 1e-6);

        assertTrue(type("ليلى"));
        assertTrue(tap("حفظ الاسم"));
        assertEquals("✔ تم حفظ الاسم", latestToast());
        back();
        // The saved name shows on Home after going back.
        assertTrue(screenTexts().contains("ليلى"));

        // After a restart every choice must come back from Save: the name, the theme, the text
        // size, slider progress 10 and 12, and the four switches off.
        restart();
        dismiss();
        assertTrue(screenTexts().contains("ليلى"));
        assertEquals(0xFF000000, UI.BG);
        assertEquals(0.85f, UI.FS, 1e-6);
        assertTrue(tap("الإعدادات"));
        sl = all(SeekBar.class);
        assertEquals(10, sl.get(0).getProgress());
        assertEquals(12, sl.get(1).getProgress());
        List<String> t = screenTexts();
        for (String s : new String[]{"☐ قراءة كلام المريض بصوت عالٍ (عند عدم استخدام TalkBack)", "☐ الاهتزاز",
                "☐ السماح بالتلميحات", "☑ تباين عالٍ", "☐ الحركات والتأثيرات البصرية", "[ليلى]"})
            assertTrue(s + t, t.contains(s));

        assertTrue(tap("حذف كل التقدم والبدء من جديد"));
        // Cancelling the reset dialog must leave the saved name as it was.
        assertTrue(tap("إلغاء"));                           // cancel keeps everything
        assertEquals("ليلى", Save.gets("name"));
        assertTrue(tap("حذف كل التقدم والبدء من جديد"));
        assertTrue(tap("احذف كل شيء"));
        assertTrue(act().top() instanceof ScrHome.Welcome);
        // A full reset leaves Welcome as the only screen, with the starting 200 coins, the default
        // name, normal contrast and text size 1.0.
        assertEquals(1, act().stack.size());
        assertEquals(200, Save.coins());
        assertEquals("دكتور", Save.gets("name"));
        assertFalse(UI.HC);
        assertNotEquals(0xFF000000, UI.BG);
        assertEquals(1f, UI.FS, 1e-6);
        restart();
        // Once progress is erased, a restart begins at the naming prompt again.
        assertTrue(screenTexts().contains("ما اسمك يا دكتور؟"));
    }

    // ── about ──

    @Test public void aboutShowsTextCountsAndCredits() {
        begin("سارة");
        assertTrue(tap("عن اللعبة"));
        List<String> t = screenTexts();
        // Joining the lines lets a sentence be found even when it sits inside a longer text block.
        String all = String.join("\n", t);
        assertTrue(t.contains("أنا طبيب"));
        assertTrue(t.contains("سامي عادل منصور"));
        assertTrue(all.contains("في " + Data.worlds.size() + " قسماً من الطوارئ"));
        assertTrue(all.contains("مع " + Data.dis.size() + " مرضاً مختلفاً و" + Data.drugs.size()
                + " دواءً وإجراءً و" + Data.tests.size() + " فحصاً."));
        // Each section holds 20 levels, so 4 sections give 80.
        assertTrue(all.contains("• " + Data.worlds.size() * 20 + " مستوى في " + Data.worlds.size() + " قسماً"));
        // The counts are also pinned to 4 sections and 12 diseases, so a change in the data fails
        // here and not only in the text.
        assertEquals(Arrays.asList(4, 12), Arrays.asList(Data.worlds.size(), Data.dis.size()));
        for (String h : new String[]{"الشكر والمصادر الصوتية", "الموسيقى", "أصوات الفحص الطبي الحقيقية",
                "المؤثرات الصوتية (Freesound، ترخيص CC0)", "تنبيه مهم"})
            assertTrue(h, t.contains(h));
    }

    // ── rules ──

    /** rewardMini pays 5 + score/4 coins and 5 + score/5 XP, records plays and best, and the
     *  training list shows them; a wrong-answer round scores 0 and leaving mid-round pays nothing. */
    @Test public void miniRewardsAndRecords() throws Exception {
        begin("سارة");
        int c0 = Save.coins(), x0 = Save.geti("xp");
        // out receives coins, XP and a rank value, which stays -1 when the rank does not change.
        int[] out = new int[3];
        ScrTrain.rewardMini("dose", 100, out);
        // Score 100 pays 5 + 100/4 = 30 coins and 5 + 100/5 = 25 XP. Score 70 pays 5 + 17 = 22 and
        // 5 + 14 = 19 by integer division. Score 0 still pays 5 and 5.
        assertArrayEquals(new int[]{30, 25, -1}, out);
        ScrTrain.rewardMini("dose", 70, out);
        assertArrayEquals(new int[]{22, 19, -1}, out);
        ScrTrain.rewardMini("dose", 0, out);
        assertArrayEquals(new int[]{5, 5, -1}, out);
        // The three rounds add 30 + 22 + 5 = 57 coins and 25 + 19 + 5 = 49 XP.
        assertEquals(c0 + 57, Save.coins());
        assertEquals(x0 + 49, Save.geti("xp"));
        JSONObject dose = Save.o("stats").getJSONObject("mini").getJSONObject("dose");
        assertEquals(3, dose.getInt("plays"));
        // Plays counts every round, while best keeps the highest score, not the latest one.
        assertEquals(100, dose.getInt("best"));
        Save.put("xp", 90);                                // 25 XP crosses 100: rank-up
        ScrTrain.rewardMini("labs", 100, out);
        // From 90 XP, a 25 XP gain reaches 115, so out[2] is 1 and a bonus of 100 coins comes on
        // top of the 30.
        assertEquals(1, out[2]);
        assertEquals(c0 + 57 + 30 + 100, Save.coins());

        assertTrue(tap("مركز التدريب"));
        assertTrue(tap("اختبار الإسعافات الأولية"));
        int n = quiz().qs.size();
        assertTrue(tap(quiz().qs.get(0).options[quiz().qs.get(0).correct]));
        back();
        // Going back mid-round asks first. "أكمل" keeps the round and "إنهاء" ends it.
        assertEquals("إنهاء التدريب؟", dialogTexts().get(0));
        assertTrue(tap("أكمل"));                           // stays on the quiz
        assertTrue(act().top() instanceof ScrTrain.QuizScreen);
        back();
        assertTrue(tap("إنهاء"));
        // A round left part way through records no stats entry for that game.
        assertFalse(Save.o("stats").getJSONObject("mini").has("firstaid"));
        assertTrue(tap("اختبار الإسعافات الأولية"));
        playQuiz(false);
        List<String> res = screenTexts();
        assertTrue(res.contains("أجبت صحيحاً على 0 من " + n + " أسئلة."));
        assertTrue(res.contains("🪙 +5 عملة    ⭐ +5 خبرة"));
        assertTrue(tap("مركز التدريب"));

        restart();
        dismiss();
        assertTrue(tap("مركز التدريب"));
        List<String> t = screenTexts();
        // After a restart each game's line shows its best score and play count, or a not-played
        // note when it has no entry.
        assertTrue(t.toString(), t.contains("احسب جرعات الأطفال بدقة. أفضل نتيجة 100 · لُعبت 3 مرة"));
        assertTrue(t.contains("عشرة أسئلة في الإسعاف الأولي. أفضل نتيجة 0 · لُعبت 1 مرة"));
        assertTrue(t.contains("أسئلة عن أعضاء الجسم ومواقعها ووظائفها. لم تلعبها بعد"));
    }

    /**
     * Groups are weight in kg, dose in mg per kg, syrup mg, and the ml holding that many mg.
     */
    static final Pattern DOSE = Pattern.compile("وزنه (\\d+) كجم\\. جرعة .+ (\\d+) ملجم لكل كجم\\. تركيز الشراب (\\d+) ملجم في كل (\\d+) مل");

    /**
     * Groups are the procedure name and the 1-based step number asked for.
     */
    static final Pattern STEP = Pattern.compile("عملية: (.+)\\. ما هي الخطوة رقم (\\d+) من");

    /** Every quiz yields questions with ≤4 distinct options and one right answer: doses are the
     *  right ml, a treatment quiz's wrong drugs are never safe for the disease, a diagnosis quiz's
     *  answer is the disease of the complaint, surgery and sound answers are the asked step and
     *  sound, a defib answer matches its rhythm's shock flag. */
    @Test public void everyQuizMakesOneRightAnswer() throws Exception {
        // start() is enough here because the questions are built directly, without any screen.
        start();
        Map<String, Data.Drug> byName = new HashMap<>();
        // Options show drug names, so this map turns each name back into a drug id to check
        // against the disease lists.
        for (Data.Drug d : Data.drugs.values()) byName.put(d.n, d);
        Set<String> disNames = new HashSet<>();
        for (Data.Dis d : Data.dis) disNames.add(d.n);
        // A fixed seed makes gen produce the same questions on every run.
        Engine.R.setSeed(0);
        for (String[] g : ScrTrain.GAMES) {
            if (g[0].equals("cpr")) continue;
            List<ScrTrain.Question> qs = ScrTrain.gen(g[0]);
            assertFalse(g[0], qs.isEmpty());
            for (ScrTrain.Question q : qs) {
                String where = g[0] + ": " + q.prompt;
                assertTrue(where, q.options.length >= 2 && q.options.length <= 4);
                // The set size equals the option count only when no two options are the same.
                assertEquals(where, q.options.length, new HashSet<>(Arrays.asList(q.options)).size());
                assertTrue(where, q.correct >= 0 && q.correct < q.options.length);
                String right = q.options[q.correct];
                if (g[0].equals("dose")) {
                    Matcher m = DOSE.matcher(q.prompt);
                    assertTrue(where, m.find());
                    // ml = weight × mg/kg × ml ÷ syrup mg. For example, 10 kg at 15 mg/kg with 120
                    // mg in 5 ml gives 750 ÷ 120 = 6.25 ml.
                    double ml = Double.parseDouble(m.group(1)) * Double.parseDouble(m.group(2))
                            * Double.parseDouble(m.group(4)) / Double.parseDouble(m.group(3));
                    for (int k = 0; k < q.options.length; k++) {
                        double v = Double.parseDouble(q.options[k].replace(" مل", ""));
                        // Only the correct option may lie within 0.05 ml of the computed dose,
                        // which allows for rounded display. Any other option that close fails.
                        assertEquals(where + " " + q.options[k], k == q.correct, Math.abs(v - ml) <= 0.05 + 1e-9);
                    }
                } else if (g[0].equals("rxquiz")) {
                    Data.Dis ds = null;
                    // The disease is found by its name between ": " and "." in the prompt. A later
                    // match overwrites an earlier one.
                    for (Data.Dis d : Data.dis) if (q.prompt.contains(": " + d.n + ".")) ds = d;
                    assertNotNull(where, ds);
                    Set<String> safe = new HashSet<>(ds.ok);
                    safe.addAll(Arrays.asList(Data.DEFAULT_OK));
                    Set<String> rx = new HashSet<>();
                    for (List<String> row : ds.rx) rx.addAll(row);
                    // An option counts as safe when it is in the disease's ok list, the default ok
                    // list, or any of its treatment rows.
                    safe.addAll(rx);
                    // The right answer must be a treatment for the disease, not merely a safe
                    // drug.
                    assertTrue(where, rx.contains(byName.get(right).id));
                    for (String o : q.options)
                        if (!o.equals(right)) assertFalse(where + " " + o, safe.contains(byName.get(o).id));
                } else if (g[0].equals("dxquiz")) {
                    assertTrue(where, disNames.contains(right));
                    // The prompt must quote the complaint of the disease named as the answer.
                    assertTrue(where, q.prompt.contains("«" + Data.dis.stream()
                            .filter(d -> d.n.equals(right)).findFirst().get().cc + "»"));
                } else if (g[0].equals("surgery")) {
                    Matcher m = STEP.matcher(q.prompt);
                    assertTrue(where, m.find());
                    String want = null;
                    for (int i = 0; i < Data.procs.length(); i++) {
                        JSONObject p = Data.procs.getJSONObject(i);
                        // The step number is 1-based, so the answer is entry n - 1 of the
                        // procedure's step array.
                        if (p.getString("n").equals(m.group(1))) want = p.getJSONArray("s").getString(Integer.parseInt(m.group(2)) - 1);
                    }
                    assertEquals(where, want, right);
                } else if (g[0].equals("sounds")) {
                    String want = null;
                    for (int i = 0; i < Data.sounds.length(); i++)
                        if (q.cue.equals("sound:" + Data.sounds.getJSONArray(i).getString(0))) want = Data.sounds.getJSONArray(i).getString(1);
                    assertEquals(where, want, right);
                } else if (g[0].equals("defib")) {
                    // The option that starts with the immediate-shock text must be the answer
                    // exactly when the question's shock flag is set.
                    assertEquals(where, q.shock, right.startsWith("صدمة كهربائية فورية"));
                    assertTrue(where, q.cue.startsWith("ecg:"));
                }
            }
        }
    }

    /** The defib quiz shows each rhythm's ECG with its description, and the trace is drawn:
     *  asystole nearly flat, the other rhythms with tall waves. */
    @Test public void defibQuizDrawsTheEcgCue() throws Exception {
        begin("سارة");
        assertTrue(tap("مركز التدريب"));
        assertTrue(tap("إيقاعات القلب والصدمات"));
        ScrTrain.QuizScreen q = quiz();
        Set<String> kinds = new HashSet<>();
        for (int k = 0; k < q.qs.size(); k++) {
            JSONObject r = null;
            for (int i = 0; i < Data.rhythms.length(); i++)
                if (q.qs.get(k).prompt.startsWith(Data.rhythms.getJSONObject(i).getString("desc"))) r = Data.rhythms.getJSONObject(i);
            assertNotNull(r);
            List<ScrTrain.EcgView> ecg = all(ScrTrain.EcgView.class);
            // Each question must show exactly one ECG view, drawing the rhythm of that question.
            assertEquals(1, ecg.size());
            ScrTrain.EcgView e = ecg.get(0);
            assertEquals(r.getString("id"), e.kind);
            assertTrue(screenTexts().contains("[رسم القلب: " + r.getString("d") + "]"));
            int w = e.getWidth(), h = e.getHeight();
            assertTrue(w > 0 && h > 0);
            // The view is drawn into an offscreen bitmap so its trace can be measured.
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            e.draw(new Canvas(bm));
            int top = h, bottom = -1;
            for (int x = 0; x < w; x += 2)
                for (int y = 0; y < h; y++) {
                    int c = bm.getPixel(x, y);
                    // In an ARGB int, bits 8–15 are green and bits 16–23 are red, so this keeps
                    // strongly green, low-red pixels. Scanning every second column is enough to
                    // find the trace's highest and lowest rows.
                    if (((c >> 8) & 0xFF) > 0xC0 && ((c >> 16) & 0xFF) < 0x80) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
                }
            assertTrue(e.kind, bottom >= 0);
            // The vertical span of the trace must be under h/8 for "asy" and over h/4 for every
            // other rhythm. With h = 200 that means under 25 px and over 50 px.
            if (e.kind.equals("asy")) assertTrue(e.kind, bottom - top < h / 8);
            else assertTrue(e.kind + " " + (bottom - top), bottom - top > h / 4);
            kinds.add(e.kind);
            assertTrue(tap(q.qs.get(k).options[q.qs.get(k).correct]));
            // The ECG must stay on screen while the answer feedback shows.
            assertEquals(1, all(ScrTrain.EcgView.class).size());   // still shown with the feedback
            assertTrue(tap(k == q.qs.size() - 1 ? "عرض النتيجة" : "التالي"));
        }
        // Across one round, every rhythm in Data.rhythms must have appeared.
        assertEquals(Data.rhythms.length(), kinds.size());
    }
}
