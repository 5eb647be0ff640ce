/*
 * Holds the game's static content in static lists, maps and small holder classes, all filled by
 * one call to load from a single JSON document. load reads the whole stream into a string, empties
 * every collection, then parses each top-level section in a fixed order, throwing on any required
 * key that is missing. The query helpers and every field here are meaningful only after load has
 * finished; until then the collections are empty and the raw JSON arrays are null.
 */
package com.fenvivio.doctorgame;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game data: all static clinical content + constants. Loaded once from a JSON stream.
 */
final class Data {

  // ════════════════ kb json reading ════════════════
  static String readAll(InputStream in) throws IOException {
    // Bytes are collected first and decoded as UTF-8 only once at the end, so a multi-byte
    // character split across two 16 KB chunks still decodes correctly.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[16384]; int n;
    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
    // The caller's stream is closed here, so it cannot be read again after this returns.
    in.close(); return b.toString("UTF-8");
  }
  /**
   * A null array yields an empty list, which lets optional keys read through optJSONArray be
   * passed in directly; entries that are not strings are turned into their string form.
   */
  static List<String> strs(JSONArray a) { List<String> l = new ArrayList<>(); if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optString(i)); return l; }

  // ════════════════ CLINICAL DATA ════════════════
  static class World { String id, n, ic; int color; }
  /**
   * Both structures hold the same World objects: the list keeps JSON order and the map is for
   * lookup by id.
   */
  static final List<World> worlds = new ArrayList<>(); static final Map<String, World> worldById = new HashMap<>();

  /**
   * Only keys named in symOrder get an entry in syms, and each value is the first two strings of
   * that key's array.
   */
  static final List<String> symOrder = new ArrayList<>(); static final Map<String, String[]> syms = new HashMap<>();
  static final LinkedHashMap<String, String> genq = new LinkedHashMap<>();
  static final List<String> examOrder = new ArrayList<>(); static final Map<String, Exam> exams = new HashMap<>();

  static class Test { String id, n, cat; int cost, min; String norm; Set<String> avoid = new HashSet<>(); }
  static final LinkedHashMap<String, Test> tests = new LinkedHashMap<>();
  static final LinkedHashMap<String, String> testCats = new LinkedHashMap<>();
  static final LinkedHashMap<String, Drug> drugs = new LinkedHashMap<>();
  static final LinkedHashMap<String, String> drugCats = new LinkedHashMap<>();
  /**
   * stock is true only when "s" is exactly 1, and price is 0 when "p" is absent.
   */
  static class Drug { String id, n, cat; int price; boolean stock; Set<String> avoid = new HashSet<>(); }

  static final Map<String, Flag> flags = new HashMap<>();
  /**
   * allergy and chronic stay null when their keys are absent, so callers must check for null.
   */
  static class Flag { String id, n, allergy, chronic; }

  static final LinkedHashMap<String, Event> events = new LinkedHashMap<>();
  /**
   * of and pf are null when absent from the JSON, while o, t, p and a are required.
   */
  static class Event { String id, t, p, pf; String[] o, of; boolean cpr; int a; }

  static final List<String> namesM = new ArrayList<>(), namesF = new ArrayList<>(), family = new ArrayList<>();
  static final List<String> levelNames = new ArrayList<>();
  static final List<String[]> arrivals = new ArrayList<>();
  /**
   * Ranks keep the order they appear in the JSON and are not sorted by xp here.
   */
  static final List<Rank> ranks = new ArrayList<>();
  static class Rank { int xp; String n; }

  static final LinkedHashMap<String, Skill> skills = new LinkedHashMap<>();
  static class Skill { String id, n, d; int max; }
  static final LinkedHashMap<String, Upg> upgrades = new LinkedHashMap<>();
  static class Upg { String id, n, ic, d; int max, base; }
  static final List<Cat> shopCats = new ArrayList<>();
  static class Cat { String id, ic, n, d; }
  static final List<Item> shopItems = new ArrayList<>(); static final Map<String, Item> itemById = new HashMap<>();
  /**
   * After load, eff is never null: an item without an "eff" object gets an empty one.
   */
  static class Item { String id, cat, kind, ic, n, d; int price; double sell; JSONObject eff; }

  static class Dis {
    /**
     * sex is null when the JSON value is null or missing, and ch is an empty string when absent.
     */
    String id, w, n, cc, on, disp, tip; int d, u, ageLo, ageHi; String sex; boolean pg, vp; String ch;
    /**
     * Each vitals key maps to a pair of doubles taken from the first two entries of its array.
     */
    LinkedHashMap<String, double[]> v = new LinkedHashMap<>();
    LinkedHashMap<String, String> sym = new LinkedHashMap<>(), ex = new LinkedHashMap<>(), ts = new LinkedHashMap<>(), snd = new LinkedHashMap<>();
    /**
     * hx and hxKey are parallel lists, so index i of hxKey flags entry i of hx.
     */
    List<String[]> hx = new ArrayList<>(); List<Boolean> hxKey = new ArrayList<>();
    List<String> dd = new ArrayList<>(), ok = new ArrayList<>(), bad = new ArrayList<>(), ev = new ArrayList<>();
    /**
     * Each inner list holds the strings of one nested rx array, in JSON order.
     */
    List<List<String>> rx = new ArrayList<>();
  }
  static final List<Dis> dis = new ArrayList<>(); static final Map<String, Dis> disById = new HashMap<>();

  /**
   * These sections are kept as raw JSON and stay null until load succeeds.
   */
  static JSONArray fa, procs, sounds, doses, rhythms;
  /**
   * Starts as an empty object so it is usable even before load, which replaces it.
   */
  static JSONObject banks = new JSONObject();
  static final Map<String, Map<String, String>> gm = new HashMap<>();
  static final Map<String, String[]> psyms = new HashMap<>();
  static final Map<String, String> pgenqQ = new HashMap<>(), pgenqA = new HashMap<>();
  /**
   * Each value is a pair in which either slot may be null, copied from JSON nulls.
   */
  static final Map<String, String[]> pflags = new HashMap<>();

  // ════════════════ queries ════════════════
  static List<Dis> disOf(String w) { List<Dis> r = new ArrayList<>(); for (Dis d : dis) if (d.w.equals(w)) r.add(d); return r; }
  /**
   * An unknown drug id gives false rather than an exception.
   */
  static boolean avoids(String drugId, String ingredient) { Drug d = drugs.get(drugId); return d != null && d.avoid.contains(ingredient); }
  /**
   * A key starting with "~" is free text shown without the tilde, so "~Viral illness" becomes
   * "Viral illness"; otherwise the disease name is used, and an unknown key such as "xyz" is
   * returned as is.
   */
  static String ddName(String k) { if (k.startsWith("~")) return k.substring(1); Dis d = disById.get(k); return d != null ? d.n : k; }

  static boolean loaded = false;

  /**
   * Synchronized on the class, so two callers cannot parse and fill the shared collections at the
   * same time.
   */
  static synchronized void load(InputStream in) throws Exception {
    // Only the first successful call parses; later calls return at once. The flag is set only
    // after every section has been read, so an exception leaves it false, and a later call
    // first empties what the failed one filled.
    if (loaded) return;
    // The credit lists declared at the end of the class are already built by the static
    // initializer before load can run, so they can be cleared here.
    for (Collection<?> c : new Collection<?>[]{ worlds, levelNames, symOrder, examOrder, namesM, namesF, family, arrivals, ranks, shopCats, shopItems, dis, creditFs, creditClinical, creditMusic }) c.clear();
    for (Map<?, ?> m : new Map<?, ?>[]{ worldById, syms, genq, exams, tests, testCats, drugs, drugCats, flags, events, skills, upgrades, itemById, disById, gm, psyms, pgenqQ, pgenqA, pflags }) m.clear();
    // The whole document is held in memory; malformed JSON throws here, after the collections have
    // been emptied.
    JSONObject j = new JSONObject(readAll(in));
    JSONArray wa = j.getJSONArray("worlds");
    for (int i = 0; i < wa.length(); i++) { JSONObject o = wa.getJSONObject(i); World w = new World(); w.id = o.getString("id"); w.n = o.getString("n"); w.ic = o.getString("ic");
      // Any failure, whether a missing "c" or a string parseColor rejects, falls back to the fixed
      // default colour instead of aborting the load.
      try { w.color = Color.parseColor(o.getString("c")); } catch (Exception e) { w.color = 0xFF2FD6A3; }
      worlds.add(w); worldById.put(w.id, w); }
    levelNames.addAll(strs(j.getJSONArray("levelNames")));
    symOrder.addAll(strs(j.getJSONArray("symOrder")));
    JSONObject so = j.getJSONObject("syms");
    // A symOrder entry with no matching key in syms throws; keys in syms that symOrder does not
    // list are ignored.
    for (String k : symOrder) { JSONArray a = so.getJSONArray(k); syms.put(k, new String[]{ a.getString(0), a.getString(1) }); }
    JSONObject gq = j.getJSONObject("genq"); Iterator<String> it = gq.keys(); while (it.hasNext()) { String k = it.next(); genq.put(k, gq.getString(k)); }
    examOrder.addAll(strs(j.getJSONArray("examOrder")));
    JSONObject ex = j.getJSONObject("exams");
    // The optional third element is the exam's min value, defaulting to 2, so ["Name","normal"]
    // gives min 2.
    for (String k : examOrder) { JSONArray a = ex.getJSONArray(k); Exam e = new Exam(); e.id = k; e.n = a.getString(0); e.normal = a.getString(1); e.min = a.optInt(2, 2); exams.put(k, e); }

    JSONArray ta = j.getJSONArray("tests");
    // A repeated test id replaces the earlier Test, but the LinkedHashMap keeps the key in its
    // first position.
    for (int i = 0; i < ta.length(); i++) { JSONObject o = ta.getJSONObject(i); Test t = new Test(); t.id = o.getString("id"); t.n = o.getString("n"); t.cat = o.getString("c"); t.cost = o.getInt("cost"); t.min = o.getInt("min"); t.norm = o.getString("norm"); t.avoid.addAll(strs(o.optJSONArray("a"))); tests.put(t.id, t); }
    JSONObject tc = j.getJSONObject("testCats"); it = tc.keys(); while (it.hasNext()) { String k = it.next(); testCats.put(k, tc.getString(k)); }
    JSONArray da = j.getJSONArray("drugs");
    // For example "s":1 gives stock true, while a missing "s" reads as 0 and gives false.
    for (int i = 0; i < da.length(); i++) { JSONObject o = da.getJSONObject(i); Drug d = new Drug(); d.id = o.getString("id"); d.n = o.getString("n"); d.cat = o.getString("c"); d.price = o.optInt("p"); d.stock = o.optInt("s") == 1; d.avoid.addAll(strs(o.optJSONArray("a"))); drugs.put(d.id, d); }
    JSONObject dc = j.getJSONObject("drugCats"); it = dc.keys(); while (it.hasNext()) { String k = it.next(); drugCats.put(k, dc.getString(k)); }

    JSONObject fl = j.getJSONObject("flags"); it = fl.keys();
    while (it.hasNext()) { String k = it.next(); JSONObject o = fl.getJSONObject(k); Flag f = new Flag(); f.id = k; f.n = o.optString("n"); f.allergy = o.optString("allergy", null); f.chronic = o.optString("chronic", null); flags.put(k, f); }

    JSONObject ev = j.getJSONObject("events"); it = ev.keys();
    while (it.hasNext()) { String k = it.next(); JSONObject o = ev.getJSONObject(k); Event e = new Event(); e.id = k; e.t = o.getString("t"); e.p = o.getString("p"); e.pf = o.optString("pf", null); e.a = o.getInt("a"); e.cpr = o.optBoolean("cpr");
      JSONArray oa = o.getJSONArray("o"); e.o = new String[oa.length()]; for (int i = 0; i < oa.length(); i++) e.o[i] = oa.getString(i);
      // When "of" is missing, e.of stays null instead of becoming an empty array.
      JSONArray of = o.optJSONArray("of"); if (of != null) { e.of = new String[of.length()]; for (int i = 0; i < of.length(); i++) e.of[i] = of.getString(i); }
      events.put(k, e); }

    namesM.addAll(strs(j.getJSONArray("namesM"))); namesF.addAll(strs(j.getJSONArray("namesF"))); family.addAll(strs(j.getJSONArray("family")));
    JSONArray ar = j.getJSONArray("arrivals");
    // Each arrival must be an array of at least two strings; further elements are ignored.
    for (int i = 0; i < ar.length(); i++) arrivals.add(new String[]{ ar.getJSONArray(i).getString(0), ar.getJSONArray(i).getString(1) });
    JSONArray rk = j.getJSONArray("ranks");
    for (int i = 0; i < rk.length(); i++) { Rank r = new Rank(); r.xp = rk.getJSONObject(i).getInt("xp"); r.n = rk.getJSONObject(i).getString("n"); ranks.add(r); }

    JSONObject sk = j.getJSONObject("skills"); it = sk.keys();
    while (it.hasNext()) { String k = it.next(); JSONObject o = sk.getJSONObject(k); Skill s = new Skill(); s.id = k; s.n = o.getString("n"); s.d = o.getString("d"); s.max = o.getInt("max"); skills.put(k, s); }
    JSONObject ug = j.getJSONObject("upgrades"); it = ug.keys();
    while (it.hasNext()) { String k = it.next(); JSONObject o = ug.getJSONObject(k); Upg u = new Upg(); u.id = k; u.n = o.getString("n"); u.ic = o.getString("ic"); u.d = o.getString("d"); u.max = o.getInt("max"); u.base = o.getInt("base"); upgrades.put(k, u); }
    JSONArray sc = j.getJSONArray("shopCats");
    for (int i = 0; i < sc.length(); i++) { JSONObject o = sc.getJSONObject(i); Cat c = new Cat(); c.id = o.getString("id"); c.ic = o.getString("ic"); c.n = o.getString("n"); c.d = o.getString("d"); shopCats.add(c); }
    JSONArray si = j.getJSONArray("shopItems");
    // sell defaults to 0 when absent, while price and the text fields are required.
    for (int i = 0; i < si.length(); i++) { JSONObject o = si.getJSONObject(i); Item item = new Item(); item.id = o.getString("id"); item.cat = o.getString("cat"); item.kind = o.getString("kind"); item.ic = o.getString("ic"); item.n = o.getString("n"); item.d = o.getString("d"); item.price = o.getInt("price"); item.sell = o.optDouble("sell", 0); item.eff = o.optJSONObject("eff"); if (item.eff == null) item.eff = new JSONObject(); shopItems.add(item); itemById.put(item.id, item); }

    JSONArray dsa = j.getJSONArray("diseases");
    for (int i = 0; i < dsa.length(); i++) {
      JSONObject o = dsa.getJSONObject(i); Dis d = new Dis();
      d.id = o.getString("id"); d.w = o.getString("w"); d.n = o.getString("n"); d.d = o.getInt("d"); d.u = o.getInt("u");
      // "age" must be an array whose first two entries are the lower and upper bounds.
      d.ageLo = o.getJSONArray("age").getInt(0); d.ageHi = o.getJSONArray("age").getInt(1);
      d.sex = o.isNull("sex") ? null : o.getString("sex");
      d.cc = o.getString("cc"); d.on = o.optString("on"); d.disp = o.getString("disp"); d.tip = o.getString("tip");
      d.pg = o.optBoolean("pg"); d.vp = o.optBoolean("vp"); d.ch = o.optString("ch", "");
      JSONObject v = o.getJSONObject("v"); Iterator<String> kit = v.keys();
      while (kit.hasNext()) { String k = kit.next(); JSONArray a = v.getJSONArray(k); d.v.put(k, new double[]{ a.getDouble(0), a.getDouble(1) }); }
      // snd is optional because fillMap returns at once on null; sym, ex and ts are required
      // objects.
      fillMap(d.sym, o.getJSONObject("sym")); fillMap(d.ex, o.getJSONObject("ex")); fillMap(d.ts, o.getJSONObject("ts")); fillMap(d.snd, o.optJSONObject("snd"));
      JSONArray hx = o.getJSONArray("hx");
      // hxKey is true only when a third element exists and equals 1, so ["q","a",1] is key while
      // ["q","a"] and ["q","a",0] are not.
      for (int h = 0; h < hx.length(); h++) { JSONArray a = hx.getJSONArray(h); d.hx.add(new String[]{ a.getString(0), a.getString(1) }); d.hxKey.add(a.length() > 2 && a.optInt(2) == 1); }
      // dd is required; ok, bad and ev become empty lists when absent.
      d.dd.addAll(strs(o.getJSONArray("dd"))); d.ok.addAll(strs(o.optJSONArray("ok"))); d.bad.addAll(strs(o.optJSONArray("bad"))); d.ev.addAll(strs(o.optJSONArray("ev")));
      JSONArray rxa = o.getJSONArray("rx"); for (int r = 0; r < rxa.length(); r++) d.rx.add(strs(rxa.getJSONArray(r)));
      dis.add(d); disById.put(d.id, d);
    }
    fa = j.getJSONArray("fa"); procs = j.getJSONArray("procs"); sounds = j.getJSONArray("sounds"); doses = j.getJSONArray("doses"); rhythms = j.getJSONArray("rhythms");
    // When "banks" is absent, an empty object is stored, so banks is never null after load.
    banks = j.optJSONObject("banks") != null ? j.optJSONObject("banks") : new JSONObject();
    JSONObject gmo = j.optJSONObject("gm");
    // Builds a two-level map: each outer key maps to its own map of string fields.
    if (gmo != null) { it = gmo.keys(); while (it.hasNext()) { String k = it.next(); JSONObject o = gmo.getJSONObject(k); Map<String, String> m = new HashMap<>(); Iterator<String> it2 = o.keys(); while (it2.hasNext()) { String fk = it2.next(); m.put(fk, o.getString(fk)); } gm.put(k, m); } }
    JSONObject psy = j.optJSONObject("psyms");
    if (psy != null) { it = psy.keys(); while (it.hasNext()) { String k = it.next(); JSONArray a = psy.getJSONArray(k); psyms.put(k, new String[]{ a.getString(0), a.getString(1) }); } }
    JSONObject pg = j.optJSONObject("pgenq");
    // The "pgenq" section is optional, but when present both its "q" and "a" objects are required.
    if (pg != null) { JSONObject q = pg.getJSONObject("q"), a = pg.getJSONObject("a"); it = q.keys(); while (it.hasNext()) { String k = it.next(); pgenqQ.put(k, q.getString(k)); } it = a.keys(); while (it.hasNext()) { String k = it.next(); pgenqA.put(k, a.getString(k)); } }
    JSONObject pf = j.optJSONObject("pflags");
    if (pf != null) { it = pf.keys(); while (it.hasNext()) { String k = it.next(); JSONArray a = pf.getJSONArray(k); pflags.put(k, new String[]{ a.isNull(0) ? null : a.getString(0), a.isNull(1) ? null : a.getString(1) }); } }
    JSONObject cr = j.getJSONObject("credits");
    // Unlike the sections above, "credits" and its lists are required, so a document without them
    // fails the whole load.
    creditFs.addAll(strs(cr.getJSONArray("fs"))); creditClinical.addAll(strs(cr.getJSONArray("clinical")));
    JSONArray mu = cr.getJSONArray("music");
    // The second element of a music credit is optional and becomes an empty string when absent.
    for (int i = 0; i < mu.length(); i++) creditMusic.add(new String[]{ mu.getJSONArray(i).getString(0), mu.getJSONArray(i).optString(1) });

    // Reached only when every section parsed, which is what keeps later calls from reparsing.
    loaded = true;
  }

  /**
   * Values that are not strings are stored in their string form, and a null object leaves the map
   * unchanged.
   */
  static void fillMap(Map<String, String> m, JSONObject o) { if (o == null) return; Iterator<String> it = o.keys(); while (it.hasNext()) { String k = it.next(); m.put(k, o.optString(k)); } }

  /**
   * Filled by the final section of load and cleared with the other lists at its start.
   */
  static final List<String> creditFs = new ArrayList<>(), creditClinical = new ArrayList<>(); static final List<String[]> creditMusic = new ArrayList<>();
  static class Exam { String id, n, normal; int min; }

  /**
   * Fixed ids that are not read from the JSON, so load neither clears nor changes them.
   */
  static final String[] DEFAULT_OK = {"parac","rest","fluids","follow","reass","iv","mon","diet","posit"};
}
