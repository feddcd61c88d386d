/*
 * Serves the file manager's /api/f/ requests. route hands editor, album, vault and transfer
 * actions to their own handlers and runs listing, folder, rename, move, share and backup-settings
 * actions here. Each request path goes through inside, which accepts it only when its canonical
 * form lies under the phone root or a mounted volume. Writes use a drive's DocWriter when
 * writerFor gives one, and mkdir, rename and move stamp lastChange. A per-storage index, rebuilt
 * by a folder walk when stale, feeds the photo picker, while the scheduled backup reads
 * backup.json and waits for StorageTools to finish.
 */
package bot.tab.seder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The file manager: its own /api/f/ actions, path guards, file helpers and the storage index. */
final class FileMgr {
    private FileMgr() { }

    /** What only the app itself can do (pictures, sharing, assets); null where there is no app. */
    interface Native {
        int[] decodeArgb(File f, int maxSide, int[] dimsOut) throws Exception;
        byte[] encodeJpeg(int[] argb, int w, int h, int quality) throws Exception;
        void share(List<String> paths);
        void openFile(String path);
        byte[] asset(String name);
        String wifiIp();
    }

    /**
     * Platform-only features are reached by casting the platform object, so a platform that
     * doesn't implement Native gives null here and callers such as share raise a UserError.
     */
    static Native nat(Core c) { return c.pf instanceof Native ? (Native) c.pf : null; }

    // ---------- the router ----------

    static Object route(Core c, String action, Map<String, Object> a) throws Exception {
        // Strips the /api/f/ prefix, so the caller must pass an action that starts with it:
        // "/api/f/vault/open" becomes sub "vault/open".
        String sub = action.substring("/api/f/".length());
        if (sub.startsWith("edit/") || sub.startsWith("ai/")) return Editor.route(c, sub, a);
        for (String tool : new String[]{"albums", "vault", "transfer"}) {
            if (!sub.startsWith(tool + "/")) continue;
            // Tier.require is checked with the tool's name before its handler runs, and the
            // handler gets only what follows the name and slash, so "vault/open" passes "open" to
            // Vault.route.
            Tier.require(c.dataDir, tool);
            String rest = sub.substring(tool.length() + 1);
            return tool.equals("albums") ? Albums.route(c, rest, a)
                    : tool.equals("vault") ? Vault.route(c, rest, a) : Transfer.route(c, rest, a);
        }
        switch (sub) {
            // Defaults: the phone root, sort by name, hidden entries left out, ascending order.
            case "ls": return ls(c, Json.s(a, "path", c.root.getPath()), Json.s(a, "sort", "name"),
                    Json.b(a, "hidden", false), Json.b(a, "desc", false));
            case "mkdir": return mkdir(c, Json.s(a, "path", ""), Json.s(a, "name", ""));
            case "rename": return rename(c, Json.s(a, "path", ""), Json.s(a, "name", ""));
            case "move": return move(c, Core.strList(a.get("paths")), Json.s(a, "dest", ""));
            case "share": {
                Native n = nat(c);
                if (n == null) throw new Core.UserError("Sharing works in the Seder app.");
                List<String> ps = new ArrayList<>();
                // Every path is checked by inside before any is handed over, so one path off the
                // known storages fails the whole share.
                for (String p : Core.strList(a.get("paths"))) ps.add(inside(c, p).getPath());
                n.share(ps);
                return Json.obj("ok", true);
            }
            case "backup/get": return backupCfg(c.dataDir);
            case "backup/set": {
                Map<String, Object> m = Json.obj("on", Json.b(a, "on", false), "dest", Json.s(a, "dest", ""),
                        "what", a.get("what") instanceof List ? a.get("what") : StorageTools.whatOf(null));
                writeText(new File(c.dataDir, "backup.json"), Json.str(m));
                // The platform is told automatic work is on while either Tidy's auto setting or
                // this backup is on, so switching backup off leaves it on if Tidy still needs it.
                c.pf.autoChanged(Tidy.autoOn(c.dataDir) || Json.b(m, "on", false));
                return m;
            }
            default: throw new Core.UserError("Unknown request " + action);
        }
    }

    // ---------- paths and guards ----------

    /** A request path on a known storage, or a UserError. */
    static File inside(Core c, String path) {
        if (path == null || path.isEmpty()) throw new Core.UserError("No path given");
        File f = new File(path);
        // Only membership is checked; the File keeps the path as given, not its canonical form, so
        // replies echo the caller's spelling.
        if (storageRootOf(c, f) == null) throw new Core.UserError("That place is not on this phone");
        return f;
    }

    /** The storage root that holds f, or null. */
    static File storageRootOf(Core c, File f) {
        // Canonical paths resolve ".." and links, so "/r/a/../../x" is compared as "/x"; canon
        // falls back to the absolute path when resolution fails.
        String p = canon(f);
        List<File> roots = new ArrayList<>();
        roots.add(c.root);
        for (Core.Vol v : c.vols) roots.add(v.path);
        for (File r : roots) {
            String rp = canon(r);
            // The added separator stops a sibling with a shared prefix from matching: root /mnt/a
            // holds /mnt/a and /mnt/a/x but not /mnt/ab. Roots are tried phone first, then volumes
            // in order.
            if (p.equals(rp) || p.startsWith(rp + File.separator)) return r;
        }
        return null;
    }

    /** Maaser folders and WhatsApp's own databases and backups are never moved or edited. */
    static boolean isProtected(String path) {
        // Lowercasing and turning backslashes into slashes makes the match case-blind, so
        // "/sd/WhatsApp Business/Databases/msgstore" is protected.
        String l = path.toLowerCase(Locale.ROOT).replace('\\', '/');
        return l.contains("/maaser/") || l.matches(".*/whatsapp( business)?/(databases|backups)/.*");
    }

    static String protectedMsg(String path) {
        return "\u201C" + new File(path).getName() + "\u201D is protected (maaser / WhatsApp), so Seder leaves it alone.";
    }

    static String checkName(String name) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) throw new Core.UserError("Type a name");
        // Rejects "." and "..", slashes, backslashes, colons, wildcard and quote characters,
        // control codes 0–31 and names over 200 characters; the trimmed name is returned, so "
        // a.txt " becomes "a.txt".
        if (n.equals(".") || n.equals("..") || n.matches(".*[/\\\\:*?\"<>|\\x00-\\x1f].*") || n.length() > 200)
            throw new Core.UserError("That name can't be used");
        return n;
    }

    /** Seder's own trash, duplicates and backup folders take no uploads. */
    static void notInSeder(Core c, File dir) {
        // The trailing separator lets a folder whose last segment is one of these names match too,
        // and the match anywhere in the path also covers their subfolders.
        String p = dir.getPath() + File.separator;
        for (String own : new String[]{Core.TRASH, Core.DUPES, Extra.BACKUP})
            if (p.contains(File.separator + own + File.separator)) throw new Core.UserError("That is one of Seder's own folders");
    }

    static final String[] KINDS = {"other", "photo", "video", "music", "doc"};

    /**
     * Gives an index into KINDS: the four Core.kindOf categories map to 1–4 and anything else to
     * 0; Ent.kind stores this, and the photo picker keeps only 1.
     */
    static int kindByte(String name) {
        switch (Core.kindOf(name)) {
            case "Pictures": return 1;
            case "Videos": return 2;
            case "Music": return 3;
            case "Documents": return 4;
            default: return 0;
        }
    }

    // ---------- files ----------

    static String readText(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Goes through Jobs.writeAtomic, so a reader sees either the old file or the whole new one.
     */
    static void writeText(File f, String s) throws IOException { Jobs.writeAtomic(f, s); }

    /**
     * Any read or parse failure, or top-level JSON that isn't an object, yields a new empty map,
     * so settings can be read before the file exists.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> loadMap(File f) {
        try {
            Object o = Json.parse(readText(f));
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (Exception e) { /* missing or torn: start empty */ }
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    static String mb(long bytes) { return Extra.mb(bytes); }

    /** Moves or renames through the drive's writer when there is one. */
    static void mvAny(Core c, Core.DocWriter w, File src, File dst) throws Exception {
        // Without a writer Core.moveFile does the work; with one, an existing target is refused
        // and the target's parent is made before the writer moves.
        if (w == null) { Core.moveFile(src, dst, null); return; }
        if (dst.exists()) throw new IOException("a file with that name is already there");
        w.mkdirs(dst.getParentFile());
        w.move(src, dst);
    }

    static void copyFile(Core c, File src, File dst, AtomicLong progress) throws IOException {
        Extra.Job j = new Extra.Job("copy");
        // Copies with a 64 KiB buffer; progress grows only once the copy ends, by the job's whole
        // byte count.
        Extra.copy(c, src, dst, new byte[1 << 16], j);
        if (progress != null) progress.addAndGet(j.bytesDone.get());
    }

    static Object ls(Core c, String path, String sort, boolean hidden, boolean desc) {
        File dir = inside(c, path);
        File[] kids = dir.listFiles();
        // listFiles gives null when the path is not a readable folder.
        if (kids == null) throw new Core.UserError("That folder is gone");
        List<File> fs = new ArrayList<>();
        for (File f : kids) if (hidden || !f.getName().startsWith(".")) fs.add(f);
        Collections.sort(fs, new Comparator<File>() {
            public int compare(File a, File b) {
                // Folders first, then by the chosen key.
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                // Any sort value other than "size" or "date" sorts by lowercased name.
                int by = sort.equals("size") ? Long.compare(a.length(), b.length())
                        : sort.equals("date") ? Long.compare(a.lastModified(), b.lastModified())
                        : a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT));
                // desc flips only the key comparison, so folders stay ahead of files either way.
                return desc ? -by : by;
            }
        });
        List<Object> items = new ArrayList<>();
        for (File f : fs) {
            boolean d = f.isDirectory();
            // Folders report size 0 and kind "folder"; files get their KINDS label.
            items.add(Json.obj("name", f.getName(), "path", f.getPath(), "dir", d, "size", d ? 0L : f.length(),
                    "mtime", f.lastModified(), "k", d ? "folder" : KINDS[kindByte(f.getName())]));
        }
        File top = storageRootOf(c, dir);
        // parent is null at a storage root so the client can't climb above it; comparing canonical
        // forms matches the root however it was spelled.
        return Json.obj("path", dir.getPath(), "parent", canon(dir).equals(canon(top)) ? null : dir.getParent(),
                "items", items);
    }

    static Object mkdir(Core c, String dirPath, String name) throws IOException {
        // The parent must be on a known storage and the name must pass checkName before anything
        // is made.
        File d = new File(inside(c, dirPath), checkName(name));
        if (d.exists()) throw new Core.UserError("Something with that name is already there");
        Core.DocWriter w = c.writerFor(d);
        // Drives with a DocWriter create through it; otherwise mkdirs returning false becomes a
        // UserError.
        if (w != null) w.mkdirs(d);
        else if (!d.mkdirs()) throw new Core.UserError("Could not make the folder");
        changed();
        return Json.obj("ok", true, "path", d.getPath());
    }

    static Object rename(Core c, String path, String newName) throws Exception {
        File f = inside(c, path);
        if (!f.exists()) throw new Core.UserError("That file is gone");
        if (isProtected(f.getPath())) throw new Core.UserError(protectedMsg(f.getPath()));
        // The new name stays in the same folder, and an existing target is refused before mvAny
        // runs.
        File to = new File(f.getParentFile(), checkName(newName));
        if (to.exists()) throw new Core.UserError("Something with that name is already there");
        mvAny(c, c.writerFor(f), f, to);
        changed();
        return Json.obj("ok", true, "path", to.getPath());
    }

    static Object move(Core c, List<String> paths, String destDir) throws Exception {
        File dest = inside(c, destDir);
        if (!dest.isDirectory()) throw new Core.UserError("That folder is gone");
        List<Object> moved = new ArrayList<>(), failed = new ArrayList<>();
        for (String p : paths) {
            // Each path has its own try, so one failure, a protected path included, is recorded as
            // {path, error} and the rest still move.
            try {
                File f = inside(c, p);
                if (isProtected(p)) throw new Core.UserError(protectedMsg(p));
                // The target keeps the source's name inside dest.
                File to = new File(dest, f.getName());
                c.mv(f, to, null);
                moved.add(to.getPath());
            } catch (Exception e) { failed.add(Json.obj("path", p, "error", e.getMessage())); }
        }
        // Stamped even when nothing moved.
        changed();
        return Json.obj("moved", moved, "failed", failed);
    }

    // ---------- change tracking ----------

    static volatile long lastChange;

    /**
     * Any index built before this moment counts as stale, so the next ensureFresh rebuilds every
     * storage.
     */
    static void changed() { lastChange = System.currentTimeMillis(); }

    // ---------- the storage index ----------

    static final class Ent {
        final String path, lname;
        final long size, mtime;
        final boolean dir;
        final int kind;
        Ent(File f, boolean dir) {
            path = f.getPath();
            lname = f.getName().toLowerCase(Locale.ROOT);
            this.dir = dir;
            size = dir ? 0 : f.length();
            mtime = f.lastModified();
            kind = dir ? 0 : kindByte(f.getName());
        }
        String name() { return new File(path).getName(); }
    }

    /**
     * Per-storage index; rebuild swaps the whole list in, so readers see either the old list or
     * the new one. built 0 means never built.
     */
    static final class Idx {
        volatile List<Ent> ents = new ArrayList<>();
        volatile long built;
        private volatile long rootMtime;
    }

    /**
     * Keyed by canonical root path, as storages gives it.
     */
    private static final Map<String, Idx> IDX = new ConcurrentHashMap<>();

    /** One row per storage: id, canonical root, name, kind. */
    static List<Object[]> storages(Core c) {
        List<Object[]> out = new ArrayList<>();
        // The phone's row has id "phone"; each volume uses its own path as id. The second column
        // is always the canonical root File.
        out.add(new Object[]{"phone", new File(canon(c.root)), "Phone", "phone"});
        for (Core.Vol v : c.vols) out.add(new Object[]{v.path.getPath(), new File(canon(v.path)), v.name, v.kind});
        return out;
    }

    /**
     * The first lookup of a root creates an empty, never-built Idx.
     */
    static Idx idx(Core c, String rootPath) { return IDX.computeIfAbsent(rootPath, k -> new Idx()); }

    static List<Ent> allEnts(Core c, String storage) {
        List<Ent> out = new ArrayList<>();
        for (Object[] s : storages(c)) {
            String rp = ((File) s[1]).getPath();
            // A storage matches on "all", its id or its canonical path; "phone" picks only the
            // phone root's entries.
            if (storage.equals("all") || storage.equals(s[0]) || storage.equals(rp)) out.addAll(idx(c, rp).ents);
        }
        return out;
    }

    /** Rebuilds every storage that was never built, or whose folders changed since. */
    static void ensureFresh(Core c) {
        for (Object[] s : storages(c)) {
            File r = (File) s[1];
            Idx x = idx(c, r.getPath());
            if (stale(x, r)) rebuild(c, r);
        }
    }

    static void refresh(Core c, boolean force) {
        // force rebuilds every storage even if its index is fresh.
        if (force) rebuildAll(c); else ensureFresh(c);
    }

    static void rebuildAll(Core c) {
        for (Object[] s : storages(c)) rebuild(c, (File) s[1]);
    }

    static void rebuild(Core c, File canonRoot) {
        // The time is taken before the walk, so a change during the walk leaves built older than
        // lastChange and the next check rebuilds again.
        long t = System.currentTimeMillis();
        List<Ent> ents = new ArrayList<>();
        Deque<File> todo = new ArrayDeque<>();
        todo.push(canonRoot);
        // Iterative depth-first walk over a stack; unreadable folders are skipped, and names
        // starting with "." are neither listed nor entered.
        while (!todo.isEmpty()) {
            File d = todo.pop();
            File[] kids = d.listFiles();
            if (kids == null) continue;
            for (File f : kids) {
                if (f.getName().startsWith(".")) continue;
                boolean dir = f.isDirectory();
                ents.add(new Ent(f, dir));
                if (dir) todo.push(f);
            }
        }
        Idx x = idx(c, canonRoot.getPath());
        x.ents = ents;
        x.built = t;
        x.rootMtime = canonRoot.lastModified();
    }

    private static boolean stale(Idx x, File root) {
        // Stale when never built, when a change came after the last build began, or when the
        // root's mtime moved; then each indexed folder's mtime is compared, since adding, removing
        // or renaming an entry changes its folder's mtime.
        if (x.built == 0 || x.built < lastChange || root.lastModified() != x.rootMtime) return true;
        for (Ent e : x.ents) if (e.dir && new File(e.path).lastModified() != e.mtime) return true;
        return false;
    }

    // ---------- Collage Pro's picker ----------

    /** Folders that hold photos, newest first, with a count and a cover. */
    static Object albums(Core c) {
        // The first row, album "", counts every photo; folder rows follow in order of each
        // folder's newest photo, and the cover is that photo, since photosByFolder groups newest
        // first.
        ensureFresh(c);
        Map<String, List<Ent>> by = photosByFolder(c);
        List<Object> out = new ArrayList<>();
        int total = 0;
        for (List<Ent> photos : by.values()) total += photos.size();
        out.add(Json.obj("album", "", "name", "All photos", "count", total));
        for (Map.Entry<String, List<Ent>> e : by.entrySet())
            out.add(Json.obj("album", e.getKey(), "name", new File(e.getKey()).getName(), "count", e.getValue().size(),
                    "cover", e.getValue().get(0).path));
        return Json.obj("albums", out);
    }

    static Object photosPage(Core c, String album, int offset, int limit) {
        ensureFresh(c);
        List<Ent> all = new ArrayList<>();
        for (Map.Entry<String, List<Ent>> e : photosByFolder(c).entrySet())
            if (album.isEmpty() || album.equals(e.getKey())) all.addAll(e.getValue());
        // Folders are merged and sorted again newest first; album "" takes every folder.
        all.sort((a, b) -> Long.compare(b.mtime, a.mtime));
        List<Object> out = new ArrayList<>();
        // A negative offset counts as 0. With 130 photos, offset 100 and limit 50, rows 100–129
        // are returned and more is false, as 100 + 30 is not below 130.
        for (int i = Math.max(0, offset); i < all.size() && out.size() < limit; i++)
            out.add(Json.obj("path", all.get(i).path, "mtime", all.get(i).mtime, "size", all.get(i).size));
        return Json.obj("photos", out, "total", all.size(), "more", offset + out.size() < all.size());
    }

    private static Map<String, List<Ent>> photosByFolder(Core c) {
        List<Ent> ps = new ArrayList<>();
        for (Ent e : allEnts(c, "all"))
            if (!e.dir && e.kind == 1 && !e.path.contains("/" + Core.TRASH + "/")) ps.add(e);
        ps.sort((a, b) -> Long.compare(b.mtime, a.mtime));
        Map<String, List<Ent>> by = new LinkedHashMap<>();
        // The LinkedHashMap keeps folders in the order their first photo is met, newest first.
        for (Ent e : ps) by.computeIfAbsent(new File(e.path).getParent(), k -> new ArrayList<>()).add(e);
        return by;
    }

    // ---------- the scheduled backup ----------

    static Map<String, Object> backupCfg(File dataDir) { return loadMap(new File(dataDir, "backup.json")); }

    static boolean backupOn(File dataDir) { return Json.b(backupCfg(dataDir), "on", false); }

    /** Copies what is new to the chosen drive; gives the lines to tell the user. */
    static List<String> runScheduledBackup(Core c) throws InterruptedException {
        Map<String, Object> cfg = backupCfg(c.dataDir);
        List<String> out = new ArrayList<>();
        String dest = Json.s(cfg, "dest", "");
        // Volumes are refreshed first so a drive plugged in just now counts; the configured dest
        // must equal a volume path exactly.
        c.refreshVolumes();
        boolean there = false;
        for (Core.Vol v : c.vols) there |= v.path.getPath().equals(dest);
        if (!there) { out.add("The backup drive isn't plugged in, so nothing was copied."); return out; }
        StorageTools.backupStart(c, dest, cfg.get("what"));
        // The shared status read right after starting is polled every 200 ms, blocking this thread
        // until its state leaves "running".
        StorageTools.Backup b = StorageTools.backup;
        while (b.state.equals("running")) Thread.sleep(200);
        // Reports the copied count on "done", otherwise the stored error.
        out.add(b.state.equals("done") ? b.copied.get() + " new files copied to the backup drive"
                : "The backup stopped: " + b.error);
        return out;
    }

    private static String canon(File f) {
        // Falls back to the absolute path, without link resolution, when canonical resolution
        // fails.
        try { return f.getCanonicalPath(); } catch (IOException e) { return f.getAbsolutePath(); }
    }
}
