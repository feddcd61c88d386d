/*
 * Scans a storage root with an explicit stack to find junk files, plan auto-sort moves or renames,
 * and total bytes for the space map, and copies chosen top-level folders to another volume.
 * Auto-sort runs in two steps: sortPreview stores its plan and mode in static fields, and
 * sortApply later consumes that plan, refuses it if the count the user saw no longer matches, and
 * records an undo entry through Core. Backup runs on one background thread whose progress lives in
 * the Backup object held in the static backup field. backupStatus and backupCancel read or flag
 * that object, and ejectPrep cancels it when its drive is about to be removed. backupPlan and
 * backupStart share backupList and same, so a preview and a real run count new files the same way.
 */
package bot.tab.seder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Storage tools: junk cleanup, auto-sort, backup to a USB or SD card,
 * and the space map.
 */
final class StorageTools {
    /**
     * Every member is static; the private constructor keeps instances from being made.
     */
    private StorageTools() {}

    // ===========================================================
    // Junk: Android files nobody should keep
    // ===========================================================

    static final Set<String> TEMP = new HashSet<>(Arrays.asList(
            "tmp", "crdownload", "part", "partial", "download"));

    /** Scan the big Android storage area for files that are safe to delete. */
    static Object junk(Core c, String path) {
        File top = c.cleanTop(path);
        long now = System.currentTimeMillis();
        // DAY is 86400000 ms, so a week is 604800000 ms and a month, taken as 30 days, is
        // 2592000000 ms.
        long week = 7L * DAY, month = 30L * DAY;
        List<Object> items = new ArrayList<>();
        // One counter per reason: 0 old installers, 1 thumbnails, 2 unfinished downloads, 3 empty
        // files; they feed both the total and the per-reason fields.
        int[] n = new int[4];
        long bytes = 0;

        // Walk the storage tree, up to 400000 entries
        Deque<File> stack = new ArrayDeque<>();
        stack.push(top);
        int scanned = 0;
        // Depth-first walk with an explicit stack instead of recursion. scanned counts every
        // listed entry, folders included, so on a very large tree the result covers only the first
        // 400000 entries reached.
        while (!stack.isEmpty() && scanned < 400000) {
            File dir = stack.pop();
            File[] ls = dir.listFiles();
            // listFiles gives null for folders that cannot be read; those are passed over
            // silently.
            if (ls == null) continue;
            // The flag is computed per popped folder, so only files directly inside a .thumbnails
            // folder are tagged; files in its subfolders are judged by the usual rules.
            boolean inThumbs = dir.getName().equals(".thumbnails");
            for (File f : ls) {
                String name = f.getName();
                scanned++;
                if (f.isDirectory()) {
                    if (name.equals(Core.TRASH)) continue;
                    // never walk into another app's private Android/data
                    if (name.equals("Android") && dir.equals(top)) continue;
                    // hidden folders (.git and such) are not real storage
                    if (name.startsWith(".") && !name.equals(".thumbnails")) continue;
                    stack.push(f);
                    continue;
                }
                // Paths that FileMgr.isProtected reports are never listed, whatever their type or
                // age.
                if (FileMgr.isProtected(f.getPath())) continue;
                String ext = Core.extOf(name);
                String why = null;
                // Age is measured from lastModified; a file stamped in the future gets a negative
                // age and fails every age test.
                long age = now - f.lastModified(), size = f.length();
                // The branches are tried in order and a file gets at most one reason; e.g. a
                // zero-byte .tmp file older than a week counts as an unfinished download, not as
                // empty.
                if (inThumbs) {
                    n[1]++; why = "Thumbnail cache (Android makes it again)";
                } else if (ext.equals("apk") && f.getParentFile().getName().equalsIgnoreCase("Download") && age > month) {
                    n[0]++; why = "Old app installer";
                } else if (TEMP.contains(ext) && age > week) {
                    n[2]++; why = "Unfinished download";
                } else if (size == 0 && !name.startsWith(".") && age > DAY) {
                    n[3]++; why = "Empty file";
                }
                // Counts and bytes include every match, but only the first 2000 become items, so
                // count can exceed the length of items.
                if (why != null) {
                    bytes += size;
                    if (items.size() < 2000) {
                        items.add(Json.obj("path", f.getPath(), "name", name, "size", size, "mtime", f.lastModified(), "why", why));
                    }
                }
            }
        }
        int total = n[0] + n[1] + n[2] + n[3];
        return Json.obj("items", items, "count", total, "bytes", bytes,
                "apk", n[0], "thumbs", n[1], "temp", n[2], "zero", n[3]);
    }

    // ===========================================================
    // Auto-sort: preview plan, then apply
    // ===========================================================

    static volatile List<String[]> sortPlan = null; // [from, to] from last preview
    /**
     * Written together with sortPlan by each preview; a later preview replaces the plan an earlier
     * one left, and sortApply reports this mode.
     */
    static volatile String sortMode = "";
    /**
     * Indexed by Calendar.MONTH, which is 0 for January, to build folder names such as "03 March".
     */
    static final String[] MONTHS = {"January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December"};

    /**
     * Locale.ROOT keeps the result independent of the phone's language, e.g. the Turkish dotted
     * and dotless i.
     */
    static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    /**
     * gif is not listed here, so month sorting and renaming leave GIFs alone while typeFolder
     * still files them under Photos.
     */
    static boolean photoExt(String e) {
        return e.equals("jpg") || e.equals("jpeg") || e.equals("png") || e.equals("heic")
                || e.equals("heif") || e.equals("webp");
    }

    static boolean videoExt(String e) {
        return e.equals("mp4") || e.equals("mov") || e.equals("3gp") || e.equals("mkv") || e.equals("webm");
    }

    /**
     * Returns the folder under home for type sorting, or null to leave the file where it is;
     * extensions are checked first, then Core.kindOf decides music and documents.
     */
    static String typeFolder(String name) {
        String e = Core.extOf(name);
        if (photoExt(e) || e.equals("gif")) return "Photos";
        if (videoExt(e)) return "Videos";
        String kind = Core.kindOf(name);
        if (kind.equals("Music")) return "Music";
        if (kind.equals("Documents")) return "Docs";
        return null;
    }

    /**
     * Matches a lowercased substring of the parent folder path. "screenshots" and "camera" are
     * shortcuts, e.g. "camera" matches any parent containing "/dcim". An empty from never matches,
     * and a kind other than photo or video filters nothing.
     */
    @SuppressWarnings("unchecked")
    static boolean ruleMatch(Map<String, Object> r, File f) {
        String from = lower(Json.s(r, "from", "")).trim();
        String kind = Json.s(r, "kind", "any");
        String p = lower(f.getParent());
        String e = Core.extOf(f.getName());
        if (from.isEmpty()) return false;
        if (kind.equals("photo") && !photoExt(e)) return false;
        if (kind.equals("video") && !videoExt(e)) return false;
        if (from.equals("screenshots")) return p.contains("screenshot");
        if (from.equals("camera")) return p.contains("/dcim");
        return p.contains(from);
    }

    /** Build the plan and hand back a short summary. Does not move anything. */
    @SuppressWarnings("unchecked")
    static Object sortPreview(Core c, String path, String mode, List<?> rules) {
        File top = c.cleanTop(path);
        File home = new File(top, Core.HOME);
        // The trailing separator makes inHome true only inside the home folder, not for a sibling
        // whose name merely starts with the same letters.
        String homeP = home.getPath() + File.separator;
        List<String[]> plan = new ArrayList<>();
        // Targets chosen earlier in this preview; Core.uniquePath is given them so that two files
        // bound for the same name in one folder do not get the same target even though neither
        // exists yet.
        Set<String> reserved = new HashSet<>();
        // Insertion order keeps the folder summary in the order the folders were first planned.
        Map<String, Integer> byFolder = new LinkedHashMap<>();
        long totalBytes = 0;
        Deque<File> stack = new ArrayDeque<>();
        stack.push(top);
        int scanned = 0;
        while (!stack.isEmpty() && scanned < 400000) {
            File dir = stack.pop();
            File[] list = dir.listFiles();
            if (list == null) continue;
            for (File f : list) {
                String name = f.getName();
                scanned++;
                if (f.isDirectory()) {
                    // Hidden folders and Core.TRASH folders are never walked, and neither is
                    // Android at the top level.
                    if (name.startsWith(".") || name.equals(Core.TRASH)) continue;
                    if (dir.equals(top) && name.equals("Android")) continue;
                    if (!f.getPath().equals(home.getPath() + File.separator + Core.TRASH)) stack.push(f);
                    continue;
                }
                if (name.startsWith(".") || FileMgr.isProtected(f.getPath())) continue;
                String e = Core.extOf(name);
                String p = f.getPath();
                boolean inHome = p.startsWith(homeP);
                File to = null;

                // Moves photos and videos from DCIM, Pictures or home into home/Photos or
                // home/Videos, then year, then month; e.g. a video taken in March 2021 goes to
                // Videos/2021/03 March.
                if (mode.equals("month")) {
                    if (!photoExt(e) && !videoExt(e)) continue;
                    // rel keeps its leading separator, e.g. "/dcim/camera/x.jpg", which is the
                    // form the "/dcim/" and "/pictures/" tests expect.
                    String rel = lower(p.substring(top.getPath().length()));
                    if (!inHome && !rel.startsWith("/dcim/") && !rel.startsWith("/pictures/")) continue;
                    // A positive time from Meta.takenAt wins; otherwise the modification time is
                    // used. Calendar.getInstance uses the default time zone, so the month is the
                    // local one.
                    long taken = Meta.takenAt(f);
                    if (taken <= 0) taken = f.lastModified();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(taken);
                    String sub = (videoExt(e) ? "Videos" : "Photos") + File.separator + cal.get(Calendar.YEAR) + File.separator
                            + String.format(Locale.US, "%02d %s", cal.get(Calendar.MONTH) + 1, MONTHS[cal.get(Calendar.MONTH)]);
                    File destDir = new File(home, sub);
                    // A file already in its target folder is left out, so a second preview does
                    // not plan the same moves again.
                    if (f.getParentFile().equals(destDir)) continue;
                    // Inside home, only files already under Photos or Videos are re-sorted; other
                    // home folders are left alone.
                    if (inHome && !p.startsWith(new File(home, "Photos").getPath() + File.separator)
                            && !p.startsWith(new File(home, "Videos").getPath() + File.separator)) continue;
                    to = new File(destDir, name);

                } else if (mode.equals("type")) {
                    if (inHome) continue;
                    String rel = lower(p.substring(top.getPath().length()));
                    // Flat places are loose files at the top, anything whose lowercased relative
                    // path starts with /download or /bluetooth, and files directly inside
                    // Documents; /Documents/a.pdf qualifies, /Documents/Work/a.pdf does not.
                    boolean flat = f.getParentFile().equals(top)
                            || rel.startsWith("/download") || rel.startsWith("/bluetooth")
                            || (rel.startsWith("/documents/") && f.getParentFile().getName().equalsIgnoreCase("Documents"));
                    if (!flat) continue;
                    String fl = typeFolder(name);
                    if (fl == null) continue;
                    to = new File(new File(home, fl), name);

                } else if (mode.equals("rename")) {
                    // only photos in DCIM or the home Photos folder whose names do not start with a date yet
                    if (!photoExt(e) || !(lower(p).contains("/dcim/") || p.startsWith(new File(home, "Photos").getPath()))) continue;
                    // Names that already begin with a "yyyy-MM-dd HH.mm.ss" stamp are skipped, so
                    // running the rename twice plans nothing new.
                    if (name.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}\\.\\d{2}\\.\\d{2}.*")) continue;
                    long taken = Meta.takenAt(f);
                    if (taken <= 0) taken = f.lastModified();
                    // e has passed photoExt, so it is one of the lowercase extensions listed
                    // there; e.g. a photo taken 5 March 2021 at 14:03:09 local time becomes
                    // "2021-03-05 14.03.09.jpg" in the same folder.
                    String newName = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US)
                            .format(new Date(taken)) + "." + e;
                    to = new File(f.getParentFile(), newName);

                } else if (mode.equals("rules")) {
                    if (inHome) continue;
                    // the first matching rule decides
                    for (Object ro : rules) {
                        // Entries that are not maps are ignored, so malformed rules never throw
                        // here.
                        if (!(ro instanceof Map)) continue;
                        Map<String, Object> r = (Map<String, Object>) ro;
                        if (!ruleMatch(r, f)) continue;
                        // Characters not allowed in file names, slashes included, become spaces,
                        // so to names a single folder directly under home; e.g. "Work/Old" becomes
                        // "Work Old".
                        String to2 = Json.s(r, "to", "").replaceAll("[\\\\/:*?\"<>|]", " ").trim();
                        // An empty target, or a target that is the file's current folder, leaves
                        // the file unplanned and ends the search; later rules are not tried.
                        if (to2.isEmpty()) break;
                        File dd = new File(home, to2);
                        if (f.getParentFile().equals(dd)) break;
                        to = new File(dd, name);
                        break;
                    }
                } else throw new Core.UserError("Unknown sort");

                if (to == null) continue;
                // The chosen target is reserved before the next file is planned.
                File free = Core.uniquePath(to, reserved);
                reserved.add(free.getPath());
                plan.add(new String[]{p, free.getPath()});
                totalBytes += f.length();
                // Keys are folder paths relative to top from Core.rel; renames share one bucket
                // because they stay where they are.
                String key = mode.equals("rename") ? "Renamed in place" : Core.rel(top, free.getParent());
                Integer prev = byFolder.get(key);
                byFolder.put(key, prev == null ? 1 : prev + 1);
            }
        }
        // The whole plan is stored even though at most 400 moves are returned for display;
        // sortApply works from this stored list.
        sortPlan = plan;
        sortMode = mode;
        List<Object> moves = new ArrayList<>();
        for (String[] m : plan) {
            if (moves.size() >= 400) break;
            moves.add(Json.obj("from", m[0], "to", m[1]));
        }
        List<Object> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> e : byFolder.entrySet()) {
            folders.add(Json.obj("to", e.getKey(), "n", e.getValue()));
        }
        return Json.obj("mode", mode, "count", plan.size(), "bytes", totalBytes,
                "moves", moves, "folders", folders);
    }

    /** Apply the plan from the last preview. expected = count the user was shown. */
    static Object sortApply(Core c, int expected) throws Exception {
        // Read once into a local, so a preview that replaces the field meanwhile does not change
        // the list being applied.
        List<String[]> plan = sortPlan;
        if (plan == null || plan.isEmpty()) throw new Core.UserError("Nothing to sort. Tap Preview first.");
        // A negative expected skips the count check.
        if (expected >= 0 && expected != plan.size()) throw new Core.UserError("This list is old. Tap Preview again.");
        if (c.busy()) throw new Core.UserError("Seder is busy. Wait for it to finish.");
        List<String[]> done = new ArrayList<>();
        List<String> created = new ArrayList<>();
        List<String> touched = new ArrayList<>();
        int skipped = 0;
        for (String[] m : plan) {
            File from = new File(m[0]), to = new File(m[1]);
            // Entries whose source has gone or whose target now exists are counted as failed
            // instead of being overwritten.
            if (!from.isFile() || to.exists()) { skipped++; continue; }
            File parent = to.getParentFile();
            // note the folders we will create so undo can take them away again
            List<File> fresh = new ArrayList<>();
            // Collects missing ancestors of the target folder, outermost first; if home/Photos
            // exists but 2021 does not, fresh holds 2021 and then 2021/03 March.
            File q = parent;
            while (q != null && !q.exists()) { fresh.add(0, q); q = q.getParentFile(); }
            try {
                c.mv(from, to, null);
                // Folders are recorded for undo only after the move succeeds.
                for (File fd : fresh) created.add(fd.getPath());
                done.add(new String[]{m[0], m[1]});
                // Both the old and the new path are passed to the media update below.
                touched.add(m[0]);
                touched.add(m[1]);
            } catch (Exception ex) {
                skipped++;
            }
        }
        // The plan is cleared whatever the outcome, so another apply needs a new preview.
        sortPlan = null;
        if (!done.isEmpty()) {
            // An undo entry is saved only when at least one move succeeded.
            c.saveUndo("sort", done, null, null, created,
                    Json.obj("mode", sortMode, "files", done.size()));
        }
        // A failure while notifying media changes is ignored and does not alter the result.
        try { c.pf.mediaChanged(touched); } catch (Throwable ignore) {}
        FileMgr.changed();
        // failed counts both entries skipped before the move and moves that threw.
        return Json.obj("moved", done.size(), "failed", skipped, "mode", sortMode);
    }

    // ===========================================================
    // Backup to another drive: copy, skip what is there, cancel, report
    // ===========================================================

    static final long DAY = 86400000L;

    /** The one backup the phone can run. */
    static final class Backup {
        /**
         * Written by the backup thread and read by status calls on other threads, hence volatile
         * and atomic fields; state starts as running and the thread changes it to cancelled, error
         * or done.
         */
        volatile String state = "running"; // running | cancelled | error | done
        volatile String dest = "";
        volatile String cur = "";
        volatile String error = "";
        /**
         * finished stays 0 until the thread ends; backupStatus treats a positive value as the end
         * time.
         */
        volatile long started = System.currentTimeMillis(), finished;
        /**
         * bytesTotal counts every file, including ones that will be skipped, and skipped files add
         * their size to bytesDone, so both totals meet when the run completes.
         */
        final AtomicLong bytesDone = new AtomicLong(), bytesTotal = new AtomicLong();
        final AtomicInteger done = new AtomicInteger(), total = new AtomicInteger();
        final AtomicInteger copied = new AtomicInteger(), skipped = new AtomicInteger(), failed = new AtomicInteger();
        /**
         * Set by backupCancel or ejectPrep and checked by the thread before each file and after
         * each buffer read.
         */
        final AtomicBoolean cancel = new AtomicBoolean();
    }

    /**
     * The latest run, kept after it ends so its status can still be read.
     */
    static volatile Backup backup = null;

    /**
     * The first item of each row is the key the caller selects; the rest are folders relative to
     * c.root, e.g. "docs" covers Documents and Download.
     */
    static final String[][] BACKUP_WHAT = {
            {"photos", "DCIM", "Pictures"},
            {"videos", "Movies"},
            {"music", "Music"},
            {"docs", "Documents", "Download"},
            {"whatsapp", "WhatsApp", "Android/media/com.whatsapp/WhatsApp"},
    };

    /**
     * A non-list or empty selection falls back to photos and videos; entries are turned into
     * strings, and keys not in BACKUP_WHAT match nothing.
     */
    static List<String> whatOf(Object w) {
        List<String> out = new ArrayList<>();
        if (w instanceof List) for (Object o : (List<Object>) w) out.add(String.valueOf(o));
        if (out.isEmpty()) out.addAll(Arrays.asList("photos", "videos"));
        return out;
    }

    /** Every file the backup covers, paired with its place on the drive. */
    static List<File[]> backupList(Core c, File destDir, List<String> what) {
        List<File[]> pairs = new ArrayList<>();
        // Paths already listed; a file is paired at most once.
        Set<String> seen = new HashSet<>();
        String rootP = c.root.getPath();
        for (String[] w : BACKUP_WHAT) {
            if (!what.contains(w[0])) continue;
            for (int i = 1; i < w.length; i++) {
                File src = new File(c.root, w[i]);
                if (src.isDirectory()) walkBackup(src, rootP, destDir, pairs, seen, 0);
            }
        }
        return pairs;
    }

    static void walkBackup(File dir, String rootP, File destDir, List<File[]> pairs, Set<String> seen, int depth) {
        // Recursion stops below 24 levels of nesting.
        if (depth > 24) return;
        File[] ls = dir.listFiles();
        if (ls == null) return;
        for (File f : ls) {
            String n = f.getName();
            // Hidden entries and folders named Core.TRASH or Extra.BACKUP are not copied.
            if (n.startsWith(".") || n.equals(Core.TRASH) || n.equals(Extra.BACKUP)) continue;
            if (f.isDirectory()) walkBackup(f, rootP, destDir, pairs, seen, depth + 1);
            else if (f.isFile() && seen.add(f.getPath())) {
                // The drive copy mirrors the path under the root; root/DCIM/Camera/a.jpg maps to
                // destDir/DCIM/Camera/a.jpg, and the +1 drops the separator after the root.
                pairs.add(new File[]{f, new File(destDir, f.getPath().substring(rootP.length() + 1))});
            }
        }
    }

    /** A copy that is already there, same size and same time, is skipped. */
    static boolean same(File a, File b) {
        // Times may differ by up to 2000 ms, which covers file systems such as FAT that store
        // modification times in two-second steps.
        return b.isFile() && b.length() == a.length() && Math.abs(b.lastModified() - a.lastModified()) < 2001;
    }

    /** Preview: how much is new, and whether it fits. */
    @SuppressWarnings("unchecked")
    static Object backupPlan(Core c, String destPath, Object what) {
        // Volumes are refreshed first, so volFor sees a drive that was just plugged in.
        c.refreshVolumes();
        Core.Vol v = volFor(c, destPath);
        File destDir = new File(v.path, Core.HOME + "/Backup");
        List<File[]> pairs = backupList(c, destDir, whatOf(what));
        long bytes = 0, newBytes = 0; int newFiles = 0;
        for (File[] pr : pairs) {
            bytes += pr[0].length();
            if (same(pr[0], pr[1])) continue;
            newFiles++;
            newBytes += pr[0].length();
        }
        // enough requires 16 MiB of headroom; with 100 MiB free, new data must stay under 84 MiB.
        long free = v.path.getUsableSpace();
        return Json.obj("dest", destPath, "name", v.name,
                "files", pairs.size(), "bytes", bytes,
                "newFiles", newFiles, "newBytes", newBytes,
                "free", free, "enough", newBytes < free - 16L * 1024 * 1024,
                "folder", destDir.getPath());
    }

    /** Start the backup on one background thread. One at a time. */
    static Object backupStart(Core c, String destPath, Object what) {
        Backup prev = backup;
        if (prev != null && prev.state.equals("running")) throw new Core.UserError("A backup is already running.");
        c.refreshVolumes();
        Core.Vol v = volFor(c, destPath);
        File destDir = new File(v.path, Core.HOME + "/Backup");
        // When writerFor gives null, java.io is used directly with a temp file and a rename;
        // otherwise folders, deletes and the output stream go through the writer, which writes to
        // the final name.
        final Core.DocWriter w = c.writerFor(destDir);
        final List<File[]> pairs = backupList(c, destDir, whatOf(what));
        final Backup r = new Backup();
        r.dest = destPath;
        long need = 0;
        // bytesTotal sums every file, while need sums only files that same says are new or
        // changed.
        for (File[] pr : pairs) {
            r.bytesTotal.addAndGet(pr[0].length());
            if (!same(pr[0], pr[1])) need += pr[0].length();
        }
        // Same 16 MiB margin as the plan. This runs before backup is set, so a refused start leaves
        // the previous status in place.
        if (need > v.path.getUsableSpace() - 16L * 1024 * 1024) {
            throw new Core.UserError("Not enough space on " + v.name + ". It needs "
                    + hsz(need) + " but has " + hsz(v.path.getUsableSpace()) + " free.");
        }
        // backup is replaced only after all checks pass, so a refused start leaves the previous
        // run visible.
        r.total.set(pairs.size());
        backup = r;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // One 256 KiB buffer is reused for every file of the run.
                byte[] buf = new byte[256 * 1024];
                try {
                    for (File[] pr : pairs) {
                        // Cancel is checked before each file, so a run cancelled between files
                        // ends here as cancelled.
                        if (r.cancel.get()) { r.state = "cancelled"; return; }
                        File src = pr[0], to = pr[1];
                        r.cur = src.getName();
                        // Unchanged files still advance bytesDone and done, so progress stays in
                        // step with bytesTotal and total.
                        if (same(src, to)) { r.skipped.incrementAndGet(); r.bytesDone.addAndGet(src.length()); r.done.incrementAndGet(); continue; }
                        try {
                            File parent = to.getParentFile();
                            if (w == null) parent.mkdirs(); else w.mkdirs(parent);
                            // copy into a temp name and rename it in, so a cancel never
                            // leaves a half-written file looking complete
                            File tmp = new File(parent, to.getName() + ".sederpart");
                            // same already failed, so an existing target differs from the source
                            // and is removed before copying.
                            if (w == null && to.exists()) to.delete();
                            else if (w != null && to.exists()) w.delete(to);
                            try (InputStream is = new FileInputStream(src);
                                 OutputStream os = (w == null) ? new FileOutputStream(tmp) : w.create(to)) {
                                int n;
                                while ((n = is.read(buf)) > 0) {
                                    // A cancel during a file surfaces as an IOException, handled
                                    // below, which removes the partial copy and ends the run.
                                    if (r.cancel.get()) throw new IOException("stopped");
                                    os.write(buf, 0, n);
                                    r.bytesDone.addAndGet(n);
                                }
                                // force the file to disk before anyone ejects
                                if (os instanceof FileOutputStream) ((FileOutputStream) os).getFD().sync();
                            }
                            if (w == null) {
                                // The rename comes before setting the time, and copying the source
                                // time makes same match on the next run, so the file is skipped
                                // then.
                                if (!tmp.renameTo(to)) throw new IOException("could not finish " + to.getName());
                                to.setLastModified(src.lastModified());
                            }
                            r.copied.incrementAndGet();
                        } catch (IOException ex) {
                            // The partial file is removed; after a cancel the run stops, and any
                            // other I/O error fails only this file, and error keeps the latest
                            // one.
                            new File(to.getParentFile(), to.getName() + ".sederpart").delete();
                            if (w != null) w.delete(to);
                            if (r.cancel.get()) {
                                r.state = "cancelled"; return;
                            }
                            r.failed.incrementAndGet();
                            r.error = src.getName() + ": " + ex.getMessage();
                        }
                        // done counts copied and failed files alike; cancelled paths return before
                        // reaching it.
                        r.done.incrementAndGet();
                    }
                    // done is set only if nothing else changed state first.
                    if (r.state.equals("running")) r.state = "done";
                } catch (Throwable t) {
                    // Errors other than per-file IOExceptions end the whole run as error with
                    // their message.
                    r.state = "error";
                    r.error = String.valueOf(t.getMessage());
                } finally {
                    // Runs on every exit, including cancel returns, so the status can report an
                    // end time and clear the current name.
                    r.finished = System.currentTimeMillis();
                    r.cur = "";
                }
            }
        }, "seder-backup");
        th.start();
        // Returns at once with the first status; progress is read later through backupStatus.
        return backupStatus();
    }

    static Object backupStatus() {
        Backup r = backup;
        if (r == null) return Json.obj("state", "idle");
        // ETA scales the remaining bytes by the time per byte so far; 200 MB of 1000 MB done in 60
        // s gives 240 s. It stays -1 until 1.5 s have passed, and whenever the run is not running.
        long end = r.finished > 0 ? r.finished : System.currentTimeMillis();
        // At least 1 ms, so the rate never divides by zero.
        long elapsed = Math.max(1, end - r.started);
        long bd = r.bytesDone.get(), bt = r.bytesTotal.get();
        long eta = -1;
        if (bd > 0 && r.state.equals("running") && elapsed > 1500) {
            eta = (long) ((bt - bd) * ((double) elapsed / bd));
        }
        return Json.obj("state", r.state, "dest", r.dest,
                "done", r.done.get(), "total", r.total.get(),
                "copied", r.copied.get(), "skipped", r.skipped.get(), "failed", r.failed.get(),
                "bytesDone", bd, "bytesTotal", bt, "cur", r.cur, "etaMs", eta, "error", r.error);
    }

    /**
     * Only raises the flag; the thread notices it at its next check, and the call returns ok even
     * when no backup exists.
     */
    static Object backupCancel() {
        Backup r = backup;
        if (r != null) r.cancel.set(true);
        return Json.obj("ok", true);
    }

    /**
     * Binary units, whole KB and MB truncated, at least 1 KB; 1536 gives "1 KB", 5500000 gives "5
     * MB", 3221225472 gives "3.0 GB".
     */
    static String hsz(long b) {
        if (b < 1048576) return Math.max(1, b / 1024) + " KB";
        if (b < 1073741824) return (b / 1048576) + " MB";
        return String.format(Locale.ROOT, "%.1f GB", b / 1073741824d);
    }

    /**
     * Matches the volume path string exactly against c.vols; an unplugged drive raises a
     * UserError.
     */
    static Core.Vol volFor(Core c, String path) {
        for (Core.Vol v : c.vols) if (v.path.getPath().equals(path)) return v;
        throw new Core.UserError("That USB drive or card is not plugged in any more.");
    }

    // ===========================================================
    // Space map
    // ===========================================================

    static String typeName(String name) {
        // Takes the text after the last dot, lowercased; a name with no dot gets "" and counts as
        // Other.
        String e = name.lastIndexOf('.') < 0 ? "" : lower(name.substring(name.lastIndexOf('.') + 1));
        if (photoExt(e) || e.equals("gif") || e.equals("bmp")) return "Photos";
        if (videoExt(e) || e.equals("avi")) return "Videos";
        if (e.equals("mp3") || e.equals("m4a") || e.equals("wav") || e.equals("ogg") || e.equals("flac") || e.equals("aac") || e.equals("opus")) return "Music";
        if (e.equals("apk") || e.equals("xapk")) return "Apps";
        if (e.equals("pdf") || e.equals("doc") || e.equals("docx") || e.equals("xls") || e.equals("xlsx") || e.equals("txt") || e.equals("ppt") || e.equals("pptx") || e.equals("odt")) return "Documents";
        if (e.equals("zip") || e.equals("rar") || e.equals("7z")) return "Zip files";
        return "Other";
    }

    /** Size map: bytes by kind and the six biggest top folders. */
    static Object usage(Core c, String path) {
        // The Core.PHONE value selects the phone's root; anything else is taken as a directory
        // path.
        File top = Core.PHONE.equals(path) ? c.root : new File(path);
        if (!top.isDirectory()) throw new Core.UserError("That drive is not plugged in any more.");
        Map<String, long[]> byKind = new LinkedHashMap<>(); // name -> bytes, count
        Map<String, long[]> byFolder = new HashMap<>();
        usageWalk(top, top.getPath(), byKind, byFolder, 0);
        List<Object> kinds = new ArrayList<>();
        List<Map.Entry<String, long[]>> ks = new ArrayList<>(byKind.entrySet());
        // Both lists are sorted by bytes, largest first.
        Collections.sort(ks, new Comparator<Map.Entry<String, long[]>>() {
            public int compare(Map.Entry<String, long[]> a, Map.Entry<String, long[]> b) {
                return Long.compare(b.getValue()[0], a.getValue()[0]);
            }
        });
        for (Map.Entry<String, long[]> e : ks) {
            kinds.add(Json.obj("kind", e.getKey(), "bytes", e.getValue()[0], "n", e.getValue()[1]));
        }
        List<Map.Entry<String, long[]>> fs = new ArrayList<>(byFolder.entrySet());
        Collections.sort(fs, new Comparator<Map.Entry<String, long[]>>() {
            public int compare(Map.Entry<String, long[]> a, Map.Entry<String, long[]> b) {
                return Long.compare(b.getValue()[0], a.getValue()[0]);
            }
        });
        List<Object> folders = new ArrayList<>();
        // Only the six largest top-level folders are returned, with "(loose files)" competing as
        // one of them.
        for (int i = 0; i < Math.min(6, fs.size()); i++) {
            folders.add(Json.obj("name", fs.get(i).getKey(), "path", new File(top, fs.get(i).getKey()).getPath(),
                    "bytes", fs.get(i).getValue()[0], "n", fs.get(i).getValue()[1]));
        }
        return Json.obj("path", top.getPath(), "total", top.getTotalSpace(),
                "free", top.getUsableSpace(), "kinds", kinds, "folders", folders);
    }

    static void usageWalk(File dir, String top, Map<String, long[]> byKind, Map<String, long[]> byFolder, int depth) {
        // Recursion stops below 30 levels; unlike the other walks this one includes hidden, trash
        // and Android folders.
        if (depth > 30) return;
        File[] ls = dir.listFiles();
        if (ls == null) return;
        for (File f : ls) {
            if (f.isDirectory()) {
                usageWalk(f, top, byKind, byFolder, depth + 1);
            } else {
                long sz = f.length();
                String k = typeName(f.getName());
                long[] b = byKind.get(k);
                if (b == null) { b = new long[2]; byKind.put(k, b); }
                b[0] += sz; b[1]++;
                // The bucket is the first component of the path relative to top;
                // top/DCIM/Camera/a.jpg counts under DCIM, and a file directly in top under
                // "(loose files)".
                String rel = f.getPath().substring(top.length());
                if (rel.startsWith("/")) rel = rel.substring(1);
                int slash = rel.indexOf('/');
                String name = slash < 0 ? "(loose files)" : rel.substring(0, slash);
                long[] fb = byFolder.get(name);
                if (fb == null) { fb = new long[2]; byFolder.put(name, fb); }
                fb[0] += sz; fb[1]++;
            }
        }
    }

    // ===========================================================
    // Eject: stop any backup first, then tell the user it is safe
    // ===========================================================

    /** Stop anything that is still writing to this drive before it is pulled. */
    static Object ejectPrep(Core c, String path) {
        boolean stoppedBackup = false;
        Backup r = backup;
        if (r != null && r.state.equals("running") && r.dest.equals(path)) {
            r.cancel.set(true);
            // Waits up to 50 × 100 ms, 5 s in total, for the thread to leave running;
            // stoppedBackup is true even if it has not left yet.
            for (int i = 0; i < 50 && r.state.equals("running"); i++) {
                // An interrupt only ends that one sleep; the wait loop carries on.
                try { Thread.sleep(100); } catch (InterruptedException e) {}
            }
            stoppedBackup = true;
        }
        // The drive counts as busy when the current job's root text contains this path.
        boolean busy = c.busy() && c.job != null && c.job.root != null
                && c.job.root.contains(path);
        return Json.obj("ok", !busy, "stoppedBackup", stoppedBackup, "busy", busy,
                "msg", busy ? "Seder is still checking this drive. Stop it first."
                            : "Safe to remove after you tap Eject.");
    }
}
