package com.fenvivio.doctorgame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save file = JSON. Reading is schema-free (getters never assume keys exist), so older saves
 * and blobs with unknown fields still load.
 *
 * v1 import: {@link #importV1} takes the raw localStorage value of the previous build
 * and carries its progress over into the current save layout.
 */
final class Save {
    /**
     * init, reset and importV1 replace this root wholesale. Child objects fetched before that
     * belong to the old document.
     */
    static JSONObject r = new JSONObject();
    static File dir, file, bak, tmp;
    static boolean existed = false;
    static double bonusCache = -1.0;

    static void init(File d) {
        dir = d; file = new File(d,"save.json"); bak = new File(d,"save.bak"); tmp = new File(d,"save.tmp");
        existed = false;
        JSONObject src = readFile(file);
        if (src == null) src = readFile(bak);   // crash mid-write? the .bak is the last good save
        try {
            // Defaults come first, so keys missing from an older save keep their default values.
            r = defaults();
            if (src != null) { existed = true; deepMerge(r, src);
                // keep the live session intact as an object
                if (src.has("ses")) r.put("ses", src.getJSONObject("ses")); }
        } catch (Exception e) { try { r = defaults(); } catch (Exception e2) { r = new JSONObject(); } }
        // Owned items may have changed, so cached bonus sums are stale.
        bcache.clear();
    }

    static JSONObject readFile(File f) {
        // Files shorter than 2 bytes (less than "{}") or unparsable ones read as missing, which
        // sends init to save.bak.
        try { if (f.exists() && f.length()>=2) return new JSONObject(Data.readAll(new FileInputStream(f))); } catch (Exception ig) {}
        return null;
    }

    /** Write-atomic + synced: write temp → flush + fsync → rename over. The live file is always
     *  a complete save, and the previous one survives as save.bak. False when the write failed. */
    static synchronized boolean save() {
        try {
            // Nothing is written before init has set the paths.
            if (dir == null) return false;
            byte[] data = r.toString().getBytes("UTF-8");
            try (FileOutputStream fo = new FileOutputStream(tmp)) { fo.write(data); fo.flush(); try { fo.getFD().sync(); } catch (Exception ig) {} }
            // The current file becomes save.bak before the temp file takes its place. If that
            // rename fails, the data is written straight into save.json.
            if (file.exists()) { bak.delete(); file.renameTo(bak); }
            if (!tmp.renameTo(file)) { try (FileOutputStream f2 = new FileOutputStream(file)) { f2.write(data); } }
            return true;
        } catch (Exception ig) { return false; }
    }

    /**
     * Writes the fresh defaults to disk immediately.
     */
    static void reset() { try { r = defaults(); } catch (Exception ig) {} bcache.clear(); save(); }

    static JSONObject defaults() throws JSONException {
        JSONObject d = new JSONObject();
        d.put("v",2);
        d.put("name","دكتور");
        d.put("coins",200);
        d.put("xp",0); d.put("rank",0); d.put("skillPts",0);
        d.put("skills", new JSONObject("{\"dx\":0,\"er\":0,\"talk\":0,\"eco\":0}"));
        // department upgrade levels
        d.put("up", new JSONObject("{\"lab\":0,\"rad\":0,\"er\":0,\"pharm\":0,\"nurse\":0,\"lib\":0,\"opd\":0,\"icu\":0}"));
        d.put("prog", new JSONObject());
        d.put("seen", new JSONObject());
        d.put("ach", new JSONObject());
        d.put("inv", new JSONObject("{\"hint\":3,\"revive\":0,\"xpb\":0,\"coinb\":0,\"stabkit\":0,\"dxretry\":0,"
            + "\"freetest\":0,\"lifeup\":0,\"express\":0,\"shield\":0,\"coffee\":0}"));
        d.put("own", new JSONObject("{\"neon\":1,\"av0\":1}"));
        d.put("eq", new JSONObject("{\"theme\":\"neon\",\"avatar\":\"av0\",\"title\":\"\"}"));
        d.put("stock", new JSONObject());
        d.put("pharm", new JSONObject("{\"last\":0,\"since\":0,\"log\":[],\"count\":0}"));
        // stats: lifetime counters
        d.put("stats", new JSONObject("{\"cases\":0,\"perfect\":0,\"deaths\":0,\"hints\":0,"
            + "\"events\":0,\"eventsOk\":0,\"cpr\":0,\"endlessBest\":0,\"dailyStreak\":0,\"lastDaily\":\"\","
            + "\"loginStreak\":0,\"lastLogin\":\"\",\"coinsEarned\":0,\"mini\":{},"
            + "\"stars\":0,\"levels\":0,\"noHintWins\":0,\"bosses\":0,\"dxOk\":0,\"worldsPlayed\":{},"
            + "\"buys\":0,\"drugsBought\":0,\"deliveries\":0,\"spent\":0,\"emergency\":0}"));
        d.put("settings", new JSONObject("{\"sfx\":0.8,\"music\":0.4,\"fs\":1,\"contrast\":false,\"motion\":true,"
            + "\"vib\":true,\"read\":true,\"hints\":true,\"firstRun\":true}"));
        d.put("opdDay", "");
        return d;
    }

    // Recursive merge of src into dst: nested objects merge key by key, other values overwrite;
    // defaults that src doesn't mention stay. "ses" is skipped.
    @SuppressWarnings("unchecked")
    static void deepMerge(JSONObject dst, JSONObject src) throws JSONException {
        for (Iterator<String> it = src.keys(); it.hasNext();) {
            String k = it.next();
            Object v = src.get(k);
            if (k.equals("ses")) continue;
            Object cur = dst.opt(k);
            // When either side is not an object the src value replaces the default, e.g.
            // "skills":5 replaces the skills object.
            if (v instanceof JSONObject && cur instanceof JSONObject) deepMerge((JSONObject)cur, (JSONObject)v);
            else dst.put(k, v);
        }
    }

    // ── v1 import ──
    /** json: the raw localStorage value. Returns true if it was imported and saved. */
    static boolean importV1(String json) {
        try {
            JSONObject s = new JSONObject(json);
            JSONObject d = defaults();
            // owned themes/avatars and equipped cosmetics carry over
            JSONObject own = d.getJSONObject("own"), eq = d.getJSONObject("eq");
            final String[] AV = {"\ud83e\uddd1\u200d\u2695\ufe0f","\ud83d\udc68\u200d\u2695\ufe0f","\ud83d\udc69\u200d\u2695\ufe0f",
                    "\ud83e\uddb8","\ud83e\uddb8\u200d\u2640\ufe0f","\ud83e\uddd9","\ud83e\udd16","\ud83e\udd81","\ud83d\udc2f","\ud83e\udd89"};
            JSONObject o = s.optJSONObject("owned");
            if (o != null) {
                JSONArray th = o.optJSONArray("themes");
                // Theme ids are kept as written. Duplicates just set the same key again.
                if (th != null) for (int i=0;i<th.length();i++) own.put(th.getString(i), 1);
                JSONArray av = o.optJSONArray("avatars");
                // Avatars match AV by exact string, and index k becomes id "av"+k. Unmatched
                // entries are dropped.
                if (av != null) for (int i=0;i<av.length();i++) for (int k=0;k<AV.length;k++) if (AV[k].equals(av.getString(i))) own.put("av"+k,1);
            }
            String et = s.optString("theme","neon");
            // A theme is equipped only if it is owned after import. Otherwise "neon" stays.
            if (own.has(et)) eq.put("theme", et);
            String ea = s.optString("avatar",AV[0]);
            // With no match the default avatar "av0" stays equipped.
            for (int k=0;k<AV.length;k++) if (AV[k].equals(ea)) eq.put("avatar","av"+k);
            // inventory: hints and revives from v1 "inv", XP boost from "boostLeft"
            JSONObject dInv = d.getJSONObject("inv"), sInv = s.optJSONObject("inv");
            // Without a v1 "inv" the defaults stay (hint 3). A missing hint key also gives 3.
            if (sInv != null) { dInv.put("hint", sInv.optInt("hint",3)); dInv.put("revive", sInv.optInt("revive",0)); }
            // Negative boost counts clamp to 0.
            dInv.put("xpb", Math.max(0, s.optInt("boostLeft", 0)));
            // plain state objects/values carry straight over
            for (String k: new String[]{"name","coins","xp","rank","skillPts","skills","up","prog","seen","ach","stats","opdDay"}) {
                if (s.has(k)) { Object v = s.get(k); Object cur=d.opt(k); if (v instanceof JSONObject && cur instanceof JSONObject) deepMerge((JSONObject)cur,(JSONObject)v); else d.put(k,v); }
            }
            JSONObject st = s.optJSONObject("settings");
            if (st != null) deepMerge(d.getJSONObject("settings"), st);
            // Cleared so a migrated player skips the Welcome screen.
            d.getJSONObject("settings").put("firstRun", false);
            // r is replaced only after every step succeeds. Any exception leaves the current save
            // untouched and returns false; a failed write keeps the import in memory and returns
            // false too.
            r = d; bcache.clear(); return save();
        } catch (Exception e) { return false; }
    }

    // ── typed access into the root doc ──
    static JSONObject o(String k) { JSONObject o = r.optJSONObject(k); if (o==null){o=new JSONObject(); try{r.put(k,o);}catch(Exception ig){}} return o; }
    static int geti(String k) { return r.optInt(k, 0); }
    static void put(String k, Object v) { try { r.put(k, v); } catch (Exception ig) {} }
    static void put(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (Exception ig) {} }
    static String gets(String k) { return r.optString(k, ""); }

    static int coins() { return geti("coins"); }
    static int skill(String s) { return o("skills").optInt(s,0); }
    static int up(String d) { return o("up").optInt(d,0); }
    static int inv(String item) { return o("inv").optInt(item,0); }
    /**
     * Clamped at 0, e.g. 2 hints plus -5 gives 0.
     */
    static void addInv(String item, int delta) { put(o("inv"), item, Math.max(0, inv(item)+delta)); }
    static int st(String k) { return o("stats").optInt(k,0); }
    static void stAdd(String k, int n) { put(o("stats"), k, st(k)+n); }
    static void stMax(String k, int n) { put(o("stats"), k, Math.max(st(k), n)); }
    static int stock(String drug) { return o("stock").optInt(drug, 0); }
    static void addStock(String drug, int delta) { put(o("stock"), drug, Math.max(0, stock(drug)+delta)); }
    /**
     * Ownership is key presence. The stored value is never read.
     */
    static boolean owns(String id) { return o("own").has(id); }
    static double set(String k, double def) { return o("settings").optDouble(k, def); }
    static boolean setb(String k) { return o("settings").optBoolean(k, false); }
    static String eq(String slot) { return o("eq").optString(slot, ""); }

    /** Sum a numeric effect key across every owned equipment/staff item we have data for.
     *  Results are cached per key; {@link #invalidate} clears the cache. */
    static final Map<String,Double> bcache = new HashMap<>();
    /**
     * Ids missing from Data.itemById are skipped, and only "equip" and "staff" items count. Call
     * invalidate after any change to "own".
     */
    static double bonus(String effKey) {
        Double cv = bcache.get(effKey); if (cv!=null) return cv;
        double s=0; JSONObject own=o("own"); for (Iterator<String> it=own.keys(); it.hasNext();) {
            Data.Item item = Data.itemById.get(it.next()); if (item==null) continue;
            if (item.cat.equals("equip")||item.cat.equals("staff")) s += item.eff.optDouble(effKey,0);
        }
        // A sum of 0 is cached too, so lookups for unknown keys are not rescanned.
        bcache.put(effKey, s); return s;
    }
    static void invalidate() { bcache.clear(); }
}
