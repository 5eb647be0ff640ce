package com.fenvivio.doctorgame;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Base of every screen: a title bar (back button + heading) over a scrolling content column.
 * MainActivity sets a before root() runs.
 */
abstract class Screen {
    MainActivity a;
    boolean showBack = true;
    TextView titleV;
    ScrollView sv;
    LinearLayout col;

    /** شريط العنوان ثم المحتوى القابل للتمرير. */
    View root() {
        LinearLayout root = UI.vbox();
        LinearLayout top = UI.hbox();
        top.setPadding(UI.dp(8), UI.dp(6), UI.dp(8), UI.dp(6));
        top.setBackground(UI.rect(UI.alpha(UI.CARD, 235), 0, 0, 0));
        if (showBack) {
            // In the right-to-left layout the back arrow points right, toward where the user came from.
            Button back = UI.button("→", UI.TONAL, this::onBack);
            back.setMinWidth(UI.dp(48)); back.setMinimumWidth(UI.dp(48));
            UI.cd(back, "رجوع");
            top.addView(back);
        }
        titleV = UI.tvb(title(), 20, UI.P);
        UI.heading(titleV);
        titleV.setFocusable(true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.leftMargin = UI.dp(10); tlp.rightMargin = UI.dp(10);
        top.addView(titleV, tlp);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        sv = new ScrollView(a);
        sv.setFillViewport(true);
        // The field is set before build runs, because some builders (Settings.slider) add to it.
        col = UI.vbox();
        col.setPadding(UI.dp(14), UI.dp(10), UI.dp(14), UI.dp(24));
        sv.addView(col, new LinearLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        build(col);
        return root;
    }

    String title() { return ""; }
    /** مسار الموسيقى لهذه الشاشة؛ null يُبقي الحالي. */
    String music() { return null; }
    void build(LinearLayout col) {}
    void onShow() {}
    void onHide() {}
    void onBack() { a.pop(); }

    /** يعيد بناء محتوى الشاشة في مكانه (بعد شراء أو إجابة). Does nothing before root() ran. */
    void refresh() {
        if (col == null) return;
        if (titleV != null) titleV.setText(title());
        col.removeAllViews();
        build(col);
    }
}
