package bot.tab.seder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Finds the folders Seder made or filled at the top of each drive and moves
 * their files into the Seder home folder, using the undo logs to tell which
 * files Seder put there.
 */
final class SederHome {

    /** Folder names Seder may have made at the top of a drive. */
    static final String[] KNOWN = {
        "Pictures", "Videos", "Music", "Documents", "Other", Core.TRASH, Extra.BACKUP };

    /** The move the user is looking at, between the preview and the tap. */
    static volatile Core.CleanPlan plan;
    /**
     * A base-36 millisecond stamp that names the current preview; apply refuses any other
     * non-empty stamp.
     */
    static volatile String planAt;

    // ---------- evidence ----------

    /** Paths the undo logs show Seder put files at, and folders it made. */
    static final class Ev {
        final Set<String> put = new HashSet<>();   // destinations of logged moves
        final Set<String> made = new HashSet<>();  // folders Seder made
    }

    static List<File> undoFiles(Core core) {
        List<File> out = new ArrayList<>();
        File[] kids = new File(core.dataDir, "undo").listFiles();
        if (kids != null) {
            for (File k : kids) {
                String name = k.getName();
                if (name.endsWith(".json") || name.endsWith(".json.done")) out.add(k);
            }
        }
        // Logs are read in file-name order.
        Collections.sort(out);
        return out;
    }

    static Ev evidence(Core core) {
        Ev e = new Ev();
        for (File undo : undoFiles(core)) {
            Core.UndoLog log = Core.readUndo(undo);
            // Logs of earlier home moves are not evidence that Seder filled a folder.
            if (log.kind.equals("home")) continue;
            // m[1] is the destination of each logged move.
            for (String[] m : log.moves) e.put.add(m[1]);
            e.made.addAll(log.made);
        }
        return e;
    }

    /** Is there anything under this folder that Seder put or made? */
    static boolean anyUnder(Set<String> paths, String dir) {
        // The separator keeps "Music2" from counting as being under "Music".
        String pre = dir + File.separator;
        for (String p : paths) if (p.startsWith(pre)) return true;
        return false;
    }

    // ---------- candidates ----------

    static final class Cand {
        File top;
        File dir;
        String drive;
        boolean whole;     // move everything in it, not only the logged files
    }

    /** Places to look: the internal storage and every drive we can see. */
    static List<File> tops(Core core) {
        // If refreshing fails, the drives already known are used.
        try { core.refreshVolumes(); } catch (Throwable ignored) {}
        List<File> out = new ArrayList<>();
        out.add(core.root);
        for (Core.Vol v : core.vols) out.add(v.path);
        return out;
    }

    static String driveName(Core core, File top) {
        if (top.equals(core.root)) return "Tablet";
        String n = core.volName(top);
        return n != null ? n : top.getName();
    }

    static List<Cand> candidates(Core core, Ev ev) {
        List<Cand> out = new ArrayList<>();
        for (File top : tops(core)) {
            for (String name : KNOWN) {
                File dir = new File(top, name);
                if (!dir.isDirectory()) continue;
                boolean sederName = name.equals(Core.TRASH) || name.equals(Extra.BACKUP);
                boolean sederMade = ev.made.contains(dir.getPath());
                // Seder Trash and Seder Backup always count; the other names
                // only when the logs show Seder made the folder or put
                // something into it.
                if (sederName || sederMade
                        || anyUnder(ev.put, dir.getPath()) || anyUnder(ev.made, dir.getPath())) {
                    // On the internal storage, folders in PHONE_KEEP are not moved whole.
                    boolean phoneKeep = top.equals(core.root)
                        && Core.PHONE_KEEP.contains(name.toLowerCase(Locale.ROOT));
                    Cand c = new Cand();
                    // Seder Trash and Seder Backup are always moved whole. Other folders are moved
                    // whole only when Seder made them, and not on internal storage for names in
                    // PHONE_KEEP. Otherwise only the logged files move.
                    c.top = top; c.dir = dir; c.whole = sederName || (sederMade && !phoneKeep);
                    c.drive = driveName(core, top);
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** App files and messaging backups stay where they are. */
    static boolean keep(String path) {
        String l = path.toLowerCase(Locale.ROOT).replace('\\', '/');
        if (FileMgr.isProtected(path)) return true;
        if (l.contains("/android/") || l.contains("/databases/")) return true;
        // Files ending in .crypt12, .crypt14 or .crypt15 are kept too.
        return l.endsWith(".crypt14") || l.endsWith(".crypt15") || l.endsWith(".crypt12");
    }

    // ---------- check: is there anything to offer ----------

    static Object check(Core core) {
        Ev ev = evidence(core);
        List<Object> items = new ArrayList<>();
        for (Cand c : candidates(core, ev)) {
            items.add(Json.obj("name", c.dir.getName(), "drive", c.drive, "path", c.dir.getPath()));
        }
        Map<String, Object> prefs = Prefs.read(core.dataDir);
        return Json.obj(
            "home", "/" + Core.HOME, "name", Core.HOME, "folders", items,
            // Offered only until the user has been asked once.
            "offer", !items.isEmpty() && !Boolean.TRUE.equals(prefs.get("homeAsked")),
            "asked", Boolean.TRUE.equals(prefs.get("homeAsked")));
    }

    /** Remembers that the user has been asked. */
    static Object dismiss(Core core) {
        Map<String, Object> prefs = Prefs.read(core.dataDir);
        prefs.put("homeAsked", true);
        Prefs.write(core.dataDir, prefs);
        return Json.obj("ok", true);
    }

    // ---------- preview ----------

    static Object preview(Core core) {
        if (core.busy()) throw new Core.UserError("Seder is busy. Wait for it to finish.");
        Ev ev = evidence(core);
        List<Cand> cands = candidates(core, ev);

        Core.CleanPlan p = new Core.CleanPlan();
        p.top = core.root;
        p.sort = "";
        p.name = "Seder folder";
        p.undoKind = "home";
        Set<String> taken = new HashSet<>();
        List<Object> folders = new ArrayList<>();
        List<String> leftDirs = new ArrayList<>();
        int skipped = 0;
        long total = 0;

        for (Cand c : cands) {
            List<File> picked = new ArrayList<>();
            List<File> made = new ArrayList<>();
            if (c.whole) {
                files(c.dir, picked, made);
            } else {
                for (String s : ev.put) {
                    if (!s.startsWith(c.dir.getPath() + File.separator)) continue;
                    File f = new File(s);
                    // Logged files that are gone or are now folders are left out.
                    if (f.isFile()) picked.add(f);
                }
                for (String dir : ev.made) {
                    if (dir.startsWith(c.dir.getPath() + File.separator)) made.add(new File(dir));
                }
            }
            Collections.sort(picked);

            File dest = new File(Core.home(c.top), c.dir.getName());
            long size = 0;
            int count = 0;
            for (File s : picked) {
                // Protected files stay where they are.
                if (keep(s.getPath())) { skipped++; continue; }
                // The empty .nomedia in Seder Trash is not moved.
                if (s.getName().equals(".nomedia") && s.length() == 0L && c.dir.getName().equals(Core.TRASH)) continue;
                String rel = Core.rel(c.top, s.getPath());
                // Taken paths are stored in lower case, so two moves in one plan never get names
                // that differ only by case.
                File free = Core.uniquePath(new File(Core.home(c.top), rel), taken);
                taken.add(free.getPath().toLowerCase(Locale.ROOT));

                Core.Move m = new Core.Move();
                m.from = s.getPath();
                m.to = free.getPath();
                m.size = s.length();
                m.name = s.getName();
                m.kind = Core.kindOf(m.name);
                m.singer = c.dir.getName();
                p.moves.add(m);
                count++;
                size += m.size;
            }
            for (File m : made) leftDirs.add(m.getPath());
            if (c.whole) leftDirs.add(c.dir.getPath());
            total += size;

            folders.add(Json.obj("name", c.dir.getName(), "drive", c.drive,
                "from", c.dir.getPath(), "to", dest.getPath(),
                "count", count, "bytes", size,
                // The destination folder already exists.
                "merge", dest.isDirectory(), "whole", c.whole));
        }

        // Deepest folders first, so inner folders are removed before their parents.
        Collections.sort(leftDirs, Core.BY_DEPTH);
        // The LinkedHashSet removes duplicates, such as a whole folder listed both by files() and
        // here, and keeps the depth order.
        p.removeDirs = new ArrayList<>(new LinkedHashSet<>(leftDirs));

        int idx = 0;
        // Ids start at 1 and follow plan order.
        for (Core.Move m : p.moves) m.id = ++idx;
        List<Object> lines = new ArrayList<>();
        for (Core.Move m : p.moves) {
            // Only the first 400 moves are listed; count and bytes still cover every move.
            if (lines.size() >= 400) break;
            File top = core.topOf(new File(m.from));
            lines.add(Json.obj("from", "/" + Core.rel(top, m.from).replace('\\', '/'),
                "to", "/" + Core.rel(top, m.to).replace('\\', '/'), "folder", m.singer));
        }

        plan = p;
        planAt = Long.toString(System.currentTimeMillis(), 36);
        return Json.obj("home", "/" + Core.HOME, "folders", folders,
            "count", p.moves.size(), "bytes", total, "stay", skipped,
            "lines", lines, "plan", planAt);
    }

    /** Every file below this folder, and the folders under it. */
    static void files(File dir, List<File> out, List<File> made) {
        File[] kids = dir.listFiles();
        // An unreadable folder is left out, along with everything in it.
        if (kids == null) return;
        // The folder itself is included, so leftDirs also gets the top folder.
        made.add(dir);
        for (File k : kids) {
            if (k.isDirectory()) files(k, out, made);
            else if (k.isFile()) out.add(k);
        }
    }

    // ---------- apply ----------

    static Object apply(Core core, String idField) {
        Core.CleanPlan p = plan;
        // A missing or empty stamp skips the staleness check.
        if (p == null || (idField != null && !idField.isEmpty() && !idField.equals(planAt)))
            throw new Core.UserError("This list is old. Tap Preview again.");
        // An empty plan still counts as having asked the user.
        if (p.moves.isEmpty()) {
            plan = null;
            dismiss(core);
            return Json.obj("ok", true, "nothing", true);
        }
        if (core.busy()) throw new Core.UserError("Seder is busy. Wait for it to finish.");
        core.refreshVolumes();

        // Every source and destination has to be writable.
        List<String> paths = new ArrayList<>();
        for (Core.Move m : p.moves) { paths.add(m.from); paths.add(m.to); }
        core.ensureCanWrite(paths);

        Core.ApplyJob job = new Core.ApplyJob();
        job.total = p.moves.size();
        job.started = System.currentTimeMillis();
        core.applyJob = job;
        final Core.ApplyJob j = job;
        core.jobApplyRec(job, "home_apply", "Seder folder", p.moves, p);

        // The plan is cleared before the job starts, so a second apply with the same stamp is
        // refused.
        plan = null;
        dismiss(core);
        new Thread(() -> core.runClean(j, p), "seder-home").start();
        return Json.obj("ok", true, "job", job.rec != null ? job.rec.id : null);
    }

    /** Points the other undo logs and the trash times at where files now are. */
    static void relink(Core core, List<String[]> moves, File skip, boolean back) {
        if (moves == null || moves.isEmpty()) return;
        Map<String, String> file = new HashMap<>();   // old path -> new path
        Map<String, String> folder = new LinkedHashMap<>(); // first folder -> its new place
        for (String[] m : moves) {
            // With back set, the pairs are read in reverse, for undoing.
            String from = back ? m[1] : m[0], to = back ? m[0] : m[1];
            file.put(from, to);
            // The first folder under the drive follows the files, so the
            // folders Seder made inside it are mapped too.
            File top = core.topOf(new File(m[0]));
            String rel = Core.rel(top, m[0]);
            int cut = rel.indexOf(File.separatorChar);
            // Files that sit right at the top of a drive have no first folder to map.
            if (cut > 0) {
                String first = rel.substring(0, cut);
                File fwd = new File(top, first);
                File onHome = new File(Core.home(top), first);
                folder.put(back ? onHome.getPath() : fwd.getPath(),
                           back ? fwd.getPath() : onHome.getPath());
            }
        }
        // Rewrite the other undo logs to point at the new places.
        for (File u : core.undoLogs()) {
            // The log being written or undone is matched by name and left alone.
            if (skip != null && u.getName().equals(skip.getName())) continue;
            Core.UndoLog log = Core.readUndo(u);
            if (log.kind.equals("home")) continue;
            List<String[]> pairs = new ArrayList<>();
            boolean changed = false;
            for (String[] pr : log.moves) {
                // Only the destinations in other logs are rewritten; their sources stay as logged.
                String now = file.get(pr[1]);
                if (now != null) { pairs.add(new String[]{pr[0], now}); changed = true; }
                else pairs.add(pr);
            }
            List<String> made = new ArrayList<>();
            for (String dir : log.made) {
                String now = mapDir(folder, dir);
                if (!now.equals(dir)) changed = true;
                made.add(now);
            }
            if (changed) core.saveUndo(log.kind, pairs, u, log.dirs, made, log.extra);
        }
        // The trash times follow the moved files too.
        synchronized (Prefs.class) {
            Map<String, Long> old = Prefs.trashTimes(core);
            Map<String, Long> through = new LinkedHashMap<>();
            boolean changed = false;
            for (Map.Entry<String, Long> e : old.entrySet()) {
                String now = file.get(e.getKey());
                if (now != null) changed = true;
                through.put(now != null ? now : e.getKey(), e.getValue());
            }
            if (changed) Prefs.saveTimes(core, through);
        }
    }

    /** Maps a path through the first folder mapping that holds it. */
    static String mapDir(Map<String, String> map, String path) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            String k = e.getKey();
            if (path.equals(k)) return e.getValue();
            if (path.startsWith(k + File.separator)) return e.getValue() + path.substring(k.length());
        }
        return path;
    }

    // ---------- cleanup: after the files are moved ----------

    /**
     * Removes Seder Trash folders that hold nothing but an empty .nomedia,
     * then calls trashDir once for each drive involved.
     */
    static void cleanup(Core core, Core.CleanPlan p) {
        Set<File> touched = new HashSet<>();
        for (String d : p.removeDirs) {
            File dir = new File(d);
            // Only Seder Trash folders and folders below them are checked here.
            if (!dir.isDirectory() || !d.contains(File.separator + Core.TRASH)) continue;
            String[] kids = dir.list();
            if (kids == null) continue;
            boolean empty = true;
            for (String k : kids) {
                File f = new File(dir, k);
                // Any other entry, or a .nomedia that is not an empty file, keeps the folder.
                if (!k.equals(".nomedia") || !f.isFile() || f.length() != 0L) { empty = false; break; }
            }
            if (empty) {
                // Only the empty .nomedia is left: remove it, then the folder.
                new File(dir, ".nomedia").delete();
                core.rmdirIfEmpty(dir);
            }
            // The drive is counted even when the folder was not empty.
            touched.add(core.topOf(dir));
        }
        // Once per drive, not once per folder.
        for (File top : touched) {
            try { core.trashDir(top); } catch (Throwable ignored) {}
        }
    }

    // ---------- route ----------

    static Object route(Core core, String path, Map<String, Object> q) {
        switch (path) {
            case "/api/home/check":   return check(core);
            case "/api/home/preview": return preview(core);
            case "/api/home/apply":   return apply(core, Json.s(q, "plan", ""));
            case "/api/home/dismiss": return dismiss(core);
            default: throw new Core.UserError("Unknown " + path);
        }
    }
}
