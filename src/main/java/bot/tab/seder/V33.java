/*
 * Serves the trash API (list, restore, permanently delete) and the screenshot auto-tidy API, with
 * route dispatching each request path to a handler that reads its arguments from the body map. The
 * trash handlers find each entry's original location from the undo logs: origins builds a lookup
 * and originOf resolves one path against it. Restores and deletes then run tidyAfter, which drops
 * stored trash times, prunes empty folders and logs, and reports the media change. Screenshot
 * settings and run records live in Prefs, and oldShots supplies the candidate list for both
 * preview and run.
 */
package bot.tab.seder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** /api/v33/trash/* (list, delete, restore) and /api/v33/shots/*. */
final class V33 {
    private V33() {}

    /**
     * One day in milliseconds, 86,400,000, used to turn elapsed time into whole days.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    static Object route(Core core, String path, Map<String, Object> body) throws Exception {
        switch (path) {
            case "/api/v33/trash/list":
                return trashList(core, Json.s(body, "pin", ""));
            case "/api/v33/trash/restore":
                return trashRestore(core, Core.strList(body.get("paths")), Json.b(body, "all", false),
                        Json.s(body, "pin", ""));
            case "/api/v33/trash/delete":
                return trashDelete(core, Core.strList(body.get("paths")), Json.s(body, "pin", ""));
            case "/api/v33/shots/get":
                return shotsGet(core);
            case "/api/v33/shots/set":
                return shotsSet(core, body);
            case "/api/v33/shots/preview":
                // Without a days field the preview uses the saved limit, and shotsPreview clamps
                // any other value to 7, 14 or 30.
                return shotsPreview(core, Json.l(body, "days", shotsDays(core.dataDir)));
            case "/api/v33/shots/run":
                // A forced run skips the 20-hour throttle and records its result as already seen.
                return shotsRun(core, System.currentTimeMillis(), true);
            case "/api/v33/shots/seen": {
                // The seen flag is set only when a last-run record exists, but the reply is ok
                // either way.
                Map<String, Object> p = Prefs.read(core.dataDir);
                Object last = p.get("shotsLast");
                if (last instanceof Map) {
                    Tier.cast(last).put("seen", true);
                    Prefs.write(core.dataDir, p);
                }
                return Json.obj("ok", true);
            }
            default:
                throw new Core.UserError("Unknown: " + path);
        }
    }

    /** Is this path inside one of the Seder Trash directories? */
    static boolean underTrash(Core core, String path) {
        // The separator is appended so a sibling such as "/x/TrashOld/a" does not match a trash
        // dir "/x/Trash".
        for (File t : Core.trashDirs(core.root))
            if (path.startsWith(t.getPath() + File.separator)) return true;
        return false;
    }

    /** Map trash-storage path -> original path, from the undo logs. */
    static Map<String, String> origins(Core core) {
        Map<String, String> map = new HashMap<>();
        // Each undo move is [source, destination], and only moves that landed in trash are kept. A
        // later log overwrites an earlier one for the same trash path.
        for (File log : core.undoLogs())
            for (String[] mv : Core.readUndo(log).moves)
                if (underTrash(core, mv[1])) map.put(mv[1], mv[0]);
        return map;
    }

    /** The path this trash entry should return to. Entries without their own log record are
     * rebuilt from the nearest logged parent inside the trash. */
    static String originOf(Core core, String p, Map<String, String> origins) {
        String exact = origins.get(p);
        if (exact != null) return exact;
        // Walks up from p, building the relative tail. Example: for T/a/b/c.jpg with T/a logged as
        // /home/a, the tail grows to /b/c.jpg and the result is /home/a/b/c.jpg.
        File cur = new File(p);
        String tail = "";
        while (cur.getParentFile() != null) {
            tail = File.separator + cur.getName() + tail;
            cur = cur.getParentFile();
            String o = origins.get(cur.getPath());
            if (o != null) return o + tail;
            // The climb stops at the trash directory so it never matches origins above the trash.
            if (Core.trashDirs(core.root).contains(cur)) break;
        }
        // With no logged ancestor, the path relative to its trash dir is rebuilt under core.root,
        // or, failing that, just the file name.
        for (File t : Core.trashDirs(core.root))
            if (p.startsWith(t.getPath() + File.separator))
                return new File(core.root, p.substring(t.getPath().length() + 1)).getPath();
        return new File(core.root, new File(p).getName()).getPath();
    }

    static Object trashList(Core core, String pin) {
        Prefs.checkPin(core, pin);
        List<File> files = core.trashFiles();
        Map<String, Long> times = Prefs.trashTimes(core);
        Map<String, String> origins = origins(core);
        long now = System.currentTimeMillis(); boolean auto = Prefs.autoEmptyOn(core.dataDir);
        List<Map<String, Object>> out = new ArrayList<>(); long bytes = 0;
        for (File f : files) {
            bytes += f.length();
            Map<String, Object> fi = new Core.FileInfo(f).json();
            String from = originOf(core, f.getPath(), origins);
            fi.put("from", from);
            fi.put("fromDir", Core.rel(core.root, new File(from).getParent() == null ? "" : new File(from).getParent()));
            // A file with no recorded trash time gets 0, which sorts it last.
            Long t = times.get(f.getPath()); long trashed = t == null ? 0 : t;
            fi.put("trashed", trashed);
            // Shows whole days left, floored at 0. With a 30-day keep, an item trashed 2.5 days
            // ago gives 30 - 2 = 28. An unknown time shows the full period.
            if (auto) fi.put("daysLeft", trashed == 0 ? Prefs.KEEP_DAYS
                    : Math.max(0L, Prefs.KEEP_DAYS - (now - trashed) / DAY));
            out.add(fi);
        }
        // Newest first, and equal times (such as several unknown 0s) are ordered by path so the
        // order is stable.
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = Long.compare(((Number) b.get("trashed")).longValue(), ((Number) a.get("trashed")).longValue());
                return c == 0 ? String.valueOf(a.get("path")).compareTo(String.valueOf(b.get("path"))) : c;
            }
        });
        // At most 2000 items are returned, but count and bytes cover every trash file.
        return Json.obj("items", new ArrayList<>(out.size() > 2000 ? out.subList(0, 2000) : out),
                "count", out.size(), "bytes", bytes, "autoEmpty", auto, "keepDays", Prefs.KEEP_DAYS);
    }

    static Object trashRestore(Core core, List<String> paths, boolean all, String pin) throws Exception {
        Prefs.checkPin(core, pin);
        // Restores are refused while other work is running, so files are not moved under it.
        if (core.busy()) throw new Core.UserError("Seder is busy. Wait for it to finish.");
        List<String> targets = new ArrayList<>();
        if (all) for (File f : core.trashFiles()) targets.add(f.getPath());
        else targets.addAll(paths);
        if (targets.isEmpty()) throw new Core.UserError(all ? "Seder Trash is empty" : "Nothing selected");

        Map<String, String> origins = origins(core);
        // Holds the lowercased targets already chosen in this batch, so two entries with the same
        // origin, or names that differ only by case, get distinct paths from uniquePath.
        Set<String> reserved = new HashSet<>();
        List<Map<String, Object>> done = new ArrayList<>(), failed = new ArrayList<>();
        List<String> events = new ArrayList<>();
        long bytes = 0;
        core.refreshVolumes();
        for (String p : targets) {
            File f = new File(p);
            // Paths outside trash or containing ".." are rejected one by one, and the rest of the
            // batch goes on.
            if (!underTrash(core, p) || p.contains("..")) { failed.add(Json.obj("path", p, "error", "not in Seder Trash")); continue; }
            if (!f.isFile()) { failed.add(Json.obj("path", p, "error", "file is gone")); continue; }
            File to = new File(originOf(core, p, origins));
            // If the resolved origin is itself inside trash, the file goes to the root under its
            // own name.
            if (underTrash(core, to.getPath())) to = new File(core.root, f.getName());
            to = Core.uniquePath(to, reserved);
            reserved.add(to.getPath().toLowerCase(Locale.ROOT));
            // The size is read before the move, while f still exists.
            long size = f.length();
            try {
                core.mv(f, to, null);
                done.add(Json.obj("path", p, "to", to.getPath()));
                bytes += size;
                // Events are recorded as (old, new) pairs, so tidyAfter sees both the trash path
                // and the restored path.
                events.add(p); events.add(to.getPath());
            } catch (Exception e) { failed.add(Json.obj("path", p, "error", e.getMessage())); }
        }
        // Runs after the loop, even when some items failed, so entries that did move are cleaned
        // up.
        tidyAfter(core, events);
        return Json.obj("restored", done.size(), "items", done, "failed", failed, "bytes", bytes);
    }

    static Object trashDelete(Core core, List<String> paths, String pin) {
        Prefs.checkPin(core, pin);
        if (core.busy()) throw new Core.UserError("Seder is busy. Wait for it to finish.");
        if (paths.isEmpty()) throw new Core.UserError("Nothing selected");
        List<Map<String, Object>> failed = new ArrayList<>(); List<String> gone = new ArrayList<>();
        int deleted = 0; long freed = 0;
        for (String p : paths) {
            File f = new File(p);
            if (!underTrash(core, p) || p.contains("..")) { failed.add(Json.obj("path", p, "error", "not in Seder Trash")); continue; }
            // The size is read before deleting, since a deleted file reports 0.
            long size = f.length();
            // Directories, missing files and failed deletes all count as "could not delete".
            if (f.isFile() && f.delete()) { deleted++; freed += size; gone.add(p); }
            else failed.add(Json.obj("path", p, "error", "could not delete"));
        }
        tidyAfter(core, gone);
        return Json.obj("deleted", deleted, "freed", freed, "failed", failed);
    }

    /** Drop trash-times for paths that left Seder Trash, prune emptied dirs/logs, report media changes. */
    static void tidyAfter(Core core, List<String> events) {
        if (events.isEmpty()) return;
        // The read-modify-write of trash times is locked on Prefs.class so concurrent calls do not
        // drop each other's removals.
        synchronized (Prefs.class) {
            Map<String, Long> times = Prefs.trashTimes(core);
            for (String s : events) times.remove(s);
            Prefs.saveTimes(core, times);
        }
        for (File t : Core.trashDirs(core.root)) Core.pruneEmpty(t);
        core.pruneTrashLogs();
        // Failures in the notification are swallowed, so the caller still gets its result.
        try { core.pf.mediaChanged(events); } catch (Throwable ignored) {}
    }

    /* ---- Shot tidy ----------------------------------------------------------------------- */

    static long shotsDays(File dataDir) {
        Object d = Prefs.read(dataDir).get("shotsDays");
        // Only 7, 14 and 30 are accepted. A missing or other stored value, such as 10, becomes 30.
        long v = d instanceof Number ? ((Number) d).longValue() : 30;
        return (v == 7 || v == 14 || v == 30) ? v : 30;
    }

    static boolean shotsOn(File dataDir) { return Boolean.TRUE.equals(Prefs.read(dataDir).get("shotsAuto")); }

    static Object shotsGet(Core core) {
        Map<String, Object> p = Prefs.read(core.dataDir);
        return Json.obj("on", shotsOn(core.dataDir), "days", shotsDays(core.dataDir), "last", p.get("shotsLast"));
    }

    /** Images older than the day limit, oldest first. Already-trashed and protected ones skipped.
     * Built on the shared screenshot scan (Core.screenshots). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> oldShots(Core core, long days) {
        Map<String, Object> scan = (Map<String, Object>) core.screenshots(days);
        List<Map<String, Object>> old = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) scan.get("items")) {
            String p = String.valueOf(s.get("path"));
            // Keeps only images that are not protected and not already inside a trash folder.
            if ("image".equals(s.get("cat")) && !FileMgr.isProtected(p)
                    && !p.contains(File.separator + Core.TRASH + File.separator))
                old.add(s);
        }
        // Sorts ascending by mtime, so the oldest come first and the preview's first 12 are the
        // oldest.
        Collections.sort(old, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(((Number) a.get("mtime")).longValue(), ((Number) b.get("mtime")).longValue());
            }
        });
        return old;
    }

    static Object shotsPreview(Core core, long days) {
        if (days != 7 && days != 14 && days != 30) days = 30;
        List<Map<String, Object>> old = oldShots(core, days);
        long bytes = 0;
        // Bytes sum every candidate, though only the first 12 are returned as items.
        for (Map<String, Object> o : old) bytes += ((Number) o.get("size")).longValue();
        return Json.obj("days", days, "count", old.size(), "bytes", bytes,
                "items", new ArrayList<>(old.subList(0, Math.min(12, old.size()))));
    }

    static Object shotsSet(Core core, Map<String, Object> body) {
        Map<String, Object> p = Prefs.read(core.dataDir);
        // Only keys present in the body change. An invalid days value is silently ignored and the
        // old setting stays.
        if (body.containsKey("on")) p.put("shotsAuto", Boolean.TRUE.equals(body.get("on")));
        if (body.containsKey("days")) {
            long d = Json.l(body, "days", 30);
            if (d == 7 || d == 14 || d == 30) p.put("shotsDays", d);
        }
        Prefs.write(core.dataDir, p);
        return shotsGet(core);
    }

    /** Trash every scanned screenshot older than the day limit. Without `force` it runs at most
     * once per 20h; `force` also marks the result as seen. */
    @SuppressWarnings("unchecked")
    static synchronized Map<String, Object> shotsRun(Core core, long now, boolean force) throws Exception {
        Map<String, Object> p = Prefs.read(core.dataDir);
        if (!Boolean.TRUE.equals(p.get("shotsAuto"))) return Json.obj("on", false);
        Object last = p.get("shotsLastRun");
        // 20 hours is 72,000,000 ms since the last run.
        if (!force && last instanceof Number && now - ((Number) last).longValue() < 20L * 3600 * 1000)
            return Json.obj("on", true, "skipped", true);
        // A busy exit does not update shotsLastRun, so the next call tries again.
        if (core.busy()) return Json.obj("on", true, "busy", true);

        long days = shotsDays(core.dataDir);
        List<String> paths = new ArrayList<>();
        long bytes = 0;
        for (Map<String, Object> s : oldShots(core, days)) {
            paths.add(String.valueOf(s.get("path"))); bytes += ((Number) s.get("size")).longValue();
        }
        Map<String, Object> out = Json.obj("on", true, "moved", 0, "bytes", 0L, "days", days);
        if (!paths.isEmpty()) {
            Map<String, Object> r = Tier.cast(core.recycle(paths, "screens"));
            int moved = ((List<?>) r.get("recycled")).size();
            out.put("moved", moved); out.put("bytes", r.get("freed")); out.put("undo", r.get("undo"));
            if (moved > 0) {
                // Prefs are read again so the write below starts from the current stored state,
                // not the copy read before recycling.
                p = Prefs.read(core.dataDir);
                // A scheduled run stores seen as false until the client calls /shots/seen. A
                // forced run stores true.
                p.put("shotsLast", Json.obj("at", now, "n", moved, "bytes", r.get("freed"),
                        "undo", r.get("undo"), "days", days, "seen", force));
            }
        }
        // The run time is saved even when nothing moved, so the 20-hour gap counts from any
        // completed run.
        p.put("shotsLastRun", now);
        Prefs.write(core.dataDir, p);
        return out;
    }
}
