/*
 * Builds the app's views in code and keeps the shared styling state they read. applyTheme fills
 * the static colour fields, the high-contrast flag and the font scale from the equipped theme item
 * and saved settings; every builder below reads those fields when it creates a view. applyTheme
 * must therefore run before screens are built, because views made earlier keep the colours they
 * were created with. A must be set before any builder or dp is called, since each one uses it as
 * the Context. Interactive builders play a sound, then run the caller's Runnable, and set
 * accessibility roles and descriptions.
 */
package com.fenvivio.doctorgame;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Static-only helper; every member works on the shared fields below rather than on an instance.
 */
final class UI {
    /**
     * Context for every view, dialog and toast built here, and the source of display density in
     * dp; it is null until assigned.
     */
    static MainActivity A;

    // ألوان ديناميكية — تُعاد حسابها من الثيم + وضع التباين
    static int P = 0xFF00E5FF, S = 0xFFFF2D95, BG = 0xFF070B1F;
    /**
     * Surface colours; applyTheme recomputes them from BG, so their values here apply only until
     * it runs.
     */
    static int CARD = 0xFF111A3A, CARD2 = 0xFF18244D;
    static int TX = 0xFFEAF2FF, MUT = 0xFF9FB0D6, GOOD = 0xFF39FF88, BAD = 0xFFFF4D6D, MID = 0xFFFFC933;
    /**
     * High-contrast flag, read at build time by card, styleButton, item and chip to swap tinted
     * strokes for solid white.
     */
    static boolean HC;
    /**
     * Font scale multiplied into every text size set by tv, button and big.
     */
    static float FS = 1f;
    /**
     * Font scale choices, indexed by the saved "fs" setting after it is clamped to 0..3.
     */
    static final float[] FSV = {0.85f, 1f, 1.2f, 1.45f};

    /** يطبّق ألوان الثيم المجهَّز ووضع التباين وحجم الخط. */
    static void applyTheme() {
        // The theme item supplies P, S and BG as colour strings; if the lookup finds nothing, the
        // current colours are kept.
        Data.Item t = Data.itemById.get(Save.eq("theme"));
        if (t != null) {
            try {
                P = Color.parseColor(t.eff.optString("p", "#00e5ff"));
                S = Color.parseColor(t.eff.optString("s", "#ff2d95"));
                BG = Color.parseColor(t.eff.optString("bg", "#070b1f"));
            } catch (Exception ignored) {}
        }
        // CARD and CARD2 are BG with a raised HSV value: CARD is 0.12 brighter and CARD2 is 0.19
        // brighter, each capped at 1, so a very bright background can make them equal.
        float[] hsv = new float[3];
        Color.colorToHSV(BG, hsv);
        hsv[2] = Math.min(1f, hsv[2] + 0.12f);
        CARD = Color.HSVToColor(hsv);
        hsv[2] = Math.min(1f, hsv[2] + 0.07f);
        CARD2 = Color.HSVToColor(hsv);

        // ألوان دلالية افتراضية
        TX = 0xFFEAF2FF; MUT = 0xFF9FB0D6; GOOD = 0xFF39FF88; BAD = 0xFFFF4D6D; MID = 0xFFFFC933;

        // High contrast runs after the derived colours so that it overrides them; it does not
        // change P, S or the semantic colours GOOD, BAD and MID.
        HC = Save.setb("contrast");
        if (HC) {                 // وضع تباين عالٍ
            BG = 0xFF000000;
            CARD = 0xFF000000;
            CARD2 = 0xFF1A1A1A;
            TX = 0xFFFFFFFF;
            MUT = 0xFFFFFFFF;
        }
        // The saved value is truncated to an int and clamped, so 2.7 gives index 2 and scale 1.2f,
        // and -3 gives index 0 and scale 0.85f.
        int fi = (int) Save.set("fs", 1.0);
        FS = FSV[Math.max(0, Math.min(3, fi))];
    }

    /**
     * Converts dp to whole pixels, rounding to nearest; at density 2.0, 14dp becomes (int)(28 +
     * 0.5) = 28 px.
     */
    static int dp(float d) {
        return (int) (d * A.getResources().getDisplayMetrics().density + 0.5f);
    }

    static GradientDrawable rect(int fill, int stroke, float strokeDp, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        // The stroke is drawn only for a positive width and is never thinner than 1 px once
        // converted.
        if (strokeDp > 0) g.setStroke(Math.max(1, dp(strokeDp)), stroke);
        return g;
    }

    static Drawable ripple(Drawable content) {
        // Semi-transparent white ripple over the given drawable; the null mask means the ripple is
        // bounded by the content.
        return new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), content, null);
    }

    static boolean motion() {
        return Save.setb("motion");
    }

    static TextView tv(String s, float sp, int color) {
        TextView t = new TextView(A);
        t.setText(s);
        t.setTextSize(sp * FS);
        t.setTextColor(color);
        t.setLineSpacing(0, 1.15f);
        t.setTextDirection(View.TEXT_DIRECTION_LOCALE); // اتجاه النص حسب لغة الجهاز
        return t;
    }

    static TextView tvb(String s, float sp, int color) {
        TextView t = tv(s, sp, color);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static TextView mut(String s) {
        return tv(s, 14, MUT);
    }

    /** عنوان قسم يُعلَن لقارئ الشاشة كرأس. */
    static TextView h2(String s) {
        TextView t = tvb(s, 18, P);
        t.setPadding(0, dp(14), 0, dp(4));
        heading(t);
        return t;
    }

    /** يجعل العنصر رأساً لقارئات الشاشة. */
    static void heading(View v) {
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });
    }

    /** يضبط الوصف الصوتي للعنصر. */
    static void cd(View v, String desc) {
        v.setContentDescription(desc);
    }

    static LinearLayout vbox() {
        LinearLayout l = new LinearLayout(A);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout hbox() {
        LinearLayout l = new LinearLayout(A);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout card() {
        LinearLayout c = vbox();
        c.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The default card stroke is P at alpha 70, or solid white in high contrast.
        c.setBackground(rect(CARD, HC ? 0xFFFFFFFF : alpha(P, 70), 1f, 16));
        return c;
    }

    static LinearLayout card(int strokeColor) {
        LinearLayout c = vbox();
        c.setPadding(dp(14), dp(12), dp(14), dp(12));
        c.setBackground(rect(CARD, strokeColor, 1.5f, 16));
        return c;
    }

    static void add(ViewGroup parent, View v, int topDp) {
        // Full width (-1 = MATCH_PARENT) and wrapped height (-2 = WRAP_CONTENT), so this fits
        // vertical parents.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(topDp);
        parent.addView(v, lp);
    }

    static void addW(LinearLayout row, View v, float weight, int marginDp) {
        // A width of 0 with a weight lets the row split its free width by weight; the margin goes
        // on both sides.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, weight);
        lp.leftMargin = dp(marginDp);
        lp.rightMargin = dp(marginDp);
        row.addView(v, lp);
    }

    // styles: 0 أساسي, 1 ثانوي, 2 خطر, 3 شبحي, 4 تم/الأفضل
    static final int PRIMARY = 0, TONAL = 1, DANGER = 2, GHOST = 3, GOODB = 4;

    static Button button(String label, int style, Runnable action) {
        Button b = new Button(A);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(16 * FS);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setMinHeight(dp(52));
        b.setMinimumHeight(dp(52));
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        b.setGravity(Gravity.CENTER);
        b.setLineSpacing(0, 1.1f);
        // Removes the platform's press/elevation animation so the flat drawable from styleButton
        // is all that shows.
        b.setStateListAnimator(null);
        styleButton(b, style);
        // The click sound plays even when action is null.
        b.setOnClickListener(v -> { Snd.sfx("click", 0.7f); if (action != null) action.run(); });
        return b;
    }

    static void styleButton(Button b, int style) {
        int fill, ink, stroke;
        // TONAL has no case of its own and takes the default branch; PRIMARY is matched even
        // though it comes after default.
        switch (style) {
            case DANGER: fill = BAD; ink = 0xFF1A0008; stroke = BAD; break;
            case GOODB: fill = GOOD; ink = 0xFF03150B; stroke = GOOD; break;
            case GHOST: fill = 0x00000000; ink = TX; stroke = HC ? 0xFFFFFFFF : alpha(MUT, 120); break;
            default: fill = CARD2; ink = TX; stroke = HC ? 0xFFFFFFFF : alpha(P, 90); break;
            case PRIMARY: fill = P; ink = HC ? 0xFF000000 : 0xFF04101F; stroke = P; break;
        }
        b.setTextColor(ink);
        b.setBackground(ripple(rect(fill, stroke, 1.2f, 14)));
    }

    /** زر كبير بارتفاع أدنى 60dp. */
    static Button big(String label, int style, Runnable action) {
        Button b = button(label, style, action);
        b.setTextSize(18 * FS);
        // Only setMinHeight is raised here; the view's minimum height set in button stays at 52dp.
        b.setMinHeight(dp(60));
        return b;
    }

    /**
     * سطر قائمة/قرار: أيقونة + عنوان + وصف فرعي، كاملة العرض، ويُقرأ كزر واحد.
     * متعدّد الأسطر تلقائياً (الوصف يلتفّ) فلا يُقتطع محتوى.
     */
    static LinearLayout item(String emoji, String title, String sub, int accent, Runnable action) {
        // Builds a clickable row: an optional emoji column, then a weighted text column that
        // wraps. setItemText relies on this child order.
        LinearLayout row = hbox();
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(ripple(rect(CARD, HC ? 0xFFFFFFFF : alpha(accent, 130), 1.2f, 14)));
        row.setClickable(true);
        row.setFocusable(true);
        row.setMinimumHeight(dp(60));

        if (emoji != null && !emoji.isEmpty()) {
            TextView em = tv(emoji, 26, TX);
            em.setGravity(Gravity.CENTER);
            em.setMinWidth(dp(44));
            // Title and subtitle are also hidden from accessibility so the row's combined
            // description is read once instead of per child.
            em.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // الأيقونة زخرف
            row.addView(em);
        }
        LinearLayout text = vbox();
        TextView t1 = tvb(title, 16, TX);
        t1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        text.addView(t1);
        if (sub != null && !sub.isEmpty()) {
            TextView t2 = tv(sub, 13, MUT);
            t2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            text.addView(t2);
        }
        // Weight 1 with width 0 lets the text take the remaining width, so long subtitles wrap
        // instead of being cut off.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.leftMargin = dp(8);
        tlp.rightMargin = dp(8);
        row.addView(text, tlp);

        // العنوان والوصف كصدى واحد؛ والسطر يُعلن كـ Button.
        row.setContentDescription(title + (sub != null && !sub.isEmpty() ? ". " + sub : ""));
        // With a null action the row keeps its ripple and focus but does nothing and plays no
        // sound.
        if (action != null) row.setOnClickListener(v -> { Snd.sfx("select", 0.7f); action.run(); });
        // Reports the row as a Button so screen readers announce it with a button role.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return row;
    }

    /** يحدّث عنواناً ووصفاً داخل سطر item قائم (في آخر طفل فيه)، بلا إعادة بناء القائمة. */
    static void setItemText(LinearLayout row, String title, String sub) {
        // Assumes a row made by item: the text column is always the last child, whether or not an
        // emoji column exists.
        LinearLayout text = (LinearLayout) row.getChildAt(row.getChildCount() - 1);
        ((TextView) text.getChildAt(0)).setText(title);
        // The subtitle view exists only if the row was built with a non-empty sub; otherwise a new
        // sub changes only the spoken description.
        if (text.getChildCount() > 1) ((TextView) text.getChildAt(1)).setText(sub);
        row.setContentDescription(title + (sub != null && !sub.isEmpty() ? ". " + sub : ""));
    }

    /** شريط تقدّم من عمودين متناسبين (بلا طفل بوزن صفري). */
    static View bar(int percent, int fill) {
        LinearLayout l = hbox();
        l.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // زخرف
        // The track is MUT at alpha 60; the right child has no background, so the track shows
        // through there.
        l.setBackground(rect(alpha(MUT, 60), 0, 0, 6));
        percent = Math.max(0, Math.min(100, percent));
        View left = new View(A);
        left.setBackground(rect(fill, 0, 0, 6));
        View right = new View(A);
        // Weights are percent and 100 - percent, floored at 0.001 so neither child has zero
        // weight; 30 gives 30:70, and 0 gives 0.001:100.
        l.addView(left, new LinearLayout.LayoutParams(0, dp(10), Math.max(0.001f, percent)));
        l.addView(right, new LinearLayout.LayoutParams(0, dp(10), Math.max(0.001f, 100 - percent)));
        return l;
    }

    /** «شريحة» قابلة للتبديل — لاختيار قيمة واحدة. */
    static TextView chip(String label, boolean selected, Runnable action) {
        // A selected chip uses dark text on a P fill; an unselected chip uses TX on CARD2 with a
        // faint P stroke.
        TextView t = tvb(label, 14, selected ? 0xFF04101F : TX);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(14), dp(10), dp(14), dp(10));
        t.setMinHeight(dp(44));
        t.setBackground(ripple(rect(selected ? P : CARD2, selected ? P : alpha(P, 80), 1.2f, 22)));
        t.setClickable(true);
        t.setFocusable(true);
        // الحالة المحددة تُنقل صراحة؛ والدور زر لا عنوان.
        t.setContentDescription(label + (selected ? "، محدد" : ""));
        // Like item, reports the chip as a Button so the spoken role matches its clickable
        // behaviour.
        t.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        t.setOnClickListener(v -> { Snd.sfx("select", 0.6f); action.run(); });
        return t;
    }

    /** إشعار عابر يظهر لمدة طويلة. */
    static void toast(String msg) { toast(msg, false); }

    /**
     * Exceptions from showing the toast, such as a null A, are swallowed so callers are not
     * interrupted.
     */
    static void toast(String msg, boolean long_) {
        try {
            Toast.makeText(A, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
    }

    /** يُعلن رسالة لقارئ الشاشة بلا إظهار شيء. */
    static void announce(String msg) {
        // Speaks through the window's decor view; failures are swallowed like in toast.
        try { A.getWindow().getDecorView().announceForAccessibility(msg); }
        catch (Throwable ignored) {}
    }

    /**
     * مربع حوار موحّد بعنوان ومحتوى وأزرار.
     * content = View يوضع داخل ScrollView؛ labels[i] ↔ actions[i].
     * يُعاد الحوار ليتمكن المستدعي من إغلاقه.
     */
    static AlertDialog dialog(String title, View content, String[] labels, Runnable[] actions, boolean cancelable) {
        AlertDialog.Builder b = new AlertDialog.Builder(A, android.R.style.Theme_Material_Dialog_Alert);

        LinearLayout root = vbox();
        root.setPadding(dp(18), dp(14), dp(18), dp(10));
        root.setBackground(rect(CARD, P, 1.5f, 18));

        TextView ttl = tvb(title, 20, P);
        heading(ttl); // عنوان الحوار رأس
        root.addView(ttl);

        if (content != null) {
            ScrollView sc = new ScrollView(A);
            sc.addView(content);
            add(root, sc, 8);
        }

        // Array holder lets the button lambdas reach the dialog, which exists only after create;
        // each press dismisses first, then runs its action.
        final AlertDialog[] holder = new AlertDialog[1];
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // The first label gets the PRIMARY style and the others TONAL; a null actions array or
            // entry just closes the dialog.
            Button btn = button(labels[i], (i == 0) ? PRIMARY : TONAL, () -> {
                if (holder[0] != null) holder[0].dismiss();
                if (actions != null && actions[idx] != null) actions[idx].run();
            });
            add(root, btn, 8);
        }

        b.setView(root);
        b.setCancelable(cancelable);
        AlertDialog d = b.create();
        holder[0] = d;
        // A transparent window background lets root's rounded, stroked rectangle act as the dialog
        // frame.
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        // A failed show is swallowed and the created dialog is still returned, so callers can hold
        // it or dismiss it.
        try { d.show(); } catch (Throwable ignored) {}
        return d;
    }

    static AlertDialog msg(String title, String body, String okLabel, Runnable then) {
        // A dialog with a follow-up action cannot be cancelled, so the only way out is the button
        // that runs it.
        return dialog(title, tv(body, 16, TX), new String[]{okLabel},
                new Runnable[]{then}, then == null);
    }

    static AlertDialog confirm(String title, String body, String yes, String no, Runnable onYes) {
        // The second button has no action, so "no" only dismisses; back or an outside tap also
        // cancel without running onYes.
        return dialog(title, tv(body, 16, TX), new String[]{yes, no},
                new Runnable[]{onYes, null}, true);
    }

    static View label(String s) {
        TextView t = tv(s, 14, MUT);
        t.setPadding(0, dp(6), 0, dp(2));
        return t;
    }

    static int alpha(int color, int a) {
        // Replaces the alpha byte and keeps RGB; alpha(0xFF00E5FF, 70) gives 0x4600E5FF. Callers
        // pass a from 0 to 255.
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
