package com.fenvivio.doctorgame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a case lists: the items of its disease and of its differential diseases, so the list holds
 * the right choices and some wrong ones. Items only female diseases use are hidden for a man or a
 * child.
 */
final class Elig {
    /** Female-only ids per kind (0 exams, 1 tests, 2 drugs), derived once from Data on first use. */
    private static List<Set<String>> femOnly;

    /** The general exam (first of examOrder) always fits. */
    static boolean examOk(Engine.Case c, String id) {
        return allowed(c, id, 0) && ((!Data.examOrder.isEmpty() && id.equals(Data.examOrder.get(0))) || listed(c, id, 0));
    }

    static boolean testOk(Engine.Case c, String id) { return allowed(c, id, 1) && listed(c, id, 1); }

    /** Treatments, supportive and harmful drugs of the diseases, plus the general measures of DEFAULT_OK. */
    static boolean drugOk(Engine.Case c, String id) {
        return allowed(c, id, 2) && (Arrays.asList(Data.DEFAULT_OK).contains(id) || listed(c, id, 2));
    }

    /** False for a female-only item when the patient is a man or a child. */
    private static boolean allowed(Engine.Case c, String id, int k) {
        return (Gen.fem(c) && !Engine.child(c)) || !femOnly().get(k).contains(id);
    }

    /** Listed by the case's disease or one of its differentials ("~name" entries are skipped). */
    private static boolean listed(Engine.Case c, String id, int k) {
        List<Data.Dis> ds = new ArrayList<>(); ds.add(c.d);
        for (String x : c.d.dd) { Data.Dis d = Data.disById.get(x); if (d != null) ds.add(d); }
        for (Data.Dis d : ds) if (items(d, k).contains(id) || (k == 2 && d.bad.contains(id))) return true;
        return false;
    }

    /** A disease's exams, tests, or treatment drugs (rx slots and ok). */
    private static Collection<String> items(Data.Dis d, int k) {
        if (k == 0) return d.ex.keySet();
        if (k == 1) return d.ts.keySet();
        List<String> l = new ArrayList<>(d.ok); for (List<String> s : d.rx) l.addAll(s); return l;
    }

    /** An id is female-only when every disease listing it has sex "f"; drugs of category "ob" too. */
    private static List<Set<String>> femOnly() {
        if (femOnly == null) {
            List<Set<String>> r = new ArrayList<>();
            for (int k = 0; k < 3; k++) {
                Set<String> f = new HashSet<>(), other = new HashSet<>();
                for (Data.Dis d : Data.dis) ("f".equals(d.sex) ? f : other).addAll(items(d, k));
                f.removeAll(other);
                if (k == 2) for (Data.Drug g : Data.drugs.values()) if ("ob".equals(g.cat)) f.add(g.id);
                r.add(f);
            }
            femOnly = r;
        }
        return femOnly;
    }
}
