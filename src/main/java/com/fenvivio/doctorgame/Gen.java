package com.fenvivio.doctorgame;

import java.util.Map;

/**
 * Wording for the patient in front of you: texts are written for an adult man and reworded here
 * with the game.json "gm" maps for a woman ("f"), a boy ("c") or a girl ("cf").
 */
final class Gen {
    static boolean fem(Engine.Case c) { return "f".equals(c.sex); }

    /** «المريض» / «المريضة»، أو «الطفل» / «الطفلة» لمن هو دون 12 سنة. */
    static String pt(Engine.Case c) {
        if (Engine.child(c)) return fem(c) ? "الطفلة" : "الطفل";
        return fem(c) ? "المريضة" : "المريض";
    }

    /** The text worded for this patient; an adult man's text is returned as is. */
    static String ui(Engine.Case c, String s) {
        String k = Engine.child(c) ? (fem(c) ? "cf" : "c") : (fem(c) ? "f" : null);
        return k == null ? s : swap(s, Data.gm.get(k));
    }

    /** The patient's own words (a child's are spoken by the parent), worded like {@link #ui}. */
    static String t(Engine.Case c, String s) { return ui(c, s); }

    /** The pregnancy question applies to a woman of 15–49, or to any pregnancy disease. */
    static boolean showPreg(Engine.Case c) {
        return fem(c) && !Engine.child(c) && (c.d.pg || (c.age >= 15 && c.age <= 49));
    }

    static String evP(Engine.Case c, Data.Event e) { return fem(c) && e.pf != null ? e.pf : ui(c, e.p); }

    static String evO(Engine.Case c, Data.Event e, int i) {
        return fem(c) && e.of != null && i < e.of.length ? e.of[i] : ui(c, e.o[i]);
    }

    /**
     * One left-to-right pass: at each position the longest matching key is replaced and the scan
     * goes on after it, so replaced text is never replaced again. A null map leaves s unchanged.
     */
    static String swap(String s, Map<String, String> m) {
        if (s == null || m == null || m.isEmpty()) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            String best = null;
            for (String k : m.keySet())
                if (!k.isEmpty() && s.startsWith(k, i) && (best == null || k.length() > best.length())) best = k;
            if (best == null) b.append(s.charAt(i++));
            else { b.append(m.get(best)); i += best.length(); }
        }
        return b.toString();
    }
}
