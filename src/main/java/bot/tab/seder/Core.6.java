package bot.tab.seder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

public final class Core {

  /** name of the folder sorted files go into. */
  public static volatile String HOME = "Seder";

  static final int THREADS;

  /** extensions whose files are never moved. */
  static final Set<String> NEVER;

  static final String[] CATS;
  static final String[] MONTHS;
  static final String[] SORTS;
  static final Comparator<String> BY_DEPTH;
  static final Set<String> PHONE_SKIP_TOP;
  static final Set<String> PHONE_KEEP;
  static final Set<String> LEFT_NEVER_TOP;
  static final Set<String> PHONE_STD_TOP;

  volatile CleanPlan cleanPlan;
  /* progress of a running preview */
  volatile AtomicBoolean prevCancel;
  final AtomicLong prevDone = new AtomicLong();
  final AtomicLong prevTotal = new AtomicLong();
  volatile String prevPhase = "";
  final File root;

  /** an error whose message is shown to the user as it is. */
  public static final class UserError extends RuntimeException {
    public UserError(String s) { super(s); }
  }

  interface OnFile { void file(FileInfo p0); }

  /** one file found by a walk. */
  public static final class FileInfo {
    public final String path;
    public final String name;
    public final String dir;
    public final long size;
    public final long mtime;
    public final String kind;

    FileInfo(File file) {
      path = file.getPath();
      name = file.getName();
      dir = file.getParent();
      size = file.length();
      mtime = file.lastModified();
      kind = Core.kindOf(name);
    }

    Map<String, Object> json() {
      return Json.obj("path", path, "name", name, "dir", dir, "size", size, "mtime", mtime, "kind", kind);
    }
  }

  /**
   * The field names don't match every use: singer holds a target folder or a fixed label, and for
   * a leftover entry id holds its file count.
   */
  static final class Move { String from, to, kind; long size; String name, singer; int id; }

  /** what a clean preview found: the moves, the folders to remove and the leftovers. */
  static final class CleanPlan {
    String name;
    boolean phone;
    File top;
    String sort;
    String undoKind = "clean";
    List<Move> moves = new ArrayList<>();
    List<String> removeDirs = new ArrayList<>();
    List<Move> leftovers = new ArrayList<>();
  }

  /** the folder a file goes into from its kind and how we're sorting. */
  static String cleanDir0(String kind, String sort, String relPath, String fname, Meta.When when, String singer) {
    // With "none", when and singer are never read, so they may be null. For Pictures and Videos
    // under any other sort, when must be non-null, and cleanPreview reads it for them whenever
    // sort isn't "none".
    if (sort.equals("none")) return kind;
    if (kind.equals("Pictures") || kind.equals("Videos")) {
      String y = "" + when.y;
      // The month is 1-based and indexes MONTHS at m - 1, so it must lie in 1..12. For example, m
      // = 3 gives "03 " followed by MONTHS[2].
      String mo = String.format(Locale.US, "%02d %s", when.m, MONTHS[when.m - 1]);
      String d = String.format(Locale.US, "%02d", when.d);
      switch (sort) {
        case "year": return kind + "/" + y;
        case "month": return kind + "/" + y + "/" + mo;
        case "day": return kind + "/" + y + "/" + mo + "/" + d;
        default: return kind + "/" + subOf(kind, relPath, fname, when.camera) + "/" + y + "/" + mo;
      }
    }
    if (kind.equals("Music")) {
      String artist = (singer == null || singer.isEmpty()) ? "Unknown Singer" : singer;
      return "Music/" + artist;
    }
    if (kind.equals("Documents") && sort.equals("smart")) {
      return "Documents/" + docType(fname);
    }
    return kind;
  }

  /* the file at a slash-separated path under a folder */
  static File under(File top, String dir) {
    File d = top;
    // Empty parts are skipped, so leading, trailing or doubled slashes add no level. "Music//A/"
    // gives top/Music/A, and an empty dir gives top itself.
    for (String part : dir.split("/")) if (!part.isEmpty()) d = new File(d, part);
    return d;
  }

  Object cleanPreview(String topPathIn, String sortIn) throws Exception {
    // An unknown sort falls back to "smart".
    String sort = Arrays.asList(SORTS).contains(sortIn) ? sortIn : "smart";

    if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");

    File top = cleanTop(topPathIn);
    // The top is treated as a phone only when it is the root itself.
    boolean phone = top.equals(root);
    /* on a phone, the top folders that are never sorted are not walked */
    Set<String> skipWalk = new HashSet<>();
    if (phone) {
      File[] tops = top.listFiles();
      if (tops != null) for (File f : tops) {
        if (f.isDirectory() && PHONE_SKIP_TOP.contains(f.getName().toLowerCase(Locale.ROOT))) skipWalk.add(f.getPath());
      }
    }
    /* WhatsApp folders at the top are never walked either */
    File[] tops = top.listFiles();
    if (tops != null) for (File f : tops) {
      String n = f.getName().toLowerCase(Locale.ROOT);
      if (f.isDirectory() && (n.equals("whatsapp") || n.equals("whatsapp business"))) skipWalk.add(f.getPath());
    }
    // Leftovers set aside by an earlier clean are not gathered again.
    skipWalk.add(new File(home(top), "Leftovers").getPath());

    /* walk everything in one pass */
    List<FileInfo> files = new ArrayList<>();
    List<File> dirs = new ArrayList<>();
    long t0 = System.currentTimeMillis();
    Set<String> skip = skipWalk;
    AtomicBoolean cx = prevCancel;
    walk(Collections.singletonList(top), true, cx, counted(f -> files.add(f)), skip, dirs);
    if (cx != null && cx.get()) throw new UserError("Stopped");

    /* read dates and singers on a thread pool, counted in prevDone/prevTotal */
    prevPhase = "dates";
    Map<String, Meta.When> whenOf = new ConcurrentHashMap<>();
    Map<String, String> singerOf = new ConcurrentHashMap<>();
    if (!sort.equals("none")) {
      ExecutorService pool = Executors.newFixedThreadPool(THREADS);
      long total = 0;
      for (FileInfo f : files) {
        if (NEVER.contains(extOf(f.name))) continue;
        if (f.kind.equals("Pictures") || f.kind.equals("Videos")) {
          total++;
          // prevDone counts every task, even one skipped after a stop, so it still reaches the
          // total as the pool drains.
          pool.execute(() -> { if (cx == null || !cx.get()) whenOf.put(f.path, Meta.of(new File(f.path), f.kind)); prevDone.incrementAndGet(); });
        } else if (f.kind.equals("Music")) {
          total++;
          pool.execute(() -> {
            if (cx == null || !cx.get()) {
              String singer = singerOf(new File(f.path));
              // ConcurrentHashMap takes no null values, so a missing singer is stored as "" and
              // later becomes "Unknown Singer".
              singerOf.put(f.path, singer == null ? "" : singer);
            }
            prevDone.incrementAndGet();
          });
        }
      }
      prevTotal.set(total);
      pool.shutdown();
      // If the wait runs out, planning goes on. Dates still missing are read again one file at a
      // time below, and missing singers fall back to "Unknown Singer".
      pool.awaitTermination(30, TimeUnit.MINUTES);
      if (cx != null && cx.get()) throw new UserError("Stopped");
    }

    /* build the plan, one trip over each file */
    prevPhase = "plan";
    CleanPlan plan = new CleanPlan();
    plan.top = top;
    plan.sort = sort;
    plan.phone = phone;
    plan.name = phone ? "Phone / tablet" : volName(top);
    Set<String> taken = new HashSet<>();
    Set<String> movedFrom = new HashSet<>();
    List<String> alreadyHome = new ArrayList<>();
    long toMove = 0;
    int already = 0;
    for (FileInfo f : files) {
      // Files with a NEVER extension stay in place and count toward "stay".
      if (NEVER.contains(extOf(f.name))) { alreadyHome.add(f.path); continue; }
      /* a file leftNever protects stays where it is */
      if (leftNever(new File(f.path))) { alreadyHome.add(f.path); continue; }
      String relPath = rel(top, f.path);
      Meta.When when = whenOf.get(f.path);
      if (when == null && !sort.equals("none") && (f.kind.equals("Pictures") || f.kind.equals("Videos")))
        when = Meta.of(new File(f.path), f.kind);
      String singer = singerOf.get(f.path);
      String goDir = cleanDir(f.kind, sort, relPath, f.name, when, singer);
      File out = new File(under(top, goDir), f.name);
      // A file already at its target, ignoring case, is not moved and only counts toward
      // "already".
      if (out.getPath().equalsIgnoreCase(f.path)) { already++; continue; }
      File unique = uniquePath(out, taken);
      // taken holds lowercased targets, so two files meant for the same name, even one differing
      // only in case, get distinct paths.
      taken.add(unique.getPath().toLowerCase(Locale.ROOT));
      Move mv = new Move();
      mv.from = f.path;
      mv.to = unique.getPath();
      mv.kind = f.kind;
      mv.size = f.size;
      mv.name = f.name;
      // For a sorted move, singer holds the target folder relative to top. The tree below splits
      // it on "/".
      mv.singer = goDir;
      plan.moves.add(mv);
      movedFrom.add(f.path);
      toMove += f.size;
    }

    /* the folders we keep: the tops, the homes, the trash */
    Set<String> keep = new HashSet<>();
    keep.add(top.getPath());
    for (String c : CATS) { keep.add(new File(top, c).getPath()); keep.add(new File(home(top), c).getPath()); }
    keep.add(home(top).getPath());
    keep.add(trashAt(top).getPath());
    /* the folders the moved files land in count as kept too */
    for (Move mv : plan.moves) {
      File d = new File(mv.to).getParentFile();
      while (d != null && !d.equals(top) && keep.add(d.getPath())) d = d.getParentFile();
    }
    Set<String> keepLower = new HashSet<>();
    for (String k : keep) keepLower.add(k.toLowerCase(Locale.ROOT));

    /* the folders a clean empties, in BY_DEPTH order */
    List<String> dirPaths = new ArrayList<>();
    for (File d : dirs) dirPaths.add(d.getPath());
    // A folder counts as emptied only if its child folders were already handled in this loop,
    // through the emptied check below. So this order must put every child before its parent.
    Collections.sort(dirPaths, BY_DEPTH);
    Set<String> emptied = new HashSet<>();
    List<Move> junkMoves = new ArrayList<>();
    for (String full : dirPaths) {
      File d = new File(full);
      if (keepLower.contains(full.toLowerCase(Locale.ROOT))) continue;
      /* a kept phone folder is not a folder we empty */
      if (phone && (PHONE_KEEP.contains(rel(top, full).toLowerCase(Locale.ROOT).replace('\\', '/')))) continue;
      String[] names = d.list();
      if (names == null) continue;
      boolean empties = true;
      List<File> junk = new ArrayList<>();
      for (String nm : names) {
        File kid = new File(d, nm);
        // Files this clean moves out, and subfolders it already empties, don't stop a folder from
        // emptying.
        if (movedFrom.contains(kid.getPath()) || emptied.contains(kid.getPath())) continue;
        // On a phone, any remaining entry keeps the folder. Elsewhere, only junk files may remain,
        // and those go to the trash.
        if (phone || !isJunk(nm) || !kid.isFile()) {
          empties = false;
          break;
        }
        junk.add(kid);
      }
      if (empties) {
        emptied.add(full);
        plan.removeDirs.add(full);
        for (File jf : junk) {
          /* the trash keeps the junk's own path, not a flat file */
          String rel = rel(top, jf.getPath()).replace('\\', '/');
          Move j = new Move();
          j.from = jf.getPath();
          // Junk keeps its path under top inside the trash, e.g. top/a/b/x goes to trash/Clean
          // Start leftovers/a/b/x, so equal names from different folders don't collide.
          j.to = uniquePath(under(trashAt(top), "Clean Start leftovers/" + rel), taken).getPath();
          taken.add(j.to.toLowerCase(Locale.ROOT));
          j.kind = "junk";
          j.size = jf.length();
          j.name = jf.getName();
          j.singer = "Seder Trash/Clean Start leftovers";
          junkMoves.add(j);
        }
      }
    }

    /* bring the scattered other files together under new folders */
    /* the top-level folders that files are moved out of */
    Set<String> liveUnder = new HashSet<>();
    for (String m : movedFrom) {
      String r = rel(top, m).replace('\\', '/');
      int i = r.indexOf('/');
      // Only the first segment counts. Files lying directly in top (i == 0 or -1) add no folder.
      if (i > 0) liveUnder.add(r.substring(0, i).toLowerCase(Locale.ROOT));
    }
    File[] tls = top.listFiles();
    if (tls != null) {
      // Sorting makes the order of the leftover entries the same from run to run.
      Arrays.sort(tls);
      for (File d : tls) {
        if (!d.isDirectory()) continue;
        String nm = d.getName();
        String nml = nm.toLowerCase(Locale.ROOT);
        if (nml.startsWith(".") || nml.startsWith("$") || LEFT_NEVER_TOP.contains(nml)
            || nml.equals(HOME.toLowerCase(Locale.ROOT)) || isSystemDir(d)) continue;
        if (keepLower.contains(d.getPath().toLowerCase(Locale.ROOT))) continue;
        if (emptied.contains(d.getPath())) continue;
        if (skipWalk.contains(d.getPath())) continue;
        if (phone && (PHONE_STD_TOP.contains(nml) || PHONE_SKIP_TOP.contains(nml) || PHONE_KEEP.contains(nml))) continue;
        // On a phone, only top folders that something was moved out of are gathered as leftovers.
        if (phone && !liveUnder.contains(nml)) continue;
        if (leftNever(d)) continue;
        leftPlan(top, d, emptied, movedFrom, taken, plan.leftovers, 0);
      }
    }
    Collections.sort(plan.moves, new Comparator<Move>() {
      public int compare(Move a, Move b) { return a.to.compareToIgnoreCase(b.to); }
    });
    // Junk moves go after the sort, so they stay at the end. The "moves" count subtracts them.
    plan.moves.addAll(junkMoves);
    cleanPlan = plan;

    /* per-category counts and a tree of the target folders */
    Map<String, long[]> catCount = new LinkedHashMap<>();
    for (String c : CATS) catCount.put(c, new long[2]);
    Node root = new Node("");
    for (Move mv : plan.moves) {
      if (mv.kind.equals("junk")) continue;
      // Every non-junk kind must be one of CATS, or this lookup returns null.
      long[] cc = catCount.get(mv.kind);
      cc[0]++;
      cc[1] += mv.size;
      root.count++;
      root.bytes += mv.size;
      Node cur = root;
      for (String part : mv.singer.split("/")) {
        cur = cur.kid(part);
        cur.count++;
        cur.bytes += mv.size;
      }
      if (cur.samples.size() < 3) cur.samples.add(mv.name);
    }
    List<Map<String, Object>> cats = new ArrayList<>();
    for (Map.Entry<String, long[]> e : catCount.entrySet())
      cats.add(Json.obj("name", e.getKey(), "count", e.getValue()[0], "bytes", e.getValue()[1]));

    /* a sample of the moves and of the folders removed */
    List<Map<String, Object>> sample = new ArrayList<>();
    long shown = 0;
    // This spreads up to 40 samples over the list. For example, 1000 moves gives a step of 25, so
    // indices 0, 25 … 975 are shown. Junk moves at the end can appear.
    int step = Math.max(1, plan.moves.size() / 40);
    for (int i = 0; i < plan.moves.size() && shown < 40; i += step) {
      Move mv = plan.moves.get(i);
      sample.add(Json.obj("from", rel(top, mv.from), "to", rel(top, mv.to)));
      shown++;
    }
    List<String> removals = new ArrayList<>();
    // The list is walked from its end, so the last folders in BY_DEPTH order show first, up to 30.
    for (int i = plan.removeDirs.size() - 1; i >= 0 && removals.size() < 30; i--)
      removals.add(rel(top, plan.removeDirs.get(i)));

    /* the files we left alone, and the leftovers we set aside, with the space they take */
    List<String> staySamples = new ArrayList<>();
    for (int i = 0; i < alreadyHome.size() && i < 10; i++) staySamples.add(rel(top, alreadyHome.get(i)));
    long openTotal = 0, openBytes = 0;
    List<Map<String, Object>> openSample = new ArrayList<>();
    // id is the number of files in the leftover entry, and size is their bytes.
    for (Move o : plan.leftovers) { openTotal += o.id; openBytes += o.size;
      if (openSample.size() < 30) openSample.add(Json.obj("from", rel(top, o.from), "to", rel(top, o.to), "files", o.id)); }

    return Json.obj(
        "leftovers", plan.leftovers.size(), "leftoverFiles", openTotal, "leftoverBytes", openBytes,
        "leftoverSample", openSample, "leftoverDir", HOME + "/Leftovers",
        "top", top.getPath(), "name", plan.name, "phone", phone, "sort", sort,
        "files", files.size(), "moves", plan.moves.size() - junkMoves.size(), "bytes", toMove,
        "already", already, "stay", alreadyHome.size(), "staySample", staySamples,
        "junk", junkMoves.size(),
        "cats", cats, "tree", root.json(4).get("kids"),
        "removeCount", plan.removeDirs.size(), "removeSample", removals, "sample", sample,
        "ms", System.currentTimeMillis() - t0);
  }

  static String n(File file) {
    return file.getName();
  }

  /* -------------------------------------------------- clean storage (applying a preview) -------------------------------------------------- */

  /** the state of a running clean apply. */
  static final class ApplyJob {
    volatile Jobs.Job rec;
    volatile boolean copying;
    volatile File journal;
    volatile boolean finished;
    volatile File undoFile;
    int total, done, moved, removed, leftovers;
    long copyTotal;
    final java.util.concurrent.atomic.AtomicLong copied = new java.util.concurrent.atomic.AtomicLong();
    final List<Object> failed = new ArrayList<>();
    final java.util.concurrent.atomic.AtomicBoolean stop = new java.util.concurrent.atomic.AtomicBoolean();
    volatile String phase = "moving";
    long started;
    List<String[]> preLog;
    List<String> preMade, preRemoved;
  }

  volatile ApplyJob applyJob;

  /** carry out the plan cleanPreview built, on its own thread. */
  Object cleanApply() {
    CleanPlan cp = cleanPlan;
    // A plan holding only folders to remove is refused, so the preview must find moves or
    // leftovers.
    if (cp == null || (cp.moves.isEmpty() && cp.leftovers.isEmpty())) throw new UserError("Nothing to move. Make the preview again.");
    if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");
    refreshVolumes();
    /* every path the clean touches must be writable before it starts */
    List<String> all = new ArrayList<>();
    for (Move mv : cp.moves) { all.add(mv.from); all.add(mv.to); }
    for (Move mv : cp.leftovers) { all.add(mv.from); all.add(mv.to); }
    all.addAll(cp.removeDirs);
    // Every path is checked before a job exists, so a failure here leaves no job behind.
    ensureCanWrite(all);
    ApplyJob job = new ApplyJob();
    job.total = cp.moves.size() + cp.leftovers.size();
    job.started = System.currentTimeMillis();
    // applyJob is set before the thread starts, so progress calls can already find it.
    applyJob = job;
    // The apply keeps this plan even if a new preview replaces cleanPlan meanwhile.
    final CleanPlan plan = cp;
    jobApplyRec(job, "clean_apply", "Clean Start", cp.moves, cp);
    new Thread(() -> runClean(job, plan), "seder-clean").start();
    return Json.obj("ok", true);
  }

}
