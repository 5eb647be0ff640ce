package com.fenvivio.doctorgame;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Sound effects (assets sfx/NAME.wav), looping music (assets music/TRACK.wav), speech and
 * vibration. Every call swallows its own failures: a sound that cannot play never stops the game.
 */
final class Snd {
    static Activity A;
    static SoundPool pool;
    /** name → SoundPool id (0 = could not load). */
    static final Map<String, Integer> ids = new HashMap<>();
    static final Set<Integer> ready = new HashSet<>();
    /** Volume of a play asked for before its sound finished loading. */
    static final Map<Integer, Float> waiting = new HashMap<>();
    static MediaPlayer mp;
    static String track;
    static boolean paused;
    static TextToSpeech tts;
    static boolean ttsOk;
    static String toSay;

    /** Called from every onCreate; the pool and the current music survive a recreated activity. */
    static void init(Activity a) {
        A = a;
        try {
            if (pool != null) return;
            pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            pool.setOnLoadCompleteListener((p, id, status) -> {
                if (status != 0) return;
                ready.add(id);
                Float v = waiting.remove(id);
                if (v != null) p.play(id, v, v, 1, 0, 1f);
            });
        } catch (Throwable ignored) {}
    }

    static void sfx(String name) { sfx(name, 1f); }

    /** يشغّل مؤثراً بمستوى vol × إعداد المؤثرات. Loaded on first use, played once loaded. */
    static void sfx(String name, float vol) {
        try {
            if (pool == null || name == null) return;
            float v = (float) Math.max(0, Math.min(1, vol * Save.set("sfx", 0.8)));
            if (v <= 0) return;
            Integer id = ids.get(name);
            if (id == null) {
                id = 0;
                try (AssetFileDescriptor fd = A.getAssets().openFd("sfx/" + name + ".wav")) {
                    id = pool.load(fd, 1);
                } catch (Throwable ignored) {}
                ids.put(name, id);
            }
            if (id == 0) return;
            if (ready.contains(id)) pool.play(id, v, v, 1, 0, 1f);
            else waiting.put(id, v);
        } catch (Throwable ignored) {}
    }

    /** يشغّل مساراً متكرراً؛ null يُبقي الحالي، ونفس المسار لا يُعاد من أوله. */
    static void music(String name) {
        if (name == null || (name.equals(track) && mp != null)) return;
        try { if (mp != null) mp.release(); } catch (Throwable ignored) {}
        mp = null;
        track = name;
        MediaPlayer m = null;
        try (AssetFileDescriptor fd = A.getAssets().openFd("music/" + name + ".wav")) {
            m = new MediaPlayer();
            m.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            m.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            m.setLooping(true);
            m.prepare();
            mp = m;
            applyMusicVol();
            if (!paused) m.start();
        } catch (Throwable t) {
            // A track that fails is retried on the next call for it.
            mp = null;
            try { if (m != null) m.release(); } catch (Throwable ignored) {}
        }
    }

    /** يعيد تطبيق مستوى الموسيقى من الإعداد (أثناء سحب الشريط). */
    static void applyMusicVol() {
        try {
            float v = (float) Math.max(0, Math.min(1, Save.set("music", 0.4)));
            if (mp != null) mp.setVolume(v, v);
        } catch (Throwable ignored) {}
    }

    static void pause() {
        paused = true;
        try { if (mp != null && mp.isPlaying()) mp.pause(); } catch (Throwable ignored) {}
    }

    static void resume() {
        paused = false;
        try { if (mp != null && !mp.isPlaying()) mp.start(); } catch (Throwable ignored) {}
    }

    /** يقرأ كلام المريض بصوت عالٍ عند تفعيل الإعداد وعدم تشغيل TalkBack. */
    static void speak(String text) {
        try {
            if (text == null || text.isEmpty() || !Save.setb("read") || talkBackOn()) return;
            if (tts == null) {
                // The engine starts on first use; the text waits until it is ready.
                toSay = text;
                tts = new TextToSpeech(A.getApplicationContext(), status -> {
                    try {
                        if (status != TextToSpeech.SUCCESS) return;
                        tts.setLanguage(new Locale("ar"));
                        ttsOk = true;
                        if (toSay != null) tts.speak(toSay, TextToSpeech.QUEUE_FLUSH, null, "say");
                        toSay = null;
                    } catch (Throwable ignored) {}
                });
            } else if (ttsOk) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "say");
            else toSay = text;
        } catch (Throwable ignored) {}
    }

    static void stopSpeak() {
        toSay = null;
        try { if (tts != null && ttsOk) tts.stop(); } catch (Throwable ignored) {}
    }

    /** اهتزاز قصير عند تفعيل الإعداد. */
    static void vibrate(long ms) {
        try {
            if (!Save.setb("vib")) return;
            Vibrator v = (Vibrator) A.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator())
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Throwable ignored) {}
    }

    /** TalkBack (أو قارئ يستكشف باللمس) يعمل. */
    static boolean talkBackOn() {
        try {
            AccessibilityManager am = (AccessibilityManager) A.getSystemService(Context.ACCESSIBILITY_SERVICE);
            return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
        } catch (Throwable t) { return false; }
    }

    static void flatline() { sfx("flatline"); }
    static void wheeze() { sfx("wheeze"); }
    static void charge() { sfx("charge"); }
}
