/*
 * Keeps one job registry per data folder, shared through of(), and mirrors each job to
 * jobs/<id>.job so a later process reloads it; a reloaded job still marked running but not live is
 * interrupted and can be adopted. start registers and saves a job and wakes a single daemon ticker
 * that every 300 ms calls each live job's Provider and notifies the global Listener, ending once
 * no live job runs. finish records an outcome only once. Plans, per-key counts and an append-only
 * move journal of intent and done lines sit beside the records, each written with an fsync.
 */
package bot.tab.seder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The live job registry: one per data folder. Jobs, their plans and move journals are kept under
 * jobs/, so a job that was running when the process ended is found again by interrupted().
 */
final class Jobs {

    /** Told of every change (start, progress, end). */
    interface Listener { void changed(Jobs j); }

    /** Polled while its job runs: refreshes count/pct/line and calls finish at the end. */
    interface Provider { void tick(Job j); }

    /**
     * One listener for every registry; changed reads it once and swallows its exceptions.
     */
    static volatile Listener LISTENER;

    static final class Job {
        String id, kind, title;
        Map<String, Object> params;
        /**
         * null means the job can't be cancelled; json's canCancel is true only while it runs with
         * a flag.
         */
        volatile AtomicBoolean cancel;
        volatile Provider prov;
        volatile long count;
        /**
         * -1 means unknown; done sets 100, as does reloading any job that isn't running.
         */
        volatile int pct = -1;
        volatile String line = "";
        /** Started or adopted by this process. */
        volatile boolean live;
        volatile String state = "running";
        volatile String summary = "";
        volatile String undo;
        long started, ended;
        Object result;

        boolean running() { return "running".equals(state); }

        /**
         * The full form adds params and result; save writes it to disk and the constructor reads
         * it back.
         */
        Map<String, Object> json(boolean full) {
            Map<String, Object> m = Json.obj("id", id, "kind", kind, "title", title, "state", state,
                    "count", count, "pct", pct, "line", line, "summary", summary, "undo", undo,
                    "started", started, "ended", ended, "live", live, "canCancel", cancel != null && running());
            if (full) { m.put("params", params); m.put("result", result); }
            return m;
        }
    }

    private static final Map<String, Jobs> ALL = new ConcurrentHashMap<>();
    /**
     * Guarded by the Jobs.class lock in start, so ids from different registries made in the same
     * millisecond still differ.
     */
    private static int seq;

    final File dir;
    /**
     * Insertion order is start order; reloaded jobs are put in sorted by started, so list can read
     * the newest from the end. Guarded by this.
     */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, Object> counts;
    private Thread ticker;

    /** The registry of a data folder; the same one for every caller. */
    static Jobs of(File dataDir) {
        // Keyed by absolute path, so two File objects for the same folder share one registry,
        // whose records live in its jobs subfolder.
        return ALL.computeIfAbsent(dataDir.getAbsolutePath(), k -> new Jobs(new File(dataDir, "jobs")));
    }

    @SuppressWarnings("unchecked")
    private Jobs(File dir) {
        this.dir = dir;
        dir.mkdirs();
        // Only .job records are reloaded; .plan, .journal, .tmp and counts.json files are not read
        // as jobs.
        File[] fs = dir.listFiles((d, n) -> n.endsWith(".job"));
        List<Job> found = new ArrayList<>();
        if (fs != null) for (File f : fs) {
            try {
                Map<String, Object> m = (Map<String, Object>) Json.parse(FileMgr.readText(f));
                Job j = new Job();
                // Without a stored id, the file name minus ".job" is used.
                j.id = Json.s(m, "id", f.getName().replace(".job", ""));
                j.kind = Json.s(m, "kind", "");
                j.title = Json.s(m, "title", "");
                j.params = m.get("params") instanceof Map ? (Map<String, Object>) m.get("params") : Json.obj();
                // A missing state reads as "error", so a record without one is never treated as
                // running.
                j.state = Json.s(m, "state", "error");
                j.summary = Json.s(m, "summary", "");
                j.undo = (String) m.get("undo");
                j.count = Json.l(m, "count", 0);
                j.started = Json.l(m, "started", 0);
                j.ended = Json.l(m, "ended", 0);
                j.result = m.get("result");
                if (!j.running()) j.pct = 100;
                found.add(j);
            } catch (Exception e) { /* a torn record is skipped */ }
        }
        found.sort((a, b) -> Long.compare(a.started, b.started));
        for (Job j : found) jobs.put(j.id, j);
        Object c = null;
        // A missing or unreadable counts.json starts an empty map.
        try { c = Json.parse(FileMgr.readText(new File(dir, "counts.json"))); } catch (Exception e) { }
        counts = c instanceof Map ? (Map<String, Object>) c : new LinkedHashMap<>();
    }

    Job start(String kind, String title, Map<String, Object> params) {
        Job j = new Job();
        // Base-36 milliseconds plus the global sequence, e.g. "<millis>-7".
        synchronized (Jobs.class) { j.id = Long.toString(System.currentTimeMillis(), 36) + "-" + (++seq); }
        j.kind = kind;
        j.title = title;
        j.params = params == null ? Json.obj() : params;
        j.live = true;
        j.started = System.currentTimeMillis();
        // Registered under the lock, then saved, announced and polled outside it; tickLater starts
        // the ticker only if none is alive.
        synchronized (this) { jobs.put(j.id, j); }
        save(j);
        changed();
        tickLater();
        return j;
    }

    synchronized Job find(String id) { return id == null ? null : jobs.get(id); }

    synchronized List<Job> running() {
        List<Job> out = new ArrayList<>();
        for (Job j : jobs.values()) if (j.running()) out.add(j);
        return out;
    }

    /** Jobs a previous process left running. */
    synchronized List<Job> interrupted() {
        List<Job> out = new ArrayList<>();
        for (Job j : jobs.values()) if (j.running() && !j.live) out.add(j);
        return out;
    }

    Object list() {
        List<Object> out = new ArrayList<>();
        List<Job> all;
        synchronized (this) { all = new ArrayList<>(jobs.values()); }
        // Walks newest first and stops at 50; each job is ticked so its progress is fresh before
        // it is serialised.
        for (int i = all.size() - 1; i >= 0 && out.size() < 50; i--) {
            Job j = all.get(i);
            tick(j);
            out.add(j.json(false));
        }
        return Json.obj("jobs", out);
    }

    Object get(String id) {
        Job j = find(id);
        if (j == null) throw new Core.UserError("That job is gone.");
        tick(j);
        return j.json(true);
    }

    void finish(Job j, String state, String summary, String undoName, Object result) {
        // Only the first call on a running job has effect; later ones return. state is written
        // last, so a reader that sees the new state also sees the summary and result, and the
        // ticker stops polling once live is false.
        if (!j.running()) return;
        j.summary = summary == null ? "" : summary;
        if (undoName != null) j.undo = undoName;
        j.result = result;
        if ("done".equals(state)) j.pct = 100;
        j.ended = System.currentTimeMillis();
        j.live = false;
        j.state = state;
        save(j);
        changed();
    }

    /** Marks an interrupted job as live again in this process. */
    void adopt(Job j, String line) {
        // The state stays running; the job is marked live, shown with the given line, and the
        // ticker is started again.
        j.live = true;
        j.line = line;
        save(j);
        changed();
        tickLater();
    }

    synchronized long lastCount(String key) { return Json.l(counts, key, 0); }

    void count(String key, long n) {
        String text;
        // The map is changed and serialised under the lock, the file written outside it; a write
        // error leaves the count only in memory.
        synchronized (this) { counts.put(key, n); text = Json.str(counts); }
        try { writeAtomic(new File(dir, "counts.json"), text); } catch (IOException e) { }
    }

    void setUndo(Job j, String undoName) {
        // The record is rewritten only when the undo name changes.
        if (undoName.equals(j.undo)) return;
        j.undo = undoName;
        save(j);
    }

    void savePlan(Job j, Map<String, Object> payload) {
        // Write errors are swallowed; readPlan gives null for a missing or unreadable plan.
        try { writeAtomic(new File(dir, j.id + ".plan"), Json.str(payload)); } catch (IOException e) { }
    }

    Object readPlan(Job j) {
        try { return Json.parse(FileMgr.readText(new File(dir, j.id + ".plan"))); } catch (Exception e) { return null; }
    }

    File journalFile(Job j) { return new File(dir, j.id + ".journal"); }

    /** Written before a move. */
    static void intent(File journal, String from, String to) throws IOException { line(journal, "I", from, to); }

    /** Written once the move is done. */
    static void journal(File journal, String from, String to) throws IOException { line(journal, "J", from, to); }

    /**
     * A null journal writes nothing. Each tab-separated line is appended and synced, so an intent
     * line is on disk before its move starts.
     */
    private static void line(File journal, String mark, String from, String to) throws IOException {
        if (journal == null) return;
        try (FileOutputStream o = new FileOutputStream(journal, true)) {
            o.write((mark + "\t" + from + "\t" + to + "\n").getBytes(StandardCharsets.UTF_8));
            o.getFD().sync();
        }
    }

    /** from → to of the moves the journal records as done. */
    static Map<String, String> journalDone(File journal) {
        Map<String, String> done = new LinkedHashMap<>();
        try {
            for (String l : FileMgr.readText(journal).split("\n")) {
                String[] p = l.split("\t");
                // Only done lines with exactly three fields count; a move with an intent line but
                // no done line is left out, and a later done line for the same source replaces the
                // earlier one.
                if (p.length == 3 && p[0].equals("J")) done.put(p[1], p[2]);
            }
        } catch (IOException e) { /* no journal: nothing was moved */ }
        return done;
    }

    /**
     * US grouping: 1234567 becomes "1,234,567".
     */
    static String num(long n) { return String.format(Locale.US, "%,d", n); }

    /** Writes through a temporary file, so a reader never sees half a file. */
    static void writeAtomic(File f, String text) throws IOException {
        File p = f.getAbsoluteFile().getParentFile();
        if (p != null) p.mkdirs();
        // The temporary file sits next to the target, so the rename stays in one folder; its bytes
        // are synced before the rename, and a failed rename raises IOException.
        File tmp = new File(p, f.getName() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp); Writer w = new OutputStreamWriter(o, StandardCharsets.UTF_8)) {
            w.write(text);
            w.flush();
            o.getFD().sync();
        }
        if (!tmp.renameTo(f)) throw new IOException("Could not write " + f.getName());
    }

    private void save(Job j) {
        // Write errors are swallowed, leaving the last saved record on disk.
        try { writeAtomic(new File(dir, j.id + ".job"), Json.str(j.json(true))); } catch (IOException e) { }
    }

    private void tick(Job j) {
        Provider p = j.prov;
        // Only live, running jobs with a provider are ticked; any throwable is ignored and the
        // next tick tries again.
        if (p != null && j.live && j.running()) {
            try { p.tick(j); } catch (Throwable t) { /* the next tick tries again */ }
        }
    }

    private void changed() {
        Listener l = LISTENER;
        if (l != null) try { l.changed(this); } catch (Throwable t) { }
    }

    /** Polls the live jobs' providers until none runs. */
    private synchronized void tickLater() {
        // At most one ticker per registry. It exits only after re-checking under this lock, which
        // tickLater also holds: a job started just before the check is seen as live, and one
        // started after it finds ticker null and starts a new thread.
        if (ticker != null && ticker.isAlive()) return;
        ticker = new Thread(() -> {
            while (true) {
                try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                List<Job> live = new ArrayList<>();
                for (Job j : running()) if (j.live) live.add(j);
                if (live.isEmpty()) {
                    synchronized (this) {
                        boolean any = false;
                        for (Job j : running()) any |= j.live;
                        if (!any) { ticker = null; return; }
                    }
                    continue;
                }
                for (Job j : live) tick(j);
                changed();
            }
        }, "seder-jobs");
        // Daemon, so the ticker never keeps the process alive.
        ticker.setDaemon(true);
        ticker.start();
    }
}
