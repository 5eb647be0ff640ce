package com.fenvivio.doctorgame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/** Host activity: owns a single FrameLayout and swaps screens. Back stack is in-code so the
 *  same screen objects are reused across re-renders. */
public class MainActivity extends Activity {

    /** Optional key-event interceptor; returning true consumes the event. */
    interface KeyHook { boolean onKey(KeyEvent e); }

    FrameLayout host;
    final ArrayList<Screen> stack = new ArrayList<>();
    final Handler H = new Handler(Looper.getMainLooper());
    boolean booted = false;

    KeyHook keyHook;


    /**
     * Startup order: the crash handler goes in first, and the save loads before anything reads
     * settings. Any failure in the try below shows the error screen and returns, so boot never
     * runs.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        UI.A = this;
        // Installed before loading so an uncaught crash anywhere after this still persists and
        // writes crash.txt.
        installCrashHandler();
        // Forces right-to-left layout for the Arabic UI. If this fails, the screens keep the
        // default direction.
        try { getWindow().getDecorView().setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL); } catch (Throwable t) {}
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        host = new FrameLayout(this);
        setContentView(host);

        try {
            Save.init(getFilesDir());
            Data.load(getAssets().open("data/game.json"));
            Engine.ensureStock();
            UI.applyTheme();
            Snd.init(this);
        } catch (Throwable t) { fatal(t); return; }

        paintBg();
        TextView splash = UI.tvb("🩺  أنا طبيب\nجارٍ التحميل…", 24, UI.P);
        splash.setGravity(Gravity.CENTER);
        host.addView(splash, new FrameLayout.LayoutParams(-1,-1));

        // The v1 import is tried only when no save.json or save.bak could be read. boot runs once
        // the import ends or times out.
        if (!Save.existed) migrateV1(new Runnable() { public void run() { boot(); } });
        else boot();
    }

    /** Full-screen vertical gradient backdrop tinted by the theme colours, applied to the host
     *  so it shows behind every screen. */
    void paintBg() {
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ UI.alpha(UI.S,255)==0 ? UI.BG : blend(UI.BG,UI.S,0.16f), UI.BG, blend(UI.BG,UI.P,0.10f) });
        host.setBackground(bg);
    }
    /**
     * Per-channel linear mix. Color.rgb makes the result opaque and the cast truncates. Example:
     * red channels 200 and 100 with t=0.16 give 200*0.84+100*0.16 = 184.
     */
    static int blend(int a, int b, float t) { return Color.rgb((int)(Color.red(a)*(1-t)+Color.red(b)*t), (int)(Color.green(a)*(1-t)+Color.green(b)*t), (int)(Color.blue(a)*(1-t)+Color.blue(b)*t)); }

    /** Crash safety: persist whatever is in memory, drop the stack trace into crash.txt, then
     *  hand back to the previous default handler so the normal crash still happens. */
    void installCrashHandler() {
        // The previous handler is captured before replacing it, so the platform's normal crash
        // handling still runs at the end.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                // Each step has its own try, so a failing persist still writes crash.txt and the
                // chain still runs.
                try { Engine.persist(); } catch (Throwable ig) {}
                try { PrintWriter pw = new PrintWriter(new File(getFilesDir(), "crash.txt"));
                      e.printStackTrace(pw); pw.close(); } catch (Throwable ig) {}
                if (old != null) old.uncaughtException(t, e);
            }
        });
    }
    /** Startup failed: replace the splash with a scrollable error message and stack trace. */
    void fatal(Throwable t) {
        StringWriter sw = new StringWriter(); t.printStackTrace(new PrintWriter(sw));
        TextView msg = UI.tv("حدث خطأ غير متوقع. تقدمك محفوظ.\n\n" + sw.toString(), 12, Color.WHITE);
        msg.setPadding(30,30,30,30);
        // Removes the splash before the error view is added.
        host.removeAllViews();
        ScrollView sc = new ScrollView(this); sc.addView(msg); host.addView(sc);
    }

    // ── One-time import of the v1 localStorage save (failure-proof: any hiccup → fresh save). ──
    void migrateV1(final Runnable done) {
        // finish can be reached from the JS callback, the 3 s timeout or the catch. The flag lets
        // only the first call destroy the WebView and run done, so boot runs once.
        final boolean[] fired = new boolean[]{false};
        final WebView[] holder = new WebView[1];
        final Runnable finish = new Runnable() { public void run() {
            if (fired[0]) return; fired[0]=true;
            try { if (holder[0]!=null) { holder[0].stopLoading(); holder[0].destroy(); } } catch (Throwable ig) {}
            done.run();
        } };
        try {
            WebView wv = new WebView(this);
            holder[0] = wv;
            WebSettings ws = wv.getSettings(); ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
            wv.addJavascriptInterface(new Object() {
                @JavascriptInterface public void put(final String s) {
                    // JavascriptInterface methods run off the UI thread, so the import and finish
                    // are posted back to it, where the timeout runs too.
                    runOnUiThread(new Runnable() { public void run() {
                        if (fired[0]) return;
                        // Null, values of 5 chars or fewer, and the "null" string the page's catch
                        // sends all count as no v1 save.
                        try { if (s != null && s.length() > 5 && !s.equals("null")) { Save.importV1(s); Save.existed = true; } }
                        catch (Throwable t) {}
                        finish.run();
                    } });
                }
            }, "AndroidMig");
            wv.setWebViewClient(new WebViewClient() {
                @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                    try {
                        String u = req.getUrl().toString();
                        // localStorage is per origin, so the page must load under this exact URL
                        // to read the stored key. It is served from memory.
                        if (u.startsWith("https://appassets.androidplatform.net/assets/www/migrate.html"))
                            return new WebResourceResponse("text/html","UTF-8", new ByteArrayInputStream(
                              ("<html><body><script>try{AndroidMig.put(localStorage.getItem('ana_tabeeb_v1'));}catch(e){AndroidMig.put('null');}</script></body></html>").getBytes("UTF-8")));
                    } catch (Throwable t) {}
                    return new WebResourceResponse("text/plain","UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                // every other request gets an empty response — only localStorage is read; no network
            });
            wv.loadUrl("https://appassets.androidplatform.net/assets/www/migrate.html");
            // Fallback if the page never calls back. A late callback is then ignored by the fired
            // flag.
            H.postDelayed(finish, 3000);
        } catch (Throwable t) { finish.run(); }
    }

    void boot() {
        if (booted) return; booted = true;   // hard guard: never route twice
        try {
            UI.applyTheme();
            paintBg();
            // Drops the splash.
            host.removeAllViews();
            // An imported save replaced the stock that onCreate filled.
            Engine.ensureStock();
            Engine.restore();
            Snd.music("heroic");
            stack.clear();
            // firstRun defaults to true and importV1 sets it false, so only fresh installs see
            // Welcome. Welcome is then the only screen on the stack.
            if (Save.setb("firstRun")) push(new ScrHome.Welcome());
            else {
                // Home is always the bottom of the stack; a pending session rides on top so
                // back-from-game lands on Home.
                stack.add(new ScrHome.Home());
                if (Engine.SES != null) resumeSession(false);
                else render(top());
            }
        } catch (Throwable t) { fatal(t); }
    }

    /** Put a pending (restored or mid-run) session-based game on top of the stack and retune the
     *  music for it — the single place that knows how a phase maps to a screen + a track. */
    void resumeSession(boolean music) {
        Engine.Session s = Engine.SES; if (s==null) return;
        // Unknown phases fall through to the case screen.
        Screen scr = s.phase.equals("result") ? new ScrCase.Result()
                   : s.phase.equals("levelEnd") ? new ScrCase.LevelEndScreen(null)
                   : s.phase.equals("dailyEnd") ? new ScrCase.DailyEnd()
                   : new ScrCase.CaseScreen();
        // Career boss levels take precedence. Otherwise odd levels get "pursuit" and even ones
        // "run", e.g. level 3 → pursuit, level 4 → run.
        String tr = s.mode.equals("endless") ? "volatile"
                  : s.mode.equals("daily")   ? "run"
                  : (s.mode.equals("career") && Engine.bossLevel(s.level)) ? "impact"
                  : (s.level % 2 == 1)       ? "pursuit" : "run";
        Snd.music(tr);
        push(scr);
    }

    Screen top() { return stack.isEmpty()? null : stack.get(stack.size()-1); }

    void push(Screen s) { s.a=this; stack.add(s); render(s); }
    void replace(Screen s) { s.a=this; if (!stack.isEmpty()) stack.remove(stack.size()-1); stack.add(s); render(s); }
    /**
     * The bottom screen is never popped. Back on it is left to the screen's own onBack.
     */
    void pop() { if (stack.size()<=1) return; Screen old=stack.remove(stack.size()-1); old.onHide(); render(top()); }
    /**
     * Every screen gets onHide before the stack is rebuilt with a fresh Home.
     */
    void home() { for (Screen s: stack) s.onHide(); stack.clear(); Screen h=new ScrHome.Home(); h.a=this; stack.add(h); Snd.music("heroic"); render(h); }
    void rerender() { Screen t=top(); if (t!=null) render(t); }
    /**
     * Stops at the bottom screen even when no screen matches cls. Removed screens do not get
     * onHide.
     */
    void popTo(Class<?> cls) { while (stack.size()>1 && !cls.isInstance(top())) { stack.remove(stack.size()-1); } render(top()); }

    void render(Screen s) {
        if (s==null) return;
        // Set here too because boot adds Home to the stack directly without push.
        s.a=this;
        View v;
        try { v = s.root(); } catch (Throwable t) {
            // One broken screen must never strand the player: white text, a readable reason,
            // and a route home.
            StringWriter sw = new StringWriter(); t.printStackTrace(new PrintWriter(sw));
            LinearLayout eb = UI.vbox(); eb.setPadding(30,30,30,30);
            eb.addView(UI.tv("حدث خطأ في هذه الشاشة. تقدمك محفوظ.\n"+sw, 12, Color.WHITE));
            eb.addView(UI.button("العودة للرئيسية", UI.PRIMARY, new Runnable() { public void run(){ home(); } }));
            ScrollView esc = new ScrollView(this); esc.addView(eb); v = esc; }
        host.removeAllViews();
        host.addView(v, new FrameLayout.LayoutParams(-1,-1));
        if (UI.motion()) { v.setAlpha(0f); v.animate().alpha(1f).setDuration(180).start(); }
        // A null track keeps whatever music is already playing.
        String m = s.music(); if (m!=null) Snd.music(m);
        s.onShow();
        // With TalkBack on, move accessibility focus to the screen's heading.
        // Deferred so the layout is attached first.
        if (Snd.talkBackOn() && s.titleV != null) {
            final View t = s.titleV;
            // The 450 ms delay lets the new view attach and lay out before focus moves.
            H.postDelayed(new Runnable() { public void run(){ try { t.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null); } catch (Throwable ig) {} } }, 450);
        }
    }

    /**
     * With an empty stack the default back behaviour applies.
     */
    @Override public void onBackPressed() { Screen t=top(); if (t!=null) t.onBack(); else super.onBackPressed(); }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // An installed key hook gets the first look at every key event.
        KeyHook kh = keyHook;
        if (kh != null && kh.onKey(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    // ── Lifecycle: save on pause/stop/destroy, let Home re-check on resume. ──
    @Override protected void onPause() { super.onPause(); try { Engine.persist(); } catch (Throwable t) {} Snd.pause(); Snd.stopSpeak(); }
    @Override protected void onStop() { super.onStop(); try { Engine.persist(); } catch (Throwable t) {} }
    @Override protected void onResume() { super.onResume(); Snd.resume();
        // Only after boot, so a resume during migration or the splash touches no screen.
        if (booted && top() instanceof ScrHome.Home) ((ScrHome.Home)top()).onResumeCheck(); }
    /**
     * Persists before the framework saves its own state.
     */
    @Override protected void onSaveInstanceState(Bundle out) { try { Engine.persist(); } catch (Throwable t) {} super.onSaveInstanceState(out); }
    @Override protected void onDestroy() { try { Engine.persist(); } catch (Throwable t) {} super.onDestroy(); }
}
