package bot.tab.seder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Storage browsing and the duplicate scan.
 */
public final class Core {

    /** Standard folders: relative path, label, subtitle. */
    static final String[][] STD;

    static final Set<String> SYS_DIRS;

    static final Set<String> SYS_FILES;

    /** File extension to kind. */
    static final Map<String, String> EXT;

    final File root;
    volatile List<File> extraRoots;
    final Pic pics;
    public volatile Pic.Decoder picDecoder;
    volatile List<Vol> vols = new ArrayList<Vol>();
    volatile ScanJob job;
    volatile ApplyJob applyJob;

    public static final class FileInfo {
        public final String path;
        public final String name;
        public final String dir;
        public final long size;
        public final long mtime;
        public final String kind;

        FileInfo(File f) {
            this.path = f.getPath();
            this.name = f.getName();
            this.dir = f.getParent();
            // For a file that has gone since the listing, File reports 0 for size and time.
            this.size = f.length();
            this.mtime = f.lastModified();
            this.kind = kindOf(name);
        }

        Map<String, Object> json() {
            return Json.obj("path", path, "name", name, "dir", dir,
                    "size", size, "mtime", mtime, "kind", kind);
        }
    }

    /** Standard folders that exist on the phone, optionally without WhatsApp. */
    List<File> phoneRoots(boolean forScan) {
        List<File> out = new ArrayList<File>();
        for (String[] s : STD) {
            // Folders labelled "WhatsApp" are left out when forScan is set.
            if (forScan && (s[1].equals("WhatsApp"))) continue;
            File f = new File(root, s[0]);
            if (f.isDirectory()) out.add(f);
        }
        return out;
    }

    /**
     * Special values are "@phone", "@phone+&lt;drive&gt;" and "@all";
     * anything else is a folder path.
     */
    List<File> rootsOf(String path, boolean forScan) {
        if ("@phone".equals(path)) return phoneRoots(forScan);
        if (path.startsWith("@phone+") || path.equals("@all")) {
            List<File> out = new ArrayList<File>(phoneRoots(forScan));
            refreshVolumes();
            if (path.equals("@all")) {
                for (Vol v : vols) out.add(v.path);
            } else {
                File sd = new File(path.substring("@phone+".length()));
                // The drive path follows the "@phone+" prefix. It is checked again here because
                // the drive may have been removed since it was listed.
                if (!sd.isDirectory()) throw new UserError("That drive is not plugged in any more.");
                out.add(sd);
            }
            return out;
        }
        File f = new File(path);
        if (!f.isDirectory()) throw new UserError("That folder can't be opened: " + path);
        return Collections.singletonList(f);
    }

    Object places() {
        List<Object> out = new ArrayList<Object>();
        StringBuilder labels = new StringBuilder();
        for (File f : phoneRoots(false)) {
            String lbl = labelFor(f);
            if (labels.indexOf(lbl) < 0) {
                if (labels.length() > 0) labels.append(", ");
                labels.append(lbl);
            }
        }
        out.add(Json.obj("name", "Whole phone", "path", "@phone", "kind", "phone",
                "sub", labels.length() > 0 ? labels.toString() : "Phone storage",
                "free", root.getUsableSpace(), "total", root.getTotalSpace()));
        Set<String> seen = new HashSet<String>();
        for (String[] s : STD) {
            File f = new File(root, s[0]);
            // Several entries may share a label; only the first existing folder for each label is
            // listed.
            if (!f.isDirectory() || !seen.add(s[1])) continue;
            out.add(Json.obj("name", s[1], "path", f.getPath(), "kind", "folder", "sub", s[2]));
        }
        return out;
    }

    String labelFor(File dir) {
        for (String[] s : STD)
            if (new File(root, s[0]).equals(dir)) return s[1];
        return dir.getName();
    }

    /** True for the phone storage root and the extra roots; the browser does not go above them. */
    boolean isTop(File dir) {
        if (dir.equals(root)) return true;
        for (File r : extraRoots) if (dir.equals(r)) return true;
        return false;
    }

    Object list(String path) {
        File dir = new File(path);
        // A path that is not a folder, or "@phone", falls back to the storage root rather than
        // failing.
        if ("@phone".equals(path) || !dir.isDirectory()) dir = root;
        File[] kids = dir.listFiles();
        List<Object> dirs = new ArrayList<Object>();
        int files = 0;
        if (kids != null) {
            Arrays.sort(kids, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : kids) {
                if (f.isDirectory()) {
                    // Hidden folders are not listed.
                    if (!f.getName().startsWith(".")) {
                        dirs.add(Json.obj("name", f.getName(), "path", f.getPath(),
                                "system", isSystemDir(f)));
                    }
                } else files++;
            }
        }
        // The browser stops at the top of each storage, so no parent is given there.
        String parent = (isTop(dir) || dir.getParentFile() == null)
                ? null : dir.getParent();
        return Json.obj("path", dir.getPath(), "parent", parent, "dirs", dirs, "files", files);
    }

    public static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        // A leading dot, as in ".nomedia", or no dot at all gives no extension. A trailing dot
        // gives "" as well.
        return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String kindOf(String name) {
        String c = EXT.get(extOf(name));
        return c != null ? c : "Other";
    }

    boolean isSystemDir(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.startsWith(".")) return true;
        // "Android" and "LOST.DIR" only count as system folders at the top of a storage.
        if (n.equals("android") || n.equals("lost.dir")) return isTop(f.getParentFile());
        return SYS_DIRS.contains(n) && !n.equals("android");
    }

    static boolean isSystemFile(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith(".") || SYS_FILES.contains(n);
    }

    public static final class UserError extends RuntimeException {
        public UserError(String m) { super(m); }
    }

    public static final class Vol {
        public final File path;
        public final String name;
        public final String kind;
        public volatile Boolean writable;
        public Vol(File path, String name, String kind) {
            this.path = path; this.name = name; this.kind = kind;
        }
    }

    static final class ApplyJob {
        volatile String phase = "moving";
        int done, total, moved, removed, leftovers;
        long copyTotal;
        final AtomicLong copied = new AtomicLong();
        final List<Object> failed = new ArrayList<Object>();
        long started;
        volatile Jobs.Job rec;
        volatile boolean copying;
        List<String[]> preLog;
        List<String> preMade;
        List<String> preRemoved;
        volatile File journal;
        volatile File undoFile;
        volatile boolean   finished = false;
        final AtomicBoolean stop = new AtomicBoolean();
    }

    /** Called for every file the walk finds. */
    interface OnFile { void file(FileInfo f); }

    void walk(List<File> roots, boolean skipSystem, AtomicBoolean cancel, OnFile onFile)
            throws InterruptedException {
        walk(roots, skipSystem, cancel, onFile, null, null);
    }

    /**
     * Walks the given roots on a small thread pool. Roots with the same canonical path
     * are walked once; the callback is called under one lock.
     */
    void walk(List<File> roots, boolean skipSystem, AtomicBoolean cancel, OnFile onFile,
              Set<String> skip, List<File> dirs) throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(6);
        AtomicInteger pending = new AtomicInteger();
        CountDownLatch latch = new CountDownLatch(1);
        Set<String> seenRoots = Collections.synchronizedSet(new HashSet<String>());
        Object lock = new Object();

        final class Visit implements Runnable {
            final File dir;
            final int depth;

            Visit(File dir, int depth) {
                this.dir = dir;
                this.depth = depth;
            }

            @Override
            public void run() {
                try {
                    if (cancel.get()) return;
                    File[] kids = dir.listFiles();
                    if (kids == null) return;
                    for (File kid : kids) {
                        if (cancel.get()) return;
                        if (kid.isDirectory()) {
                            if (skipSystem && isSystemDir(kid)) continue;
                            if (skip != null && skip.contains(kid.getPath())) continue;
                            if (dirs != null) {
                                synchronized (lock) {
                                    dirs.add(kid);
                                }
                            }
                            pending.incrementAndGet();
                            pool.execute(new Visit(kid, depth + 1));
                        } else {
                            if (skipSystem && isSystemFile(kid.getName())) continue;
                            FileInfo info = new FileInfo(kid);
                            // Calls are serialized so the callback can fill plain collections;
                            // runScan relies on this for its HashMap and lists.
                            synchronized (lock) {
                                onFile.file(info);
                            }
                        }
                    }
                } finally {
                    // Every Visit, including one that stopped early on cancel or an unreadable
                    // folder, decrements here, so the latch opens only after the last queued
                    // folder ends. Each child is counted at 265 before it is queued, so the count
                    // cannot reach zero while work is still pending.
                    if (pending.decrementAndGet() == 0) latch.countDown();
                }
            }
        }

        for (File r : roots) {
            String canonical;
            try {
                canonical = r.getCanonicalPath();
            } catch (IOException e) {
                canonical = r.getPath();
            }
            // Two roots that resolve to the same folder are walked once. If canonicalizing fails,
            // the plain path is the key, so such roots may not be recognized as the same.
            if (!seenRoots.add(canonical)) continue;
            pending.incrementAndGet();
            pool.execute(new Visit(r, 0));
        }
        // With no roots, or only duplicates of one root, no Visit runs and nothing would ever open
        // the latch.
        if (pending.get() == 0) latch.countDown();
        latch.await();
        // The pool is shut down only after all visits end, so no task is still queued or running
        // by then.
        pool.shutdown();
    }

    boolean busy() {
        return busyCore() || Tidy.RUNNING.get() || Extra.RUNNING.get() || otherBusy();
    }

    boolean busyCore() {
        ApplyJob applyJob = this.applyJob;
        ScanJob job = this.job;
        // A scan counts as busy only in its working phases; a scan that is done, cancelled or in
        // error does not block a new job.
        return applyJob != null && !applyJob.finished || job != null && (job.phase.equals("listing")
                || job.phase.equals("hashing") || job.phase.equals("verifying") || job.phase.equals("pictures"));
    }

    Object scanStart(String root, boolean skipSystem, long minSize, boolean look) {
        // Resolved before the busy check, so a bad path reports its own error.
        List<File> roots = rootsOf(root, false);
        if (busy()) throw new UserError("Seder is already busy. Wait for it to finish.");
        ScanJob j = new ScanJob();
        j.root = root;
        j.started = System.currentTimeMillis();
        // Set before the thread starts, so busy() sees this scan at once and a second start is
        // refused.
        job = j;
        new Thread(new Runnable() {
            @Override public void run() {
                // look is switched off when no decoder is set, so runScan never calls Pic with a
                // null decoder.
                runScan(j, roots, skipSystem, minSize, look && picDecoder != null);
            }
        }, "seder-scan").start();
        return Json.obj("ok", true);
    }

    /**
     * Groups files by size, then by a quick hash; groups of larger files are verified
     * with a full hash. With {@code look}, pictures that look alike are grouped as well.
     */
    @SuppressWarnings("unchecked")
    void runScan(ScanJob j, List<File> roots, boolean skipSystem, long minSize, boolean look) {
        try {
            Map<Long, List<FileInfo>> bySize = new HashMap<Long, List<FileInfo>>();
            List<FileInfo> picFiles = new ArrayList<FileInfo>();
            walk(roots, skipSystem, j.cancel, new OnFile() {
                @Override public void file(FileInfo f) {
                    j.files.incrementAndGet();
                    j.bytes.addAndGet(f.size);
                    slow();
                    // Pictures are collected regardless of minSize, so the look-alike pass can
                    // include files the exact scan ignores.
                    if (look && f.size >= 4096L && Pic.isPicture(f.name)) {
                        picFiles.add(f);
                    }
                    // Strictly greater: a file of exactly minSize is not a duplicate candidate.
                    if (f.size > minSize) {
                        List<FileInfo> same = bySize.get(f.size);
                        if (same == null) {
                            same = new ArrayList<FileInfo>();
                            bySize.put(f.size, same);
                        }
                        same.add(f);
                    }
                }
            });
            if (j.cancel.get()) {
                j.phase = "cancelled";
                return;
            }
            j.listed = System.currentTimeMillis();

            List<FileInfo> candidates = new ArrayList<FileInfo>();
            for (List<FileInfo> same : bySize.values()) {
                // A file whose size is unique cannot have a duplicate, so it is never hashed.
                if (same.size() > 1) candidates.addAll(same);
            }
            j.toHash.set(candidates.size());
            j.phase = "hashing";
            String[] quick = hashAll(j, candidates, true, true);
            Map<String, List<FileInfo>> byQuick = new HashMap<String, List<FileInfo>>();
            for (int i = 0; i < candidates.size(); i++) {
                // A null hash means the file could not be hashed; it is left out of every group.
                if (quick[i] == null) continue;
                FileInfo f = candidates.get(i);
                // The size is part of the key, so equal quick hashes of different sizes never form
                // a group.
                String key = f.size + ":" + quick[i];
                List<FileInfo> same = byQuick.get(key);
                if (same == null) {
                    same = new ArrayList<FileInfo>();
                    byQuick.put(key, same);
                }
                same.add(f);
            }

            // Small files are settled by the quick hash; larger ones get a full hash.
            List<FileInfo> big = new ArrayList<FileInfo>();
            List<List<FileInfo>> groups = new ArrayList<List<FileInfo>>();
            for (List<FileInfo> same : byQuick.values()) {
                if (same.size() < 2) continue;
                // Every file in a group has the same size, so the first file stands for the whole
                // group. Files of 131072 bytes or less are settled by the quick hash alone.
                if (same.get(0).size <= 131072L) {
                    groups.add(same);
                    continue;
                }
                big.addAll(same);
            }
            if (j.cancel.get()) {
                j.phase = "cancelled";
                return;
            }
            if (!big.isEmpty()) {
                long bigBytes = 0L;
                for (FileInfo f : big) bigBytes += f.size;
                j.bigTotal.set(bigBytes);
                j.bigFiles.set(big.size());
                j.phase = "verifying";
                String[] full = hashAll(j, big, false, false);
                Map<String, List<FileInfo>> byFull = new HashMap<String, List<FileInfo>>();
                for (int i = 0; i < big.size(); i++) {
                    if (full[i] == null) continue;
                    FileInfo f = big.get(i);
                    String key = f.size + ":" + full[i];
                    List<FileInfo> same = byFull.get(key);
                    if (same == null) {
                        same = new ArrayList<FileInfo>();
                        byFull.put(key, same);
                    }
                    same.add(f);
                }
                for (List<FileInfo> same : byFull.values()) {
                    if (same.size() > 1) groups.add(same);
                }
            }
            if (j.cancel.get()) {
                j.phase = "cancelled";
                return;
            }

            List<List<FileInfo>> lookGroups = new ArrayList<List<FileInfo>>();
            Map<String, Pic.Info> picInfo = new HashMap<String, Pic.Info>();
            if (look && !picFiles.isEmpty()) {
                j.phase = "pictures";
                Map<String, Integer> groupOf = new HashMap<String, Integer>();
                // groupOf indexes groups as they are before absorption; the indices stay valid
                // because groups is replaced only at 510.
                for (int i = 0; i < groups.size(); i++) {
                    for (FileInfo f : groups.get(i)) groupOf.put(f.path, i);
                }
                // One picture per exact-duplicate group is enough to look at.
                List<FileInfo> toLook = new ArrayList<FileInfo>();
                Set<Integer> seenGroups = new HashSet<Integer>();
                for (FileInfo f : picFiles) {
                    Integer g = groupOf.get(f.path);
                    // Only the first picture of each exact group is decoded; its copies are
                    // identical and are added back at 495.
                    if (g != null && !seenGroups.add(g)) continue;
                    toLook.add(f);
                }
                j.picTotal.set(toLook.size());
                // Between 2 and 6 threads, depending on the processor count.
                Pic.Info[] infos = pics.all(toLook, picDecoder,
                        Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors())), j.cancel, j.picDone);
                if (j.cancel.get()) {
                    j.phase = "cancelled";
                    return;
                }
                List<Integer> ok = new ArrayList<Integer>();
                for (int i = 0; i < toLook.size(); i++) {
                    Pic.Info info = infos[i];
                    if (info != null && info.ok) {
                        ok.add(i);
                        picInfo.put(toLook.get(i).path, infos[i]);
                    }
                }
                Collections.sort(ok, new Comparator<Integer>() {
                    @Override public int compare(Integer a, Integer b) {
                        return Double.compare(infos[a].ar(), infos[b].ar());
                    }
                });

                // Pictures sorted by aspect ratio; only close ratios are compared, and
                // matches are joined with union-find.
                int n = ok.size();
                int[] parent = new int[n];
                for (int i = 0; i < n; i++) parent[i] = i;
                for (int a = 0; a < n; a++) {
                    Pic.Info first = infos[ok.get(a)];
                    for (int b = a + 1; b < n; b++) {
                        Pic.Info second = infos[ok.get(b)];
                        // ok is sorted by ratio, so once the gap passes 0.06 every later picture
                        // is farther away. For example, with ratios 1.33, 1.35, 1.50, the first is
                        // compared only with the second.
                        if (second.ar() - first.ar() > 0.06) break;
                        // Pictures match when Pic.bits of their hashes is 6 or less. Union-find
                        // makes matching transitive: if A matches B and B matches C, all three
                        // form one group even when A and C would not match.
                        if (Pic.bits(first.hash, second.hash) <= 6) {
                            int rootA = find(parent, a);
                            int rootB = find(parent, b);
                            if (rootA != rootB) parent[rootA] = rootB;
                        }
                    }
                }
                Map<Integer, List<Integer>> byRoot = new HashMap<Integer, List<Integer>>();
                for (int a = 0; a < n; a++) {
                    int r = find(parent, a);
                    List<Integer> members = byRoot.get(r);
                    if (members == null) {
                        members = new ArrayList<Integer>();
                        byRoot.put(r, members);
                    }
                    members.add(ok.get(a));
                }

                // A look-alike group takes in the whole exact-duplicate group of each member.
                Set<Integer> absorbed = new HashSet<Integer>();
                for (List<Integer> members : byRoot.values()) {
                    if (members.size() < 2) continue;
                    List<FileInfo> group = new ArrayList<FileInfo>();
                    for (Integer member : members) {
                        int at = member;
                        FileInfo f = toLook.get(at);
                        Integer g = groupOf.get(f.path);
                        if (g != null) {
                            absorbed.add(g);
                            for (FileInfo copy : groups.get(g)) {
                                group.add(copy);
                                // Every absorbed copy takes the info of the picture that was
                                // looked at, so the sorts and output below find an entry for every
                                // file in a look group.
                                picInfo.put(copy.path, infos[at]);
                            }
                        } else {
                            group.add(f);
                        }
                    }
                    lookGroups.add(group);
                }
                // An exact group absorbed into a look group is dropped here, so none of its files
                // is reported twice.
                if (!absorbed.isEmpty()) {
                    List<List<FileInfo>> rest = new ArrayList<List<FileInfo>>();
                    for (int i = 0; i < groups.size(); i++) {
                        if (!absorbed.contains(i)) rest.add(groups.get(i));
                    }
                    groups = rest;
                }
            }
            if (j.cancel.get()) {
                j.phase = "cancelled";
                return;
            }

            // Most wasted space first.
            Collections.sort(groups, new Comparator<List<FileInfo>>() {
                @Override public int compare(List<FileInfo> a, List<FileInfo> b) {
                    // Wasted space is the size times the number of extra copies. For example,
                    // three copies of 5 MB waste 10 MB. The comparator sorts in descending order.
                    long wastedA = a.get(0).size * (a.size() - 1);
                    return Long.compare(b.get(0).size * (b.size() - 1), wastedA);
                }
            });
            List<Object> out = new ArrayList<Object>();
            List<Object[]> ranked = new ArrayList<Object[]>();
            for (List<FileInfo> group : lookGroups) {
                // Largest picture first, then largest file, then oldest.
                Collections.sort(group, new Comparator<FileInfo>() {
                    @Override public int compare(FileInfo a, FileInfo b) {
                        Pic.Info infoA = picInfo.get(a.path);
                        Pic.Info infoB = picInfo.get(b.path);
                        long pixelsA = (long) infoA.w * infoA.h;
                        long pixelsB = (long) infoB.w * infoB.h;
                        if (pixelsA != pixelsB) return Long.compare(pixelsB, pixelsA);
                        if (a.size != b.size) return Long.compare(b.size, a.size);
                        if (a.mtime != b.mtime) return Long.compare(a.mtime, b.mtime);
                        return a.path.compareTo(b.path);
                    }
                });
                long extra = 0L;
                // The first file after sorting is treated as the one kept, and the rest count as
                // extra.
                for (int i = 1; i < group.size(); i++) extra += group.get(i).size;
                ranked.add(new Object[]{group, Long.valueOf(extra)});
            }
            Collections.sort(ranked, new Comparator<Object[]>() {
                @Override public int compare(Object[] a, Object[] b) {
                    return Long.compare((Long) b[1], (Long) a[1]);
                }
            });
            int id = 0;
            long wasted = 0L;
            for (Object[] entry : ranked) {
                List<FileInfo> group = (List<FileInfo>) entry[0];
                List<Object> files = new ArrayList<Object>();
                for (FileInfo f : group) {
                    Map<String, Object> m = f.json();
                    Pic.Info info = picInfo.get(f.path);
                    m.put("w", info.w);
                    m.put("h", info.h);
                    files.add(m);
                }
                id++;
                // Look-alike groups come first in the output, then exact groups; ids continue
                // across both, starting at 1.
                out.add(Json.obj("id", id, "size", group.get(0).size, "look", true, "files", files));
                wasted += (Long) entry[1];
            }
            j.lookGroups = ranked.size();
            for (List<FileInfo> group : groups) {
                Collections.sort(group, new Comparator<FileInfo>() {
                    @Override public int compare(FileInfo a, FileInfo b) {
                        return a.path.compareTo(b.path);
                    }
                });
                List<Object> files = new ArrayList<Object>();
                for (FileInfo f : group) files.add(f.json());
                id++;
                out.add(Json.obj("id", id, "size", group.get(0).size, "files", files));
                // The same waste formula as the sort above, added to the look groups' extra bytes.
                wasted += group.get(0).size * (group.size() - 1);
            }
            j.groups = out;
            j.wasted = wasted;
            j.finished = System.currentTimeMillis();
            j.phase = "done";
        } catch (Throwable e) {
            j.error = String.valueOf(e);
            j.finished = System.currentTimeMillis();
            j.phase = "error";
        }
    }

    /** Union-find root lookup with path halving. */
    static int find(int[] parent, int x) {
        while (parent[x] != x) x = parent[x] = parent[parent[x]];
        return x;
    }
}
