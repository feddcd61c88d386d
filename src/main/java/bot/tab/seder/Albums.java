/*
 * Gives each picture a capture time and groups the pictures into albums wherever neighbouring
 * shots are at most four hours apart. Capture times are cached on disk under a key of path, size
 * and mtime. route handles three requests. "build" runs build on a daemon thread and puts its
 * result in last, while done and total report progress through status. "make" moves the chosen
 * files into a named album folder and saves an undo entry. Groups smaller than MIN_PHOTOS are
 * pooled into one "More from" album per month. All state is static and shared across requests.
 */
package bot.tab.seder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** Groups photos into albums by the time they were taken. */
final class Albums {
    /**
     * GAP is four hours in milliseconds (4 × 3,600,000 = 14,400,000). A gap larger than this
     * between sorted times starts a new group, and a gap of exactly four hours keeps the same
     * group.
     */
    static final long GAP = 4L * 3600_000L, MIN_PHOTOS = 3;
    /**
     * route resets both counters before starting the build thread. build sets total once the
     * pictures are filtered, and each worker task adds one to done.
     */
    static final AtomicInteger done = new AtomicInteger(), total = new AtomicInteger();
    /**
     * Holds the map from the last finished build, or an {"error": ...} map if it threw; status
     * hides it while a build is running.
     */
    static volatile Map<String, Object> last = null;
    static volatile boolean running = false;
    /**
     * Maps "path|size|mtime" to a capture time in milliseconds. A file whose size or mtime changes
     * gets a new key, so its old entry is no longer looked up, though it is still written back by
     * saveCache.
     */
    static final Map<String, Long> CACHE = new ConcurrentHashMap<>();
    static volatile boolean cacheLoaded = false;

    static File cacheFile(Core core) { return new File(core.dataDir, "taken.tsv"); }

    static void loadCache(Core core) {
        // The flag is set before reading, so the file is read at most once per process, even when
        // it is missing or unreadable.
        if (cacheLoaded) return; cacheLoaded = true;
        try {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile(core)), "UTF-8"))) {
                String ln; while ((ln = r.readLine()) != null) {
                    // Splitting at the last tab keeps keys that contain tabs intact. t > 0 skips
                    // lines with no tab or an empty key. A bad number throws and stops the load,
                    // but the lines already read stay in CACHE.
                    int t = ln.lastIndexOf('\t');
                    if (t > 0) CACHE.put(ln.substring(0, t), Long.parseLong(ln.substring(t + 1)));
                }
            }
        } catch (Exception ignored) {}
    }

    static void saveCache(Core core) {
        try {
            // Writes the whole map to a sibling .tmp file, then renames it over taken.tsv.
            File f = cacheFile(core), tmp = new File(f.getPath() + ".tmp");
            try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"))) {
                for (Map.Entry<String, Long> e : CACHE.entrySet())
                    w.write(e.getKey() + "\t" + e.getValue() + "\n");
            }
            tmp.renameTo(f);
        } catch (Exception ignored) {}
    }

    static boolean skip(String path) {
        // The match ignores case and needs a slash on both sides, so for example
        // ".../Pictures/Screenshots/a.png" is skipped at any depth.
        String p = path.toLowerCase(Locale.ROOT);
        return p.contains("/whatsapp/") || p.contains("/screenshots/")
            || p.contains("/" + Core.TRASH.toLowerCase(Locale.ROOT) + "/")
            || p.contains("/android/media/") || p.contains("/seder backup/");
    }

    static Object route(final Core core, String sub, Map<String, Object> body) throws Exception {
        switch (sub) {
            case "status":  return status();
            case "build":
                // A second build request while one runs just reports progress.
                if (running) return status();
                final String storage = Json.s(body, "storage", "all");
                // These are set before the thread starts, so the status returned right after
                // already shows running with zeroed counters.
                running = true; done.set(0); total.set(0);
                Thread t = new Thread(new Runnable() { public void run() {
                    // Catching Throwable means any failure becomes an error result, and finally
                    // always clears running.
                    try { last = build(core, storage); } catch (Throwable ex) {
                        last = Json.obj("error", String.valueOf(ex));
                    } finally { running = false; }
                } }, "seder-albums");
                t.setDaemon(true); t.start();
                return status();
            case "make":
                return make(core, Json.s(body, "name", ""), Core.strList(body.get("paths")));
            default: throw new Core.UserError("Unknown request");
        }
    }

    static Object status() {
        return Json.obj("running", running, "done", done.get(), "total", total.get(),
            "result", running ? null : last);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> build(final Core core, String storage) {
        FileMgr.ensureFresh(core);
        loadCache(core);
        final List<FileMgr.Ent> pics = new ArrayList<>();
        for (FileMgr.Ent e : FileMgr.allEnts(core, storage))
            if (!e.dir && e.kind == 1 && e.size >= 30_000 && !skip(e.path)) pics.add(e);
        total.set(pics.size());
        // when is parallel to pics, and each task writes only its own slot k.
        final long[] when = new long[pics.size()];
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> fs = new ArrayList<>();
        for (int i = 0; i < pics.size(); i++) {
            final int k = i;
            fs.add(pool.submit(new Runnable() { public void run() {
                FileMgr.Ent e = pics.get(k);
                // The cache key changes whenever size or mtime changes, so an edited file is read
                // again.
                String key = e.path + "|" + e.size + "|" + e.mtime;
                Long v = CACHE.get(key);
                if (v == null) {
                    v = Meta.takenAt(new File(e.path));
                    // A non-positive time from Meta.takenAt falls back to the file's mtime.
                    if (v <= 0) v = e.mtime;
                    CACHE.put(key, v);
                }
                when[k] = v; done.incrementAndGet();
            } }));
        }
        // Waiting on every Future makes the workers' writes to when visible here. A task that
        // threw leaves its slot at 0, which sorts first.
        for (Future<?> f : fs) try { f.get(); } catch (Exception ignored) {}
        pool.shutdown();
        saveCache(core);
        // group by time
        int n = pics.size();
        // Boxed indices are needed because Arrays.sort with a Comparator works only on objects.
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        Arrays.sort(idx, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) { return Long.compare(when[a], when[b]); } });
        final List<List<Integer>> groups = new ArrayList<>();
        long prev = Long.MIN_VALUE; List<Integer> cur = null;
        for (int i : idx) {
            // For example, 10:00, 12:00 and 17:00 give two groups: 12:00 is 2 h after 10:00 and
            // joins it, while 17:00 is 5 h later, which exceeds GAP.
            if (cur == null || when[i] - prev > GAP) { cur = new ArrayList<>(); groups.add(cur); }
            cur.add(i); prev = when[i];
        }
        List<List<Integer>> keep = new ArrayList<>();
        Map<String, List<Integer>> months = new LinkedHashMap<>();
        SimpleDateFormat mf = new SimpleDateFormat("MMMM yyyy", Locale.US);
        for (List<Integer> g : groups) {
            // Small groups go into a pool keyed by the "MMMM yyyy" month of their first photo.
            // Groups arrive in time order, so the LinkedHashMap keeps the months, and the indices
            // inside each pool, in time order.
            if (g.size() < MIN_PHOTOS)
                months.computeIfAbsent(mf.format(new Date(when[g.get(0)])),
                    k -> new ArrayList<Integer>()).addAll(g);
            else keep.add(g);
        }
        List<Object> albums = new ArrayList<>();
        for (List<Integer> g : keep) albums.add(album(core, pics, when, g, null));
        for (Map.Entry<String, List<Integer>> e : months.entrySet())
            albums.add(album(core, pics, when, e.getValue(), "More from " + e.getKey()));
        // Albums are sorted newest first by their end time, so a month pool is placed by its
        // latest photo.
        Collections.sort(albums, new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return Long.compare(Json.l(FileMgr.map(b), "end", 0), Json.l(FileMgr.map(a), "end", 0));
            } });
        return Json.obj("albums", albums, "photos", pics.size());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> album(Core core, List<FileMgr.Ent> pics, long[] when,
                                     List<Integer> idx, String given) {
        // idx is in time order, so its first and last entries give the album's time span.
        long start = when[idx.get(0)], end = when[idx.get(idx.size() - 1)];
        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
        SimpleDateFormat hm = new SimpleDateFormat("h:mm a", Locale.US);
        SimpleDateFormat dm = new SimpleDateFormat("MMM d", Locale.US);
        // Two times count as the same day when they format to the same date in the default time
        // zone.
        boolean sameDay = df.format(new Date(start)).equals(df.format(new Date(end)));
        String name = given != null ? given
            : sameDay ? df.format(new Date(start))
            : dm.format(new Date(start)) + " – " + dm.format(new Date(end)) + ", "
              + new SimpleDateFormat("yyyy", Locale.US).format(new Date(end));
        String sub = given != null ? ""
            : sameDay ? hm.format(new Date(start)) + " – " + hm.format(new Date(end))
            : ((int) Math.round((end - start) / 86400000.0 + 1)) + " days";
        Map<String, Integer> folders = new HashMap<>();
        List<Object> files = new ArrayList<>();
        long bytes = 0;
        for (int i : idx) {
            FileMgr.Ent e = pics.get(i); bytes += e.size;
            // Counts photos per parent folder name. The strict > below means that in a tie,
            // whichever name the HashMap yields first wins.
            String f = new File(e.path).getParentFile().getName();
            Integer c = folders.get(f); folders.put(f, (c == null) ? 1 : c + 1);
            files.add(Json.obj("p", e.path, "n", e.name(), "s", e.size, "t", when[i]));
        }
        String place = null; int best = 0;
        for (Map.Entry<String, Integer> e : folders.entrySet())
            if (e.getValue() > best) { best = e.getValue(); place = e.getKey(); }
        // The cover is the middle file, so for 5 files it is index 2.
        return Json.obj(
            "name", name, "sub", sub,
            "count", idx.size(), "bytes", bytes,
            "start", start, "end", end,
            "where", place,
            "cover", FileMgr.map(files.get(files.size() / 2)).get("p"),
            "files", files,
            // suggested folder name
            "folder", Core.cleanFolderName((given != null ? given
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(start)))
                + ((given == null && !sameDay) ? " trip" : "")));
    }

    @SuppressWarnings("unchecked")
    static Object make(Core core, String dest, List<String> paths) throws Exception {
        // The name is validated and the selection and busy checks are made before any file is
        // touched.
        dest = FileMgr.checkName(dest);
        if (paths.isEmpty()) throw new Core.UserError("Nothing selected");
        if (core.busy()) throw new Core.UserError("Seder is busy. Wait for it to finish.");
        List<String[]> moves = new ArrayList<>(); List<Object> failed = new ArrayList<>();
        List<String> touched = new ArrayList<>();
        Set<String> used = new HashSet<>();
        // fail before any move if the paths can't be written
        core.ensureCanWrite(paths);
        for (String p : paths) {
            File src = FileMgr.inside(core, p);
            if (!src.isFile()) { failed.add(Json.obj("path", p, "error", "gone")); continue; }
            if (FileMgr.isProtected(p)) { failed.add(Json.obj("path", p, "error", "protected")); continue; }
            File root = FileMgr.storageRootOf(core, src);
            // The target sits under the source's own storage root, so each file stays on its
            // volume.
            File target = new File(new File(root, Core.HOME + "/Pictures/Albums/" + dest),
                src.getName());
            // used holds the lower-cased targets already chosen in this call, so two sources with
            // the same file name don't get the same target.
            target = Core.uniquePath(target, used);
            used.add(target.getPath().toLowerCase(Locale.ROOT));
            // A file already in the album folder is skipped and counted neither as moved nor as
            // failed.
            if (target.getParentFile().equals(src.getParentFile())) continue;
            try {
                core.mv(src, target, null);
                moves.add(new String[] { src.getPath(), target.getPath() });
                touched.add(src.getPath()); touched.add(target.getPath());
            } catch (Exception e) {
                failed.add(Json.obj("path", p, "error", String.valueOf(e.getMessage())));
            }
        }
        // An undo entry is saved only when at least one file moved.
        if (!moves.isEmpty()) core.saveUndo("albums", moves, null, null, null, Json.obj("name", dest));
        // touched holds both the old and the new path of each move. The media notice and
        // FileMgr.changed run even when nothing moved.
        core.pf.mediaChanged(touched);
        FileMgr.changed();
        return Json.obj("moved", moves.size(), "failed", failed);
    }
}
