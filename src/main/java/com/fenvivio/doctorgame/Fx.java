package com.fenvivio.doctorgame;

/** Sound effects around the case's questions and exams. */
final class Fx {

    /** صوت طرح سؤال. */
    static void askPop() { Snd.sfx("ask", 0.6f); }

    /** صوت رد المريض: طفل، أو امرأة، أو رجل. The answer text itself is read by Snd.speak. */
    static void reply(Engine.Case c, String answer) {
        Snd.sfx(Engine.child(c) ? "voice_c" : Gen.fem(c) ? "voice_f" : "voice_m", 0.7f);
    }

    /**
     * Plays the exam's own sound and returns its length in ms plus a short gap, so the
     * stethoscope sound that follows does not overlap it. The lengths match the assets.
     */
    static int exam(Engine.Case c, String examId, String result) {
        String s; int ms;
        switch (examId) {
            case "heart": case "lung": case "abd": s = "steth"; ms = 700; break;  // 0.6 s
            case "general": s = "bp"; ms = 900; break;                         // 0.8 s, the cuff
            default: s = "exam"; ms = 400;                                     // 0.3 s
        }
        Snd.sfx(s, 0.8f);
        return ms;
    }
}
