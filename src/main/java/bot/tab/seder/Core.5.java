package bot.tab.seder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public final class Core {
    public static volatile String HOME = "Seder";
    static final Set<String> NEVER;
    static final int THREADS;
    static final String[] CATS;
    static final Pattern CAM_NAME;
    static final Pattern WA_NAME;
    volatile ApplyJob applyJob;
    volatile AtomicBoolean prevCancel;
    volatile List<Move> plan = new ArrayList<>();
    final AtomicLong prevDone = new AtomicLong();
    final AtomicLong prevTotal = new AtomicLong();
    volatile String prevPhase = "";
    final File root;
    final Platform pf;

    /** A mounted storage root (the phone's own storage, a USB drive, an SD card).
     *  kind says which sort of storage it is; writable stays null until it is known. */
    public static final class Vol {
        public volatile Boolean writable;
        public final File path;
        public final String name;
        public final String kind;
        public Vol(File path, String name, String kind) {
            this.path = path; this.name = name; this.kind = kind;
        }
    }

    /** A problem to show to the user (bad path, not found…). */
    public static final class UserError extends RuntimeException {
        public UserError(String message) { super(message); }
    }

    interface OnFile { void file(FileInfo f); }

    /** State of one running move job, read by orgStatus. */
    static final class ApplyJob {
        long copyTotal;
        volatile boolean copying;
        int done;
        volatile boolean finished;
        volatile File journal;
        int leftovers;
        int moved;
        List<String[]> preLog;
        List<String> preMade;
        List<String> preRemoved;
        volatile Jobs.Job rec;
        int removed;
        long started;
        int total;
        volatile File undoFile;
        volatile String phase = "moving";
        final AtomicLong copied = new AtomicLong();
        final List<Object> failed = new ArrayList<>();
        final AtomicBoolean stop = new AtomicBoolean();
    }

    public static final class FileInfo {
        public final String path, name, dir, kind;
        public final long size;
        public final long mtime;

        FileInfo(File f) {
            this.path = f.getPath();
            this.name = f.getName();
            this.dir = f.getParent();
            this.size = f.length();
            this.mtime = f.lastModified();
            this.kind = kindOf(this.name);
        }

        Map<String, Object> json() {
            return Json.obj("path", path, "name", name, "dir", dir,
                    "size", size, "mtime", mtime, "kind", kind);
        }
    }

    // ---------- sort / empty / org: one scan serves all three --------------

    static final class Move {
        int id;
        String from, to, kind, singer, name;
        long size;
    }

    /** Preview: collect the files, sort each into its category folder (Music by singer),
     *  stash the plan for Apply and return it as a list of moves. */
    Object orgPreview(final String path, String organized, final boolean recursive,
                      final boolean skipSystem) throws Exception {
        final List<File> activeRoots = rootsOf(path, true);
        // With no destination, files are sorted in place: into the phone root for "@phone",
        // otherwise into the scanned path.
        if (organized.isEmpty() || "@phone".equals(organized)) {
            organized = "@phone".equals(path) ? root.getPath() : path;
        }
        File dest = new File(organized);
        // When the destination is a storage's top, the category folders go under its home folder.
        try { refreshVolumes(); } catch (Throwable ignored) {}
        // rowner keeps the storage top, so files already in that top's own category folders are
        // skipped too.
        File rowner = isTop(dest) ? dest : null;
        if (rowner != null) dest = home(dest);
        final List<FileInfo> files = new ArrayList<>();
        if (recursive) {
            // prevCancel is read once and may be null.
            final AtomicBoolean stop = prevCancel;   // Stop finds the preview's cancel
            walk(activeRoots, skipSystem, stop, counted(new OnFile() { public void file(FileInfo f) { files.add(f); } }));
            // A stopped preview throws before the plan is replaced.
            if (stop != null && stop.get()) throw new UserError("Stopped");
        } else {
            for (File r : activeRoots) {
                File[] ls = r.listFiles();
                if (ls == null) continue;
                for (File f : ls) if (f.isFile() && (!skipSystem || !isSystemFile(f.getName()))) files.add(new FileInfo(f));
            }
        }

        final List<Move> plan = new ArrayList<>();
        final Set<String> taken = new HashSet<>();   // destinations claimed so far this run
        // Singer tags are read in parallel; the plan loop below reads them from this map.
        final Map<String, String> singersViaThreads = new ConcurrentHashMap<>();
        // The phase and the done/total counters report progress.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        prevPhase = "dates";
        long musicCount = 0;
        for (FileInfo f : files) if (f.kind.equals("Music")) {
            ++musicCount;
            // Each finished tag read adds one to prevDone; prevTotal is the number of music files.
            pool.execute(new Runnable() { public void run() { singersViaThreads.put(f.path, singerOf(new File(f.path))); prevDone.incrementAndGet(); } });
        }
        prevTotal.set(musicCount);
        // If the tag readers are still running after 10 minutes, the plan goes ahead without them,
        // and the missing singers fall back to "Unknown Singer".
        pool.shutdown(); pool.awaitTermination(10, TimeUnit.MINUTES);
        prevPhase = "plan";
        for (FileInfo f : files) {
            boolean underDest = false;
            for (String k : CATS) {
                File cdir = new File(dest, k);
                if (!isUnder(f.path, cdir)) continue;
                // A music file already in Music/<Singer> is CORRECT — don't plan a move from inside itself.
                if (!k.equals("Music") || !f.kind.equals("Music") || !new File(f.path).getParentFile().equals(cdir)) underDest = true;
            }
            // Also skip anything already in the category folders right at the storage's top.
            if (rowner != null) {
                for (String k : CATS) {
                    File rd = new File(rowner, k);
                    // This check ignores the file's kind: any file lying directly in <top>/Music
                    // is still planned.
                    if (isUnder(f.path, rd) && (!k.equals("Music") || !new File(f.path).getParentFile().equals(rd))) underDest = true;
                }
            }
            // Extensions in NEVER are never planned.
            if (underDest || NEVER.contains(extOf(f.name))) continue;
            Move m = new Move();
            m.from = f.path; m.kind = f.kind; m.size = f.size; m.name = f.name; m.singer = "";
            File catDir = new File(dest, f.kind);
            if (f.kind.equals("Music")) {
                m.singer = singersViaThreads.get(f.path);
                if (m.singer == null) m.singer = "Unknown Singer";
                catDir = new File(catDir, m.singer);
            }
            File target = uniquePath(new File(catDir, f.name), taken);
            // Skip a move whose destination is the file's own path, compared without case.
            if (target.getPath().equalsIgnoreCase(f.path)) continue;
            // Keys are lower-cased, so two names differing only in case cannot claim the same
            // destination.
            taken.add(target.getPath().toLowerCase(Locale.ROOT));
            m.to = target.getPath();
            plan.add(m);
        }
        Collections.sort(plan, new Comparator<Move>() {
            public int compare(Move a, Move b) {
                // The order is category order from CATS, then singer, then name, both ignoring
                // case.
                if (!a.kind.equals(b.kind)) return catIndex(a.kind) - catIndex(b.kind);
                if (!a.singer.equals(b.singer)) return a.singer.compareToIgnoreCase(b.singer);
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) {
            // Ids are 1-based and assigned after sorting; orgApply selects moves by these ids, so
            // they only refer to the plan stored by the latest preview.
            plan.get(i).id = i + 1;
            rows.add(Json.obj("id", plan.get(i).id, "from", plan.get(i).from, "to", plan.get(i).to,
                    "kind", plan.get(i).kind, "singer", plan.get(i).singer,
                    "size", plan.get(i).size, "name", plan.get(i).name));
        }
        // The plan is replaced only after a preview completes, so a stopped or failed preview
        // keeps the previous plan.
        this.plan = plan;
        return Json.obj("moves", rows, "dest", dest.getPath());
    }

    static int catIndex(String kind) {
        for (int i = 0; i < CATS.length; i++) if (CATS[i].equals(kind)) return i;
        // Kinds not in CATS get 9, so they sort after any category whose index is below 9.
        return 9;
    }

    /** Never collide: name.ext → name (2).ext → name (3).ext. taken = destinations THIS run
     *  already planned (lower-cased); existing files on disk count as taken too. */
    static File uniquePath(File target, Set<String> taken) {
        // For example, "song.mp3" becomes "song (2).mp3". ".nomedia" has its dot at index 0, so it
        // becomes ".nomedia (2)".
        if (!taken.contains(target.getPath().toLowerCase(Locale.ROOT)) && !target.exists()) return target;
        String nm = target.getName();
        int dot = nm.lastIndexOf('.');
        String stem = dot > 0 ? nm.substring(0, dot) : nm;
        String ext = dot > 0 ? nm.substring(dot) : "";
        for (int i = 2; i < 10000; i++) {
            File c = new File(target.getParentFile(), stem + " (" + i + ")" + ext);
            if (!taken.contains(c.getPath().toLowerCase(Locale.ROOT)) && !c.exists()) return c;
        }
        // Once every name up to " (9999)" is taken, the original target is returned unchanged.
        return target;
    }

    // ---------- the MOVE engine: progress, recovery, undo ------------------

    Object orgApply(Object body) {
        Set<Long> want = new HashSet<>();
        // Entries that are not numbers are ignored; ids are compared as long.
        if (body instanceof List) for (Object o : (List<?>) body) if (o instanceof Number) want.add(((Number) o).longValue());
        final List<Move> chosen = new ArrayList<>();
        for (Move m : plan) if (want.contains((long) m.id)) chosen.add(m);
        if (chosen.isEmpty()) throw new UserError("Nothing selected");
        if (busy()) throw new UserError("Already moving files");
        refreshVolumes();   // fresh writable flags before checking the paths
        List<String> wroots = new ArrayList<>();
        for (Move m : chosen) { wroots.add(m.from); wroots.add(m.to); }
        // Both the source and the destination of every chosen move must be writable.
        ensureCanWrite(wroots);
        final ApplyJob job = new ApplyJob();
        job.total = chosen.size(); job.started = System.currentTimeMillis();
        // The job is published before the thread starts, so orgStatus sees it right away.
        applyJob = job;
        jobApplyRec(job, "org_apply", "Organize", chosen, null);
        // The moves run on their own thread; this call returns straight away.
        new Thread(new Runnable() { public void run() { runApply(job, chosen); } }, "seder-move").start();
        return Json.obj("ok", true);
    }

    /** Move every chosen file (a move to another storage is a copy, counted in job.copied),
     *  writing the intent and journal entries around each move and saving the undo list as it goes. */
    void runApply(final ApplyJob job, List<Move> chosen) {
        // Entries already in preLog stay at the front of the undo list.
        List<String[]> undo = job.preLog != null ? new ArrayList<>(job.preLog) : new ArrayList<String[]>();
        // Old and new paths of every moved file, reported to the platform at the end.
        final List<String> touched = new ArrayList<>();
        // Only moves between different storages are copies, so only their bytes count towards
        // copyTotal.
        long copyTotal = 0; for (Move m : chosen)
            if (topOf(new File(m.from)) != topOf(new File(m.to))) copyTotal += m.size;
        job.copyTotal = copyTotal;
        File undoFile = job.undoFile;
        long lastUndoSave = System.currentTimeMillis();
        for (Move m : chosen) {
            if (job.stop.get()) break;   // STOP BUTTON: finish the file in hand, then save what happened
            // The target is re-checked against the disk only, because a file may have appeared
            // there since the preview; the undo list records this actual target, which can differ
            // from m.to.
            File target = uniquePath(new File(m.to), Collections.<String>emptySet());
            job.copying = topOf(new File(m.from)) != topOf(target);
            String error = null;
            try {
                // The intent entry is written before the move and the journal entry only after it
                // succeeds, so a move that was cut off has an intent with no matching journal
                // entry.
                Jobs.intent(job.journal, m.from, target.getPath());
                mv(new File(m.from), target, job.copied);
                Jobs.journal(job.journal, m.from, target.getPath());
                slow();
            } catch (Exception e) { error = e.getMessage(); }
            // Same lock as orgStatus, so the counters and the failed list are read consistently.
            synchronized (job) {
                job.done++;
                if (error != null) job.failed.add(Json.obj("path", m.from, "error", error));
                else { job.moved++; undo.add(new String[]{m.from, target.getPath()});
                       touched.add(m.from); touched.add(target.getPath()); }
            }
            // The undo file is written while moving, at most once every 2 s.
            if (System.currentTimeMillis() - lastUndoSave > 2000 && !undo.isEmpty()) {
                undoFile = saveUndo("organize", undo, undoFile); job.undoFile = undoFile;
                lastUndoSave = System.currentTimeMillis();
            }
        }
        // A final save runs whatever the 2 s timer says, including after Stop.
        if (!undo.isEmpty()) job.undoFile = saveUndo("organize", undo, undoFile);
        // Clearing the plan means ids from this preview cannot be applied a second time.
        plan = new ArrayList<>();
        // finished is set last, after the undo file is saved.
        job.copying = false; job.finished = true;
        // Tell the platform which paths changed.
        try { pf.mediaChanged(touched); } catch (Throwable ignored) {}
    }

    Object orgStatus() {
        final ApplyJob j = applyJob;
        if (j == null) return Json.obj("none", true);
        // The failed list is copied so the reply does not share the job's list.
        synchronized (j) {
            return Json.obj("total", j.total, "done", j.done, "moved", j.moved,
                "copying", j.copying, "copyBytes", j.copied.get(), "copyTotal", j.copyTotal,
                "started", j.started, "now", System.currentTimeMillis(), "finished", j.finished,
                "failed", new ArrayList<Object>(j.failed), "phase", j.phase,
                "removed", j.removed, "leftovers", j.leftovers);
        }
    }

    /** Move one file, copying it when a rename is not possible (another storage),
     *  and only deleting the original once the copy is complete by size. */
    static void moveFile(File src, File dest, AtomicLong copied) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("could not make folder " + parent.getName());
        // An existing destination is never overwritten.
        if (dest.exists()) throw new IOException("a file with that name is already there");
        if (!src.exists()) throw new IOException("file is gone");
        // renameTo fails across storages, which leads to the copy below.
        if (src.renameTo(dest)) return;           // same storage: instant, nothing else to do
        long size = src.length();                 // cross-storage: a COPY, then the delete
        long lastModified = src.lastModified();   // the copy must not inherit TODAY's date
        InputStream in = new FileInputStream(src);
        OutputStream out;
        // If the output cannot be opened, the input stream is closed before rethrowing.
        try { out = new FileOutputStream(dest); } catch (IOException e) { in.close(); throw e; }
        long got = 0;
        try {
            byte[] buf = new byte[1024 * 1024];   // 1 MB chunks
            int n;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); got += n;
                if (copied != null) copied.addAndGet(n); }
        } finally { in.close(); out.close(); }
        // A short copy is deleted and the original is kept; bytes already added to copied are not
        // taken back.
        if (got != size) { dest.delete(); throw new IOException("copy was incomplete"); }
        // Keep the original's modification date on the copy.
        dest.setLastModified(lastModified);
        // If the delete fails, the file now exists in both places and the move is reported as
        // failed.
        if (!src.delete()) throw new IOException("copied, but the original could not be removed");
    }

    /**
     * Both separator kinds count: "/a/b" and "\a\b" both give 2.
     */
    static int depthOf(String path) { int d = 0; for (int k = 0; k < path.length(); k++) if (path.charAt(k) == '/' || path.charAt(k) == '\\') ++d; return d; }

    // ---------- clean start: plan the whole tree, confirm, then recreate ---

    static boolean isJunk(String name) {
        String lowName = name.toLowerCase(Locale.ROOT);
        // "._" also matches names such as "._photo.jpg".
        return lowName.equals("thumbs.db") || lowName.equals("desktop.ini") || lowName.equals(".ds_store")
            || lowName.equals(".nomedia") || lowName.startsWith("._");
    }

    /** Things the leftover pass must never move: protected paths, encrypted .crypt files,
     *  app databases and system folders such as Android, WhatsApp and LOST.DIR. */
    static boolean leftNever(File f) {
        String path = f.getPath();
        String lowName = f.getName().toLowerCase(Locale.ROOT);
        String lowPath = path.toLowerCase(Locale.ROOT).replace('\\', '/');
        // Each path is tested with and without a trailing "/".
        return FileMgr.isProtected(path) || FileMgr.isProtected(path + "/")
            || lowName.contains(".crypt") || lowPath.contains("/databases/") || lowPath.endsWith("/databases")
            || (f.isDirectory() && (lowName.equals("android") || lowName.equals("whatsapp")
                || lowName.equals("whatsapp business")
                || lowName.equals("lost.dir") || lowName.equals("system volume information")));
    }

    /** Walks a folder, skipping claimed and served paths, and counts its files and bytes into acc.
     *  0 = the whole folder can move, 1 = it holds something that must stay,
     *  2 = gave up (too deep, unreadable or too many files). */
    int leftScan(File dir, Set<String> claimed, Set<String> servedFolders, long[] acc, int depth) {
        if (depth > 40) return 2;   // too deep to say
        File[] kids = dir.listFiles();
        if (kids == null) return 2;      // unreadable folder
        int r = 0;
        for (File c : kids) {
            // Claimed and served paths are neither counted nor allowed to block the folder.
            if (claimed.contains(c.getPath()) || servedFolders.contains(c.getPath())) continue;
            // One child that must stay makes the whole folder return 1 at once, even if an earlier
            // sibling gave 2.
            if (leftNever(c)) return 1;
            if (c.isDirectory()) {
                int s = leftScan(c, claimed, servedFolders, acc, depth + 1);
                // A result of 1 outranks 2, so the caller can still split this folder into its
                // subfolders.
                if (s == 1) return 1;
                r = Math.max(r, s);
            } else {
                acc[0]++; acc[1] += c.length();
            }
            // Stop counting once a folder holds more than 200000 files.
            if (acc[0] > 200000) return 2;
        }
        return r;
    }

    /** Plans moving leftover folders under home(root)/Leftovers. A folder that can move whole
     *  becomes one move (id = its file count, singer = its new relative path); a folder that holds
     *  something which must stay is split into its subfolders, up to 8 levels down. */
    void leftPlan(File root, File t, Set<String> claimed, Set<String> servedFolders, Set<String> servedPaths,
                  List<Move> out, int depth) {
        long[] acc = new long[2];
        int r = leftScan(t, claimed, servedFolders, acc, 0);
        if (r == 0) {
            // A folder with no countable files produces no move.
            if (acc[0] == 0) return;       // no files: nothing to move
            String relPath = rel(root, t.getPath()).replace('\\', '/');
            // The folder keeps its place in the tree: <root>/Foo/Bar goes to
            // home(root)/Leftovers/Foo/Bar.
            File target = uniquePath(new File(new File(home(root), "Leftovers"), relPath), servedPaths);
            servedPaths.add(target.getPath().toLowerCase(Locale.ROOT));
            Move m = new Move();
            m.from = t.getPath(); m.to = target.getPath();
            // For folder moves the id field carries the file count, capped at Integer.MAX_VALUE.
            m.kind = "folder"; m.size = acc[1]; m.id = (int) Math.min(Integer.MAX_VALUE, acc[0]);
            m.name = t.getName(); m.singer = rel(root, target.getPath()).replace('\\', '/');
            out.add(m);
            return;
        }
        // A result of 2 plans nothing, so that folder stays where it is.
        if (r == 1 && depth < 8) {
            File[] kids = t.listFiles();
            if (kids == null) return;
            // Sorted so the plan comes out in a stable order.
            Arrays.sort(kids);
            for (File c : kids)
                if (c.isDirectory() && !claimed.contains(c.getPath()) && !leftNever(c) && !c.getName().startsWith("."))
                    leftPlan(root, c, claimed, servedFolders, servedPaths, out, depth + 1);
        }
    }

    File cleanTop(String raw) {
        // Without a choice, the phone's own storage is used.
        if (raw == null || raw.isEmpty() || "@phone".equals(raw)) return root;   // the default = phone
        refreshVolumes();
        Vol owner = volOf(new File(raw));
        if (owner == null) throw new UserError("Clean Start works on a whole storage: pick Phone / tablet, a USB drive or an SD card.");
        // A subfolder choice still returns the whole storage's top.
        return owner.path;
    }

    /** Drop the "<top>/" part of a path; paths outside top come back unchanged. */
    static String rel(File top, String abs) {
        String t = top.getPath();
        if (abs.equals(t)) return "";
        // The separator is required so that "/a/bc" is not treated as inside "/a/b".
        if (abs.startsWith(t + File.separator)) return abs.substring(t.length() + 1);
        return abs;
    }

    /** Type subfolder for a category: screenshots / screen recordings get their own folder.
     *  camera = for Pictures, already known to be a camera picture. */
    static String subOf(String kind, String path, String name, boolean camera) {
        String n = name.toLowerCase(Locale.ROOT);
        // The leading "/" lets a relative path such as "dcim/x.jpg" still match "/dcim/".
        String p = "/" + path.toLowerCase(Locale.ROOT).replace('\\', '/');
        boolean wa = WA_NAME.matcher(n).matches() || p.contains("whatsapp");
        if (kind.equals("Pictures")) {
            // For Pictures, a screenshot wins over WhatsApp; for other kinds, WhatsApp wins over a
            // screen recording.
            if (n.contains("screenshot") || n.contains("screen shot") || n.contains("screen_shot")
                    || p.contains("/screenshots/")) return "Screenshots";
            return wa ? "WhatsApp" : ((camera || CAM_NAME.matcher(n).matches() || p.contains("/dcim/")) ? "Camera" : "Other");
        }
        if (wa) return "WhatsApp";
        if (n.contains("screen_recording") || n.contains("screenrecord") || n.contains("screen recording")
                || n.contains("screen-recording") || n.contains("screencast")
                || p.contains("/screen recordings/") || p.contains("/screenrecorder/")
                || p.contains("/screenrecord")) return "Screen recordings";
        return (CAM_NAME.matcher(n).matches() || p.contains("/dcim/")) ? "Camera" : "Other";
    }

    /** Document kind by extension: PDF, Word, Excel or Other. */
    static String docType(String name) {
        String e = extOf(name);
        if (e.equals("pdf")) return "PDF";
        if (Arrays.asList("doc", "docx", "odt", "rtf", "pages").contains(e)) return "Word";
        if (Arrays.asList("xls", "xlsx", "csv", "ods", "numbers").contains(e)) return "Excel";
        return "Other";
    }

    /** The clean-start folder for a file, under HOME. */
    static String cleanDir(String kind, String name, String path, String singer, Meta.When when, String album) {
        // HOME is read at each call, so a change applies to later calls.
        return HOME + "/" + cleanDir0(kind, name, path, singer, when, album);
    }
}
