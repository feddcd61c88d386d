package bot.tab.seder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine. Applying a plan happens here: every write goes through {@code writerFor},
 * every step lands in the journal, and progress is kept in an undo file as the run goes.
 */
public final class Core {

    final File root;
    final File dataDir;
    final Platform pf;
    volatile CleanPlan cleanPlan;
    volatile ScanJob job;
    volatile Jobs jobsReg;
    volatile boolean previewBusy;

    // ---- shared helpers + the document writer ----

    public interface DocWriter {
        OutputStream create(File f) throws IOException;
        void mkdirs(File dir) throws IOException;
        void move(File from, File to) throws IOException;
        boolean delete(File f);
        /** Deletes the folder only if it is empty. */
        default boolean rmdir(File f) {
            // list() is null when the path is not a readable folder, and then nothing is deleted.
            String[] kids = f.list();
            return kids != null && kids.length == 0 && delete(f);
        }
    }

    public static final class UserError extends RuntimeException {
        public UserError(String m) { super(m); }
    }

    interface OnFile { void file(FileInfo f); }

    public static final class FileInfo {
        public final String path, name, dir, kind;
        public final long size, mtime;
        FileInfo(File f) {
            this.path = f.getPath();
            this.name = f.getName();
            this.dir = f.getParent();
            this.size = f.length();
            this.mtime = f.lastModified();
            this.kind = kindOf(name);
        }
        Map<String, Object> json() {
            return Json.obj("path", path, "name", name, "dir", dir,
                    "size", size, "mtime", mtime, "kind", kind);
        }
    }

    // =====================================================================
    // APPLY — cleaning OR organizing, one engine
    // =====================================================================

    static final class Move {
        String from, to, kind, singer, name;
        long size;
        int id;
    }

    static final class CleanPlan {
        String sort, name;
        File top;
        boolean phone;
        String undoKind = "clean";                  // kind written to the undo file; "home" relinks afterwards
        List<Move> moves = new ArrayList<>();
        List<String> removeDirs = new ArrayList<>();
        List<Move> leftovers = new ArrayList<>();   // folders moved after the files and the emptied folders
    }

    static final class ApplyJob {
        final AtomicLong copied = new AtomicLong();   // bytes actually written (progress)
        final List<Object> failed = new ArrayList<>();
        final AtomicBoolean stop = new AtomicBoolean();
        volatile String phase = "moving";        // "moving", then "folders", then "leftovers"
        volatile Jobs.Job rec;                   // its job record
        int total, done, moved, removed;
        int leftovers;          // leftover folders moved
        long copyTotal, started;
        volatile boolean copying;
        volatile boolean finished;
        volatile File undoFile, journal;
        List<String[]> preLog;
        List<String> preMade, preRemoved;
    }

    void runClean(ApplyJob job, CleanPlan plan) {
        // Starts from any earlier progress the job carries; the lists are copied, so the job's own
        // lists are never changed.
        List<String[]> log = job.preLog != null ? new ArrayList<>(job.preLog) : new ArrayList<>();
        List<String> written = new ArrayList<>();           // from/to paths reported to the platform as changed
        List<String> made = job.preMade != null ? new ArrayList<>(job.preMade) : new ArrayList<>();
        List<String> removed = job.preRemoved != null ? new ArrayList<>(job.preRemoved) : new ArrayList<>();
        // Parent folders already accounted for in this run, so each is recorded as made only once.
        Set<String> madeSeen = new HashSet<>();
        File undoFile = job.undoFile;
        long lastSave = System.currentTimeMillis();
        try {
            for (Move mv : plan.moves) {
                if (job.stop.get()) break;
                File dest = uniquePath(new File(mv.to), Collections.emptySet());
                String err = null;
                try {
                    List<String> birth = new ArrayList<>();
                    File parent = dest.getParentFile();
                    // Walks up from the destination's parent toward plan.top, noting each folder
                    // that does not exist yet; the walk stops at a folder already seen in this
                    // run, so each new folder is claimed by one move only.
                    while (parent != null && !parent.equals(plan.top) && !madeSeen.contains(parent.getPath())) {
                        if (!parent.isDirectory()) birth.add(parent.getPath());
                        madeSeen.add(parent.getPath());
                        parent = parent.getParentFile();
                    }
                    // The intent is written before the move and the journal entry after it, so a
                    // run cut off mid-move leaves an intent with no matching entry.
                    Jobs.intent(job.journal, mv.from, dest.getPath());
                    mv(new File(mv.from), dest, job.copied);
                    Jobs.journal(job.journal, mv.from, dest.getPath());
                    slow();                  // pacing hook
                    // New parents count as made only once the move has succeeded, so undo never
                    // removes a folder that nothing was moved into.
                    made.addAll(birth);      // now the move exists → its new parents are undo's to remove
                } catch (Exception e) {
                    err = e.getMessage();
                    // forget the parents again — don't keep dirs for moves that never happened
                    File parent = dest.getParentFile();
                    // On failure every parent up to plan.top is forgotten, not only the ones this
                    // move added, so a later move into the same place walks them again; folders
                    // that already exist are not added to its list.
                    while (parent != null && !parent.equals(plan.top)) { madeSeen.remove(parent.getPath()); parent = parent.getParentFile(); }
                }
                // Counters and the failed list are changed under the job's lock so other threads
                // see them consistently.
                synchronized (job) {
                    job.done++;
                    if (err != null) job.failed.add(Json.obj("path", mv.from, "error", err));
                    else { job.moved++; log.add(new String[]{mv.from, dest.getPath()}); written.add(mv.from); written.add(dest.getPath()); }
                }
                // The undo file is checkpointed at most once every two seconds, and only after at
                // least one move has been logged.
                if (System.currentTimeMillis() - lastSave > 2000 && !log.isEmpty()) {
                    undoFile = saveUndo(plan.undoKind, log, undoFile, removed, made);
                    job.undoFile = undoFile;
                    lastSave = System.currentTimeMillis();
                }
            }

            // Remove the plan's emptied folders, unless a move in this run made them.
            job.phase = "folders";
            Set<String> keepMade = new HashSet<>(made);
            for (String dir : plan.removeDirs) {
                if (job.stop.get()) break;
                // A folder in removeDirs that one of this run's moves created now holds a moved
                // file, so it is kept.
                if (keepMade.contains(dir)) continue;               // a moved file created it — leave it
                if (rmdirIfEmpty(new File(dir))) {
                    removed.add(dir);                                // only if empty
                    synchronized (job) { job.removed++; }
                }
            }

            // Leftover folders are moved last; each one is checkpointed in the undo file right away.
            if (!plan.leftovers.isEmpty() && !job.stop.get()) {
                job.phase = "leftovers";
                for (Move mv : plan.leftovers) {
                    if (job.stop.get()) break;
                    File from = new File(mv.from);
                    boolean isDir = from.isDirectory();
                    boolean unnamed = isDir && leftNever(from);
                    File dest = null;
                    // A leftover that is no longer a folder, or that leftNever rejects, fails
                    // without any move being tried.
                    String e = !isDir ? "folder is gone" : unnamed ? "protected" : null;
                    if (isDir && !unnamed) {
                        try {
                            File planned = new File(mv.to);
                            dest = uniquePath(planned, Collections.emptySet());
                            List<String> dirsMade = new ArrayList<>();
                            File parent = dest.getParentFile();
                            while (parent != null && !parent.equals(plan.top) && !madeSeen.contains(parent.getPath())) {
                                if (!parent.isDirectory()) dirsMade.add(parent.getPath());
                                madeSeen.add(parent.getPath());
                                parent = parent.getParentFile();
                            }
                            Jobs.intent(job.journal, mv.from, dest.getPath());
                            mv(from, dest, null);
                            Jobs.journal(job.journal, mv.from, dest.getPath());
                            slow();                  // pacing hook
                            made.addAll(dirsMade); // now the folder's in its new home → those dirs are undo's
                            e = null;
                        } catch (Exception ex) {
                            e = ex.getMessage();
                            // dest stays null if uniquePath threw, and then there are no parents
                            // to forget.
                            if (dest != null) {
                                File parent = dest.getParentFile();
                                while (parent != null && !parent.equals(plan.top)) { madeSeen.remove(parent.getPath()); parent = parent.getParentFile(); }
                            }
                        }
                    }
                    synchronized (job) {
                        job.done++;
                        if (e != null) { job.failed.add(Json.obj("path", mv.from, "error", "leftover folder: " + e)); }
                        else { job.leftovers++; log.add(new String[]{mv.from, dest.getPath()}); written.add(mv.from); written.add(dest.getPath()); }
                    }
                    // Each leftover, moved or failed, is saved to the undo file at once.
                    undoFile = saveUndo(plan.undoKind, log, undoFile, removed, made);
                    job.undoFile = undoFile;
                }
            }
        } finally {
            // a run that ends early must still leave an undo file behind
            if (!log.isEmpty() || !removed.isEmpty()) job.undoFile = saveUndo(plan.undoKind, log, undoFile, removed, made);
            // A "home" run relinks and cleans up rather than marking the source as cleaned;
            // marking happens only if at least one move was logged.
            if (!plan.undoKind.equals("home")) {
                if (!log.isEmpty()) {
                    try { Tidy.markCleaned(this, plan.top, plan.sort); } catch (Throwable ignored) {}
                }
            } else {
                try {
                    SederHome.relink(this, log, job.undoFile, false);
                    SederHome.cleanup(this, plan);
                } catch (Throwable ignored) {}
            }
            cleanPlan = null;
            job.copying = false;       // done on success, stop or error alike
            job.finished = true;
            // Reports both the old and the new path of every successful move.
            try { pf.mediaChanged(written); } catch (Throwable ignored) {}
        }
    }

    boolean rmdirIfEmpty(File f) {
        String[] kids = f.list();
        // Refuses a missing or non-empty folder and never removes a top folder.
        if (kids == null || kids.length > 0 || isTop(f)) return false;
        // Folders on other storage go through their writer.
        DocWriter w; try { w = writerFor(f); } catch (UserError e) { return false; }
        return w == null ? f.delete() : w.rmdir(f);
    }

    void mkdirsAny(File dir) throws IOException {
        DocWriter w = writerFor(dir);
        if (w != null) w.mkdirs(dir);
        else if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("could not make folder " + dir.getName());
    }

    // ---- plumbing shared by everything ----

    Jobs jobs() {
        Jobs j = jobsReg;
        // Created on first use and kept in the volatile field.
        if (j == null) { j = Jobs.of(dataDir); jobsReg = j; }
        return j;
    }

    /** Pacing: every commit point sleeps this many milliseconds when it is above zero. */
    static volatile long SLOW_MS;
    static void slow() { long ms = SLOW_MS; if (ms > 0) try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    /** Count every file onward — used by the preview walk so it can update a live counter. */
    OnFile counted(OnFile f) { return f2 -> { prevFiles.incrementAndGet(); f.file(f2); slow(); }; }
    final AtomicLong prevFiles = new AtomicLong();

    static String num(long n) { return Jobs.num(n); }

    static String sizeText(long bytes) {
        // 1,500,000,000 bytes gives "1.4 GB"; 5,000,000 bytes gives "5 MB"; 3,072 bytes gives "3
        // KB".
        if (bytes >= 1073741824L) return String.format(Locale.US, "%.1f GB", bytes / 1.073741824E9);
        if (bytes >= 1048576L) return String.format(Locale.US, "%.0f MB", bytes / 1.048576E6);
        return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
    }

    // ---- Duplicates: started as a background job the way scans are ----

    Object jobDupes(Map<String, Object> p) {
        String path = Json.s(p, "path", "@phone");
        boolean skipSystem = Json.b(p, "skipSystem", true);
        boolean look = Json.b(p, "look", true);
        long minSize = Json.l(p, "minSize", 0L);
        // A duplicate scan is refused while a preview is still running.
        if (previewBusy) throw new UserError("Seder is still looking at your files. Tap the bar at the bottom to see it.");
        Map<String, Object> out = (Map<String, Object>) scanStart(path, skipSystem, minSize, look);
        Jobs jr = jobs();
        Jobs.Job job = jr.start("dupes", "Duplicates",
                Json.obj("path", path, "skipSystem", skipSystem, "minSize", minSize, "look", look));
        // Watches whichever scan is current right after scanStart.
        watchDupes(job, this.job);
        out.put("job", job.id);
        return out;
    }

    /** Keeps a job record's progress and result in step with a duplicate scan. */
    void watchDupes(Jobs.Job job, ScanJob sj) {
        String ckey = "dupes:" + sj.root;
        // The file count from the last finished scan of this root serves as the estimate for the
        // listing bar.
        long est = jobs().lastCount(ckey);
        job.cancel = sj.cancel;
        job.prov = new Jobs.Provider() { @Override public void tick(Jobs.Job j) {
            String phase = sj.phase;
            long found = sj.files.get();
            j.count = found;
            if (phase.equals("listing")) {
                // Listing fills 0–39% against the estimate, so 500 of an estimated 1,000 files
                // gives 20; with no estimate the percentage is -1.
                j.pct = est > 0 ? (int) Math.min(39, found * 40 / est) : -1;
                j.line = "Counting files · " + num(found);
            } else if (phase.equals("hashing")) {
                long need = sj.toHash.get();
                // Hashing fills 40–85%: with 100 of 200 files hashed, 40 + 100*45/200 = 62.
                j.pct = 40 + (int) (need > 0 ? Math.min(need, sj.hashed.get()) * 45 / need : 0);
                j.line = "Comparing " + num(sj.hashed.get()) + " of " + num(need) + " files";
            } else if (phase.equals("verifying")) {
                long need = sj.bigTotal.get();
                j.pct = 85;
                j.line = "Checking big files · " + num(sj.bigFilesDone.get()) + " of " + num(sj.bigFiles.get());
            } else if (phase.equals("pictures")) {
                long need = sj.picTotal.get();
                // Pictures fill 85–99%; the verifying phase stays at a fixed 85.
                j.pct = 85 + (int) (need > 0 ? Math.min(need, sj.picDone.get()) * 14 / need : 0);
                j.line = "Looking at pictures · " + num(sj.picDone.get()) + " of " + num(need);
            } else if (phase.equals("done")) {
                // Stores this scan's count as the estimate for the next one.
                jobs().count(ckey, found);
                long extras = 0; List<Object> dg = sj.groups;
                if (dg != null) for (Object x : dg) {
                    Object f2 = x instanceof Map ? ((Map<?, ?>) x).get("files") : null;
                    // Every file in a group beyond the first counts as an extra.
                    if (f2 instanceof List) extras += Math.max(0, ((List<?>) f2).size() - 1);
                }
                // Read this scan's status by making it the current one for a moment.
                ScanJob prev = Core.this.job; Core.this.job = sj; Object overview;
                // The previous scan is put back in finally, even if scanStatus throws.
                try { overview = scanStatus(); } finally { Core.this.job = prev; }
                jobs().finish(j, "done", extras == 0 ? "No doubles found · " + num(found) + " files checked"
                        : num(extras) + " found · " + sizeText(sj.wasted) + " extra", null, overview);
            } else if (phase.equals("cancelled")) {
                jobs().finish(j, "cancelled", "Stopped", null, null);
            } else jobs().finish(j, "error", "Stopped: " + (sj.error == null ? "" : sj.error), null, null);
        } };
    }

    Object previewCall(Jobs.Job job) throws Exception {
        Map<String, Object> p = job.params;
        // Any kind other than "clean_scan" runs the organize preview.
        if (job.kind.equals("clean_scan"))
            return cleanPreview(Json.s(p, "source", "@phone"), Json.s(p, "sort", "smart"));
        return orgPreview(Json.s(p, "source", "@phone"), Json.s(p, "dest", ""),
                Json.b(p, "subfolders", true), Json.b(p, "skipSystem", true));
    }
}
