package com.fenvivio.doctorgame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * What a case lists: the items of its disease and of its differential diseases, so the list holds
 * the right choices and some wrong ones.
 */
final class Elig {
    /** The general exam (first of examOrder) always fits. */
    static boolean examOk(Engine.Case c, String id) {
        return (!Data.examOrder.isEmpty() && id.equals(Data.examOrder.get(0))) || listed(c, id, 0);
    }

    static boolean testOk(Engine.Case c, String id) { return listed(c, id, 1); }

    /** Treatments, supportive and harmful drugs of the diseases, plus the general measures of DEFAULT_OK. */
    static boolean drugOk(Engine.Case c, String id) {
        return Arrays.asList(Data.DEFAULT_OK).contains(id) || listed(c, id, 2);
    }

    /** Listed by the case's disease or one of its differentials ("~name" entries are skipped). */
    static boolean listed(Engine.Case c, String id, int k) {
        List<Data.Dis> ds = new ArrayList<>(); ds.add(c.d);
        for (String x : c.d.dd) { Data.Dis d = Data.disById.get(x); if (d != null) ds.add(d); }
        for (Data.Dis d : ds) if (items(d, k).contains(id) || (k == 2 && d.bad.contains(id))) return true;
        return false;
    }

    /** A disease's exams, tests, or treatment drugs (rx slots and ok). */
    static Collection<String> items(Data.Dis d, int k) {
        if (k == 0) return d.ex.keySet();
        if (k == 1) return d.ts.keySet();
        List<String> l = new ArrayList<>(d.ok); for (List<String> s : d.rx) l.addAll(s); return l;
    }
}
