package bot.tab.seder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.security.MessageDigest;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

// The extra tools, each run as one job on its own thread that the app starts and polls:
//
//  - hidden folders: list the folders that hold photos or videos, and add or move away the
//    ".nomedia" marker that hides a folder from the Gallery.
//  - blurry or dark photos, and look-alike photos taken moments apart.
//  - old downloads and installers, old WhatsApp media, and large videos that can be made small.
//  - rename: photos and videos get their capture date as their name; a batch is undone whole.
//  - backup: photos and videos copied to a USB drive or SD card under "Seder Backup/<date>/".
//    Files are copied, never moved, and a file the drive already holds is found by its size and
//    fingerprint.
final class Extra {

    private Extra() {}

    // One run at a time, for every tool.
    static final AtomicBoolean RUNNING = new AtomicBoolean();
    static volatile Job job;

    // The staged backup plan (results -> apply).
    static volatile BackupPlan plan;

    static final class BackupPlan {
        File dest;             // the drive root
        String destName;
        File dir;              // the dated folder inside Seder Backup
        List<File> files = new ArrayList<File>();
        List<String> rels = new ArrayList<String>();   // path relative to the tablet's root
        long bytes;
        long made = System.currentTimeMillis();
    }

    static final class Job {
        final String tool;
        final long t0 = System.currentTimeMillis();
        volatile boolean finished;
        volatile String error;
        volatile Object result;
        volatile String phase = "listing";
        volatile String cur = "";
        final AtomicLong done = new AtomicLong();     // files handled (progress bar)
        final AtomicLong total = new AtomicLong();    // overall files
        final AtomicLong bytesDone = new AtomicLong(); // bytes copied (backup progress)
        final AtomicLong bytesTotal = new AtomicLong();
        final AtomicLong fileDone = new AtomicLong();   // files finished (shrink)
        final AtomicLong filePermille = new AtomicLong(); // 0..1000 within the current file (shrink)
        final AtomicBoolean cancel = new AtomicBoolean();
        Job(String tool) { this.tool = tool; }
    }

    // ---------- the dispatch ----------

    static Object start(final Core c, String op, final Map<String, Object> a) throws Exception {
        final String source = Json.s(a, "source", Core.PHONE);
        Work w;
        switch (op) {
            case "hide":
                w = new Work() { public Object run(Job j) throws Exception { return hideScan(c, source, j); } };
                break;
            case "hideapply": {
                final List<String> hide = Core.strList(a.get("hide"));
                final List<String> show = Core.strList(a.get("show"));
                if (hide.isEmpty() && show.isEmpty()) throw new Core.UserError("Nothing selected");
                c.refreshVolumes();
                w = new Work() { public Object run(Job j) throws Exception { return hideApply(c, hide, show, j); } };
                break;
            }
            case "blur":
                w = new Work() { public Object run(Job j) throws Exception { return blur(c, source, j); } };
                break;
            case "similar":
                w = new Work() { public Object run(Job j) throws Exception { return similar(c, source, j); } };
                break;
            case "rename":
                w = new Work() { public Object run(Job j) throws Exception { return renameScan(c, source, j); } };
                break;
            case "renameapply": {
                final List<String> paths = Core.strList(a.get("paths"));
                if (paths.isEmpty()) throw new Core.UserError("Nothing selected");
                c.refreshVolumes();
                c.ensureCanWrite(paths);
                w = new Work() { public Object run(Job j) throws Exception { return renameApply(c, paths, j); } };
                break;
            }
            case "wa": {
                final long days = Json.l(a, "days", 90);
                w = new Work() { public Object run(Job j) throws Exception { return whatsapp(c, source, days, j); } };
                break;
            }
            case "olddl": {
                final long days = Json.l(a, "days", 90);
                w = new Work() { public Object run(Job j) throws Exception { return oldDownloads(c, source, days, j); } };
                break;
            }
            case "videos": {
                final long min = Json.l(a, "min", 100L * 1024 * 1024);
                w = new Work() { public Object run(Job j) throws Exception { return bigVideos(c, source, min, j); } };
                break;
            }
            case "backupscan": {
                final String dest = Json.s(a, "dest", "");
                w = new Work() { public Object run(Job j) throws Exception { return backupScan(c, dest, j); } };
                break;
            }
            case "shrink": {
                final List<String> paths = Core.strList(a.get("paths"));
                if (paths.isEmpty()) throw new Core.UserError("Nothing selected");
                if (!c.pf.canShrinkVideo()) throw new Core.UserError("This device can't shrink videos.");
                c.refreshVolumes();
                c.ensureCanWrite(paths);
                w = new Work() { public Object run(Job j) throws Exception { return shrink(c, paths, j); } };
                break;
            }
            case "backup": {
                final BackupPlan p = plan;
                if (p == null) throw new Core.UserError("Check the drive first (tap Back up again).");
                // The drive must still be plugged in, and we must still be allowed to write to it.
                c.refreshVolumes();
                c.ensureCanWrite(Collections.singletonList(p.dir.getPath()));
                w = new Work() { public Object run(Job j) throws Exception { return backupRun(c, p, j); } };
                break;
            }
            default: throw new Core.UserError("Unknown tool " + op);
        }
        if (c.busy() || !RUNNING.compareAndSet(false, true))
            throw new Core.UserError("Seder is busy. Wait for it to finish.");
        final Job j = new Job(op);
        job = j;
        final Work work = w;
        new Thread(new Runnable() {
            public void run() {
                try {
                    j.result = work.run(j);
                } catch (Core.UserError e) {
                    j.error = e.getMessage();
                } catch (Throwable t) {
                    j.error = "Something went wrong: " + t;
                } finally {
                    j.phase = "done";
                    j.finished = true;
                    RUNNING.set(false);
                }
            }
        }, "seder-extra-" + op).start();
        return status();
    }

    static Object status() {
        Job j = job;
        if (j == null) return Json.obj("tool", null);
        Map<String, Object> s = Json.obj(
                "tool", j.tool, "phase", j.phase,
                "done", j.done.get(), "total", j.total.get(),
                "bytesDone", j.bytesDone.get(), "bytesTotal", j.bytesTotal.get(),
                "fileDone", j.fileDone.get(), "filePermille", j.filePermille.get(),
                "cur", j.cur, "finished", j.finished,
                "ms", System.currentTimeMillis() - j.t0,
                "cancelled", j.cancel.get());
        if (j.finished) {
            s.put("error", j.error);
            s.put("result", j.result);
        }
        return s;
    }

    static Object cancel() {
        Job j = job;
        if (j != null) j.cancel.set(true);
        return Json.obj("ok", true);
    }

    // Start a tool and wait for it to finish.
    static Object runNow(Core c, String op, Map<String, Object> a) throws Exception {
        start(c, op, a);
        while (!job.finished) Thread.sleep(5);
        if (job.error != null) throw new Core.UserError(job.error);
        return job.result;
    }

    interface Work { Object run(Job j) throws Exception; }

    // ---------- shared plumbing ----------

    static int threads() {
        return Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
    }

    // The disk walk policy: the whole tree, skipping what Tidy skips and the backup folder.
    static List<Core.FileInfo> files(Core c, File scan, Core.OnFile sink, Job j) throws InterruptedException {
        final List<Core.FileInfo> out = new ArrayList<Core.FileInfo>();
        Set<String> skip = Tidy.phoneSkip(c, scan);
        skip.add(new File(scan, BACKUP).getPath());
        c.walk(Collections.singletonList(scan), true, j.cancel, new Core.OnFile() {
            public void file(Core.FileInfo f) { out.add(f); }
        }, skip, null);
        return out;
    }

    static String top(Core c, File scan) {
        return scan.equals(c.root) ? "This tablet" : c.volName(scan);
    }

    static boolean screenshotDir(String dir) {
        String d = dir.toLowerCase(Locale.ROOT);
        return d.contains("screenshot") || d.contains("screen recording");
    }

    // A keyed record for one file, with a path relative to the scanned folder.
    static Map<String, Object> item(File root, Core.FileInfo f) {
        Map<String, Object> m = f.json();
        m.put("rel", Core.rel(root, f.dir));
        return m;
    }

    // ======================= MANAGE: sharpness =======================

    // The longest side a frame is scored at, so one threshold holds for every camera.
    static final int SIDE = 512;
    // Past this many entries the score cache starts over rather than growing forever.
    private static final int SCORES_MAX = 200000;

    static final double BLURRY = 60;     // below this the frame is soft
    static final double VERY_BLURRY = 15; // below this it is too soft to save
    static final double DARK = 35;        // whole-frame mean luma
    static final double VERY_DARK_P99 = 30; // no real highlight survives down here

    // one frame's measurements
    static final class Score {
        double sharp;   // Laplacian variance of the second-sharpest cell of a 4x4 grid
        double mean;    // mean luma, 0..255
        double p99;     // 99th percentile luma, 0..255
        int w, h;       // full frame, for the pixel and aspect gates
        boolean ok;     // false means it could not be measured
    }

    // Area-average resize so the longest side is at most side; a smaller frame is returned as it is.
    static Pic.Gray shrink(Pic.Gray g, int side) {
        int w = g.w, h = g.h;
        int big = Math.max(w, h);
        if (big <= side) return g;
        int nw = Math.max(1, (int) Math.round(w * (double) side / big));
        int nh = Math.max(1, (int) Math.round(h * (double) side / big));
        float[] px = box(box(g.px, w, h, nw, true), nw, h, nh, false);
        Pic.Gray out = new Pic.Gray();
        out.w = nw;
        out.h = nh;
        out.ow = g.ow;
        out.oh = g.oh;
        out.px = px;
        return out;
    }

    // One pass of the area-average resize: along the rows (horizontal) or the columns, to n samples.
    static float[] box(float[] src, int w, int h, int n, boolean horizontal) {
        int len = horizontal ? w : h;     // samples along the resized axis
        int lines = horizontal ? h : w;
        float[] out = new float[horizontal ? n * h : w * n];
        double step = (double) len / n;
        for (int line = 0; line < lines; line++) {
            for (int k = 0; k < n; k++) {
                double from = k * step;
                double to = from + step;
                int last = Math.min(len - 1, (int) Math.ceil(to) - 1);
                double sum = 0;
                for (int p = (int) Math.floor(from); p <= last; p++) {
                    double cover = Math.min(to, p + 1) - Math.max(from, p);
                    if (cover > 0) sum += cover * (horizontal ? src[line * w + p] : src[p * w + line]);
                }
                float v = (float) (sum / step);
                if (horizontal) out[line * n + k] = v;
                else out[k * w + line] = v;
            }
        }
        return out;
    }

    // Sharpness, mean luma and the 99th-percentile luma of one frame, measured on a copy shrunk to
    // SIDE. Sharpness is the Laplacian variance per cell of a 4x4 grid.
    static Score score(Pic.Gray big) {
        Score score = new Score();
        if (big == null || big.w < 16 || big.h < 16) return score;
        Pic.Gray g = shrink(big, SIDE);
        int w = g.w, h = g.h;
        float[] px = g.px;

        // mean luma and the tail of the histogram, both whole-frame
        int[] hist = new int[256];
        double sum = 0;
        for (float v : px) {
            int b = (int) v;
            hist[b < 0 ? 0 : b > 255 ? 255 : b]++;
            sum += v;
        }
        score.mean = sum / px.length;
        int want = (int) Math.ceil(px.length * 0.99), got = 0;
        for (int i = 0; i < 256; i++) {
            got += hist[i];
            if (got >= want) { score.p99 = i; break; }
        }

        // a 4x4 grid of Laplacian statistics, so one flat wall cannot out-vote a sharp face
        final int C = 4;
        double[] s = new double[C * C], s2 = new double[C * C];
        long[] n = new long[C * C];
        for (int y = 1; y < h - 1; y++) {
            int cy = Math.min(C - 1, (y * C) / h);
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                double l = px[i - 1] + px[i + 1] + px[i - w] + px[i + w] - 4.0f * px[i];
                int c = cy * C + Math.min(C - 1, (x * C) / w);
                s[c] += l; s2[c] += l * l; n[c]++;
            }
        }
        double[] v = new double[C * C];
        for (int i = 0; i < v.length; i++) {
            if (n[i] < 2) { v[i] = 0; continue; }
            double mu = s[i] / n[i];
            v[i] = s2[i] / n[i] - mu * mu;
        }
        Arrays.sort(v);
        // the second-highest of the sixteen cells, so one noisy cell alone does not decide
        score.sharp = v[v.length - 2];
        score.w = big.ow > 0 ? big.ow : big.w;
        score.h = big.oh > 0 ? big.oh : big.h;
        score.ok = true;
        return score;
    }

    static Score score(File f, Pic.Decoder dec) {
        try {
            return score(dec.file(f, SIDE));
        } catch (Throwable t) {
            return new Score();
        }
    }

    // ---- the score cache: one line per file ----

    static final Map<String, Score> SCORES = new ConcurrentHashMap<String, Score>();
    static volatile boolean scoresLoaded;
    static volatile boolean scoresDirty;

    static synchronized void loadScores(Core c) {
        if (scoresLoaded) return;
        scoresLoaded = true;
        File f = new File(c.dataDir, "blur.tsv");
        if (!f.isFile()) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] x = line.split("\t");
                if (x.length < 8) continue;
                Score s = new Score();
                s.ok = !x[3].isEmpty();
                if (s.ok) {
                    s.sharp = Double.parseDouble(x[3]);
                    s.mean = Double.parseDouble(x[4]);
                    s.p99 = Double.parseDouble(x[5]);
                    s.w = Integer.parseInt(x[6]);
                    s.h = Integer.parseInt(x[7]);
                }
                SCORES.put(Pic.key(x[0], Long.parseLong(x[1]), Long.parseLong(x[2])), s);
            }
        } catch (Exception ignored) {}
    }

    static synchronized void saveScores(Core c) {
        if (!scoresDirty) return;
        if (SCORES.size() > SCORES_MAX) SCORES.clear();
        File f = new File(c.dataDir, "blur.tsv");
        File tmp = new File(c.dataDir, "blur.tsv.tmp");
        try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"))) {
            for (Map.Entry<String, Score> e : SCORES.entrySet()) {
                // the key holds path, size and mtime
                String[] k = e.getKey().split("\u0001");
                Score s = e.getValue();
                w.write(k[0] + "\t" + k[1] + "\t" + k[2] + "\t" + (s.ok
                        ? String.format(Locale.ROOT, "%.2f\t%.2f\t%.0f\t%d\t%d", s.sharp, s.mean, s.p99, s.w, s.h)
                        : "\t\t\t0\t0") + "\n");
            }
        } catch (Exception e) {
            return;
        }
        tmp.renameTo(f);
        scoresDirty = false;
    }

    // Score every file on a few threads, from the cache where the file has not changed.
    static Score[] scores(Core c, final List<Core.FileInfo> fs, final Job j) throws InterruptedException {
        loadScores(c);
        final Score[] out = new Score[fs.size()];
        final AtomicInteger next = new AtomicInteger(-1);
        final Pic.Decoder dec = c.picDecoder;
        Thread[] ts = new Thread[threads()];
        for (int t = 0; t < ts.length; t++) {
            ts[t] = new Thread(new Runnable() {
                public void run() {
                    for (;;) {
                        int i = next.incrementAndGet();
                        if (i >= fs.size() || j.cancel.get()) return;
                        Core.FileInfo f = fs.get(i);
                        String k = Pic.key(f.path, f.size, f.mtime);
                        Score s = SCORES.get(k);
                        if (s == null) {
                            s = dec == null ? new Score() : score(new File(f.path), dec);
                            SCORES.put(k, s);
                            scoresDirty = true;
                        }
                        out[i] = s;
                        j.done.incrementAndGet();
                    }
                }
            });
            ts[t].start();
        }
        for (Thread t : ts) t.join();
        saveScores(c);
        return out;
    }

    // ---- the scan ----

    static Object blur(Core c, String src, Job j) throws Exception {
        File scan = c.cleanTop(src);
        List<Core.FileInfo> all = files(c, scan, null, j);
        List<Core.FileInfo> pics = new ArrayList<Core.FileInfo>();
        for (Core.FileInfo f : all) {
            if (!photo(f) || f.size < 20 * 1024) continue;
            if (screenshotDir(f.dir)) continue;
            pics.add(f);
        }
        j.phase = "looking";
        j.total.set(pics.size());
        Score[] sc = scores(c, pics, j);
        if (j.cancel.get()) throw new Core.UserError("Stopped.");

        // Decide every frame, rank the soft ones, and keep the list small.
        List<Object[]> flagged = new ArrayList<Object[]>();
        int examined = 0;
        for (int i = 0; i < pics.size(); i++) {
            Score s = sc[i];
            if (s == null || !s.ok) continue;
            if (Math.max(s.w, s.h) < 300) continue; // thumbnails and icons
            examined++;
            boolean blurry = s.sharp < BLURRY;
            boolean dark = s.mean < DARK;
            if (!blurry && !dark) continue;
            boolean noDetail = s.p99 < VERY_DARK_P99;
            // too soft to save, unless darkness explains it
            boolean recover = s.sharp < VERY_BLURRY && !dark;
            double sev = Math.max(blurry ? (BLURRY - s.sharp) / BLURRY : 0,
                    dark ? (DARK - s.mean) / DARK : 0) + (noDetail || recover ? 1 : 0);
            Map<String, Object> m = item(scan, pics.get(i));
            m.put("sharp", Math.round(s.sharp * 10) / 10.0);
            m.put("mean", Math.round(s.mean));
            m.put("w", s.w);
            m.put("h", s.h);
            m.put("why", blurry && dark ? "both" : blurry ? "blurry" : "dark");
            m.put("bad", noDetail || recover); // nothing here to fix by fiddling with it
            flagged.add(new Object[]{sev, m});
        }
        Collections.sort(flagged, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Double.compare(((Double) b[0]), (Double) a[0]);
            }
        });
        long bytes = 0;
        int bad = 0;
        List<Object> items = new ArrayList<Object>();
        for (Object[] f : flagged) {
            Map<String, Object> m = (Map<String, Object>) f[1];
            bytes += (Long) m.get("size");
            if (Boolean.TRUE.equals(m.get("bad"))) bad++;
            if (items.size() < 600) items.add(m);
        }
        return Json.obj("name", top(c, scan),
                "path", scan.equals(c.root) ? Core.PHONE : scan.getPath(),
                "photos", examined, "count", flagged.size(), "bytes", bytes,
                "bad", bad, "items", items, "ms", System.currentTimeMillis() - j.t0);
    }

    static boolean photo(Core.FileInfo f) {
        String e = Core.extOf(f.name);
        return e.equals("jpg") || e.equals("jpeg") || e.equals("png") || e.equals("webp")
                || e.equals("heic") || e.equals("heif") || e.equals("jfif");
    }

    // ======================= MANAGE: look-alikes =======================
    //
    // Find photos that were taken moments apart and show the same thing: the two or five shots of
    // the same scene, of which the user keeps the sharpest and clears the rest.
    //
    // Two frames are the same moment when three things agree: the picture hashes are nearly the
    // same, the shapes match, and the capture times are five minutes apart or less.

    static final int SIM_BITS = 12;        // hash bits that may differ
    static final double SIM_AR = 0.06;     // shapes match within this ratio
    static final long SIM_MS = 5 * 60 * 1000; // five minutes

    static Object similar(Core c, String src, Job j) throws Exception {
        File scan = c.cleanTop(src);
        List<Core.FileInfo> all = files(c, scan, null, j);
        List<Core.FileInfo> pics = new ArrayList<Core.FileInfo>();
        for (Core.FileInfo f : all) {
            if (!photo(f) || f.size < 20 * 1024) continue;
            if (screenshotDir(f.dir)) continue;
            pics.add(f);
        }
        j.phase = "looking";
        j.total.set(pics.size());
        if (c.picDecoder == null) throw new Core.UserError("Seder can't look at pictures here.");
        // the picture hash of every photo
        Pic.Info[] info = c.pics.all(pics, c.picDecoder, threads(), j.cancel, j.done);
        if (j.cancel.get()) throw new Core.UserError("Stopped.");

        // union every pair that looks alike, has the same shape and was taken close in time
        j.phase = "grouping";
        int n = pics.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        long[] taken = new long[n];
        Arrays.fill(taken, Long.MIN_VALUE);
        for (int i = 0; i < n; i++) {
            Pic.Info a = info[i];
            if (a == null || !a.ok) continue;
            for (int k = i + 1; k < n; k++) {
                Pic.Info b = info[k];
                if (b == null || !b.ok) continue;
                if (Pic.bits(a.hash, b.hash) > SIM_BITS) continue;
                if (Math.abs(a.ar() - b.ar()) > SIM_AR) continue;
                if (taken[i] == Long.MIN_VALUE) taken[i] = taken(pics.get(i));
                if (taken[k] == Long.MIN_VALUE) taken[k] = taken(pics.get(k));
                if (Math.abs(taken[i] - taken[k]) <= SIM_MS) {
                    int ri = Core.find(parent, i);
                    int rk = Core.find(parent, k);
                    if (ri != rk) parent[rk] = ri;
                }
            }
        }
        Map<Integer, List<Integer>> by = new LinkedHashMap<Integer, List<Integer>>();
        for (int i = 0; i < n; i++) {
            int r = Core.find(parent, i);
            List<Integer> g = by.get(r);
            if (g == null) by.put(r, g = new ArrayList<Integer>());
            g.add(i);
        }

        // sharpness, for the recommendation and for showing its work
        List<Core.FileInfo> grouped = new ArrayList<Core.FileInfo>();
        List<Integer> owner = new ArrayList<Integer>();
        for (List<Integer> g : by.values()) {
            if (g.size() < 2) continue;
            for (int i : g) { grouped.add(pics.get(i)); owner.add(i); }
        }
        j.phase = "sharpness";
        j.done.set(0);
        j.total.set(grouped.size());
        Score[] sc = scores(c, grouped, j);
        Map<Integer, Score> sharp = new HashMap<Integer, Score>();
        for (int t = 0; t < grouped.size(); t++) sharp.put(owner.get(t), sc[t]);

        // assemble, newest groups first, and count what the user actually gets back
        List<Object> groups = new ArrayList<Object>();
        List<List<Integer>> real = new ArrayList<List<Integer>>();
        for (List<Integer> g : by.values()) if (g.size() > 1) real.add(g);
        for (List<Integer> g : real) Collections.sort(g, cmpTime(taken, pics));
        Collections.sort(real, new Comparator<List<Integer>>() {
            public int compare(List<Integer> a, List<Integer> b) {
                return Long.compare(taken[b.get(0)], taken[a.get(0)]);
            }
        });
        int extra = 0;
        long bytes = 0;
        int id = 0;
        for (List<Integer> g : real) {
            long best = 0;
            for (int i : g) best = Math.max(best, px(info[i], sharp.get(i)));
            int keep = -1;
            double keepSharp = -1;
            for (int i : g) {
                if (px(info[i], sharp.get(i)) < best * 0.8) continue;
                Score s = sharp.get(i);
                double q = s != null && s.ok ? s.sharp : 0;
                if (keep < 0 || q > keepSharp || (q == keepSharp && pics.get(i).size > pics.get(keep).size)) {
                    keep = i;
                    keepSharp = q;
                }
            }
            List<Object> files = new ArrayList<Object>();
            for (int i : g) {
                Map<String, Object> m = item(scan, pics.get(i));
                Pic.Info pi = info[i];
                Score s = sharp.get(i);
                m.put("w", pi.w);
                m.put("h", pi.h);
                m.put("sharp", s != null && s.ok ? Math.round(s.sharp) : 0);
                m.put("keep", i == keep);
                m.put("taken", taken[i]);
                if (i != keep) { bytes += pics.get(i).size; extra++; }
                files.add(m);
            }
            groups.add(Json.obj("id", id++, "files", files));
        }
        // at most 400 groups are listed; the count and the bytes still cover all of them
        List<Object> show = groups.size() > 400 ? new ArrayList<Object>(groups.subList(0, 400)) : groups;
        return Json.obj("name", top(c, scan),
                "path", scan.equals(c.root) ? Core.PHONE : scan.getPath(),
                "photos", n, "groups", show, "extra", extra, "bytes", bytes,
                "ms", System.currentTimeMillis() - j.t0);
    }

    // Pixel count of a photo: the full size from its score when there is one, else the size of the
    // hashed picture.
    static long px(Pic.Info a, Score s) {
        long w = s != null && s.ok && s.w > 0 ? s.w : a.w;
        long h = s != null && s.ok && s.w > 0 ? s.h : a.h;
        return w * h;
    }

    // When it was taken, falling back to the file date.
    static long taken(Core.FileInfo f) {
        long t = Meta.takenAt(new File(f.path));
        return t > 0 ? t : f.mtime;
    }

    static Comparator<Integer> cmpTime(final long[] taken, final List<Core.FileInfo> pics) {
        return new Comparator<Integer>() {
            private long t(Integer i) { return taken[i] == Long.MIN_VALUE ? pics.get(i).mtime : taken[i]; }
            public int compare(Integer a, Integer b) {
                int c = Long.compare(t(a), t(b));
                if (c != 0) return c;
                return pics.get(a).path.compareTo(pics.get(b).path); // deterministic order
            }
        };
    }

    // ======================= MANAGE: Downloads =======================
    //
    // Old files in Download and Downloads, and installers anywhere.

    static final Set<String> APK = new HashSet<String>(Arrays.asList("apk", "xapk", "apks", "apkm"));

    static Object oldDownloads(Core c, String src, long days, Job j) throws Exception {
        File scan = c.cleanTop(src);
        long cutoff = System.currentTimeMillis() - Math.max(1, days) * 86400000L;
        Map<String, Map<String, Object>> found = new LinkedHashMap<String, Map<String, Object>>();
        for (String name : new String[]{"Download", "Downloads"}) {
            File dl = new File(scan, name);
            if (!dl.isDirectory()) continue;
            List<File> all = new ArrayList<File>();
            Core.walkAll(dl, 0, all, 200000);
            for (File f : all) {
                if (f.getPath().contains(File.separator + Core.TRASH + File.separator)) continue;
                if (f.lastModified() >= cutoff) continue;
                // partial downloads are left out
                if (Core.PARTIAL_EXT.contains(Core.extOf(f.getName()))) continue;
                Map<String, Object> m = item(scan, new Core.FileInfo(f));
                m.put("cat", APK.contains(Core.extOf(f.getName())) ? "apk" : "old");
                found.put(f.getPath(), m);
            }
        }
        // installers anywhere else count too, however new they are
        j.phase = "looking";
        for (Core.FileInfo f : files(c, scan, null, j)) {
            if (!APK.contains(Core.extOf(f.name))) continue;
            if (found.containsKey(f.path)) continue;
            Map<String, Object> m = item(scan, f);
            m.put("cat", "apk");
            found.put(f.path, m);
        }
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(found.values());
        Collections.sort(items, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = a.get("cat").equals(b.get("cat")) ? 0 : a.get("cat").equals("apk") ? -1 : 1;
                return c != 0 ? c : Long.compare((Long) b.get("size"), (Long) a.get("size"));
            }
        });
        long oldB = 0, apkB = 0;
        int oldN = 0, apkN = 0;
        for (Map<String, Object> m : items) {
            long b = (Long) m.get("size");
            if (m.get("cat").equals("apk")) { apkN++; apkB += b; } else { oldN++; oldB += b; }
        }
        return Json.obj("name", top(c, scan),
                "path", scan.equals(c.root) ? Core.PHONE : scan.getPath(),
                "days", days, "items", items,
                "old", Json.obj("n", oldN, "bytes", oldB),
                "apk", Json.obj("n", apkN, "bytes", apkB),
                "ms", System.currentTimeMillis() - j.t0);
    }

    // ======================= MANAGE: WhatsApp media =======================
    //
    // Old WhatsApp media, by category.

    static final String[] WA_CATS = {"images", "video", "voice", "docs", "audio", "gifs"};
    static final Set<String> VID = new HashSet<String>(Arrays.asList("mp4", "m4v", "mov", "3gp", "3gpp", "mkv"));

    static Object whatsapp(Core c, String src, long days, Job j) throws Exception {
        File scan = c.cleanTop(src);
        long cutoff = System.currentTimeMillis() - Math.max(1, days) * 86400000L;
        Map<String, long[]> cats = new LinkedHashMap<String, long[]>();
        for (String name : WA_CATS) cats.put(name, new long[2]);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        List<String> roots = new ArrayList<String>();
        Set<String> scanned = new HashSet<String>(); // one folder reached two ways counts once
        long seen = 0;
        for (String[] r : Core.WA_ROOTS) {
            File root = new File(scan, r[0]);
            if (!root.isDirectory()) continue;
            String canon;
            try { canon = root.getCanonicalPath(); } catch (IOException e) { canon = root.getPath(); }
            if (!scanned.add(canon)) continue;
            roots.add(Core.rel(scan, root.getPath()));
            File[] kids = root.listFiles();
            if (kids == null) continue;
            for (File d : kids) {
                if (!d.isDirectory() || d.getName().startsWith(".")) continue;
                String cat = Core.waCat(d.getName());
                if (!cats.containsKey(cat)) continue; // only the known categories
                List<File> all = new ArrayList<File>();
                Core.walkAll(d, 0, all, 300000);
                for (File f : all) {
                    seen++;
                    if (f.lastModified() >= cutoff) continue;
                    // the marker file is not media
                    if (f.getName().equalsIgnoreCase(".nomedia")) continue;
                    Map<String, Object> m = item(scan, new Core.FileInfo(f));
                    m.put("cat", cat);
                    // what this phone sent itself
                    m.put("sent", f.getParentFile().getName().equalsIgnoreCase("Sent")
                            || f.getParentFile().getName().equalsIgnoreCase("Private"));
                    items.add(m);
                    long[] t = cats.get(cat);
                    t[0]++; t[1] += f.length();
                }
            }
        }
        Collections.sort(items, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare((Long) b.get("size"), (Long) a.get("size"));
            }
        });
        Map<String, Object> cs = new LinkedHashMap<String, Object>();
        long bytes = 0;
        for (Map.Entry<String, long[]> e : cats.entrySet()) {
            cs.put(e.getKey(), Json.obj("n", e.getValue()[0], "bytes", e.getValue()[1]));
            bytes += e.getValue()[1];
        }
        return Json.obj("name", top(c, scan),
                "path", scan.equals(c.root) ? Core.PHONE : scan.getPath(),
                "days", days, "roots", roots, "items", items, "cats", cs,
                "count", items.size(), "bytes", bytes,
                "all", seen, "ms", System.currentTimeMillis() - j.t0);
    }

    // ======================= MANAGE: large videos =======================
    //
    // Large videos, largest first. From the duration and the shrink's output bitrate the size of a
    // small copy can be estimated without doing the work.

    // The shrink's output bitrate, in bits per second.
    static final long OUT_BPS = 2628000L;

    static Object bigVideos(Core c, String src, long min, Job j) throws Exception {
        File scan = c.cleanTop(src);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        List<Core.FileInfo> vids = new ArrayList<Core.FileInfo>();
        for (Core.FileInfo f : files(c, scan, null, j))
            if (VID.contains(Core.extOf(f.name)) && f.size > min && !f.name.contains("(small)")) vids.add(f);
        Collections.sort(vids, new Comparator<Core.FileInfo>() {
            public int compare(Core.FileInfo a, Core.FileInfo b) { return Long.compare(b.size, a.size); }
        });
        long bytes = 0, save = 0;
        for (Core.FileInfo f : vids) {
            long dur = durationMs(new File(f.path)); // header read only
            long est = dur > 0 ? OUT_BPS * dur / 8000 : -1;
            boolean worth = est > 0 && est < f.size * 0.8;
            Map<String, Object> m = item(scan, f);
            m.put("dur", dur);
            m.put("est", est);
            m.put("worth", worth);
            items.add(m);
            bytes += f.size;
            if (worth) save += f.size - est;
        }
        return Json.obj("name", top(c, scan),
                "path", scan.equals(c.root) ? Core.PHONE : scan.getPath(),
                "min", min, "items", items, "count", items.size(), "bytes", bytes,
                "save", save, "can", c.pf.canShrinkVideo(),
                "ms", System.currentTimeMillis() - j.t0);
    }

    // Duration out of the MP4 moov/mvhd header, 0 when it cannot be read.
    static long durationMs(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long size = r.length();
            long pos = 0;
            for (int boxes = 0; pos + 8 <= size && boxes < 64; boxes++) {
                r.seek(pos);
                long len = r.readInt() & 0xffffffffL;
                int type = r.readInt();
                long head = 8;
                if (len == 1) { len = r.readLong(); head = 16; }
                else if (len == 0) len = size - pos;
                if (len < head) return 0;
                if (type == 0x6d6f6f76) { // moov
                    long end = Math.min(size, pos + len);
                    for (long p = pos + head, n = 0; p + 8 <= end && n < 256; n++) {
                        r.seek(p);
                        long l = r.readInt() & 0xffffffffL;
                        int t = r.readInt();
                        if (l < 8) return 0;
                        if (t == 0x6d766864) { // mvhd
                            int ver = r.readUnsignedByte(); r.skipBytes(3);
                            long ts, dur;
                            if (ver == 1) { r.skipBytes(16); ts = r.readInt() & 0xffffffffL; dur = r.readLong(); }
                            else { r.skipBytes(8); ts = r.readInt() & 0xffffffffL; dur = r.readInt() & 0xffffffffL; }
                            return ts > 0 ? dur * 1000 / ts : 0;
                        }
                        p += l;
                    }
                    return 0;
                }
                pos += len;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    static String smallName(String name) {
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + " (small).mp4";
    }

    // Make each selected video small: re-encode it in the app's data folder, prove the new file
    // plays and is close to the original's length, then move the small copy beside the original and
    // the original into Seder Trash, so one Undo brings the long original back and sends the small
    // one to the trash.
    static Object shrink(Core c, List<String> paths, Job j) throws Exception {
        j.phase = "shrinking";
        j.total.set(paths.size());
        // Only a finished, checked small copy leaves the work folder.
        File work = new File(c.dataDir, "shrink");
        work.mkdirs();
        File[] old = work.listFiles();
        if (old != null) for (File f : old) f.delete(); // clear what an earlier run left
        List<String[]> reversed = new ArrayList<String[]>();
        List<Object> done = new ArrayList<Object>();
        List<Object> failed = new ArrayList<Object>();
        List<String> touched = new ArrayList<String>();
        Set<String> taken = new HashSet<String>();
        long saved = 0;
        int n = 0;
        for (String p : paths) {
            if (j.cancel.get()) break;
            File orig = new File(p);
            j.cur = orig.getName();
            j.filePermille.set(0);
            File out = new File(work, "s" + (n++) + ".mp4");
            try {
                if (!orig.isFile()) throw new IOException("the video is gone");
                if (p.contains(File.separator + Core.TRASH + File.separator))
                    throw new IOException("it is in Seder Trash");
                // Room for the small copy plus headroom; said here rather than as a bare write failure.
                long dur = durationMs(orig);
                long estimate = dur > 0 ? dur * OUT_BPS / 8000 : orig.length() / 2;
                long need = estimate + 200 * 1024 * 1024;
                if (work.getUsableSpace() < need)
                    throw new IOException("not enough free space on the tablet to make the small copy (needs about " + mb(need) + ")");
                c.pf.shrinkVideo(orig, out, 720, j.filePermille, j.cancel);
                if (j.cancel.get()) throw new IOException("stopped");
                long before = c.pf.videoCheck(orig);
                long after = c.pf.videoCheck(out);
                // Tolerance spots a truncated encode (missing the tail) without tripping on the one
                // or two frames a re-encode legitimately adds or drops.
                if (after <= 0) throw new IOException("the small copy did not play, so the original was kept");
                if (before > 0 && Math.abs(before - after) > Math.max(1500, before / 50))
                    throw new IOException("the small copy is not as long as the original ("
                            + (after / 1000) + " s instead of " + (before / 1000) + " s), so the original was kept");
                if (out.length() > orig.length() * 0.9)
                    throw new IOException("it is already small, it would not save space");
                // The small copy goes into the folder, then the original into the trash.
                File dir = orig.getParentFile();
                String smallRel = smallName(orig.getName());
                File smallTo = Core.uniquePath(new File(dir, smallRel), taken);
                taken.add(smallTo.getPath().toLowerCase(Locale.ROOT));
                long mtime = orig.lastModified();
                c.mv(out, smallTo, null);
                if (!smallTo.isFile()) throw new IOException("could not save the small copy");
                smallTo.setLastModified(mtime);
                File top = c.topOf(orig);
                File trash = c.trashDir(top);
                String origRel = Core.rel(top, orig.getPath());
                File origTo = Core.uniquePath(new File(trash, origRel), taken);
                taken.add(origTo.getPath().toLowerCase(Locale.ROOT));
                String smlRel = Core.rel(top, smallTo.getPath());
                File smlTo = Core.uniquePath(new File(trash, smlRel), taken);
                taken.add(smlTo.getPath().toLowerCase(Locale.ROOT));
                long before_size = orig.length();
                c.mv(orig, origTo, null);
                // For undo: the small copy goes to the trash and the original comes back.
                reversed.add(new String[]{smlTo.getPath(), smallTo.getPath()});
                reversed.add(new String[]{orig.getPath(), origTo.getPath()});
                saved += before_size - smallTo.length();
                touched.add(orig.getPath());
                touched.add(smallTo.getPath());
                done.add(Json.obj("path", orig.getPath(), "small", smallTo.getPath(),
                        "before", before_size, "after", smallTo.length()));
            } catch (Throwable e) {
                out.delete();
                failed.add(Json.obj("path", p, "name", orig.getName(), "error",
                        e.getMessage() == null ? e.toString() : e.getMessage()));
            }
            j.done.incrementAndGet();
            j.fileDone.incrementAndGet();
        }
        if (!reversed.isEmpty())
            c.saveUndo("shrink", reversed, null, null, null, Json.obj("videos", done.size(), "saved", saved));
        c.pf.mediaChanged(touched);
        return Json.obj("done", done, "failed", failed, "saved", saved, "stopped", j.cancel.get());
    }

    static String mb(long b) { return (b >> 20) + " MB"; }

    // ======================= BACKUP: check + copy =======================

    // The backup folder on the drive; each day's run gets a dated folder inside it.
    static final String BACKUP = "Seder Backup";

    // The tablet folders that are backed up.
    static final String[] BACKUP_SRC = {"DCIM", "Pictures", "Movies"};

    // Scan the sources and compare with what the backup folder already holds. The scan decodes
    // nothing: an existing file is matched by size and, when sizes agree, by its fingerprint.
    static Object backupScan(Core c, String destPath, Job j) throws Exception {
        c.refreshVolumes();
        Core.Vol dest = destPath.isEmpty() ? null : c.volOf(new File(destPath));
        if (dest == null) {
            if (c.vols.isEmpty()) throw new Core.UserError("Plug in a USB drive or SD card first, then tap Refresh.");
            throw new Core.UserError("Choose the USB drive or SD card to back up to.");
        }
        File dest_dir = dest.path;
        // An existing Seder Backup at the drive's top is used where it is; else it goes in the
        // drive's home folder. One dated folder per day.
        File root = new File(dest_dir, BACKUP).isDirectory() ? new File(dest_dir, BACKUP)
                : new File(Core.home(dest_dir), BACKUP);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        // What the backup folder already holds, by size, so a second run copies only what is new.
        Map<Long, List<File>> bySize = new HashMap<Long, List<File>>();
        List<File> existing = new ArrayList<File>();
        if (root.isDirectory()) Core.walkAll(root, 0, existing, 500000);
        for (File f : existing) {
            if (f.getName().endsWith(".part")) continue;
            List<File> l = bySize.get(f.length());
            if (l == null) bySize.put(f.length(), l = new ArrayList<File>());
            l.add(f);
        }
        List<File> src = new ArrayList<File>();
        for (String s : BACKUP_SRC) {
            File d = new File(c.root, s);
            if (!d.isDirectory()) continue;
            List<File> all = new ArrayList<File>();
            Core.walkAll(d, 0, all, 500000);
            for (File f : all) {
                String kind = Core.kindOf(f.getName());
                if (!kind.equals("Pictures") && !kind.equals("Videos")) continue;
                if (f.getPath().contains(File.separator + Core.TRASH + File.separator)) continue;
                if (f.length() <= 0) continue;
                src.add(f);
            }
        }
        j.phase = "checking";
        j.total.set(src.size());

        BackupPlan p = new BackupPlan();
        p.dest = dest.path;
        p.destName = dest.name;
        p.dir = new File(root, date);
        Map<String, long[]> by = new LinkedHashMap<String, long[]>();
        int already = 0;
        long alreadyBytes = 0;
        List<Object> sample = new ArrayList<Object>();
        loadFp(c);
        for (File f : src) {
            if (j.cancel.get()) throw new Core.UserError("Stopped.");
            boolean dup = false;
            List<File> cand = bySize.get(f.length());
            if (cand != null) {
                String fp = fp(f);
                for (File e : cand)
                    if (fp != null && fp.equals(fp(e))) { dup = true; break; }
            }
            j.done.incrementAndGet();
            if (dup) { already++; alreadyBytes += f.length(); continue; }
            String rel = Core.rel(c.root, f.getPath());
            p.files.add(f);
            p.rels.add(rel);
            p.bytes += f.length();
            String top = rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : rel;
            long[] b = by.get(top);
            if (b == null) by.put(top, b = new long[2]);
            b[0]++; b[1] += f.length();
            if (sample.size() < 60 && Core.kindOf(f.getName()).equals("Pictures"))
                sample.add(Json.obj("path", f.getPath(), "name", f.getName(), "size", f.length()));
        }
        saveFp(c);
        plan = p;
        long free = dest.path.getUsableSpace();
        // Leave 50 MB of headroom, and say upfront what will not fit.
        long need = p.bytes + 50L * 1024 * 1024;
        Map<String, Object> byObj = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, long[]> e : by.entrySet())
            byObj.put(e.getKey(), Json.obj("n", e.getValue()[0], "bytes", e.getValue()[1]));
        return Json.obj("drive", dest.name, "dest", dest.path.getPath(),
                "folder", Core.rel(dest.path, root.getPath()).replace('\\', '/') + "/" + date,
                "count", p.files.size(), "bytes", p.bytes, "skip", already,
                "skipBytes", alreadyBytes, "free", free, "enough", free >= need || p.files.isEmpty(),
                "need", need, "by", byObj, "sample", sample,
                "sources", src.size(), "ms", System.currentTimeMillis() - j.t0);
    }

    // The copy, run as a job the app polls.
    static Object backupRun(Core c, BackupPlan p, Job j) throws Exception {
        if (!p.dest.isDirectory()) throw new Core.UserError("The drive is not plugged in any more.");
        if (System.currentTimeMillis() - p.made > 60 * 60 * 1000)
            throw new Core.UserError("Check the drive again first (that list is old).");
        long need = p.bytes + 50L * 1024 * 1024;
        if (p.dest.getUsableSpace() < need && !p.files.isEmpty())
            throw new Core.UserError("Not enough free space on " + p.destName + ".");
        j.phase = "copying";
        j.total.set(p.files.size());
        j.bytesTotal.set(p.bytes);
        List<Object> failed = new ArrayList<Object>();
        int copied = 0, same = 0;
        long copiedBytes = 0;
        byte[] buf = new byte[1 << 20];
        for (int i = 0; i < p.files.size(); i++) {
            if (j.cancel.get()) break;
            File f = p.files.get(i);
            File to = Core.under(p.dir, p.rels.get(i));
            j.cur = f.getName();
            try {
                if (!f.isFile()) throw new IOException("file is gone");
                if (to.exists()) {
                    // Same name is not proof of one file: verify by fingerprint before skipping.
                    String mine = fp(f);
                    if (mine != null && mine.equals(to.length() == f.length() ? fp(to) : null)) {
                        same++;
                        j.bytesDone.addAndGet(f.length());
                        j.done.incrementAndGet();
                        continue;
                    }
                    to = Core.uniquePath(to, new HashSet<String>());
                }
                if (p.dest.getUsableSpace() < f.length() + 8 * 1024 * 1024)
                    throw new Core.UserError("The drive is full. " + copied + " files were copied.");
                copy(c, f, to, buf, j);
                copied++;
                copiedBytes += f.length();
            } catch (Core.UserError e) {
                failed.add(Json.obj("path", f.getPath(), "name", f.getName(), "error", e.getMessage()));
                break;
            } catch (Exception e) {
                failed.add(Json.obj("path", f.getPath(), "name", f.getName(), "error", e.getMessage()));
            }
            j.done.incrementAndGet();
        }
        saveFp(c);
        plan = null; // the copy changed what the drive holds
        return Json.obj("drive", p.destName, "folder", Core.rel(p.dest, p.dir.getPath()),
                "copied", copied, "bytes", copiedBytes, "same", same,
                "failed", failed, "stopped", j.cancel.get(),
                "ms", System.currentTimeMillis() - j.t0);
    }

    // Copy one file to the drive. Source untouched; the destination gets its modified time. On a
    // plain folder a ".part" is written and renamed; through a document writer a short copy is
    // deleted.
    @SneakyThrows
    static void copy(Core c, File src, File to, byte[] buf, Job j) throws IOException {
        Core.DocWriter w = c.writerFor(to);
        long length = src.length();
        if (w == null) {
            File dir = to.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("could not make folder " + dir.getName());
            File part = new File(dir, to.getName() + ".part");
            long n = 0;
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(part)) {
                long read;
                while ((read = in.read(buf)) > 0) {
                    if (j.cancel.get()) throw new IOException("stopped");
                    out.write(buf, 0, (int) read);
                    n += read;
                    j.bytesDone.addAndGet(read);
                }
            } catch (IOException e) {
                part.delete();
                throw e;
            }
            if (n != length || part.length() != length) {
                part.delete();
                throw new IOException("copy was incomplete");
            }
            if (!part.renameTo(to)) { part.delete(); throw new IOException("could not save " + to.getName()); }
            to.setLastModified(src.lastModified());
        } else {
            w.mkdirs(to.getParentFile());
            boolean ok = false;
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = w.create(to)) {
                long n = 0, read;
                while ((read = in.read(buf)) > 0) {
                    if (j.cancel.get()) throw new IOException("stopped");
                    out.write(buf, 0, (int) read);
                    n += read;
                    j.bytesDone.addAndGet(read);
                }
                ok = n == length;
            } finally {
                if (!ok) w.delete(to);
            }
            if (to.exists() && to.length() != length) {
                w.delete(to);
                throw new IOException("copy was incomplete");
            }
        }
        Map<String, String> fps = FP; // record the fingerprint so a re-run never re-reads this
        String fp = fps.get(Pic.key(src.getPath(), src.length(), src.lastModified()));
        if (fp != null && to.exists()) {
            fps.put(Pic.key(to.getPath(), to.length(), to.lastModified()), fp);
            fpDirty = true;
        }
    }

    // Fingerprint = SHA-256 of the whole file up to 8 MB; past that, of the size and three 1 MB
    // samples (head, middle, tail). Cached across runs, so a backup re-checks only what is new.
    static volatile boolean fpLoaded, fpDirty;
    static final Map<String, String> FP = new ConcurrentHashMap<String, String>();

    static String fp(File f) {
        String k = Pic.key(f.getPath(), f.length(), f.lastModified());
        String hit = FP.get(k);
        if (hit != null) return hit;
        try {
            MessageDigest m = MessageDigest.getInstance("SHA-256");
            long size = f.length();
            byte[] buf = new byte[1 << 20];
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                if (size <= 8 * 1024 * 1024) {
                    for (int n; (n = in.read(buf)) > 0; ) m.update(buf, 0, n);
                } else {
                    m.update(Long.toString(size).getBytes("UTF-8"));
                    long[] at = {0, size / 2, size - buf.length};
                    for (long a : at) {
                        in.seek(a);
                        in.readFully(buf);
                        m.update(buf);
                    }
                }
            }
            StringBuilder x = new StringBuilder();
            for (byte b : m.digest()) x.append(String.format("%02x", b & 0xff));
            String fp = x.toString();
            FP.put(k, fp);
            fpDirty = true;
            return fp;
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void loadFp(Core c) {
        if (fpLoaded) return;
        fpLoaded = true;
        File f = new File(c.dataDir, "backupfp.tsv");
        if (!f.isFile()) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                int t = line.lastIndexOf('\t');
                if (t > 0) FP.put(line.substring(0, t).replace('\t', '\u0001'), line.substring(t + 1));
            }
        } catch (Exception ignored) {}
    }

    static synchronized void saveFp(Core c) {
        if (!fpDirty) return;
        if (FP.size() > 300000) FP.clear();
        File f = new File(c.dataDir, "backupfp.tsv");
        File tmp = new File(c.dataDir, "backupfp.tsv.tmp");
        try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"))) {
            for (Map.Entry<String, String> e : FP.entrySet())
                w.write(e.getKey().replace('\u0001', '\t') + "\t" + e.getValue() + "\n");
        } catch (Exception e) { return; }
        tmp.renameTo(f);
        fpDirty = false;
    }

    // ======================= RENAME =======================

    // Files already named by their date: leave them alone so a second run finds nothing.
    static final Pattern DATED = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2}( \\(\\d+\\))?\\.[^.]+$");

    // Capture time and where it came from (an index into the rename scan's labels), or {0, 0} when
    // there is none; the caller then skips the file.
    static long[] when(File f, String kind) {
        if (kind.equals("Videos")) {
            try {
                long t = Meta.videoTime(f);
                if (t > 0) return new long[]{t, 2};
            } catch (Exception ignored) {}
        }
        long t = Meta.takenAt(f);
        if (t > 0) return new long[]{t, kind.equals("Pictures") && exifOnly(f) ? 1 : 3};
        return new long[]{0, 0};
    }

    // True when Meta.exif reads the picture's header and its fifth value is set.
    static boolean exifOnly(File f) {
        try {
            int[] r = Meta.exif(f, 65536);
            return r != null && r[4] >= 0;
        } catch (Exception ignored) { return false; }
    }

    static String dateName(long millis, String name) {
        String ext = Core.extOf(name);
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date(millis))
                + (ext.isEmpty() ? "" : "." + ext);
    }

    static Object renameScan(Core c, String src, Job j) throws Exception {
        File scan = c.cleanTop(src);
        List<Core.FileInfo> all = new ArrayList<Core.FileInfo>();
        for (Core.FileInfo f : files(c, scan, null, j))
            if (f.kind.equals("Pictures") || f.kind.equals("Videos")) all.add(f);
        j.phase = "looking";
        j.total.set(all.size());
        Collections.sort(all, new Comparator<Core.FileInfo>() {
            public int compare(Core.FileInfo a, Core.FileInfo b) { return a.path.compareTo(b.path); }
        });
        List<Object> items = new ArrayList<Object>();
        int already = 0, noDate = 0;
        Set<String> used = new HashSet<String>();
        String[] way = {"", "photo date", "video date", "date in the name"};
        for (Core.FileInfo f : all) {
            if (j.cancel.get()) throw new Core.UserError("Stopped.");
            j.done.incrementAndGet();
            if (DATED.matcher(f.name).matches()) { already++; continue; }
            long[] t = when(new File(f.path), f.kind);
            if (t[0] <= 0) { noDate++; continue; }
            String to = dateName(t[0], f.name);
            File dest = Core.uniquePath(new File(f.dir, to), used);
            used.add(dest.getPath().toLowerCase(Locale.ROOT));
            Map<String, Object> m = item(scan, f);
            m.put("newName", dest.getName());
            m.put("src", way[(int) t[1]]);
            m.put("taken", t[0]);
            if (items.size() < 5000) items.add(m);
        }
        return Json.obj("name", top(c, scan),
                "path", scan.equals(c.root) ? Core.PHONE : scan.getPath(),
                "items", items, "count", items.size(),
                "already", already, "nodate", noDate,
                "ms", System.currentTimeMillis() - j.t0);
    }

    static Object renameApply(Core c, List<String> paths, Job j) throws Exception {
        j.phase = "renaming";
        j.total.set(paths.size());
        List<String[]> moved = new ArrayList<String[]>();
        List<Object> failed = new ArrayList<Object>();
        List<String> touched = new ArrayList<String>();
        Set<String> taken = new HashSet<String>();
        for (String p : paths) {
            if (j.cancel.get()) break;
            File f = new File(p);
            j.done.incrementAndGet();
            try {
                if (!f.isFile()) throw new IOException("file is gone");
                if (p.contains(File.separator + Core.TRASH + File.separator))
                    throw new IOException("it is in Seder Trash");
                if (DATED.matcher(f.getName()).matches()) continue; // already done, not an error
                long[] t = when(f, Core.kindOf(f.getName()));
                if (t[0] <= 0) throw new IOException("no date taken");
                File to = Core.uniquePath(new File(f.getParentFile(), dateName(t[0], f.getName())), taken);
                taken.add(to.getPath().toLowerCase(Locale.ROOT));
                c.mv(f, to, null);
                moved.add(new String[]{p, to.getPath()});
                touched.add(p);
                touched.add(to.getPath());
            } catch (Exception e) {
                failed.add(Json.obj("path", p, "name", f.getName(), "error", e.getMessage()));
            }
        }
        if (!moved.isEmpty()) c.saveUndo("rename", moved);
        c.pf.mediaChanged(touched);
        return Json.obj("renamed", moved.size(), "failed", failed, "stopped", j.cancel.get());
    }

    // True when this folder or a parent of it, up to top, holds a .nomedia marker.
    static boolean hiddenBy(File d, File top) {
        for (File p = d; p != null; p = p.getParentFile()) {
            if (new File(p, ".nomedia").exists()) return true;
            if (p.equals(top)) break;
        }
        return false;
    }

    // ======================= MANAGE: hidden folders =======================

    /* Every folder that holds photos or videos, with its counts and whether a .nomedia marker hides
       it, in the folder itself or in a parent. */
    static Object hideScan(Core c, String src, Job j) throws Exception {
        File scan = c.cleanTop(src);
        Map<String, long[]> by = new HashMap<String, long[]>(); // dir -> {pics, vids, bytes}
        Map<String, String> sample = new HashMap<String, String>();
        List<Core.FileInfo> all = files(c, scan, null, j);
        // add what is in WhatsApp's media folders
        for (String[] r : Core.WA_ROOTS) {
            File root = new File(scan, r[0]);
            File[] kids = root.listFiles();
            if (kids == null) continue;
            for (File d : kids) {
                if (!d.isDirectory() || d.getName().startsWith(".")) continue;
                List<File> deep = new ArrayList<File>();
                Core.walkAll(d, 0, deep, 100000);
                for (File f : deep) all.add(new Core.FileInfo(f));
            }
        }
        for (Core.FileInfo f : all) {
            if (!f.kind.equals("Pictures") && !f.kind.equals("Videos")) continue;
            long[] b = by.get(f.dir);
            if (b == null) by.put(f.dir, b = new long[3]);
            b[f.kind.equals("Pictures") ? 0 : 1]++;
            b[2] += f.size;
            if (f.kind.equals("Pictures") && !sample.containsKey(f.dir)) sample.put(f.dir, f.path);
        }
        List<Object> items = new ArrayList<Object>();
        List<String> dirs = new ArrayList<String>(by.keySet());
        Collections.sort(dirs, new Comparator<String>() {
            public int compare(String a, String b) {
                long av = by.get(a)[0] + by.get(a)[1], bv = by.get(b)[0] + by.get(b)[1];
                return av != bv ? Long.compare(bv, av) : a.compareTo(b);
            }
        });
        int secret = 0;
        for (String dir : dirs) {
            File d = new File(dir);
            long[] b = by.get(dir);
            boolean own = new File(d, ".nomedia").exists();
            // a folder under a .nomedia parent is hidden too
            boolean parent = !own && hiddenBy(d.getParentFile(), scan) && !d.equals(scan);
            if (own) secret++;
            if (items.size() >= 400) continue; // at most 400 for the UI; the counts below stay true
            items.add(Json.obj("path", dir, "name", d.equals(scan) ? top(c, scan) : d.getName(),
                    "rel", Core.rel(scan, dir), "pics", b[0], "vids", b[1], "bytes", b[2],
                    "hidden", own, "byParent", parent, "sample", sample.get(dir)));
        }
        return Json.obj("name", top(c, scan),
                "path", scan.equals(c.root) ? Core.PHONE : scan.getPath(),
                "items", items, "count", dirs.size(), "hidden", secret,
                "ms", System.currentTimeMillis() - j.t0);
    }

    // Hide makes an empty .nomedia in the folder; show moves the folder's marker into Seder Trash.
    // Both are saved for undo.
    static Object hideApply(Core c, List<String> hide, List<String> show, Job j) throws Exception {
        j.phase = "changing";
        j.total.set(hide.size() + show.size());
        List<String> hid = new ArrayList<String>();
        List<String[]> shown = new ArrayList<String[]>();
        List<Object> failed = new ArrayList<Object>();
        List<String> touched = new ArrayList<String>();
        Set<String> taken = new HashSet<String>();
        for (String p : hide) {
            File dir = new File(p);
            File marker = new File(dir, ".nomedia");
            j.done.incrementAndGet();
            try {
                if (!dir.isDirectory()) throw new IOException("folder is gone");
                if (marker.exists()) continue; // already hidden, by whom does not matter
                if (c.writerFor(dir) != null)
                    throw new IOException("on this drive Android does not let apps make the hidden marker file");
                if (!marker.createNewFile()) throw new IOException("could not make the marker file");
                hid.add(marker.getPath());
                touched.add(dir.getPath());
                mediaIn(dir, touched);
            } catch (Exception e) {
                failed.add(Json.obj("path", p, "error", e.getMessage()));
            }
        }
        for (String p : show) {
            File dir = new File(p);
            File marker = new File(dir, ".nomedia");
            j.done.incrementAndGet();
            try {
                if (!marker.exists()) continue; // not hidden, nothing to do
                File top = c.topOf(marker);
                File trash = c.trashDir(top);
                String rel = Core.rel(top, marker.getPath());
                File to = Core.uniquePath(new File(trash, rel), taken);
                taken.add(to.getPath().toLowerCase(Locale.ROOT));
                c.mv(marker, to, null);
                shown.add(new String[]{marker.getPath(), to.getPath()});
                touched.add(dir.getPath());
                mediaIn(dir, touched);
            } catch (Exception e) {
                failed.add(Json.obj("path", p, "error", e.getMessage()));
            }
        }
        if (!hid.isEmpty() || !shown.isEmpty())
            c.saveUndo("nomedia", shown, null, null, null,
                    Json.obj("markers", hid, "hidden", hid.size(), "shown", shown.size()));
        c.pf.mediaChanged(touched);
        return Json.obj("hidden", hid.size(), "shown", shown.size(), "failed", failed);
    }

    // Up to 3000 photos and videos in the folder, for the Gallery to rescan.
    static void mediaIn(File dir, List<String> touched) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        int added = 0;
        for (File f : kids) {
            if (!f.isFile() || added >= 3000) continue;
            String k = Core.kindOf(f.getName());
            if (k.equals("Pictures") || k.equals("Videos")) {
                touched.add(f.getPath());
                added++;
            }
        }
    }
}
