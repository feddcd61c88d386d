/*
 * Keeps a list of documents in a JSON state map stored at wallet/docs.json, each one pointing at a
 * copy of a photo or PDF in wallet/files, and works out expiry reminders from that list. Each edit
 * (add, edit, remove, days) loads the state, changes it and stores it back while holding LOCK. It
 * then calls rearm to point the single alarm at the next unsent reminder, and returns a fresh list
 * for the screens. reminders expands the documents into dated entries; due records fired keys in
 * the state's "sent" list so each one fires once, and nextAt finds the earliest future unsent
 * entry.
 */
package bot.tab.seder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// The Wallet: documents filed once as a photo or PDF, with a reminder before each one expires.
// The doc list (docs.json) and the files both live under wallet/ in the data folder.
final class Wallet {

    /**
     * A fixed 24 hours in milliseconds. daysLeft rounds after dividing by it, so a 23- or 25-hour
     * day at a clock change still counts as one day.
     */
    static final long DAY = 86_400_000L;

    /**
     * Sent to the screens by list as the type choices. add stores whatever type string arrives,
     * with "Other" as the default.
     */
    static final String[] TYPES = {"ID card", "Driver's license", "Passport", "Insurance",
            "Car registration", "Health card", "Credit card", "Other"};

    // ---------- locations ----------

    static File dir(File dataDir) {
        File d = new File(dataDir, "wallet");
        // Creates wallet/files as a side effect of every call, so callers that build paths into
        // files/ can count on the folder being there.
        new File(d, "files").mkdirs();
        return d;
    }

    static File db(File dataDir) {
        return new File(dir(dataDir), "docs.json");
    }

    /**
     * A missing file gives the default state, with no docs and reminders at 30, 7 and 1 days. A
     * file that cannot be read, or whose top level is not an object, is refused, so that no store
     * writes the default over it.
     */
    static Map<String, Object> load(File dataDir) {
        try {
            File f = db(dataDir);
            if (f.isFile()) {
                Object o = Json.parse(FileMgr.readText(f));
                // Any exception raised here, including the IOException for a top level that is not
                // an object, ends in the catch below as a UserError.
                if (o instanceof Map) return (Map<String, Object>) o;
                throw new IOException("not a wallet");
            }
        } catch (Exception e) {
            throw new Core.UserError("Your wallet could not be read");
        }
        // default reminders: 30 days, a week and the day before
        return Json.obj("docs", new ArrayList<Object>(),
                "days", new ArrayList<Object>(Arrays.asList(30L, 7L, 1L)));
    }

    static void store(File dataDir, Map<String, Object> state) throws IOException {
        // Overwrites the whole file with the given state. Callers that change state hold LOCK from
        // load through store, so two edits cannot drop each other's changes.
        FileMgr.writeText(db(dataDir), Json.str(state));
    }

    // ---------- the documents ----------

    static List<Map<String, Object>> docs(Map<String, Object> state) {
        // Entries that are not maps are skipped. The maps added are the state's own objects, not
        // copies; edit and remove change the map that find returns and then store the whole state,
        // which depends on this.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Tools.list(state.get("docs")))
            if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    /**
     * Removed documents are still in the list and are found here, which restore and export rely
     * on. A missing id throws a UserError.
     */
    static Map<String, Object> find(Map<String, Object> state, String id) {
        for (Map<String, Object> d : docs(state))
            if (id.equals(d.get("id"))) return d;
        throw new Core.UserError("That document is gone");
    }

    // A document may be served only from the one folder it lives in, without climbing out of it.
    static boolean mayServe(Core core, String path) {
        // Wrapping the path in slashes lets one contains() catch ".." at the start, the end or in
        // between. For example, "…/wallet/files/../docs.json" becomes
        // "/…/wallet/files/../docs.json/", which contains "/../" and is refused.
        return path.startsWith(new File(core.dataDir, "wallet/files").getPath() + "/")
                && !("/" + path + "/").contains("/../");
    }

    // ---------- dates ----------

    // year-month-day to local midnight of that day; 0 when there is no date
    static long day(String ymd) {
        if (ymd == null || ymd.trim().isEmpty()) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing refuses a day past the month's end instead of rolling it into the
            // next month. The result is midnight in the default time zone.
            f.setLenient(false);
            return f.parse(ymd.trim()).getTime();
        } catch (Exception e) {
            throw new Core.UserError("Pick a real date (year-month-day)");
        }
    }

    /**
     * No expiry gives Long.MAX_VALUE, which status turns into "none" and which sorts last in list.
     * Otherwise today is cut back to local midnight, so an expiry of tomorrow gives 1, today gives
     * 0 and yesterday gives -1.
     */
    static long daysLeft(String expires, long now) {
        long d = day(expires);
        if (d == 0) return Long.MAX_VALUE;
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return Math.round((d - today.getTimeInMillis()) / (double) DAY);
    }

    // each reminder day becomes an alarm on that day at 09:00
    static final long REMIND_HOUR = 9;

    /**
     * Builds one entry per live document and reminder offset, skipping removed documents, those
     * with remind off and those with no expiry. An expiry with days [30, 7, 1] gives three entries
     * at 09:00 on the days 30, 7 and 1 before it.
     */
    static List<Map<String, Object>> reminders(Map<String, Object> state) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Long> days = new ArrayList<>();
        for (Object o : Tools.list(state.get("days"))) if (o instanceof Number) days.add(((Number) o).longValue());
        for (Map<String, Object> d : docs(state)) {
            if (Json.b(d, "removed", false)) continue;
            if (!Json.b(d, "remind", true)) continue;
            long exp = day(Json.s(d, "expires", ""));
            if (exp == 0) continue;
            for (long before : days) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(exp);
                at.add(Calendar.DATE, (int) -before);
                // Only the hour is set, because exp is already midnight and its minutes and
                // seconds are zero.
                at.set(Calendar.HOUR_OF_DAY, (int) REMIND_HOUR);
                out.add(Json.obj("id", d.get("id"), "title", d.get("title"), "days", before,
                        "at", at.getTimeInMillis(),
                        // dated by the expiry so moving it re-arms correctly, and keyed apart per
                        // offset so one reminder does not eat its neighbours
                        "key", d.get("id") + ":" + Json.s(d, "expires", "") + ":" + before));
            }
        }
        // Sorted by time so that nextAt can return the first entry that qualifies.
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(Json.l(a, "at", 0), Json.l(b, "at", 0));
            }
        });
        return out;
    }

    /**
     * Returns the first reminder strictly after now whose key is not in "sent", or 0 when there is
     * none. Past entries are left to due even if unsent.
     */
    static long nextAt(File dataDir, long now) {
        Map<String, Object> state = load(dataDir);
        Set<String> done = new HashSet<>(Core.strList(state.get("sent")));
        for (Map<String, Object> r : reminders(state)) {
            if (Json.l(r, "at", 0) <= now) continue;
            if (done.contains(Json.s(r, "key", ""))) continue;
            return Json.l(r, "at", 0);
        }
        return 0;
    }

    // Reminders due now, each once; ones more than three days late are skipped, not piled up.
    static List<Map<String, Object>> due(File dataDir, long now) throws IOException {
        synchronized (LOCK) {
            Map<String, Object> state = load(dataDir);
            List<String> done = Core.strList(state.get("sent"));
            List<Map<String, Object>> hit = new ArrayList<>();
            for (Map<String, Object> r : reminders(state)) {
                long at = Json.l(r, "at", 0);
                String key = Json.s(r, "key", "");
                // Only reminders in the window (now minus 3 days, now] fire. A 09:00 reminder from
                // four days ago falls outside it here, and nextAt passes over it too because it is
                // in the past.
                if (at > now || at <= now - 3 * DAY) continue;     // due, and not older than 3 days
                // Checking and adding to done as the loop runs also stops a key that appears twice
                // in one pass from firing twice.
                if (done.contains(key)) continue;
                done.add(key);
                hit.add(r);
            }
            // The file is rewritten only when something new fired, so a check that finds nothing
            // leaves docs.json untouched.
            if (!hit.isEmpty()) {
                state.put("sent", new ArrayList<>(done));
                store(dataDir, state);
            }
            return hit;
        }
    }

    /**
     * Guards the load-change-store sequences in this class within one process. Reads such as
     * nextAt and list do not take it.
     */
    static final Object LOCK = new Object();

    static String noteText(Map<String, Object> reminder) {
        long d = Json.l(reminder, "days", 0);
        // Uses the reminder's offset, not a fresh count of days left. An offset of 7 gives
        // "Passport expires in 7 days", and an offset of 1 or less gives "expires tomorrow".
        return Json.s(reminder, "title", "A document") + (d <= 1 ? " expires tomorrow"
                : " expires in " + d + " days");
    }

    // ---------- what the screens get ----------

    static void rearm(Core core) {
        try {
            Tools.Media m = Tools.MEDIA;
            // When MEDIA is null no alarm is set. Every Throwable is swallowed, so an edit that
            // has already been stored does not fail because of the alarm.
            if (m != null) m.walletAlarm(nextAt(core.dataDir, System.currentTimeMillis()));
        } catch (Throwable ignored) {
        }
    }

    static Map<String, Object> view(Core core, Map<String, Object> d, long now) {
        // A shallow copy, so the display fields added below (daysLeft, status, path, exists) are
        // never written back into the stored state.
        Map<String, Object> out = new LinkedHashMap<>(d);
        long left = daysLeft(Json.s(d, "expires", ""), now);
        // No expiry shows as null rather than Long.MAX_VALUE.
        out.put("daysLeft", left == Long.MAX_VALUE ? null : left);
        out.put("status", status(left));
        File f = new File(new File(dir(core.dataDir), "files"), Json.s(d, "file", ""));
        out.put("path", f.getPath());
        out.put("exists", f.isFile());
        return out;
    }

    /**
     * Negative means expired, and 0 to 30 inclusive is "soon", including a document that expires
     * today. For example, 30 gives "soon" and 31 gives "ok".
     */
    static String status(long left) {
        if (left == Long.MAX_VALUE) return "none";
        if (left < 0) return "expired";
        if (left <= 30) return "soon";
        return "ok";
    }

    static Object list(Core core) {
        long now = System.currentTimeMillis();
        Map<String, Object> state = load(core.dataDir);
        List<Object> live = new ArrayList<>(), removed = new ArrayList<>();
        // soonest to expire first
        List<Map<String, Object>> sorted = docs(state);
        Collections.sort(sorted, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(daysLeft(Json.s(a, "expires", ""), System.currentTimeMillis()),
                        daysLeft(Json.s(b, "expires", ""), System.currentTimeMillis()));
            }
        });
        // The soon and expired counts include live documents only; removed ones are listed apart
        // and not counted.
        int soon = 0, expired = 0;
        for (Map<String, Object> d : sorted) {
            Map<String, Object> v = view(core, d, now);
            if (Json.b(d, "removed", false)) removed.add(v);
            else {
                live.add(v);
                if ("soon".equals(v.get("status"))) soon++;
                if ("expired".equals(v.get("status"))) expired++;
            }
        }
        return Json.obj("docs", live, "removed", removed,
                "types", Arrays.asList(TYPES), "days", state.get("days"),
                "soon", soon, "expired", expired, "next", nextAt(core.dataDir, now));
    }

    // ---------- editing ----------

    // the file is copied in, not moved: the original stays where the user had it
    static Object add(Core core, Map<String, Object> o) throws Exception {
        // Every check runs before anything is copied, so a rejected request leaves nothing in
        // files/.
        File src = Tools.readable(core, Json.s(o, "path", ""));
        String ext = Core.extOf(src.getName());
        if (!Core.kindOf(src.getName()).equals("Pictures") && !ext.equals("pdf"))
            throw new Core.UserError("Add a photo or a PDF");
        String title = Json.s(o, "title", "").trim();
        if (title.isEmpty()) throw new Core.UserError("Give it a name, like “Driver's license”");
        String expires = Json.s(o, "expires", "").trim();
        // Throws for a malformed date. A blank expiry passes and means the document has none.
        day(expires);                               // validates

        // The time in base 36, followed by a random value below 1296 (36 squared) written as one
        // or two base-36 digits.
        String id = Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296), 36);
        File dst = new File(new File(dir(core.dataDir), "files"), id + "." + ext);
        copy(src, dst);

        synchronized (LOCK) {
            Map<String, Object> state = load(core.dataDir);
            List<Object> d = Tools.list(state.get("docs"));
            // When docs is missing or not a List, the list from Tools.list is put in its place so
            // that the new entry is part of the stored state.
            if (!(state.get("docs") instanceof List)) state.put("docs", d);
            d.add(Json.obj("id", id, "title", title, "type", Json.s(o, "type", "Other"),
                    "expires", expires, "number", Json.s(o, "number", "").trim(),
                    "note", Json.s(o, "note", "").trim(), "file", dst.getName(),
                    "kind", ext.equals("pdf") ? "pdf" : "photo", "from", src.getName(),
                    "added", System.currentTimeMillis(),
                    "remind", Json.b(o, "remind", true)));
            store(core.dataDir, state);
        }
        rearm(core);
        return list(core);
    }

    /**
     * Only keys present in the request change, and a present but empty value is stored as empty. A
     * blank expires clears the expiry, and remind changes only when it is a real Boolean.
     */
    static Object edit(Core core, Map<String, Object> o) throws Exception {
        synchronized (LOCK) {
            Map<String, Object> state = load(core.dataDir);
            Map<String, Object> d = find(state, Json.s(o, "id", ""));
            for (String k : new String[]{"title", "type", "number", "note"})
                if (o.containsKey(k)) d.put(k, Json.s(o, k, "").trim());
            if (o.containsKey("expires")) {
                String exp = Json.s(o, "expires", "").trim();
                day(exp);                           // validates
                d.put("expires", exp);
            }
            if (o.get("remind") instanceof Boolean) d.put("remind", o.get("remind"));
            // Checked after the changes so a title cannot be blanked. Throwing here skips store,
            // so the file keeps its old contents.
            if (Json.s(d, "title", "").isEmpty()) throw new Core.UserError("Give it a name");
            store(core.dataDir, state);
        }
        rearm(core);
        return list(core);
    }

    // Marks a document removed (or restores it) rather than deleting it, so it can be brought back.
    static Object remove(Core core, String id, boolean gone) throws Exception {
        synchronized (LOCK) {
            Map<String, Object> state = load(core.dataDir);
            Map<String, Object> d = find(state, id);
            d.put("removed", gone);
            if (gone) d.put("removedAt", System.currentTimeMillis());
            else d.remove("removedAt");
            store(core.dataDir, state);
        }
        rearm(core);
        Map<String, Object> l = FileMgr.map(list(core));
        l.put("undoId", gone ? id : null);
        return l;
    }

    // how many days ahead to remind, 1 to 365, no repeats
    static Object days(Core core, Map<String, Object> o) throws Exception {
        // Non-numbers, values outside 1 to 365 and repeats are dropped, and order is kept. For
        // example, [30, 7, 7, 0, 400] becomes [30, 7], and longValue turns 7.5 into 7.
        List<Object> in = Tools.list(o.get("days"));
        List<Long> days = new ArrayList<>();
        for (Object e : in) if (e instanceof Number) {
            long n = ((Number) e).longValue();
            if (n >= 1 && n <= 365 && !days.contains(n)) days.add(n);
        }
        if (days.isEmpty()) throw new Core.UserError("Pick at least one reminder");
        synchronized (LOCK) {
            Map<String, Object> state = load(core.dataDir);
            // The "sent" keys are left alone. Because keys include the offset, a newly added
            // offset arms fresh reminders while already sent ones stay sent.
            state.put("days", days);
            store(core.dataDir, state);
        }
        rearm(core);
        return list(core);
    }

    // ---------- sharing back out ----------

    // A copy in Download, named for the document's title.
    static Object export(Core core, String id) throws Exception {
        // Works for removed documents as well, since find does not check the removed flag.
        Map<String, Object> d = find(load(core.dataDir), id);
        File src = new File(new File(dir(core.dataDir), "files"), Json.s(d, "file", ""));
        if (!src.isFile()) throw new Core.UserError("That document's file is gone");
        File dst = Tools.fresh(new File(core.root, "Download/Seder Wallet"),
                Json.s(d, "title", "Document"), Core.extOf(src.getName()));
        copy(src, dst);
        Tools.saved(core, dst);
        return Json.obj("path", dst.getPath(), "name", dst.getName());
    }

    /**
     * Writes to a ".part" file and renames it only after its length matches the source, so dst
     * only ever appears complete. On a short copy or a failed rename the temp file is deleted and
     * an IOException is thrown.
     */
    static void copy(File src, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        File tmp = new File(dst.getPath() + ".part");
        InputStream in = new FileInputStream(src);
        OutputStream out;
        // Closes the input when the output cannot be opened, since the finally below is not yet in
        // effect.
        try { out = new FileOutputStream(tmp); } catch (IOException e) { in.close(); throw e; }
        try {
            byte[] buf = new byte[64 * 1024];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
        if (tmp.length() != src.length() || !tmp.renameTo(dst)) {
            tmp.delete();
            throw new IOException("could not copy " + src.getName());
        }
    }

    // ---------- requests ----------

    static Object route(Core core, String op, Map<String, Object> a) throws Exception {
        // "remove" and "restore" both go to remove with the flag flipped. "open" and "share" need
        // a native handle and fail with a UserError when FileMgr.nat gives null. Any other name is
        // refused.
        switch (op) {
            case "list":
                return list(core);
            case "add":
                return add(core, a);
            case "edit":
                return edit(core, a);
            case "days":
                return days(core, a);
            case "remove":
                return remove(core, Json.s(a, "id", ""), true);
            case "restore":
                return remove(core, Json.s(a, "id", ""), false);
            case "open": {
                Map<String, Object> d = find(load(core.dataDir), Json.s(a, "id", ""));
                FileMgr.Native n = FileMgr.nat(core);
                if (n == null) throw new Core.UserError("Opening works in the app");
                n.openFile(new File(new File(dir(core.dataDir), "files"), Json.s(d, "file", "")).getPath());
                return Json.obj("ok", true);
            }
            case "share": {
                Map<String, Object> d = find(load(core.dataDir), Json.s(a, "id", ""));
                FileMgr.Native n = FileMgr.nat(core);
                if (n == null) throw new Core.UserError("Sharing works in the app");
                n.share(Collections.singletonList(
                        new File(new File(dir(core.dataDir), "files"), Json.s(d, "file", "")).getPath()));
                return Json.obj("ok", true);
            }
            case "export":
                return export(core, Json.s(a, "id", ""));
            default:
                throw new Core.UserError("Unknown request " + op);
        }
    }
}
