package bot.tab.seder;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class Core {
  static final Comparator<String> BY_DEPTH;
  final File dataDir;
  final Platform pf;

  // ---------- Undo logs ----------

  File saveUndo(String kind, List<String[]> moves, File file) {
    return saveUndo(kind, moves, file, null, null);
  }

  File saveUndo(String kind, List<String[]> moves, File file, List<String> dirs, List<String> made) {
    return saveUndo(kind, moves, file, dirs, made, null);
  }

  // Writes the log to [file], or to a new timestamped file under undo/ when it is null.
  File saveUndo(String kind, List<String[]> moves, File file, List<String> dirs, List<String> made,
      Map<String, Object> extra) {
    new File(dataDir, "undo").mkdirs();
    // Only a brand-new log records its targets as trashed; a rewrite from undo() passes its
    // existing file and skips this. Any failure here is ignored.
    if (file == null) {
      List<String> targets = new ArrayList<>();
      for (String[] move : moves) targets.add(move[1]);
      try {
        Prefs.noteTrashed(this, targets);
      } catch (Throwable e) { }
    }
    if (file == null) {
      file = new File(new File(dataDir, "undo"),
          new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US).format(new Date()) + ".json");
    }
    List<Object> rows = new ArrayList<>();
    for (String[] move : moves) {
      rows.add(Json.obj("from", move[0], "to", move[1]));
    }
    try {
      Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      // Null dirs and made are written as empty lists, so readUndo() finds lists; extra may be
      // written as null.
      writer.write(Json.str(Json.obj("when", now(), "kind", kind, "moves", rows, "dirs",
          dirs == null ? new ArrayList<>() : dirs, "made", made == null ? new ArrayList<>() : made,
          "extra", extra)));
      writer.close();
    } catch (IOException e) { }
    return file;
  }

  // The pending undo logs, oldest first.
  List<File> undoLogs() {
    File[] files = new File(dataDir, "undo").listFiles();
    List<File> logs = new ArrayList<>();
    if (files != null) {
      for (File f : files) {
        if (f.getName().endsWith(".json")) logs.add(f);
      }
    }
    // Log names are timestamps in the form yyyyMMdd-HHmmss.SSS, so sorting by name puts them in
    // time order and the last one is the newest.
    Collections.sort(logs);
    return logs;
  }

  @SuppressWarnings("unchecked")
  static UndoLog readUndo(File file) {
    UndoLog log = new UndoLog();
    try {
      byte[] data = new byte[(int) file.length()];
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      in.readFully(data);
      in.close();
      Map map = (Map) Json.parse(new String(data, "UTF-8"));
      log.when = Json.s(map, "when", "");
      log.kind = Json.s(map, "kind", "organize");
      // A missing "moves" list, or any parse error, ends reading early. The caller then gets
      // whatever fields were filled so far, and otherwise the defaults, with kind "organize".
      // readUndo() never throws.
      for (Map row : (List<Map>) map.get("moves")) {
        log.moves.add(new String[]{Json.s(row, "from", ""), Json.s(row, "to", "")});
      }
      if (map.get("dirs") instanceof List) {
        for (Object o : (List) map.get("dirs")) log.dirs.add(String.valueOf(o));
      }
      if (map.get("made") instanceof List) {
        for (Object o : (List) map.get("made")) log.made.add(String.valueOf(o));
      }
      if (map.get("extra") instanceof Map) {
        log.extra = (Map<String, Object>) map.get("extra");
      }
    } catch (Exception e) { }
    return log;
  }

  Object undoSummary() {
    List<File> logs = undoLogs();
    if (logs.isEmpty()) return null;
    UndoLog log = readUndo(logs.get(logs.size() - 1));
    // An "empty" log removed folders rather than moving files, so its size comes from dirs.
    int size = (log.kind.equals("empty") ? log.dirs : log.moves).size();
    int count = log.kind.equals("nomedia") && log.extra != null && log.extra.get("markers") instanceof List
        ? size + ((List) log.extra.get("markers")).size() : size;
    return Json.obj("when", log.when, "count", count, "kind", log.kind, "extra", log.extra);
  }

  // A log by its bare file name; anything that could point outside undo/ is refused.
  File undoFile(String name) {
    File found = null;
    // Separators and ".." are refused, so the name can only resolve to a file directly inside
    // undo/.
    if (name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..")
        && name.endsWith(".json")) {
      File candidate = new File(new File(dataDir, "undo"), name);
      if (candidate.isFile()) found = candidate;
    }
    return found;
  }

  Object undo() {
    return undo("");
  }

  @SuppressWarnings("unchecked")
  Object undo(String name) {
    if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");
    List<File> logs = undoLogs();
    if (logs.isEmpty()) throw new UserError("Nothing to undo");
    // With no name, the newest log is undone. A name that fails undoFile(), for example an already
    // renamed .done log, is reported as already put back.
    File file = logs.get(logs.size() - 1);
    if (name != null && !name.isEmpty()) {
      file = undoFile(name);
      if (file == null) throw new UserError("That was already put back.");
    }
    UndoLog log = readUndo(file);
    refreshVolumes();
    List<String> touched = new ArrayList<>();
    for (String[] move : log.moves) {
      // Write access is checked only for moves whose moved copy still exists; the others will fail
      // in mv and stay in the log.
      if (new File(move[1]).exists()) {
        touched.add(move[0]);
        touched.add(move[1]);
      }
    }
    ensureCanWrite(touched);
    List<Object> failed = new ArrayList<>();
    List<String[]> left = new ArrayList<>();
    List<String> changed = new ArrayList<>();
    // These kinds recorded the folders they removed and made, so undo rebuilds and tidies them.
    boolean restoresFolders = log.kind.equals("clean") || log.kind.equals("auto") || log.kind.equals("empty")
        || log.kind.equals("home");
    List<String> deferred = new ArrayList<>();
    int folders = 0;
    if (restoresFolders) {
      List<String> movedDirs = new ArrayList<>();
      for (String[] move : log.moves) {
        // The trailing separator stops a moved "a/b" from matching a sibling such as "a/bc".
        if (new File(move[1]).isDirectory()) movedDirs.add(move[0] + File.separator);
      }
      List<String> dirs = new ArrayList<>(log.dirs);
      Collections.sort(dirs, BY_DEPTH);
      Collections.reverse(dirs);
      for (String dir : dirs) {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
          boolean insideMoved = false;
          for (String prefix : movedDirs) {
            // Adding the separator to dir as well means a folder equal to a moved folder also
            // counts as inside it.
            if ((dir + File.separator).startsWith(prefix)) insideMoved = true;
          }
          // A folder inside a moved folder comes back with it; recreate it only afterwards if still missing.
          if (insideMoved) {
            deferred.add(dir);
          } else {
            try {
              mkdirsAny(folder);
              folders++;
            } catch (Exception e) {
              failed.add(Json.obj("path", dir, "error", "folder: " + e.getMessage()));
            }
          }
        }
      }
    }
    if (log.kind.equals("editreplace") && log.extra != null) {
      File edited = new File(Json.s(log.extra, "edited", ""));
      boolean anyPresent = false;
      for (String[] move : log.moves) {
        if (new File(move[1]).exists()) anyPresent = true;
      }
      // Move the edited copy to the trash so the original can take its place again.
      if (anyPresent && edited.isFile()) {
        try {
          File top = topOf(edited);
          // The trash keeps the path relative to the top folder. When the file is not under it,
          // only the bare name is kept.
          String rel = edited.getPath().startsWith(top.getPath() + File.separator)
              ? edited.getPath().substring(top.getPath().length() + 1) : edited.getName();
          File dest = uniquePath(new File(trashDir(top), rel), new HashSet<>());
          mv(edited, dest, null);
          changed.add(edited.getPath());
          changed.add(dest.getPath());
        } catch (Exception e) {
          failed.add(Json.obj("path", edited.getPath(), "error", "edited photo: " + e.getMessage()));
        }
      }
    }
    int restored = 0;
    // Moves are undone newest first, so a later move that depended on an earlier one is reversed
    // before it.
    for (int k = log.moves.size() - 1; k >= 0; k--) {
      String[] move = log.moves.get(k);
      try {
        mv(new File(move[1]), new File(move[0]), null);
        restored++;
        changed.add(move[0]);
        changed.add(move[1]);
        // Kinds that restore folders tidy up through log.made below, so only the other kinds prune
        // emptied parents here.
        if (!restoresFolders) removeEmptyParents(new File(move[1]).getParentFile());
      } catch (Exception e) {
        failed.add(Json.obj("path", move[1], "error", e.getMessage()));
        // Inserting at the front while walking backwards keeps the failed moves in their original
        // recorded order.
        left.add(0, move);
      }
    }
    // Runs after the moves, so a folder that came back inside a moved folder is skipped by the
    // isDirectory check.
    for (String dir : deferred) {
      File folder = new File(dir);
      if (folder.isDirectory()) continue;
      try {
        mkdirsAny(folder);
        folders++;
      } catch (Exception e) {
        failed.add(Json.obj("path", dir, "error", "folder: " + e.getMessage()));
      }
    }
    if (restoresFolders) {
      List<String> made = new ArrayList<>(log.made);
      Collections.sort(made, BY_DEPTH);
      for (String dir : made) rmdirIfEmpty(new File(dir));
    }
    if (log.kind.equals("nomedia") && log.extra != null && log.extra.get("markers") instanceof List) {
      for (Object o : (List) log.extra.get("markers")) {
        File marker = new File(String.valueOf(o));
        // Only an empty file named .nomedia is removed, so a marker that has since gained content
        // is left alone. Each removal counts as restored.
        if (marker.isFile() && marker.length() == 0L && marker.getName().equals(".nomedia") && marker.delete()) {
          restored++;
          changed.add(marker.getParent());
        }
      }
    }
    // A fully reversed log is set aside; otherwise it keeps only the moves that failed.
    if (left.isEmpty()) {
      // Renaming to .json.done takes the log out of undoLogs(), which only lists names ending in
      // .json, so it won't be offered or undone again.
      file.renameTo(new File(file.getPath() + ".done"));
    } else {
      // Rewrites the same file, so no new log is created and noteTrashed is not called again;
      // dirs, made and extra are kept as they were.
      saveUndo(log.kind, left, file, log.dirs, log.made, log.extra);
    }
    // Relinks only the moves that were actually reversed, which are all the logged moves except
    // those still left.
    if (log.kind.equals("home")) {
      List<String[]> reversed = new ArrayList<>();
      Set<String> stillMoved = new HashSet<>();
      for (String[] move : left) stillMoved.add(move[1]);
      for (String[] move : log.moves) {
        if (!stillMoved.contains(move[1])) reversed.add(move);
      }
      try {
        SederHome.relink(this, reversed, file, true);
      } catch (Throwable e) { }
    }
    pf.mediaChanged(changed);
    return Json.obj("restored", restored, "failed", failed, "kind", log.kind, "folders", folders,
        "extra", log.extra);
  }

  // Removes up to three emptied folders above a moved file, stopping at a top folder.
  void removeEmptyParents(File dir) {
    // Walks at most three levels up, starting at dir itself.
    for (int level = 0; level < 3 && dir != null; dir = dir.getParentFile(), level++) {
      if (isTop(dir)) return;
      String[] names = dir.list();
      if (names == null) return;
      // A "Seder Trash" folder holding only its .nomedia marker is kept.
      if (names.length == 1 && names[0].equals(".nomedia") && dir.getName().equals("Seder Trash")) return;
      // Stops at the first folder that is not empty or cannot be deleted.
      if (names.length > 0 || !del(dir)) break;
    }
  }

  // ---------- Types ----------

  public interface Platform {
    boolean hasPermission();
    void requestPermission();
    void reveal(String path);
    void quit();
    default List<Vol> volumes() { return null; }
    default DocWriter docWriter(Vol v) { return null; }
    default void grant(Vol v) { }
    default boolean canInstallApps() { return true; }
    default boolean canShrinkVideo() { return false; }
    default void shrinkVideo(File in, File out, int quality, AtomicLong progress, AtomicBoolean cancel)
        throws Exception {
      throw new UserError("This device can't shrink videos.");
    }
    /**
     * Returns -1 by default when the platform does not support this check.
     */
    default long videoCheck(File out) { return -1; }
    void mediaChanged(List<String> paths);
    default void lowChanged(boolean off) { }
    default void weeklyChanged(boolean off) { }
    default void autoChanged(boolean on) { }
    default void installApk(File apk) throws Exception { }
    default List<Map<String, Object>> contactsList() throws Exception {
      throw new UserError("Contacts are only on the phone");
    }
    default int contactsBackup(List<String> names, File folder) throws Exception {
      throw new UserError("Contacts are only on the phone");
    }
    default Map<String, Object> contactsMerge(List<Map<String, Object>> drops,
        File trash, String name) throws Exception {
      throw new UserError("Contacts are only on the phone");
    }
    default Map<String, Object> contactsUndo(File trash) throws Exception {
      throw new UserError("Contacts are only on the phone");
    }
    default void contactsAsk() { }
    default String contactsPerm() { return "none"; }
    default List<Map<String, Object>> appsList() { return new ArrayList<Map<String, Object>>(); }
    default Map<String, Object> kidsState() { return new LinkedHashMap<>(); }
    default void appLockChanged() { }
    default boolean appOpen(String pkg) { return false; }
    default int appVersionCode() { return 0; }
    default String appVersionName() { return ""; }
    default String takePendingUndo() { return null; }
    default void openInstallSettings() { }
    default void kidsChanged(boolean on) { }
    default void kidsSystem(String action) { }
    default String updateUrl() { return "https://updates.example/android/version.json"; }
  }

  public interface DocWriter {
    void mkdirs(File dir) throws IOException;
    void move(File from, File to) throws IOException;
    boolean delete(File f);
    OutputStream create(File f) throws IOException;
    // Deletes the folder only when it is empty.
    default boolean rmdir(File f) {
      String[] l = f.list();
      // A null listing, when the path is not a readable folder, counts as not empty and nothing is
      // deleted.
      return l != null && l.length == 0 && delete(f);
    }
  }

  public static final class Vol {
    public final File path;
    public final String name;
    public final String kind;
    public volatile Boolean writable;
    public Vol(File p, String n, String k) { path = p; name = n; kind = k; }
  }

  public static final class UserError extends RuntimeException {
    public UserError(String m) { super(m); }
  }

  static final class ScanJob {
    volatile String phase = "listing";
    volatile String root = "";
    final AtomicLong files = new AtomicLong();
    final AtomicLong bytes = new AtomicLong();
    final AtomicLong toHash = new AtomicLong();
    final AtomicLong hashed = new AtomicLong();
    final AtomicLong hashedBytes = new AtomicLong();
    final AtomicLong errors = new AtomicLong();
    final AtomicLong picTotal = new AtomicLong();
    final AtomicLong picDone = new AtomicLong();
    final AtomicLong bigTotal = new AtomicLong();
    final AtomicLong bigDone = new AtomicLong();
    final AtomicLong bigFiles = new AtomicLong();
    final AtomicLong bigFilesDone = new AtomicLong();
    final AtomicBoolean cancel = new AtomicBoolean();
    volatile String error = null;
    volatile List<Object> groups;
    volatile int lookGroups;
    volatile long listed;
    volatile long started;
    volatile long finished;
    volatile long wasted;
    final AtomicLong cacheHits = new AtomicLong();
  }

  interface OnFile { void file(FileInfo f); }

  static final class ApplyJob {
    volatile String phase = "moving";
    int total, moved, done, removed, leftovers;
    List<String[]> preLog;
    List<String> preMade;
    List<String> preRemoved;
    volatile boolean copying;
    long copyTotal;
    final AtomicLong copied = new AtomicLong();
    volatile boolean finished;
    final AtomicBoolean stop = new AtomicBoolean();
    final List<Object> failed = new ArrayList<>();
    volatile File journal;
    volatile File undoFile;
    long started;
    volatile Jobs.Job rec;
  }

  public static final class FileInfo {
    public final String path, name, dir, kind;
    public final long size, mtime;
    FileInfo(File f) {
      path = f.getPath();
      name = f.getName();
      dir = f.getParent();
      size = f.length();
      mtime = f.lastModified();
      kind = Core.kindOf(name);
    }
    Map<String, Object> json() {
      return Json.obj("path", path, "name", name, "dir", dir,
          "size", size, "mtime", mtime, "kind", kind);
    }
  }

  // One undo log, as readUndo() hands it to undo().
  static final class UndoLog {
    String when = "";
    String kind = "organize";
    List<String[]> moves = new ArrayList<>();
    List<String> dirs = new ArrayList<>();
    List<String> made = new ArrayList<>();
    Map<String, Object> extra;
  }

  static final class Move {
    String from;
    String to;
    String name, kind, singer;
    long size;
    int id;
  }

  static final class CleanPlan {
    List<Move> moves = new ArrayList<>();
    List<String> removeDirs = new ArrayList<>();
    List<Move> leftovers = new ArrayList<>();
    File top;
    boolean phone;
    String sort;
    String undoKind = "clean";
    String name;
  }

  static final class Node {
    final String name;
    long count;
    long bytes;
    /**
     * Keys are case-insensitive, so "Photos" and "photos" merge into one node, and children are
     * listed in case-insensitive name order.
     */
    final Map<String, Node> kids = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final List<String> samples = new ArrayList<>();
    Node(String n) { name = n; }
    Node kid(String n) {
      Node c = kids.get(n);
      if (c == null) { c = new Node(n); kids.put(n, c); }
      return c;
    }
    Map<String, Object> json(int depth) {
      List<Object> out = new ArrayList<>();
      List<Node> list = new ArrayList<>(kids.values());
      // At depth 4 the children are ordered by category rather than by name.
      if (depth == 4) {
        // The sort is stable, so children in the same category keep their name order.
        Collections.sort(list, new Comparator<Node>() {
          @Override public int compare(Node x, Node y) { return catIndex(x.name) - catIndex(y.name); }
        });
      }
      int more = 0;
      if (depth > 0) for (Node c : list) {
        // At most 40 children are serialised, and the rest are counted in more.
        if (out.size() < 40) out.add(c.json(depth - 1)); else more++;
      }
      return Json.obj("name", name, "count", count, "bytes", bytes, "kids", out,
          "more", depth > 0 ? more : kids.size(), "samples", samples);
    }
  }
}
