package com.fenvivio.doctorgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the game in Robolectric and plays the commands of the file given by -Dplay
 * (tap TEXT, type TEXT, back, wait MS, restart, shot FILE; # comments), printing after each one
 * what the screen, a showing dialog and new toasts say. The static helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a 1080×1920 phone; the game's own classes are instrumented, so its System.currentTimeMillis and
// nanoTime follow Robolectric's clock, which `wait` moves
@Config(qualifiers = "w360dp-h640dp-xxhdpi", instrumentedPackages = "com.fenvivio.doctorgame")
public class Play {
    static ActivityController<MainActivity> ctl;
    static int toastsSeen;

    @Test public void play() throws Exception {
        start();
        System.out.print(report());
        String file = System.getProperty("play");
        if (file == null || file.isEmpty()) return;
        for (String line : Files.readAllLines(new File(file).getAbsoluteFile().toPath(), StandardCharsets.UTF_8)) {
            String cmd = line.trim();
            if (cmd.isEmpty() || cmd.startsWith("#")) continue;
            System.out.println("> " + cmd);
            String note = run(cmd);
            if (note != null) System.out.println(note);
            System.out.print(report());
        }
    }

    /** Runs one command; returns a line to print when it did not do what it says, else null. */
    static String run(String cmd) throws Exception {
        String[] p = cmd.split("\\s+", 2);
        String arg = p.length > 1 ? p[1].trim() : "";
        switch (p[0]) {
            case "tap": if (arg.isEmpty() || !tap(arg)) return "!! nothing clickable shows «" + arg + "»"; break;
            case "type": if (!type(arg)) return "!! no text field to type in"; break;
            case "back": back(); break;
            case "wait": if (!arg.matches("\\d+")) return "!! wait needs milliseconds: " + cmd; waitMs(Long.parseLong(arg)); break;
            case "restart": restart(); break;
            case "shot": if (arg.isEmpty()) return "!! shot needs a file name"; shot(new File(arg)); System.out.println("(picture " + arg + ")"); break;
            default: return "!! unknown command: " + cmd;
        }
        idle();
        return null;
    }

    // ── starting, time ──

    /** Builds MainActivity, lets the first start's 3 s v1-import wait pass, runs what is due. */
    static MainActivity start() { toastsSeen = 0; return launch(); }

    static MainActivity launch() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        waitMs(3500);
        return act();
    }

    /** Pauses, stops and destroys the activity, then starts a new one on the same files. */
    static MainActivity restart() {
        ctl.pause().stop().destroy();
        idle();
        return launch();
    }

    static MainActivity act() { return ctl.get(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitMs(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); idle(); }

    // ── what is showing ──

    /** The topmost showing dialog of the current activity, or null. */
    static Dialog dialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            if (d.isShowing() && owner(d.getContext()) == act()) return d;
        }
        return null;
    }

    static Activity owner(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Where a touch lands: the showing dialog (it is modal), else the activity's window. */
    static View front() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : act().getWindow().getDecorView();
    }

    /** Visible texts under v, depth first: TextView text, [EditText text or hint], [description]. */
    static List<String> texts(View v) { List<String> out = new ArrayList<>(); collect(v, out); return out; }

    static List<String> screenTexts() { return texts(act().getWindow().getDecorView()); }

    static List<String> dialogTexts() { Dialog d = dialog(); return d == null ? new ArrayList<>() : texts(d.getWindow().getDecorView()); }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        int before = out.size();
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            CharSequence t = e.getText().length() > 0 ? e.getText() : e.getHint();
            out.add("[" + (t == null ? "" : t.toString().trim()) + "]");
            return;
        }
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString().trim();
            if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "☑ " : "☐ ") + s;
            if (!s.isEmpty()) out.add(s);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
        CharSequence cd = v.getContentDescription();
        if (out.size() == before && cd != null && cd.length() > 0) {
            String s = cd.toString().trim();
            if (v instanceof ProgressBar) s += " " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
            out.add("[" + s + "]");
        }
    }

    /** Toasts shown since the last call. */
    static List<String> newToasts() {
        List<Toast> all = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        List<String> out = new ArrayList<>();
        for (int i = toastsSeen; i < all.size(); i++) out.add(toastText(all.get(i)));
        toastsSeen = all.size();
        return out;
    }

    static String latestToast() {
        List<Toast> all = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        return all.isEmpty() ? null : toastText(all.get(all.size() - 1));
    }

    static String toastText(Toast t) { Object s = ReflectionHelpers.getField(shadowOf(t), "text"); return s == null ? "" : s.toString(); }

    /** The printed block: screen texts, then a showing dialog's, then new toasts. */
    static String report() {
        StringBuilder b = new StringBuilder("== screen ==\n");
        for (String s : screenTexts()) b.append(s).append('\n');
        if (dialog() != null) {
            b.append("== dialog ==\n");
            for (String s : dialogTexts()) b.append(s).append('\n');
        }
        List<String> t = newToasts();
        if (!t.isEmpty()) b.append("== toast ==\n");
        for (String s : t) b.append(s).append('\n');
        if (act().isFinishing()) b.append("(the game has closed)\n");
        return b.toString();
    }

    // ── acting ──

    /** Visible views under v, depth first (a hidden view hides its children). */
    static List<View> views(View v) { List<View> out = new ArrayList<>(); views(v, out); return out; }

    private static void views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /** A first start through Welcome with this name, up to Home's daily-reward dialog. */
    static void welcome(String name) {
        start(); type(name);
        if (!tap("🚀 ابدأ المسيرة!")) throw new AssertionError("no Welcome screen");
        waitMs(600);
    }

    /** Closes reward dialogs (daily login, achievements, rank-up) while one shows. */
    static void dismiss() { while (dialog() != null && (tap("رائع") || tap("ممتاز"))) { } }

    /** Whether a visible text of the screen contains part. */
    static boolean shows(String part) {
        for (String t : screenTexts()) if (t.contains(part)) return true;
        return false;
    }

    /** Taps the first visible view (exact text first, then containing) whose text or description
     *  shows `text`, or its nearest clickable parent. False when nothing enabled and clickable shows it. */
    static boolean tap(String text) {
        for (boolean exact : new boolean[]{true, false})
            for (View v : views(front())) {
                if (!shows(v instanceof TextView ? ((TextView) v).getText() : null, text, exact)
                        && !shows(v.getContentDescription(), text, exact)) continue;
                // A slider takes the touch itself (in its middle: half way).
                while (v != null && !v.isClickable() && !(v instanceof AbsSeekBar)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
                if (v != null && v.isEnabled()) { touch(v); return true; }
            }
        return false;
    }

    /** A finger down and up in the middle of v, as a real tap: touch listeners see it, then the click runs. */
    static void touch(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.dispatchTouchEvent(e); e.recycle();
        }
        idle();
    }

    private static boolean shows(CharSequence s, String text, boolean exact) {
        return s != null && (exact ? s.toString().trim().equals(text) : s.toString().contains(text));
    }

    /** Sets the text of the first visible EditText (in the showing dialog if there is one). */
    static boolean type(String text) {
        for (View v : views(front()))
            if (v instanceof EditText) { v.requestFocus(); ((EditText) v).setText(text); idle(); return true; }
        return false;
    }

    /** The back key: a showing dialog takes it (it closes only if cancelable), else the activity. */
    @SuppressWarnings("deprecation")
    static void back() {
        Dialog d = dialog();
        if (d != null) d.onBackPressed(); else act().onBackPressed();
        idle();
    }

    // ── picture ──

    /** Writes a PNG of the screen, with a showing dialog drawn centred on a dimmed screen. */
    static void shot(File f) throws Exception {
        View root = act().getWindow().getDecorView();
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) { w = 1080; h = 1920; layout(root, w, h, View.MeasureSpec.EXACTLY); }
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(0xFF070B1F);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            if (dv.getWidth() == 0) layout(dv, w * 9 / 10, h * 9 / 10, View.MeasureSpec.AT_MOST);
            c.drawColor(0x99000000);
            c.save();
            c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        File out = f.getAbsoluteFile();
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    private static void layout(View v, int w, int h, int mode) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }
}
