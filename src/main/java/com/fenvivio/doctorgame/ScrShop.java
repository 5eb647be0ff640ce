/*
 * Builds the game's shop screens: the category home, ordinary category lists, item and drug detail
 * pages, the player's bag, and the pharmacy with stock status, name search and a shipment log.
 * Each screen is a Screen subclass whose build fills a host layout from the Data catalogs and the
 * Save state, and moving between screens pushes a new one on the activity field a. Every buy or
 * sell goes through Engine, and its Engine.Tx is handed to result for sound, persistence, a
 * message and an achievement check. The detail screens keep their balance and status labels so
 * they can refresh them in place after a transaction.
 */
package com.fenvivio.doctorgame;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

// ════════════════════════════════════════════════════════════════════════
// ScrShop — شاشات المتجر.
// الصيدلية: أدوية مفرقة حسب القسم، مخزون، شراء بكميات، بيع من المخزون،
// وشحنات آلية. بقية المتجر مفرق حسب القسم مع شراء بكميات عند الإمكان.
// ════════════════════════════════════════════════════════════════════════
final class ScrShop {

    // ── أداة إدخال الكمية ────────────────────────────────────────────
    static class Stepper {
        /**
         * q is the chosen quantity and stays between 1 and 999 through set, and unit is the
         * per-unit price used for the shown total. lbl is created inside view, so set must not run
         * before view.
         */
        int q = 1, unit; String what; TextView lbl; Runnable onChange;
        /**
         * Stores the price and callback, builds a plus / label / minus row and a row of fast-add
         * buttons, then calls set(1) so the label is filled before the wrapper is returned.
         */
        LinearLayout view(int unitPrice, String whatName, Runnable change) {
            unit = unitPrice; what = whatName; onChange = change;
            LinearLayout row = UI.hbox(); row.setGravity(Gravity.CENTER); row.setWeightSum(3f);
            // Both buttons go through set, so pressing minus at quantity 1 leaves it at 1 instead
            // of reaching zero.
            Button minus = UI.button("−", UI.TONAL, () -> set(q - 1));
            minus.setTextSize(UI.FS * 24); UI.cd(minus, "إنقاص الكمية");
            Button plus = UI.button("+", UI.TONAL, () -> set(q + 1));
            plus.setTextSize(UI.FS * 24); UI.cd(plus, "زيادة الكمية");
            lbl = UI.tvb("", 18, UI.TX); lbl.setGravity(Gravity.CENTER);
            lbl.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
            lbl.setFocusable(true);
            // Width 0 with weight lets the weights share the row: each button gets weight 1 and
            // the label 1.4. The minus button takes a copy of these params, so it has the same 4dp
            // side margins as plus.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.setMargins(UI.dp(4), 0, UI.dp(4), 0);
            row.addView(plus, lp);
            row.addView(lbl, new LinearLayout.LayoutParams(0, -2, 1.4f));
            row.addView(minus, new LinearLayout.LayoutParams(lp));
            // أزرار زيادة سريعة
            LinearLayout fast = UI.hbox(); fast.setWeightSum(4f);
            // Each fast button adds its amount through set, so the cap still applies: at q = 950,
            // pressing +100 gives 1050, which is clamped to 999.
            int[] adds = {5, 10, 25, 100};
            for (int add : adds) {
                // The lambda captures this iteration's add, so each button keeps its own
                // increment.
                Button b = UI.button("+" + add, UI.GHOST, () -> set(q + add));
                b.setMinHeight(UI.dp(44)); b.setMinimumHeight(UI.dp(44));
                UI.cd(b, "زيادة " + add);
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1f);
                fp.setMargins(UI.dp(2), 0, UI.dp(2), 0);
                fast.addView(b, fp);
            }
            LinearLayout wrap = UI.vbox(); wrap.addView(row); UI.add(wrap, fast, 4);
            set(1);
            return wrap;
        }
        /**
         * Clamps to 1..999, so set(0) gives 1, then rewrites the total as unit times q, e.g. unit
         * 12 and q 25 show 300 coins. onChange runs only after the label is updated, and a null
         * callback is skipped.
         */
        void set(int v) { q = Math.max(1, Math.min(999, v));
            lbl.setText("الكمية " + q + "\nالإجمالي " + (unit * q) + " عملة");
            // The spoken description uses a period where the visible text has a line break, so a
            // screen reader announces it as a separate sentence.
            lbl.setContentDescription("الكمية " + q + ". الإجمالي " + (unit * q) + " عملة");
            if (onChange != null) onChange.run(); }
    }

    // صف دواء: المخزون وسعر الشراء والبيع.
    static View drugRow(MainActivity a, Data.Drug d) {
        // The subtitle shows the current stock with the buy and sell prices. The accent is UI.P
        // while stock is above zero and UI.BAD when it is empty. Tapping the row opens the drug's
        // detail screen.
        LinearLayout r = UI.item("💊", d.n,
                "المخزون " + Save.stock(d.id) + " · شراء " + Engine.buyPrice(d) + " · بيع " + Engine.sellPrice(d),
                Save.stock(d.id) > 0 ? UI.P : UI.BAD, () -> a.push(new DrugDetail(d.id)));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 6dp top margin is set here because
        // callers add these rows with plain addView, not UI.add.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = UI.dp(6);
        r.setLayoutParams(lp); return r;
    }

    // ── عرض نتيجة معاملة شراء/بيع ────────────────────────────────────
    static void result(Engine.Tx t) {
        // Only a successful transaction plays the coin sound, vibrates for 30 ms, persists the
        // save and checks achievements. A failure only plays the error sound.
        if (t.ok) { Snd.sfx("coin2"); Snd.vibrate(30); Engine.persist(); }
        else Snd.sfx("error");
        // The message is shown and announced in both cases, with a ✔ or ✖ prefix taken from t.ok.
        UI.toast((t.ok ? "✔ " : "✖ ") + t.msg); UI.announce(t.msg);
        if (t.ok) ScrCase.showAchs(Engine.checkAchievements());
    }

    // ── المتجر: شريط رصيد + الأقسام ──────────────────────────────────
    static class ShopHome extends Screen {
        @Override String title() { return "🛒 المتجر"; }
        @Override void build(LinearLayout host) {
            UI.add(host, UI.tvb("🪙 رصيدك: " + Save.coins() + " عملة", 18, UI.MID), 0);
            UI.add(host, UI.mut("اختر قسماً، ثم اختر المنتج، ثم حدد الكمية التي تريد شراءها أو بيعها."), 4);
            // The count differs per category: the pharmacy counts drugs flagged stock, and every
            // other category counts the shop items whose cat matches its id. The tap likewise
            // opens PharmHome for "pharm" and ShopCat for the rest.
            for (Data.Cat c : Data.shopCats) {
                int count = 0;
                if (c.id.equals("pharm")) { for (Data.Drug d : Data.drugs.values()) if (d.stock) count++; }
                else { for (Data.Item it : Data.shopItems) if (it.cat.equals(c.id)) count++; }
                UI.add(host, UI.item(c.ic, c.n, count + " منتجاً · " + c.d, UI.P,
                        () -> a.push(c.id.equals("pharm") ? new PharmHome() : new ShopCat(c.id))), 8);
            }
            UI.add(host, UI.item("🎒", "حقيبتي", "مستلزماتك وما تملكه", UI.GOOD, () -> a.push(new Bag())), 8);
        }
    }

    // ── قسم عادي من المتجر ───────────────────────────────────────────
    static class ShopCat extends Screen {
        final String cid; ShopCat(String id) { cid = id; }
        /**
         * Linear search over the shop categories by id; it returns null when no category matches.
         * It is called again on each use and not cached.
         */
        Data.Cat cat() { for (Data.Cat c : Data.shopCats) if (c.id.equals(cid)) return c; return null; }
        @Override String title() { return cat().ic + " " + cat().n; }
        @Override void build(LinearLayout host) {
            UI.add(host, UI.tvb("🪙 رصيدك: " + Save.coins() + " عملة", 17, UI.MID), 0);
            UI.add(host, UI.mut(cat().d), 2);
            for (Data.Item it : Data.shopItems) {
                if (!it.cat.equals(cid)) continue;
                // The tag depends on kind. A supply shows the inventory count under the key in
                // eff's "inv". A bundle gets a fixed label. A theme, avatar or title shows
                // "active" when it is the equipped one in its slot, otherwise "owned" or nothing.
                // Any other kind shows owned-with-tick or nothing.
                String tag = it.kind.equals("supply") ? "عندك " + Save.inv(it.eff.optString("inv"))
                        : it.kind.equals("bundle") ? "حزمة"
                        : it.kind.equals("theme") ? (Save.eq("theme").equals(it.id) ? "مفعّل" : (Save.owns(it.id) ? "تملكه" : ""))
                        : it.kind.equals("avatar") ? (Save.eq("avatar").equals(it.id) ? "مفعّلة" : (Save.owns(it.id) ? "تملكها" : ""))
                        : it.kind.equals("title") ? (Save.eq("title").equals(it.id) ? "مفعّل" : (Save.owns(it.id) ? "تملكه" : ""))
                        : (Save.owns(it.id) ? "تملكه ✔" : "");
                // A price of 0 is shown as free, an empty tag adds no separator, and owned items
                // are drawn in the UI.GOOD colour.
                UI.add(host, UI.item(it.ic, it.n, (it.price == 0 ? "مجاني" : it.price + " عملة")
                        + (tag.isEmpty() ? "" : " · " + tag), Save.owns(it.id) ? UI.GOOD : UI.P,
                        () -> a.push(new ItemDetail(it.id))), 8);
            }
        }
    }

    // ── تفاصيل عنصر: شراء/بيع/تفعيل ─────────────────────────────────
    static class ItemDetail extends Screen {
        /**
         * The item is looked up once in the constructor. sp is assigned only for stackable items,
         * and coinsV and ownedV are kept so refreshTop can update them in place.
         */
        final String id; Data.Item it; Stepper sp; TextView coinsV, ownedV;
        ItemDetail(String itemId) { id = itemId; it = Data.itemById.get(itemId); }
        @Override String title() { return it.ic + " " + it.n; }
        /**
         * After the balance and the info card, exactly one action layout is built. A stackable
         * item gets a stepper, a buy button and a sell button if it is sellable. An equip or staff
         * item offers a sale if owned, otherwise a buy or hire of one. An owned cosmetic offers
         * equipping. Anything else offers a single purchase.
         */
        @Override void build(LinearLayout host) {
            coinsV = UI.tvb("🪙 رصيدك: " + Save.coins() + " عملة", 17, UI.MID);
            coinsV.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); UI.add(host, coinsV, 0);
            LinearLayout card = UI.card();
            card.setFocusable(true); card.addView(UI.tvb(it.n, 20, UI.TX));
            card.addView(UI.tv(it.d, 16, UI.TX));
            UI.add(card, UI.tv(Engine.stackable(it) ? "السعر للوحدة: " + it.price + " عملة"
                    : "السعر: " + (it.price == 0 ? "مجاني" : it.price + " عملة"), 15, UI.MID), 6);
            if (Engine.sellable(it)) card.addView(UI.tv("سعر البيع: " + Engine.itemSellPrice(it) + " عملة", 14, UI.MUT));
            // ownedV has to exist before drawOwned is called below, because drawOwned writes into
            // it.
            card.addView(ownedV = UI.tv("", 15, UI.GOOD));
            UI.add(host, card, 8);
            card.setContentDescription(it.n + ". " + it.d + ". السعر " + it.price + " عملة");
            drawOwned();
            if (Engine.stackable(it)) {
                UI.add(host, (sp = new Stepper()).view(it.price, it.n, null), 10);
                // The stackable buttons refresh only the balance and owned lines, so the stepper
                // keeps its quantity. The other branches call a.rerender because ownership changes
                // which buttons should appear.
                UI.add(host, UI.big("🛒 اشترِ", UI.PRIMARY, () -> { result(Engine.buyItem(it, sp.q)); refreshTop(); }), 10);
                if (Engine.sellable(it)) UI.add(host, UI.button("💰 بِع", UI.TONAL, () -> { result(Engine.sellItem(it, sp.q)); refreshTop(); }), 8);
            } else if (it.kind.equals("equip") || it.kind.equals("staff")) {
                if (Save.owns(id)) {
                    UI.add(host, UI.mut("تملك هذا العنصر وتعمل مزاياه تلقائياً في كل الحالات."), 10);
                    // An owned equip or staff item is always sold one at a time.
                    UI.add(host, UI.button("💰 بِع مقابل " + Engine.itemSellPrice(it) + " عملة", UI.DANGER, () -> { result(Engine.sellItem(it, 1)); a.rerender(); }), 8);
                } else UI.add(host, UI.big((it.kind.equals("staff") ? "👥 وظّف بسعر " : "🛒 اشترِ بسعر ") + it.price, UI.PRIMARY, () -> { result(Engine.buyItem(it, 1)); a.rerender(); }), 10);
            } else if (Save.owns(id)) {
                // The slot comes from kind, and any kind other than theme or avatar maps to
                // "title".
                String slot = it.kind.equals("theme") ? "theme" : it.kind.equals("avatar") ? "avatar" : "title";
                // When the item is already equipped, a title shows a deactivate label and the
                // others show "currently active". The click calls Engine.equipCosmetic in every
                // case. A theme change also reapplies the theme and repaints the background before
                // the rerender.
                UI.add(host, UI.big(Save.eq(slot).equals(id) ? (it.kind.equals("title") ? "إلغاء تفعيل اللقب" : "مفعّل حالياً") : "✨ فعّل الآن", UI.GOODB, () -> {
                    Engine.equipCosmetic(it); Engine.persist(); if (it.kind.equals("theme")) { UI.applyTheme(); a.paintBg(); }
                    Snd.sfx("powerup"); UI.announce("تم التطبيق"); a.rerender();
                }), 10);
            } else UI.add(host, UI.big("🛒 اشترِ بسعر " + it.price, UI.PRIMARY, () -> { result(Engine.buyItem(it, 1)); a.rerender(); }), 10);
        }
        void drawOwned() {
            // A supply shows its live inventory count and a bundle shows a fixed note. Every other
            // kind shows whether the item is owned.
            String s = it.kind.equals("supply") ? "لديك الآن: " + Save.inv(it.eff.optString("inv")) + " وحدة"
                    : it.kind.equals("bundle") ? "الحزمة تُضاف مباشرة إلى حقيبتك أو مخزون الصيدلية." : (Save.owns(id) ? "✔ تملكه" : "لا تملكه بعد");
            ownedV.setText(s);
        }
        /**
         * Called after stackable buy or sell so the balance and inventory lines reflect the new
         * save state without rebuilding the screen.
         */
        void refreshTop() { coinsV.setText("🪙 رصيدك: " + Save.coins() + " عملة"); drawOwned(); }
    }

    // ── الحقيبة: المستلزمات والمعدات والطاقم ─────────────────────────
    static class Bag extends Screen {
        @Override String title() { return "🎒 حقيبتي"; }
        /**
         * Draws one inventory row as name × count and turns off its click. A use button is added
         * only when usableId is non-null and the count is above zero. Engine.useSupply returns a
         * message on success; a null result does nothing. On success the screen saves, plays a
         * sound, announces the message, checks achievements and refreshes.
         */
        void line(LinearLayout host, String ic, String name, String invKey, String desc, String usableId) {
            LinearLayout r = UI.item(ic, name + " × " + Save.inv(invKey), desc, UI.P, null);
            r.setClickable(false); UI.add(host, r, 6);
            if (usableId != null && Save.inv(invKey) > 0)
                UI.add(host, UI.button("استخدم الآن: " + name, UI.TONAL, () -> {
                    String m = Engine.useSupply(usableId, null); if (m != null) { Engine.persist(); Snd.sfx("powerup"); UI.toast(m); UI.announce(m); ScrCase.showAchs(Engine.checkAchievements()); refresh(); }
                }), 2);
        }
        @Override void build(LinearLayout host) {
            UI.add(host, UI.tvb("🪙 رصيدك: " + Save.coins() + " عملة", 17, UI.MID), 0);
            UI.add(host, UI.h2("مستلزمات تعمل تلقائياً"), 4);
            // Only the express and xpnow rows pass a usableId, so those are the only rows that can
            // get a use button here.
            line(host, "💡", "تلميحات", "hint", "تُستخدم من زر التلميح داخل الحالة.", null);
            line(host, "⚡", "حقن إنعاش", "revive", "تنقذ مريضاً يوشك على الموت تلقائياً.", null);
            line(host, "🚀", "مضاعف خبرة (حالات)", "xpb", "يضاعف الخبرة في الحالات التالية.", null);
            line(host, "🪙", "مضاعف عملات (حالات)", "coinb", "يضاعف العملات في الحالات التالية.", null);
            line(host, "🛡️", "درع واقية", "shield", "تلغي خطأً علاجياً واحداً.", null);
            line(host, "🔁", "بطاقات إعادة التشخيص", "dxretry", "فرصة ثانية كاملة عند الخطأ في التشخيص.", null);
            line(host, "🎟️", "قسائم فحص مجاني", "freetest", "تلغي تكلفة فحص واحد.", null);
            line(host, "❤️", "أرواح إضافية", "lifeup", "تضيف روحاً في المناوبة اللانهائية القادمة.", null);
            // يُستهلك داخل الحالة
            UI.add(host, UI.h2("مستلزمات تُستخدم داخل الحالة"), 8);
            line(host, "🧯", "مثبّتات الحالة", "stabilizer", "تُستخدم من حقيبة الحالة: تبطئ التدهور للنصف وترفع الاستقرار.", null);
            line(host, "📝", "أوراق استبعاد التشخيص", "elimdx", "تُستخدم من حقيبة الحالة: تستبعد تشخيصاً خاطئاً.", null);
            line(host, "👓", "نظارات الحدس", "insight", "تُستخدم من حقيبة الحالة: تكشف سؤالاً مهماً بإجابته.", null);
            UI.add(host, UI.h2("مستلزمات تُستخدم يدوياً"), 8);
            line(host, "🚚", "شحنات سريعة", "express", "تصل شحنة أدوية فوراً.", "express");
            line(host, "📘", "كتب طبية", "xpnow", "تمنحك 120 خبرة فورية.", "xpnow");
            line(host, "🩹", "حقائب إسعاف", "stabkit", "تُستخدم داخل الحالة من زر الحقيبة.", null);
            line(host, "☕", "قهوة", "coffee", "تُستخدم داخل الحالة من زر الحقيبة.", null);
            // ما تملكه من معدات/طاقم
            UI.add(host, UI.h2("معداتي وطاقمي"), 8);
            int n = 0;
            // Walks the keys of the saved "own" object and skips ids missing from the catalog and
            // items whose cat is neither equip nor staff. n counts the rows drawn, so the empty
            // message appears only when none qualify.
            for (Iterator<String> it = Save.o("own").keys(); it.hasNext(); ) {
                String key = it.next(); Data.Item x = Data.itemById.get(key);
                if (x == null || (!x.cat.equals("equip") && !x.cat.equals("staff"))) continue;
                n++;
                UI.add(host, UI.item(x.ic, x.n, x.d, UI.GOOD, () -> a.push(new ItemDetail(key))), 6);
            }
            if (n == 0) UI.add(host, UI.mut("لا تملك معدات أو طاقماً بعد."), 4);
            UI.add(host, UI.button("🛒 افتح المتجر", UI.PRIMARY, () -> a.push(new ShopHome())), 12);
        }
    }

    // ── الصيدلية: مخزون + شحنات آلية + قائمة أقسام الأدوية ──────────
    static class PharmHome extends Screen {
        LinearLayout results;
        @Override String title() { return "💊 صيدلية المستشفى"; }
        @Override void build(LinearLayout host) {
            UI.add(host, UI.tvb("🪙 رصيدك: " + Save.coins() + " عملة", 17, UI.MID), 0);
            // شريط حالة المخزون والشحن
            LinearLayout bar = UI.card(UI.GOOD); bar.setFocusable(true);
            // Minutes are shown as ms / 60000 + 1, so 90000 ms reads as 2 minutes and 0 ms as 1.
            // The case count is 3 minus the saved "since" value, e.g. since = 1 shows 2 cases.
            long ms = Engine.nextDeliveryMs();
            String nextTx = "إجمالي المخزون: " + Engine.totalStock() + " وحدة من " + Engine.stockedKinds() + " صنفاً.\n"
                    + "الشحنة التالية خلال نحو " + (ms / 60000 + 1) + " دقيقة، أو بعد " + (3 - Save.o("pharm").optInt("since", 0)) + " حالات.";
            bar.addView(UI.tv(nextTx, 15, UI.TX));
            bar.setContentDescription(nextTx); UI.add(host, bar, 6);
            UI.add(host, UI.mut("عند نفاد دواء من المخزون يتم طلبه طارئاً بضعف السعر ويُخصم من رصيدك. اشترِ مسبقاً لتوفر!"), 4);
            // استخدام شحنة سريعة لو كانت عند اللاعب
            if (Save.inv("express") > 0) UI.add(host, UI.button("🚚 استخدم شحنة سريعة (عندك " + Save.inv("express") + ")", UI.PRIMARY, () -> {
                String m = Engine.useSupply("express", null); if (m != null) { Engine.persist(); Snd.sfx("door"); UI.toast(m); UI.announce(m); refresh(); }
            }), 8);
            // بحث بالاسم
            UI.add(host, UI.h2("ابحث عن دواء"), 6);
            EditText q = new EditText(a); q.setHint("اكتب اسم الدواء"); q.setSingleLine();
            q.setTextColor(UI.TX); q.setHintTextColor(UI.MUT); q.setContentDescription("ابحث عن دواء في الصيدلية");
            q.setBackground(UI.rect(UI.CARD2, UI.P, 1.2f, 12)); q.setPadding(UI.dp(12), UI.dp(8), UI.dp(12), UI.dp(8));
            UI.add(host, q, 4);
            results = UI.vbox(); UI.add(host, results, 4);
            // Debounces the search: every edit cancels the pending runnable on the activity
            // handler a.H and posts a new one 350 ms later. Only the last edit in a burst runs
            // search, and it reads the text when it runs.
            q.addTextChangedListener(new TextWatcher() {
                Runnable r;
                @Override public void afterTextChanged(Editable e) {
                    // تأخير البحث حتى يتوقف الكتابة
                    if (r != null) a.H.removeCallbacks(r);
                    r = () -> search(e.toString().trim());
                    a.H.postDelayed(r, 350);
                }
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            // الأقسام
            UI.add(host, UI.h2("أقسام الأدوية"), 6);
            // For each drug category, counts the drugs flagged stock and sums their saved stock.
            // Categories with no stocked drugs are left out.
            for (String cat : Data.drugCats.keySet()) {
                int n = 0, stk = 0;
                for (Data.Drug d : Data.drugs.values()) if (d.cat.equals(cat) && d.stock) { n++; stk += Save.stock(d.id); }
                if (n == 0) continue;
                UI.add(host, UI.item("📂", Data.drugCats.get(cat), n + " صنفاً · المخزون " + stk + " وحدة", UI.P,
                        () -> a.push(new PharmCat(cat))), 6);
            }
            UI.add(host, UI.h2("سجل الشحنات"), 8);
            shipLog(host);
        }
        // سجلّ الشحنات (أحدث 8)
        void shipLog(LinearLayout host) {
            // Shows the first eight entries in the array's order. A missing or empty log shows a
            // placeholder instead.
            JSONArray log = Save.o("pharm").optJSONArray("log");
            if (log == null || log.length() == 0) UI.add(host, UI.mut("لا توجد شحنات بعد."), 0);
            else for (int i = 0; i < Math.min(8, log.length()); i++) {
                TextView tv = UI.tv("🚚 " + log.optString(i), 13, UI.MUT);
                tv.setPadding(0, UI.dp(4), 0, UI.dp(4)); tv.setFocusable(true); UI.add(host, tv, 0);
            }
        }
        /**
         * Clears earlier results first, and an empty term leaves the list empty. Matching is a
         * plain substring test on the drug name, limited to drugs flagged stock.
         */
        void search(String term) {
            results.removeAllViews();
            if (term.isEmpty()) return;
            int n = 0;
            for (Data.Drug d : Data.drugs.values()) {
                if (!d.stock || !d.n.contains(term)) continue;
                // The check runs before a row is added, so at most 30 rows appear: the 31st match
                // raises n to 31 and exits the loop.
                if (n++ >= 30) break;
                results.addView(drugRow(a, d));
            }
            if (n == 0) results.addView(UI.mut("لا توجد نتائج."));
        }
    }

    // ── قسم أدوية ────────────────────────────────────────────────────
    static class PharmCat extends Screen {
        final String cat; PharmCat(String c) { cat = c; }
        @Override String title() { return "📂 " + Data.drugCats.get(cat); }
        @Override void build(LinearLayout host) {
            UI.add(host, UI.tvb("🪙 رصيدك: " + Save.coins() + " عملة", 17, UI.MID), 0);
            // Lists every stocked drug of this category. drugRow already carries its own top
            // margin, so plain addView is enough.
            for (Data.Drug d : Data.drugs.values()) if (d.cat.equals(cat) && d.stock) host.addView(drugRow(a, d));
        }
    }

    // ── تفاصيل دواء: سعر الشراء/البيع وشراء بكميات ───────────────────
    static class DrugDetail extends Screen {
        /**
         * The drug is looked up once by id. coinsV and info are kept so upd can refresh the
         * balance and stock after each transaction.
         */
        final String id; Data.Drug d; Stepper sp; TextView coinsV, info;
        DrugDetail(String drugId) { id = drugId; d = Data.drugs.get(drugId); }
        @Override String title() { return "💊 " + d.n; }
        @Override void build(LinearLayout host) {
            coinsV = UI.tvb("🪙 رصيدك: " + Save.coins() + " عملة", 17, UI.MID);
            coinsV.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); UI.add(host, coinsV, 0);
            LinearLayout card = UI.card();
            card.setFocusable(true); card.addView(UI.tvb(d.n, 20, UI.TX));
            card.addView(UI.tv("القسم: " + Data.drugCats.get(d.cat), 15, UI.MUT));
            info = UI.tv("", 16, UI.GOOD); info.setPadding(0, UI.dp(6), 0, 0); card.addView(info);
            card.addView(UI.tv("سعر الشراء: " + Engine.buyPrice(d) + " · سعر البيع: " + Engine.sellPrice(d) + " عملة للوحدة", 15, UI.MID));
            // Each avoid code becomes a readable name: "preg" maps to pregnancy, other codes use
            // the name from Data.flags, and unknown codes are shown as they are. The names are
            // then joined with an Arabic comma.
            if (!d.avoid.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (String s : d.avoid) names.add(s.equals("preg") ? "الحمل" : (Data.flags.get(s) != null ? Data.flags.get(s).n : s));
                UI.add(card, UI.tv("⚠ يُتجنب عند: " + TextUtils.join("، ", names), 14, UI.BAD), 6);
            }
            UI.add(host, card, 8); drawInfo();
            // The stepper's unit is the buy price, so its running total shows the purchase cost of
            // the chosen quantity.
            UI.add(host, (sp = new Stepper()).view(Engine.buyPrice(d), d.n, null), 10);
            // Buy and sell both use the stepper quantity and then call upd, which refreshes only
            // the balance and stock lines and keeps the chosen quantity.
            UI.add(host, UI.big("🛒 اشترِ للمخزون", UI.PRIMARY, () -> { result(Engine.buyDrug(d, sp.q)); upd(); }), 10);
            UI.add(host, UI.button("💰 بِع من المخزون (" + Engine.sellPrice(d) + " للوحدة)", UI.TONAL, () -> { result(Engine.sellDrug(d, sp.q)); upd(); }), 8);
        }
        void drawInfo() { info.setText("المخزون الحالي: " + Save.stock(id) + " وحدة"); }
        void upd() { coinsV.setText("🪙 رصيدك: " + Save.coins() + " عملة"); drawInfo(); }
    }
}
