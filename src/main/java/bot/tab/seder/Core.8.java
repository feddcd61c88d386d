package bot.tab.seder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class Core {
  /** Why something can't happen, in words a person reads (shown as-is, no crash). */
  public static final class UserError extends RuntimeException {
    public UserError(String m) { super(m); }
  }
  /** Seder's own folder on the phone. */
  public static volatile String HOME = "Seder";
  /** Titles of the extra tools, shown for their jobs. */
  static final Map<String, String> X_TITLES;
  final File root;     // scan root
  final File dataDir;  // private data folder

  static final class Move {
    String from, to, kind, name, singer;
    long size;
    int id;
  }
  static final class CleanPlan {
    List<Move> moves = new ArrayList<>();
    List<String> removeDirs = new ArrayList<>();
    String sort;
    String name;
    boolean phone;
    File top;
    List<Move> leftovers = new ArrayList<>();
    String undoKind = "clean"; // "home" for a home apply
  }
  static final class UndoLog {
    String when = "";
    String kind = "organize";
    List<String[]> moves = new ArrayList<>(); // {from, to}
    List<String> dirs = new ArrayList<>();
    List<String> made = new ArrayList<>();
    java.util.Map<String, Object> extra;
  }
  volatile List<Move> plan = new ArrayList<>();
  volatile ApplyJob applyJob;
  volatile ScanJob job;
  final AtomicLong prevFiles = new AtomicLong();
  final AtomicLong prevDone = new AtomicLong();
  final AtomicLong prevTotal = new AtomicLong();
  volatile String prevPhase = "";
  volatile String cleanPlanJob = "", planJob = "";
  volatile boolean previewBusy;
  volatile AtomicBoolean prevCancel;
  static final class ApplyJob {
    volatile Jobs.Job rec;
    int total;
    volatile boolean finished;
    volatile boolean copying;
    final AtomicLong copied = new AtomicLong();
    long copyTotal;
    int done, moved, removed, leftovers;
    long started;
    final List<Object> failed = new ArrayList<>();
    final AtomicBoolean stop = new AtomicBoolean();
    volatile File undoFile, journal;
    volatile String phase = "moving";
    List<String> preMade;
    List<String> preRemoved;
    List<String[]> preLog;
  }
  final AtomicBoolean resumed = new AtomicBoolean();

  /** Counts the files and builds the plan as one tracked job. */
  @SuppressWarnings("unchecked")
  Object jobPreview(String kind, String title, java.util.Map<String, Object> params, Jobs.Job adopt) throws Exception {
    // One preview at a time from this screen; never while a move is happening.
    synchronized (this) {
      // The check and the flag are set under one lock so two callers cannot both start a preview.
      if (previewBusy) throw new UserError("Seder is still looking at your files. Tap the bar at the bottom to see it.");
      if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");
      previewBusy = true;
    }
    Jobs.Job job = adopt != null ? adopt : jobs().start(kind, title, params);
    // Counters are reset before the provider is attached so the first tick does not show the last
    // run's numbers.
    prevFiles.set(0); prevDone.set(0); prevTotal.set(0); prevPhase = "count";
    AtomicBoolean cancel = new AtomicBoolean();
    prevCancel = cancel;
    job.cancel = cancel;
    // Key for the remembered file count, per kind and source; used for the estimate here and
    // updated on success.
    String sk = kind + ":" + Json.s(job.params, "source", "@phone");
    long est = jobs().lastCount(sk);
    job.prov = new Jobs.Provider() {
      @Override public void tick(Jobs.Job j) {
        long n = prevFiles.get();
        j.count = n;
        String ph = prevPhase;
        if ("dates".equals(ph)) {
          long tot = prevTotal.get(), dn = prevDone.get();
          // The dates phase fills 50 to 99; min() keeps an overshooting count from passing 99.
          // With 100 of 200 done: 50 + 100*49/200 = 74.
          j.pct = 50 + (int) (tot > 0 ? Math.min(dn, tot) * 49 / tot : 0);
          j.line = "Reading dates · " + num(Math.min(dn, tot)) + " of " + num(tot) + " files";
        } else if ("plan".equals(ph)) {
          j.pct = 99; j.line = "Making the plan · " + num(n) + " files";
        } else { // the count pass: estimate off last time
          // The count phase fills 0 to 49 from the last run's file count and stays at 49 if this
          // run has more; -1 means no estimate yet. With 500 of an expected 1000: 25.
          j.pct = est > 0 ? (int) Math.min(49, 50 * n / est) : -1;
          j.line = "Counting files · " + num(n);
        }
      }
    };
    try {
      Map<String, Object> p = (Map<String, Object>) previewCall(job);
      p.put("job", job.id);
      // A clean scan reports moves as a number, an organize scan as a list.
      long moves = kind.equals("clean_scan") ? Json.l(p, "moves", 0L)
        : (p.get("moves") instanceof List ? ((List<?>) p.get("moves")).size() : 0);
      // Remembers which preview made the current plan; jobApplyRec records it as "from".
      if (kind.equals("clean_scan")) cleanPlanJob = job.id; else planJob = job.id;
      job.count = prevFiles.get();
      jobs().count(sk, prevFiles.get());
      long orphans = kind.equals("clean_scan") ? Json.l(p, "leftovers", 0L) : 0;
      jobs().finish(job, "done",
        moves == 0 && orphans == 0 ? "Already in order · " + num(prevFiles.get()) + " files checked"
          : num(moves) + " files to sort" + (orphans > 0 ? " · " + num(orphans) + " leftover folders" : "") + " · not moved yet",
        null, p);
      return p;
    } catch (Exception e) {
      // A set cancel flag turns the failure into a plain stop instead of an error.
      jobs().finish(job, cancel.get() ? "cancelled" : "error",
        cancel.get() ? "Stopped" : String.valueOf(e.getMessage()), null, null);
      throw e;
    } finally {
      prevCancel = null;
      prevPhase = "";
      previewBusy = false;
    }
  }

  /** Records an apply as a job: saves its plan so it can be resumed, and mirrors its progress. */
  void jobApplyRec(ApplyJob aj, String kind, String title, List<Move> moves, CleanPlan plan) {
    Jobs jb = jobs();
    // A home apply has no preview job behind it.
    String planFrom = kind.equals("clean_apply") ? cleanPlanJob
      : kind.equals("home_apply") ? null : planJob;
    Jobs.Job rec = jb.start(kind, title,
      Json.obj("total", moves.size() + (plan != null ? plan.leftovers.size() : 0),
        "from", planFrom));
    List<Object> planMoves = new ArrayList<>();
    for (Move m : moves) planMoves.add(Json.obj(
      "from", m.from, "to", m.to, "size", m.size,
      "kind", m.kind, "name", m.name, "singer", m.singer));
    java.util.Map<String, Object> payload = Json.obj("kind", kind, "moves", planMoves);
    if (plan != null) {
      payload.put("undoKind", plan.undoKind);
      // When a plan is given, its top must not be null.
      payload.put("top", plan.top.getPath()); payload.put("sort", plan.sort);
      payload.put("name", plan.name); payload.put("phone", plan.phone);
      payload.put("removeDirs", new ArrayList<>(plan.removeDirs));
      List<Object> lo = new ArrayList<>();
      for (Move m : plan.leftovers) lo.add(Json.obj(
        "from", m.from, "to", m.to, "size", m.size, "files", m.id));
      payload.put("leftovers", lo);
    }
    jb.savePlan(rec, payload);
    aj.rec = rec;
    aj.journal = jb.journalFile(rec);
    watchApply(rec, aj);
  }

  /** Mirror engine progress into the job's record. */
  void watchApply(Jobs.Job rec, ApplyJob aj) {
    rec.cancel = aj.stop;
    rec.prov = new Jobs.Provider() {
      @Override public void tick(Jobs.Job j) {
        int done, total, moved, failed;
        synchronized (aj) {
          done = aj.done; total = aj.total; moved = aj.moved; failed = aj.failed.size();
        }
        if (aj.undoFile != null) jobs().setUndo(j, aj.undoFile.getName());
        j.count = moved;
        if (!aj.finished) {
          // Held at 99 until finished; 100L keeps the product from overflowing int.
          j.pct = total > 0 ? (int) Math.min(99, 100L * done / total) : -1;
          j.line = aj.phase.equals("folders") ? "Tidying empty folders · " + num(moved) + " files moved"
            : aj.phase.equals("leftovers") ? "Leftover folders → " + HOME + "/Leftovers · " + num(aj.leftovers) + " moved"
            : num(moved) + " of " + num(total) + " files moved";
          return;
        }
        boolean stopped = aj.stop.get();
        List<Object> fl;
        synchronized (aj) {
          // At most 50 failures are copied, under the lock that guards the list.
          fl = new ArrayList<>(aj.failed.subList(0, Math.min(50, aj.failed.size())));
        }
        String summary = num(moved) + " files moved"
          + (aj.removed > 0 ? " · " + num(aj.removed) + " empty folders" : "")
          + (aj.leftovers > 0 ? " · " + num(aj.leftovers) + " leftover folders → " + HOME + "/Leftovers" : "")
          + (failed > 0 ? " · " + num(failed) + " skipped" : "")
          + (stopped ? " · stopped" : "");
        jobs().finish(j, stopped ? "cancelled" : "done", summary,
          aj.undoFile == null ? null : aj.undoFile.getName(),
          Json.obj("moved", moved, "total", total, "removed", aj.removed,
            "leftovers", aj.leftovers,
            "failed", fl, "undo", aj.undoFile != null ? aj.undoFile.getName() : null));
      }
    };
  }

  /** Tracks a running extra tool as a job. */
  void jobExtra(String tool) {
    Extra.Job ej = Extra.job;
    if (ej == null || ej.finished) return;
    String t = X_TITLES.get(tool);
    Jobs.Job rec = jobs().start("x:" + tool, t != null ? t : "Tool", Json.obj("tool", tool));
    rec.cancel = ej.cancel;
    rec.prov = new Jobs.Provider() {
      @Override public void tick(Jobs.Job j) {
        if (!ej.finished) {
          long tot = ej.total.get(), d = ej.done.get();
          j.pct = tot > 0 ? (int) Math.min(99, 100 * d / tot) : -1;
          j.line = tot > 0 ? num(d) + " of " + num(tot) : "Working · " + num(d);
          return;
        }
        if (ej.error != null) { jobs().finish(j, "error", ej.error, null, null); return; }
        if (ej.cancel.get()) { jobs().finish(j, "cancelled", "Stopped", null, null); return; }
        // Summarize the result by the first count it holds.
        Object r = ej.result;
        long files = -1;
        if (r instanceof Map) {
          // The first key present wins, in this order; a list gives its size, a number its value.
          for (String k : new String[] {"files", "groups", "items", "list", "done"}) {
            Object v = ((Map<?, ?>) r).get(k);
            if (v instanceof java.util.List) { files = ((java.util.List<?>) v).size(); break; }
            if (v instanceof Number) { files = ((Number) v).longValue(); break; }
          }
        }
        jobs().finish(j, "done", files >= 0 ? num(files) + " found" : "Finished", null,
          r instanceof Map ? Json.obj("tool", ej.tool, "result", r) : null);
      }
    };
  }

  /** Runs one auto sort as a job; the result is stored with the job. */
  Object jobAuto(String trigger) {
    Jobs.Job rec = jobs().start("auto", "Auto mode", Json.obj("reason", trigger));
    rec.line = "Sorting new files";
    try {
      Map<String, Object> res = Tidy.autoRun(this, trigger);
      if (Json.b(res, "busy", false))
        jobs().finish(rec, "cancelled", "Seder was busy, so it waited", null, null);
      else {
        long sorted = Json.l(res, "sorted", 0), dupes = Json.l(res, "dupes", 0);
        jobs().finish(rec, "done", sorted == 0 && dupes == 0 ? "Nothing new to sort"
          : num(sorted) + " sorted" + (dupes > 0 ? " · " + num(dupes) + " doubles to Seder Trash" : ""),
          null, res);
      }
      return res;
    } catch (RuntimeException e) {
      jobs().finish(rec, "error", String.valueOf(e.getMessage()), null, null);
      throw e;
    }
  }

  /** Stop a job for real: set its flag (the work unwinds and logs "Stopped") or mark it closed. */
  Object jobCancel(String id) {
    Jobs.Job j = jobs().find(id);
    if (j == null) return Json.obj("ok", false);
    // A live job with a flag is only signalled and records its own end; otherwise it is closed
    // here.
    if (j.cancel != null && j.live) j.cancel.set(true);
    else if (j.running()) jobs().finish(j, "cancelled", "Stopped", null, null);
    return Json.obj("ok", true);
  }

  /** Brings back, once, any job that was interrupted when Seder closed. */
  public void jobsResume() {
    // This returns before the compareAndSet, so a later call can still resume.
    if (V34.shabbos(dataDir)) return; // Shabbat: leave it alone
    if (!resumed.compareAndSet(false, true)) return;
    List<Jobs.Job> list = jobs().interrupted();
    if (list.isEmpty()) return;
    new Thread(new Runnable() {
      @Override public void run() {
        for (Jobs.Job j : list) {
          try { resumeOne(j); }
          catch (Throwable t) {
            // Only a job still running is marked failed, so one that already recorded its end
            // keeps it.
            if (j.running()) jobs().finish(j, "error",
              "Could not go on: " + t.getMessage(), null, null);
          }
        }
      }
    }, "seder-resume").start();
  }

  void resumeOne(Jobs.Job j) throws Exception {
    // Only move when nothing is moving: wait up to ten minutes for a live job to end.
    for (int i = 0; i < 2400 && (busy() || previewBusy); i++) Thread.sleep(250);
    String kind = j.kind;
    if (kind.equals("dupes")) {
      Map<String, Object> p = j.params;
      scanStart(Json.s(p, "path", "@phone"), Json.b(p, "skipSystem", true),
        Json.l(p, "minSize", 0), Json.b(p, "look", true));
      ScanJob s = job;
      jobs().adopt(j, "Going on after Seder was closed");
      watchDupes(j, s);
      while (j.running() && s.finished == 0 && !s.phase.equals("cancelled")) Thread.sleep(200);
    } else if (kind.equals("clean_scan") || kind.equals("org_scan")) {
      jobs().adopt(j, "Going on after Seder was closed");
      // Passing j reuses the interrupted job instead of starting a new one.
      try { jobPreview(kind, j.title, j.params, j); }
      catch (Exception e) { /* jobPreview logged the failure into the job */ }
    } else if (kind.equals("clean_apply") || kind.equals("org_apply") || kind.equals("home_apply")) {
      resumeApply(j);
    } else {
      jobs().finish(j, "cancelled", "Stopped when Seder was closed. Run it again from the menu.", null, null);
    }
  }

  /** Finish a copy move from its saved plan and journal; nothing is ever done twice. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  void resumeApply(Jobs.Job j) {
    Object plan = jobs().readPlan(j);
    // Without a saved move list nothing is redone; the job is closed as an error.
    if (!(plan instanceof Map) || !(((Map<?, ?>) plan).get("moves") instanceof List)) {
      jobs().finish(j, "error", "Stopped when Seder was closed (nothing was moved twice)", null, null);
      return;
    }
    Map pm = (Map) plan;
    Map<String, String> journal = Jobs.journalDone(jobs().journalFile(j));
    // Rebuild the move plan minus what the journal says already moved.
    List<Move> mvs = new ArrayList<>();
    int total = 0, jumped = 0;
    for (Object o : (List<?>) pm.get("moves")) {
      if (!(o instanceof Map)) continue;
      Map m = (Map) o;
      total++;
      Move v = new Move();
      v.from = Json.s(m, "from", ""); v.to = Json.s(m, "to", "");
      v.size = Json.l(m, "size", 0);
      v.kind = Json.s(m, "kind", "Other");
      v.name = Json.s(m, "name", new File(v.from).getName());
      v.singer = Json.s(m, "singer", "");
      // The journal check must come before the exists check: a moved file's source is gone, and it
      // has to count as moved, not as skipped.
      if (journal.containsKey(v.from)) continue; // already moved before the crash
      if (!new File(v.from).exists()) { jumped++; continue; } // already gone elsewhere
      mvs.add(v);
    }
    ApplyJob aj = new ApplyJob();
    aj.total = total;
    // Done counts journaled and vanished moves together; moved counts only journaled ones, so the
    // bar and the moved count can differ.
    aj.done = journal.size() + jumped;
    aj.moved = journal.size();
    aj.started = System.currentTimeMillis();
    aj.preLog = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    // Seed the undo set from the half-written sheet if one already exists…
    File u = j.undo == null || j.undo.isEmpty() ? null : undoFile(j.undo);
    if (u != null) {
      UndoLog half = readUndo(u);
      aj.preMade = half.made;
      aj.preRemoved = half.dirs;
      // Moves from the undo sheet are marked seen so the journal loop below skips them and none is
      // listed twice.
      for (String[] ml : half.moves) { aj.preLog.add(ml); seen.add(ml[0]); }
    }
    // …then the journal's moves fill in whatever that sheet missed.
    for (Map.Entry<String, String> e : journal.entrySet())
      if (seen.add(e.getKey())) { aj.preLog.add(new String[] { e.getKey(), e.getValue() }); }
    aj.undoFile = u;
    aj.rec = j; aj.journal = jobs().journalFile(j);
    // A failed refresh is ignored.
    try { refreshVolumes(); } catch (Throwable t) { /* go on with the volumes already known */ }
    applyJob = aj;
    jobs().adopt(j, "Going on after Seder was closed · " + num(journal.size()) + " already moved");
    watchApply(j, aj);
    if (j.kind.equals("clean_apply") || j.kind.equals("home_apply")) {
      CleanPlan plan2 = new CleanPlan();
      plan2.undoKind = Json.s(pm, "undoKind", j.kind.equals("home_apply") ? "home" : "clean");
      plan2.top = new File(Json.s(pm, "top", root.getPath()));
      plan2.sort = Json.s(pm, "sort", "smart"); plan2.name = Json.s(pm, "name", "");
      plan2.phone = Json.b(pm, "phone", false);
      plan2.moves = mvs;
      plan2.removeDirs = strList(pm.get("removeDirs"));
      // leftovers: rebuild the same way (journal wins for the ones that finished)
      if (pm.get("leftovers") instanceof List) for (Object o : (List<?>) pm.get("leftovers")) {
        if (!(o instanceof Map)) continue;
        Map m = (Map) o;
        // Total grows by each leftover so it matches the total saved when the job started: moves
        // plus leftovers.
        aj.total++;
        Move v = new Move();
        v.from = Json.s(m, "from", ""); v.to = Json.s(m, "to", "");
        v.size = Json.l(m, "size", 0); v.id = (int) Json.l(m, "files", 0);
        v.kind = "folder"; v.name = new File(v.from).getName();
        // The journal also holds finished leftover folders, which journal.size() counted as moved
        // files; this shifts each one from moved to leftovers.
        if (journal.containsKey(v.from)) { aj.moved--; aj.leftovers++; }
        else if (!new File(v.from).isDirectory()) aj.done++; // already gone elsewhere
        else plan2.leftovers.add(v);
      }
      if (plan2.undoKind.equals("clean")) {
        // The folders this run made are those that held a moved item.
        List<String> made = aj.preMade == null ? new ArrayList<>() : new ArrayList<>(aj.preMade);
        Set<String> mset = new HashSet<>(made);
        String pre = plan2.top.getPath() + File.separator;
        // Walks up from each destination's folder, stopping below top; the trailing separator
        // keeps top itself and siblings like "top2" out. With top /a/b and a move to /a/b/x/y/f,
        // it adds /a/b/x/y and /a/b/x.
        for (String[] ml : aj.preLog)
          for (File p = new File(ml[1]).getParentFile(); p != null && p.getPath().startsWith(pre); p = p.getParentFile())
            if (mset.add(p.getPath())) made.add(p.getPath());
        aj.preMade = made;
      }
      runClean(aj, plan2);
    } else {
      runApply(aj, mvs);
    }
  }

  static String now() {
    // Locale.US keeps month names in English on any phone; a new formatter each call avoids
    // sharing one across threads.
    return new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(new Date());
  }

  File saveUndo(String kind, List<String[]> moves) {
    return saveUndo(kind, moves, null);
  }
}
