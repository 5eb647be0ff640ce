/*
 * Plays Home and the economy screens under Robolectric through the Play helpers, then calls Engine
 * directly to check prices, refusals, limits, ranks, login rewards and deliveries. Screen tests
 * start with home(), a first start with the login reward taken, and move between screens by
 * tapping labels and going back a set number of steps. Every check reads the result back from Save
 * counters, inventory and stock, or from the screen text. Tests that change owned equipment call
 * Save.invalidate() before the next read that depends on it.
 */
package com.fenvivio.doctorgame;

import static com.fenvivio.doctorgame.Play.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Home, Hospital, Pharmacy, Shop, Bag, Achievements and Stats,
 *  played through MainActivity, then the economy rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class EconomyTest {

    /** A first start: Welcome with a name, Home, the first daily reward taken (200 + 30 coins). */
    static void home() { welcome("سارة"); ok("رائع"); }

    /**
     * Fails with the label's text when nothing on screen matches it.
     */
    static void ok(String text) { assertTrue("nothing to tap shows «" + text + "»", tap(text)); }

    /** The text shown right after the exact text key (a stats value, a row's subtitle). */
    static String after(String key) {
        // Unlike a plain indexOf, this fails when the key is missing or is the last text.
        List<String> t = screenTexts();
        int i = t.indexOf(key);
        assertTrue("no «" + key + "» on the screen", i >= 0 && i + 1 < t.size());
        return t.get(i + 1);
    }

    /** Opens a shop item from Home: the shop, its category, the item. */
    static void shopItem(String cat, String item) { ok("المتجر"); ok(cat); ok(item); }

    /**
     * Each back() closes one screen, so n must match how deep the navigation went.
     */
    static void backTo(int n) { for (int i = 0; i < n; i++) back(); }

    // ════════════════ the jobs, as a player ════════════════

    @Test public void homeWalletCardDailyRewardDeliveryAndExit() {
        start();
        type("سارة");
        ok("🚀 ابدأ المسيرة!");
        // A new player starts with 200 coins; the first login adds 30, giving 230.
        assertTrue(shows("🪙 200"));
        waitMs(600);
        String reward = String.join("\n", dialogTexts());
        assertTrue(reward, reward.contains("مكافأة الدخول اليومية"));
        assertTrue(reward, reward.contains("اليوم رقم 1 على التوالي! حصلت على 30 عملة."));
        assertTrue(reward, reward.contains("وصلت شحنة أدوية: +3 وحدات من كل صنف"));
        ok("رائع");
        assertTrue(shows("🪙 230"));
        assertTrue(shows("سارة"));
        assertTrue(shows("الرتبة: طالب طب"));
        assertTrue(shows("تبقى 100 خبرة للترقية إلى طبيب امتياز"));
        assertTrue(shows("💡 3 تلميح  ·  ⚡ 0 إنعاش  ·  ⭐ 0 نقطة مهارة"));

        // the same day after a restart: no second reward
        restart();
        // A restart on the same day shows no second daily reward.
        waitMs(600);
        assertNull("a second daily reward the same day", dialog());
        assertEquals(230, Save.coins());

        // the delivery clock ran out: a toast, one more shipment
        int stock = Save.stock("amox");
        JSONObject ph = Save.o("pharm");
        Save.put(ph, "last", ph.optLong("last") - Engine.DELIVERY_MS - 1000);
        newToasts();
        restart();
        waitMs(600);
        assertTrue(newToasts().contains("🚚 وصلت شحنة أدوية جديدة إلى الصيدلية!"));
        assertEquals(stock + 3, Save.stock("amox"));
        assertNull(dialog());

        // «خروج» asks first, «ابقَ» keeps the game, «خروج» closes it
        ok("خروج");
        assertTrue(String.join(" ", dialogTexts()).contains("هل تريد الخروج من اللعبة؟"));
        ok("ابقَ");
        assertFalse(act().isFinishing());
        ok("خروج");
        ok("خروج");
        assertTrue(act().isFinishing());
    }

    @Test public void hospitalSkillPointAndUpgrades() {
        home();
        shopItem("المستلزمات", "كتاب طبي");
        ok("🛒 اشترِ");
        // The first purchase and the first delivery earn 15 coins each.
        ok("رائع");                                  // first purchase, first delivery: +15 +15
        backTo(2);
        ok("حقيبتي");
        // 120 XP passes the first rank at 100, giving one skill point and 100 coins.
        ok("استخدم الآن: كتب طبية");                  // 120 XP: rank 1, a skill point, 100 coins
        assertEquals("📘 حصلت على 120 خبرة وترقيت إلى طبيب امتياز!", latestToast());
        ok("رائع");                                  // «أول ترقية» +50
        backTo(2);
        // 310 is 230 minus the book's price, plus 15 + 15 + 100 + 50, which puts the book at 100.
        assertEquals(310, Save.coins());
        ok("المستشفى والمهارات");
        assertTrue(shows("المهارات (لديك 1 نقطة)"));
        assertTrue(shows("المعدات والطاقم (من المتجر)"));
        assertTrue(shows("لا تملك معدات أو طاقماً بعد"));

        // Spends the only skill point; a second try is refused and the skill level stays at 1.
        ok("ارفع المهارة (نقطة واحدة)");
        assertEquals("✔ تم رفع التشخيص", latestToast());
        assertEquals(1, Save.skill("dx"));
        assertTrue(shows("التشخيص — مستوى 1 من 5"));
        assertTrue(shows("المهارات (لديك 0 نقطة)"));
        ok("ارفع المهارة (نقطة واحدة)");
        assertEquals("لا توجد نقاط مهارة. ارتقِ في الرتب لتحصل على نقاط.", latestToast());
        assertEquals(1, Save.skill("dx"));

        // The lab upgrade costs 150 (310 → 160); the next level costs 300, so it is refused and
        // nothing changes.
        ok("ترقية بسعر 150 عملة");                    // the laboratory, level 0 → 1
        assertEquals(1, Save.up("lab"));
        assertEquals(160, Save.coins());
        assertTrue(shows("🧪 المختبر — مستوى 1 من 5"));
        ok("ترقية بسعر 300 عملة");                    // its next price is more than 160
        assertEquals("عملاتك لا تكفي", latestToast());
        assertEquals(1, Save.up("lab"));
        assertEquals(160, Save.coins());
    }

    @Test public void pharmacyStockExpressSearchDrugPageAndLog() {
        home();
        shopItem("المستلزمات", "شحنة سريعة");
        ok("🛒 اشترِ");
        ok("رائع");
        backTo(3);
        ok("الصيدلية");
        assertTrue(shows("إجمالي المخزون: 272 وحدة من 34 صنفاً."));   // 5 at start + 3 of the login delivery
        assertTrue(shows("الشحنة التالية خلال نحو"));
        assertTrue(shows("أو بعد 3 حالات."));

        // The express shipment adds 3 units to each of 34 drugs: 272 + 102 = 374.
        ok("🚚 استخدم شحنة سريعة (عندك 1)");
        assertEquals("🚚 وصلت شحنة أدوية: +3 وحدات من كل صنف (34 صنفاً)", latestToast());
        assertEquals(0, Save.inv("express"));
        assertTrue(shows("إجمالي المخزون: 374 وحدة"));
        assertFalse(shows("استخدم شحنة سريعة"));
        int log = 0;
        // Delivery log rows start with 🚚; one comes from the login delivery and one from the
        // express shipment.
        for (String s : screenTexts()) if (s.startsWith("🚚 ") && s.endsWith(" · +3 وحدات لكل صنف (34 صنفاً)")) log++;
        assertEquals("two shipments in the log", 2, log);

        type("أموكسي");
        waitMs(400);
        // 11 = 5 at start + 3 at login + 3 from the express shipment.
        assertEquals("المخزون 11 · شراء 8 · بيع 4", after("أموكسيسيلين"));
        assertFalse(shows("سيفالكسين"));
        type("لا يوجد دواء بهذا الاسم");
        waitMs(400);
        assertTrue(shows("لا توجد نتائج."));

        ok("المضادات الحيوية");
        assertEquals("📂 المضادات الحيوية", screenTexts().get(1));
        assertTrue(shows("سيفالكسين"));
        ok("أموكسيسيلين");
        assertTrue(shows("المخزون الحالي: 11 وحدة"));
        assertTrue(shows("سعر الشراء: 8 · سعر البيع: 4 عملة للوحدة"));
        assertTrue(shows("⚠ يُتجنب عند: حساسية البنسلين"));
        // +5 from the default of 1 gives 6, which costs 6 × 8 = 48 and brings stock from 11 to 17.
        ok("+5");
        assertTrue(shows("الكمية 6\nالإجمالي 48 عملة"));
        int coins = Save.coins();
        ok("🛒 اشترِ للمخزون");
        assertEquals("✔ اشتريت 6 وحدات من أموكسيسيلين مقابل 48 عملة.", latestToast());
        assertEquals(17, Save.stock("amox"));
        assertEquals(coins - 48, Save.coins());
        assertTrue(shows("المخزون الحالي: 17 وحدة"));
        // − brings the quantity to 5, sold at 4 each for 20, so the net change is −48 + 20 = −28
        // and stock is 12.
        ok("−");
        ok("💰 بِع من المخزون (4 للوحدة)");
        assertEquals("✔ بعت 5 وحدات من أموكسيسيلين مقابل 20 عملة.", latestToast());
        assertEquals(12, Save.stock("amox"));
        assertEquals(coins - 28, Save.coins());
        assertTrue(shows("🪙 رصيدك: " + (coins - 28) + " عملة"));
    }

    @Test public void shopSupplyEquipmentThemeAvatarTitleBundle() {
        home();
        ok("المتجر");
        for (String c : new String[]{"المستلزمات", "المعدات", "الطاقم", "الحزم", "صيدلية المستشفى", "الألوان", "الصور الرمزية", "الألقاب"})
            assertTrue(c, shows(c));
        ok("المستلزمات");
        ok("تلميح");
        // Two hints at 30 each cost 60, bringing hints from 3 to 5; selling one back pays half,
        // 15.
        ok("+");
        assertTrue(shows("الكمية 2\nالإجمالي 60 عملة"));
        ok("🛒 اشترِ");
        ok("رائع");
        assertEquals(5, Save.inv("hint"));
        assertTrue(shows("لديك الآن: 5 وحدة"));
        int coins = Save.coins();
        ok("−");
        ok("💰 بِع");
        assertEquals("✔ بعت 1 وحدة من تلميح مقابل 15 عملة.", latestToast());
        assertEquals(4, Save.inv("hint"));
        assertEquals(coins + 15, Save.coins());
        backTo(2);

        // Enough coins for the equipment and cosmetics below.
        Save.put("coins", Save.coins() + 3000);
        coins = Save.coins();
        ok("المعدات");
        ok("سماعة إلكترونية");
        // The stethoscope costs 400, adds its perk on the hospital screen, and sells back for
        // half, 200.
        ok("🛒 اشترِ بسعر 400");
        assertEquals("✔ اشتريت سماعة إلكترونية، ومزاياه تعمل الآن.", latestToast());
        assertTrue(Save.owns("steth"));
        assertEquals(coins - 400, Save.coins());
        backTo(3);
        ok("المستشفى والمهارات");
        assertTrue(shows("• توفير زمن الأسئلة والفحص: 15٪"));
        backTo(1);
        shopItem("المعدات", "سماعة إلكترونية");
        ok("💰 بِع مقابل 200 عملة");
        assertFalse(Save.owns("steth"));
        assertEquals(coins - 200, Save.coins());
        assertTrue(shows("🛒 اشترِ بسعر 400"));
        backTo(2);

        ok("الألوان");
        ok("الغابة");
        ok("🛒 اشترِ بسعر 300");
        ok("✨ فعّل الآن");
        // Activating a theme changes the UI.P and UI.BG colours right away.
        assertEquals("forest", Save.eq("theme"));
        assertEquals(0xFF4CD964, UI.P);
        assertEquals(0xFF0B1A10, UI.BG);
        assertTrue(shows("مفعّل حالياً"));
        backTo(2);

        ok("الصور الرمزية");
        ok("الأسد");
        ok("🛒 اشترِ بسعر 250");
        ok("✨ فعّل الآن");
        backTo(2);
        ok("الألقاب");
        ok("بطل الطوارئ");
        ok("🛒 اشترِ بسعر 200");
        ok("✨ فعّل الآن");
        // An active title shows a deactivate button instead of an activate one.
        assertTrue(shows("إلغاء تفعيل اللقب"));
        backTo(2);

        ok("الحزم");
        ok("حزمة البداية");
        // A bundle opens into its items: hints 4 + 3 = 7.
        ok("🛒 اشترِ بسعر 120");
        assertEquals("✔ فُتحت الحزمة: تلميح × 3، قسيمة فحص مجاني × 2، قهوة × 2", latestToast());
        assertEquals(7, Save.inv("hint"));
        assertEquals(2, Save.inv("freetest"));
        assertEquals(2, Save.inv("coffee"));
        backTo(3);
        // Home shows the active avatar, with the active title after the player's name.
        assertTrue(shows("🦁"));
        assertTrue(shows("سارة «بطل الطوارئ»"));
    }

    @Test public void bagCountsUseNowAndEquipment() {
        home();
        // Inventory and ownership are written straight into Save so the bag can be checked without
        // buying.
        Save.addInv("express", 1);
        Save.addInv("xpnow", 2);
        Save.addInv("shield", 4);
        Save.put(Save.o("own"), "monitor", 1);
        ok("حقيبتي");
        for (String s : new String[]{"تلميحات × 3", "حقن إنعاش × 0", "مضاعف خبرة (حالات) × 0", "مضاعف عملات (حالات) × 0",
                "درع واقية × 4", "بطاقات إعادة التشخيص × 0", "قسائم فحص مجاني × 0", "أرواح إضافية × 0",
                "مثبّتات الحالة × 0", "أوراق استبعاد التشخيص × 0", "نظارات الحدس × 0", "شحنات سريعة × 1",
                "كتب طبية × 2", "حقائب إسعاف × 0", "قهوة × 0"})
            assertTrue(s, screenTexts().contains(s));
        assertTrue(shows("شاشة مراقبة متقدمة"));
        // A shield has no use-now button in the bag.
        assertFalse(shows("استخدم الآن: درع واقية"));

        int stock = Save.stock("parac");
        ok("استخدم الآن: شحنات سريعة");
        assertTrue(latestToast().startsWith("🚚 وصلت شحنة أدوية"));
        assertEquals(stock + 3, Save.stock("parac"));
        assertTrue(screenTexts().contains("شحنات سريعة × 0"));
        assertFalse(shows("استخدم الآن: شحنات سريعة"));
        // Closes the reward dialog that the express shipment opened.
        ok("رائع");                                   // «أول شحنة» was earned at login

        ok("استخدم الآن: كتب طبية");
        // The book's 120 XP reaches rank 1 and leaves one book.
        assertEquals(120, Save.geti("xp"));
        assertEquals(1, Save.geti("rank"));
        assertTrue(screenTexts().contains("كتب طبية × 1"));
    }

    @Test public void achievementEarnedListedFirstWithReward() {
        home();
        shopItem("المستلزمات", "تلميح");
        ok("🛒 اشترِ");
        // Both achievements are shown together in one dialog after the first purchase.
        assertTrue(dialogTexts().contains("🛒 أول عملية شراء — +15 عملة\n🚚 أول شحنة — +15 عملة"));
        ok("رائع");
        backTo(3);
        ok("الإنجازات");
        List<String> t = screenTexts();
        assertTrue(t.contains("حققت 2 من 15 إنجازاً"));
        int buy = t.indexOf("أول عملية شراء"), first = t.indexOf("أول مريض");
        // Earned achievements are listed before unearned ones.
        assertTrue("earned ones come first", buy >= 0 && buy < t.indexOf("أول شحنة") && t.indexOf("أول شحنة") < first);
        assertEquals("اشترِ أي شيء من المتجر أو الصيدلية · 🪙 15 · تم تحقيقه", t.get(buy + 1));
        assertEquals("عالج أول مريض · 🪙 20 · لم يتحقق بعد", t.get(first + 1));
    }

    @Test public void statsAfterSomeActivity() {
        home();
        shopItem("المستلزمات", "تلميح");
        ok("🛒 اشترِ");
        ok("رائع");
        backTo(3);
        ok("الإحصائيات");
        assertEquals("طالب طب", after("الرتبة"));
        assertEquals("1", after("عمليات الشراء"));
        assertEquals("30", after("إجمالي المصروف"));
        // Coins spent are not subtracted: 60 = the login's 30 + two achievements at 15.
        assertEquals("60", after("إجمالي العملات المكتسبة"));    // login 30, two achievements 15 + 15
        assertEquals("1", after("شحنات الأدوية المستلمة"));
        assertEquals("0", after("الحالات المعالجة"));
        assertEquals("2 من 15", after("الإنجازات"));
    }

    // ════════════════ the rules ════════════════

    @Test public void prices_discountsClampHalfSellAndEmergencyDouble() {
        start();
        Data.Drug amox = Data.drugs.get("amox"), hep = Data.drugs.get("hep"), asp = Data.drugs.get("asp");
        // List price 8; an eco skill of 2 takes 10% off, and 7.2 rounds to 7.
        assertEquals(8, Engine.buyPrice(amox));
        // The skill change works without Save.invalidate(), while each ownership change below is
        // followed by one before prices are read.
        Save.put(Save.o("skills"), "eco", 2);                     // 10% off
        assertEquals(7, Engine.buyPrice(amox));                   // 7.2
        Save.put(Save.o("own"), "fridge", 1);                     // drugCost 0.1
        Save.invalidate();
        assertEquals(6, Engine.buyPrice(amox));                   // 20% off: 6.4
        Save.put(Save.o("own"), "pharmacist", 1);                 // drugCost 0.15
        Save.put(Save.o("skills"), "eco", 10);
        Save.invalidate();
        assertEquals(9, Engine.buyPrice(hep));                    // 0.25 + 0.5 off, clamped to 50%
        assertEquals(2, Engine.buyPrice(asp));                    // 1.5 rounds to 2
        // Sell prices ignore discounts: half the list price, 1 for asp and 0 for rest.
        assertEquals(4, Engine.sellPrice(amox));                  // half the list price, whatever the discount
        assertEquals(1, Engine.sellPrice(asp));
        assertEquals(0, Engine.sellPrice(Data.drugs.get("rest")));

        // an emergency order: twice buyPrice when the stock is out
        Save.o("own").remove("fridge"); Save.o("own").remove("pharmacist"); Save.invalidate();
        Save.put(Save.o("skills"), "eco", 2);
        Engine.Case c = Engine.newCase(Data.dis.get(0), 0, false, new Random(1));
        Save.addStock("amox", -100);
        int coins = Save.coins(), emergencies = Save.st("emergency");
        Engine.RxRes r = Engine.giveDrug(c, "amox");
        assertTrue(r.emergency);
        assertEquals(coins - 14, Save.coins());
        assertTrue(r.msg.endsWith(" (طلب طارئ بسعر 14 عملة)"));
        assertEquals(emergencies + 1, Save.st("emergency"));
        // Stock ends at 0, which shows the −100 above left it at zero, not below; a dose from
        // stock costs nothing.
        Save.addStock("amox", 1);                                 // from stock: nothing paid
        Engine.giveDrug(c, "amox");
        assertEquals(coins - 14, Save.coins());
        assertEquals(0, Save.stock("amox"));
    }

    @Test public void refusals_shortCoinsOverSellingAndOwnedTwice() {
        start();
        Data.Drug amox = Data.drugs.get("amox");
        Save.put("coins", 10);
        int stock = Save.stock("amox");
        // 2 × 8 = 16 is more than 10, so nothing changes: coins, stock and the purchase counter
        // stay as they were.
        Engine.Tx t = Engine.buyDrug(amox, 2);
        assertFalse(t.ok);
        assertEquals("التكلفة 16 عملة ورصيدك 10 فقط.", t.msg);
        assertEquals(10, Save.coins());
        assertEquals(stock, Save.stock("amox"));
        assertEquals(0, Save.st("buys"));
        // Buying zero units is refused, and so is buying a non-stocked item.
        assertFalse(Engine.buyDrug(amox, 0).ok);
        assertFalse(Engine.buyDrug(Data.drugs.get("rest"), 1).ok);  // not a stocked drug

        // Selling more than the 5 units held is refused.
        t = Engine.sellDrug(amox, stock + 1);
        assertFalse(t.ok);
        assertEquals("المخزون لا يكفي: عندك 5 وحدات فقط.", t.msg);
        assertEquals(stock, Save.stock("amox"));
        assertEquals(10, Save.coins());

        Data.Item hint = Data.itemById.get("hint"), steth = Data.itemById.get("steth");
        // Selling 4 hints when 3 are held is refused, and so is selling equipment that is not
        // owned.
        assertFalse(Engine.sellItem(hint, 4).ok);                   // 3 hints owned
        assertEquals(3, Save.inv("hint"));
        assertFalse(Engine.buyItem(steth, 1).ok);                   // 400 > 10
        assertFalse(Save.owns("steth"));
        t = Engine.sellItem(steth, 1);
        assertEquals("لا تملك سماعة إلكترونية.", t.msg);
        assertEquals(10, Save.coins());

        Save.put("coins", 1000);
        // The first stethoscope costs 400 (1000 → 600); a second purchase is refused because it is
        // already owned.
        assertTrue(Engine.buyItem(steth, 1).ok);
        t = Engine.buyItem(steth, 1);
        assertFalse(t.ok);
        assertEquals("تملك سماعة إلكترونية بالفعل.", t.msg);
        assertEquals(600, Save.coins());
        assertFalse(Engine.sellItem(Data.itemById.get("forest"), 1).ok);  // a theme cannot be sold
    }

    @Test public void clamps_coinsNeverNegativeAndStepperOneTo999() {
        start();
        int spent = Save.st("spent");
        // Coins stop at 0, and spent grows only by the 200 actually held.
        Engine.addCoins(-1000);
        assertEquals(0, Save.coins());
        assertEquals("spent counts what was really paid", spent + 200, Save.st("spent"));

        ScrShop.Stepper sp = new ScrShop.Stepper();
        sp.view(8, "أموكسيسيلين", null);
        // The stepper keeps the quantity between 1 and 999, and the total shown is 999 × 8 = 7992.
        sp.set(0);
        assertEquals(1, sp.q);
        sp.set(950);
        sp.set(sp.q + 100);
        assertEquals(999, sp.q);
        assertEquals("الكمية 999\nالإجمالي 7992 عملة", sp.lbl.getText().toString());
    }

    @Test public void addXP_climbsSeveralRanksEachWithPointAndCoins() {
        start();
        // addXP returns the rank reached, or −1 when no rank is gained: 99 stays below the first
        // rank at 100.
        assertEquals(-1, Engine.addXP(99));
        assertEquals(0, Save.geti("rank"));
        int coins = Save.coins();
        // 799 passes 100, 300 and 700, reaching rank 3 with one point and 100 coins for each rank.
        assertEquals(3, Engine.addXP(700));                       // 799: past 100, 300 and 700
        assertEquals(799, Save.geti("xp"));
        assertEquals(3, Save.geti("skillPts"));
        assertEquals(coins + 300, Save.coins());
        assertEquals(300, Save.st("coinsEarned"));
        // Returns 6, the last rank, which adds 3 more points; further XP gains no rank.
        assertEquals(6, Engine.addXP(100000));                    // stops at the last rank
        assertEquals(6, Save.geti("skillPts"));
        assertEquals(-1, Engine.addXP(100000));
        assertEquals("مدير المستشفى", Engine.rankName());
    }

    @Test public void login_streakAndOpdIncomeOncePerDay() {
        start();
        JSONObject st = Save.o("stats");
        Save.put(st, "lastLogin", Engine.yesterday());
        Save.put(st, "loginStreak", 4);
        Save.put(Save.o("up"), "opd", 2);
        int coins = Save.coins();
        // A streak carried over from yesterday grows from 4 to 5: 30 + 10 × 4 = 70 coins, plus 50
        // from OPD level 2, for 120 in total.
        Engine.Login l = Engine.claimLogin();
        assertEquals(5, l.streak);
        assertEquals(70, l.coins);
        assertEquals(50, l.opd);
        assertEquals(coins + 120, Save.coins());
        assertNull("claimed twice the same day", Engine.claimLogin());

        // Even with lastLogin reset, OPD income is paid once per day, and the streak bonus stops
        // at 7 days: 30 + 10 × 6 = 90.
        Save.put(st, "lastLogin", Engine.yesterday());              // a new claim today: no second opd income
        Save.put(st, "loginStreak", 9);
        l = Engine.claimLogin();
        assertEquals(10, l.streak);
        assertEquals(90, l.coins);                                // capped at 7 days
        assertEquals(0, l.opd);

        // A gap of more than one day resets the streak to 1 and the reward to 30.
        Save.put(st, "lastLogin", "2000-01-01");                  // a gap: the streak starts again
        l = Engine.claimLogin();
        assertEquals(1, l.streak);
        assertEquals(30, l.coins);
        assertEquals(1, Save.st("loginStreak"));
    }

    @Test public void delivery_everyThirdCaseAndLogNewestFirst() {
        start();
        int stock = Save.stock("parac");
        // The case counter counts 1, then 2; the third case delivers and resets it to 0, which
        // also restarts the timed-delivery clock.
        assertTrue(Engine.caseDelivery().isEmpty());
        assertTrue(Engine.caseDelivery().isEmpty());
        assertEquals(stock, Save.stock("parac"));
        assertEquals(2, Save.o("pharm").optInt("since"));
        List<String> d = Engine.caseDelivery();
        assertEquals("وصلت شحنة أدوية: +3 وحدات من كل صنف (34 صنفاً)", d.get(0));
        assertEquals(stock + 3, Save.stock("parac"));
        assertEquals(0, Save.o("pharm").optInt("since"));
        assertTrue(Engine.checkTimedDelivery().isEmpty());        // the clock restarted

        JSONArray old = new JSONArray();
        for (int i = 0; i < 20; i++) old.put("old" + i);
        Save.put(Save.o("pharm"), "log", old);
        // 3 units + 2 for pharmacy level 1 + 2 for the fridge = 7, so stock has risen by 3 + 7 =
        // 10.
        Save.put(Save.o("up"), "pharm", 1);                         // 3 + 2 per level
        Save.put(Save.o("own"), "fridge", 1);                       // + 2 units
        Save.invalidate();
        Engine.deliver();
        assertEquals(stock + 10, Save.stock("parac"));
        JSONArray log = Save.o("pharm").optJSONArray("log");
        // The new entry is put first and the log stays at 20, so old19 is dropped.
        assertEquals(20, log.length());
        assertTrue(log.optString(0), log.optString(0).endsWith(" · +7 وحدات لكل صنف (34 صنفاً)"));
        assertEquals("old0", log.optString(1));
        assertEquals("old18", log.optString(19));
    }
}
