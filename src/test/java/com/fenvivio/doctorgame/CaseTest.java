/*
 * Plays patients on the case screen under Robolectric through the Play helpers, checking the live
 * Engine.Case, the session in Engine.SES and the saved totals in Save after each tap. open runs a
 * first start and reaches disease practice, then hands over to pick, which chooses the difficulty,
 * searches and taps the disease. again finishes the current patient and calls pick again, so tests
 * chain several patients in one session. When a predicate is given, pick finds a seed whose case
 * the predicate accepts and seeds Engine.R with it, so the patient the screen then builds is
 * predictable.
 */
package com.fenvivio.doctorgame;

import static com.fenvivio.doctorgame.Play.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A patient on the case screen, and the rules it rests on, played through disease practice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CaseTest {
    /**
     * Indexed by the diff argument of open, pick and again, so only 0, 1 and 2 are valid.
     */
    static final String[] LEVEL = {"سهل (بلا فخاخ)", "متوسط", "صعب (حساسية وحمل)"};
    static final String EXEC = "💉 نفّذ العلاج الآن", FINISH = "🏁 اعتمد القرار وأنهِ الحالة";

    // ── getting a patient ──

    /** A first start: Welcome, the daily reward, Home → training centre → disease practice → the disease. */
    static Engine.Case open(String dis, int diff, Predicate<Engine.Case> want) {
        // The daily reward dialog appears on a first start and must be closed before Home takes
        // taps.
        welcome("سارة"); tap("رائع");
        assertTrue(tap("مركز التدريب"));
        assertTrue(tap("تدريب الأمراض"));
        return pick(dis, diff, want);
    }

    /** On the practice screen: difficulty chip, search, tap the disease. When `want` is given,
     *  Engine.R is seeded so that the patient made is one it accepts. */
    static Engine.Case pick(String dis, int diff, Predicate<Engine.Case> want) {
        // An id missing from Data.disById gives null here, and the next lines then fail on d.n.
        Data.Dis d = Data.disById.get(dis);
        assertTrue(tap(LEVEL[diff]));
        // Typing all but the last character filters by a prefix, and the full name tapped below
        // still matches the remaining row.
        type(d.n.substring(0, d.n.length() - 1)); waitMs(400);
        if (want != null)
            for (long n = 1; ; n++) if (want.test(Engine.newCase(d, diff, false, new Random(n)))) { Engine.R.setSeed(n); break; }
        assertTrue(tap(d.n)); waitMs(600);
        // Returns the session's current case object itself, so later asserts on its fields see
        // what the screen's actions changed.
        assertTrue(act().top() instanceof ScrCase.CaseScreen);
        return Engine.SES.cur();
    }

    /** Finishes the patient, then «اختيار مرض آخر» (back to the practice list) and picks another one. */
    static Engine.Case again(String dis, int diff, Predicate<Engine.Case> want) {
        finish("الخروج إلى المنزل");
        assertTrue(tap("📚 اختيار مرض آخر"));
        return pick(dis, diff, want);
    }

    /**
     * Male patients aged 12 or over.
     */
    static final Predicate<Engine.Case> MAN = c -> c.sex.equals("m") && c.age >= 12;

    // ── acting and reading ──

    static void dx(String name) { tap("التشخيص"); assertTrue(tap(name)); assertTrue(tap("نعم، أؤكد")); }

    /**
     * The game decides whether the drug comes from stock or from an emergency order.
     */
    static void give(String drug) { tap("العلاج"); assertTrue(tap(drug)); assertTrue(tap(EXEC)); }

    /** n exams (any not done yet); each is one action. */
    static void acts(int n) { tap("الفحص"); for (int i = 0; i < n; i++) assertTrue(tap("❓")); }

    /** Disposition and finish, confirming when something is missing; reward dialogs closed. */
    static void finish(String disp) {
        // These taps are not checked: the dialog only appears when the diagnosis or treatment is
        // missing, and dismiss then closes any reward dialog before the result screen is checked.
        tap("التصرف"); tap(disp); tap(FINISH);
        if (dialog() != null) tap("أنهِ الآن");
        dismiss();
        assertTrue(act().top() instanceof ScrCase.Result);
    }

    static String wrong(Engine.Case c, int i) {
        // Counts down through the wrong options in dxOptions order: with i = 1 the first wrong one
        // is skipped and the second is returned.
        for (Engine.Opt o : c.dxOptions) if (!o.ok && i-- == 0) return o.t;
        throw new AssertionError("too few wrong options");
    }

    /**
     * Returns an empty string when no text on the screen starts with the prefix.
     */
    static String line(String prefix) { for (String t : screenTexts()) if (t.startsWith(prefix)) return t; return ""; }

    /** The text shown right after `label` (a report row's value, an item's subtitle). */
    static String after(String label) { List<String> t = screenTexts(); return t.get(t.indexOf(label) + 1); }

    /**
     * The first dialog text serves as its title, or an empty string when no dialog shows.
     */
    static String title() { return dialogTexts().isEmpty() ? "" : dialogTexts().get(0); }

    // ── the case screen ──

    @Test public void historyExamTestDiagnosisTreatmentDispositionReport() {
        Engine.Case c = open("pud", 0, MAN);
        assertTrue(shows("❓ هل تأخذ مسكنات بشكل متكرر؟"));          // a key question
        // At first only the key questions are listed, and a general question appears only after
        // all questions are shown.
        assertFalse(shows("هل تتناول أي أدوية بانتظام؟"));           // hidden until all questions show
        assertTrue(tap("عرض كل الأسئلة"));
        assertTrue(shows("❓ هل تتناول أي أدوية بانتظام؟"));
        tap("❓ هل تأخذ مسكنات بشكل متكرر؟");
        assertTrue(shows("الإجابة: نعم، آخذ بروفين كل يوم لألم ركبتي."));
        // One answered question costs one unit of case time.
        assertEquals(1, c.time);

        tap("الفحص"); tap("فحص البطن");
        assertTrue(shows("الإجابة: ألم خفيف عند الضغط أعلى البطن، والبطن لين."));
        assertTrue(shows("🎧 استمع بالسماعة: فحص البطن"));

        // A lab test is paid in coins when it is done: 20 for this one.
        int coins = Save.coins();
        tap("الفحوصات"); tap("التحاليل المخبرية"); tap("اختبار جرثومة المعدة");
        assertEquals(coins - 20, Save.coins());
        assertTrue(latestToast().startsWith("🪙 خُصم 20 عملة"));
        assertTrue(shows("الإجابة: إيجابي."));

        dx("قرحة المعدة");
        assertTrue(shows("✔ تشخيص صحيح: قرحة المعدة"));

        // A drug given from stock takes one unit off it.
        int stock = Save.stock("omep");
        give("أوميبرازول");
        assertEquals(stock - 1, Save.stock("omep"));
        assertTrue(shows("✔ أوميبرازول: علاج صحيح، تحسنت حالة المريض."));

        finish("الخروج إلى المنزل");
        // Report rows: a right diagnosis on the first try gives the full 30, and one right drug
        // gives 10 of the 30 for treatment.
        assertEquals("30 من 30", after("التشخيص"));
        assertEquals("10 من 30", after("العلاج"));
        assertEquals("10 من 10", after("التصرف النهائي"));
        assertTrue(shows("🔁 تدرّب على نفس المرض مرة أخرى"));
        assertEquals("result", Engine.SES.phase);
    }

    // ── rules ──

    @Test public void diagnosis_wrongThenRightHalves_retryCardKeepsFull_twoWrongLock() {
        // No predicate here, so any seed will do, because the diagnosis rules do not depend on the
        // patient.
        Engine.Case c = open("pud", 0, null);
        String w = wrong(c, 0);
        dx(w);
        // After a wrong choice the option is marked as excluded, and the next right choice earns
        // 15 of 30.
        assertTrue(shows("✖ تشخيص خاطئ! لديك محاولة أخيرة بنصف الدرجة."));
        assertEquals("تم استبعاده", after(w));
        dx("قرحة المعدة");
        finish("الخروج إلى المنزل");
        assertEquals("15 من 30", after("التشخيص"));

        assertTrue(tap("🔁 تدرّب على نفس المرض مرة أخرى"));
        c = Engine.SES.cur();
        // A retry card is used up by the first wrong diagnosis, and a right choice after it still
        // earns the full 30.
        Save.addInv("dxretry", 1);
        dx(wrong(c, 0));
        assertEquals(0, Save.inv("dxretry"));
        assertTrue(shows("بفضل بطاقة إعادة المحاولة"));
        dx("قرحة المعدة");
        finish("الخروج إلى المنزل");
        assertEquals("30 من 30", after("التشخيص"));

        assertTrue(tap("🔁 تدرّب على نفس المرض مرة أخرى"));
        c = Engine.SES.cur();
        // A second wrong diagnosis locks the diagnosis: the right option disappears and dxTries
        // stays at 2.
        dx(wrong(c, 0));
        dx(wrong(c, 1));
        assertTrue(shows("✖ التشخيص غير صحيح. أكمل العلاج بأفضل ما تراه"));
        assertFalse(shows("قرحة المعدة"));                            // no option left to pick
        assertEquals(2, c.dxTries);
    }

    @Test public void treatment_emergencyOrder_harm_shield_allergyFlag() {
        // On hard, this seed gives a man with a penicillin allergy, which the allergy question
        // reveals.
        Engine.Case c = open("pud", 2, MAN);                        // hard: an allergy to penicillin
        assertEquals("pen", c.flag);
        tap("❓ هل عندك حساسية من أي دواء؟");
        assertTrue(shows("الإجابة: نعم، عندي حساسية من البنسلين."));

        // Adding minus the current stock empties it, so the next dose of this drug becomes an
        // emergency order at 14 coins.
        Save.addStock("omep", -Save.stock("omep"));
        tap("العلاج");
        assertEquals("نفد المخزون — طلب طارئ بسعر 14 عملة", after("أوميبرازول"));
        int coins = Save.coins();
        give("أوميبرازول");
        assertEquals(coins - 14, Save.coins());
        assertTrue(latestToast().endsWith("(طلب طارئ بسعر 14 عملة)"));

        double st = c.stab;
        // A drug that is harmful for this disease costs at least 15 stability and is recorded as a
        // treatment error.
        give("إيبوبروفين");                                         // harmful for an ulcer
        assertTrue(st - c.stab >= 15);
        assertTrue(latestToast().startsWith("⛔ إيبوبروفين ضار في هذه الحالة!"));

        // A shield absorbs the harm of the next harmful drug, leaving stability within 1 point,
        // and is used up.
        Save.addInv("shield", 1);
        st = c.stab;
        give("ديكلوفيناك");
        assertTrue(latestToast().contains("🛡️ الدرع منع الضرر"));
        assertTrue(st - c.stab < 1);
        assertEquals(0, Save.inv("shield"));

        st = c.stab;
        // A drug the patient is allergic to costs at least 25 stability, even though it treats the
        // disease.
        give("أموكسيسيلين");                                        // a right drug, but not for him
        assertTrue(latestToast().contains("أموكسيسيلين خطر على المريض: لديه حساسية البنسلين!"));
        assertTrue(st - c.stab >= 25);

        finish("الخروج إلى المنزل");
        // The report names both errors, in the order given, and the allergy that should have been
        // asked about; the shielded drug is not listed.
        assertTrue(shows("• أخطاء علاجية: إيبوبروفين، أموكسيسيلين."));
        assertTrue(shows("• كان لدى المريض حساسية البنسلين، وكان يجب السؤال عنها قبل وصف الدواء."));
    }

    @Test public void tests_refusedWhenCoinsShort_voucherUsedFirst_xrayUnsafeInPregnancy() {
        // Hard asthma with a pregnant patient, so the chest X-ray row carries the pregnancy
        // warning.
        Engine.Case c = open("asthma", 2, x -> x.preg);
        tap("❓ هل يمكن أن تكوني حاملاً؟");
        assertTrue(shows("الإجابة: نعم، أنا حامل."));
        tap("الفحوصات"); type("أشعة"); waitMs(400);
        String row = "❓ أشعة الصدر السينية — 30 عملة، 20 د ⚠ غير آمن في الحمل";
        assertTrue(screenTexts().contains(row));

        // With 10 coins the 30-coin X-ray is refused: no time passes, the test is not recorded and
        // the row stays unanswered.
        Save.put("coins", 10);
        int time = c.time;
        tap("أشعة الصدر السينية");
        assertEquals("🪙 رصيد غير كافٍ", title());
        tap("حسناً");
        assertEquals(time, c.time);
        assertFalse(c.tested.contains("xray"));
        assertTrue(screenTexts().contains(row));                  // no answer

        // A free-test voucher is spent before any coins, so the balance stays at 200; the unsafe
        // test still costs at least 10 stability.
        Save.put("coins", 200);
        Save.addInv("freetest", 1);
        double st = c.stab;
        tap("أشعة الصدر السينية");
        assertEquals(200, Save.coins());
        assertEquals(0, Save.inv("freetest"));
        List<String> toasts = newToasts();
        assertTrue(toasts.contains("استُخدمت قسيمة فحص مجاني."));
        assertTrue(toasts.contains("⚠ هذا الفحص غير آمن لأن المريضة حامل!"));
        assertTrue(st - c.stab >= 10);
        assertTrue(shows("الإجابة: رئتان منتفختان دون ظل التهابي."));
    }

    @Test public void leaveCancel_finishAsksWhenIncomplete_reviveInjection_deathGoesToReport() {
        open("pud", 0, null);
        // Cancelling the shift from the case ends the session (SES is null) and returns to the
        // disease list.
        back(); tap("إنهاء المناوبة وإلغاؤها"); tap("نعم، ألغِ");
        assertNull(Engine.SES);
        assertTrue("cancelling goes back to the disease list", act().top() instanceof ScrTrain.DisPractice);
        Engine.Case c = pick("pud", 0, null);
        // With no disposition chosen, finishing only shows a toast; with one chosen, the missing
        // diagnosis and treatment trigger a confirm dialog, and going back leaves the case open.
        tap("التصرف"); tap(FINISH);
        assertEquals("اختر قرار التصرف أولاً", latestToast());
        tap("الخروج إلى المنزل"); tap(FINISH);
        assertEquals("هل تريد الإنهاء رغم النواقص؟", title());
        assertTrue(dialogTexts().contains("لم تحدد التشخيص بعد، لم تعطِ أي علاج. ستخسر نقاطاً."));
        tap("عد للعلاج");
        assertFalse(c.finished);

        // Stability at 0 when the next exam is done uses the revive card, which sets stability to
        // 35 instead of opening the death dialog.
        Save.addInv("revive", 1);
        c.stab = 0;
        tap("الفحص"); tap("الفحص العام");
        assertTrue(latestToast().startsWith("⚡ حقنة الإنعاش أنقذت"));
        assertEquals(35, c.stab, 0.01);
        assertEquals(0, Save.inv("revive"));
        assertNull(dialog());

        // Without a revive card the same drop kills the patient; the report is shown and the total
        // score is 25 or less.
        c.stab = 0;
        tap("فحص البطن");
        assertTrue(title().startsWith("💔 توفي"));
        assertTrue(tap("عرض التقرير"));
        assertTrue(shows("💔 تقرير الحالة: وفاة المريض"));
        assertTrue(c.dead);
        assertTrue(Engine.SES.results.get(0).sc.total <= 25);
        // Cancelling also works from the death report and returns to the disease list.
        dismiss(); back(); assertTrue(tap("إلغاء المناوبة"));     // from the report too
        assertNull(Engine.SES);
        assertTrue(act().top() instanceof ScrTrain.DisPractice);
    }

    @Test public void hints_freeFirst_thenBought_noneLeftShop_goesToTheRightTab() {
        Engine.Case c = open("pud", 0, MAN);
        // A free hint is spent before the bought ones, so the stock of three bought hints is
        // untouched.
        c.freeHints = 1;
        assertTrue(tap("اطلب تلميحاً"));
        assertTrue(dialogTexts().contains("اسأل: هل تأخذ مسكنات بشكل متكرر؟"));
        assertEquals(0, c.freeHints);
        assertEquals(3, Save.inv("hint"));
        tap("حسناً");

        // Once both key questions are asked, the next hint points to an exam and takes one bought
        // hint.
        tap("❓ هل تأخذ مسكنات بشكل متكرر؟");
        tap("❓ هل لاحظت أن لون البراز أسود؟");
        tap("اطلب تلميحاً");
        assertEquals(2, Save.inv("hint"));
        assertTrue(dialogTexts().contains("افحص: فحص البطن"));
        // Following the hint switches the session tab to the exam list.
        tap("اذهب إلى هناك"); waitMs(150);
        assertEquals("exam", Engine.SES.tab);
        assertTrue(shows("❓ فحص البطن"));

        // With no bought or free hints left, the shop dialog opens, and only the two hints
        // actually given count in hintsUsed.
        Save.addInv("hint", -2);
        tap("اطلب تلميحاً");
        assertEquals("🛒 نفدت التلميحات", title());
        assertEquals(2, c.hintsUsed);
    }

    @Test public void bag_stabkitCoffeeElimdxInsight() {
        Engine.Case c = open("pud", 0, MAN);
        // One of each bag item, each used once from the supplies dialog.
        for (String s : new String[]{"stabkit", "coffee", "elimdx", "insight"}) Save.addInv(s, 1);
        double st = c.stab;
        assertTrue(tap("حقيبة المستلزمات"));
        tap("🩹 استخدم حقيبة إسعاف (+10 استقرار)");
        // The first-aid kit adds 10 stability, capped at 100.
        assertEquals(Math.min(100, st + 10), c.stab, 0.01);
        tap("☕ اشرب قهوة (3 تلميحات مجانية)");
        assertEquals(3, c.freeHints);
        tap("📝 ورقة استبعاد تشخيص خاطئ");
        assertEquals(1, c.elim.size());
        // The eliminated option is the one named at the end of the toast, and it is checked below
        // to be a wrong option.
        String gone = c.elim.iterator().next();
        assertTrue(latestToast().endsWith(gone));
        // The insight glasses reveal a key question with its answer and mark it as asked.
        tap("👓 نظارة الحدس");
        assertTrue(latestToast().startsWith("👓 هل تأخذ مسكنات بشكل متكرر؟ ← نعم، آخذ بروفين"));
        tap("إغلاق");
        assertTrue(shows("💡 6"));                                    // 3 bought + 3 free
        assertTrue(shows("✔ هل تأخذ مسكنات بشكل متكرر؟"));
        assertEquals(0, Save.inv("stabkit") + Save.inv("coffee") + Save.inv("elimdx") + Save.inv("insight"));

        tap("التشخيص");
        assertEquals("تم استبعاده", after(gone));
        for (Engine.Opt o : c.dxOptions) if (o.t.equals(gone)) assertFalse(o.ok);
    }

    @Test public void event_afterThirdAction_rightHelps_wrongHurts_arrestOpensCpr() {
        Engine.Case c = open("asthma", 2, null);
        // Two actions do not trigger the event; the third opens it after a short wait.
        acts(2); waitMs(600);
        assertNull(dialog());
        acts(1); waitMs(600);
        assertEquals("🚨 هبوط الأكسجين", title());
        double st = c.stab;
        // The right choice adds 5 stability.
        tap("أعطِ أكسجين وارفع رأس السرير وأعد تقييم مجرى الهواء");
        assertEquals("✔ تصرف صحيح!", latestToast());
        assertEquals(st + 5, c.stab, 0.01);

        c = again("asthma", 2, null);
        acts(3); waitMs(600);
        st = c.stab;
        // A wrong choice takes 20 stability and adds an event note to the report.
        tap("انتظر نتائج التحاليل أولاً");
        assertTrue(latestToast().startsWith("✖ تصرف خاطئ!"));
        assertEquals(st - 20, c.stab, 0.01);
        finish("التنويم في القسم");
        assertTrue(shows("• أخطأت في التعامل مع الحدث الطارئ."));

        assertTrue(tap("📚 اختيار مرض آخر"));
        // A hard ectopic case turns its third-action event into a cardiac arrest, worded for a
        // woman, and acting on it opens the CPR dialog.
        c = pick("ectopic", 2, null);
        acts(3); waitMs(600);
        assertEquals("🚨 توقف القلب!", title());
        assertTrue(dialogTexts().contains("فقدت وعيها فجأة، لا تتنفس ولا نبض لها!"));   // a woman's wording
        tap("ابدأ الإنعاش القلبي الرئوي فوراً واطلب جهاز الصدمات");
        waitMs(400);
        assertEquals("❤️ الإنعاش القلبي الرئوي", title());
    }

    @Test public void gen_womanBoyAndGirlWording() {
        open("cystp", 0, null);
        // The stability label and question wording follow the patient's sex and age: woman here,
        // then boy and girl below.
        assertTrue(line("استقرار").startsWith("استقرار المريضة "));
        assertTrue(shows("❓ هل تشعرين بحرقان أو ألم عند التبول؟"));

        again("otitis", 0, c -> c.sex.equals("m"));
        assertTrue(line("استقرار").startsWith("استقرار الطفل "));
        assertTrue(shows("❓ هل عند طفلك حرارة؟"));
        assertTrue(shows("❓ هل عند طفلك حساسية من أي دواء؟"));

        again("otitis", 2, c -> c.sex.equals("f"));
        assertTrue(line("استقرار").startsWith("استقرار الطفلة "));
        tap("❓ هل عند طفلتك حساسية من أي دواء؟");
        assertTrue(shows("الإجابة: نعم، ابنتي عندها حساسية من البنسلين."));

        // Croup is a children's disease, so the chronic-illness answer uses the child wording
        // together with the asthma flag.
        again("croup", 2, c -> c.sex.equals("m") && "asthma".equals(c.flag));   // a child's illness too
        tap("❓ هل يعاني طفلك من أمراض مزمنة؟");
        assertTrue(shows("الإجابة: نعم، ابني عنده ربو."));
    }

    @Test public void elig_listsFollowTheDisease() {
        Engine.Case c = open("preec", 0, null);
        tap("الفحص");
        // Exam, treatment and test lists contain only what the disease allows, and a search for a
        // test outside the list finds nothing.
        assertTrue(shows("الفحص العصبي") && shows("الفحص التوليدي"));
        assertFalse(shows("فحص البطن"));
        tap("العلاج");
        assertTrue(shows("سلفات المغنيسيوم"));
        assertFalse(shows("جراحة عاجلة بالمنظار"));
        tap("الفحوصات"); type("مراقبة"); waitMs(400);
        assertTrue(shows("مراقبة نبض الجنين — 20 عملة"));
        type("اختبار الحمل"); waitMs(400);
        assertTrue(shows("لا توجد نتائج."));                         // not a test of this disease

        c = again("ectopic", 0, null);
        tap("الفحص");
        assertTrue(shows("فحص البطن") && shows("الفحص التوليدي"));
        assertFalse(shows("الفحص العصبي"));
        tap("العلاج");
        assertTrue(shows("جراحة عاجلة بالمنظار"));
        assertFalse(shows("سلفات المغنيسيوم"));
        tap("الفحوصات"); type("اختبار الحمل"); waitMs(400);
        assertTrue(shows("اختبار الحمل — 10 عملة"));

        again("anaph", 0, MAN);                                      // a harmful drug is found too
        // The treatment list also includes drugs that are harmful for the disease, so searching
        // for one finds it.
        tap("العلاج"); type("لابيتا"); waitMs(400);
        assertTrue(shows("لابيتالول"));

        again("mi", 0, null);                                        // the arrest's procedures
        // A disease with a cardiac arrest lists the defibrillator and CPR among its procedures.
        tap("العلاج"); tap("📂 كل أقسام العلاج"); tap("إجراءات طبية");
        assertTrue(shows("صدمة كهربائية (مزيل الرجفان)") && shows("إنعاش قلبي رئوي"));
    }
}
