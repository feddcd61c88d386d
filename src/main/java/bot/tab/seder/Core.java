/*
 * Runs a storage-tidying engine behind a string request router: handle() parses a JSON body,
 * route() sends the action to helper classes by path prefix or to this class's scan, preview,
 * apply, trash and undo code, and every reply is turned back into JSON, with UserError messages
 * passed through as they are. Long work runs on background threads whose progress sits in ScanJob
 * and ApplyJob objects; the UI polls them, and Jobs records mirror them through Provider ticks.
 * Each apply writes an intent and a journal entry around every move and checkpoints an undo log,
 * so jobsResume() can finish an interrupted run and undo() can reverse it. busy() is checked
 * before most changing calls, and writes to drives that plain file calls cannot change go through
 * a platform DocWriter chosen by writerFor().
 */
package bot.tab.seder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The engine core. Device chores go through the {@link Platform} adapter. */
public final class Core {

  /** An error whose message is shown to the user as is. */
  public static final class UserError extends RuntimeException {
    /**
     * handle() returns this message as the reply's "error" text unchanged, while any other
     * Throwable is shown with a "Something went wrong: " prefix, so code throws UserError only for
     * text the user can act on.
     */
    public UserError(String s) { super(s); }
  }

  /** State of one running apply (move) job. */
  static final class ApplyJob {
    /**
     * Bytes of the moves whose source and target lie on different tops (compared with topOf), set
     * once at the start of runApply; orgStatus reports it next to copied so the UI can show copy
     * progress.
     */
    long copyTotal;
    /**
     * True while the move in hand crosses from one top to another and is therefore a byte copy
     * rather than a rename; runApply and runClean reset it when they end.
     */
    volatile boolean copying;
    /**
     * Counts every processed move, whether it succeeded or failed. It is changed and read only
     * while holding the job's monitor, the same lock that guards moved, removed, leftovers and
     * failed.
     */
    int done;
    volatile boolean finished;
    /**
     * Journal file from Jobs.journalFile. Jobs.intent is written before each move and Jobs.journal
     * after it, and resumeApply reads the finished entries back so no move is done twice.
     */
    volatile File journal;
    int leftovers;
    int moved;
    /**
     * Seeded only by resumeApply: the moves already made before a restart, taken from the
     * half-written undo log and the journal, so the resumed run's undo file still covers them.
     */
    List<String[]> preLog;
    /**
     * Folders made by the interrupted run, carried into runClean's made list on resume so undo can
     * still remove them.
     */
    List<String> preMade;
    /**
     * Folders removed by the interrupted run, carried into runClean's removed list on resume so
     * undo can recreate them.
     */
    List<String> preRemoved;
    volatile Jobs.Job rec;
    int removed;
    long started;
    int total;
    /**
     * The undo log written so far, or null before the first checkpoint. Later saves pass it back
     * to saveUndo so they overwrite the same file instead of starting a new log.
     */
    volatile File undoFile;
    /**
     * "moving" at first; runClean switches it to "folders" and then "leftovers", and watchApply
     * picks its progress line by this value.
     */
    volatile String phase = "moving";
    final AtomicLong copied = new AtomicLong();
    final List<Object> failed = new ArrayList<>();
    /**
     * Shared as the job record's cancel flag. Loops check it only before starting the next move,
     * so the file in hand always finishes and its result is logged.
     */
    final AtomicBoolean stop = new AtomicBoolean();
  }

  /** One planned file move. */
  static final class Move {
    String from;
    /**
     * Row number (from 1) in an Organize preview, which orgApply matches against the ids the UI
     * sends back; for a leftover-folder move it holds the folder's file count instead.
     */
    int id;
    String kind;
    String name;
    /**
     * The music artist in an Organize plan; in a clean plan it holds the slash-separated target
     * folder (goDir), which cleanPreview splits to build its folder tree, and in a leftover move
     * the new path relative to the top.
     */
    String singer;
    long size;
    String to;
  }

  /** A planned clean-up of one folder tree. */
  static final class CleanPlan {
    String name;
    boolean phone;
    String sort;
    File top;
    /**
     * "clean" for Clean Start; "home" makes runClean call SederHome.relink and SederHome.cleanup
     * at the end, and both kinds make undo() recreate removed folders and tidy made ones.
     */
    String undoKind = "clean";
    List<Move> moves = new ArrayList<>();
    /**
     * Folders that should be empty once the moves are done, in BY_DEPTH order (deepest first), so
     * a child is removed before its parent is tried.
     */
    List<String> removeDirs = new ArrayList<>();
    /**
     * Whole-folder moves under home/Leftovers, run after the folder removals; each is checkpointed
     * in the undo log as soon as it finishes.
     */
    List<Move> leftovers = new ArrayList<>();
  }

  static final int EDGE = 65536;
  /** The folder Seder owns on each drive. */
  public static volatile String HOME = "Seder";
  public static final String TRASH = "Seder Trash";
  /** Home path for a volume root. */
  public static File home(File r) { return new File(r, HOME); }
  /**
   * The trash under the owned home folder on a volume; trashDirs adds a second one at the volume
   * root, and trash counts include both.
   */
  public static File trashAt(File r) { return new File(home(r), TRASH); }
  /** Every folder used as trash on a volume: the one under home, then one at the volume root. */
  public static List<File> trashDirs(File r) {
    List<File> d = new ArrayList<>();
    d.add(trashAt(r));
    d.add(new File(r, TRASH));
    return d;
  }
  /** Append every item across every trash folder on a volume. */
  public static void collectTrash(File r, List<File> into) {
    // collect recurses into each folder, skips .nomedia markers and returns quietly for a folder
    // that is missing or cannot be listed.
    for (File td : trashDirs(r)) collect(td, into);
  }
  /**
   * Sentinel path meaning the standard phone folders rather than one directory; rootsOf, list,
   * orgPreview and cleanTop each treat it specially.
   */
  public static final String PHONE = "@phone";
  public static final String DUPES = "Seder Duplicates";
  /**
   * Subfolder of the trash that receives junk files from folders Clean Start empties, with their
   * relative paths kept.
   */
  static final String LEFTOVERS = "Clean Start leftovers";
  /**
   * Subfolder of the home folder that receives leftover folders; cleanPreview never walks it, so
   * earlier leftovers are not sorted again.
   */
  static final String LEFT_DIR = "Leftovers";
  /** Every engine alive, so one can tell whether another is busy. */
  static final Set<Core> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

  final File root;
  /**
   * Replaced together with vols by refreshVolumes; topOf, isTop and whatsapp() read it, and the
   * constructor turns a null argument into an empty list.
   */
  volatile List<File> extraRoots;
  final File dataDir;
  final Platform pf;
  /** The still hasher. */
  final Pic pics;
  /** Decoder injected by the platform. */
  public volatile Pic.Decoder picDecoder;

  /** A storage drive we can manage. */
  public static final class Vol {
    public final File path;
    public final String name;
    public final String kind;
    /** When set, overrides the write probe. */
    public volatile Boolean writable;
    public Vol(File path, String name, String kind) { this.path = path; this.name = name; this.kind = kind; }
  }
  /** Plugged-in storages beyond the root. */
  volatile List<Vol> vols = new ArrayList<>();
  /**
   * Probe results keyed by volume path. A false result sticks until grant() removes the entry to
   * force a fresh probe.
   */
  final Map<String, Boolean> writableCache = new ConcurrentHashMap<>();
  /** LRU cache of file hashes, capped at 300,000 entries. */
  private final Map<String, String> hashCache =
      new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
          return size() > 300_000;
        }
      };
  /**
   * Set by hashCachePut and cleared by hashCacheSave, so a scan that only hit the cache does not
   * rewrite the file.
   */
  private volatile boolean hashCacheDirty;
  /**
   * Makes hashCacheGet load the file only on its first call; it is set before reading, so a failed
   * read is not retried.
   */
  private volatile boolean hashCacheLoaded;

  /**
   * The current or last duplicate scan; scanStatus reports it, and watchDupes swaps it briefly to
   * build a finished scan's summary.
   */
  volatile ScanJob job;
  /**
   * The cancel flag of the running preview, or null when none runs; jobPreview sets and clears it,
   * and the preview walks read it once.
   */
  volatile AtomicBoolean previewCancel;
  /**
   * Set and tested under this engine's lock in jobPreview, so only one Organize or Clean Start
   * preview runs at a time; jobDupes and resumeOne also respect it.
   */
  volatile boolean previewBusy;
  /**
   * previewFiles counts files walked (through counted), previewDone and previewTotal count date
   * and singer reads; jobPreview's Provider turns them into a percentage.
   */
  final AtomicLong previewFiles = new AtomicLong(), previewDone = new AtomicLong(), previewTotal = new AtomicLong();
  volatile String previewPhase = "";
  volatile ApplyJob applyJob;
  /**
   * Job id of the Clean Start preview whose plan is stashed; /api/clean/apply refuses a non-empty
   * "job" that differs, so a list from an older preview cannot be applied.
   */
  volatile String cleanPlanJob = "";
  /**
   * Job id of the Organize preview whose plan is stashed, checked the same way by
   * /api/organize/apply.
   */
  volatile String planJob = "";
  /**
   * Makes jobsResume do its work only once per engine, however often the job list is fetched.
   */
  final AtomicBoolean resumed = new AtomicBoolean();
  volatile CleanPlan cleanPlan;
  /**
   * The last Organize plan, replaced whole by orgPreview and emptied when runApply ends, so the
   * same ids cannot be applied twice.
   */
  volatile List<Move> plan = new ArrayList<>();
  volatile Jobs jobsReg;
  volatile Updater updater;

  /** Standard phone folders: path, title, description. */
  static final String[][] STD = {
    {"DCIM", "Camera", "Photos and videos from the camera"},
    {"Pictures", "Pictures", "Screenshots and saved pictures"},
    {"Download", "Downloads", "Files you downloaded"},
    {"Music", "Music", "Songs"},
    {"Movies", "Movies", "Videos"},
    {"Documents", "Documents", "PDFs and documents"},
    {"Android/media/com.whatsapp/WhatsApp/Media", "WhatsApp", "Photos, videos and voice notes from chats"},
    {"WhatsApp/Media", "WhatsApp", "Photos, videos and voice notes from chats"},
    {"Telegram", "Telegram", "Files from Telegram"},
    {"Bluetooth", "Bluetooth", "Files received by Bluetooth"},
  };

  /**
   * Media roots under each storage root, in the newer location under Android/media and the older
   * top-level one; whatsapp() walks each real folder once by canonical path.
   */
  static final String[][] WA_ROOTS = {
    {"Android/media/com.whatsapp/WhatsApp/Media", "WhatsApp"},
    {"WhatsApp/Media", "WhatsApp"},
    {"Android/media/com.whatsapp.w4b/WhatsApp Business/Media", "WhatsApp Business"},
    {"WhatsApp Business/Media", "WhatsApp Business"},
  };

  /**
   * Screenshot folders relative to root; screenshots() walks each real folder once, since some of
   * these names can lead to the same place.
   */
  static final String[] SHOT_DIRS = {"DCIM/Screenshots", "Pictures/Screenshots", "Pictures/Screenshot",
    "DCIM/Screenshot", "Screenshots"};
  /**
   * dlCat sends files with these extensions to an "Apps" subfolder instead of their kind folder.
   */
  static final Set<String> APP_EXT = new HashSet<>(
    Arrays.asList("apk", "xapk", "apks", "apkm", "exe", "msi"));
  /**
   * Downloads with these extensions are treated as unfinished and are left out of
   * downloadsPreview.
   */
  static final Set<String> PARTIAL_EXT = new HashSet<>(
    Arrays.asList("crdownload", "part", "partial", "tmp", "download", "pending"));
  static final String[] DL_FOLDERS = {"Pictures", "Videos", "Music", "Documents", "Apps", "Other"};

  /** File extension → category folder. */
  static final Map<String, String> EXT = new HashMap<>();
  static {
    // Each extension maps to its category; kindOf returns "Other" for anything not listed. For
    // example "photo.JPG" gives "jpg" from extOf, which maps to Pictures, while "ts" maps to
    // Videos.
    String[][] byCat = {
      {"Pictures", "jpg jpeg png gif bmp webp heic heif tif tiff raw cr2 nef arw dng svg ico psd jfif"},
      {"Videos", "mp4 mov avi mkv wmv flv webm m4v 3gp 3gpp mpg mpeg ts mts m2ts vob"},
      {"Music", "mp3 m4a wav flac aac ogg oga opus wma aiff aif amr mid midi"},
      {"Documents", "pdf doc docx xls xlsx csv ppt pptx txt rtf odt ods odp pages numbers key epub md html htm xps one pub vcf"},
    };
    for (String[] cat : byCat)
      for (String e : cat[1].split(" ")) EXT.put(e, cat[0]);
  }
  /** Extensions that are never moved. */
  static final Set<String> NEVER = new HashSet<>(Arrays.asList(
    "exe dll sys msi bat cmd com lnk ini inf cfg dat db tmp log jar ps1 vbs reg url cab ocx drv bin nomedia thumbnails json xml db-journal db-wal db-shm"
      .split(" ")));
  /**
   * Matched lower-cased by isSystemDir, which limits "android" and "lost.dir" to the top of a
   * storage.
   */
  static final Set<String> SYS_DIRS = new HashSet<>(Arrays.asList("android", "lost.dir", "$recycle.bin",
    "system volume information", "node_modules", ".git", "cache", ".thumbnails"));
  static final Set<String> SYS_FILES = new HashSet<>(Arrays.asList("thumbs.db", "desktop.ini", ".ds_store", ".nomedia"));
  /**
   * Twice the processor count, held between 4 and 8: 1 or 2 cores give 4, 3 cores give 6, and 4 or
   * more give 8.
   */
  static final int THREADS = Math.max(4, Math.min(8, Runtime.getRuntime().availableProcessors() * 2));
  /**
   * Undo kinds whose moves went into the trash; pruneTrashLogs shrinks only these logs, and
   * recycle() turns any other kind, and "shrink", into "trash".
   */
  static final Set<String> TRASH_KINDS = new HashSet<>(
    Arrays.asList("trash", "blur", "similar", "olddl", "wa", "shrink", "editreplace", "screens"));
  /**
   * The order here sets catIndex, which sorts Organize plans and the clean tree; "Other" is last.
   */
  static final String[] CATS = {"Pictures", "Videos", "Music", "Documents", "Other"};
  /** "Singer - Title" file names, with an optional track number in front. */
  static final Pattern NAME_SINGER =
    Pattern.compile("^\\s*(?:\\d{1,3}\\s*[-._)]\\s*)?(.+?)\\s+[-\u2013\u2014]\\s+.+$");
  /**
   * cleanSubDir indexes this by month minus one, so month 3 becomes "03 March".
   */
  static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August",
    "September", "October", "November", "December"};
  /**
   * cleanPreview accepts only these sort modes and falls back to "smart" for anything else.
   */
  static final String[] SORTS = {"none", "year", "month", "day", "smart"};
  /** Deepest paths first, so children come before their parents. */
  static final Comparator<String> BY_DEPTH = (a, b) -> {
    // depthOf counts both slash kinds; equal depths fall back to reverse string order. For example
    // "a/b/c" (depth 2) sorts before "a/b" (depth 1).
    int da = depthOf(a), db = depthOf(b);
    if (da != db) return db - da;
    return b.compareTo(a);
  };
  /**
   * Top-level phone folders cleanPreview does not walk and never plans as leftovers.
   */
  static final Set<String> PHONE_SKIP_TOP = new HashSet<>(Arrays.asList("whatsapp", "whatsapp business",
    "ringtones", "notifications", "alarms"));
  /**
   * Lower-cased paths relative to the phone top that Clean Start neither empties nor moves out as
   * leftover folders.
   */
  static final Set<String> PHONE_KEEP = new HashSet<>(Arrays.asList("dcim", "dcim/camera", "dcim/screenshots",
    "dcim/screen recordings", "pictures", "pictures/screenshots", "movies", "music", "download",
    "documents", "podcasts", "audiobooks", "recordings", "bluetooth", "ringtones", "notifications",
    "alarms"));
  /**
   * Top-level folder names that are never offered as leftovers on any storage, including the owned
   * home, trash and duplicate folders.
   */
  static final Set<String> LEFT_NEVER_TOP = new HashSet<>(Arrays.asList("android", "lost.dir",
    "system volume information", "$recycle.bin", "recycler", "recycled", "found.000", "dcim", "private",
    "avchd", "misc", "mp_root", "whatsapp", "whatsapp business", "seder", "seder trash", "seder duplicates",
    "seder backup"));
  /**
   * Standard top-level phone folders that are never treated as leftovers, even when files move out
   * of them.
   */
  static final Set<String> PHONE_STD_TOP = new HashSet<>(Arrays.asList("download", "downloads", "dcim",
    "pictures", "music", "movies", "documents", "alarms", "ringtones", "notifications", "podcasts",
    "audiobooks", "recordings", "bluetooth", "screenshots", "sounds", "call", "videos"));
  /**
   * Matched against lower-cased names: a camera prefix, an optional "_" or "-", then a digit, as
   * in "img_2041.jpg"; or eight digits, a separator and six digits, as in "12345678_123456.jpg".
   */
  static final Pattern CAM_NAME = Pattern.compile(
    "^(img|pxl|dsc|dscn|dscf|dji|mvimg|pano|burst|vid|mvi|gopr|photo|video)[_-]?\\d.*|^\\d{8}[_-]\\d{6}.*");
  /**
   * Matched against lower-cased names, for example "img-12345678-wa0001.jpg"; subOf files such
   * pictures and videos in their own folder.
   */
  static final Pattern WA_NAME = Pattern.compile("^(img|vid|aud|ptt|stk|doc)-\\d{8}-wa\\d+.*");
  /**
   * Read from a system property, default 0; slow() sleeps this many milliseconds per walked file
   * or move, and 0 means no pause.
   */
  static volatile long SLOW_MS = Long.getLong("seder.slowWalk", 0L);
  /** Extra tool kind → title. */
  static final Map<String, String> X_TITLES = new HashMap<>();
  static {
    // Kind and title alternate; the loop below stops while i + 1 is still in range, so an odd last
    // entry would be dropped.
    String[] pairs = {"blur", "Blurry photos", "similar", "Similar photos", "olddl", "Old downloads", "wa",
      "WhatsApp media", "videos", "Big videos", "shrink", "Shrink videos", "backup", "Backup", "rename",
      "Rename photos", "hide", "Hide a folder"};
    for (int i = 0; i + 1 < pairs.length; i += 2) X_TITLES.put(pairs[i], pairs[i + 1]);
  }

  /**
   * Extra roots start as "SD card" volumes until refreshVolumes replaces them with the platform's
   * list; the engine also registers itself in LIVE so other engines see its work.
   */
  public Core(File root, List<File> extraRoots, File dataDir, Platform pf) {
    this.root = root;
    this.extraRoots = extraRoots == null ? new ArrayList<>() : extraRoots;
    this.dataDir = dataDir;
    this.pf = pf;
    this.pics = new Pic(new File(dataDir, "pichash.tsv"));
    // The undo folder must exist before any saveUndo or undoLogs call.
    new File(dataDir, "undo").mkdirs();
    List<Vol> nv = new ArrayList<>();
    for (File r : this.extraRoots) nv.add(new Vol(r, "SD card", "sd"));
    vols = nv;
    synchronized (LIVE) { LIVE.add(this); }
  }

  /** Is another engine's scan or apply running? */
  boolean otherBusy() {
    synchronized (LIVE) {
      for (Core c : LIVE) if (c != this && c.busyCore()) return true;
      return false;
    }
  }

  /** The engine's one Updater, made on first use. */
  Updater upd() {
    // Double-checked creation: the volatile read skips locking once the Updater exists, and the
    // second check under the lock keeps two callers from each making one.
    Updater u = updater;
    if (u == null) synchronized (this) {
      if (updater == null) updater = new Updater(dataDir, pf.updateUrl());
      u = updater;
    }
    return u;
  }
  /**
   * Clears old downloads first, ignoring any failure there; a null check result is reported as ok
   * false rather than thrown.
   */
  Map<String, Object> updateCheck() {
    Updater u = upd();
    int cur = pf.appVersionCode();
    try { u.cleanOld(cur); } catch (Throwable sweep) { /* best effort */ }
    Updater.Info info = u.check();
    if (info == null)
      return Json.obj("ok", false, "current", pf.appVersionName(), "available", false);
    boolean av = Updater.isNewer(info, cur);
    return Json.obj("ok", true,
      "current", pf.appVersionName(),
      "available", av,
      "version", info.name, "notes", info.notes, "size", info.size,
      "canInstall", pf.canInstallApps(),
      // The download phase only matters when there is something newer.
      "phase", av ? u.phase : "idle");
  }
  Map<String, Object> updateStatus() {
    Map<String, Object> m = upd().status();
    m.put("canInstall", pf.canInstallApps());
    return m;
  }
  /** Open the installer for the downloaded APK, after checking it once more. */
  Map<String, Object> updateInstall() throws Exception {
    // Checks in order that a download is ready, that it is newer than the running code, and that
    // the app may install; missing permission returns needsAllow so the UI can send the user to
    // settings instead of showing an error. A file failing verification is deleted and the Updater
    // is set to phase "error".
    Updater u = upd();
    Updater.Info info = u.latest;
    if (info == null || !"ready".equals(u.phase))
      throw new UserError("The update is not downloaded yet. Tap Update now.");
    if (!Updater.isNewer(info, pf.appVersionCode()))
      throw new UserError("You already have the newest version.");
    if (!pf.canInstallApps())
      return Json.obj("needsAllow", true);
    File apk = u.apkFile(info);
    if (!Updater.verify(apk, info)) {
      apk.delete();
      u.phase = "error"; u.error = "The download was damaged, so Seder did not install it. Tap Try again.";
      throw new UserError(u.error);
    }
    pf.installApk(apk);
    return Json.obj("ok", true);
  }

  /** Re-read the drive list from the platform. */
  public synchronized void refreshVolumes() {
    // A null list means the platform could not enumerate: keep what we have.
    List<Vol> found = pf.volumes();
    if (found == null) return;
    // Skip broken entries and the root, and drop a drive reported twice.
    List<Vol> lv = new ArrayList<>();
    List<File> lh = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (Vol v : found) {
      if (v == null || v.path == null) continue;
      // A path is compared as a string, so the same drive reported twice under one path is kept
      // once; non-directories and the root itself are skipped.
      if (!v.path.isDirectory() || v.path.equals(root) || !seen.add(v.path.getPath())) continue;
      lv.add(v);
      lh.add(v.path);
    }
    // Both lists are replaced whole, so a reader sees either the old pair of lists or the new one,
    // never a half-built list.
    vols = lv;
    extraRoots = lh;
  }

  /** The drive a path sits on, or null for the phone. */
  Vol volOf(File p) {
    // The prefix test adds a separator, so a volume at "/storage/AB" does not claim
    // "/storage/ABC/x"; paths on the phone storage give null.
    String ps = p.getPath();
    for (Vol v : vols)
      if (ps.equals(v.path.getPath()) || ps.startsWith(v.path.getPath() + File.separator))
        return v;
    return null;
  }

  /** Can plain file calls write to the drive? Probed once with a temp file, then cached. */
  boolean writable(Vol v) {
    // An explicit writable flag wins, then the cache, then a live probe: a uniquely named empty
    // file is made and deleted, and both steps must succeed. An exception counts as not writable,
    // and the answer is cached either way.
    if (v.writable != null) return v.writable;
    Boolean c = writableCache.get(v.path.getPath());
    if (c != null) return c;
    File probe = new File(v.path, ".seder-write-test-" + System.nanoTime());
    boolean ok = false;
    try { ok = probe.createNewFile(); } catch (Exception ignored) {}
    if (ok) ok = probe.delete();
    writableCache.put(v.path.getPath(), ok);
    return ok;
  }

  /** The doc writer for {@code p}'s drive, or null when plain file calls work.
   *  Throws {@link UserError} when the drive still needs a grant. */
  DocWriter writerFor(File p) {
    // Phone paths and writable drives need no writer. A drive that fails the probe and for which
    // the platform gives no writer throws the grant message, so callers stop before changing
    // anything.
    Vol v = volOf(p);
    if (v == null || writable(v)) return null;
    DocWriter w = pf.docWriter(v);
    if (w == null) throw new UserError(needGrant(v));
    return w;
  }

  /**
   * The message names the drive so the user knows which Allow button to press.
   */
  static String needGrant(Vol v) {
    return "Seder needs your OK to change files on \u201c" + v.name + "\u201d. Tap Allow on the drive, then try again.";
  }

  /** Fail fast, before a long run, when any listed file sits on a drive that needs a grant. */
  void ensureCanWrite(Collection<String> paths) {
    // One check per volume is enough, so seen skips repeats; paths on the phone storage give no
    // volume and are skipped.
    Set<Vol> seen = new HashSet<>();
    for (String s : paths) {
      Vol v = volOf(new File(s));
      if (v == null || !seen.add(v)) continue;
      writerFor(v.path);
    }
  }

  /** The name of the drive a file sits on, or null for the phone. */
  String volName(File p) {
    Vol v = volOf(p);
    return v == null ? null : v.name;
  }

  /** Drives for the picker, with live free and total space, write state and trash size. */
  Object volumes() {
    // The phone entry is always writable and needs no grant; each drive entry also walks both
    // trash folders, so this call costs more with a full trash.
    refreshVolumes();
    ArrayList<Map<String, Object>> out = new ArrayList<>();
    out.add(Json.obj("name", "Phone / tablet", "path", PHONE, "kind", "phone",
        "free", root.getUsableSpace(), "total", root.getTotalSpace(), "writable", true, "needsGrant", false));
    for (Vol v : vols) {
      boolean w = writable(v);
      // A grant is needed only when the probe fails and the platform offers no writer either.
      boolean needsGrant = !w && (pf.docWriter(v) == null);
      ArrayList<File> trash = new ArrayList<>(); collectTrash(v.path, trash);
      long trashBytes = 0; for (File r : trash) trashBytes += r.length();
      out.add(Json.obj("name", v.name, "path", v.path.getPath(), "kind", v.kind,
          "free", v.path.getUsableSpace(), "total", v.path.getTotalSpace(),
          "writable", w, "needsGrant", needsGrant,
          "trashCount", trash.size(), "trashBytes", trashBytes));
    }
    return out;
  }

  /** Ask the platform for write access to a drive, unless it is already there. */
  Object grant(String path) {
    // The cached probe is dropped so a drive made writable since the last probe is seen; the
    // platform is asked only when neither plain calls nor a writer work.
    refreshVolumes();
    Vol v = volOf(new File(path));
    if (v == null) throw new UserError("That drive is not plugged in any more");
    // Re-probe live.
    writableCache.remove(v.path.getPath());
    if (writable(v) || pf.docWriter(v) != null)
      return Json.obj("ok", true, "already", true);
    pf.grant(v);
    return Json.obj("ok", true);
  }

  /** Move src to dst, going through a doc writer where a drive needs one and
   *  counting copied bytes in {@code bytes} when not null. */
  void mv(File src, File dst, AtomicLong bytes) throws IOException {
    // With no writer on either side, moveFile renames or copies with plain calls. On one drive
    // with a writer the writer moves the file directly; otherwise the bytes are streamed, checked
    // and the source deleted. Both existence checks run before any folder is made.
    DocWriter srcW = writerFor(src);
    DocWriter dstW = writerFor(dst);
    if (dstW == null && srcW == null) { moveFile(src, dst, bytes); return; }
    if (dst.exists()) throw new IOException("a file with that name is already there");
    if (!src.exists()) throw new IOException("file is gone");
    File p = dst.getParentFile();
    if (dstW != null) dstW.mkdirs(p);
    else if (p != null && !p.isDirectory() && !p.mkdirs())
      throw new IOException("could not make folder " + p.getName());
    // The volumes are compared as objects, which works because volOf returns entries of the same
    // vols list.
    if (srcW != null && volOf(src) == volOf(dst)) { srcW.move(src, dst); return; }
    // Otherwise copy, check the length, then delete the original.
    long len = src.length(), mtime = src.lastModified();
    InputStream in = new FileInputStream(src);
    OutputStream out;
    try { out = (dstW != null) ? dstW.create(dst) : new FileOutputStream(dst); }
    catch (IOException e) { in.close(); throw e; }
    long done = 0;
    try {
      // A 1 MiB buffer; each chunk is added to bytes as it is written, so progress moves during
      // long copies.
      byte[] buf = new byte[1 << 20];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n); done += n;
        if (bytes != null) bytes.addAndGet(n);
      }
    } catch (IOException e) {
      // A failed read or write takes the partial copy away, so a retry finds the name free.
      out.close();
      if (dstW != null) dstW.delete(dst); else dst.delete();
      throw e;
    } finally { in.close(); out.close(); }
    // Both the count of bytes read and the destination's size on disk must equal the source
    // length, otherwise the copy is removed and the original kept.
    if (done != len || dst.length() != len) {
      if (dstW != null) dstW.delete(dst); else dst.delete();
      throw new IOException("copy was incomplete");
    }
    if (dstW == null) dst.setLastModified(mtime);
    // The original goes only after the copy has passed both checks; if it cannot be deleted, the
    // file exists in both places and an error is raised.
    boolean gone = (srcW != null) ? srcW.delete(src) : src.delete();
    if (!gone) throw new IOException("copied, but the original could not be removed");
  }

  /** Delete a file, through the doc writer where needed. False when the drive still needs a grant. */
  boolean del(File f) {
    // A drive still needing a grant gives false here instead of throwing, so callers such as
    // removeEmptyParents just stop.
    DocWriter w;
    try { w = writerFor(f); } catch (UserError e) { return false; }
    return (w != null) ? w.delete(f) : f.delete();
  }

  /** Writes to a drive that plain file calls cannot change. */
  public interface DocWriter {
    OutputStream create(File dst) throws IOException;
    void mkdirs(File dir) throws IOException;
    boolean delete(File f);
    /** Delete a folder only when it is empty. */
    default boolean rmdir(File d) {
      String[] kids = d.list();
      return kids != null && kids.length == 0 && delete(d);
    }
    void move(File src, File dst) throws IOException;
  }

    /**
     * A body that is not a JSON object becomes an empty map, and every failure is caught, so a
     * caller always gets a JSON string back.
     */
    public String handle(String action, String body) {
		try {
			Object b = Json.parse(body);
			Map<String, Object> a = b instanceof Map ? (Map<String, Object>) b : new LinkedHashMap<>();
			return Json.str(route(action, a));
		} catch (UserError e) {
			return Json.str(Json.obj("error", e.getMessage()));
		} catch (Throwable e) {
			return Json.str(Json.obj("error", "Something went wrong: " + e));
		}
	}

    /**
     * The prefix checks run in order and only the first match counts, so "/api/v33/enhance/" must
     * stay before the broader "/api/v33/" or enhance requests would go to the wrong handler;
     * failures in Account.seen are swallowed.
     */
    Object route(String action, Map<String, Object> a) throws Exception {
        V34.guard(this, action);
        try {
            Account.seen(this, action, a);
        } catch (Throwable t) {
			// best effort; never blocks the request
		}
		if (action.startsWith("/api/f/")) return FileMgr.route(this, action, a);
		if (action.startsWith("/api/m/")) return Music.route(this, action, a);
		if (action.startsWith("/api/t/")) return Tools.route(this, action, a);
		if (action.startsWith("/api/cp/")) return CollagePro.route(this, action, a);
		if (action.startsWith("/api/acct/")) return Account.route(this, action, a);
		if (action.startsWith("/api/home/")) return SederHome.route(this, action, a);
		if (action.startsWith("/api/v33/enhance/")) return Enhance.route(this, action, a);
		if (action.startsWith("/api/v34/")) return V34.route(this, action, a);
		if (action.startsWith("/api/v33/")) return V33.route(this, action, a);

        switch (action) {
            case "/api/ping":
                // The periodic ping also refreshes the drive list and returns the latest undo
                // summary and trash totals, so the UI keeps them current.
                refreshVolumes();
                if (!V34.shabbos(dataDir)) {
                    // on Shabbos the autodelete sweep and the screenshot offer are skipped
                    try {
                        Prefs.autoEmpty(this, System.currentTimeMillis(), false);
                    } catch (Throwable ignore) { /* best effort */ }
                    shotsLater();
                }
                return Json.obj("home", root.getPath(), "perm", pf.hasPermission(),
                        "undo", undoSummary(), "trash", trashSummary(false));

            case "/api/perm":    pf.requestPermission(); return Json.obj("ok", true);
            case "/api/reveal":  pf.reveal(Json.s(a, "path", "")); return Json.obj("ok", true);
            case "/api/volumes": return volumes();
            case "/api/places":  return places();
            case "/api/list":    return list(Json.s(a, "path", root.getPath()));
            case "/api/volume/grant": return grant(Json.s(a, "path", ""));

            case "/api/plan/info":    return Tier.info(dataDir);
            case "/api/plan/redeem":  return Tier.redeem(dataDir, Json.s(a, "code", ""));
            case "/api/plan/preview": return Tier.setPreview(dataDir, Json.b(a, "on", false));

            case "/api/prefs/get": return Prefs.get(this);
            case "/api/prefs/set": return Prefs.set(this, a);

            case "/api/trash/info":
                // metadata only — the list needs a pin when one is set
                Map<String, Object> info = (Map<String, Object>) trashSummary(true);
                if (Prefs.hasPin(dataDir)) {
                    info.remove("files");
                    info.put("pin", true);
                    try { Prefs.checkPin(this, Json.s(a, "pin", "")); info = (Map<String, Object>) trashSummary(true); info.put("pin", true); }
                    catch (UserError e) { info.put("locked", true); }
                }
                return info;
            case "/api/trash/list":  return Prefs.trashList(this, Json.s(a, "pin", ""));
            case "/api/trash/empty": Prefs.checkPin(this, Json.s(a, "pin", "")); return trashEmpty();
            case "/api/trash/autoempty": return Prefs.autoEmpty(this, System.currentTimeMillis(), true);
            case "/api/pin/set":   return Prefs.pinSet(this, Json.s(a, "pin", ""), Json.s(a, "old", ""));
            case "/api/pin/check": Prefs.checkPin(this, Json.s(a, "pin", "")); return Json.obj("ok", true);
            case "/api/pin/clear": return Prefs.pinClear(this, Json.s(a, "pin", ""));

            // FileMgr.changed() is called after an undo because undo moves files behind the file
            // manager's back.
            case "/api/undo": Object uo = undo(Json.s(a, "id", "")); FileMgr.changed(); return uo;

            case "/api/recycle":
                return recycle(strList(a.get("paths")), Json.s(a, "kind", "trash"));

            /* ----- Clean Start ----- */
            case "/api/clean/preview":
                return jobPreview("clean_scan", "Clean Start", Json.obj(
                        "source", Json.s(a, "source", PHONE),
                        "sort", Json.s(a, "sort", "smart")), null);
            case "/api/clean/apply":
                // An empty job id is accepted; only a different id is treated as a stale list.
                String cleanJob = Json.s(a, "job", "");
                if (!cleanJob.isEmpty() && !cleanJob.equals(cleanPlanJob))
                    throw new UserError("This list is from an earlier scan. Tap Clean Start again for a fresh list.");
                return cleanApply();

            /* ----- Organize ----- */
            case "/api/organize/preview":
                return jobPreview("org_scan", "Organize", Json.obj(
                        "source", Json.s(a, "source", PHONE),
                        "dest", Json.s(a, "dest", ""),
                        "subfolders", Json.b(a, "subfolders", true),
                        "skipSystem", Json.b(a, "skipSystem", true)), null);
            case "/api/organize/status":
                return orgStatus();
            case "/api/organize/apply":
                String orgJob = Json.s(a, "job", "");
                if (!orgJob.isEmpty() && !orgJob.equals(planJob))
                    throw new UserError("This list is from an earlier scan. Tap Organize again for a fresh list.");
                return orgApply(a.get("ids"));

            /* ----- Jobs (the live queue) ----- */
            case "/api/jobs/list":
                // jobsResume runs on the first list request, so interrupted jobs restart as soon
                // as the UI looks at the queue.
                jobsResume();
                return jobs().list();
            case "/api/jobs/get":
                return jobs().get(Json.s(a, "id", ""));
            case "/api/jobs/cancel":
                return jobCancel(Json.s(a, "id", ""));

            /* ----- Tidy-up family ----- */
            case "/api/space": return Tidy.space(this, Json.s(a, "source", PHONE));
            case "/api/big":   return Tidy.big(this, Json.s(a, "source", PHONE),
                    Json.l(a, "min", 25 * 1024 * 1024), (int) Json.l(a, "limit", 200));
            case "/api/empty/preview": return Tidy.emptyPreview(this, Json.s(a, "source", PHONE));
            case "/api/empty/apply":   return Tidy.emptyApply(this);
            case "/api/auto/get":  return Tidy.autoGet(this);
            case "/api/auto/set":  return Tidy.autoSet(this, Json.b(a, "on", false));
            case "/api/auto/pending": {
                String pid = pf.takePendingUndo();
                return pid == null ? Json.obj("id", null) : Tidy.autoInfo(this, pid);
            }
            case "/api/auto/run":  return jobAuto(Json.s(a, "reason", "manual"));
            case "/api/auto/info": return Tidy.autoInfo(this, Json.s(a, "id", ""));

            /* ----- Scan (duplicates) ----- */
            case "/api/scan/start":
                return jobDupes(a);
            case "/api/scan/cancel":
                { ScanJob running = job; if (running != null) running.cancel.set(true); return Json.obj("ok", true); }
            case "/api/scan/status":
                return scanStatus();

            case "/api/quit":
                pf.quit();
                return Json.obj("ok", true);
            
            /* ----- Updater ----- */
            case "/api/update/check":    return updateCheck();
            case "/api/update/status":   return updateStatus();
            case "/api/update/allow":    pf.openInstallSettings(); return Json.obj("ok", true);
            case "/api/update/download": upd().download(upd().latest); return updateStatus();
            case "/api/update/install":  return updateInstall();
            
            /* ----- Extra tools ----- */
            case "/api/x/start":  { Object xs = Extra.start(this, Json.s(a, "tool", ""), a); jobExtra(Json.s(a, "tool", "")); return xs; }
            case "/api/x/cancel": return Extra.cancel();
            case "/api/x/status": return Extra.status();

            /* ----- Downloads, screenshots, WhatsApp ----- */
            case "/api/v12/downloads/preview": return downloadsPreview();
            case "/api/v12/downloads/apply":   return downloadsApply(strList(a.get("paths")));
            case "/api/v12/screens":           return screenshots(Json.l(a, "days", 30));
            case "/api/v12/whatsapp":          return whatsapp();
            
            /* ----- Storage tools ----- */
            case "/api/v32/vol/usage":    return StorageTools.usage(this, Json.s(a, "path", PHONE));
            case "/api/v32/sort/preview": return StorageTools.sortPreview(this, Json.s(a, "source", PHONE),
                    Json.s(a, "mode", "month"), a.get("rules") instanceof List ? (List<?>) a.get("rules") : new ArrayList<>());
            case "/api/v32/sort/apply":   return StorageTools.sortApply(this, (int) Json.l(a, "count", -1));
            case "/api/v32/backup/plan":  return StorageTools.backupPlan(this, Json.s(a, "dest", ""), a.get("what"));
            case "/api/v32/backup/start": return StorageTools.backupStart(this, Json.s(a, "dest", ""), a.get("what"));
            case "/api/v32/backup/status":return StorageTools.backupStatus();
            case "/api/v32/backup/cancel":return StorageTools.backupCancel();
            case "/api/v32/junk":         return StorageTools.junk(this, Json.s(a, "source", PHONE));
            case "/api/v32/eject/prep":   return StorageTools.ejectPrep(this, Json.s(a, "path", ""));

			default: throw new UserError("Unknown request " + action);
        }
    }
    
	/** Category of a WhatsApp file from its containing folder name. */
    static String waCat(String folder) {
        // The first match wins, so a folder named with both "video" and "image" counts as "video",
        // and "Voice Notes" gives "voice".
        String f = folder.toLowerCase(Locale.ROOT);
        if (f.contains("video")) return "video";
        if (f.contains("voice")) return "voice";
        if (f.contains("image")) return "images";
        if (f.contains("document")) return "docs";
        if (f.contains("audio")) return "audio";
        if (f.contains("gif")) return "gifs";
        if (f.contains("sticker")) return "stickers";
        return "other";
    }

    /** Every non-hidden file below a folder, at most 8 levels deep and until
     * the list holds cap files. */
    static void walkAll(File folder, int depth, List<File> out, int cap) {
        // Depth starts at 0, so nine levels are read at most. The cap is checked only when a
        // folder is entered, so one large folder can take the list somewhat above cap.
        if (depth > 8 || out.size() >= cap) return;
        File[] kids = folder.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.getName().startsWith(".")) continue;
            if (k.isDirectory()) walkAll(k, depth + 1, out, cap);
            else if (k.isFile()) out.add(k);
        }
    }

    /** Media WhatsApp stores on every storage root, grouped by category. A
     * file whose content matches another one is flagged as a duplicate; the
     * oldest copy is never flagged. */
    Object whatsapp() throws Exception {
        // Files come from the media roots under root and every extra root; duplicates are found by
        // size first and then by content hash within each size.
        List<Object> items = new ArrayList<>();
        Map<String, long[]> cats = new LinkedHashMap<>();
        List<String> roots = new ArrayList<>();
        List<File> top = new ArrayList<>();
        top.add(root); top.addAll(extraRoots);
        Set<String> seen = new HashSet<>();
        List<File[]> files = new ArrayList<File[]>(); // {file, containing folder}
        for (File base : top)
            for (String[] wa : WA_ROOTS) {
                File r = new File(base, wa[0]);
                if (!r.isDirectory()) continue;
                String canon; try { canon = r.getCanonicalPath(); } catch (IOException e) { canon = r.getPath(); }
                if (!seen.add(canon)) continue;
                roots.add(r.getPath());
                File[] dirs = r.listFiles();
                if (dirs == null) continue;
                for (File d : dirs) {
                    // Only subfolders of a media root are walked, each being one category; loose
                    // files directly in the root are not listed.
                    if (!d.isDirectory() || d.getName().startsWith(".")) continue;
                    List<File> fs = new ArrayList<>(); walkAll(d, 0, fs, 200000);
                    for (File f : fs) files.add(new File[] { f, d });
                }
            }
        // checksum dupes: only size-collisions get hashed
        Map<Long, List<File>> bySize = new HashMap<>();
        // Empty files are left out of the duplicate check, since every empty file would match
        // every other.
        for (File[] fd : files) { long s = fd[0].length(); if (s > 0) { List<File> l = bySize.get(s); if (l == null) bySize.put(s, l = new ArrayList<>()); l.add(fd[0]); } }
        Set<String> dupes = new HashSet<>();
        byte[] buf = new byte[1 << 16];
        for (Map.Entry<Long, List<File>> e : bySize.entrySet()) {
            if (e.getValue().size() < 2) continue;
            Map<String, List<File>> byHash = new HashMap<>();
            for (File f : e.getValue()) try {
                // The quick hash reads only the first and last 64 KiB of files above 128 KiB, so
                // large files are marked duplicate when those parts and the size match; a file
                // that cannot be read just stays out of the groups.
                String hash = hashFile(f, e.getKey(), true, buf, null);
                List<File> l = byHash.get(hash);
                if (l == null) byHash.put(hash, l = new ArrayList<>());
                l.add(f);
            } catch (Exception ignore) {}
            for (List<File> same : byHash.values()) {
                if (same.size() < 2) continue;
                // Oldest first by modification time; every later copy is marked, and index 0 is
                // never marked.
                Collections.sort(same, new Comparator<File>() {
                    @Override
                    public int compare(File x, File y) { return Long.compare(x.lastModified(), y.lastModified()); }
                });
                for (int i = 1; i < same.size(); i++) dupes.add(same.get(i).getPath());  // oldest copy stays
            }
        }
        for (File[] fd : files) {
            File f = fd[0];
            String cat = waCat(fd[1].getName());
            long size = f.length();
            long[] c = cats.get(cat); if (c == null) cats.put(cat, c = new long[2]);
            c[0]++; c[1] += size;
            // A file counts as sent when a "Sent" folder appears anywhere in its path (case as
            // written) or its parent is named "sent" in any case.
            boolean sent = f.getPath().contains(File.separator + "Sent" + File.separator)
                    || f.getParentFile().getName().equalsIgnoreCase("Sent");
            items.add(Json.obj("path", f.getPath(), "name", f.getName(), "size", size,
                    "mtime", f.lastModified(), "cat", cat, "dup", dupes.contains(f.getPath()), "sent", sent));
        }
        Map<String, Object> catsOut = new LinkedHashMap<>();
        for (Map.Entry<String, long[]> e : cats.entrySet())
            catsOut.put(e.getKey(), Json.obj("n", e.getValue()[0], "bytes", e.getValue()[1]));
        return Json.obj("items", items, "cats", catsOut, "roots", roots);
    }

    /** Pictures and videos in the known screenshot folders (each real folder
     * once); those at least the given number of days old are listed. */
    Object screenshots(long days) {
        // Files newer than the cutoff are counted but not listed. With days 30, cutoff is now
        // minus 30 × Prefs.DAY; a negative days value is treated as 0.
        long now = System.currentTimeMillis(), cutoff = now - Math.max(0, days) * Prefs.DAY;
        List<Object> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<String> dirs = new ArrayList<>();
        long total = 0, totalBytes = 0;
        for (String rel : SHOT_DIRS) {
            File d = new File(root, rel);
            if (!d.isDirectory()) continue;
            String canon; try { canon = d.getCanonicalPath(); } catch (IOException x) { canon = d.getPath(); }
            if (!seen.add(canon)) continue;
            dirs.add(d.getPath());
            List<File> fs = new ArrayList<>(); walkAll(d, 0, fs, 100000);
            for (File f : fs) {
                String kind = kindOf(f.getName());
                if (!kind.equals("Pictures") && !kind.equals("Videos")) continue;
                // total counts every picture and video found, while bytes adds only the listed
                // older ones.
                total++;
                if (f.lastModified() > cutoff) continue;
                totalBytes += f.length();
                items.add(Json.obj("path", f.getPath(), "name", f.getName(), "size", f.length(),
                        "mtime", f.lastModified(), "cat", kind.equals("Videos") ? "video" : "image"));
            }
        }
        return Json.obj("items", items, "total", total, "bytes", totalBytes, "dirs", dirs);
    }

    /** Download subfolder for a file: installers go to Apps, the rest by kind. */
    static String dlCat(String name) { String ext = extOf(name); return APP_EXT.contains(ext) ? "Apps" : kindOf(name); }

    /** Loose files in Download/ with the subfolder each would move to. Hidden,
     * unfinished, system and files changed in the last 2 minutes are left out. */
    Object downloadsPreview() {
        // Only direct children of Download are looked at. reserved holds the lower-cased targets
        // already planned, so two files with one name get different targets such as "a.pdf" and "a
        // (2).pdf".
        File dl = new File(root, "Download");
        List<Object> items = new ArrayList<>();
        if (!dl.isDirectory()) return Json.obj("items", items, "dir", dl.getPath(), "missing", true);
        File[] kids = dl.listFiles();
        long now = System.currentTimeMillis();
        Set<String> reserved = new HashSet<>();
        if (kids != null) for (File f : kids) {
            String name = f.getName();
            if (!f.isFile() || name.startsWith(".")) continue;
            if (PARTIAL_EXT.contains(extOf(name))) continue;
            if (SYS_FILES.contains(name.toLowerCase(Locale.ROOT))) continue;
            // Files changed in the last 2 minutes may still be being written.
            if (now - f.lastModified() < Tidy.MIN_AGE_MS) continue;
            String cat = dlCat(name);
            File to = uniquePath(new File(new File(dl, cat), name), reserved);
            reserved.add(to.getPath().toLowerCase(Locale.ROOT));
            items.add(Json.obj("path", f.getPath(), "name", name, "size", f.length(),
                    "mtime", f.lastModified(), "cat", cat, "to", to.getPath()));
        }
        return Json.obj("items", items, "dir", dl.getPath());
    }

    /**
     * The targets are worked out again rather than taken from the preview, so a file that appeared
     * since then is not overwritten. Only loose files directly in Download are accepted, and
     * moveFile is used with plain file calls.
     */
    Object downloadsApply(List<String> paths) {
        if (paths.isEmpty()) throw new UserError("Nothing selected");
        if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");
        File dl = new File(root, "Download");
        List<String> moved = new ArrayList<String>(), touched = new ArrayList<String>();
        List<String[]> uplan = new ArrayList<String[]>();
        List<Object> failed = new ArrayList<>();
        Set<String> reserved = new HashSet<>();
        for (String path : paths) {
            File src = new File(path);
            if (!src.isFile() || !dl.equals(src.getParentFile())) { failed.add(Json.obj("path", path, "error", "not a loose file in Download")); continue; }
            File to = uniquePath(new File(new File(dl, dlCat(src.getName())), src.getName()), reserved);
            reserved.add(to.getPath().toLowerCase(Locale.ROOT));
            // Each pair is from then to, as undo() expects; touched gets both paths so the
            // platform rescans the old and the new place.
            try { moveFile(src, to, null); moved.add(path); uplan.add(new String[] {path, to.getPath()}); touched.add(path); touched.add(to.getPath()); }
            catch (Exception e) { failed.add(Json.obj("path", path, "error", e.getMessage())); }
        }
        if (!uplan.isEmpty()) saveUndo("downloads", uplan);
        pf.mediaChanged(touched);
        return Json.obj("moved", moved.size(), "failed", failed);
    }

    /* =================================================================
     *  Shared helpers
     * ================================================================= */

    /** A JSON array of strings from a request ("paths" / "ids"). */
    static List<String> strList(Object v) {
        // Items that are null are dropped and every other item is turned into a string; any value
        // that is not a list gives an empty list.
        List<String> out = new ArrayList<>();
        if (v instanceof List) for (Object x : (List<?>) v) if (x != null) out.add(x.toString());
        return out;
    }

    public static final class FileInfo {
        public final String path;
        public final String name;
        public final String dir;
        public final long size;
        public final long mtime;
        public final String kind;

        /**
         * Snapshots the file once, so later walks and sorts do not touch the disk again;
         * File.length and lastModified give 0 for a file that has gone.
         */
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

    /** Standard folders that exist on the phone, optionally without WhatsApp. */
    List<File> phoneRoots(boolean forScan) {
        // For a scan, both entries titled as the chat app's media are skipped; folders missing on
        // this device are left out.
        List<File> out = new ArrayList<File>();
        for (String[] s : STD) {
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
        // "@phone+<path>" adds one drive to the phone folders, for example "@phone+/storage/AB12";
        // "@all" adds every known drive. Any other string must be an existing folder.
        if (PHONE.equals(path)) return phoneRoots(forScan);
        if (path.startsWith("@phone+") || path.equals("@all")) {
            List<File> out = new ArrayList<File>(phoneRoots(forScan));
            refreshVolumes();
            if (path.equals("@all")) {
                for (Vol v : vols) out.add(v.path);
            } else {
                File sd = new File(path.substring("@phone+".length()));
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
            // Titles are joined with commas for the "Whole phone" subtitle, each at most once.
            if (labels.indexOf(lbl) < 0) {
                if (labels.length() > 0) labels.append(", ");
                labels.append(lbl);
            }
        }
        out.add(Json.obj("name", "Whole phone", "path", PHONE, "kind", "phone",
                "sub", labels.length() > 0 ? labels.toString() : "Phone storage",
                "free", root.getUsableSpace(), "total", root.getTotalSpace()));
        Set<String> seen = new HashSet<String>();
        for (String[] s : STD) {
            File f = new File(root, s[0]);
            if (!f.isDirectory() || !seen.add(s[1])) continue;
            out.add(Json.obj("name", s[1], "path", f.getPath(), "kind", "folder", "sub", s[2]));
        }
        return out;
    }

    /**
     * A standard folder gets its STD title, any other folder its own name.
     */
    String labelFor(File dir) {
        for (String[] s : STD)
            if (new File(root, s[0]).equals(dir)) return s[1];
        return dir.getName();
    }

    /** True for the phone storage root and the extra roots; the browser does not go above them. */
    boolean isTop(File dir) {
        // isSystemDir and list use this to stop at storage tops.
        if (dir.equals(root)) return true;
        for (File r : extraRoots) if (dir.equals(r)) return true;
        return false;
    }

    Object list(String path) {
        File dir = new File(path);
        if (PHONE.equals(path) || !dir.isDirectory()) dir = root;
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
        String parent = (isTop(dir) || dir.getParentFile() == null)
                ? null : dir.getParent();
        return Json.obj("path", dir.getPath(), "parent", parent, "dirs", dirs, "files", files);
    }

    /**
     * A dot at index 0 counts as no extension, so ".nomedia" gives "" while "a.tar.GZ" gives "gz"
     * and "name." gives "".
     */
    public static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String kindOf(String name) {
        String c = EXT.get(extOf(name));
        return c != null ? c : "Other";
    }

    /**
     * Any hidden folder counts as system. "android" and "lost.dir" count only directly under a
     * top, so "Music/Android" is not system, while other SYS_DIRS names such as "cache" count at
     * any depth.
     */
    boolean isSystemDir(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.startsWith(".")) return true;
        // "Android" and "LOST.DIR" only count as system folders at the top of a storage.
        if (n.equals("android") || n.equals("lost.dir")) return isTop(f.getParentFile());
        return SYS_DIRS.contains(n) && !n.equals("android");
    }

    /**
     * Hidden names and the known system file names, compared lower-cased.
     */
    static boolean isSystemFile(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith(".") || SYS_FILES.contains(n);
    }

    /** Called for every file the walk finds. */
    interface OnFile { void file(FileInfo f); }

    /**
     * The short form collects no folder list and skips no paths.
     */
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
        // Each folder is one task. pending counts queued and running folders, and the task that
        // brings it to zero opens the latch, which ends the wait below.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        // The loop holds one count of its own, so a root that ends before the next is queued
        // cannot open the latch early.
        AtomicInteger pending = new AtomicInteger(1);
        CountDownLatch latch = new CountDownLatch(1);
        Set<String> seenRoots = Collections.synchronizedSet(new HashSet<String>());
        Object lock = new Object();

        for (File r : roots) {
            String canonical;
            try {
                canonical = r.getCanonicalPath();
            } catch (IOException e) {
                canonical = r.getPath();
            }
            // Roots reached by two routes, such as a link and its target, are walked once by
            // canonical path; when that cannot be resolved the plain path is used.
            if (!seenRoots.add(canonical)) continue;
            pending.incrementAndGet();
            pool.execute(new Visit(this, r, 0, pending, pool, cancel, dirs, skipSystem, skip, lock, onFile, latch));
        }
        // The loop's own count is dropped last; with no roots it opens the latch here.
        if (pending.decrementAndGet() == 0) latch.countDown();
        // No timeout: this returns only after every queued folder has finished, including those
        // that return early on cancel.
        latch.await();
        pool.shutdown();
    }

    /**
     * Also true while a Tidy or Extra tool runs or another engine is busy, so changing calls are
     * refused across all of them.
     */
    boolean busy() {
        return busyCore() || Tidy.RUNNING.get() || Extra.RUNNING.get() || otherBusy();
    }

    /**
     * An apply counts until its finished flag is set; a scan counts only in its working phases, so
     * "done", "cancelled" and "error" scans do not block.
     */
    boolean busyCore() {
        ApplyJob applyJob = this.applyJob;
        ScanJob job = this.job;
        return applyJob != null && !applyJob.finished || job != null && (job.phase.equals("listing")
                || job.phase.equals("hashing") || job.phase.equals("verifying") || job.phase.equals("pictures"));
    }

    /**
     * rootsOf runs before the busy check, so a bad path gives its own message. The job is replaced
     * under the engine's lock, which watchDupes also takes, and look is dropped when no picture
     * decoder was injected.
     */
    Object scanStart(String root, boolean skipSystem, long minSize, boolean look) {
        List<File> roots = rootsOf(root, false);
        if (busy()) throw new UserError("Seder is already busy. Wait for it to finish.");
        ScanJob j = new ScanJob();
        j.root = root;
        j.started = System.currentTimeMillis();
        synchronized (this) { job = j; }
        new Thread(new Runnable() {
            @Override public void run() {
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
            // The callback below runs under walk's single lock, so these plain maps and lists are
            // filled without further locking.
            Map<Long, List<FileInfo>> bySize = new HashMap<Long, List<FileInfo>>();
            List<FileInfo> picFiles = new ArrayList<FileInfo>();
            walk(roots, skipSystem, j.cancel, new OnFile() {
                @Override public void file(FileInfo f) {
                    j.files.incrementAndGet();
                    j.bytes.addAndGet(f.size);
                    slow();
                    if (look && f.size >= 4096L && Pic.isPicture(f.name)) {
                        picFiles.add(f);
                    }
                    // Only files larger than minSize are grouped, so with minSize 0 empty files
                    // are never offered as duplicates.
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

            // A size seen once cannot have a duplicate, so only sizes shared by two or more files
            // are hashed.
            List<FileInfo> candidates = new ArrayList<FileInfo>();
            for (List<FileInfo> same : bySize.values()) {
                if (same.size() > 1) candidates.addAll(same);
            }
            j.toHash.set(candidates.size());
            j.phase = "hashing";
            String[] quick = hashAll(j, candidates, true, true);
            Map<String, List<FileInfo>> byQuick = new HashMap<String, List<FileInfo>>();
            for (int i = 0; i < candidates.size(); i++) {
                if (quick[i] == null) continue;
                FileInfo f = candidates.get(i);
                // The size is part of the key, so two quick hashes that match only in the parts
                // read still need the same length.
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
                // The quick hash reads files of 131072 bytes (128 KiB) or less whole, so for them
                // it already is a full hash and needs no second pass.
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
                // A full SHA-256 of every larger candidate, with no count toward hashed; a file
                // that fails to read gives null and drops out.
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
                // Maps each path in an exact-duplicate group to that group's index.
                Map<String, Integer> groupOf = new HashMap<String, Integer>();
                // groupOf indexes groups as they are before absorption; the indices stay valid
                // because groups is replaced only once the look groups are built.
                for (int i = 0; i < groups.size(); i++) {
                    for (FileInfo f : groups.get(i)) groupOf.put(f.path, i);
                }
                // One picture per exact-duplicate group is enough to look at.
                List<FileInfo> toLook = new ArrayList<FileInfo>();
                Set<Integer> seenGroups = new HashSet<Integer>();
                for (FileInfo f : picFiles) {
                    Integer g = groupOf.get(f.path);
                    // Only the first picture of each exact group is decoded; its copies are
                    // identical and are added back when the look groups are built.
                    if (g != null && !seenGroups.add(g)) continue;
                    toLook.add(f);
                }
                j.picTotal.set(toLook.size());
                // The decoder runs on 2 to 6 threads by processor count and shares the scan's
                // cancel flag and picture counter.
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
                // Sorting by aspect ratio lets the pair loop below stop early.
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
                        // ok is sorted by ratio, so once the gap passes MAX_AR every later picture
                        // is farther away. For example, with ratios 1.33, 1.35, 1.50, the first is
                        // compared only with the second.
                        if (second.ar() - first.ar() > Pic.MAX_AR) break;
                        // Two pictures match when their hashes differ in at most Pic.MAX_BITS
                        // bits; matching pairs are joined so chains of matches form one group.
                        if (Pic.bits(first.hash, second.hash) <= Pic.MAX_BITS) {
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
                            // Every copy of an exact group joins the look group and shares its
                            // representative's picture info, so the width and height sort below
                            // can read it.
                            for (FileInfo copy : groups.get(g)) {
                                group.add(copy);
                                picInfo.put(copy.path, infos[at]);
                            }
                        } else {
                            group.add(f);
                        }
                    }
                    lookGroups.add(group);
                }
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
                for (int i = 1; i < group.size(); i++) extra += group.get(i).size;
                ranked.add(new Object[]{group, Long.valueOf(extra)});
            }
            Collections.sort(ranked, new Comparator<Object[]>() {
                @Override public int compare(Object[] a, Object[] b) {
                    return Long.compare((Long) b[1], (Long) a[1]);
                }
            });
            // Look groups are numbered first from 1, and exact groups continue the same numbering.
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

  /** One undo record as read back from disk. */
  static final class UndoLog {
    /**
     * extra is free-form data saved with the log, such as an edited file or marker paths; readUndo
     * leaves it null when missing.
     */
    Map<String, Object> extra;
    /**
     * Stays empty when the log could not be read; undo() refuses such a log.
     */
    String when = "";
    String kind = "organize";
    /**
     * Each entry is {original path, new path}, in the order the moves happened.
     */
    List<String[]> moves = new ArrayList<String[]>();
    /**
     * Folders the action removed, which undo recreates for kinds that restore folders.
     */
    List<String> dirs = new ArrayList<String>();
    /**
     * Folders the action created, which undo removes again when empty.
     */
    List<String> made = new ArrayList<String>();
  }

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
    // next starts at -1 so the first incrementAndGet gives index 0; each thread takes indexes
    // until the list ends or the scan is cancelled.
    final String[] hashes = new String[files.size()];
    final AtomicInteger next = new AtomicInteger(-1);
    // The big-file pass is the only call with neither quick nor count, which is how runScan's
    // verifying step is told apart.
    final boolean bigPass = !quick && !count; // full hash for this run (big-file phase)
    // A full hash on removable storage uses two readers; everything else uses THREADS.
    int readers = bigPass && removable(j.root) ? 2 : THREADS;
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
            // Kind, path, size and modification time joined by tabs; a file whose size or date
            // changed misses the cache and is read again.
            String key = (quick ? "q" : "f") + "\t" + f.path + "\t" + f.size + "\t" + f.mtime;
            String cached = hashCacheGet(key);
            // A hit still advances every counter a real hash would, so progress stays right.
            if (cached != null) { // unchanged since last scan — no read
              hashes[i] = cached;
              if (count) j.hashed.incrementAndGet();
              if (bigPass) { j.bigDone.addAndGet(f.size); j.bigFilesDone.incrementAndGet(); }
              j.cacheHits.incrementAndGet();
              continue;
            }
            try {
              // The full-hash pass also reports big-file progress; other passes
              // hash quickly or fully without it.
              hashes[i] = bigPass ? hashFullTracked(new File(f.path), f.size, buf,
                  j.hashedBytes, j.bigDone)
                  : hashFile(new File(f.path), f.size, quick, buf, j.hashedBytes);
            } catch (Exception e) {
              // A failed read leaves this entry null, so the file drops out of grouping.
              j.errors.incrementAndGet();
            }
            if (hashes[i] != null) hashCachePut(key, hashes[i]);
            if (count) j.hashed.incrementAndGet();
            if (bigPass) j.bigFilesDone.incrementAndGet(); // full-hash finished
          }
        }
      });
      pool[r].start();
    }
    for (int r = 0; r < readers; r++)
      pool[r].join();
    // Written once after all threads end, and only when something new was added.
    hashCacheSave();
    return hashes;
  }

  /** Persisted hash cache file: one "key\thash" line per entry. */
  File hashCacheFile() {
    // No data folder means no cache file, and the cache then lives only in memory.
    return dataDir == null ? null : new File(dataDir, "hashcache.txt");
  }

  /**
   * Loaded lazily under the map's lock. Each line splits at its last tab because the key itself
   * contains tabs; a line with no tab, or one starting with a tab, is skipped.
   */
  String hashCacheGet(String key) {
    synchronized (hashCache) {
      if (!hashCacheLoaded) {
        hashCacheLoaded = true;
        File f = hashCacheFile();
        if (f != null && f.isFile()) {
          try {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), "UTF-8"))) {
              String ln;
              while ((ln = br.readLine()) != null) {
                int t = ln.lastIndexOf('\t');
                // Loading goes through put, so the 300,000 cap also applies to a large file read
                // back.
                if (t > 0) hashCache.put(ln.substring(0, t), ln.substring(t + 1));
              }
            }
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

  /**
   * The whole map is written to a .tmp file and then renamed over the old one, with the lock held
   * so no put happens mid-write.
   */
  void hashCacheSave() {
    File f = hashCacheFile();
    if (f == null) return;
    synchronized (hashCache) {
      if (!hashCacheDirty) return;
      hashCacheDirty = false;
      try {
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        try (Writer w = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(tmp), "UTF-8"))) {
          for (Map.Entry<String, String> e : hashCache.entrySet())
            w.write(e.getKey() + '\t' + e.getValue() + '\n');
        }
        tmp.renameTo(f);
      } catch (Exception ignored) {
      }
    }
  }

  /** True when the path looks like a REMOVABLE volume (/storage/XXXX, not
   *  /storage/emulated/0, which is the fixed internal partition). */
  static boolean removable(String path) {
    // For example "/storage/1234-ABCD" is removable, while "/storage/emulated/0" and "@phone" are
    // not.
    return path != null && path.startsWith("/storage/") && !path.startsWith("/storage/emulated");
  }

  /** Full SHA-256 that also counts bytes read toward the scan speed gauge. */
  static String hashFullTracked(File f, long size, byte[] buf, AtomicLong done, AtomicLong phase)
      throws Exception {
    // Reads the whole file with no length limit, adding each chunk both to the total byte gauge
    // and to the big-file progress counter.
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

  /**
   * For a quick hash of a 1,000,000-byte file, bytes 0 to 65535 and 934464 to 999999 are read;
   * files of 128 KiB or less and full hashes read everything.
   */
  static String hashFile(File f, long size, boolean quick, byte[] buf, AtomicLong done) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    RandomAccessFile in = new RandomAccessFile(f, "r");
    try {
      if (quick && size > 128 * 1024) {
        readInto(in, md, 0, 64 * 1024, buf, done);
        readInto(in, md, size - 64 * 1024, 64 * 1024, buf, done);
      } else {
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

  /**
   * Reads until length bytes are done or the file ends; Long.MAX_VALUE means read to the end.
   */
  static void readInto(RandomAccessFile in, MessageDigest md, long at, long length, byte[] buf,
      AtomicLong done) throws IOException {
    in.seek(at);
    long left = length;
    while (left > 0) {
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
    // "none" when no scan has run; groups are added only once the phase is "done".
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
    // A file not under any extra root is taken to be on root, even if it lies elsewhere.
    String p = f.getPath();
    for (File r : extraRoots)
      if (p.startsWith(r.getPath() + File.separator))
        return r;
    return root;
  }

  /** Create the Seder Trash folder on the volume a file lives on, hidden from
   *  gallery and media apps. */
  File trashDir(File top) {
    // A plain folder also gets a .nomedia marker; through a writer only the folder is made. Errors
    // are ignored and the path is returned either way, so the move that follows reports any real
    // failure.
    File d = trashAt(top);
    File nomedia = new File(d, ".nomedia");
    DocWriter w = writerFor(d);
    try {
      if (w == null) {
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
    // Skipped when shots are off; otherwise a separate thread waits 3 seconds before taking the
    // snapshot.
    if (!V33.shotsOn(dataDir))
      return;
    final Core me = this;
    new Thread(new Runnable() {
      public void run() {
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
    // Paths already in a trash folder, missing files and protected paths are reported as failed
    // instead of moved. ensureCanWrite runs first so a drive that needs a grant stops the call
    // before any file moves.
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
    refreshVolumes();
    ensureCanWrite(paths);
    Set<String> drives = new LinkedHashSet<String>();
    long driveBytes = 0;
    for (String p : paths) {
      File src = new File(p);
      if (!src.isFile())
        failed.add(Json.obj("path", p, "error", "file is gone"));
      else if (p.contains(File.separator + TRASH + File.separator))
        failed.add(Json.obj("path", p, "error", "already in Seder Trash"));
      else if (FileMgr.isProtected(p))
        failed.add(Json.obj("path", p, "error", FileMgr.protectedMsg(p)));
      else {
        File top = topOf(src);
        // The path relative to its top is kept inside the trash, so root/DCIM/Camera/a.jpg goes to
        // trash/DCIM/Camera/a.jpg and undo knows where it came from.
        String rel = src.getPath().startsWith(top.getPath() + File.separator)
            ? src.getPath().substring(top.getPath().length() + 1)
            : src.getName();
        File dest = uniquePath(new File(trashDir(top), rel), used);
        long size = src.length();
        try {
          mv(src, dest, null);
          moved.add(p);
          freed += size;
          undo.add(new String[] { p, dest.getPath() });               // real -> trash
          moved2.add(p);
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
    // Each batch gets its own new log; with no existing file, saveUndo also notes the trashed
    // targets.
    if (!undo.isEmpty())
      logFile = saveUndo(kind, undo, null, null, null, extra);
    pf.mediaChanged(moved2);
    return Json.obj("recycled", moved, "failed", failed, "freed", freed, "parked", 0,
        "drives", new ArrayList<String>(drives), "driveBytes", driveBytes,
        "undo", logFile == null ? null : logFile.getName());
  }

  /** Every file sitting in Seder Trash. */
  List<File> trashFiles() {
    // Both trash folders on root and on every known drive.
    List<File> out = new ArrayList<File>();
    collectTrash(root, out);
    for (Vol v : vols) collectTrash(v.path, out);
    return out;
  }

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
    // count and bytes cover every trashed file, while paths stops at 3000 so the reply stays
    // small.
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
    // Files are deleted with plain File.delete; each failure is listed. Emptied folders inside
    // both trash folders of each volume are then pruned, but the trash folders themselves stay.
    if (busy())
      throw new UserError("Seder is busy. Wait for it to finish.");
    List<File> files = trashFiles();
    List<Object> failed = new ArrayList<Object>();
    long freed = 0;
    int removed = 0;
    List<String> emptied = new ArrayList<String>();
    for (File f : files) {
      long size = f.length();
      if (f.delete()) {
        freed += size;
        removed++;
        emptied.add(f.getPath());
      } else
        failed.add(Json.obj("path", f.getPath(), "error", "could not delete"));
    }
    for (File d : trashDirs(root))
      pruneEmpty(d);
    for (Vol v : vols)
      for (File d : trashDirs(v.path))
        pruneEmpty(d);
    // A trash-kind undo log with every file gone is dead weight.
    pruneTrashLogs();
    pf.mediaChanged(emptied);
    return Json.obj("deleted", removed, "freed", freed, "failed", failed);
  }

  /** Forget trash-kind undo logs whose files are all gone (and shrink a half-gone
   *  one), so Undo never points at files that no longer exist. */
  void pruneTrashLogs() {
    // A log with 5 moves of which 2 trashed files remain is rewritten with those 2; with none left
    // it is renamed to .done, which undoLogs no longer lists.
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

  /**
   * Bottom-up: each child is pruned before deleting it, so a chain of empty folders goes in one
   * pass while dir itself stays.
   */
  static void pruneEmpty(File dir) {
    File[] kids = dir.listFiles();
    if (kids == null)
      return;
    for (File k : kids) {
      if (k.isDirectory()) {
        pruneEmpty(k);
        k.delete(); // no-op unless it is now empty
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Singer names for folders: the tag artist first, then the filename
  // ---------------------------------------------------------------------------

  static String cleanFolderName(String s) {
    // Characters not allowed in folder names and control characters become spaces, runs of spaces
    // collapse, leading and trailing dots go, and the result is cut to 60 code points; for example
    // "AC/DC." gives "AC DC".
    s = s.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1f]", " ").trim().replaceAll("\\s+", " ");
    while (s.startsWith(".") || s.endsWith("."))
      s = (s.startsWith(".") ? s.substring(1) : s.substring(0, s.length() - 1)).trim();
    return s.codePointCount(0, s.length()) > 60 ? s.substring(0, s.offsetByCodePoints(0, 60)) : s;
  }

  /** “Singer” for one file: embedded artist tag first, else a parsed
   *  filename, else “Unknown Singer”. */
  public static String singerOf(File f) {
    // The embedded artist tag wins. Otherwise NAME_SINGER takes the text before the first spaced
    // dash, after an optional track number: "07 - Some Band - Song" gives "Some Band", while "01 -
    // Song" only yields "01", which is refused as a bare number.
    String a = Id3.artist(f);
    if (a != null && !a.isEmpty()) {
      String c = cleanFolderName(a);
      if (!c.isEmpty()) return c;
    }
    String name = f.getName(), base = name;
    int dot = name.lastIndexOf('.');
    if (dot > 0) base = name.substring(0, dot);
    Matcher mm = NAME_SINGER.matcher(base);
    if (mm.matches()) {
      String c = cleanFolderName(mm.group(1));
      if (!c.isEmpty() && !c.matches("\\d+")) return c; // reject a bare "1" / "01"
    }
    // Neither the tag nor the filename gave a singer.
    return "Unknown Singer";
  }

  /**
   * Only strict descendants count; the folder itself is not under itself.
   */
  static boolean isUnder(String path, File dir) {
    return path.startsWith(dir.getPath() + File.separator);
  }

    /** Preview: collect the files, sort each into its category folder (Music by singer),
     *  stash the plan for Apply and return it as a list of moves. */
    Object orgPreview(final String path, String organized, final boolean recursive,
                      final boolean skipSystem) throws Exception {
        // With no destination, or "@phone", the destination is the source, or root for the whole
        // phone; a destination that is a storage top is replaced by its home folder.
        final List<File> activeRoots = rootsOf(path, true);
        if (organized.isEmpty() || PHONE.equals(organized)) {
            organized = PHONE.equals(path) ? root.getPath() : path;
        }
        File dest = new File(organized);
        // When the destination is a storage's top, the category folders go under its home folder.
        try { refreshVolumes(); } catch (Throwable ignored) {}
        // storageTop keeps the storage top, so files already in that top's own category folders are
        // skipped too.
        File storageTop = isTop(dest) ? dest : null;
        if (storageTop != null) dest = home(dest);
        final List<FileInfo> files = new ArrayList<>();
        if (recursive) {
            // previewCancel is read once and may be null.
            final AtomicBoolean stop = previewCancel;   // Stop finds the preview's cancel
            // A null flag simply means the walk cannot be stopped.
            walk(activeRoots, skipSystem, stop, counted(new OnFile() { public void file(FileInfo f) { files.add(f); } }));
            if (stop != null && stop.get()) throw new UserError("Stopped");
        } else {
            for (File r : activeRoots) {
                File[] ls = r.listFiles();
                if (ls == null) continue;
                // Without subfolders only files directly in each root are taken, skipping system
                // files when asked.
                for (File f : ls) if (f.isFile() && (!skipSystem || !isSystemFile(f.getName()))) files.add(new FileInfo(f));
            }
        }

        final List<Move> plan = new ArrayList<>();
        final Set<String> taken = new HashSet<>();   // destinations claimed so far this run
        // Singer tags are read in parallel; the plan loop below reads them from this map.
        final Map<String, String> singers = new ConcurrentHashMap<>();
        // The phase and the done/total counters report progress.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        previewPhase = "dates";
        long musicCount = 0;
        for (FileInfo f : files) if (f.kind.equals("Music")) {
            ++musicCount;
            // Each finished tag read adds one to previewDone; previewTotal is the number of music files.
            pool.execute(new Runnable() { public void run() { singers.put(f.path, singerOf(new File(f.path))); previewDone.incrementAndGet(); } });
        }
        previewTotal.set(musicCount);
        // Waits at most 10 minutes; a file whose singer is still missing after that gets "Unknown
        // Singer" below.
        pool.shutdown(); pool.awaitTermination(10, TimeUnit.MINUTES);
        previewPhase = "plan";
        for (FileInfo f : files) {
            boolean underDest = false;
            // A file anywhere under dest/<category> is skipped, except a music file sitting
            // directly in dest/Music, which still moves into a singer folder: dest/Music/song.mp3
            // moves, dest/Music/Band/song.mp3 stays.
            for (String k : CATS) {
                File cdir = new File(dest, k);
                if (!isUnder(f.path, cdir)) continue;
                // A music file already in Music/<Singer> is CORRECT — don't plan a move from inside itself.
                if (!k.equals("Music") || !f.kind.equals("Music") || !new File(f.path).getParentFile().equals(cdir)) underDest = true;
            }
            // Also skip anything already in the category folders right at the storage's top.
            if (storageTop != null) {
                for (String k : CATS) {
                    File rd = new File(storageTop, k);
                    if (isUnder(f.path, rd) && (!k.equals("Music") || !new File(f.path).getParentFile().equals(rd))) underDest = true;
                }
            }
            // NEVER extensions are never planned, whatever their folder.
            if (underDest || NEVER.contains(extOf(f.name))) continue;
            Move m = new Move();
            m.from = f.path; m.kind = f.kind; m.size = f.size; m.name = f.name; m.singer = "";
            File catDir = new File(dest, f.kind);
            if (f.kind.equals("Music")) {
                m.singer = singers.get(f.path);
                if (m.singer == null) m.singer = "Unknown Singer";
                catDir = new File(catDir, m.singer);
            }
            // taken holds this plan's lower-cased targets so two files of one name get "name (2)";
            // a target equal to the source ignoring case means the file is already in place.
            File target = uniquePath(new File(catDir, f.name), taken);
            if (target.getPath().equalsIgnoreCase(f.path)) continue;
            taken.add(target.getPath().toLowerCase(Locale.ROOT));
            m.to = target.getPath();
            plan.add(m);
        }
        // Category order from CATS, then singer and name ignoring case. Ids are assigned after
        // sorting, so they follow the rows the user sees and orgApply finds moves by them.
        Collections.sort(plan, new Comparator<Move>() {
            public int compare(Move a, Move b) {
                if (!a.kind.equals(b.kind)) return catIndex(a.kind) - catIndex(b.kind);
                if (!a.singer.equals(b.singer)) return a.singer.compareToIgnoreCase(b.singer);
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) {
            plan.get(i).id = i + 1;
            rows.add(Json.obj("id", plan.get(i).id, "from", plan.get(i).from, "to", plan.get(i).to,
                    "kind", plan.get(i).kind, "singer", plan.get(i).singer,
                    "size", plan.get(i).size, "name", plan.get(i).name));
        }
        this.plan = plan;
        return Json.obj("moves", rows, "dest", dest.getPath());
    }

    /**
     * Unknown kinds, such as "folder" or tree names, get 9 and sort after every category.
     */
    static int catIndex(String kind) {
        for (int i = 0; i < CATS.length; i++) if (CATS[i].equals(kind)) return i;
        return 9;
    }

    /** Never collide: name.ext → name (2).ext → name (3).ext. taken = destinations THIS run
     *  already planned (lower-cased); existing files on disk count as taken too. */
    static File uniquePath(File target, Set<String> taken) {
        // "a.jpg" becomes "a (2).jpg", then "a (3).jpg"; names without an extension get the suffix
        // at the end. After 9,998 tries the original target is returned, which the move then
        // refuses as already there.
        if (!taken.contains(target.getPath().toLowerCase(Locale.ROOT)) && !target.exists()) return target;
        String nm = target.getName();
        int dot = nm.lastIndexOf('.');
        String stem = dot > 0 ? nm.substring(0, dot) : nm;
        String ext = dot > 0 ? nm.substring(dot) : "";
        for (int i = 2; i < 10000; i++) {
            File c = new File(target.getParentFile(), stem + " (" + i + ")" + ext);
            if (!taken.contains(c.getPath().toLowerCase(Locale.ROOT)) && !c.exists()) return c;
        }
        return target;
    }

    // ---------- the MOVE engine: progress, recovery, undo ------------------

    Object orgApply(Object body) {
        // Only numeric ids are read; anything else in the list is ignored, and an empty match
        // throws before any state changes.
        Set<Long> want = new HashSet<>();
        if (body instanceof List) for (Object o : (List<?>) body) if (o instanceof Number) want.add(((Number) o).longValue());
        final List<Move> chosen = new ArrayList<>();
        for (Move m : plan) if (want.contains((long) m.id)) chosen.add(m);
        if (chosen.isEmpty()) throw new UserError("Nothing selected");
        if (busy()) throw new UserError("Already moving files");
        // Fresh drive flags are needed because a drive may have been unplugged or granted since
        // the preview.
        refreshVolumes();   // fresh writable flags before checking the paths
        List<String> wroots = new ArrayList<>();
        for (Move m : chosen) { wroots.add(m.from); wroots.add(m.to); }
        ensureCanWrite(wroots);
        final ApplyJob job = new ApplyJob();
        job.total = chosen.size(); job.started = System.currentTimeMillis();
        applyJob = job;
        // The job record, saved plan and journal must exist before the thread starts, or a crash
        // in the first move could not be resumed.
        jobApplyRec(job, "org_apply", "Organize", chosen, null);
        new Thread(new Runnable() { public void run() { runApply(job, chosen); } }, "seder-move").start();
        return Json.obj("ok", true);
    }

    /** Move every chosen file (a move to another storage is a copy, counted in job.copied),
     *  writing the intent and journal entries around each move and saving the undo list as it goes. */
    void runApply(final ApplyJob job, List<Move> chosen) {
        // On a resume, preLog seeds the undo list so the log still covers moves done before the
        // restart.
        List<String[]> undo = job.preLog != null ? new ArrayList<>(job.preLog) : new ArrayList<String[]>();
        // Old and new paths of every moved file, reported to the platform at the end.
        final List<String> touched = new ArrayList<>();
        // topOf returns root or one element of extraRoots, so comparing with != is enough to tell
        // a copy from a rename.
        long copyTotal = 0; for (Move m : chosen)
            if (topOf(new File(m.from)) != topOf(new File(m.to))) copyTotal += m.size;
        job.copyTotal = copyTotal;
        File undoFile = job.undoFile;
        long lastUndoSave = System.currentTimeMillis();
        for (Move m : chosen) {
            if (job.stop.get()) break;   // STOP BUTTON: finish the file in hand, then save what happened
            // The target is checked again at move time, so a file that appeared since the preview
            // gets a suffix instead of a failure.
            File target = uniquePath(new File(m.to), Collections.<String>emptySet());
            job.copying = topOf(new File(m.from)) != topOf(target);
            String error = null;
            try {
                // The intent line goes before the move and the journal line after it; resumeApply
                // skips sources the journal lists.
                Jobs.intent(job.journal, m.from, target.getPath());
                mv(new File(m.from), target, job.copied);
                Jobs.journal(job.journal, m.from, target.getPath());
                slow();
            } catch (Exception e) { error = e.getMessage(); }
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
        if (!undo.isEmpty()) job.undoFile = saveUndo("organize", undo, undoFile);
        // The plan is cleared after the run, so applying the same ids again finds nothing.
        plan = new ArrayList<>();
        job.copying = false; job.finished = true;
        // Tell the platform which paths changed.
        try { pf.mediaChanged(touched); } catch (Throwable ignored) {}
    }

    /**
     * Counters and the failed list are copied under the job's lock so the reply is consistent with
     * itself.
     */
    Object orgStatus() {
        final ApplyJob j = applyJob;
        if (j == null) return Json.obj("none", true);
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
        // The parent folder is made first, then both existence checks run; a rename is tried
        // before any copy.
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("could not make folder " + parent.getName());
        if (dest.exists()) throw new IOException("a file with that name is already there");
        if (!src.exists()) throw new IOException("file is gone");
        if (src.renameTo(dest)) return;           // same storage: instant, nothing else to do
        long size = src.length();                 // cross-storage: a COPY, then the delete
        long lastModified = src.lastModified();   // the copy must not inherit TODAY's date
        InputStream in = new FileInputStream(src);
        OutputStream out;
        try { out = new FileOutputStream(dest); } catch (IOException e) { in.close(); throw e; }
        long got = 0;
        try {
            byte[] buf = new byte[1024 * 1024];   // 1 MB chunks
            int n;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); got += n;
                if (copied != null) copied.addAndGet(n); }
        } finally { in.close(); out.close(); }
        // Only the count of bytes copied is checked here before the original is deleted.
        if (got != size) { dest.delete(); throw new IOException("copy was incomplete"); }
        // Keep the original's modification date on the copy.
        dest.setLastModified(lastModified);
        if (!src.delete()) throw new IOException("copied, but the original could not be removed");
    }

    /**
     * Counts both slash kinds, so "a/b\c" has depth 2.
     */
    static int depthOf(String path) { int d = 0; for (int k = 0; k < path.length(); k++) if (path.charAt(k) == '/' || path.charAt(k) == '\\') ++d; return d; }

    // ---------- clean start: plan the whole tree, confirm, then recreate ---

    static boolean isJunk(String name) {
        // Also treats names starting with "._" as junk, as written by some desktop systems next to
        // other files.
        String lowName = name.toLowerCase(Locale.ROOT);
        return lowName.equals("thumbs.db") || lowName.equals("desktop.ini") || lowName.equals(".ds_store")
            || lowName.equals(".nomedia") || lowName.startsWith("._");
    }

    /** Things the leftover pass must never move: protected paths, encrypted .crypt files,
     *  app databases and system folders such as Android, WhatsApp and LOST.DIR. */
    static boolean leftNever(File f) {
        // Also true for anything under a "databases" folder and for names containing ".crypt"; the
        // protected check tries the path with and without a trailing slash so folder rules match
        // too.
        String path = f.getPath();
        String lowName = f.getName().toLowerCase(Locale.ROOT);
        String lowPath = path.toLowerCase(Locale.ROOT).replace('\\', '/');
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
        // Claimed and served paths are skipped, acc keeps adding up across the whole recursion,
        // and one must-stay item ends the scan at once with 1, so a folder holding a "databases"
        // subfolder is never moved whole.
        if (depth > 40) return 2;   // too deep to say
        File[] kids = dir.listFiles();
        if (kids == null) return 2;      // unreadable folder
        int r = 0;
        for (File c : kids) {
            if (claimed.contains(c.getPath()) || servedFolders.contains(c.getPath())) continue;
            if (leftNever(c)) return 1;
            if (c.isDirectory()) {
                int s = leftScan(c, claimed, servedFolders, acc, depth + 1);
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
        // A result of 2 plans nothing. For a movable top/Projects holding 12 files, the move
        // targets home/Leftovers/Projects with id 12 and singer the path relative to the top.
        long[] acc = new long[2];
        int r = leftScan(t, claimed, servedFolders, acc, 0);
        if (r == 0) {
            if (acc[0] == 0) return;       // no files: nothing to move
            String relPath = rel(root, t.getPath()).replace('\\', '/');
            File target = uniquePath(new File(new File(home(root), LEFT_DIR), relPath), servedPaths);
            servedPaths.add(target.getPath().toLowerCase(Locale.ROOT));
            Move m = new Move();
            m.from = t.getPath(); m.to = target.getPath();
            // The file count is kept in id, clamped to the int range.
            m.kind = "folder"; m.size = acc[1]; m.id = (int) Math.min(Integer.MAX_VALUE, acc[0]);
            m.name = t.getName(); m.singer = rel(root, target.getPath()).replace('\\', '/');
            out.add(m);
            return;
        }
        if (r == 1 && depth < 8) {
            File[] kids = t.listFiles();
            if (kids == null) return;
            // Sorting keeps the plan order the same from run to run.
            Arrays.sort(kids);
            for (File c : kids)
                if (c.isDirectory() && !claimed.contains(c.getPath()) && !leftNever(c) && !c.getName().startsWith("."))
                    leftPlan(root, c, claimed, servedFolders, servedPaths, out, depth + 1);
        }
    }

    File cleanTop(String raw) {
        if (raw == null || raw.isEmpty() || PHONE.equals(raw)) return root;   // the default = phone
        refreshVolumes();
        Vol owner = volOf(new File(raw));
        if (owner == null) throw new UserError("Clean Start works on a whole storage: pick Phone / tablet, a USB drive or an SD card.");
        return owner.path;
    }

    /** Drop the "<top>/" part of a path; paths outside top come back unchanged. */
    static String rel(File top, String abs) {
        String t = top.getPath();
        if (abs.equals(t)) return "";
        if (abs.startsWith(t + File.separator)) return abs.substring(t.length() + 1);
        return abs;
    }

    /** Type subfolder for a category: screenshots / screen recordings get their own folder.
     *  camera = for Pictures, already known to be a camera picture. */
    static String subOf(String kind, String path, String name, boolean camera) {
        String n = name.toLowerCase(Locale.ROOT);
        String p = "/" + path.toLowerCase(Locale.ROOT).replace('\\', '/');
        boolean wa = WA_NAME.matcher(n).matches() || p.contains("whatsapp");
        if (kind.equals("Pictures")) {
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
        // Compared lower-cased through extOf, so "A.PDF" gives "PDF".
        String e = extOf(name);
        if (e.equals("pdf")) return "PDF";
        if (Arrays.asList("doc", "docx", "odt", "rtf", "pages").contains(e)) return "Word";
        if (Arrays.asList("xls", "xlsx", "csv", "ods", "numbers").contains(e)) return "Excel";
        return "Other";
    }

    /** The clean-start folder for a file, under HOME. */
    static String cleanDir(String kind, String sort, String relPath, String fname, Meta.When when, String singer) {
        // The result is relative to the storage top and always starts with the current HOME.
        return HOME + "/" + cleanSubDir(kind, sort, relPath, fname, when, singer);
    }

  /** the folder a file goes into from its kind and how we're sorting. */
  static String cleanSubDir(String kind, String sort, String relPath, String fname, Meta.When when, String singer) {
    // when must be set for Pictures and Videos unless sort is "none". With month 3, "month" gives
    // Pictures/<year>/03 March, "day" adds the two-digit day, and "smart" puts subOf's folder
    // before the year.
    if (sort.equals("none")) return kind;
    if (kind.equals("Pictures") || kind.equals("Videos")) {
      String y = "" + when.y;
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
    // Empty parts are skipped, so "a//b" and "/a/b" give the same folder.
    File d = top;
    for (String part : dir.split("/")) if (!part.isEmpty()) d = new File(d, part);
    return d;
  }

  Object cleanPreview(String topPathIn, String sortIn) throws Exception {
    // An unknown sort silently becomes "smart".
    String sort = Arrays.asList(SORTS).contains(sortIn) ? sortIn : "smart";

    if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");

    File top = cleanTop(topPathIn);
    // The phone storage follows stricter rules below: kept folders, fewer leftover candidates and
    // no junk clearing.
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
    // The leftovers folder is never walked, so earlier leftovers are not sorted again.
    skipWalk.add(new File(home(top), LEFT_DIR).getPath());

    /* walk everything in one pass */
    List<FileInfo> files = new ArrayList<>();
    List<File> dirs = new ArrayList<>();
    long t0 = System.currentTimeMillis();
    Set<String> skip = skipWalk;
    AtomicBoolean cx = previewCancel;
    // System items are always skipped here, and every readable folder is collected in dirs for the
    // emptying pass.
    walk(Collections.singletonList(top), true, cx, counted(f -> files.add(f)), skip, dirs);
    if (cx != null && cx.get()) throw new UserError("Stopped");

    /* read dates and singers on a thread pool, counted in previewDone/previewTotal */
    previewPhase = "dates";
    Map<String, Meta.When> whenOf = new ConcurrentHashMap<>();
    Map<String, String> singerOf = new ConcurrentHashMap<>();
    // With "none" no dates or singers are read, since cleanSubDir then uses only the kind.
    if (!sort.equals("none")) {
      ExecutorService pool = Executors.newFixedThreadPool(THREADS);
      long total = 0;
      for (FileInfo f : files) {
        if (NEVER.contains(extOf(f.name))) continue;
        if (f.kind.equals("Pictures") || f.kind.equals("Videos")) {
          total++;
          // previewDone counts every task, even one skipped after a stop, so it still reaches the
          // total as the pool drains.
          pool.execute(() -> { if (cx == null || !cx.get()) whenOf.put(f.path, Meta.of(new File(f.path), f.kind)); previewDone.incrementAndGet(); });
        } else if (f.kind.equals("Music")) {
          total++;
          pool.execute(() -> {
            if (cx == null || !cx.get()) {
              String singer = singerOf(new File(f.path));
              singerOf.put(f.path, singer == null ? "" : singer);
            }
            previewDone.incrementAndGet();
          });
        }
      }
      previewTotal.set(total);
      pool.shutdown();
      pool.awaitTermination(30, TimeUnit.MINUTES);
      if (cx != null && cx.get()) throw new UserError("Stopped");
    }

    /* build the plan, one trip over each file */
    previewPhase = "plan";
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
      // NEVER files and leftNever files stay in place and are counted in "stay".
      if (NEVER.contains(extOf(f.name))) { alreadyHome.add(f.path); continue; }
      /* a file leftNever protects stays where it is */
      if (leftNever(new File(f.path))) { alreadyHome.add(f.path); continue; }
      String relPath = rel(top, f.path);
      Meta.When when = whenOf.get(f.path);
      // A date the pool did not record is read once more here, so a failure there does not leave
      // when empty.
      if (when == null && !sort.equals("none") && (f.kind.equals("Pictures") || f.kind.equals("Videos")))
        try { when = Meta.of(new File(f.path), f.kind); } catch (Throwable ignored) { }
      String singer = singerOf.get(f.path);
      String goDir = cleanDir(f.kind, sort, relPath, f.name, when, singer);
      File out = new File(under(top, goDir), f.name);
      // A file already at its target, ignoring case, is counted as already sorted and gets no
      // move.
      if (out.getPath().equalsIgnoreCase(f.path)) { already++; continue; }
      File unique = uniquePath(out, taken);
      taken.add(unique.getPath().toLowerCase(Locale.ROOT));
      Move mv = new Move();
      mv.from = f.path;
      mv.to = unique.getPath();
      mv.kind = f.kind;
      mv.size = f.size;
      mv.name = f.name;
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
      // A child being moved away or already emptied does not count. On the phone any other child
      // keeps the folder; elsewhere only junk files may remain, and they go to the trash.
      for (String nm : names) {
        File kid = new File(d, nm);
        if (movedFrom.contains(kid.getPath()) || emptied.contains(kid.getPath())) continue;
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
          j.to = uniquePath(under(trashAt(top), LEFTOVERS + "/" + rel), taken).getPath();
          taken.add(j.to.toLowerCase(Locale.ROOT));
          j.kind = "junk";
          j.size = jf.length();
          j.name = jf.getName();
          j.singer = TRASH + "/" + LEFTOVERS;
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
      if (i > 0) liveUnder.add(r.substring(0, i).toLowerCase(Locale.ROOT));
    }
    File[] tls = top.listFiles();
    if (tls != null) {
      Arrays.sort(tls);
      for (File d : tls) {
        if (!d.isDirectory()) continue;
        String nm = d.getName();
        String nml = nm.toLowerCase(Locale.ROOT);
        // Hidden and "$" names, LEFT_NEVER_TOP names, the home folder and system folders are never
        // leftovers.
        if (nml.startsWith(".") || nml.startsWith("$") || LEFT_NEVER_TOP.contains(nml)
            || nml.equals(HOME.toLowerCase(Locale.ROOT)) || isSystemDir(d)) continue;
        if (keepLower.contains(d.getPath().toLowerCase(Locale.ROOT))) continue;
        if (emptied.contains(d.getPath())) continue;
        if (skipWalk.contains(d.getPath())) continue;
        if (phone && (PHONE_STD_TOP.contains(nml) || PHONE_SKIP_TOP.contains(nml) || PHONE_KEEP.contains(nml))) continue;
        if (phone && !liveUnder.contains(nml)) continue;
        if (leftNever(d)) continue;
        // Emptied folders count as claimed and moved files as served, so leftPlan ignores what the
        // moves and removals already deal with.
        leftPlan(top, d, emptied, movedFrom, taken, plan.leftovers, 0);
      }
    }
    // Sorted by target ignoring case; junk moves are added after, so they run once the regular
    // moves are done.
    Collections.sort(plan.moves, new Comparator<Move>() {
      public int compare(Move a, Move b) { return a.to.compareToIgnoreCase(b.to); }
    });
    plan.moves.addAll(junkMoves);
    cleanPlan = plan;

    /* per-category counts and a tree of the target folders */
    Map<String, long[]> catCount = new LinkedHashMap<>();
    for (String c : CATS) catCount.put(c, new long[2]);
    Node tree = new Node("");
    for (Move mv : plan.moves) {
      if (mv.kind.equals("junk")) continue;
      long[] cc = catCount.get(mv.kind);
      cc[0]++;
      cc[1] += mv.size;
      tree.count++;
      tree.bytes += mv.size;
      Node cur = tree;
      for (String part : mv.singer.split("/")) {
        cur = cur.kid(part);
        cur.count++;
        cur.bytes += mv.size;
      }
      // Up to three file names are kept at the deepest folder as examples.
      if (cur.samples.size() < 3) cur.samples.add(mv.name);
    }
    List<Map<String, Object>> cats = new ArrayList<>();
    for (Map.Entry<String, long[]> e : catCount.entrySet())
      cats.add(Json.obj("name", e.getKey(), "count", e.getValue()[0], "bytes", e.getValue()[1]));

    /* a sample of the moves and of the folders removed */
    List<Map<String, Object>> sample = new ArrayList<>();
    long shown = 0;
    // An even spread of at most 40 moves: with 1000 moves step is 25, so indexes 0, 25 and on to
    // 975 are shown.
    int step = Math.max(1, plan.moves.size() / 40);
    for (int i = 0; i < plan.moves.size() && shown < 40; i += step) {
      Move mv = plan.moves.get(i);
      sample.add(Json.obj("from", rel(top, mv.from), "to", rel(top, mv.to)));
      shown++;
    }
    List<String> removals = new ArrayList<>();
    // removeDirs is deepest first, so reading from the end shows the shallowest 30 folders.
    for (int i = plan.removeDirs.size() - 1; i >= 0 && removals.size() < 30; i--)
      removals.add(rel(top, plan.removeDirs.get(i)));

    /* the files we left alone, and the leftovers we set aside, with the space they take */
    List<String> staySamples = new ArrayList<>();
    for (int i = 0; i < alreadyHome.size() && i < 10; i++) staySamples.add(rel(top, alreadyHome.get(i)));
    long openTotal = 0, openBytes = 0;
    List<Map<String, Object>> openSample = new ArrayList<>();
    // Leftover moves store file counts in id, so these sums give files and bytes set aside.
    for (Move o : plan.leftovers) { openTotal += o.id; openBytes += o.size;
      if (openSample.size() < 30) openSample.add(Json.obj("from", rel(top, o.from), "to", rel(top, o.to), "files", o.id)); }

    // "moves" leaves the junk moves out, while "junk" counts them on their own.
    return Json.obj(
        "leftovers", plan.leftovers.size(), "leftoverFiles", openTotal, "leftoverBytes", openBytes,
        "leftoverSample", openSample, "leftoverDir", HOME + "/" + LEFT_DIR,
        "top", top.getPath(), "name", plan.name, "phone", phone, "sort", sort,
        "files", files.size(), "moves", plan.moves.size() - junkMoves.size(), "bytes", toMove,
        "already", already, "stay", alreadyHome.size(), "staySample", staySamples,
        "junk", junkMoves.size(),
        "cats", cats, "tree", tree.json(4).get("kids"),
        "removeCount", plan.removeDirs.size(), "removeSample", removals, "sample", sample,
        "ms", System.currentTimeMillis() - t0);
  }

  static String n(File file) {
    return file.getName();
  }

  /** carry out the plan cleanPreview built, on its own thread. */
  Object cleanApply() {
    // Refuses a plan with nothing to move, since a preview that found everything in order leaves
    // no work.
    CleanPlan cp = cleanPlan;
    if (cp == null || (cp.moves.isEmpty() && cp.leftovers.isEmpty())) throw new UserError("Nothing to move. Make the preview again.");
    if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");
    refreshVolumes();
    /* every path the clean touches must be writable before it starts */
    List<String> all = new ArrayList<>();
    // Every source, target and folder to remove is checked, so a drive needing a grant fails
    // before any file moves.
    for (Move mv : cp.moves) { all.add(mv.from); all.add(mv.to); }
    for (Move mv : cp.leftovers) { all.add(mv.from); all.add(mv.to); }
    all.addAll(cp.removeDirs);
    ensureCanWrite(all);
    ApplyJob job = new ApplyJob();
    // Regular moves and leftover folders count toward one total for the progress bar.
    job.total = cp.moves.size() + cp.leftovers.size();
    job.started = System.currentTimeMillis();
    applyJob = job;
    final CleanPlan plan = cp;
    jobApplyRec(job, "clean_apply", "Clean Start", cp.moves, cp);
    new Thread(() -> runClean(job, plan), "seder-clean").start();
    return Json.obj("ok", true);
  }

    /**
     * On a resume, log, made and removed start from the state the interrupted run saved.
     */
    void runClean(ApplyJob job, CleanPlan plan) {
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
                    // Walks up from the target until the top or a folder already seen. For
                    // top/HOME/Music/X/a.mp3 where only X is missing, birth holds X, and the next
                    // file into X records nothing new.
                    while (parent != null && !parent.equals(plan.top) && !madeSeen.contains(parent.getPath())) {
                        if (!parent.isDirectory()) birth.add(parent.getPath());
                        madeSeen.add(parent.getPath());
                        parent = parent.getParentFile();
                    }
                    Jobs.intent(job.journal, mv.from, dest.getPath());
                    mv(new File(mv.from), dest, job.copied);
                    Jobs.journal(job.journal, mv.from, dest.getPath());
                    slow();                  // pacing hook
                    // New parents are recorded only after the move has succeeded.
                    made.addAll(birth);      // now the move exists → its new parents are undo's to remove
                } catch (Exception e) {
                    err = e.getMessage();
                    // forget the parents again — don't keep dirs for moves that never happened
                    File parent = dest.getParentFile();
                    // On failure the whole parent chain is forgotten, so the next move into those
                    // folders checks them again and records any that still do not exist.
                    while (parent != null && !parent.equals(plan.top)) { madeSeen.remove(parent.getPath()); parent = parent.getParentFile(); }
                }
                synchronized (job) {
                    job.done++;
                    if (err != null) job.failed.add(Json.obj("path", mv.from, "error", err));
                    else { job.moved++; log.add(new String[]{mv.from, dest.getPath()}); written.add(mv.from); written.add(dest.getPath()); }
                }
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
                if (keepMade.contains(dir)) continue;               // a moved file created it — leave it
                // Only empty folders go; a folder that still holds something is left alone and not
                // logged.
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
                    // Checked again at run time, since the folder may have changed since the
                    // preview.
                    boolean guarded = isDir && leftNever(from);
                    File dest = null;
                    String e = !isDir ? "folder is gone" : guarded ? "protected" : null;
                    if (isDir && !guarded) {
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
                    // Saved after every leftover folder, since one such move can carry many files.
                    undoFile = saveUndo(plan.undoKind, log, undoFile, removed, made);
                    job.undoFile = undoFile;
                }
            }
        } finally {
            // a run that ends early must still leave an undo file behind
            if (!log.isEmpty() || !removed.isEmpty()) job.undoFile = saveUndo(plan.undoKind, log, undoFile, removed, made);
            // Runs other than "home" record the cleaned top only when something moved; "home" runs
            // relink and tidy the home setup instead.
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
            // The plan is dropped, so a second apply needs a fresh preview.
            cleanPlan = null;
            job.copying = false;       // done on success, stop or error alike
            job.finished = true;
            try { pf.mediaChanged(written); } catch (Throwable ignored) {}
        }
    }

    /**
     * A top is never removed, and a missing, unreadable or non-empty folder gives false; a drive
     * needing a grant also gives false instead of throwing.
     */
    boolean rmdirIfEmpty(File f) {
        String[] kids = f.list();
        if (kids == null || kids.length > 0 || isTop(f)) return false;
        // Folders on other storage go through their writer.
        DocWriter w; try { w = writerFor(f); } catch (UserError e) { return false; }
        return w == null ? f.delete() : w.rmdir(f);
    }

    /**
     * A false mkdirs is fine when the folder already exists; anything else is an IOException
     * naming the folder.
     */
    void mkdirsAny(File dir) throws IOException {
        DocWriter w = writerFor(dir);
        if (w != null) w.mkdirs(dir);
        else if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("could not make folder " + dir.getName());
    }

    // ---- plumbing shared by everything ----

    Jobs jobs() {
        // Made from the data folder on first use and kept.
        Jobs j = jobsReg;
        if (j == null) { j = Jobs.of(dataDir); jobsReg = j; }
        return j;
    }
    /**
     * A pacing hook: pauses SLOW_MS per call, and does nothing at 0.
     */
    static void slow() { long ms = SLOW_MS; if (ms > 0) try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    /** Count every file onward — used by the preview walk so it can update a live counter. */
    OnFile counted(OnFile f) { return f2 -> { previewFiles.incrementAndGet(); f.file(f2); slow(); }; }

    static String num(long n) { return Jobs.num(n); }

    /**
     * For example 1,610,612,736 bytes gives "1.5 GB", 5,242,880 gives "5 MB", and 500 gives "0
     * KB".
     */
    static String sizeText(long bytes) {
        if (bytes >= 1073741824L) return String.format(Locale.US, "%.1f GB", bytes / 1.073741824E9);
        if (bytes >= 1048576L) return String.format(Locale.US, "%.0f MB", bytes / 1.048576E6);
        return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
    }

    // ---- Duplicates: started as a background job the way scans are ----

    Object jobDupes(Map<String, Object> p) {
        // scanStart runs before a job record is made, so a refusal there leaves no record; then
        // job is the scan it just started.
        String path = Json.s(p, "path", PHONE);
        boolean skipSystem = Json.b(p, "skipSystem", true);
        boolean look = Json.b(p, "look", true);
        long minSize = Json.l(p, "minSize", 0L);
        if (previewBusy) throw new UserError("Seder is still looking at your files. Tap the bar at the bottom to see it.");
        Map<String, Object> out = (Map<String, Object>) scanStart(path, skipSystem, minSize, look);
        Jobs jr = jobs();
        Jobs.Job job = jr.start("dupes", "Duplicates",
                Json.obj("path", path, "skipSystem", skipSystem, "minSize", minSize, "look", look));
        watchDupes(job, this.job);
        out.put("job", job.id);
        return out;
    }

    /** Keeps a job record's progress and result in step with a duplicate scan. */
    void watchDupes(Jobs.Job job, ScanJob sj) {
        // est is the file count the last scan of this root found. Counting maps to 0–39 (est
        // 10,000 and 5,000 found gives 20); hashing to 40–85 (100 of 200 gives 62); pictures to
        // 85–99.
        String countKey = "dupes:" + sj.root;
        long est = jobs().lastCount(countKey);
        job.cancel = sj.cancel;
        job.prov = new Jobs.Provider() { @Override public void tick(Jobs.Job j) {
            String phase = sj.phase;
            long found = sj.files.get();
            j.count = found;
            if (phase.equals("listing")) {
                j.pct = est > 0 ? (int) Math.min(39, found * 40 / est) : -1;
                j.line = "Counting files · " + num(found);
            } else if (phase.equals("hashing")) {
                long need = sj.toHash.get();
                j.pct = 40 + (int) (need > 0 ? Math.min(need, sj.hashed.get()) * 45 / need : 0);
                j.line = "Comparing " + num(sj.hashed.get()) + " of " + num(need) + " files";
            } else if (phase.equals("verifying")) {
                long need = sj.bigTotal.get();
                j.pct = 85;
                j.line = "Checking big files · " + num(sj.bigFilesDone.get()) + " of " + num(sj.bigFiles.get());
            } else if (phase.equals("pictures")) {
                long need = sj.picTotal.get();
                j.pct = 85 + (int) (need > 0 ? Math.min(need, sj.picDone.get()) * 14 / need : 0);
                j.line = "Looking at pictures · " + num(sj.picDone.get()) + " of " + num(need);
            } else if (phase.equals("done")) {
                jobs().count(countKey, found);
                long extras = 0; List<Object> dg = sj.groups;
                if (dg != null) for (Object x : dg) {
                    Object f2 = x instanceof Map ? ((Map<?, ?>) x).get("files") : null;
                    // Each group keeps one file, so extras counts the rest.
                    if (f2 instanceof List) extras += Math.max(0, ((List<?>) f2).size() - 1);
                }
                // Read this scan's status by making it the current one for a moment.
                Object overview;
                // The previous scan is put back in finally, even if scanStatus throws; the lock keeps
                // a scan started meanwhile from being overwritten by it.
                synchronized (Core.this) {
                  ScanJob prev = Core.this.job; Core.this.job = sj;
                  try { overview = scanStatus(); } finally { Core.this.job = prev; }
                }
                jobs().finish(j, "done", extras == 0 ? "No doubles found · " + num(found) + " files checked"
                        : num(extras) + " found · " + sizeText(sj.wasted) + " extra", null, overview);
            } else if (phase.equals("cancelled")) {
                jobs().finish(j, "cancelled", "Stopped", null, null);
            } else jobs().finish(j, "error", "Stopped: " + (sj.error == null ? "" : sj.error), null, null);
        } };
    }

    /**
     * clean_scan goes to cleanPreview; every other kind is treated as an Organize preview.
     */
    Object previewCall(Jobs.Job job) throws Exception {
        Map<String, Object> p = job.params;
        if (job.kind.equals("clean_scan"))
            return cleanPreview(Json.s(p, "source", PHONE), Json.s(p, "sort", "smart"));
        return orgPreview(Json.s(p, "source", PHONE), Json.s(p, "dest", ""),
                Json.b(p, "subfolders", true), Json.b(p, "skipSystem", true));
    }

  /** Counts the files and builds the plan as one tracked job. */
  @SuppressWarnings("unchecked")
  Object jobPreview(String kind, String title, Map<String, Object> params, Jobs.Job adopt) throws Exception {
    // One preview at a time from this screen; never while a move is happening.
    synchronized (this) {
      // The check and the flag are set under one lock, so two requests cannot both start a
      // preview.
      if (previewBusy) throw new UserError("Seder is still looking at your files. Tap the bar at the bottom to see it.");
      if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");
      previewBusy = true;
    }
    // On a resume the existing record is reused instead of starting a new one.
    Jobs.Job job = adopt != null ? adopt : jobs().start(kind, title, params);
    // Counters are reset so progress starts from zero for this preview.
    previewFiles.set(0); previewDone.set(0); previewTotal.set(0); previewPhase = "count";
    AtomicBoolean cancel = new AtomicBoolean();
    previewCancel = cancel;
    job.cancel = cancel;
    // For example "clean_scan:@phone"; the count saved under it lets the next run estimate its
    // counting progress.
    String countKey = kind + ":" + Json.s(job.params, "source", PHONE);
    long est = jobs().lastCount(countKey);
    job.prov = new Jobs.Provider() {
      @Override public void tick(Jobs.Job j) {
        long n = previewFiles.get();
        j.count = n;
        String ph = previewPhase;
        if ("dates".equals(ph)) {
          long tot = previewTotal.get(), dn = previewDone.get();
          // Reading dates maps to 50–99: 100 of 400 read gives 50 + 12 = 62.
          j.pct = 50 + (int) (tot > 0 ? Math.min(dn, tot) * 49 / tot : 0);
          j.line = "Reading dates · " + num(Math.min(dn, tot)) + " of " + num(tot) + " files";
        } else if ("plan".equals(ph)) {
          j.pct = 99; j.line = "Making the plan · " + num(n) + " files";
        } else { // the count pass: estimate off last time
          // Counting maps to 0–49 against the last count: 1000 of 2000 gives 25; -1 means no
          // estimate yet.
          j.pct = est > 0 ? (int) Math.min(49, 50 * n / est) : -1;
          j.line = "Counting files · " + num(n);
        }
      }
    };
    try {
      Map<String, Object> p = (Map<String, Object>) previewCall(job);
      p.put("job", job.id);
      // cleanPreview returns the number of moves, while orgPreview returns the list itself.
      long moves = kind.equals("clean_scan") ? Json.l(p, "moves", 0L)
        : (p.get("moves") instanceof List ? ((List<?>) p.get("moves")).size() : 0);
      // Recording the id here is what lets the matching apply accept this list.
      if (kind.equals("clean_scan")) cleanPlanJob = job.id; else planJob = job.id;
      job.count = previewFiles.get();
      jobs().count(countKey, previewFiles.get());
      long orphans = kind.equals("clean_scan") ? Json.l(p, "leftovers", 0L) : 0;
      jobs().finish(job, "done",
        moves == 0 && orphans == 0 ? "Already in order · " + num(previewFiles.get()) + " files checked"
          : num(moves) + " files to sort" + (orphans > 0 ? " · " + num(orphans) + " leftover folders" : "") + " · not moved yet",
        null, p);
      return p;
    } catch (Exception e) {
      // A raised cancel flag means the user stopped it, so the record shows "cancelled" rather
      // than the error.
      jobs().finish(job, cancel.get() ? "cancelled" : "error",
        cancel.get() ? "Stopped" : String.valueOf(e.getMessage()), null, null);
      throw e;
    } finally {
      // Always cleared, so a failed or stopped preview never blocks the next one.
      previewCancel = null;
      previewPhase = "";
      previewBusy = false;
    }
  }

  /** Records an apply as a job: saves its plan so it can be resumed, and mirrors its progress. */
  void jobApplyRec(ApplyJob aj, String kind, String title, List<Move> moves, CleanPlan plan) {
    Jobs jb = jobs();
    // Clean and Organize applies record which preview produced their plan; home applies record
    // none.
    String planFrom = kind.equals("clean_apply") ? cleanPlanJob
      : kind.equals("home_apply") ? null : planJob;
    Jobs.Job rec = jb.start(kind, title,
      Json.obj("total", moves.size() + (plan != null ? plan.leftovers.size() : 0),
        "from", planFrom));
    List<Object> planMoves = new ArrayList<>();
    for (Move m : moves) planMoves.add(Json.obj(
      "from", m.from, "to", m.to, "size", m.size,
      "kind", m.kind, "name", m.name, "singer", m.singer));
    Map<String, Object> payload = Json.obj("kind", kind, "moves", planMoves);
    if (plan != null) {
      payload.put("undoKind", plan.undoKind);
      payload.put("top", plan.top.getPath()); payload.put("sort", plan.sort);
      payload.put("name", plan.name); payload.put("phone", plan.phone);
      payload.put("removeDirs", new ArrayList<>(plan.removeDirs));
      List<Object> lo = new ArrayList<>();
      for (Move m : plan.leftovers) lo.add(Json.obj(
        "from", m.from, "to", m.to, "size", m.size, "files", m.id));
      payload.put("leftovers", lo);
    }
    // The full plan, including leftovers and folders to remove for clean runs, is saved so
    // resumeApply can rebuild it.
    jb.savePlan(rec, payload);
    aj.rec = rec;
    aj.journal = jb.journalFile(rec);
    watchApply(rec, aj);
  }

  /** Mirror engine progress into the job's record. */
  void watchApply(Jobs.Job rec, ApplyJob aj) {
    // The record's cancel is the job's stop flag, so jobCancel stops the move loop.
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
          // Held at 99 until finished: 30 of 120 done gives 25.
          j.pct = total > 0 ? (int) Math.min(99, 100L * done / total) : -1;
          j.line = aj.phase.equals("folders") ? "Tidying empty folders · " + num(moved) + " files moved"
            : aj.phase.equals("leftovers") ? "Leftover folders → " + HOME + "/" + LEFT_DIR + " · " + num(aj.leftovers) + " moved"
            : num(moved) + " of " + num(total) + " files moved";
          return;
        }
        boolean stopped = aj.stop.get();
        List<Object> fl;
        synchronized (aj) {
          // At most 50 failures go into the stored result.
          fl = new ArrayList<>(aj.failed.subList(0, Math.min(50, aj.failed.size())));
        }
        String summary = num(moved) + " files moved"
          + (aj.removed > 0 ? " · " + num(aj.removed) + " empty folders" : "")
          + (aj.leftovers > 0 ? " · " + num(aj.leftovers) + " leftover folders → " + HOME + "/" + LEFT_DIR : "")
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
    // Nothing is recorded unless Extra has an unfinished job.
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
          // The first key holding a list or a number gives the count: a list by its size, a number
          // as it is.
          for (String k : new String[] {"files", "groups", "items", "list", "done"}) {
            Object v = ((Map<?, ?>) r).get(k);
            if (v instanceof List) { files = ((List<?>) v).size(); break; }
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
    // Runs on the caller's thread; a busy result closes the record as cancelled rather than as an
    // error.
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
    // A live job with a cancel flag is stopped through that flag and closes itself; a running
    // record with no live work is closed here.
    Jobs.Job j = jobs().find(id);
    if (j == null) return Json.obj("ok", false);
    if (j.cancel != null && j.live) j.cancel.set(true);
    else if (j.running()) jobs().finish(j, "cancelled", "Stopped", null, null);
    return Json.obj("ok", true);
  }

  /** Brings back, once, any job that was interrupted when Seder closed. */
  public void jobsResume() {
    // Returns early while V34.shabbos reports true for the data folder, and otherwise runs only
    // once per engine.
    if (V34.shabbos(dataDir)) return; // Shabbat: leave it alone
    if (!resumed.compareAndSet(false, true)) return;
    List<Jobs.Job> list = jobs().interrupted();
    if (list.isEmpty()) return;
    new Thread(new Runnable() {
      @Override public void run() {
        for (Jobs.Job j : list) {
          try { resumeOne(j); }
          catch (Throwable t) {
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
    // Duplicates restart from scratch with the saved settings, and this waits until the scan ends
    // or the record is closed.
    if (kind.equals("dupes")) {
      Map<String, Object> p = j.params;
      scanStart(Json.s(p, "path", PHONE), Json.b(p, "skipSystem", true),
        Json.l(p, "minSize", 0), Json.b(p, "look", true));
      ScanJob s = job;
      jobs().adopt(j, "Going on after Seder was closed");
      watchDupes(j, s);
      while (j.running() && s.finished == 0 && !s.phase.equals("cancelled")) Thread.sleep(200);
    } else if (kind.equals("clean_scan") || kind.equals("org_scan")) {
      jobs().adopt(j, "Going on after Seder was closed");
      try { jobPreview(kind, j.title, j.params, j); }
      catch (Exception e) {
        // jobPreview logs its own failures into the job; a refusal before it starts does not.
        if (j.running()) jobs().finish(j, "error", "Could not go on: " + e.getMessage(), null, null);
      }
    } else if (kind.equals("clean_apply") || kind.equals("org_apply") || kind.equals("home_apply")) {
      // Clean, Organize and home applies continue from their saved plan and journal.
      resumeApply(j);
    } else {
      // Any other kind cannot be continued and is closed with a note to run it again.
      jobs().finish(j, "cancelled", "Stopped when Seder was closed. Run it again from the menu.", null, null);
    }
  }

  /** Finish a copy move from its saved plan and journal; nothing is ever done twice. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  void resumeApply(Jobs.Job j) {
    // A missing or malformed plan closes the job as an error, and nothing is moved.
    Object plan = jobs().readPlan(j);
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
      // Sources the journal lists already moved; a source that is gone was moved elsewhere and is
      // counted as done but not moved.
      if (journal.containsKey(v.from)) continue; // already moved before the crash
      if (!new File(v.from).exists()) { jumped++; continue; } // already gone elsewhere
      mvs.add(v);
    }
    ApplyJob aj = new ApplyJob();
    aj.total = total;
    // done covers journal entries and vanished sources, so progress starts where the old run
    // stopped.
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
      for (String[] ml : half.moves) { aj.preLog.add(ml); seen.add(ml[0]); }
    }
    // …then the journal's moves fill in whatever that sheet missed.
    for (Map.Entry<String, String> e : journal.entrySet())
      if (seen.add(e.getKey())) { aj.preLog.add(new String[] { e.getKey(), e.getValue() }); }
    aj.undoFile = u;
    aj.rec = j; aj.journal = jobs().journalFile(j);
    try { refreshVolumes(); } catch (Throwable t) { /* go on with the volumes already known */ }
    applyJob = aj;
    jobs().adopt(j, "Going on after Seder was closed · " + num(journal.size()) + " already moved");
    watchApply(j, aj);
    // Clean and home runs rebuild a CleanPlan, so folder removal and leftovers still happen.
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
        aj.total++;
        Move v = new Move();
        v.from = Json.s(m, "from", ""); v.to = Json.s(m, "to", "");
        v.size = Json.l(m, "size", 0); v.id = (int) Json.l(m, "files", 0);
        v.kind = "folder"; v.name = new File(v.from).getName();
        // The journal holds leftovers too, and those were counted in moved above: with 10 journal
        // entries of which 2 are leftovers, moved ends at 8 and leftovers at 2.
        if (journal.containsKey(v.from)) { aj.moved--; aj.leftovers++; }
        else if (!new File(v.from).isDirectory()) aj.done++; // already gone elsewhere
        else plan2.leftovers.add(v);
      }
      // Every folder between a moved file and the top is treated as made, so undo tries to remove
      // them again when they are empty.
      if (plan2.undoKind.equals("clean")) {
        // The folders this run made are those that held a moved item.
        List<String> made = aj.preMade == null ? new ArrayList<>() : new ArrayList<>(aj.preMade);
        Set<String> mset = new HashSet<>(made);
        String pre = plan2.top.getPath() + File.separator;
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

  /**
   * A short time stamp for the UI, in US English: month abbreviation, day, then hour and minute
   * with AM or PM.
   */
  static String now() {
    return new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(new Date());
  }

  File saveUndo(String kind, List<String[]> moves) {
    return saveUndo(kind, moves, null);
  }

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
    // A new log gets a name from the time down to milliseconds, so names sort by time and undoLogs
    // can take the last one as newest; its targets are also noted as trashed.
    new File(dataDir, "undo").mkdirs();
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
      // Null dirs and made are written as empty lists, so readUndo() finds lists; extra may be
      // written as null. The log is replaced whole, so a failed write keeps the last one.
      Jobs.writeAtomic(file, Json.str(Json.obj("when", now(), "kind", kind, "moves", rows, "dirs",
          dirs == null ? new ArrayList<>() : dirs, "made", made == null ? new ArrayList<>() : made,
          "extra", extra)));
    } catch (IOException e) { }
    return file;
  }

  // The pending undo logs, oldest first.
  List<File> undoLogs() {
    // Only ".json" names count, so logs renamed to ".done" drop out.
    File[] files = new File(dataDir, "undo").listFiles();
    List<File> logs = new ArrayList<>();
    if (files != null) {
      for (File f : files) {
        if (f.getName().endsWith(".json")) logs.add(f);
      }
    }
    Collections.sort(logs);
    return logs;
  }

  @SuppressWarnings("unchecked")
  static UndoLog readUndo(File file) {
    // Any failure returns what was read so far; a log that could not be parsed keeps an empty
    // when, which undo() refuses.
    UndoLog log = new UndoLog();
    try {
      byte[] data = new byte[(int) file.length()];
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      in.readFully(data);
      in.close();
      Map map = (Map) Json.parse(new String(data, "UTF-8"));
      log.when = Json.s(map, "when", "");
      log.kind = Json.s(map, "kind", "organize");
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

  /**
   * Describes only the newest log. An "empty" log counts folders; a "nomedia" log also counts its
   * markers.
   */
  Object undoSummary() {
    List<File> logs = undoLogs();
    if (logs.isEmpty()) return null;
    UndoLog log = readUndo(logs.get(logs.size() - 1));
    int size = (log.kind.equals("empty") ? log.dirs : log.moves).size();
    int count = log.kind.equals("nomedia") && log.extra != null && log.extra.get("markers") instanceof List
        ? size + ((List) log.extra.get("markers")).size() : size;
    return Json.obj("when", log.when, "count", count, "kind", log.kind, "extra", log.extra);
  }

  // A log by its bare file name; anything that could point outside undo/ is refused.
  File undoFile(String name) {
    // Names with a slash, backslash or "..", or without ".json", are refused, so only a file
    // directly in the undo folder can be opened.
    File found = null;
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
    // Defaults to the newest log; a named log that is gone means it was already put back.
    if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");
    List<File> logs = undoLogs();
    if (logs.isEmpty()) throw new UserError("Nothing to undo");
    File file = logs.get(logs.size() - 1);
    if (name != null && !name.isEmpty()) {
      file = undoFile(name);
      if (file == null) throw new UserError("That was already put back.");
    }
    UndoLog log = readUndo(file);
    // Every log saveUndo writes has a time: a log without one could not be read, and is kept.
    if (log.when.isEmpty()) throw new UserError("That undo record could not be read.");
    refreshVolumes();
    List<String> touched = new ArrayList<>();
    // Only moves whose target still exists are checked for writable drives.
    for (String[] move : log.moves) {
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
      // Targets that are folders mark the original folder prefix, so removed folders inside them
      // wait until the folder is back.
      List<String> movedDirs = new ArrayList<>();
      for (String[] move : log.moves) {
        if (new File(move[1]).isDirectory()) movedDirs.add(move[0] + File.separator);
      }
      List<String> dirs = new ArrayList<>(log.dirs);
      // Reversing the deepest-first order makes parents come before children when folders are
      // recreated.
      Collections.sort(dirs, BY_DEPTH);
      Collections.reverse(dirs);
      for (String dir : dirs) {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
          boolean insideMoved = false;
          for (String prefix : movedDirs) {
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
    // The edited copy is moved to the trash first so the original can move back to its place.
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
    // Moves are undone newest first, so a chain a→b then b→c becomes c→b and then b→a.
    for (int k = log.moves.size() - 1; k >= 0; k--) {
      String[] move = log.moves.get(k);
      try {
        mv(new File(move[1]), new File(move[0]), null);
        restored++;
        changed.add(move[0]);
        changed.add(move[1]);
        // Kinds that do not restore folders just remove up to three emptied folders above the old
        // target.
        if (!restoresFolders) removeEmptyParents(new File(move[1]).getParentFile());
      } catch (Exception e) {
        failed.add(Json.obj("path", move[1], "error", e.getMessage()));
        // Adding at the front while walking backwards keeps failed moves in their original order.
        left.add(0, move);
      }
    }
    // Deferred folders are made only if the moved-back folder did not bring them back.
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
      // Made folders are tried deepest first, and only empty ones are removed.
      List<String> made = new ArrayList<>(log.made);
      Collections.sort(made, BY_DEPTH);
      for (String dir : made) rmdirIfEmpty(new File(dir));
    }
    if (log.kind.equals("nomedia") && log.extra != null && log.extra.get("markers") instanceof List) {
      for (Object o : (List) log.extra.get("markers")) {
        File marker = new File(String.valueOf(o));
        // Only empty files named .nomedia are deleted, so a marker the user filled is left.
        if (marker.isFile() && marker.length() == 0L && marker.getName().equals(".nomedia") && marker.delete()) {
          restored++;
          changed.add(marker.getParent());
        }
      }
    }
    // A fully reversed log is set aside; otherwise it keeps only the moves that failed.
    if (left.isEmpty()) {
      file.renameTo(new File(file.getPath() + ".done"));
    } else {
      saveUndo(log.kind, left, file, log.dirs, log.made, log.extra);
    }
    // Only the moves actually reversed are passed on, so a failed move keeps its link.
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
    // Stops at a top, at a folder that cannot be listed, at a non-empty one, or at a trash folder
    // holding only its .nomedia marker; del goes through a writer where needed.
    for (int level = 0; level < 3 && dir != null; dir = dir.getParentFile(), level++) {
      if (isTop(dir)) return;
      String[] names = dir.list();
      if (names == null) return;
      if (names.length == 1 && names[0].equals(".nomedia") && dir.getName().equals(TRASH)) return;
      if (names.length > 0 || !del(dir)) break;
    }
  }

  // ---------- Types ----------

  public interface Platform {
    /**
     * Defaults let a platform skip drives, writers, installs and contacts; a null volume list
     * makes refreshVolumes keep what it has, and a null writer means a grant is needed.
     */
    boolean hasPermission();
    void requestPermission();
    void reveal(String path);
    void quit();
    /**
     * Null, not an empty list, tells refreshVolumes the platform cannot enumerate drives.
     */
    default List<Vol> volumes() { return null; }
    default DocWriter docWriter(Vol v) { return null; }
    default void grant(Vol v) { }
    default boolean canInstallApps() { return true; }
    default boolean canShrinkVideo() { return false; }
    default void shrinkVideo(File in, File out, int quality, AtomicLong progress, AtomicBoolean cancel)
        throws Exception {
      throw new UserError("This device can't shrink videos.");
    }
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
    default String updateUrl() { return Updater.URL; }
  }

  /**
   * Phases run listing, hashing, then verifying only when big files need it, then pictures only
   * when look is on, then done, cancelled or error; finished stays 0 until done or error, which
   * resumeOne relies on.
   */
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

  /**
   * Children are kept in a case-insensitive sorted map, so "Music" and "music" become one node.
   */
  static final class Node {
    final String name;
    long count;
    long bytes;
    final Map<String, Node> kids = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final List<String> samples = new ArrayList<>();
    Node(String n) { name = n; }
    Node kid(String n) {
      Node c = kids.get(n);
      if (c == null) { c = new Node(n); kids.put(n, c); }
      return c;
    }
    /**
     * At most 40 children per level are output and the rest counted in more; at depth 0 no
     * children are output and more holds their total count.
     */
    Map<String, Object> json(int depth) {
      List<Object> out = new ArrayList<>();
      List<Node> list = new ArrayList<>(kids.values());
      // At depth 4 the children are ordered by category rather than by name.
      if (depth == 4) {
        Collections.sort(list, new Comparator<Node>() {
          @Override public int compare(Node x, Node y) { return catIndex(x.name) - catIndex(y.name); }
        });
      }
      int more = 0;
      if (depth > 0) for (Node c : list) {
        if (out.size() < 40) out.add(c.json(depth - 1)); else more++;
      }
      return Json.obj("name", name, "count", count, "bytes", bytes, "kids", out,
          "more", depth > 0 ? more : kids.size(), "samples", samples);
    }
  }

    static final class Visit implements Runnable {
        final Core core;
        final AtomicInteger pending; final ExecutorService ex;
        final AtomicBoolean cancel;
        final List<File> dirsOut; final boolean skipSystem; final Set<String> skipPaths;
        final Object lock; final OnFile onFile; final CountDownLatch done;
        final File dir; final int depth;
        Visit(Core core, File dir, int depth, AtomicInteger pending, ExecutorService ex,
             AtomicBoolean cancel, List<File> dirsOut, boolean skipSystem,
             Set<String> skipPaths, Object lock, OnFile onFile, CountDownLatch done) {
            this.core = core;
            this.pending = pending; this.ex = ex; this.cancel = cancel; this.dirsOut = dirsOut;
            this.skipSystem = skipSystem; this.skipPaths = skipPaths; this.lock = lock;
            this.onFile = onFile; this.done = done; this.dir = dir; this.depth = depth;
        }
        /**
         * pending grows before the task is queued, so the count cannot reach zero while a child
         * folder is still waiting.
         */
        void submit(File d, int dep) {
            pending.incrementAndGet();
            ex.execute(new Visit(core, d, dep, pending, ex, cancel, dirsOut, skipSystem,
                    skipPaths, lock, onFile, done));
        }
        public void run() {
            try {
                // A cancelled folder returns at once, but the finally block still lowers the count
                // so walk() ends.
                if (cancel != null && cancel.get()) return;
                File[] kids = dir.listFiles();
                if (kids == null) return;
                // Only folders that could be listed are reported.
                if (dirsOut != null) { synchronized (dirsOut) { dirsOut.add(dir); } }
                List<FileInfo> files = new ArrayList<>();
                for (File f : kids) {
                    String nm = f.getName();
                    if (f.isDirectory()) {
                        // never index Seder's own sorter/dedupe folders
                        if (nm.equals(TRASH) || nm.equals(DUPES)
                                || nm.equals(Extra.BACKUP)) continue;
                        if (skipSystem && core.isSystemDir(f)) continue;
                        if (skipPaths != null && skipPaths.contains(f.getPath())) continue;
                        // Children are queued only up to depth 40, so the deepest folders visited
                        // are at depth 41.
                        if (depth <= 40) submit(f, depth + 1);
                    } else if (f.isFile()) {
                        if (skipSystem && isSystemFile(nm)) continue;
                        files.add(new FileInfo(f));
                    }
                }
                // ONE synchronized hand-off per folder instead of per file
                if (!files.isEmpty()) {
                    // All files of one folder are handed over under the shared lock at once, so
                    // callbacks never run at the same time.
                    synchronized (lock) {
                        for (FileInfo f : files) onFile.file(f);
                    }
                }
            } catch (Throwable t) { // a bad node must never wedge the crawl
            } finally {
                // The task that brings pending to zero opens walk()'s latch.
                if (pending.decrementAndGet() == 0) done.countDown();
            }
        }
    }
}
