/*
 * Reports and reorganizes storage on the tablet and on plugged-in drives. It produces a space
 * breakdown by category and top folder, a bounded list of the largest files, and a two-step
 * empty-folder removal: emptyPreview stores a plan in a static field and emptyApply consumes it.
 * It also runs an automatic pass that moves duplicates to each drive's trash and sorts the other
 * files into category folders. Every scan goes through core.walk with a callback, and auto
 * settings live in auto.json in the data directory, read again on each call. Duplicates are found
 * by size first, then a quick hash, then a full hash for files over 128 KiB.
 */
package bot.tab.seder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class Tidy {

    /**
     * Files modified less than 120000 ms (two minutes) before the run are left out of autoOne's
     * move list, so recently changed files stay where they are.
     */
    static final long MIN_AGE_MS = 120000L;

    /**
     * autoRun claims this with compareAndSet and clears it in its finally block, so a second
     * autoRun that starts meanwhile returns a busy result instead of running.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();

    private Tidy() {}

    // ===== Where the space went =====

    static final Set<String> APP_EXT = new HashSet<>(Arrays.asList(
            "apk", "xapk", "apks", "apkm", "obb", "exe", "msi"));

    /**
     * Sets the order in which space() creates its counters; spaceCat must only return names from
     * this array, because space() increments the matching counter without a null check.
     */
    static final String[] SPACE_CATS = {"Pictures", "Videos", "Music", "Documents", "Apps", "Other"};

    /**
     * The installer and package extensions are checked before Core.kindOf, so for example an "apk"
     * file counts as Apps rather than as whatever kind its extension would otherwise map to.
     */
    static String spaceCat(String name) {
        String e = Core.extOf(name);
        if (APP_EXT.contains(e)) return "Apps";
        return Core.kindOf(name);
    }

    // ===== Space: where did the space go (whole drive, and top folders) =====
    static Object space(final Core core, String path) throws Exception {
        long t0 = System.currentTimeMillis();
        final File root = core.cleanTop(path);
        // A scan of the tablet root gets the labels "This tablet" and Core.PHONE; any other root
        // is labelled by its volume name.
        final boolean isPhone = root.equals(core.root);
        final Map<String, long[]> cats = new HashMap<>();
        for (String c : SPACE_CATS) cats.put(c, new long[2]);
        final Map<String, long[]> folders = new HashMap<>();   // first path part -> [count,bytes]
        // The trailing separator makes the prefix test match only paths inside root, so a sibling
        // such as "/mnt/usb2" is not treated as lying under "/mnt/usb".
        final String tp = root.getPath() + File.separator;
        core.walk(Collections.singletonList(root), false, null, new Core.OnFile() {
            public void file(Core.FileInfo f) {
                long[] c = cats.get(spaceCat(f.name));
                c[0]++; c[1] += f.size;
                // A path that does not start with the root prefix falls back to the bare file
                // name, which has no separator and so lands in the loose bucket.
                String rel = f.path.startsWith(tp) ? f.path.substring(tp.length()) : f.name;
                int sep = rel.indexOf(File.separatorChar);
                // Only the first path part is kept: root/Music/Band/a.mp3 counts under "Music",
                // while root/a.txt gets the empty key that later becomes "Loose files at the top".
                String top = sep < 0 ? "" : rel.substring(0, sep);
                long[] ft = folders.get(top);
                if (ft == null) { ft = new long[2]; folders.put(top, ft); }
                ft[0]++; ft[1] += f.size;
            }
        });
        // what sits in the drive's trash and in its duplicates folder
        List<File> trashFiles = new ArrayList<>();
        Core.collectTrash(root, trashFiles);
        Core.collect(new File(root, Core.DUPES), trashFiles);
        // Trash bytes come from File.length on the collected files rather than from the walk, and
        // are reported separately from the category totals.
        long trashBytes = 0;
        for (File gf : trashFiles) trashBytes += gf.length();
        List<Object> catList = new ArrayList<>();
        long inCats = 0, knownFiles = 0;
        for (String c : SPACE_CATS) {
            long[] v = cats.get(c);
            inCats += v[1]; knownFiles += v[0];
            catList.add(Json.obj("name", c, "count", v[0], "bytes", v[1]));
        }
        // Cards are ordered largest first, reading each card's byte total back out of its map
        // through bytes().
        Collections.sort(catList, new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return Long.compare(bytes(b), bytes(a));
            }
        });
        List<Object[]> topFolders = new ArrayList<>();
        for (Map.Entry<String, long[]> e : folders.entrySet()) topFolders.add(new Object[]{e.getKey(), e.getValue()});
        // Folders are ordered by their byte total, largest first; the loop below keeps only the
        // first 10.
        Collections.sort(topFolders, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Long.compare(((long[]) b[1])[1], ((long[]) a[1])[1]);
            }
        });
        List<Object> topList = new ArrayList<>();
        for (Object[] t : topFolders) {
            if (topList.size() >= 10) break;
            String name = (String) t[0]; long[] v = (long[]) t[1];
            // The empty key is shown under a readable label, given the root's own path and flagged
            // as loose so it can be told apart from a real folder.
            topList.add(Json.obj("name", name.isEmpty() ? "Loose files at the top" : name,
                    "path", name.isEmpty() ? root.getPath() : new File(root, name).getPath(),
                    "count", v[0], "bytes", v[1], "loose", name.isEmpty()));
        }
        long total = root.getTotalSpace(), free = root.getUsableSpace();
        // Used space is total minus usable space, clamped at zero.
        long used = Math.max(0, total - free);
        // Whatever used space the categories and trash do not explain is reported as rest: for
        // total 64 GB, free 20 GB, categories 30 GB and trash 2 GB, used is 44 GB and rest is 12
        // GB.
        long rest = Math.max(0, used - inCats - trashBytes);
        return Json.obj("name", isPhone ? "This tablet" : core.volName(root),
                "path", isPhone ? Core.PHONE : root.getPath(),
                "phone", isPhone, "total", total, "free", free, "used", used,
                "files", knownFiles, "cats", catList, "folders", topList,
                "trash", Json.obj("count", trashFiles.size(), "bytes", trashBytes),
                "rest", rest, "restName", isPhone ? "System & apps" : "Hidden / drive system",
                "ms", System.currentTimeMillis() - t0);
    }

    /**
     * The card must be a map with a numeric "bytes" entry, as built in space(); anything else
     * fails with a ClassCastException or NullPointerException.
     */
    static long bytes(Object card) {
        @SuppressWarnings("unchecked")
        Map<String, Object> c = (Map<String, Object>) card;
        return ((Number) c.get("bytes")).longValue();
    }

    // ===== Big Stuff: biggest single files on the drive =====
    static Object big(final Core core, String path, final long min, int limitIn) throws Exception {
        long t0 = System.currentTimeMillis();
        final File root = core.cleanTop(path);
        final boolean isPhone = root.equals(core.root);
        // A limit of zero or below means 200, and the result is clamped to 1..500: 0 gives 200,
        // 1000 gives 500 and 50 stays 50.
        final int lim = Math.max(1, Math.min(500, limitIn <= 0 ? 200 : limitIn));
        // keep the top N by size with a bounded heap
        final PriorityQueue<Core.FileInfo> heap =
                new PriorityQueue<Core.FileInfo>(lim + 1, new Comparator<Core.FileInfo>() {
                    public int compare(Core.FileInfo a, Core.FileInfo b) {
                        // Orders by ascending size, so the smallest file sits at the head of the
                        // heap and is the one poll() removes.
                        if (a.size != b.size)
                            return Long.compare(a.size, b.size);
                        // same size: the later path ranks "smaller", so the heap drops it
                        return b.path.compareTo(a.path);
                    }
                });              // min-heap: the smallest is dropped first
        // total holds {count, bytes} for every file at or above min, not only for the ones the
        // heap keeps.
        final long[] total = {0, 0};
        core.walk(Collections.singletonList(root), true, null,
                new Core.OnFile() {
                    public void file(Core.FileInfo f) {
                        if (f.size < min) return;
                        total[0]++;
                        total[1] += f.size;
                        heap.add(f);
                        // Evicting right after each add keeps the heap at lim entries holding the
                        // largest files seen so far: with lim 2 and sizes 5, 9 and 7, adding 7
                        // makes three entries and poll drops 5.
                        if (heap.size() > lim) heap.poll();
                    }
                },
                phoneSkip(core, root), null);
        // A PriorityQueue iterates in no sorted order, so the kept files are copied and sorted by
        // size descending, with ties broken by ascending path.
        List<Core.FileInfo> keep = new ArrayList<>(heap);
        Collections.sort(keep, new Comparator<Core.FileInfo>() {
            public int compare(Core.FileInfo a, Core.FileInfo b) {
                if (a.size != b.size)
                    return Long.compare(b.size, a.size);
                return a.path.compareTo(b.path);
            }
        });
        List<Object> out = new ArrayList<>();
        for (Core.FileInfo f : keep) {
            Map<String, Object> card = f.json();
            // Each card also gets its folder relative to the scanned root.
            card.put("rel", Core.rel(root, f.dir));
            out.add(card);
        }
        return Json.obj("name", isPhone ? "This tablet" : core.volName(root),
                "path", isPhone ? Core.PHONE : root.getPath(),
                "min", min, "items", out, "count", total[0], "bytes", total[1],
                             "ms", System.currentTimeMillis() - t0);
        }

    // when the whole phone is scanned, skip the top folders listed in PHONE_SKIP_TOP
    static Set<String> phoneSkip(Core core, File root) {
        Set<String> skip = new HashSet<>();
        // Any root other than the tablet root gets an empty set, so nothing is skipped on drives.
        if (!root.equals(core.root)) return skip;
        File[] kids = root.listFiles();
        // If the root cannot be listed, listFiles returns null and the scan skips nothing.
        if (kids == null) return skip;
        // Names are lowercased with Locale.ROOT before the lookup, so PHONE_SKIP_TOP entries must
        // be lowercase to match.
        for (File k : kids)
            if (k.isDirectory() && Core.PHONE_SKIP_TOP.contains(k.getName().toLowerCase(Locale.ROOT)))
                skip.add(k.getPath());
        return skip;
    }

    // ===== Empty folders: find all, tidy, remove only on confirmation =====
    static final class EmptyPlan { File top; String name; List<String> dirs = new ArrayList<>(); }
    /**
     * emptyPreview replaces this with a fresh plan, which overwrites one that was never applied,
     * and emptyApply reads it once into a local and then clears it.
     */
    static volatile EmptyPlan emptyPlan;

    // bottom-up: empty if every real child is already known empty; junk-only children keep a folder

    static Object emptyPreview(final Core core, String path) throws Exception {
        long t0 = System.currentTimeMillis();
        final File root = core.cleanTop(path);
        final boolean isPhone = root.equals(core.root);
        final List<File> allDirs = new ArrayList<>();
        // The file callback does nothing; the walk is used only to fill allDirs with every folder
        // it reaches.
        core.walk(Collections.singletonList(root), true, null, new Core.OnFile() {
            public void file(Core.FileInfo f) {}      // only the folders matter
        }, phoneSkip(core, root), allDirs);
        List<File> sorted = new ArrayList<>(allDirs);
        // Deepest folders come first, so each child is decided before its parent is checked;
        // folders at the same depth are ordered by path so the result does not vary between runs.
        Collections.sort(sorted, new Comparator<File>() {
            public int compare(File a, File b) {
                int d = Core.depthOf(b.getPath()) - Core.depthOf(a.getPath());
                return d == 0 ? a.getPath().compareTo(b.getPath()) : d;
            }
        });
        Set<String> goneSet = new HashSet<>();
        List<String> gone = new ArrayList<>();
        for (File d : sorted) {
            // Structural folders never join the list, and since they are not in goneSet, they also
            // make their parent count as non-empty.
            if (d.equals(root) || !keepable(core, root, d)) continue;
            String[] ch = d.list();
            // A folder that cannot be listed returns null here and is left out.
            if (ch == null) continue;
            boolean empty = true;
            for (String c : ch) {
                // Any child, file or folder, that is not already marked gone makes the folder
                // non-empty: if a holds only b and b is empty, both go; if a also holds notes.txt,
                // only b goes.
                if (!goneSet.contains(new File(d, c).getPath())) {
                    empty = false;
                    break;
                }
            }
            if (empty) { goneSet.add(d.getPath()); gone.add(d.getPath()); }
        }
        EmptyPlan plan = new EmptyPlan();
        plan.top = root;
        plan.name = isPhone ? "This tablet" : core.volName(root);
        plan.dirs = gone;
        // The plan is published only after it is complete, so emptyApply never sees a half-built
        // list.
        emptyPlan = plan;
        // the folder list shows the top of each tree, so huge trees do not drown it;
        // what is inside each is counted
        List<Object> topsList = new ArrayList<>();
        List<String> sortedTops = new ArrayList<>(gone);
        Collections.sort(sortedTops, String.CASE_INSENSITIVE_ORDER);
        int inner = 0;
        for (String g : sortedTops) {
            File par = new File(g).getParentFile();
            // A folder whose parent is also in the list is only counted in inner, so only the top
            // of each empty tree is listed: for a, a/b and a/b/c, only a is shown, with inside 2,
            // and inner is 2.
            if (par != null && goneSet.contains(par.getPath())) { inner++; continue; }
            // The shown list is capped at 1000 entries, while count still reports every folder
            // found.
            if (topsList.size() < 1000)
                topsList.add(Json.obj("path", g, "rel", Core.rel(root, g),
                        "inside", countInside(g, gone)));
        }
        return Json.obj("name", plan.name, "path", isPhone ? Core.PHONE : root.getPath(),
                "count", gone.size(), "shown", topsList, "inner", inner,
                "ms", System.currentTimeMillis() - t0);
    }

    /**
     * The separator is appended to the prefix so that "a/b" counts under "a" but "ab/c" does not.
     */
    static int countInside(String top, List<String> all) {
        String pfx = top + File.separator;
        int n = 0;
        for (String s : all) if (s.startsWith(pfx)) n++;
        return n;
    }

    static boolean keepable(Core core, File root, File dir) {
        // rel is normalized to forward slashes and lower case, so the checks below ignore letter
        // case and the platform's separator.
        String rel = Core.rel(root, dir.getPath()).replace('\\', '/').toLowerCase(Locale.ROOT);
        // An empty rel means the root itself, which is never offered for removal.
        if (rel.isEmpty()) return false;
        // The drive's trash folder and everything inside it are kept.
        if (rel.equals(Core.TRASH.toLowerCase(Locale.ROOT)) ||
                rel.startsWith(Core.TRASH.toLowerCase(Locale.ROOT) + "/")) return false;
        for (String cat : Core.CATS)
            if (rel.equals(cat.toLowerCase(Locale.ROOT))) return false;       // never the category skeleton
        // The home folder, its trash with all contents, and its category folders are kept the same
        // way as their counterparts at the root.
        String hm = Core.HOME.toLowerCase(Locale.ROOT);
        if (rel.equals(hm) || rel.equals(hm + "/" + Core.TRASH.toLowerCase(Locale.ROOT)) ||
                rel.startsWith(hm + "/" + Core.TRASH.toLowerCase(Locale.ROOT) + "/")) return false;
        for (String cat : Core.CATS)
            if (rel.equals(hm + "/" + cat.toLowerCase(Locale.ROOT))) return false;
        // Only on the tablet root, folders listed in PHONE_KEEP are kept as well; entries must be
        // lowercase, slash-separated relative paths to match rel.
        if (root.equals(core.root) && Core.PHONE_KEEP.contains(rel)) return false; // stable folders that may sit empty
        return true;
    }

    static Object emptyApply(Core core) {
        // Reads the shared plan once, so a preview running at the same time cannot swap the list
        // out mid-loop.
        EmptyPlan plan = emptyPlan;
        if (plan == null || plan.dirs.isEmpty())
            throw new Core.UserError("Nothing to remove. Look for empty folders again.");
        if (core.busy()) throw new Core.UserError("Seder is busy. Wait for it to finish.");
        core.refreshVolumes();
        // A made-up child path under the plan's top stands for the whole drive, so write access is
        // checked before any folder is removed.
        core.ensureCanWrite(Collections.singletonList(plan.top.getPath() + File.separator + "x"));
        List<String> removed = new ArrayList<>();
        int skipped = 0;
        for (String g : plan.dirs) {
            // plan.dirs keeps the preview's deepest-first order, so each child is removed before
            // its parent is tried; if rmdirIfEmpty returns false, the folder only counts as
            // skipped.
            if (core.rmdirIfEmpty(new File(g))) removed.add(g);
            else skipped++;            // something appeared since the preview
        }
        if (!removed.isEmpty())
            core.saveUndo("empty", new ArrayList<String[]>(), null, removed, null,
                    Json.obj("drive", plan.name, "folders", removed.size()));
        // The plan is cleared even when some folders were skipped, so a second apply needs a new
        // preview.
        emptyPlan = null;
        return Json.obj("removed", removed.size(), "skipped", skipped, "name", plan.name);
    }

    // ===== Auto mode: the clean in the background =====

    static File settingsFile(File data) { return new File(data, "auto.json"); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> settings(File data) {
        // A missing, unreadable or non-object auto.json yields an empty map, so callers can always
        // update the result and save it back.
        File f = settingsFile(data);
        try {
            if (f.isFile()) {
                // The whole file is read into one array sized from File.length cast to int.
                byte[] b = new byte[(int) f.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(f));
                in.readFully(b); in.close();
                Object o = Json.parse(new String(b, "UTF-8"));
                if (o instanceof Map) return (Map<String, Object>) o;
            }
        } catch (Exception ignored) { }
        return new LinkedHashMap<>();
    }

    /**
     * Synchronized so that two saves in this process do not write the same temporary file at once.
     * The map is written to auto.json.tmp and then renamed over auto.json, and an IOException
     * while writing leaves the previous file in place.
     */
    static synchronized void saveSettings(File data, Map<String, Object> s) {
        try {
            data.mkdirs();
            File tmp = new File(data, "auto.json.tmp");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) { w.write(Json.str(s)); }
            tmp.renameTo(settingsFile(data));
        } catch (IOException ignored) { }
    }

    static boolean autoOn(File data) {
        // Only a stored Boolean true counts as on; a missing key or any other value means off.
        return Boolean.TRUE.equals(settings(data).get("on"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sub(Map<String, Object> s, String key) {
        Object v = s.get(key);
        if (v instanceof Map) return (Map<String, Object>) v;
        Map<String, Object> m = new LinkedHashMap<>();
        s.put(key, m);
        return m;
    }

    static Object autoGet(Core core) {
        Map<String, Object> s = settings(core.dataDir);
        return Json.obj("on", Boolean.TRUE.equals(s.get("on")),
                "explained", Boolean.TRUE.equals(s.get("explained")),
                "last", s.get("last"));
    }

    // the switch: remember the choice and tell the platform
    static Object autoSet(Core core, boolean on) {
        Map<String, Object> s = settings(core.dataDir);
        s.put("on", on);
        // Turning auto mode on also records that it has been explained; turning it off leaves that
        // flag as it is.
        if (on) s.put("explained", true);
        saveSettings(core.dataDir, s);
        // Settings are already saved at this point, so a failing platform notification is ignored
        // and does not undo the choice.
        try { core.pf.autoChanged(on); } catch (Throwable ignored) { }
        return autoGet(core);
    }

    // remember that this folder was tidied, and how it sorts
    static void markCleaned(Core core, File dir, String mode) {
        Map<String, Object> s = settings(core.dataDir);
        // The entry is keyed by the folder's path and holds the sort mode; sortOf returns it from
        // then on, and cleaned() treats the folder as tidied.
        sub(s, "cleaned").put(dir.getPath(), mode);
        saveSettings(core.dataDir, s);
    }

    static boolean isSortName(String n) {
        // Matches exactly four digits from 1900 to 2099: "2023" matches, while "2123" and "23" do
        // not.
        return n.matches("(19|20)\\d\\d");
    }

    static String sortOf(Core core, File root) {
        // A mode stored by markCleaned takes priority; otherwise the mode is inferred from the
        // home folder if it exists, and from the root if not.
        Object m = sub(settings(core.dataDir), "cleaned").get(root.getPath());
        if (m instanceof String) return (String) m;
        return sortIn(Core.home(root).isDirectory() ? Core.home(root) : root);
    }

    // how a drive is sorted, read from its Pictures and Videos folders:
    // smart, year, month, day, or none
    static String sortIn(File area) {
        for (String cat : new String[]{"Pictures", "Videos"}) {
            String[] ds = new File(area, cat).list();
            if (ds == null) continue;
            for (String y : ds) {
                // Any of these named folders inside Pictures or Videos means smart sorting,
                // whatever else is there.
                if (y.equals("Camera") || y.equals("Screenshots") || y.equals("WhatsApp")
                        || y.equals("Screen recordings"))
                    return "smart";
                if (isSortName(y)) {
                    String[] months = new File(new File(area, cat), y).list();
                    // A year folder that is empty or cannot be listed means the drive sorts by
                    // year only.
                    if (months == null || months.length == 0) return "year";
                    for (String m : months) {
                        // The first entry that looks like "03 March" (two digits, a space, a
                        // capitalized word) decides between day and month: any two-digit subfolder
                        // inside it means day, otherwise month.
                        if (m.matches("\\d\\d [A-Z][a-z]+")) {
                            String[] days = new File(new File(new File(area, cat), y), m).list();
                            if (days != null)
                                for (String d : days)
                                    if (d.matches("\\d\\d") &&
                                            new File(new File(new File(new File(area, cat), y), m), d).isDirectory())
                                        return "day";
                            return "month";
                        }
                    }
                    return "year";
                }
            }
            // The first category folder that can be listed decides the result, so a readable
            // Pictures folder without year or smart folders returns none without looking at
            // Videos.
            return "none";    // no sorted folders found
        }
        // Smart is returned only when neither Pictures nor Videos can be listed.
        return "smart";
    }

    // a folder counts as cleaned when it was marked so, or when it already holds
    // a category skeleton
    static boolean cleaned(Core core, File root) {
        // A folder marked by markCleaned counts as cleaned without any further checks.
        if (sub(settings(core.dataDir), "cleaned").containsKey(root.getPath())) return true;
        // The tablet root is never inferred as cleaned; only an explicit mark counts for it.
        if (root.equals(core.root)) return false;
        // two category folders already in place count as tidied before
        int here = 0, neat = 0;
        for (String cat : Core.CATS) {
            if (new File(root, cat).isDirectory()) here++;
            if (new File(Core.home(root), cat).isDirectory()) neat++;
        }
        // Two category folders at the root, or two under home, are enough: Pictures and Music at
        // the root gives true, while Pictures alone gives false.
        return here >= 2 || neat >= 2;
    }

    // is this file already inside the drive's home folder or a category folder
    static boolean inCats(File root, String path) {
        String pfx = root.getPath() + File.separator;
        if (!path.startsWith(pfx)) return false;
        String rel = path.substring(pfx.length());
        int sep = rel.indexOf(File.separatorChar);
        // Only the first path part below root is checked, and a file directly at the top is never
        // in a category: root/Pictures/x.jpg gives true, root/x.jpg gives false.
        if (sep < 0) return false;
        String top = rel.substring(0, sep);
        if (top.equalsIgnoreCase(Core.HOME)) return true;
        for (String cat : Core.CATS)
            if (cat.equalsIgnoreCase(top)) return true;
        return false;
    }

    // runs over This tablet plus each plugged-in drive
    static Map<String, Object> autoRun(final Core core, String reason) {
        List<Object> runs = new ArrayList<>();
        // A run that is already active makes this one return at once, with the same shape as a
        // normal result and zero counts.
        if (!RUNNING.compareAndSet(false, true)) {
            return Json.obj("busy", true, "runs", runs, "sorted", 0, "dupes", 0);
        }
        try {
            // Other core work also makes the run return busy; the finally block still releases
            // RUNNING on this early return.
            if (core.busyCore() || core.otherBusy()) {
                return Json.obj("busy", true, "runs", runs, "sorted", 0, "dupes", 0);
            }
            core.refreshVolumes();
            List<File> targets = new ArrayList<>();
            // A run triggered by "mount" only covers plugged-in drives and leaves out the tablet.
            if (!"mount".equals(reason)) targets.add(core.root);
            for (Core.Vol v : core.vols) targets.add(v.path);
            int movedTotal = 0, dupTotal = 0;
            for (File t : targets) {
                Map<String, Object> one;
                // Each target's failure is recorded in its own entry, with the name, path and
                // message, and the remaining targets still run.
                try {
                    one = autoOne(core, t);
                } catch (Core.UserError e) {
                    one = Json.obj("name", nameOf(core, t), "path", t.getPath(), "error", e.getMessage());
                } catch (Throwable e) {
                    one = Json.obj("name", nameOf(core, t), "path", t.getPath(), "error",
                            String.valueOf(e));
                }
                runs.add(one);
                // num turns a missing count, as in error entries, into zero.
                movedTotal += num(one.get("sorted"));
                dupTotal += num(one.get("dupes"));
            }
            Map<String, Object> done = Json.obj("reason", reason, "runs", runs,
                    "sorted", movedTotal, "dupes", dupTotal,
                    "when", Core.now(), "at", System.currentTimeMillis());
            // Settings are read again right before saving, so the result is written over the
            // latest stored map.
            Map<String, Object> s = settings(core.dataDir);
            s.put("last", done);
            saveSettings(core.dataDir, s);
            return done;
        } finally {
            RUNNING.set(false);
        }
    }

    /**
     * Anything that is not a Number counts as 0, and larger values are cut down by intValue.
     */
    static int num(Object o) { return o instanceof Number ? ((Number) o).intValue() : 0; }

    static String nameOf(Core core, File t) {
        if (t.equals(core.root)) return "This tablet";
        String label = core.volName(t);
        // A drive without a volume label falls back to its folder name.
        return label != null ? label : t.getName();
    }

    static Core.Vol kindVol(Core core, File t) {
        return core.volOf(t);
    }

    // one drive: move duplicates to its trash, sort the rest into categories,
    // then remove the folders left empty
    static Map<String, Object> autoOne(final Core core, File root) throws Exception {
        boolean phone = root.equals(core.root);
        String name = nameOf(core, root);
        Core.Vol v = phone ? null : kindVol(core, root);
        // A drive that can be written neither directly nor through a document writer returns
        // needsGrant at once, without being scanned.
        if (v != null && !core.writable(v) && core.pf.docWriter(v) == null) {
            return Json.obj("name", name, "path", root.getPath(), "kind", v.kind,
                    "needsGrant", true, "sorted", 0, "dupes", 0);
        }
        // a cleaned drive sorts everything outside its categories, others only the loose top files
        final boolean cleaned = cleaned(core, root);
        final String sort = sortOf(core, root);
        final List<Core.FileInfo> all = new ArrayList<>();
        // Every file is collected first, because duplicate matching must also see copies that will
        // not move.
        core.walk(Collections.singletonList(root), true, null, new Core.OnFile() {
                    public void file(Core.FileInfo f) { all.add(f); }
                }, phoneSkip(core, root), null);
        long now = System.currentTimeMillis();
        List<Core.FileInfo> files = new ArrayList<>();
        Map<Long, List<Core.FileInfo>> bySize = new HashMap<>();
        for (Core.FileInfo f : all) {
            // bySize holds every non-empty file on the drive, including ones that stay put, so a
            // moving file can match a copy that is already sorted.
            if (f.size > 0) {
                List<Core.FileInfo> g = bySize.get(f.size);
                if (g == null) { g = new ArrayList<>(); bySize.put(f.size, g); }
                g.add(f);
            }
            // Files never move if their extension is in NEVER, if they are junk, hidden (name
            // starts with "."), younger than MIN_AGE_MS, or already in home or a category; on a
            // drive not yet cleaned, only files directly in the root move.
            if (Core.NEVER.contains(Core.extOf(f.name)) || Core.isJunk(f.name)) continue;
            if (f.name.startsWith(".")) continue;
            if (now - f.mtime < MIN_AGE_MS) continue;
            if (inCats(root, f.path)) continue;
            if (cleaned || root.getPath().equals(f.dir)) files.add(f);
        }
        // group by size, hash only where sizes collide
        Set<String> dupes = new HashSet<>();
        Set<String> moving = new HashSet<>();
        for (Core.FileInfo f : files) moving.add(f.path);
        List<Core.FileInfo> cand = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Candidates are all files that share a size with at least one moving file; seen makes
        // sure each one is added only once, even when several moving files share the same size
        // group.
        for (Core.FileInfo f : files) {
            List<Core.FileInfo> g = bySize.get(f.size);
            if (g == null || g.size() < 2) continue;
            for (Core.FileInfo x : g) if (seen.add(x.path)) cand.add(x);
        }
        // Files that hashes() could not read, or that have no same-size twin after the quick pass,
        // are missing from the result and are dropped just below.
        Map<String, String> fullHashes = hashes(cand);
        Map<String, List<Core.FileInfo>> groups = new HashMap<>();
        for (Core.FileInfo f : cand) {
            String h = fullHashes.get(f.path);
            if (h == null) continue;
            String key = f.size + ":" + h;
            List<Core.FileInfo> g = groups.get(key);
            if (g == null) { g = new ArrayList<>(); groups.put(key, g); }
            g.add(f);
        }
        for (List<Core.FileInfo> g : groups.values()) {
            if (g.size() < 2) continue;
            // keep a copy that is not due to move; else the oldest
            Core.FileInfo keep = null;
            for (Core.FileInfo f : g) {
                // Example: for Pictures/a.jpg (staying), top/a.jpg and top/b.jpg, the staying copy
                // is kept and both top copies go to trash. If every copy is moving, the oldest by
                // mtime is kept, with the smaller path winning a tie, and only copies in moving
                // are ever marked.
                if (!moving.contains(f.path)) { keep = f; break; }
            }
            if (keep == null) {
                keep = g.get(0);
                for (Core.FileInfo f : g)
                    if (f.mtime < keep.mtime ||
                            (f.mtime == keep.mtime && f.path.compareTo(keep.path) < 0)) keep = f;
            }
            for (Core.FileInfo f : g)
                if (f != keep && moving.contains(f.path)) dupes.add(f.path);
        }
        // metadata, then the destinations
        Map<String, Meta.When> when = new ConcurrentHashMap<>();
        Map<String, String> singers = new ConcurrentHashMap<>();
        // With sort "none", no metadata is read, since no date or artist is needed to place files.
        if (!sort.equals("none")) {
            // The pool's tasks fill concurrent maps; a task that fails leaves no entry for its
            // file.
            ExecutorService pool = Executors.newFixedThreadPool(Core.THREADS);
            for (final Core.FileInfo f : files) {
                if (dupes.contains(f.path)) continue;
                if (f.kind.equals("Pictures") || f.kind.equals("Videos")) {
                    pool.execute(new Runnable() {
                        public void run() {
                            try { when.put(f.path, Meta.of(new File(f.path), f.kind)); } catch (Throwable ignored) { }
                        }
                    });
                }
                else if (f.kind.equals("Music")) {
                    pool.execute(new Runnable() {
                        public void run() {
                            try { singers.put(f.path, Core.singerOf(new File(f.path))); } catch (Throwable ignored) { }
                        }
                    });
                }
            }
            pool.shutdown();
            // After up to ten minutes the loop continues; pictures and videos still without a date
            // are read again one at a time in the planning loop below.
            pool.awaitTermination(10, TimeUnit.MINUTES);
        }
        // plan: duplicates to the drive's Trash folder, the rest into their category
        List<String[]> moves = new ArrayList<>();      // {from, to, kindTag d/s}
        Set<String> planned = new HashSet<>();
        File trash = null;
        for (Core.FileInfo f : files) {
            String rel = Core.rel(root, f.path);
            File dest;
            if (dupes.contains(f.path)) {
                // The trash folder is requested only once a duplicate actually needs it.
                if (trash == null) trash = core.trashDir(root);
                // A duplicate keeps its relative path under the trash folder, and uniquePath is
                // given the targets planned so far.
                dest = Core.uniquePath(new File(trash, rel), planned);
            } else {
                Meta.When w = when.get(f.path);
                if (w == null && !sort.equals("none") &&
                        (f.kind.equals("Pictures") || f.kind.equals("Videos")))
                    try { w = Meta.of(new File(f.path), f.kind); } catch (Throwable ignored) { }
                String catPath = Core.cleanDir(f.kind, sort, rel, f.name, w, singers.get(f.path));
                File catDir = Core.under(root, catPath);
                dest = new File(catDir, f.name);
                // A file that is already at its destination, ignoring letter case, gets no move.
                if (dest.getPath().equalsIgnoreCase(f.path)) continue;
                dest = Core.uniquePath(dest, planned);
            }
            // Targets are stored lowercased, so later files are checked against earlier ones
            // regardless of letter case.
            planned.add(dest.getPath().toLowerCase(Locale.ROOT));
            moves.add(new String[]{f.path, dest.getPath(), dupes.contains(f.path) ? "d" : "s"});
        }
        // With nothing to move, the drive returns zero counts without any write check or undo log.
        if (moves.isEmpty())
            return Json.obj("name", name, "path", root.getPath(),
                    "kind", phone ? "phone" : v.kind, "sorted", 0, "dupes", 0,
                    "cleaned", cleaned, "sort", sort, "checked", all.size());
        List<String> plan = new ArrayList<>();
        for (String[] m : moves) { plan.add(m[0]); plan.add(m[1]); }
        // Every source and target is checked for write access before the first move.
        core.ensureCanWrite(plan);
        // run, saving the undo log every ~1.5s and folders as they empty
        List<String[]> done = new ArrayList<>();
        List<String> madeFolders = new ArrayList<>();
        List<String> emptied = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        Set<String> walked = new HashSet<>();
        Set<String> touched = new HashSet<>();
        List<Object> failed = new ArrayList<>();
        long lastSave = System.currentTimeMillis();
        Map<String, Object> extra = Json.obj("drive", name, "sorted", 0, "dupes", 0);
        int sorted = 0, dup = 0;
        File log = null;
        for (String[] m : moves) {
            // After at least one move, the undo log is saved again every 1.5 s; the returned log
            // file is passed back in, so the same log keeps being updated.
            if (!done.isEmpty() && System.currentTimeMillis() - lastSave > 1500) {
                extra.put("sorted", sorted); extra.put("dupes", dup);
                log = core.saveUndo("auto", done, log, emptied, madeFolders, extra);
                lastSave = System.currentTimeMillis();
            }
            File from = new File(m[0]);
            // The target is checked again against what is on disk now, since files may have
            // appeared since planning.
            File to = Core.uniquePath(new File(m[1]), Collections.<String>emptySet());
            List<String> toMade = new ArrayList<>();
            File cur = to.getParentFile();
            // Climbs from the target's parent toward root, noting folders that do not exist yet;
            // walked stops the climb at folders already checked by an earlier move.
            while (cur != null && !cur.equals(root) && !walked.contains(cur.getPath())) {
                if (!cur.isDirectory()) toMade.add(cur.getPath());
                walked.add(cur.getPath());
                cur = cur.getParentFile();
            }
            try {
                core.mv(from, to, null);
                // New folders count as made only after the move has succeeded.
                madeFolders.addAll(toMade);
                done.add(new String[]{m[0], to.getPath()});
                changed.add(m[0]); changed.add(to.getPath());
                touched.add(from.getParent());
                if (m[2].equals("d")) dup++; else sorted++;
            } catch (Exception e) {
                failed.add(Json.obj("path", m[0], "error", e.getMessage()));
                // After a failure, the target's ancestors are removed from walked, so the next
                // move into them checks again whether they exist.
                for (File c = to.getParentFile(); c != null && !c.equals(root); c = c.getParentFile())
                    walked.remove(c.getPath());
            }
        }
        List<String> folders = new ArrayList<>();
        // Every folder a file left, together with all its ancestors below root, is a candidate for
        // removal if empty.
        for (String dir : touched) {
            File cur = new File(dir);
            while (cur != null && !cur.equals(root) && cur.getPath().startsWith(root.getPath())) {
                if (!folders.contains(cur.getPath())) folders.add(cur.getPath());
                cur = cur.getParentFile();
            }
        }
        Collections.sort(folders, Core.BY_DEPTH);
        Set<String> made = new HashSet<>(madeFolders);
        for (String g : folders) {
            File d = new File(g);
            if (made.contains(g)) continue;            // our own new folder: stays
            if (!keepable(core, root, d)) continue;     // structural folders
            // Appending a dummy child makes inCats test the folder itself: root/Pictures gives
            // "Pictures/x" and is kept, while root/foo gives "foo/x" and may be removed.
            if (inCats(root, g + File.separator + "x")) continue; // the drive's own category area
            if (core.rmdirIfEmpty(d)) emptied.add(g);
        }
        String logId = null;
        // The final save includes the emptied folders; logId stays null when no move succeeded.
        if (!done.isEmpty()) {
            extra.put("sorted", sorted); extra.put("dupes", dup);
            log = core.saveUndo("auto", done, log, emptied, madeFolders, extra);
            logId = log.getName();
        }
        // changed holds source and target paths in pairs, for the platform's media update.
        try { core.pf.mediaChanged(changed); } catch (Throwable ignored) { }
        return Json.obj("name", name, "path", root.getPath(), "kind", phone ? "phone" : v.kind,
                "sorted", sorted, "dupes", dup, "failed", failed,
                "removedFolders", emptied.size(), "log", logId,
                "cleaned", cleaned, "sort", sort, "checked", all.size());
    }

    interface Fn { void f(Core.FileInfo f, byte[] buf) throws Exception; }

    // run fn over files on a worker pool, one buffer per thread, reused
    static void run(final List<Core.FileInfo> l, final Fn fn) throws InterruptedException {
        if (l.isEmpty()) return;
        final AtomicInteger next = new AtomicInteger(-1);
        // No more threads are started than there are files.
        int threads = Math.min(Core.THREADS, l.size());
        Thread[] ts = new Thread[threads];
        for (int t = 0; t < threads; t++) {
            ts[t] = new Thread(new Runnable() {
                public void run() {
                    // Each thread reuses one 256 KiB buffer for all the files it handles.
                    byte[] buf = new byte[262144];
                    for (;;) {
                        int i = next.incrementAndGet();
                        if (i >= l.size()) return;
                        try { fn.f(l.get(i), buf); } catch (Exception ignored) { }
                    }
                }
            });
            ts[t].start();
        }
        for (Thread th : ts) th.join();
    }

    // quick hashes first; only files whose quick hashes collide get a full hash
    static Map<String, String> hashes(final List<Core.FileInfo> cand) throws InterruptedException {
        final Map<String, String> quick = new ConcurrentHashMap<>();
        final Map<String, String> full = new ConcurrentHashMap<>();
        run(cand, new Fn() {
            public void f(Core.FileInfo f, byte[] buf) throws Exception {
                // First pass: every candidate gets a quick hash.
                quick.put(f.path, Core.hashFile(new File(f.path), f.size, true, buf, null));
            }
        });
        // which sizes collide after the quick pass?
        Map<String, Integer> counts = new HashMap<>();
        // Counts files per size and quick hash; a key held by only one file cannot be a duplicate.
        for (Core.FileInfo f : cand) {
            String h = quick.get(f.path);
            if (h == null) continue;
            String key = f.size + ":" + h;
            Integer c = counts.get(key);
            counts.put(key, c == null ? 1 : c + 1);
        }
        List<Core.FileInfo> deep = new ArrayList<>();
        for (Core.FileInfo f : cand) {
            String h = quick.get(f.path);
            if (h == null) continue;
            Integer c = counts.get(f.size + ":" + h);
            // Files with a unique size and quick hash are left out of the result, so autoOne only
            // groups files that may have a twin.
            if (c == null || c < 2) continue;
            if (f.size <= 131072L) full.put(f.path, h);   // small files: the quick hash stands
            else deep.add(f);
        }
        run(deep, new Fn() {
            public void f(Core.FileInfo f, byte[] buf) throws Exception {
                // Second pass: only large files whose quick hashes collide are hashed in full.
                full.put(f.path, Core.hashFile(new File(f.path), f.size, false, buf, null));
            }
        });
        return full;
    }

    static File lastLog(Core core) {
        List<File> logs = core.undoLogs();
        // The newest log is assumed to be the last one in undoLogs' list.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1);
    }

    static Object autoInfo(Core core, String id) {
        File f = core.undoFile(id);
        // An unknown id gives found false instead of an error.
        if (f == null) return Json.obj("found", false);
        Core.UndoLog log = Core.readUndo(f);
        // "last" tells whether this log is the newest one.
        return Json.obj("found", true, "id", f.getName(), "kind", log.kind, "when", log.when,
                "count", log.moves.size(), "extra", log.extra,
                "last", f.equals(lastLog(core)));
    }
}
