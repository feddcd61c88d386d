package bot.tab.seder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scanning, hashing, Seder Trash and the related file operations.
 */
public final class Core {

  /** Number of hashing threads used outside the removable full-hash case. */
  static final int THREADS;

  /** Undo-log kinds that move files into Seder Trash. */
  static final Set<String> TRASH_KINDS;

  /** Parses a singer out of a file name. */
  static final Pattern NAME_SINGER;

  /** An operation the user can act on. Safe to show verbatim. */
  public static final class UserError extends RuntimeException {
    public UserError(String msg) {
      super(msg);
    }
  }

  /** One storage volume. */
  public static final class Vol {
    public final File path;
    public final String name;
    public final String kind;

    public Vol(File p, String n, String k) {
      path = p;
      name = n;
      kind = k;
    }

    public volatile Boolean writable;
  }

  /** Writes through a document provider where plain file access is not allowed. */
  public interface DocWriter {
    /** Delete a directory only when it is empty. */
    default boolean rmdir(File dir) {
      String[] kids = dir.list();
      // A null listing (not a directory, or unreadable) counts as not empty, so nothing is
      // deleted.
      return kids != null && kids.length == 0 && delete(dir);
    }

    OutputStream create(File f) throws IOException;

    boolean delete(File f);

    void mkdirs(File dir) throws IOException;

    void move(File from, File to) throws IOException;
  }

  /** A file as the scan sees it. */
  public static final class FileInfo {
    public final String path;
    public final String name;
    public final String dir;
    public final long size;
    public final long mtime;
    public final String kind;

    FileInfo(File f) {
      path = f.getPath();
      name = f.getName();
      dir = f.getParent();
      size = f.length();
      mtime = f.lastModified();
      kind = Core.kindOf(name);
    }

    Map<String, Object> json() {
      return Json.obj("path", path, "name", name, "dir", dir, "size", size, "mtime", mtime, "kind", kind);
    }
  }

  /** One undo record as read back from disk. */
  static final class UndoLog {
    Map<String, Object> extra;
    String when = "";
    String kind = "organize";
    List<String[]> moves = new ArrayList<String[]>();
    List<String> dirs = new ArrayList<String>();
    List<String> made = new ArrayList<String>();
  }

  volatile ScanJob job;

  volatile List<Vol> vols = new ArrayList<Vol>();

  /**
   * Access-ordered, so get() reorders entries. That is why reads also take the lock. The least
   * recently used entry is dropped past 300000 entries.
   */
  private final Map<String, String> hashCache = new LinkedHashMap<String, String>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> e) {
      return size() > 300000;
    }
  };

  final File root;
  volatile List<File> extraRoots;
  final File dataDir;
  final Platform pf;

  private volatile boolean hashCacheLoaded, hashCacheDirty;

// ---------------------------------------------------------------------------
// Hashing
// ---------------------------------------------------------------------------

  /**
   * Hash all files across a pool of peer threads that share one index into the
   * file list. Each entry is either the hex digest or null when the file could
   * not be read. Results are cached by kind, path, size and mtime.
   */
  String[] hashAll(final ScanJob j, final List<FileInfo> files, final boolean quick,
      final boolean count) throws InterruptedException {
    final String[] hashes = new String[files.size()];
    // Starts at -1 so the first incrementAndGet hands out index 0. Every slot of hashes is written
    // by exactly one thread, and the joins below make those writes visible to the caller.
    final AtomicInteger next = new AtomicInteger(-1);
    final boolean isolate = !quick && !count; // full hash for this run (big-file phase)
    // A full hash on removable storage uses two readers; everything else uses THREADS.
    int readers = isolate && removable(j.root) ? 2 : THREADS;
    final Thread[] pool = new Thread[readers];
    for (int r = 0; r < readers; r++) {
      pool[r] = new Thread(new Runnable() {
        public void run() {
          byte[] buf = new byte[256 * 1024]; // one big buffer per peer thread
          for (;;) {
            int i = next.incrementAndGet();
            if (i >= files.size() || j.cancel.get())
              break;
            FileInfo f = files.get(i);
            // The "q"/"f" prefix keeps quick and full digests of the same file apart. Size and
            // mtime in the key make any edit miss the cache.
            String key = (quick ? "q" : "f") + "\t" + f.path + "\t" + f.size + "\t" + f.mtime;
            String cached = hashCacheGet(key);
            if (cached != null) { // unchanged since last scan — no read
              hashes[i] = cached;
              if (count) j.hashed.incrementAndGet();
              // A cache hit reads no bytes, so the file's whole size is credited to big-file
              // progress here to keep the gauge reaching its total.
              if (isolate) { j.bigDone.addAndGet(f.size); j.bigFilesDone.incrementAndGet(); }
              j.cacheHits.incrementAndGet();
              continue;
            }
            try {
              // The full-hash pass also reports big-file progress; other passes
              // hash quickly or fully without it.
              hashes[i] = isolate ? hashFullTracked(new File(f.path), f.size, buf,
                  j.hashedBytes, j.bigDone)
                  : hashFile(new File(f.path), f.size, quick, buf, j.hashedBytes);
            } catch (Exception e) {
              // The slot stays null, which callers take to mean the file could not be read.
              // Nothing null is ever cached.
              j.errors.incrementAndGet();
            }
            if (hashes[i] != null) hashCachePut(key, hashes[i]);
            if (count) j.hashed.incrementAndGet();
            if (isolate) j.bigFilesDone.incrementAndGet(); // full-hash finished
          }
        }
      });
      pool[r].start();
    }
    for (int r = 0; r < readers; r++)
      pool[r].join();
    hashCacheSave();
    return hashes;
  }

  /** Persisted hash cache file: one "key\thash" line per entry. */
  File hashCacheFile() {
    return dataDir == null ? null : new File(dataDir, "hashcache.txt");
  }

  String hashCacheGet(String key) {
    synchronized (hashCache) {
      if (!hashCacheLoaded) {
        // Set before reading, so a file that fails to load is not retried on every lookup.
        hashCacheLoaded = true;
        File f = hashCacheFile();
        if (f != null && f.isFile()) {
          try {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), "UTF-8"));
            String ln;
            while ((ln = br.readLine()) != null) {
              // The last tab, because the key itself holds tabs. The digest is always what follows
              // it.
              int t = ln.lastIndexOf('\t');
              if (t > 0) hashCache.put(ln.substring(0, t), ln.substring(t + 1));
            }
            br.close();
          } catch (Exception ignored) {
          }
        }
      }
      return hashCache.get(key);
    }
  }

  void hashCachePut(String key, String val) {
    synchronized (hashCache) {
      hashCache.put(key, val);
      hashCacheDirty = true;
    }
  }

  void hashCacheSave() {
    File f = hashCacheFile();
    if (f == null) return;
    synchronized (hashCache) {
      if (!hashCacheDirty) return;
      hashCacheDirty = false;
      try {
        f.getParentFile().mkdirs();
        // Written to a side file and then renamed, so a crash mid-write leaves the previous cache
        // file whole.
        File tmp = new File(f.getPath() + ".tmp");
        Writer w = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(tmp), "UTF-8"));
        for (Map.Entry<String, String> e : hashCache.entrySet())
          w.write(e.getKey() + '\t' + e.getValue() + '\n');
        w.close();
        tmp.renameTo(f);
      } catch (Exception ignored) {
      }
    }
  }

  /** True when the path looks like a REMOVABLE volume (/storage/XXXX, not
   *  /storage/emulated/0, which is the fixed internal partition). */
  static boolean removable(String path) {
    // "/storage/emulated/0" gives false, as does any path outside /storage/.
    return path != null && path.startsWith("/storage/") && !path.startsWith("/storage/emulated");
  }

  /** Full SHA-256 that also counts bytes read toward the scan speed gauge. */
  static String hashFullTracked(File f, long size, byte[] buf, AtomicLong done, AtomicLong phase)
      throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    RandomAccessFile in = new RandomAccessFile(f, "r");
    try {
      int n;
      while ((n = in.read(buf)) >= 0) {
        md.update(buf, 0, n);
        done.addAndGet(n);
        phase.addAndGet(n);
      }
    } finally {
      in.close();
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : md.digest())
      sb.append(String.format("%02x", b));
    return sb.toString();
  }

  static String hashFile(File f, long size, boolean quick, byte[] buf, AtomicLong done) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    RandomAccessFile in = new RandomAccessFile(f, "r");
    try {
      // Only files over 128 KiB get the two 64 KiB windows, so head and tail never overlap. A
      // 1,000,000-byte file hashes bytes 0–65535 and 934464–999999. Equal quick digests do not
      // prove equal content.
      if (quick && size > 128 * 1024) {
        readInto(in, md, 0, 64 * 1024, buf, done);
        readInto(in, md, size - 64 * 1024, 64 * 1024, buf, done);
      } else {
        // Long.MAX_VALUE means read to end of file. readInto stops at EOF.
        readInto(in, md, 0, Long.MAX_VALUE, buf, done);
      }
    } finally {
      in.close();
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : md.digest())
      sb.append(String.format("%02x", b));
    return sb.toString();
  }

  static void readInto(RandomAccessFile in, MessageDigest md, long at, long length, byte[] buf,
      AtomicLong done) throws IOException {
    in.seek(at);
    long left = length;
    while (left > 0) {
      // The int cast is bounded by buf.length.
      int n = in.read(buf, 0, (int) Math.min(buf.length, left));
      if (n < 0)
        break;
      md.update(buf, 0, n);
      left -= n;
      if (done != null)
        done.addAndGet(n);
    }
  }

// ---------------------------------------------------------------------------
// Scan / hashing
// ---------------------------------------------------------------------------

  /** What the UI polls while a scan runs. */
  Object scanStatus() {
    // Read once, because job is volatile and may be replaced while the map is built.
    ScanJob j = job;
    if (j == null)
      return Json.obj("phase", "none");
    Map<String, Object> m = Json.obj(
        "phase", j.phase, "root", j.root, "files", j.files.get(), "bytes", j.bytes.get(),
        "toHash", j.toHash.get(), "hashed", j.hashed.get(), "hashedBytes", j.hashedBytes.get(),
        "errors", j.errors.get(), "started", j.started, "listed", j.listed, "finished",
        j.finished, "now", System.currentTimeMillis(), "wasted", j.wasted,
        "picTotal", j.picTotal.get(), "picDone", j.picDone.get(), "lookGroups", j.lookGroups,
        "bigTotal", j.bigTotal.get(), "bigDone", j.bigDone.get(),
        "bigFiles", j.bigFiles.get(), "bigFilesDone", j.bigFilesDone.get(),
        "cacheHits", j.cacheHits.get());
    if (j.error != null)
      m.put("error", j.error);
    if (j.phase.equals("done"))
      m.put("groups", j.groups);
    return m;
  }

  /** Which of the selected volumes a path lives on. */
  File topOf(File f) {
    String p = f.getPath();
    for (File r : extraRoots)
      if (p.startsWith(r.getPath() + File.separator))
        return r;
    return root;
  }

  /** Create the Seder Trash folder on the volume a file lives on, hidden from
   *  gallery and media apps. */
  File trashDir(File top) {
    File d = trashAt(top);
    File nomedia = new File(d, ".nomedia");
    DocWriter w = writerFor(d);
    try {
      if (w == null) {
        // Only this plain-file branch creates .nomedia. Failures are ignored and d is returned
        // anyway, so a later move into it fails per file.
        d.mkdirs();
        if (!nomedia.exists())
          nomedia.createNewFile();
      } else {
        w.mkdirs(d);
      }
    } catch (IOException ignored) {
    }
    return d;
  }

  /** A snapshot a few seconds after an action, off the request thread; it never
   *  fails the action. */
  void shotsLater() {
    if (!V33.shotsOn(dataDir))
      return;
    final Core me = this;
    new Thread(new Runnable() {
      public void run() {
        // Throwable is caught so a snapshot problem can never reach the action that triggered it.
        try {
          Thread.sleep(3000);
          V33.shotsRun(me, System.currentTimeMillis(), false);
        } catch (Throwable ignored) {
        }
      }
    }, "seder-shots").start();
  }

  /** Move selected files into Seder Trash, logging one undo record per batch. */
  Object recycle(List<String> paths) throws Exception {
    return recycle(paths, "trash");
  }

  Object recycle(List<String> paths, String kind) throws Exception {
    return recycle(paths, kind, null);
  }

  /** Move selected files into Seder Trash, logging one undo record per batch.
   *  {@code extra} rides the undo log. */
  Object recycle(List<String> paths, String kind, Map<String, Object> extra) throws Exception {
    // Unknown kinds and "shrink" are both logged as "trash".
    if (!TRASH_KINDS.contains(kind) || kind.equals("shrink"))
      kind = "trash";
    if (paths.isEmpty())
      throw new UserError("Nothing selected");
    if (busy())
      throw new UserError("Seder is busy. Wait for it to finish.");
    List<String> moved = new ArrayList<String>();
    List<Object> failed = new ArrayList<Object>();
    List<String[]> undo = new ArrayList<String[]>();
    List<String> moved2 = new ArrayList<String>();
    Set<String> used = new HashSet<String>();
    long freed = 0;
    // Volumes are refreshed before the write check and before topOf picks each file's volume.
    refreshVolumes();
    ensureCanWrite(paths);
    Set<String> drives = new LinkedHashSet<String>();
    long driveBytes = 0;
    for (String p : paths) {
      File src = new File(p);
      if (!src.isFile())
        failed.add(Json.obj("path", p, "error", "file is gone"));
      else if (p.contains(File.separator + "Seder Trash" + File.separator))
        failed.add(Json.obj("path", p, "error", "already in Seder Trash"));
      else if (FileMgr.isProtected(p))
        failed.add(Json.obj("path", p, "error", FileMgr.protectedMsg(p)));
      else {
        File top = topOf(src);
        // Keeps the path relative to its volume, so <vol>/Music/a.mp3 lands at
        // <trash>/Music/a.mp3. A file outside its volume prefix falls back to its bare name.
        String rel = src.getPath().startsWith(top.getPath() + File.separator)
            ? src.getPath().substring(top.getPath().length() + 1)
            : src.getName();
        // used stops two files in one batch from being given the same destination.
        File dest = uniquePath(new File(trashDir(top), rel), used);
        // Size is taken before the move, while src still exists.
        long size = src.length();
        try {
          mv(src, dest, null);
          moved.add(p);
          freed += size;
          // Undo pairs are always [original, trash location]. pruneTrashLogs checks index 1.
          undo.add(new String[] { p, dest.getPath() });               // real -> trash
          moved2.add(p);
          // Flat list of both old and new paths for the media rescan.
          moved2.add(dest.getPath());
          String drv = volName(src);
          if (drv != null) {
            drives.add(drv);
            driveBytes += size;
          }
        } catch (Exception e) {
          failed.add(Json.obj("path", p, "error", e.getMessage()));
        }
      }
    }
    File logFile = null;
    // No log is written when nothing moved, and "undo" is then null.
    if (!undo.isEmpty())
      logFile = saveUndo(kind, undo, null, null, null, extra);
    pf.mediaChanged(moved2);
    return Json.obj("recycled", moved, "failed", failed, "freed", freed, "parked", 0,
        "drives", new ArrayList<String>(drives), "driveBytes", driveBytes,
        "undo", logFile == null ? null : logFile.getName());
  }

  /** Every file sitting in Seder Trash. */
  List<File> trashFiles() {
    List<File> out = new ArrayList<File>();
    collectTrash(root, out);
    return out;
  }

  /**
   * .nomedia markers are skipped so they never count as trashed files.
   */
  static void collect(File dir, List<File> out) {
    File[] kids = dir.listFiles();
    if (kids == null)
      return;
    for (File k : kids) {
      if (k.isDirectory())
        collect(k, out);
      else if (k.isFile() && !k.getName().equals(".nomedia"))
        out.add(k);
    }
  }

  /** Totals, plus up to 3000 file paths when asked for, and per-volume totals. */
  Object trashSummary(boolean withFiles) {
    List<File> files = trashFiles();
    List<String> paths = new ArrayList<String>();
    long bytes = 0;
    for (File f : files) {
      bytes += f.length();
      if (withFiles && paths.size() < 3000)
        paths.add(f.getPath());
    }
    Map<String, Object> m = Json.obj("count", files.size(), "bytes", bytes);
    if (withFiles)
      m.put("files", paths);
    // Which volumes hold trash, and how much.
    List<Object> drives = new ArrayList<Object>();
    for (Vol v : vols) {
      List<File> tf = new ArrayList<File>();
      collectTrash(v.path, tf);
      if (tf.isEmpty())
        continue;
      long vb = 0;
      for (File f : tf)
        vb += f.length();
      drives.add(Json.obj("name", v.name, "path", v.path.getPath(),
          "count", tf.size(), "bytes", vb));
    }
    m.put("drives", drives);
    return m;
  }

  /** Permanently delete everything in Seder Trash. */
  Object trashEmpty() {
    if (busy())
      throw new UserError("Seder is busy. Wait for it to finish.");
    List<File> files = trashFiles();
    List<Object> failed = new ArrayList<Object>();
    long freed = 0;
    int removed = 0;
    List<String> emptied = new ArrayList<String>();
    for (File f : files) {
      // Length is read first, because after deletion it is 0.
      long size = f.length();
      if (f.delete()) {
        freed += size;
        removed++;
        emptied.add(f.getPath());
      } else
        failed.add(Json.obj("path", f.getPath(), "error", "could not delete"));
    }
    // Runs after the deletes so that folders left empty can be removed.
    for (File d : trashDirs(root))
      pruneEmpty(d);
    // A trash-kind undo log with every file gone is dead weight.
    pruneTrashLogs();
    pf.mediaChanged(emptied);
    return Json.obj("deleted", removed, "freed", freed, "failed", failed);
  }

  /** Forget trash-kind undo logs whose files are all gone (and shrink a half-gone
   *  one), so Undo never points at files that no longer exist. */
  void pruneTrashLogs() {
    for (File lf : undoLogs()) {
      UndoLog log = readUndo(lf);
      if (!TRASH_KINDS.contains(log.kind))
        continue;
      // Keep only the moves whose trashed file still exists.
      List<String[]> keep = new ArrayList<String[]>();
      for (String[] mv : log.moves)
        if (new File(mv[1]).exists())
          keep.add(mv);
      if (keep.isEmpty())
        lf.renameTo(new File(lf.getPath() + ".done")); // nothing left to undo
      else if (keep.size() < log.moves.size())
        saveUndo(log.kind, keep, lf, log.dirs, log.made, log.extra); // rewrite smaller
    }
  }

  static void pruneEmpty(File dir) {
    File[] kids = dir.listFiles();
    if (kids == null)
      return;
    for (File k : kids) {
      if (k.isDirectory()) {
        // Children first, so a parent holding only empty folders is empty by the time its own
        // delete runs. The top folder itself is never removed.
        pruneEmpty(k);
        k.delete(); // no-op unless it is now empty
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Singer names for folders: the tag artist first, then the filename
  // ---------------------------------------------------------------------------

  static String cleanFolderName(String s) {
    // Reserved path characters and control characters become spaces, then whitespace runs
    // collapse. " ..AC/DC.. " ends as "AC DC".
    s = s.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1f]", " ").trim().replaceAll("\\s+", " ");
    while (s.startsWith(".") || s.endsWith("."))
      s = (s.startsWith(".") ? s.substring(1) : s.substring(0, s.length() - 1)).trim();
    // The cap counts code points and cuts by offset, so a surrogate pair is never split.
    return s.codePointCount(0, s.length()) > 60 ? s.substring(0, s.offsetByCodePoints(0, 60)) : s;
  }

  /** “Singer” for one file: embedded artist tag first, else a parsed
   *  filename, else “Unknown Singer”. */
  public static String singerOf(File f) {
    String a = Id3.artist(f);
    if (a != null && !a.isEmpty()) {
      String c = cleanFolderName(a);
      if (!c.isEmpty()) return c;
    }
    String name = f.getName(), base = name;
    int dot = name.lastIndexOf('.');
    // dot > 0 keeps a name like ".hidden" whole instead of leaving an empty base.
    if (dot > 0) base = name.substring(0, dot);
    Matcher mm = NAME_SINGER.matcher(base);
    if (mm.matches()) {
      String c = cleanFolderName(mm.group(1));
      // An all-digit match is treated as a track number, not a name.
      if (!c.isEmpty() && !c.matches("\\d+")) return c; // reject a bare "1" / "01"
    }
    // Neither the tag nor the filename gave a singer.
    return "Unknown Singer";
  }

  static boolean isUnder(String path, File dir) {
    // The separator is appended so a sibling folder sharing a prefix is not counted as inside dir.
    return path.startsWith(dir.getPath() + File.separator);
  }

}
