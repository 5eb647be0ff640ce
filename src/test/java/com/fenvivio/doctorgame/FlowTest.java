/*
 * Plays MainActivity end to end under Robolectric through the static helpers of Play, tapping
 * visible Arabic texts and then checking the screen stack, toasts and the saved state read through
 * Save and Engine. The first group of tests follows whole jobs: first start, career levels, the
 * endless shift, the daily challenge, disease practice, leaving and resuming a patient, and
 * importing a v1 save. The second group drives Engine directly to pin the scoring, unlocking,
 * lives, daily and session-serialisation rules those jobs rely on. Each test begins with start()
 * or home(), and those calls replace the activity controller.
 */
package com.fenvivio.doctorgame;

import static com.fenvivio.doctorgame.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** The main jobs played through MainActivity, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FlowTest {

    // ── helpers ──

    /** First start, Welcome with this name, Home with the login reward closed. */
    static void home(String name) {
        // welcome() ends on Home with the daily-login dialog open, so dismiss() must follow before
        // any Home button can be tapped.
        welcome(name); dismiss();
    }

    /**
     * Each step is tapped in order, and the test fails on the first text that has nothing enabled
     * and clickable, naming that text in the message.
     */
    static void must(String... steps) { for (String s : steps) assertTrue("tap «" + s + "»", tap(s)); }

    /**
     * This opens the disposition tab, picks disp there and confirms the end of the case, so it
     * needs a case screen on top.
     */
    static void finishAs(String disp) { must("التصرف", disp, "🏁 اعتمد القرار وأنهِ الحالة"); }

    /** The current patient finished at once, without diagnosis or treatment (a score under 50). */
    static void skip() { finishAs("الخروج إلى المنزل"); must("أنهِ الآن"); dismiss(); }

    /** The current patient worked up right: key questions, allergy, diagnosis, every treatment slot, disposition. */
    static void cure() {
        // The right answers come from the engine's current case rather than from the screen, so
        // Engine.SES must already hold a session.
        Engine.Case c = Engine.SES.cur();
        must(Engine.genQ(c, "allergy"));
        // Only history items flagged in hxKey are asked, so the score reflects the key questions
        // alone.
        for (int i = 0; i < c.d.hx.size(); i++) if (c.d.hxKey.get(i)) must(Engine.hxQ(c, c.d.hx.get(i)[0]));
        must("التشخيص", c.d.n, "نعم، أؤكد", "العلاج");
        // Each treatment slot is filled with its first listed drug, tapped by the drug's display
        // name.
        for (List<String> slot : c.d.rx) must(Data.drugs.get(slot.get(0)).n);
        must("💉 نفّذ العلاج الآن");
        finishAs(Engine.DISP_NAMES.get(c.d.disp));
        dismiss();
    }

    // ── one test per job ──

    @Test public void startShowsWelcomeThenHomeThenTheSavedShift() {
        // A fresh start has no saved name, so the Welcome screen is the only screen on the stack.
        start();
        assertTrue(shows("ما اسمك يا دكتور؟"));
        assertTrue(act().top() instanceof ScrHome.Welcome);
        tap("🚀 ابدأ المسيرة!");
        // After the name is saved, a restart skips Welcome and opens Home.
        restart();
        assertTrue(act().top() instanceof ScrHome.Home);
        assertFalse(shows("ما اسمك يا دكتور؟"));
        assertTrue(shows("المسيرة المهنية"));
        // The 600 ms wait lets the login-reward dialog appear so that dismiss() can close it.
        waitMs(600); dismiss();
        must("المسيرة المهنية", "الطوارئ", "المستوى 1:");
        String patient = Engine.headline(Engine.SES.cur());
        restart();
        assertTrue(act().top() instanceof ScrCase.CaseScreen);
        assertTrue(shows(patient));
        // The restored case screen sits on top of Home, so back from the case returns to Home.
        assertEquals(2, act().stack.size());
        assertTrue(act().stack.get(0) instanceof ScrHome.Home);
        // Back on the case screen opens a menu rather than leaving, and the save-and-exit entry
        // then shows the resume button on Home.
        back();
        must("حفظ والخروج للقائمة");
        assertTrue(act().top() instanceof ScrHome.Home);
        assertTrue(shows("متابعة المناوبة المحفوظة"));
    }

    @Test public void welcomeNameReachesHome() {
        start();
        // A name of spaces is accepted, and both the screen and the save fall back to the default
        // name checked below.
        type("   ");
        tap("🚀 ابدأ المسيرة!");
        assertTrue(act().top() instanceof ScrHome.Home);
        assertTrue(screenTexts().contains("دكتور"));
        assertEquals("دكتور", Save.gets("name"));
        File dir = act().getFilesDir();
        // The activity is torn down before its files are deleted, so nothing writes the old save
        // back.
        ctl.pause().stop().destroy();
        for (File f : dir.listFiles()) f.delete();                   // a fresh install again
        start();
        assertTrue(shows("ما اسمك يا دكتور؟"));
        back();                                                       // Welcome can't be skipped
        assertTrue(act().top() instanceof ScrHome.Welcome);
        type("سارة");
        tap("🚀 ابدأ المسيرة!");
        assertTrue(screenTexts().contains("سارة"));
        restart();
        assertTrue(screenTexts().contains("سارة"));
    }

    /**
     * The career path: locked wards and levels give toasts, and three cured patients finish level
     * 1 with at least two stars.
     */
    @Test public void careerWardsLevelsPatientsAndLevelResult() {
        home("سارة");
        must("المسيرة المهنية");
        assertTrue(shows("مقفل: أكمل 5 مستويات إضافية لفتحه"));
        must("الباطنة");
        assertEquals("🔒 أكمل 5 مستويات إضافية لفتح هذا القسم", latestToast());
        assertTrue(act().top() instanceof ScrHome.Career);
        must("الطوارئ");
        must("المستوى 2:");
        assertEquals("🔒 أكمل المستوى السابق أولاً", latestToast());
        // No session exists until a level is actually opened.
        assertNull(Engine.SES);
        // The seed is set just before the level starts so that its three cases are generated the
        // same way on every run.
        Engine.R.setSeed(4);
        must("المستوى 1:");
        assertEquals(3, Engine.SES.cases.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(shows("المريض " + (i + 1) + " من 3"));
            cure();
            assertTrue(act().top() instanceof ScrCase.Result);
            assertTrue(shows("التشخيص الصحيح"));
            if (i < 2) must("المريض التالي");
        }
        must("عرض نتيجة المستوى");
        int stars = Engine.starsFor(Engine.SES.avg);
        assertTrue(stars >= 2);
        assertTrue(shows("🏆 اكتمل المستوى!"));
        // Worked example: with stars = 2 the expected text is "★★" followed by "☆", so filled and
        // empty marks always add up to three.
        assertTrue(shows("★★★".substring(0, stars) + "☆☆☆".substring(0, 3 - stars)));
        assertTrue(shows("🔓 فُتح المستوى 2"));
        assertTrue(shows("المستوى التالي ◂"));
        must("العودة إلى القسم");
        assertTrue(act().top() instanceof ScrHome.World);
        assertTrue(shows("3 مرضى · سهل · " + stars + " نجوم"));
        assertTrue(shows("3 مرضى · سهل · 0 نجوم"));            // level 2 now open
        // Returning to the ward clears the finished session.
        assertNull(Engine.SES);
    }

    @Test public void endlessUntilLivesAreGone() {
        home("سارة");
        must("المناوبة اللانهائية", "هيا!");
        assertTrue(shows("الموجة 1 · الأرواح 3"));
        for (int i = 1; i <= 3; i++) {
            // Each skip scores under 50, so lives drop from 3 to 2, 1 and then 0, while the wave
            // number rises with each patient.
            skip();
            assertTrue(shows("❤️ الأرواح: " + (3 - i) + " · الموجة " + i));
            if (i < 3) must("المريض التالي");
        }
        // With no lives left there is no next patient, only the end-of-shift button.
        assertFalse(shows("المريض التالي"));
        int coins = Save.coins();
        must("انتهت المناوبة");
        assertTrue(screenTexts().contains("3"));
        assertTrue(shows("أفضل رقم لك: 3 مريضاً. مكافأة: +45 عملة."));
        // The 45-coin reward for three patients goes into the save, and the best run of 3 is
        // recorded as endlessBest.
        assertEquals(coins + 45, Save.coins());
        assertEquals(3, Save.st("endlessBest"));
        dismiss();
        must("مناوبة جديدة");
        assertTrue(act().top() instanceof ScrCase.CaseScreen);
        assertTrue(shows("الموجة 1 · الأرواح 3"));
    }

    @Test public void dailyFivePatientsBonusOnceADay() {
        home("سارة");
        must("التحدي اليومي", "🔥 ابدأ التحدي!");
        for (int i = 1; i <= 5; i++) {
            assertTrue(shows("التحدي اليومي · المريض " + i + " من 5"));
            skip();
            // The fifth patient leads to the challenge result instead of a next patient.
            must(i < 5 ? "المريض التالي" : "عرض نتيجة التحدي");
        }
        dismiss();
        assertTrue(shows("مكافأة اليوم: +"));
        assertTrue(shows("سلسلة الأيام المتتالية: 1"));
        // The first completion marks the day as done and starts a streak of 1.
        assertTrue(Engine.dailyDone());
        must("القائمة الرئيسية");
        assertTrue(shows("التحدي اليومي (مكتمل)"));
        // The figures are captured before the replay so the test can show that a second run that
        // day changes neither coins nor cases.
        int coins = Save.coins(), cases = Save.st("cases");
        must("التحدي اليومي (مكتمل)");
        assertTrue(shows("✔ أكملت تحدي اليوم"));
        must("🔥 العب للتدريب");
        for (int i = 1; i <= 5; i++) {
            skip();
            // Every practice case of the replay pays zero coins and zero experience.
            assertTrue(shows("🪙 +0 عملة    ⭐ +0 خبرة"));
            must(i < 5 ? "المريض التالي" : "عرض نتيجة التحدي");
        }
        dismiss();
        assertTrue(shows("لقد أكملت تحدي اليوم من قبل، عد غداً لمكافأة جديدة!"));
        assertEquals(coins, Save.coins());
        assertEquals(cases, Save.st("cases"));
        assertEquals(1, Save.st("dailyStreak"));
    }

    @Test public void diseasePracticeCountsInNoStats() {
        home("سارة");
        // The difficulty choices act as a single selection: picking the easy option moves the
        // check mark to it.
        must("مركز التدريب", "تدريب الأمراض", "متوسط");
        assertTrue(shows("✔ متوسط"));
        must("سهل (بلا فخاخ)");
        assertTrue(shows("✔ سهل (بلا فخاخ)"));
        type("الربو");
        // The 400 ms wait gives the typed search time to filter the list before it is read.
        waitMs(400);
        assertTrue(shows("لم تتدرب بعد · الصعوبة 2 من 5"));
        assertFalse(shows("الجلطة القلبية"));
        Engine.R.setSeed(9);
        must("نوبة الربو الحادة");
        assertEquals("practice", Engine.SES.mode);
        assertEquals(1, Engine.SES.cases.size());
        // With the easy option chosen, the practice case carries no flag.
        assertNull(Engine.SES.cur().flag);
        cure();
        // A cure stores the best score under the disease id in the "practice" object, and it is at
        // least 85 here.
        int best = Save.o("practice").optInt("asthma");
        assertTrue(best >= 85);
        assertTrue(shows("🔁 تدرّب على نفس المرض مرة أخرى"));
        must("🔁 تدرّب على نفس المرض مرة أخرى");
        assertEquals("asthma", Engine.SES.cur().d.id);
        skip();                                           // a worse try keeps the best
        must("📚 اختيار مرض آخر");
        assertTrue(act().top() instanceof ScrTrain.DisPractice);
        must("الطوارئ");
        assertTrue(shows("أفضل نتيجة " + best + " ✔ أتقنته"));
        back();
        // One mastered disease out of twelve is counted on the practice list.
        assertTrue(shows("أتقنت 1 من 12 مرضاً."));
        // Practice leaves every career statistic, the seen list and worldsPlayed at zero.
        assertEquals(0, Save.st("cases"));
        assertEquals(0, Save.st("dxOk"));
        assertEquals(0, Save.o("seen").length());
        assertEquals(0, Save.o("stats").optJSONObject("worldsPlayed").length());
    }

    @Test public void leaveAPatientAndComeBackAfterRestart() {
        home("سارة");
        must("المسيرة المهنية", "الطوارئ", "المستوى 1:");
        Engine.Case c = Engine.SES.cur();
        // indexOf finds the first key history question; the test needs the disease to have one,
        // because -1 would fail in get.
        int key = c.d.hxKey.indexOf(true);
        String answer = "الإجابة: " + Gen.t(c, c.d.hx.get(key)[1]);
        must(Engine.hxQ(c, c.d.hx.get(key)[0]));
        assertTrue(shows(answer));
        String exam = c.d.ex.keySet().iterator().next();
        String result = "الإجابة: " + Engine.examResult(c, exam);
        // The exam button's text begins with the exam name followed by " (", so the tap matches it
        // only in the containing pass.
        must("الفحص", Data.exams.get(exam).n + " (");
        assertTrue(shows(result));
        String patient = Engine.headline(c);
        must("✖", "حفظ والخروج للقائمة");
        assertTrue(act().top() instanceof ScrHome.Home);
        // Home describes the saved shift by ward, level and patient position.
        assertTrue(shows("الطوارئ، المستوى 1، المريض 1 من 3"));
        must("متابعة المناوبة المحفوظة");
        assertTrue(shows(patient));
        assertTrue(shows(result));
        restart();
        assertTrue(act().top() instanceof ScrCase.CaseScreen);
        assertTrue(shows(patient));
        // The restored session remembers the exam tab as the one last used.
        assertEquals("exam", Engine.SES.tab);
        assertTrue(shows(result));
        must("التاريخ");
        assertTrue(shows(answer));
        // Cancelling the shift, unlike saving it, drops the session, and the screen returns to the
        // ward view instead of Home.
        must("✖", "إنهاء المناوبة وإلغاؤها", "نعم، ألغِ");   // cancelling goes back to the ward
        assertTrue(act().top() instanceof ScrHome.World);
        back();
        assertTrue(act().top() instanceof ScrHome.Career);
        back();
        assertTrue(act().top() instanceof ScrHome.Home);
        assertFalse(shows("متابعة المناوبة المحفوظة"));
    }

    /** Records the WebView that gets a JavaScript interface (the v1 import page's). */
    @Implements(WebView.class)
    public static class MigWebView extends ShadowWebView {
        /**
         * This is static so the test can read the WebView after setup() returns; each new
         * interface overwrites it.
         */
        static WebView last;
        @RealObject WebView real;
        @Implementation @Override protected void addJavascriptInterface(Object o, String name) {
            // The call is passed on to ShadowWebView first so that getJavascriptInterface can
            // still find the object by name.
            super.addJavascriptInterface(o, name); last = real;
        }
    }

    @Test @Config(shadows = MigWebView.class)
    public void v1SaveIsImportedOnFirstStart() throws Exception {
        // The controller is built here without start(), so the 3.5 s wait does not pass and the
        // import page is still loading when the bridge is used.
        Play.ctl = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shows("جارٍ التحميل"));
        Object mig = ((ShadowWebView) shadowOf(MigWebView.last)).getJavascriptInterface("AndroidMig");
        assertNotNull(mig);
        String v1 = new JSONObject().put("name", "ليلى").put("coins", 777).put("xp", 40)
            .put("prog", new JSONObject().put("er", new JSONObject().put("1", 3).put("2", 1)))
            .put("owned", new JSONObject().put("themes", new org.json.JSONArray().put("sunset"))
                .put("avatars", new org.json.JSONArray().put("\ud83d\udc68\u200d\u2695\ufe0f")))
            .put("theme", "sunset").put("avatar", "\ud83d\udc68\u200d\u2695\ufe0f")
            .put("inv", new JSONObject().put("hint", 7).put("revive", 2)).put("boostLeft", 4)
            .put("settings", new JSONObject().put("music", 0.1)).toString();
        // The interface's class is looked up by reflection and made accessible, then put receives
        // the v1 JSON string as a page would send it.
        Method put = mig.getClass().getMethod("put", String.class);
        put.setAccessible(true);
        put.invoke(mig, v1);
        // idle() runs whatever the import posted, and it lands on Home with the v1 data in place
        // of the Welcome screen.
        idle();
        assertTrue(act().top() instanceof ScrHome.Home);
        assertTrue(screenTexts().contains("ليلى"));
        assertTrue(screenTexts().contains("🪙 777"));
        assertTrue(shows("مخزون 170 وحدة"));               // the starting stock
        assertTrue(shows("💡 7 تلميح  ·  ⚡ 2 إنعاش"));
        assertTrue(shows("🚀 مضاعف خبرة 4"));
        assertEquals("sunset", Save.eq("theme"));
        // The v1 avatar value is stored under the id "av1", and the theme keeps its name.
        assertEquals("av1", Save.eq("avatar"));
        assertEquals(0.1, Save.set("music", 0), 1e-9);
        waitMs(3500);                                      // the timeout no longer routes
        // Only Home is on the stack, so the expired wait pushed nothing.
        assertEquals(1, act().stack.size());
        put.invoke(mig, v1.replace("ليلى", "منى").replace("777", "5"));   // nor does a late callback import
        idle();
        assertEquals("ليلى", Save.gets("name"));
        // The coins are the imported 777 plus 30 more that the test pins as a sum, so the late
        // callback's 5 coins did not replace them.
        assertEquals(777 + 30, Save.coins());
        dismiss();
        must("المسيرة المهنية");
        // Worked example: the v1 progress has er levels 1 and 2 at 3 and 1 stars, which shows as 2
        // levels and 4 stars.
        assertTrue(shows("2 من 20 مستوى · 4 من 60 نجمة"));
        restart();
        assertTrue(screenTexts().contains("ليلى"));
        assertFalse(shows("ما اسمك يا دكتور؟"));
    }

    // ── rules the jobs rest on ──

    @Test public void levelStarsUnlockAndBossRules() {
        home("سارة");
        int coins = Save.coins();
        Engine.startLevel("er", 1);
        // Setting avg directly skips playing the cases; finishLevel scores the level from it.
        Engine.SES.avg = 49;
        Engine.LevelEnd le = Engine.finishLevel();
        // An average of 49 gives no stars, no messages, no unlock and no coins.
        assertEquals(0, le.stars);
        assertTrue(le.msgs.isEmpty());
        assertFalse(Engine.levelUnlocked("er", 2));
        assertEquals(coins, Save.coins());
        Engine.startLevel("er", 1);
        Engine.SES.avg = 70;
        le = Engine.finishLevel();
        // An average of 70 gives 2 stars, opens level 2 and pays 50 coins.
        assertEquals(2, le.stars);
        assertTrue(le.msgs.contains("🔓 فُتح المستوى 2"));
        assertTrue(le.msgs.contains("🪙 مكافأة المستوى: +50 عملة"));
        assertEquals(coins + 50, Save.coins());
        assertTrue(Engine.levelUnlocked("er", 2));
        Engine.startLevel("er", 1);
        Engine.SES.avg = 85;
        le = Engine.finishLevel();
        assertEquals(3, Engine.levelStars("er", 1));
        assertTrue(le.msgs.contains("⭐ رقم قياسي جديد لهذا المستوى!"));
        // An unlock message appears only the first time, and a replay to 85 reports a record
        // instead.
        assertFalse(le.msgs.contains("🔓 فُتح المستوى 2"));
        Engine.startLevel("er", 1);
        Engine.SES.avg = 50;
        assertEquals(1, Engine.finishLevel().stars);
        assertEquals(3, Engine.levelStars("er", 1));       // a worse replay keeps the best
        // All four runs count as one completed level, and the star total keeps the best, 3.
        assertEquals(1, Save.st("levels"));
        assertEquals(3, Save.st("stars"));
        // Level 5: a boss at the end, the hardest disease of the ward; beating it opens a ward.
        for (int i = 2; i <= 4; i++) Save.put(Save.o("prog").optJSONObject("er"), "" + i, 1);
        Engine.startLevel("er", 5);
        List<Engine.Case> cs = Engine.SES.cases;
        assertEquals(3, cs.size());
        assertFalse(cs.get(0).boss || cs.get(1).boss);
        assertTrue(cs.get(2).boss);
        // The boss case's disease has the highest difficulty d of all diseases in the ward.
        for (Data.Dis d : Data.disOf("er")) assertTrue(cs.get(2).d.d >= d.d);
        coins = Save.coins();
        Engine.SES.avg = 50;
        le = Engine.finishLevel();
        assertTrue(le.msgs.contains("🐉 هزمت الزعيم! +100 عملة"));
        assertTrue(le.msgs.contains("🏥 فُتح قسم جديد: الباطنة"));
        // The 125 coins are the boss's 100 plus 25 more that the test asserts only as a total.
        assertEquals(coins + 125, Save.coins());
        assertEquals(1, Save.st("bosses"));
        // Beating the boss opens ward 1 but not ward 2.
        assertTrue(Engine.worldUnlocked(1));
        assertFalse(Engine.worldUnlocked(2));
    }

    @Test public void endlessLosesALifeUnder50OrOnADeath() {
        home("سارة");
        Save.addInv("lifeup", 1);
        Engine.startEndless();
        // One lifeup item raises the starting lives from 3 to 4 and is used up.
        assertEquals(4, Engine.SES.lives);
        assertEquals(0, Save.inv("lifeup"));
        assertEquals(50, endlessCase(14, false));          // 30 dx + 15 one slot of two + 3 work + 2 stability
        assertEquals(4, Engine.SES.lives);
        assertEquals(1, Engine.SES.wave);
        Engine.nextCase();
        // Dropping stability from 14 to 7 loses one point, so the score falls to 49, under 50, and
        // costs a life.
        assertEquals(49, endlessCase(7, false));
        assertEquals(3, Engine.SES.lives);
        Engine.nextCase();
        assertEquals(25, endlessCase(90, true));           // a death caps the score and costs a life
        assertEquals(2, Engine.SES.lives);
        assertEquals(3, Engine.SES.wave);
        // Each finished case adds a wave and a case to the session.
        assertEquals(3, Engine.SES.cases.size());
    }

    /** Finishes an asthma patient (no traps) of the endless shift: right diagnosis, the first slot only. */
    static int endlessCase(double stab, boolean dead) {
        // A fresh asthma case with the flag off replaces the session's current case, so finishCase
        // scores this case and not the generated one.
        Engine.Case c = Engine.newCase(Data.disById.get("asthma"), 0, false, Engine.R);
        Engine.SES.cases.set(Engine.SES.idx, c);
        // The right diagnosis on the first try, the first slot filled and the allergy question
        // asked are held fixed across calls, so only stab and dead change the score.
        c.dxTries = 1; c.dxOk = true; c.slotDone.put(0, "salb");
        c.stab = stab; c.dead = dead; c.asked.add("g_allergy");
        if (dead) { c.slotDone.put(1, "pred"); c.dispOk = true; }   // full marks but for the death
        return Engine.finishCase(c).sc.total;
    }

    @Test public void dailyIsFixedForTheDayAndPaysOnce() {
        home("سارة");
        Engine.startDaily();
        List<String> first = new ArrayList<>();
        // Disease id, name and age together identify each generated case.
        for (Engine.Case c : Engine.SES.cases) first.add(c.d.id + c.name + c.age);
        // Reseeding the shared random between two starts shows that the daily set does not follow
        // Engine.R.
        Engine.R.setSeed(77);
        Engine.startDaily();
        List<String> again = new ArrayList<>();
        List<String> wards = new ArrayList<>();
        int lastD = 0;
        for (Engine.Case c : Engine.SES.cases) {
            again.add(c.d.id + c.name + c.age);
            if (!wards.contains(c.d.w)) wards.add(c.d.w);
            // Difficulty never falls from one daily case to the next, and the five cases cover
            // four wards.
            assertTrue(c.d.d >= lastD); lastD = c.d.d;
        }
        assertEquals(first, again);
        assertEquals(5, again.size());
        assertEquals(4, wards.size());
        // The streak grows from yesterday; the bonus is 100 + average + 20 a streak day.
        Save.put(Save.o("stats"), "lastDaily", Engine.yesterday());
        Save.put(Save.o("stats"), "dailyStreak", 2);
        int coins = Save.coins();
        // Worked example: the streak of 2 from yesterday becomes 3, so 100 + 80 + 3 × 20 = 240
        // coins.
        assertEquals(240, Engine.completeDaily(80));
        assertEquals(3, Save.st("dailyStreak"));
        assertEquals(coins + 240, Save.coins());
    }

    @Test public void sessionRoundTripKeepsWhatTheCaseScreenShows() throws Exception {
        home("سارة");
        Engine.R.setSeed(3);
        must("المسيرة المهنية", "الطوارئ", "المستوى 1:");
        Engine.Session s = Engine.SES;
        Engine.Case c = s.cur();
        Engine.askSym(c, Data.symOrder.get(0));
        Engine.askHxItem(c, 0);
        Engine.askGen(c, "allergy");
        Engine.doExam(c, c.d.ex.keySet().iterator().next());
        Engine.doTest(c, "cbc");
        c.dxTries = 1; c.dxOk = false; c.dx = "x";
        // The first wrong option is eliminated, giving the restore a non-empty elimination set.
        for (Engine.Opt o : c.dxOptions) if (!o.ok) { c.elim.add(o.t); break; }
        String drug = c.d.rx.get(0).get(0);
        Engine.RxRes rr = Engine.giveDrug(c, drug);
        Engine.RxLog lg = new Engine.RxLog(); lg.k = "good"; lg.t = rr.msg; c.rxLog.add(lg);
        String planned = c.d.rx.get(1).get(0);
        s.pending.add(planned);
        s.tab = "rx"; s.rxCat = "all"; s.dispPick = "icu"; s.allQ = true;
        c.stab = 77.25; c.freeHints = 2; c.hintsUsed = 1;
        // The session is serialised before the restart, and the restored session must serialise to
        // the same string.
        String before = Engine.toJson(s).toString();
        restart();
        assertNotSame(s, Engine.SES);
        assertEquals(before, Engine.toJson(Engine.SES).toString());
        Engine.Case r = Engine.SES.cur();
        assertTrue(r.asked.contains("g_allergy"));
        assertEquals(1, r.dxTries);
        assertEquals(Boolean.FALSE, r.dxOk);
        assertTrue(r.given.contains(drug));
        assertEquals(drug, r.slotDone.get(0));
        assertTrue(act().top() instanceof ScrCase.CaseScreen);
        assertTrue(shows("خطة العلاج الحالية (1)"));
        assertTrue(screenTexts().contains(Data.drugs.get(planned).n));
        assertTrue(shows("✔ " + rr.msg));
        assertTrue(shows("اختر قسم العلاج"));
        // The stability of 77.25 shows as a whole percentage, 77.
        assertTrue(shows("77٪"));
        must("التشخيص");
        // One failed try with dxOk false shows the last-chance message at half marks.
        assertTrue(shows("✖ تشخيص خاطئ! لديك محاولة أخيرة بنصف الدرجة."));
        must("التاريخ");
        // allQ = true restores the expanded extra questions, so the hide toggle is shown.
        assertTrue(shows("🔽 إخفاء الأسئلة الإضافية"));
        assertTrue(shows("الإجابة: " + Engine.answerGen(r, "allergy")));
    }
}
