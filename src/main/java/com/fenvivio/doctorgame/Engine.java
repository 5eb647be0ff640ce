/*
 * Runs the game rules: builds shifts of generated patients, applies each player action to the
 * current patient's time, stability and findings, then scores and rewards finished cases and keeps
 * career stars, rank, pharmacy stock, shop items and achievements. The running shift lives in the
 * static SES: a start method creates it through newSession, case actions change its Case objects,
 * finishCase and finishLevel close it, and persist copies it into Save under "ses" so restore can
 * rebuild it after a restart. Lasting player state (coins, XP, stock, inventory, stats) goes
 * through Save, and fixed content comes from Data. The start methods, nextCase, finishCase and
 * finishLevel end with persist; single case actions do not, so their effects reach the save only
 * at the next of those calls or another save.
 */
package com.fenvivio.doctorgame;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game rules: shifts (sessions) of patients (cases), every action on a patient, scoring,
 * rewards, progress and the economy. State lives in Save; the running shift in SES, written into
 * the save under "ses" by persist.
 */
final class Engine {

    // ════════════════ utilities ════════════════
    static final Random R = new Random();

    /** Inclusive on both ends. */
    static int ri(int lo, int hi) { return lo + R.nextInt(hi - lo + 1); }
    /**
     * The list must not be empty, since nextInt(0) throws; it draws from the shared R, so results
     * are not reproducible.
     */
    static <T> T pick(List<T> l) { return l.get(R.nextInt(l.size())); }
    /** A shuffled copy; the list passed in keeps its order. */
    static <T> List<T> shuffle(List<T> l) { List<T> c = new ArrayList<>(l); Collections.shuffle(c, R); return c; }
    /**
     * Expects lo <= hi; for example clamp(105, 0, 100) gives 100 and clamp(-3, 0, 100) gives 0,
     * which is how stability is kept in 0..100.
     */
    static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * SimpleDateFormat uses the default time zone, so day strings, the daily seed and the streak
     * checks follow the device's local calendar.
     */
    static String day(long ms) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms)); }
    static String today() { return day(System.currentTimeMillis()); }
    /**
     * Twenty-four hours before now; compared with the stored lastDaily and lastLogin strings to
     * decide whether a streak continues.
     */
    static String yesterday() { return day(System.currentTimeMillis() - 86400000L); }

    // ════════════════ the shift ════════════════
    static Session SES;

    /**
     * One shift. mode is "career", "endless", "daily" or "practice" as set by the start methods;
     * idx points into cases, and results grows by one entry for each finished case.
     */
    static class Session {
        /**
         * phase starts at "case", becomes "result" in finishCase and "levelEnd" in finishLevel;
         * nextCase resets phase, tab, rxCat, dispPick, allQ and pending together.
         */
        String mode, world, phase = "case", tab = "hist", rxCat, dispPick;
        /**
         * wave counts finished endless cases and lives the endless misses left; avg is the rounded
         * mean of all result totals; diff holds the practice difficulty.
         */
        int level, idx, wave, lives, avg, diff;
        boolean allQ;
        List<Case> cases = new ArrayList<>();
        List<Res> results = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        /**
         * Throws once idx has passed the last case; isLast tells callers whether another case
         * follows.
         */
        Case cur() { return cases.get(idx); }
    }

    /**
     * One patient: the disease d, a generated identity and vitals, and the record of every action,
     * which score and nextHint read.
     */
    static class Case {
        /**
         * A boss patient starts 10 stability lower, decays 1.2 times faster and earns double coins
         * and XP.
         */
        Data.Dis d; String name, sex, arrival; int age; boolean boss;
        /**
         * stab stays in 0..100 through clamp; time sums the minutes of actions; cost sums the
         * coins paid for tests.
         */
        double stab; int time, cost;
        /**
         * Insertion order keeps the VITALS order for display and in the saved JSON.
         */
        Map<String, Double> vit = new LinkedHashMap<>();
        /**
         * asked holds keys of the form "s_" plus a symptom id, "hx" plus an index into d.hx, and
         * "g_" plus a general question id; elim holds diagnosis option texts removed by the elimdx
         * supply.
         */
        Set<String> asked = new LinkedHashSet<>(), examed = new LinkedHashSet<>(), tested = new LinkedHashSet<>(),
                given = new LinkedHashSet<>(), elim = new LinkedHashSet<>();
        /**
         * Shuffled in newCase; histShown and askHxItem index into this list, not into d.hx.
         */
        List<HxItem> hxItems = new ArrayList<>();
        /**
         * The right diagnosis plus at most three differentials, shuffled.
         */
        List<Opt> dxOptions = new ArrayList<>();
        /**
         * dxOk stays null until a diagnosis is tried; score gives the full 30 only when it was
         * right on the first try or retryUsed is set.
         */
        int dxTries; Boolean dxOk; String dx; boolean retryUsed;
        List<RxLog> rxLog = new ArrayList<>();
        /** rx slot index → the drug that filled it. */
        Map<Integer, String> slotDone = new HashMap<>();
        /**
         * harm gets drugs of kind 2 or 4 that no shield blocked, unneeded those of kind 3; score
         * deducts 10 and 3 points for each entry.
         */
        List<String> harm = new ArrayList<>(), unneeded = new ArrayList<>();
        /**
         * Counts tests the disease has no result for; each one takes a point off the work score.
         */
        int irrelevantTests;
        /**
         * flag is a key of Data.flags; event is one of d.ev; eventResult stays null until
         * resolveEvent.
         */
        String flag; boolean preg; String event; boolean eventDone; Boolean eventResult;
        /**
         * finished is set by finishCase, dead by checkDeath, dispOk records whether the chosen
         * disposition was right.
         */
        boolean finished, dead; String disp; boolean dispOk;
        /**
         * freeHints starts from the "freeHint" bonus and grows with the coffee supply; actions is
         * raised by spend and resolveEvent and gates eventDue at 3.
         */
        int freeHints, hintsUsed, actions; boolean warned;
        /** A stabilizer was used: decay runs at half speed. */
        boolean slow;
        /**
         * A vital that was never set reads as 0.
         */
        double v(String k) { Double x = vit.get(k); return x == null ? 0 : x; }
    }

    /** A history question: i indexes d.hx, or is -1 for a question of another disease (own q, a). */
    static class HxItem { int i = -1; String q, a; boolean done; }
    /**
     * id is null for a differential entry starting with "~", which names no disease in Data.
     */
    static class Opt { String t, id; boolean ok; }
    static class RxLog { String k, t; }
    /**
     * denied with need set when coins are short; free when a voucher paid; paid holds the coins
     * taken; harmful when the test is avoided in pregnancy.
     */
    static class TestRes { boolean denied, harmful, free; int need, paid; String text; }
    /**
     * kind takes the codes documented on giveDrug; shielded when a shield item blocked the harm;
     * emergency when the drug was bought at the emergency price.
     */
    static class RxRes { int kind; String msg; boolean shielded, emergency; }
    /**
     * go names the tab the hint points to; cat is the drug category, set only for treatment hints.
     */
    static class Hint { String t, go, cat; }
    /**
     * Maximums: dx 30, tr 30, disp 10, wk 15, st 15, so total reaches at most 100.
     */
    static class Score { int total; double dx, tr, disp, wk, st; }
    static class Rw { int coins, xp; }
    /**
     * rankUp is the new rank index or -1; delivery holds any delivery lines triggered by this
     * case.
     */
    static class Res { Case c; Score sc = new Score(); Rw rw = new Rw(); int rankUp = -1; List<String> delivery = new ArrayList<>(); }
    static class LevelEnd { int avg, stars; List<String> msgs = new ArrayList<>(); }

    /**
     * Fixed display order of the five disposition keys, which are also the keys of DISP_NAMES and
     * DISP_ICONS.
     */
    static final String[] DISP_ORDER = {"home", "clinic", "ward", "icu", "or"};
    static final Map<String, String> DISP_NAMES = new HashMap<>(), DISP_ICONS = new HashMap<>();
    static {
        // Each row is key, display name, icon; the loop below splits them into the two maps.
        String[][] d = {{"home", "الخروج إلى المنزل", "🏠"}, {"clinic", "متابعة في العيادة الخارجية", "🩺"},
            {"ward", "التنويم في القسم", "🛏️"}, {"icu", "العناية المركزة", "🏥"}, {"or", "غرفة العمليات", "🔪"}};
        for (String[] x : d) { DISP_NAMES.put(x[0], x[1]); DISP_ICONS.put(x[0], x[2]); }
    }

    // ── starting a shift ──
    static Session newSession(String mode) {
        // Replaces SES at once, so any running shift is dropped from memory; the save keeps the
        // old one until the next persist.
        Session s = new Session(); s.mode = mode; SES = s; return s;
    }

    static void startLevel(String w, int level) {
        Session s = newSession("career"); s.world = w; s.level = level;
        // The ward's full disease list; easy below may narrow it.
        List<Data.Dis> pool = Data.disOf(w);
        // Early levels keep to the easier diseases of the ward when there are any.
        List<Data.Dis> easy = new ArrayList<>();
        // Integer division raises the difficulty limit by one every three levels: level 1 allows d
        // <= 1, level 2 allows 2, level 5 allows 3, level 8 allows 4.
        for (Data.Dis d : pool) if (d.d <= 1 + (level + 1) / 3) easy.add(d);
        if (!easy.isEmpty()) pool = easy;
        // Trap level: 0 for levels up to 1, 1 for levels 2 to 9, 2 from level 10.
        int n = levelPatients(level), trap = level <= 1 ? 0 : level < 10 ? 1 : 2;
        // i % size repeats the shuffled pool when it is shorter than n: with diseases A, B and
        // four patients the order is A, B, A, B.
        List<Data.Dis> order = shuffle(pool);
        for (int i = 0; i < n; i++) {
            // Only the last patient of a level divisible by 5 is a boss.
            boolean boss = bossLevel(level) && i == n - 1;
            Data.Dis d = order.get(i % order.size());
            // The boss is the hardest disease of the ward.
            if (boss) for (Data.Dis x : Data.disOf(w)) if (x.d > d.d) d = x;
            // A boss always gets trap level 2, whatever the level's own trap value.
            s.cases.add(newCase(d, boss ? 2 : trap, boss, R));
        }
        persist();
    }

    static void startEndless() {
        Session s = newSession("endless");
        // Every stored "lifeup" item is used up at the start: two of them give 5 lives and leave
        // none in the inventory.
        s.lives = 3 + Save.inv("lifeup"); Save.addInv("lifeup", -Save.inv("lifeup"));
        // Only the first patient is made here; nextCase appends each following one.
        s.cases.add(newCase(pick(Data.dis), 1, false, R));
        persist();
    }

    /** Five cases fixed for the day (seeded by the date), from different wards, harder each. */
    static void startDaily() {
        Session s = newSession("daily");
        // The seed is the hash of today's date string, so the same date and the same Data lists
        // give the same five patients, names, ages and traps on each run.
        Random rd = new Random(today().hashCode());
        // Wards repeat when there are fewer than five, since i % ws.size() wraps around.
        List<Data.World> ws = new ArrayList<>(Data.worlds); Collections.shuffle(ws, rd);
        List<Data.Dis> ds = new ArrayList<>();
        for (int i = 0; i < 5; i++) { List<Data.Dis> p = Data.disOf(ws.get(i % ws.size()).id); ds.add(p.get(rd.nextInt(p.size()))); }
        // Sorting by difficulty puts the hardest disease last, where the trap table is strongest.
        Collections.sort(ds, (x, y) -> x.d - y.d);
        // Trap level by position: the first two patients have none, the last has trap level 2.
        int[] trap = {0, 0, 1, 1, 2};
        for (int i = 0; i < 5; i++) s.cases.add(newCase(ds.get(i), trap[i], false, rd));
        persist();
    }

    /** One case of the given disease; diff 0 has no traps, 2 always has an allergy/chronic flag and pregnancy when it can apply. */
    static void startPractice(String disId, int diff) {
        // disId must name a disease in Data.disById; its ward becomes the session's world.
        Session s = newSession("practice"); Data.Dis d = Data.disById.get(disId);
        s.world = d.w; s.diff = diff;
        s.cases.add(newCase(d, diff, false, R));
        persist();
    }

    static void nextCase() {
        Session s = SES;
        // The endless case is appended before idx moves, so cur() lands on it; trap level rises
        // from 1 to 2 from the fifth wave on.
        if (s.mode.equals("endless")) s.cases.add(newCase(pick(Data.dis), s.wave < 5 ? 1 : 2, false, R));
        s.idx++; s.phase = "case"; s.tab = "hist"; s.rxCat = null; s.dispPick = null; s.allQ = false; s.pending.clear();
        persist();
    }
    /**
     * True on the last case; endless mode appends in nextCase, so this reflects the list as it
     * stands.
     */
    static boolean isLast() { return SES.idx >= SES.cases.size() - 1; }
    static boolean practice() { return SES != null && SES.mode.equals("practice"); }
    /**
     * Reads SES without a null check, so a shift must be running.
     */
    static int practiceDiff() { return SES.diff; }

    // ── making a patient ──
    static final String[] VITALS = {"t", "hr", "sys", "dia", "rr", "spo2", "bg"};

    /** Normal range of a vital sign for the age, used when the disease leaves it unset. */
    static double[] normal(String k, int age) {
        // The same age-12 limit as child() and vitalState.
        boolean ch = age < 12;
        switch (k) {
            case "t": return new double[]{36.5, 37.2};
            case "hr": return ch ? new double[]{85, 120} : new double[]{68, 92};
            case "sys": return ch ? new double[]{95, 110} : new double[]{110, 130};
            case "dia": return ch ? new double[]{55, 70} : new double[]{70, 85};
            case "rr": return ch ? new double[]{20, 28} : new double[]{13, 18};
            case "spo2": return new double[]{97, 99};
            // Reached for "bg", the only other key in VITALS.
            default: return new double[]{80, 120};
        }
    }

    /**
     * Every random choice draws from rd in a fixed order, so a seeded generator, as in startDaily,
     * repeats the same patient; stability still also depends on the player's bonuses and upgrades
     * in Save.
     */
    static Case newCase(Data.Dis d, int trap, boolean boss, Random rd) {
        Case c = new Case(); c.d = d; c.boss = boss;
        // A disease with a fixed sex uses it; otherwise a coin flip.
        c.sex = d.sex != null ? d.sex : (rd.nextBoolean() ? "f" : "m");
        boolean f = c.sex.equals("f");
        // Age is uniform in ageLo..ageHi inclusive; Math.max keeps nextInt valid when the range is
        // empty, giving ageLo.
        c.age = d.ageLo + rd.nextInt(Math.max(1, d.ageHi - d.ageLo + 1));
        c.name = (f ? Data.namesF : Data.namesM).get(rd.nextInt((f ? Data.namesF : Data.namesM).size()))
                + " " + Data.family.get(rd.nextInt(Data.family.size()));
        // An arrival entry holds two forms: index 1 is used for a female patient, index 0 for a
        // male.
        String[] ar = Data.arrivals.get(rd.nextInt(Data.arrivals.size())); c.arrival = f ? ar[1] : ar[0];
        for (String k : VITALS) {
            double[] r = d.v.containsKey(k) ? d.v.get(k) : normal(k, c.age);
            // Uniform in the disease range, or in the age norm when unset; temperature keeps one
            // decimal (38.46 becomes 38.5) and the others are whole numbers.
            double x = r[0] + rd.nextDouble() * (r[1] - r[0]);
            c.vit.put(k, k.equals("t") ? Math.round(x * 10) / 10.0 : Math.round(x));
        }
        // Starting stability: with urgency 2 and a roll of 8 it is 95 - 24 + 8 - 5 = 74 before
        // bonuses, 64 for a boss; the result is held to 20..100.
        c.stab = clamp(95 - 12 * d.u + rd.nextInt(11) - 5 + Save.bonus("stab") + 3 * Save.up("er") - (boss ? 10 : 0), 20, 100);
        // The bonus is cast, so any fraction is dropped.
        c.freeHints = (int) Save.bonus("freeHint");
        // Traps: an allergy or chronic illness that some treatment must avoid, pregnancy, an event.
        if (trap > 0 && (trap == 2 || rd.nextDouble() < 0.35)) c.flag = pickFlag(c, rd);
        // Only a female patient can be pregnant: always when the disease sets pg, otherwise only
        // with traps, when Gen.showPreg allows it, and then at trap level 2 or a 20% chance.
        c.preg = f && (d.pg || (trap > 0 && Gen.showPreg(c) && (trap == 2 || rd.nextDouble() < 0.2)));
        // An emergency event is taken from the disease's list under the same trap rules, with a
        // 50% chance at level 1.
        if (trap > 0 && !d.ev.isEmpty() && (trap == 2 || rd.nextDouble() < 0.5)) c.event = d.ev.get(rd.nextInt(d.ev.size()));
        // History: the disease's own questions and two of another disease of the ward, answered no.
        for (int i = 0; i < d.hx.size(); i++) { HxItem h = new HxItem(); h.i = i; c.hxItems.add(h); }
        List<String[]> other = new ArrayList<>();
        // Questions of other diseases in the same ward, skipping any whose text matches one of
        // this disease's questions.
        for (Data.Dis o : Data.disOf(d.w)) if (o != d) for (String[] q : o.hx) if (!hasQ(d, q[0])) other.add(q);
        Collections.shuffle(other, rd);
        // At most two of them, each answered with the same fixed denial.
        for (int i = 0; i < Math.min(2, other.size()); i++) { HxItem h = new HxItem(); h.q = other.get(i)[0]; h.a = "لا، لم ألاحظ ذلك."; c.hxItems.add(h); }
        // Shuffling mixes own and foreign questions so their position gives nothing away.
        Collections.shuffle(c.hxItems, rd);
        // The right answer goes in first; the shuffle below hides its place.
        Opt ok = new Opt(); ok.t = d.n; ok.id = d.id; ok.ok = true; c.dxOptions.add(ok);
        for (String k : d.dd) {
            // At most four options, and a differential whose display name equals the disease name
            // is skipped; continue keeps scanning but adds nothing once four are in.
            if (c.dxOptions.size() >= 4 || Data.ddName(k).equals(d.n)) continue;
            // A "~" entry still appears as an option but has a null id.
            Opt o = new Opt(); o.t = Data.ddName(k); o.id = k.startsWith("~") ? null : k; c.dxOptions.add(o);
        }
        Collections.shuffle(c.dxOptions, rd);
        return c;
    }

    /**
     * Matches on the exact question text.
     */
    static boolean hasQ(Data.Dis d, String q) { for (String[] x : d.hx) if (x[0].equals(q)) return true; return false; }

    /** A flag that some drug of the treatment avoids, so that it is a real trap. */
    static String pickFlag(Case c, Random rd) {
        // trap collects the flags that some rx drug avoids; a flag is added once even when several
        // drugs avoid it.
        List<String> all = new ArrayList<>(), trap = new ArrayList<>();
        // Iterating the keys sorted makes the pick depend only on rd, not on map order, which
        // keeps the daily seed repeatable.
        for (String id : new TreeSet<>(Data.flags.keySet())) {
            all.add(id);
            for (List<String> slot : c.d.rx) for (String dr : slot) if (Data.avoids(dr, id) && !trap.contains(id)) trap.add(id);
        }
        // With no avoiding drug any flag may be chosen; null comes back only when Data.flags is
        // empty.
        List<String> l = trap.isEmpty() ? all : trap;
        return l.isEmpty() ? null : l.get(rd.nextInt(l.size()));
    }

    // ════════════════ case actions ════════════════
    /** Under 12: a parent answers for the patient. */
    static boolean child(Case c) { return c.age < 12; }

    static String headline(Case c) {
        boolean f = Gen.fem(c);
        // The icon depends on child age and Gen.fem; a boss gets an extra mark after the age.
        return (child(c) ? (f ? "👧 " : "👦 ") : (f ? "👩 " : "👨 ")) + c.name + " · " + c.age + " سنة" + (c.boss ? " 🐉" : "");
    }
    static String cc(Case c) { return Gen.t(c, c.d.cc); }

    /** "hi", "lo" or "" against the normal limits for the age. */
    static String vitalState(String k, double v, int age) {
        // These limits are wider than the ranges in normal(), so a vital left at its age norm
        // never shows as high or low: adult heart rate 68..92 lies inside 60..100.
        boolean ch = age < 12;
        double lo, hi;
        switch (k) {
            case "t": lo = 36; hi = 37.5; break;
            case "hr": lo = ch ? 70 : 60; hi = ch ? 140 : 100; break;
            case "sys": lo = ch ? 80 : 90; hi = ch ? 120 : 140; break;
            case "dia": lo = ch ? 50 : 60; hi = ch ? 80 : 90; break;
            case "rr": lo = ch ? 15 : 10; hi = ch ? 30 : 20; break;
            case "spo2": lo = 94; hi = 101; break;
            case "bg": lo = 70; hi = 180; break;
            default: return "";
        }
        // A value exactly on a limit counts as normal.
        return v > hi ? "hi" : v < lo ? "lo" : "";
    }

    /** Questions shown before «عرض كل الأسئلة»: the disease's symptoms and two others, the key history
     *  questions and those of other diseases, allergy, chronic illness and pregnancy. */
    static Set<String> histShown(Case c) {
        // Keys: "s_" for symptoms, "h" plus an index into c.hxItems for history items, "g_" for
        // general questions.
        Set<String> s = new LinkedHashSet<>();
        int extra = 0;
        // All the disease's own symptoms show, plus the first two other symptoms in symOrder.
        for (String k : Data.symOrder) {
            if (c.d.sym.containsKey(k)) s.add("s_" + k);
            else if (extra < 2) { s.add("s_" + k); extra++; }
        }
        // A foreign question (i < 0) is always shown; an own question only when d.hxKey marks it
        // as key.
        for (int i = 0; i < c.hxItems.size(); i++) { HxItem h = c.hxItems.get(i); if (h.i < 0 || c.d.hxKey.get(h.i)) s.add("h" + i); }
        s.add("g_allergy"); s.add("g_chronic"); s.add("g_preg");
        return s;
    }

    /** Passes time: the patient's stability falls with the minutes, faster for urgent diseases. */
    static void spend(Case c, int min) {
        // Every timed action counts here, which is what eventDue reads.
        c.time += min; c.actions++;
        // Stability loss per minute by urgency 0..3; a higher urgency uses the last rate.
        double[] rate = {0.15, 0.3, 0.55, 0.9};
        // The emergency skill slows the critical patients (urgency 2 and 3).
        double slow = Math.max(0.3, 1 - Save.bonus("decay") - (c.d.u >= 2 ? 0.1 * Save.skill("er") : 0) - 0.08 * Save.up("nurse"));
        // Urgency 2, five minutes, no reductions: 5 × 0.55 = 2.75 points lost, 3.3 for a boss,
        // half that with a stabilizer.
        c.stab = clamp(c.stab - min * rate[Math.min(3, c.d.u)] * slow * (c.slow ? 0.5 : 1) * (c.boss ? 1.2 : 1), 0, 100);
    }

    /** Minutes an action takes; skills, upgrades and equipment shorten questions/exams ("x"), lab and imaging. */
    static int actionTime(Case c, int min, String kind) {
        // Any kind other than "lab" or "rad" uses the talk bonus and skill.
        double cut = kind.equals("lab") ? Save.bonus("labT") + 0.1 * Save.up("lab")
                   : kind.equals("rad") ? Save.bonus("radT") + 0.1 * Save.up("rad")
                   : Save.bonus("talkT") + 0.1 * Save.skill("talk");
        // The cut is capped at 60% and an action takes at least one minute: 10 minutes with a 0.25
        // cut rounds 7.5 to 8.
        return (int) Math.max(1, Math.round(min * (1 - Math.min(0.6, cut))));
    }

    static String symQ(Case c, String id) {
        String[] p = Data.psyms.get(id);
        // A child's parent-worded question from psyms is used when one exists.
        return Gen.ui(c, child(c) && p != null ? p[0] : Data.syms.get(id)[0]);
    }
    static String answerSym(Case c, String id) {
        // A symptom the disease defines gets its own answer; otherwise the generic reply,
        // parent-worded for a child when available.
        if (c.d.sym.containsKey(id)) return Gen.t(c, c.d.sym.get(id));
        String[] p = Data.psyms.get(id);
        return Gen.t(c, child(c) && p != null ? p[1] : Data.syms.get(id)[1]);
    }
    /**
     * Base time is one minute before cuts.
     */
    static String askSym(Case c, String id) { c.asked.add("s_" + id); spend(c, actionTime(c, 1, "x")); return answerSym(c, id); }

    static String hxQ(Case c, String q) { return Gen.ui(c, q); }
    static String askHxItem(Case c, int idx) {
        // Own questions are recorded in asked under their d.hx index, which score and hints read;
        // foreign ones only set done.
        HxItem h = c.hxItems.get(idx);
        if (h.i >= 0) c.asked.add("hx" + h.i); else h.done = true;
        spend(c, actionTime(c, 1, "x"));
        return Gen.t(c, h.i >= 0 ? c.d.hx.get(h.i)[1] : h.a);
    }

    /** An adult's answer to a general question when nothing applies. */
    static final Map<String, String> GEN_NO = new HashMap<>();
    static {
        // Fallback answers by general question id; ids missing here get a short generic reply in
        // answerGen.
        GEN_NO.put("allergy", "لا، ليس عندي حساسية من أي دواء.");
        GEN_NO.put("chronic", "لا، ليس عندي أمراض مزمنة.");
        GEN_NO.put("meds", "لا، لا أتناول أدوية بانتظام.");
        GEN_NO.put("preg", "لا، لست حاملاً.");
    }

    static String genQ(Case c, String id) {
        String q = Data.pgenqQ.get(id);
        // Child wording from pgenqQ when one exists.
        return Gen.ui(c, child(c) && q != null ? q : Data.genq.get(id));
    }
    /** The answer reveals the patient's flag (allergy or chronic illness) and pregnancy. */
    static String answerGen(Case c, String id) {
        // pf holds the parent-worded flag answers for a child, by the same slot index.
        Data.Flag fl = c.flag == null ? null : Data.flags.get(c.flag);
        String[] pf = c.flag == null ? null : Data.pflags.get(c.flag);
        // Slot 0 is allergy, 1 is chronic; other ids skip the flag branch.
        int slot = id.equals("allergy") ? 0 : id.equals("chronic") ? 1 : -1;
        if (fl != null && slot >= 0) {
            String own = slot == 0 ? fl.allergy : fl.chronic;
            // A flag may have text for only one of the two slots; when that slot's text is null
            // the checks below apply.
            if (own != null) return Gen.t(c, child(c) && pf != null && pf[slot] != null ? pf[slot] : own);
        }
        // An adult's chronic answer comes from the disease's own history when it has one.
        if (id.equals("chronic") && !c.d.ch.isEmpty() && !child(c)) return Gen.t(c, c.d.ch);
        if (id.equals("preg") && c.preg) return "نعم، أنا حامل.";
        // A chronic-illness flag also shows in an adult's regular medicines, naming the flag.
        if (id.equals("meds") && fl != null && fl.chronic != null && !child(c)) return "نعم، أتناول علاج " + fl.n + ".";
        String p = Data.pgenqA.get(id);
        // A child gets the parent-worded default when one exists.
        if (child(c) && p != null) return Gen.t(c, p);
        return Gen.t(c, GEN_NO.containsKey(id) ? GEN_NO.get(id) : "لا.");
    }
    static String askGen(Case c, String id) { c.asked.add("g_" + id); spend(c, actionTime(c, 1, "x")); return answerGen(c, id); }

    static String examResult(Case c, String id) {
        // The disease's finding, or the exam's normal text.
        return Gen.ui(c, c.d.ex.containsKey(id) ? c.d.ex.get(id) : Data.exams.get(id).normal);
    }
    static String doExam(Case c, String id) {
        // The exam's base minutes come from Data.exams, then shortened by the talk cut.
        c.examed.add(id); spend(c, actionTime(c, Data.exams.get(id).min, "x"));
        return examResult(c, id);
    }

    /**
     * The discount is capped at 50%: cost 40 with a 0.1 bonus and economy skill 2 gives 40 × 0.8 =
     * 32.
     */
    static int testCost(Data.Test t) { return (int) Math.max(0, Math.round(t.cost * (1 - Math.min(0.5, Save.bonus("testCost") + 0.05 * Save.skill("eco"))))); }
    /**
     * The disease's result, or the test's normal text.
     */
    static String testResult(Case c, String id) { return c.d.ts.containsKey(id) ? c.d.ts.get(id) : Data.tests.get(id).norm; }

    /** Pays for a test (a free-test voucher first), or refuses it when coins are short. */
    static TestRes doTest(Case c, String id) {
        TestRes r = new TestRes(); Data.Test t = Data.tests.get(id);
        // Only the first order of a test is paid, timed and counted; repeats just return the
        // result.
        if (!c.tested.contains(id)) {
            int cost = testCost(t);
            // A voucher is used only when the test has a price.
            if (cost > 0 && Save.inv("freetest") > 0) { Save.addInv("freetest", -1); r.free = true; }
            else if (cost > 0) {
                // A refusal returns before the test is recorded or time passes, so text stays
                // null.
                if (Save.coins() < cost) { r.denied = true; r.need = cost; return r; }
                addCoins(-cost); c.cost += cost; r.paid = cost;
            }
            c.tested.add(id);
            // A test the disease has no result for counts against the work score.
            if (!c.d.ts.containsKey(id)) c.irrelevantTests++;
            // A test avoided in pregnancy costs a pregnant patient 10 stability.
            if (c.preg && t.avoid.contains("preg")) { r.harmful = true; c.stab = clamp(c.stab - 10, 0, 100); }
            // Tests of category "lab" use the lab cut; every other category uses the imaging cut.
            spend(c, actionTime(c, t.min, t.cat.equals("lab") ? "lab" : "rad"));
        }
        r.text = testResult(c, id);
        return r;
    }

    static boolean harmful(Case c, String id) { return c.d.bad.contains(id) || unsafe(c, id); }
    /** Unsafe for this patient: avoided with the patient's allergy or illness, or in pregnancy. */
    static boolean unsafe(Case c, String id) {
        // Either the patient's flag or pregnancy can make a drug unsafe, through Data.avoids.
        return (c.flag != null && Data.avoids(id, c.flag)) || (c.preg && Data.avoids(id, "preg"));
    }

    /** The suggested short list: every alternative of each treatment slot, some supportive, some harmful
     *  and some unrelated items, in an order fixed for this patient. */
    static List<String> rxList(Case c) {
        // The set drops duplicates, and add returns false for them, so the counters below count
        // only new entries.
        Set<String> s = new LinkedHashSet<>();
        for (List<String> slot : c.d.rx) s.addAll(slot);
        int ok = 0, bad = 0, other = 0;
        for (String x : c.d.ok) if (ok < 2 && s.add(x)) ok++;
        for (String x : c.d.bad) if (bad < 2 && s.add(x)) bad++;
        // Up to two more drugs in Data.drugs order that Elig.drugOk accepts: default measures or
        // drugs of this disease or its differentials, so some are wrong choices.
        for (Data.Drug dr : Data.drugs.values()) if (other < 2 && Elig.drugOk(c, dr.id) && s.add(dr.id)) other++;
        List<String> l = new ArrayList<>();
        // Ids not found in Data.drugs are left out.
        for (String x : s) if (Data.drugs.containsKey(x)) l.add(x);
        // The seed comes from name, disease and age, so the order is the same on each call, also
        // after restore.
        Collections.shuffle(l, new Random((c.name + c.d.id + c.age).hashCode()));
        return l;
    }

    /** Gives one drug: from stock, or ordered in an emergency at twice the price. Kind 0 fills a treatment
     *  slot, 1 is supportive, 2 harms this disease, 3 is unneeded, 4 is unsafe for this patient. */
    static RxRes giveDrug(Case c, String id) {
        RxRes r = new RxRes(); Data.Drug dr = Data.drugs.get(id);
        // The drug counts as given and its time passes whatever the outcome below.
        c.given.add(id); spend(c, actionTime(c, 2, "x"));
        String extra = "";
        if (dr.stock) {
            // Stock is used first.
            if (Save.stock(id) > 0) Save.addStock(id, -1);
            else {
                // With no stock, the emergency price is twice the buy price, capped at the
                // balance: buy price 15 and 20 coins takes 20, and the drug is still given.
                int p = Math.min(Save.coins(), buyPrice(dr) * 2);
                addCoins(-p); r.emergency = true; Save.stAdd("emergency", 1);
                extra = " (طلب طارئ بسعر " + p + " عملة)";
            }
        }
        int slot = -1, filled = -1;
        // slot is the first rx slot holding this drug that is still open; filled remembers a done
        // slot holding it. A drug in done slot 0 and open slot 2 fills slot 2.
        for (int i = 0; i < c.d.rx.size(); i++) if (c.d.rx.get(i).contains(id)) { if (c.slotDone.get(i) == null) { slot = i; break; } filled = i; }
        // Checked in priority order: unsafe for this patient, then harmful to the disease, then an
        // open slot, then supportive, else unneeded.
        if (unsafe(c, id)) {
            r.kind = 4;
            r.msg = dr.n + Gen.ui(c, c.flag != null && Data.avoids(id, c.flag) ? " خطر على المريض: لديه " + Data.flags.get(c.flag).n + "!" : " غير آمن في الحمل!");
        } else if (c.d.bad.contains(id)) { r.kind = 2; r.msg = dr.n + " ضار في هذه الحالة!"; }
        else if (slot >= 0) { r.kind = 0; c.slotDone.put(slot, id); c.stab = clamp(c.stab + 12, 0, 100); r.msg = dr.n + Gen.ui(c, ": علاج صحيح، تحسنت حالة المريض."); }
        else if (filled >= 0 || c.d.ok.contains(id) || java.util.Arrays.asList(Data.DEFAULT_OK).contains(id)) { r.kind = 1; r.msg = dr.n + ": إجراء داعم مناسب."; }
        else { r.kind = 3; c.unneeded.add(id); r.msg = dr.n + ": غير ضروري لهذه الحالة."; }
        // A shield absorbs the harm: no stability loss and nothing added to harm, so score deducts
        // nothing.
        if (r.kind == 2 || r.kind == 4) {
            if (Save.inv("shield") > 0) { Save.addInv("shield", -1); r.shielded = true; r.msg = "🛡️ الدرع منع الضرر: " + r.msg; }
            else { c.harm.add(id); c.stab = clamp(c.stab - (r.kind == 4 ? 25 : 15), 0, 100); }
        }
        r.msg += extra;
        return r;
    }

    /** null while the patient lives; else "revive" (an injection), "icu" (the ICU upgrade's chance) or "dead". */
    static String checkDeath(Case c) {
        // Death is final once set.
        if (c.dead) return "dead";
        // Only stability of exactly 0 (the clamp floor) goes on to the rescue checks.
        if (c.stab > 0) return null;
        // A revive item is used before the ICU chance and restores 35 stability.
        if (Save.inv("revive") > 0) { Save.addInv("revive", -1); c.stab = 35; return "revive"; }
        // The chance is 20% per ICU level plus the bonus: level 2 gives 40%, and success restores
        // 25.
        if (R.nextDouble() < 0.2 * Save.up("icu") + Save.bonus("reviveCh")) { c.stab = 25; return "icu"; }
        c.dead = true;
        return "dead";
    }

    /** The emergency event comes after the third action. */
    static boolean eventDue(Case c) { return c.event != null && !c.eventDone && !c.finished && !c.dead && c.actions >= 3; }
    static void resolveEvent(Case c, boolean good) {
        // Counts as an action but spends no minutes.
        c.eventDone = true; c.eventResult = good; c.actions++;
        c.stab = clamp(c.stab + (good ? 5 : -20), 0, 100);
        // Practice shifts leave the event stats unchanged.
        if (!practice()) { Save.stAdd("events", 1); if (good) Save.stAdd("eventsOk", 1); }
    }

    /** The next useful step, in the order a doctor would take it. */
    static Hint nextHint(Case c) {
        // Stages go key history, flag question, pregnancy, exams, tests, diagnosis, treatment,
        // disposition; go is set before each stage so it names the tab of the returned step.
        Hint h = new Hint(); h.go = "hist";
        Data.Flag fl = c.flag == null ? null : Data.flags.get(c.flag);
        for (int i = 0; i < c.d.hx.size(); i++)
            if (c.d.hxKey.get(i) && !c.asked.contains("hx" + i)) { h.t = "اسأل: " + hxQ(c, c.d.hx.get(i)[0]); return h; }
        // The question that reveals the flag: allergy when the flag has allergy text, else chronic
        // illness.
        if (fl != null && !c.asked.contains(fl.allergy != null ? "g_allergy" : "g_chronic")) {
            h.t = Gen.ui(c, fl.allergy != null ? "اسأل المريض عن الحساسية من الأدوية قبل وصف العلاج." : "اسأل المريض عن الأمراض المزمنة قبل وصف العلاج."); return h; }
        if (c.preg && Gen.showPreg(c) && !c.asked.contains("g_preg")) { h.t = "اسأل المريضة عن الحمل قبل الأشعة والأدوية."; return h; }
        h.go = "exam";
        for (String e : c.d.ex.keySet()) if (!c.examed.contains(e)) { h.t = "افحص: " + Data.exams.get(e).n; return h; }
        h.go = "tests";
        // Only tests known to Data.tests are suggested.
        for (String t : c.d.ts.keySet()) if (Data.tests.containsKey(t) && !c.tested.contains(t)) { h.t = "اطلب: " + Data.tests.get(t).n; return h; }
        h.go = "dx";
        // The diagnosis is offered while it is not yet right and fewer than two tries were used.
        if (c.dxOk != Boolean.TRUE && c.dxTries < 2) { h.t = "التشخيص الأرجح: " + c.d.n; return h; }
        h.go = "rx";
        // The first open slot with a drug that is neither harmful nor unknown; if every
        // alternative of a slot is harmful, the next slot is tried, and with none left the hint
        // moves to disposition.
        for (int i = 0; i < c.d.rx.size(); i++) if (c.slotDone.get(i) == null)
            for (String x : c.d.rx.get(i)) if (!harmful(c, x) && Data.drugs.containsKey(x)) {
                h.t = "أعطِ: " + Data.drugs.get(x).n; h.cat = Data.drugs.get(x).cat; return h; }
        h.go = "disp";
        // The last stage names the disease's disposition.
        h.t = "القرار المناسب: " + DISP_NAMES.get(c.d.disp) + ". ثم أنهِ الحالة.";
        return h;
    }

    /** Uses one supply from the bag; c is null outside a case. null when it doesn't apply now. */
    static String useSupply(String id, Case c) {
        // Nothing is used up when null comes back: an empty bag, a stabilizer already active, no
        // wrong option left to remove, or no key question left to reveal.
        if (Save.inv(id) <= 0) return null;
        String m = null;
        // stabkit, coffee, stabilizer, elimdx and insight need a case; express and xpnow work
        // without one.
        if (c != null && id.equals("stabkit")) { c.stab = clamp(c.stab + 10, 0, 100); m = Gen.ui(c, "🩹 استقرت حالة المريض: +10 استقرار"); }
        else if (c != null && id.equals("coffee")) { c.freeHints += 3; m = "☕ حصلت على 3 تلميحات مجانية لهذه الحالة"; }
        else if (c != null && id.equals("stabilizer") && !c.slow) { c.slow = true; c.stab = clamp(c.stab + 5, 0, 100); m = Gen.ui(c, "🧯 تم تثبيت المريض: التدهور أبطأ بالنصف"); }
        else if (c != null && id.equals("elimdx") && c.dxOk != Boolean.TRUE && c.dxTries < 2) {
            // Takes the first wrong option not already removed.
            for (Opt o : c.dxOptions) if (!o.ok && !c.elim.contains(o.t)) { c.elim.add(o.t); m = "📝 تم استبعاد تشخيص خاطئ: " + o.t; break; }
        } else if (c != null && id.equals("insight")) {
            // Reveals the first unasked key question with its answer, marks it asked, and spends
            // no time.
            for (int i = 0; i < c.d.hx.size() && m == null; i++) if (c.d.hxKey.get(i) && !c.asked.contains("hx" + i)) {
                c.asked.add("hx" + i); m = "👓 " + hxQ(c, c.d.hx.get(i)[0]) + " ← " + Gen.t(c, c.d.hx.get(i)[1]); }
        } else if (id.equals("express")) m = "🚚 " + deliver().get(0);
        else if (id.equals("xpnow")) { int rk = addXP(120); m = "📘 حصلت على 120 خبرة" + (rk >= 0 ? " وترقيت إلى " + Data.ranks.get(rk).n + "!" : ""); }
        // Only a supply that had an effect is taken from the bag.
        if (m != null) Save.addInv(id, -1);
        return m;
    }

    // ════════════════ scoring ════════════════
    static int starsFor(int total) { return total >= 85 ? 3 : total >= 70 ? 2 : total >= 50 ? 1 : 0; }

    /**
     * Ordered parts: diagnosis, treatment, disposition, work, stability, summed into total.
     */
    static Score score(Case c) {
        Score s = new Score();
        // A right diagnosis earns 30 on the first try or with a retry item, 15 otherwise.
        if (c.dxOk == Boolean.TRUE) s.dx = (c.dxTries == 1 || c.retryUsed) ? 30 : 15;
        int slots = c.d.rx.size(), done = 0;
        for (int i = 0; i < slots; i++) if (c.slotDone.get(i) != null) done++;
        // Two slots with one filled, one harmful and one unneeded drug: 15 - 10 - 3 = 2, held to
        // 0..30.
        s.tr = clamp(30.0 * done / Math.max(1, slots) - 10 * c.harm.size() - 3 * c.unneeded.size(), 0, 30);
        s.disp = c.dispOk ? 10 : 0;
        // Work: the key history questions, a key exam and test, and asking about allergy (and whatever reveals a trap).
        int keys = 0, asked = 0;
        // The key history questions share 6 points in proportion to those asked.
        for (int i = 0; i < c.d.hx.size(); i++) if (c.d.hxKey.get(i)) { keys++; if (c.asked.contains("hx" + i)) asked++; }
        // A disease with no key questions gives the full 6.
        double wk = keys == 0 ? 6 : 6.0 * asked / keys;
        boolean examed = false, tested = false;
        for (String e : c.d.ex.keySet()) if (c.examed.contains(e)) examed = true;
        for (String t : c.d.ts.keySet()) if (c.tested.contains(t)) tested = true;
        // A disease without a useful test counts its exam twice.
        wk += (examed ? 3 : 0) + ((c.d.ts.isEmpty() ? examed : tested) ? 3 : 0);
        Data.Flag fl = c.flag == null ? null : Data.flags.get(c.flag);
        // The safety 3 needs the allergy question, the question that reveals the flag, and the
        // pregnancy question when the patient is pregnant unless the disease itself sets pg.
        boolean safe = c.asked.contains("g_allergy") && (fl == null || c.asked.contains(fl.allergy != null ? "g_allergy" : "g_chronic"))
                && (!c.preg || c.d.pg || c.asked.contains("g_preg"));
        if (safe) wk += 3;
        // Work can reach 6 + 3 + 3 + 3 = 15 before one point per irrelevant test, then is held to
        // 0..15 and rounded to halves.
        s.wk = Math.round(clamp(wk - c.irrelevantTests, 0, 15) * 2) / 2.0;
        s.tr = Math.round(s.tr * 2) / 2.0;
        // Stability 63 gives 9.45, rounded to the nearest half as 9.5; a dead patient gets 0.
        s.st = c.dead ? 0 : Math.round(c.stab / 100 * 15 * 2) / 2.0;
        s.total = (int) Math.round(s.dx + s.tr + s.disp + s.wk + s.st);
        // Death caps the total at 25.
        if (c.dead) s.total = Math.min(s.total, 25);
        return s;
    }

    /** Scores the case, pays its reward and records it; the session moves to its "result" phase. */
    static Res finishCase(Case c) {
        Session s = SES;
        c.finished = true;
        Res r = new Res(); r.c = c; r.sc = score(c);
        int t = r.sc.total;
        // Once today's daily is recorded, replaying it earns no coins or XP and adds no stats.
        boolean prac = s.mode.equals("practice"), replay = s.mode.equals("daily") && dailyDone();
        if (!replay) {
            // Total 80 gives 15 + 40 = 55 coins and 10 + 40 = 50 XP, doubled for a boss; a death
            // pays 5 coins.
            double coins = (c.dead ? 5 : 15 + t / 2.0) * (c.boss ? 2 : 1), xp = (10 + t / 2.0) * (c.boss ? 2 : 1);
            // The diagnosis skill adds 10% per level for a right diagnosis.
            if (c.dxOk == Boolean.TRUE) { coins *= 1 + 0.1 * Save.skill("dx"); xp *= 1 + 0.1 * Save.skill("dx"); }
            // Practice pays a third and does not use boost items.
            if (prac) { coins /= 3; xp /= 3; }
            else {
                // Each boost item used doubles this case's coins or XP and is used up.
                if (Save.inv("coinb") > 0) { Save.addInv("coinb", -1); coins *= 2; }
                if (Save.inv("xpb") > 0) { Save.addInv("xpb", -1); xp *= 2; }
            }
            // 55 coins with diagnosis skill 2 become 66; economy skill 1 then gives 72.6, paid as
            // 73.
            r.rw.coins = (int) Math.round(coins * (1 + Save.bonus("coin") + 0.1 * Save.skill("eco")));
            r.rw.xp = (int) Math.round(xp * (1 + Save.bonus("xp") + 0.05 * Save.up("lib")));
            addCoins(r.rw.coins);
            // addXP may climb ranks and pays 100 coins for each.
            r.rankUp = addXP(r.rw.xp);
        }
        if (prac) {
            JSONObject p = Save.o("practice");
            // Practice keeps only the best score for each disease.
            Save.put(p, c.d.id, Math.max(p.optInt(c.d.id, 0), t));
        } else if (!replay) {
            Save.stAdd("cases", 1);
            if (c.dxOk == Boolean.TRUE) Save.stAdd("dxOk", 1);
            if (t >= 90) Save.stAdd("perfect", 1);
            if (c.dead) Save.stAdd("deaths", 1);
            if (c.hintsUsed == 0 && t >= 50) Save.stAdd("noHintWins", 1);
            JSONObject wp = Save.o("stats").optJSONObject("worldsPlayed");
            // The worldsPlayed map is created when first needed.
            if (wp == null) { wp = new JSONObject(); Save.put(Save.o("stats"), "worldsPlayed", wp); }
            Save.put(wp, c.d.w, 1);
            // The count of each disease seen; seenCount counts the keys.
            Save.put(Save.o("seen"), c.d.id, Save.o("seen").optInt(c.d.id) + 1);
            // Each counted case moves the pharmacy's case counter toward a delivery.
            r.delivery = caseDelivery();
        }
        s.results.add(r);
        // In endless mode a total below 50 or a death costs a life.
        if (s.mode.equals("endless")) { s.wave++; if (t < 50 || c.dead) s.lives--; }
        int sum = 0; for (Res x : s.results) sum += x.sc.total;
        // The average covers every result of the shift, including this one.
        s.avg = Math.round(sum / (float) s.results.size());
        s.phase = "result";
        persist();
        return r;
    }

    /** Level result: stars for the average, the level's best stars saved, what opened. */
    static LevelEnd finishLevel() {
        Session s = SES; LevelEnd le = new LevelEnd();
        le.avg = s.avg; le.stars = starsFor(s.avg);
        // The stars saved before this run.
        int prev = levelStars(s.world, s.level);
        List<Boolean> open = new ArrayList<>();
        // Snapshot of which wards were open, compared after the saves below to report new ones.
        for (int i = 0; i < Data.worlds.size(); i++) open.add(worldUnlocked(i));
        // Only a better result is saved, and stats "stars" grows by the difference: 1 to 3 stars
        // adds 2.
        if (le.stars > prev) {
            JSONObject w = Save.o("prog").optJSONObject(s.world);
            if (w == null) { w = new JSONObject(); Save.put(Save.o("prog"), s.world, w); }
            Save.put(w, "" + s.level, le.stars);
            Save.stAdd("stars", le.stars - prev);
            // The record message appears only when the level already had stars.
            if (prev > 0) le.msgs.add("⭐ رقم قياسي جديد لهذا المستوى!");
        }
        if (le.stars > 0) {
            // First-clear rewards: a level counted, and 100 coins on a boss level.
            if (prev == 0) {
                Save.stAdd("levels", 1);
                if (s.level < 20) le.msgs.add("🔓 فُتح المستوى " + (s.level + 1));
                if (bossLevel(s.level)) { Save.stAdd("bosses", 1); addCoins(100); le.msgs.add("🐉 هزمت الزعيم! +100 عملة"); }
            }
            // 25 coins per star are paid each time the level ends with stars, including replays.
            int bonus = 25 * le.stars; addCoins(bonus);
            le.msgs.add("🪙 مكافأة المستوى: +" + bonus + " عملة");
        }
        for (int i = 0; i < Data.worlds.size(); i++)
            if (!open.get(i) && worldUnlocked(i)) le.msgs.add("🏥 فُتح قسم جديد: " + Data.worlds.get(i).n);
        s.phase = "levelEnd";
        persist();
        return le;
    }

    static boolean dailyDone() { return Save.o("stats").optString("lastDaily").equals(today()); }
    /** Records today's challenge and its streak; returns the bonus paid. */
    static int completeDaily(int avg) {
        // The streak grows when the last daily was yesterday and restarts at 1 otherwise.
        int streak = Save.o("stats").optString("lastDaily").equals(yesterday()) ? Save.st("dailyStreak") + 1 : 1;
        Save.put(Save.o("stats"), "dailyStreak", streak);
        Save.put(Save.o("stats"), "lastDaily", today());
        // Average 80 on streak day 4 pays 100 + 80 + 80 = 260; the streak part stops at 140 from
        // day 7.
        int bonus = 100 + avg + 20 * Math.min(streak, 7);
        addCoins(bonus);
        Save.save();
        return bonus;
    }

    // ════════════════ saving the shift ════════════════
    /** Writes the shift into the save (a null shift leaves it: clearSession drops it) and saves. */
    static void persist() {
        // If writing the shift fails, the earlier "ses" entry stays and the save still runs.
        try { if (SES != null) Save.r.put("ses", toJson(SES)); } catch (Exception ig) {}
        Save.save();
    }
    static void restore() {
        JSONObject o = Save.r.optJSONObject("ses");
        // A missing or unreadable entry leaves no shift.
        try { SES = o == null ? null : session(o); } catch (Exception e) { SES = null; }
    }
    static void clearSession() { SES = null; Save.r.remove("ses"); Save.save(); }

    /**
     * JSON array of the strings in iteration order.
     */
    static JSONArray arr(Collection<String> l) { JSONArray a = new JSONArray(); for (String x : l) a.put(x); return a; }
    /**
     * A missing array adds nothing.
     */
    static void fill(Collection<String> l, JSONArray a) { for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i)); }

    /**
     * Results are saved as scores and rewards only; their Case, rankUp and delivery lines are not
     * kept.
     */
    static JSONObject toJson(Session s) throws JSONException {
        JSONObject o = new JSONObject();
        // org.json's put drops a key whose value is null, so unset strings are absent and come
        // back null through the opt defaults in session.
        o.put("mode", s.mode).put("world", s.world).put("phase", s.phase).put("tab", s.tab).put("rxCat", s.rxCat)
         .put("dispPick", s.dispPick).put("level", s.level).put("idx", s.idx).put("wave", s.wave).put("lives", s.lives)
         .put("avg", s.avg).put("diff", s.diff).put("allQ", s.allQ).put("pending", arr(s.pending));
        JSONArray cs = new JSONArray(); for (Case c : s.cases) cs.put(toJson(c)); o.put("cases", cs);
        JSONArray rs = new JSONArray();
        for (Res r : s.results) rs.put(new JSONObject().put("total", r.sc.total).put("dx", r.sc.dx).put("tr", r.sc.tr)
                .put("disp", r.sc.disp).put("wk", r.sc.wk).put("st", r.sc.st).put("coins", r.rw.coins).put("xp", r.rw.xp));
        o.put("results", rs);
        return o;
    }

    /**
     * mode and cases are required; getString or getJSONArray throws when either is missing, which
     * restore turns into no shift.
     */
    static Session session(JSONObject o) throws JSONException {
        Session s = new Session();
        s.mode = o.getString("mode"); s.world = o.optString("world", null); s.phase = o.optString("phase", "case");
        s.tab = o.optString("tab", "hist"); s.rxCat = o.optString("rxCat", null); s.dispPick = o.optString("dispPick", null);
        s.level = o.optInt("level"); s.idx = o.optInt("idx"); s.wave = o.optInt("wave"); s.lives = o.optInt("lives");
        s.avg = o.optInt("avg"); s.diff = o.optInt("diff"); s.allQ = o.optBoolean("allQ"); fill(s.pending, o.optJSONArray("pending"));
        // Cases are rebuilt before results so the last result can be tied to cur().
        JSONArray cs = o.getJSONArray("cases"); for (int i = 0; i < cs.length(); i++) s.cases.add(caseOf(cs.getJSONObject(i)));
        JSONArray rs = o.optJSONArray("results");
        for (int i = 0; rs != null && i < rs.length(); i++) {
            JSONObject x = rs.getJSONObject(i); Res r = new Res();
            r.sc.total = x.optInt("total"); r.sc.dx = x.optDouble("dx"); r.sc.tr = x.optDouble("tr"); r.sc.disp = x.optDouble("disp");
            r.sc.wk = x.optDouble("wk"); r.sc.st = x.optDouble("st"); r.rw.coins = x.optInt("coins"); r.rw.xp = x.optInt("xp");
            // The last result belongs to the current case (nextCase has not run yet).
            if (i == rs.length() - 1 && s.phase.equals("result")) r.c = s.cur();
            s.results.add(r);
        }
        return s;
    }

    /**
     * The disease is stored by id and looked up again in caseOf.
     */
    static JSONObject toJson(Case c) throws JSONException {
        JSONObject o = new JSONObject();
        // dxOk and eventResult are omitted when null, which is why caseOf tests has() before
        // reading them.
        o.put("d", c.d.id).put("name", c.name).put("sex", c.sex).put("arrival", c.arrival).put("age", c.age).put("boss", c.boss)
         .put("stab", c.stab).put("time", c.time).put("cost", c.cost).put("vit", new JSONObject(c.vit))
         .put("asked", arr(c.asked)).put("examed", arr(c.examed)).put("tested", arr(c.tested)).put("given", arr(c.given))
         .put("elim", arr(c.elim)).put("dxTries", c.dxTries).put("dxOk", c.dxOk).put("dx", c.dx).put("retryUsed", c.retryUsed)
         .put("harm", arr(c.harm)).put("unneeded", arr(c.unneeded)).put("irrelevantTests", c.irrelevantTests)
         .put("flag", c.flag).put("preg", c.preg).put("event", c.event).put("eventDone", c.eventDone).put("eventResult", c.eventResult)
         .put("finished", c.finished).put("dead", c.dead).put("disp", c.disp).put("dispOk", c.dispOk).put("freeHints", c.freeHints)
         .put("hintsUsed", c.hintsUsed).put("actions", c.actions).put("warned", c.warned).put("slow", c.slow);
        JSONArray hx = new JSONArray();
        for (HxItem h : c.hxItems) hx.put(new JSONObject().put("i", h.i).put("q", h.q).put("a", h.a).put("done", h.done));
        JSONArray dx = new JSONArray();
        for (Opt p : c.dxOptions) dx.put(new JSONObject().put("t", p.t).put("id", p.id).put("ok", p.ok));
        JSONArray lg = new JSONArray();
        for (RxLog l : c.rxLog) lg.put(new JSONObject().put("k", l.k).put("t", l.t));
        // JSON keys are strings, so slot indexes are written as text and parsed back with
        // Integer.parseInt.
        JSONObject sd = new JSONObject(); for (Map.Entry<Integer, String> e : c.slotDone.entrySet()) sd.put("" + e.getKey(), e.getValue());
        return o.put("hx", hx).put("dxo", dx).put("rxLog", lg).put("slotDone", sd);
    }

    static Case caseOf(JSONObject o) throws JSONException {
        Case c = new Case();
        // The disease is found again through Data.disById; sex falls back to "m".
        c.d = Data.disById.get(o.getString("d")); c.name = o.optString("name"); c.sex = o.optString("sex", "m");
        c.arrival = o.optString("arrival"); c.age = o.optInt("age"); c.boss = o.optBoolean("boss");
        // A missing stability reads as 50.
        c.stab = o.optDouble("stab", 50); c.time = o.optInt("time"); c.cost = o.optInt("cost");
        JSONObject v = o.optJSONObject("vit");
        if (v != null) for (Iterator<String> it = v.keys(); it.hasNext();) { String k = it.next(); c.vit.put(k, v.getDouble(k)); }
        fill(c.asked, o.optJSONArray("asked")); fill(c.examed, o.optJSONArray("examed")); fill(c.tested, o.optJSONArray("tested"));
        fill(c.given, o.optJSONArray("given")); fill(c.elim, o.optJSONArray("elim")); fill(c.harm, o.optJSONArray("harm"));
        fill(c.unneeded, o.optJSONArray("unneeded"));
        // has() keeps an untried diagnosis as null rather than false.
        c.dxTries = o.optInt("dxTries"); c.dxOk = o.has("dxOk") ? o.getBoolean("dxOk") : null; c.dx = o.optString("dx", null);
        c.retryUsed = o.optBoolean("retryUsed"); c.irrelevantTests = o.optInt("irrelevantTests");
        c.flag = o.optString("flag", null); c.preg = o.optBoolean("preg"); c.event = o.optString("event", null);
        c.eventDone = o.optBoolean("eventDone"); c.eventResult = o.has("eventResult") ? o.getBoolean("eventResult") : null;
        c.finished = o.optBoolean("finished"); c.dead = o.optBoolean("dead"); c.disp = o.optString("disp", null);
        c.dispOk = o.optBoolean("dispOk"); c.freeHints = o.optInt("freeHints"); c.hintsUsed = o.optInt("hintsUsed");
        c.actions = o.optInt("actions"); c.warned = o.optBoolean("warned"); c.slow = o.optBoolean("slow");
        JSONArray hx = o.optJSONArray("hx");
        for (int i = 0; hx != null && i < hx.length(); i++) { JSONObject x = hx.getJSONObject(i); HxItem h = new HxItem();
            h.i = x.optInt("i", -1); h.q = x.optString("q", null); h.a = x.optString("a", null); h.done = x.optBoolean("done"); c.hxItems.add(h); }
        JSONArray dx = o.optJSONArray("dxo");
        for (int i = 0; dx != null && i < dx.length(); i++) { JSONObject x = dx.getJSONObject(i); Opt p = new Opt();
            p.t = x.optString("t"); p.id = x.optString("id", null); p.ok = x.optBoolean("ok"); c.dxOptions.add(p); }
        JSONArray lg = o.optJSONArray("rxLog");
        for (int i = 0; lg != null && i < lg.length(); i++) { RxLog l = new RxLog(); l.k = lg.getJSONObject(i).optString("k"); l.t = lg.getJSONObject(i).optString("t"); c.rxLog.add(l); }
        JSONObject sd = o.optJSONObject("slotDone");
        if (sd != null) for (Iterator<String> it = sd.keys(); it.hasNext();) { String k = it.next(); c.slotDone.put(Integer.parseInt(k), sd.getString(k)); }
        return c;
    }

    // ════════════════ career progress ════════════════
    /** Stars of level i in world w, from Save "prog" {w: {"i": stars}}, clamped to 0..3. */
    static int levelStars(String w, int i) {
        // Missing ward or level gives 0; stored values outside 0..3 are held in range.
        JSONObject p = Save.o("prog").optJSONObject(w);
        return p == null ? 0 : Math.max(0, Math.min(3, p.optInt("" + i, 0)));
    }
    /** Level 1 is always open; any other level needs a star on the previous one. */
    static boolean levelUnlocked(String w, int i) { return i <= 1 || levelStars(w, i - 1) >= 1; }
    /**
     * Counts levels 1 to 20 with at least one star.
     */
    static int levelsDone(String w) { int n = 0; for (int i = 1; i <= 20; i++) if (levelStars(w, i) >= 1) n++; return n; }
    static int totalLevelsDone() { int n = 0; for (Data.World w : Data.worlds) n += levelsDone(w.id); return n; }
    /**
     * Sum of stars over every ward and levels 1 to 20.
     */
    static int totalStars() { int n = 0; for (Data.World w : Data.worlds) for (int i = 1; i <= 20; i++) n += levelStars(w.id, i); return n; }
    /** Levels done (in all wards together) that open ward wi: 0, 5, 10, 15 … */
    static int worldUnlockNeed(int wi) { return wi * 5; }
    /**
     * Ward 0 is always open; ward 2 opens after 10 cleared levels counted over all wards.
     */
    static boolean worldUnlocked(int wi) { return totalLevelsDone() >= worldUnlockNeed(wi); }
    /** 3 patients for levels 1–5, 4 for 6–10, 5 for 11–15, 6 for 16–20. */
    static int levelPatients(int i) { return Math.min(6, 3 + (Math.max(1, i) - 1) / 5); }
    /**
     * Levels 5, 10, 15 and 20 have a boss.
     */
    static boolean bossLevel(int i) { return i % 5 == 0; }

    // ════════════════ player ════════════════
    /** The saved name, followed by the equipped title as « … ». */
    static String playerName() {
        // An empty title id means no title is equipped.
        Data.Item t = Data.itemById.get(Save.eq("title"));
        return Save.gets("name") + (t != null && !Save.eq("title").isEmpty() ? " «" + t.n + "»" : "");
    }
    static String avatarIcon() {
        Data.Item a = Data.itemById.get(Save.eq("avatar"));
        // Falls back to "av0", then to a fixed doctor icon.
        if (a == null) a = Data.itemById.get("av0");
        return a != null ? a.ic : "\ud83e\uddd1\u200d\u2695\ufe0f";
    }
    static String rankName() {
        if (Data.ranks.isEmpty()) return "";
        // The stored rank is held inside the rank list.
        return Data.ranks.get(Math.max(0, Math.min(Data.ranks.size() - 1, Save.geti("rank")))).n;
    }
    /** Balance never drops below 0. Income counts in stats coinsEarned, payments in stats spent. */
    static void addCoins(int n) {
        // Payments beyond the balance stop at 0 and "spent" counts only what was removed: 10 coins
        // and a payment of 30 add 10.
        int had = Save.coins(), now = Math.max(0, had + n);
        Save.put("coins", now);
        if (n > 0) Save.stAdd("coinsEarned", n); else if (n < 0) Save.stAdd("spent", had - now);
    }
    /** Adds XP and climbs every rank reached (each: a skill point and 100 coins). Returns the new
     *  rank index, or -1 when the rank did not change. The caller saves. */
    static int addXP(int n) {
        // was keeps the starting rank to detect a change.
        int xp = Save.geti("xp") + n, rank = Save.geti("rank"), was = rank;
        Save.put("xp", xp);
        // Each rank's xp is its threshold; a gain past two thresholds climbs two ranks, giving 2
        // skill points and 200 coins.
        while (rank + 1 < Data.ranks.size() && xp >= Data.ranks.get(rank + 1).xp) {
            rank++; Save.put("skillPts", Save.geti("skillPts") + 1); addCoins(100);
        }
        Save.put("rank", rank);
        return rank > was ? rank : -1;
    }
    /**
     * Distinct diseases seen, as keys of "seen".
     */
    static int seenCount() { return Save.o("seen").length(); }
    /** Price of the next level of a hospital upgrade: base × (level + 1). */
    static int upgradeCost(String id) { Data.Upg u = Data.upgrades.get(id); return u == null ? 0 : u.base * (Save.up(id) + 1); }

    // ════════════════ achievements ════════════════
    static class Ach { String id, ic, n, d; int r; }
    /**
     * Filled by the static block below; checkAchievements pays in this order.
     */
    static final List<Ach> ACHS = new ArrayList<>();
    static {
        // Arguments are id, icon, name, description and the coin reward paid once.
        ach("first", "🩺", "أول مريض", "عالج أول مريض", 20);
        ach("cases10", "🏥", "طبيب مجتهد", "عالج 10 مرضى", 60);
        ach("perfect", "💯", "حالة مثالية", "احصل على 90 فأكثر في حالة", 50);
        ach("dx10", "🔍", "عين التشخيص", "شخّص 10 حالات تشخيصاً صحيحاً", 60);
        ach("cpr", "❤️", "منقذ القلوب", "أنقذ مريضاً بالإنعاش القلبي الرئوي", 40);
        ach("boss", "🐉", "قاهر الزعماء", "اهزم أول زعيم", 80);
        ach("endless5", "♾️", "صامد في المناوبة", "عالج 5 مرضى في مناوبة لانهائية واحدة", 50);
        ach("daily3", "🔥", "ثلاثة أيام متتالية", "أكمل التحدي اليومي 3 أيام متتالية", 50);
        ach("coins1000", "💰", "ثروة صغيرة", "اكسب 1000 عملة", 50);
        ach("buy1", "🛒", "أول عملية شراء", "اشترِ أي شيء من المتجر أو الصيدلية", 15);
        ach("drugs10", "💊", "صيدلية عامرة", "اشترِ 10 وحدات أدوية", 30);
        ach("deliv1", "🚚", "أول شحنة", "استلم أول شحنة أدوية", 15);
        ach("seen5", "📖", "مستكشف الأمراض", "اكتشف 5 أمراض مختلفة", 40);
        ach("stars10", "⭐", "جامع النجوم", "اجمع 10 نجوم في المسيرة", 60);
        ach("rank1", "🎓", "أول ترقية", "ارتقِ إلى الرتبة الثانية", 50);
    }
    /**
     * Appends one achievement to ACHS.
     */
    static void ach(String id, String ic, String n, String d, int r) {
        Ach a = new Ach(); a.id = id; a.ic = ic; a.n = n; a.d = d; a.r = r; ACHS.add(a);
    }
    /** Whether the condition of achievement id holds now. */
    static boolean achieved(String id) {
        // Each condition reads a stats counter or a derived total; an unknown id is never reached.
        switch (id) {
            case "first": return Save.st("cases") >= 1;
            case "cases10": return Save.st("cases") >= 10;
            case "perfect": return Save.st("perfect") >= 1;
            case "dx10": return Save.st("dxOk") >= 10;
            case "cpr": return Save.st("cpr") >= 1;
            case "boss": return Save.st("bosses") >= 1;
            case "endless5": return Save.st("endlessBest") >= 5;
            case "daily3": return Save.st("dailyStreak") >= 3;
            case "coins1000": return Save.st("coinsEarned") >= 1000;
            case "buy1": return Save.st("buys") >= 1;
            case "drugs10": return Save.st("drugsBought") >= 10;
            case "deliv1": return Save.st("deliveries") >= 1;
            case "seen5": return seenCount() >= 5;
            case "stars10": return totalStars() >= 10;
            case "rank1": return Save.geti("rank") >= 1;
            default: return false;
        }
    }
    /** Records and pays every achievement newly reached, in ACHS order; saves when any. */
    static List<Ach> checkAchievements() {
        // "ach" records achievements already paid, so each pays once.
        List<Ach> got = new ArrayList<>();
        JSONObject done = Save.o("ach");
        for (Ach a : ACHS) {
            if (done.has(a.id) || !achieved(a.id)) continue;
            Save.put(done, a.id, 1); addCoins(a.r); got.add(a);
        }
        if (!got.isEmpty()) Save.save();
        return got;
    }

    // ════════════════ daily login ════════════════
    static class Login { int streak, coins, opd; List<String> delivery = new ArrayList<>(); }
    /** Once a day: 20 + 10 per streak day (up to 7), the outpatient income (25 per opd level),
     *  and a pharmacy delivery. Null when already claimed today. Saves. */
    static Login claimLogin() {
        // A day already claimed returns null with no change.
        String t = today(), last = Save.o("stats").optString("lastLogin", "");
        if (t.equals(last)) return null;
        Login l = new Login();
        // The streak grows from yesterday's claim and restarts at 1 otherwise.
        l.streak = last.equals(yesterday()) ? Save.st("loginStreak") + 1 : 1;
        // Streak 3 pays 50; from day 7 it stays at 90.
        l.coins = 20 + 10 * Math.min(l.streak, 7);
        // The outpatient income has its own day key, so it pays at most once a day, 25 per opd
        // level.
        if (!t.equals(Save.gets("opdDay"))) { l.opd = 25 * Save.up("opd"); Save.put("opdDay", t); }
        addCoins(l.coins + l.opd);
        Save.put(Save.o("stats"), "loginStreak", l.streak);
        Save.put(Save.o("stats"), "lastLogin", t);
        // deliver also saves; the save below stores the login fields.
        l.delivery.addAll(deliver());
        Save.save();
        return l;
    }

    // ════════════════ pharmacy ════════════════
    static final long DELIVERY_MS = 20 * 60 * 1000L;
    /** At start: 5 units of every stocked drug never seen before; starts the delivery clock. No save. */
    static void ensureStock() {
        // Only drugs with no stock key get 5 units, so a drug sold down to 0 stays at 0.
        JSONObject s = Save.o("stock");
        for (Data.Drug d : Data.drugs.values()) if (d.stock && !s.has(d.id)) Save.put(s, d.id, 5);
        JSONObject p = Save.o("pharm");
        // The delivery clock starts at first run.
        if (p.optLong("last", 0) == 0) Save.put(p, "last", System.currentTimeMillis());
    }
    /**
     * Units over all stocked drugs.
     */
    static int totalStock() { int n = 0; for (Data.Drug d : Data.drugs.values()) if (d.stock) n += Save.stock(d.id); return n; }
    /**
     * Stocked drugs with at least one unit.
     */
    static int stockedKinds() { int n = 0; for (Data.Drug d : Data.drugs.values()) if (d.stock && Save.stock(d.id) > 0) n++; return n; }
    static long nextDeliveryMs() {
        // Milliseconds until the next timed delivery; 0 once due.
        return Math.max(0, Save.o("pharm").optLong("last", 0) + DELIVERY_MS - System.currentTimeMillis());
    }
    /** The timed delivery, when DELIVERY_MS have passed since the last one; else an empty list. */
    static List<String> checkTimedDelivery() { return nextDeliveryMs() == 0 ? deliver() : new ArrayList<>(); }
    /** After each non-practice case: the third case since the last delivery brings one. */
    static List<String> caseDelivery() {
        JSONObject p = Save.o("pharm");
        // The case counter goes up by one; the third case triggers deliver, which resets it.
        int since = p.optInt("since", 0) + 1;
        Save.put(p, "since", since);
        return since >= 3 ? deliver() : new ArrayList<>();
    }
    /** Every stocked drug gets 3 + 2 per pharmacy level + the "deliv" bonus units. Logs, counts, saves,
     *  and returns the line shown to the player. */
    static List<String> deliver() {
        // Units per drug: pharmacy level 2 gives 3 + 4 = 7 plus the bonus.
        int n = 3 + 2 * Save.up("pharm") + (int) Save.bonus("deliv"), k = 0;
        for (Data.Drug d : Data.drugs.values()) if (d.stock) { Save.addStock(d.id, n); k++; }
        long now = System.currentTimeMillis();
        JSONObject p = Save.o("pharm");
        // Any delivery, timed, by case, from login or express, resets both the case counter and
        // the clock.
        Save.put(p, "since", 0); Save.put(p, "last", now); Save.put(p, "count", p.optInt("count", 0) + 1);
        Save.stAdd("deliveries", 1);
        String line = "وصلت شحنة أدوية: +" + units(n) + " من كل صنف (" + k + " صنفاً)";
        // The log is rebuilt newest first and keeps at most 20 entries.
        JSONArray old = p.optJSONArray("log"), log = new JSONArray();
        log.put(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(now)) + " · +" + units(n) + " لكل صنف (" + k + " صنفاً)");
        if (old != null) for (int i = 0; i < old.length() && log.length() < 20; i++) log.put(old.optString(i));
        Save.put(p, "log", log);
        Save.save();
        // A one-line list, the same shape as the other delivery results.
        List<String> out = new ArrayList<>(); out.add(line); return out;
    }

    // ════════════════ prices and trades ════════════════
    static class Tx { boolean ok; String msg; }
    /**
     * Result of a trade: ok and the message shown.
     */
    static Tx tx(boolean ok, String msg) { Tx t = new Tx(); t.ok = ok; t.msg = msg; return t; }
    /** List price less the "drugCost" bonus and 5% per economy skill level (at most 50% off), at least 1. */
    static int buyPrice(Data.Drug d) {
        // Price 30 with 0.2 off gives 24.
        double off = Math.max(0, Math.min(0.5, Save.bonus("drugCost") + 0.05 * Save.skill("eco")));
        return Math.max(1, (int) Math.round(d.price * (1 - off)));
    }
    /**
     * Half the list price rounded down, at least 1; a drug with no price sells for 0.
     */
    static int sellPrice(Data.Drug d) { return d.price > 0 ? Math.max(1, d.price / 2) : 0; }
    /**
     * Only stocked drugs can be bought, in quantities of at least one.
     */
    static Tx buyDrug(Data.Drug d, int q) {
        if (!d.stock) return tx(false, "هذا الدواء لا يُخزَّن في الصيدلية.");
        if (q < 1) return tx(false, "اختر كمية صحيحة.");
        int cost = buyPrice(d) * q;
        if (Save.coins() < cost) return tx(false, "التكلفة " + cost + " عملة ورصيدك " + Save.coins() + " فقط.");
        // Payment and stock are applied together after the balance check.
        addCoins(-cost); Save.addStock(d.id, q);
        Save.stAdd("buys", 1); Save.stAdd("drugsBought", q);
        return tx(true, "اشتريت " + units(q) + " من " + d.n + " مقابل " + cost + " عملة.");
    }
    /** "3 وحدات" for 3..10, "N وحدة" otherwise. */
    static String units(int n) { return n + (n >= 3 && n <= 10 ? " وحدات" : " وحدة"); }
    /**
     * Sells q units at the sell price once stock covers q.
     */
    static Tx sellDrug(Data.Drug d, int q) {
        if (q < 1) return tx(false, "اختر كمية صحيحة.");
        if (Save.stock(d.id) < q) return tx(false, "المخزون لا يكفي: عندك " + units(Save.stock(d.id)) + " فقط.");
        int gain = sellPrice(d) * q;
        Save.addStock(d.id, -q); addCoins(gain);
        return tx(true, "بعت " + units(q) + " من " + d.n + " مقابل " + gain + " عملة.");
    }

    // ════════════════ shop ════════════════
    static boolean stackable(Data.Item it) { return it.kind.equals("supply"); }
    /**
     * Supplies, equipment and staff can be sold; other kinds cannot.
     */
    static boolean sellable(Data.Item it) { return it.kind.equals("supply") || it.kind.equals("equip") || it.kind.equals("staff"); }
    /** Refund per purchase: price × the item's sell fraction (0.5 when unset). */
    static int itemSellPrice(Data.Item it) { return (int) Math.round(it.price * (it.sell > 0 ? it.sell : 0.5)); }
    /** q counts purchases of a supply (each adds eff.n units); other kinds are bought one at a time. */
    static Tx buyItem(Data.Item it, int q) {
        // Non-supplies are bought one at a time whatever q is.
        q = stackable(it) ? q : 1;
        if (q < 1) return tx(false, "اختر كمية صحيحة.");
        boolean bundle = it.kind.equals("bundle");
        // Bundles can be bought again; other non-supplies only while not owned.
        if (!stackable(it) && !bundle && Save.owns(it.id)) return tx(false, "تملك " + it.n + " بالفعل.");
        int cost = it.price * q;
        if (Save.coins() < cost) return tx(false, "التكلفة " + cost + " عملة ورصيدك " + Save.coins() + " فقط.");
        String msg;
        if (stackable(it)) {
            // Each purchase adds eff.n units (1 when unset) under the eff.inv key: 3 purchases of
            // a 5-pack add 15.
            int n = q * it.eff.optInt("n", 1);
            Save.addInv(it.eff.optString("inv"), n);
            msg = "أضيف إلى حقيبتك: " + it.n + " × " + n;
        } else if (bundle) {
            List<String> got = new ArrayList<>();
            JSONObject inv = it.eff.optJSONObject("inv");
            // A bundle adds each positive count of its "inv" map to the bag.
            if (inv != null) for (Iterator<String> k = inv.keys(); k.hasNext();) {
                String key = k.next(); int n = inv.optInt(key, 0);
                if (n > 0) { Save.addInv(key, n); got.add(invName(key) + " × " + n); }
            }
            int st = it.eff.optInt("stock", 0);
            // A bundle's "stock" value adds that many units to every stocked drug.
            if (st > 0) { for (Data.Drug d : Data.drugs.values()) if (d.stock) Save.addStock(d.id, st); got.add("+" + units(st) + " لكل دواء"); }
            msg = "فُتحت الحزمة: " + (got.isEmpty() ? it.n : String.join("، ", got));
        } else {
            // Ownership is recorded under "own".
            Save.put(Save.o("own"), it.id, 1); Save.invalidate();
            msg = it.kind.equals("staff") ? "انضم " + it.n + " إلى فريقك."
                : it.kind.equals("equip") ? "اشتريت " + it.n + "، ومزاياه تعمل الآن."
                : "أصبح " + it.n + " ملكك. فعّله من صفحته.";
        }
        // Coins are taken after the goods are granted; the balance was checked above.
        addCoins(-cost); Save.stAdd("buys", 1);
        return tx(true, msg);
    }
    /** The shop name of the supply stored under inventory key k (the key itself when unknown). */
    static String invName(String k) {
        // Finds the first supply whose eff.inv equals k.
        for (Data.Item x : Data.shopItems) if (x.kind.equals("supply") && k.equals(x.eff.optString("inv"))) return x.n;
        return k;
    }
    /** Supplies sell by unit (q units, refunded pro rata when a purchase holds eff.n > 1 units);
     *  equipment and staff must be owned and are sold whole. */
    static Tx sellItem(Data.Item it, int q) {
        // Supplies sell by unit; equipment and staff sell whole.
        if (!sellable(it)) return tx(false, "لا يمكن بيع هذا العنصر.");
        if (stackable(it)) {
            String key = it.eff.optString("inv");
            if (q < 1) return tx(false, "اختر كمية صحيحة.");
            if (Save.inv(key) < q) return tx(false, "لا يكفي ما عندك: " + units(Save.inv(key)) + " فقط.");
            // A 60-coin purchase of 3 units with sell fraction 0.5 refunds 30; selling 2 units
            // gives round(30 × 2 / 3) = 20.
            int gain = (int) Math.round(itemSellPrice(it) * q / (double) Math.max(1, it.eff.optInt("n", 1)));
            Save.addInv(key, -q); addCoins(gain);
            return tx(true, "بعت " + units(q) + " من " + it.n + " مقابل " + gain + " عملة.");
        }
        if (!Save.owns(it.id)) return tx(false, "لا تملك " + it.n + ".");
        int gain = itemSellPrice(it);
        // Removes ownership, then pays the refund.
        Save.o("own").remove(it.id); Save.invalidate(); addCoins(gain);
        return tx(true, (it.kind.equals("staff") ? "أنهيت عقد " : "بعت ") + it.n + " مقابل " + gain + " عملة.");
    }
    /** Theme and avatar fill their slot; a title toggles on and off. */
    static void equipCosmetic(Data.Item it) {
        // Unowned items are ignored; an equipped title selected again is cleared to an empty
        // string.
        if (!Save.owns(it.id)) return;
        if (it.kind.equals("theme") || it.kind.equals("avatar")) Save.put(Save.o("eq"), it.kind, it.id);
        else if (it.kind.equals("title")) Save.put(Save.o("eq"), "title", Save.eq("title").equals(it.id) ? "" : it.id);
    }
}
