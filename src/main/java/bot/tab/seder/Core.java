package bot.tab.seder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/** The engine core. Device chores go through the {@link Platform} adapter. */
public final class Core {

  /** An error whose message is shown to the user as is. */
  public static final class UserError extends RuntimeException {
    public UserError(String s) { super(s); }
  }

  /** State of one running apply (move) job. */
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

  /** One planned file move. */
  static final class Move {
    String from;
    int id;
    String kind;
    String name;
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
    String undoKind = "clean";
    List<Move> moves = new ArrayList<>();
    List<String> removeDirs = new ArrayList<>();
    List<Move> leftovers = new ArrayList<>();
  }

  static final int EDGE = 65536;
  /** The folder Seder owns on each drive. */
  public static volatile String HOME = "Seder";
  public static final String TRASH = "Seder Trash";
  /** Home path for a volume root. */
  public static File home(File r) { return new File(r, HOME); }
  public static File trashAt(File r) { return new File(home(r), "Seder Trash"); }
  /** Every folder used as trash on a volume: the one under home, then one at the volume root. */
  public static List<File> trashDirs(File r) {
    List<File> d = new ArrayList<>();
    // The trash under home comes first, then the one at the volume root.
    d.add(trashAt(r));
    d.add(new File(r, "Seder Trash"));
    return d;
  }
  /** Append every item across every trash folder on a volume. */
  public static void collectTrash(File r, List<File> into) {
    for (File td : trashDirs(r)) collect(td, into);
  }
  public static final String PHONE = "@phone";
  public static final String WIN_DUPES = "Seder Duplicates";
  static final String LEFTOVERS = "Clean Start leftovers";
  static final String LEFT_DIR = "Leftovers";
  /** Every engine alive, so one can tell whether another is busy. */
  static final Set<Core> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

  final File root;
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
  final Map<String, Boolean> writableCache = new ConcurrentHashMap<>();
  /** LRU cache of file hashes, capped at 300,000 entries. */
  private final Map<String, String> hashCache =
      new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
          return size() > 300_000;
        }
      };
  private volatile boolean hashCacheDirty;
  private volatile boolean hashCacheLoaded;

  volatile ScanJob job;
  volatile AtomicBoolean prevCancel;
  volatile boolean previewBusy;
  final AtomicLong prevFiles = new AtomicLong(), prevDone = new AtomicLong(), prevTotal = new AtomicLong();
  volatile String prevPhase = "";
  volatile ApplyJob applyJob;
  volatile String cleanPlanJob = "";
  volatile String planJob = "";
  final AtomicBoolean resumed = new AtomicBoolean();
  volatile CleanPlan cleanPlan;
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

  static final String[][] WA_ROOTS = {
    {"Android/media/com.whatsapp/WhatsApp/Media", "WhatsApp"},
    {"WhatsApp/Media", "WhatsApp"},
    {"Android/media/com.whatsapp.w4b/WhatsApp Business/Media", "WhatsApp Business"},
    {"WhatsApp Business/Media", "WhatsApp Business"},
  };

  static final String[] SHOT_DIRS = {"DCIM/Screenshots", "Pictures/Screenshots", "Pictures/Screenshot",
    "DCIM/Screenshot", "Screenshots"};
  static final Set<String> APP_EXT = new HashSet<>(
    Arrays.asList("apk", "xapk", "apks", "apkm", "exe", "msi"));
  static final Set<String> PARTIAL_EXT = new HashSet<>(
    Arrays.asList("crdownload", "part", "partial", "tmp", "download", "pending"));
  static final String[] DL_FOLDERS = {"Pictures", "Videos", "Music", "Documents", "Apps", "Other"};

  /** File extension → category folder. */
  static final Map<String, String> EXT = new HashMap<>();
  static {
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
   * These set entries are all lower case, so lookups must use lower-cased names.
   */
  static final Set<String> SYS_DIRS = new HashSet<>(Arrays.asList("android", "lost.dir", "$recycle.bin",
    "system volume information", "node_modules", ".git", "cache", ".thumbnails"));
  static final Set<String> SYS_FILES = new HashSet<>(Arrays.asList("thumbs.db", "desktop.ini", ".ds_store", ".nomedia"));
  /**
   * Twice the processor count, kept within 4 to 8. For example, 1 core gives 4, 3 cores give 6 and
   * 16 cores give 8.
   */
  static final int THREADS = Math.max(4, Math.min(8, Runtime.getRuntime().availableProcessors() * 2));
  static final Set<String> TRASH_KINDS = new HashSet<>(
    Arrays.asList("trash", "blur", "similar", "olddl", "wa", "shrink", "editreplace", "screens"));
  static final String[] CATS = {"Pictures", "Videos", "Music", "Documents", "Other"};
  /** "Singer - Title" file names, with an optional track number in front. */
  static final Pattern NAME_SINGER =
    Pattern.compile("^\\s*(?:\\d{1,3}\\s*[-._)]\\s*)?(.+?)\\s+[-\u2013\u2014]\\s+.+$");
  static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August",
    "September", "October", "November", "December"};
  static final String[] SORTS = {"none", "year", "month", "day", "smart"};
  /** Deepest paths first, so children come before their parents. */
  static final Comparator<String> BY_DEPTH = (a, b) -> {
    // Deeper paths sort first, and equal depths sort in reverse string order, so "a/b/c" comes
    // before "a/b".
    int da = depthOf(a), db = depthOf(b);
    if (da != db) return db - da;
    return b.compareTo(a);
  };
  static final Set<String> PHONE_SKIP_TOP = new HashSet<>(Arrays.asList("whatsapp", "whatsapp business",
    "ringtones", "notifications", "alarms"));
  static final Set<String> PHONE_KEEP = new HashSet<>(Arrays.asList("dcim", "dcim/camera", "dcim/screenshots",
    "dcim/screen recordings", "pictures", "pictures/screenshots", "movies", "music", "download",
    "documents", "podcasts", "audiobooks", "recordings", "bluetooth", "ringtones", "notifications",
    "alarms"));
  static final Set<String> LEFT_NEVER_TOP = new HashSet<>(Arrays.asList("android", "lost.dir",
    "system volume information", "$recycle.bin", "recycler", "recycled", "found.000", "dcim", "private",
    "avchd", "misc", "mp_root", "whatsapp", "whatsapp business", "seder", "seder trash", "seder duplicates",
    "seder backup"));
  static final Set<String> PHONE_STD_TOP = new HashSet<>(Arrays.asList("download", "downloads", "dcim",
    "pictures", "music", "movies", "documents", "alarms", "ringtones", "notifications", "podcasts",
    "audiobooks", "recordings", "bluetooth", "screenshots", "sounds", "call", "videos"));
  /**
   * The pattern has no case flag, so only lower-case names match. "img_2021.jpg" and
   * "20210101_120000.jpg" both match.
   */
  static final Pattern CAM_NAME = Pattern.compile(
    "^(img|pxl|dsc|dscn|dscf|dji|mvimg|pano|burst|vid|mvi|gopr|photo|video)[_-]?\\d.*|^\\d{8}[_-]\\d{6}.*");
  static final Pattern WA_NAME = Pattern.compile("^(img|vid|aud|ptt|stk|doc)-\\d{8}-wa\\d+.*");
  static volatile long SLOW_MS = Long.getLong("seder.slowWalk", 0L);
  /** Extra tool kind → title. */
  static final Map<String, String> X_TITLES = new HashMap<>();
  static {
    String[] pairs = {"blur", "Blurry photos", "similar", "Similar photos", "olddl", "Old downloads", "wa",
      "WhatsApp media", "videos", "Big videos", "shrink", "Shrink videos", "backup", "Backup", "rename",
      "Rename photos", "nomedia", "Hide a folder"};
    // A trailing unpaired entry is ignored, because the loop needs both key and title.
    for (int i = 0; i + 1 < pairs.length; i += 2) X_TITLES.put(pairs[i], pairs[i + 1]);
  }

  public Core(File root, List<File> extraRoots, File dataDir, Platform pf) {
    this.root = root;
    this.extraRoots = extraRoots == null ? new ArrayList<>() : extraRoots;
    this.dataDir = dataDir;
    this.pf = pf;
    this.pics = new Pic(new File(dataDir, "pichash.tsv"));
    new File(dataDir, "undo").mkdirs();
    List<Vol> nv = new ArrayList<>();
    // Every extra root starts out as an "SD card" drive until refreshVolumes reads the platform
    // list.
    for (File r : this.extraRoots) nv.add(new Vol(r, "SD card", "sd"));
    vols = nv;
    // LIVE is a WeakHashMap, which is not thread-safe, so every use locks on it. An engine no
    // longer referenced drops out by itself.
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
    Updater u = updater;
    // Double-checked on the volatile field, so at most one Updater is made even when several
    // threads race.
    if (u == null) synchronized (this) {
      if (updater == null) updater = new Updater(dataDir, pf.updateUrl());
      u = updater;
    }
    return u;
  }
  Map<String, Object> updateCheck() {
    Updater u = upd();
    int cur = pf.appVersionCode();
    // A failing sweep of old downloads must not block the check itself.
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
    Updater u = upd();
    Updater.Info info = u.latest;
    if (info == null || !"ready".equals(u.phase))
      throw new UserError("The update is not downloaded yet. Tap Update now.");
    if (!Updater.isNewer(info, pf.appVersionCode()))
      throw new UserError("You already have the newest version.");
    // Permission is asked before the file is checked, so the APK is verified right before the
    // installer opens.
    if (!pf.canInstallApps())
      return Json.obj("needsAllow", true);
    File apk = u.apkFile(info);
    if (!Updater.verify(apk, info)) {
      // A damaged APK is deleted and the phase set to "error", so the next status shows the retry
      // message.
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
    // The lists are replaced whole, never changed in place, so a reader holding the old list is
    // unaffected.
    if (found == null) return;
    // Skip broken entries and the root, and drop a drive reported twice.
    List<Vol> lv = new ArrayList<>();
    List<File> lh = new ArrayList<>();
    java.util.Set<String> seen = new java.util.HashSet<>();
    for (Vol v : found) {
      if (v == null || v.path == null) continue;
      // A second drive is recognised by identical path strings only.
      if (!v.path.isDirectory() || v.path.equals(root) || !seen.add(v.path.getPath())) continue;
      lv.add(v);
      lh.add(v.path);
    }
    vols = lv;
    extraRoots = lh;
  }

  /** The drive a path sits on, or null for the phone. */
  Vol volOf(File p) {
    String ps = p.getPath();
    // The separator is added so "/mnt/sd1" does not claim "/mnt/sd10/a.jpg". Paths are compared as
    // plain strings, and the first listed drive that matches wins.
    for (Vol v : vols)
      if (ps.equals(v.path.getPath()) || ps.startsWith(v.path.getPath() + File.separator))
        return v;
    return null;
  }

  /** Can plain file calls write to the drive? Probed once with a temp file, then cached. */
  boolean writable(Vol v) {
    // An explicit setting wins, then the cached answer, and only then a live probe.
    if (v.writable != null) return v.writable;
    Boolean c = writableCache.get(v.path.getPath());
    if (c != null) return c;
    // The nanoTime suffix keeps probe names apart. If a file with that name already exists,
    // createNewFile returns false and the drive counts as not writable.
    File probe = new File(v.path, ".seder-write-test-" + System.nanoTime());
    boolean ok = false;
    try { ok = probe.createNewFile(); } catch (Exception ignored) {}
    // A probe that was made but cannot be deleted also counts as not writable.
    if (ok) ok = probe.delete();
    // The answer is cached by path, including false. grant() clears the entry so a new grant shows
    // up.
    writableCache.put(v.path.getPath(), ok);
    return ok;
  }

  /** The doc writer for {@code p}'s drive, or null when plain file calls work.
   *  Throws {@link UserError} when the drive still needs a grant. */
  DocWriter writerFor(File p) {
    Vol v = volOf(p);
    if (v == null || writable(v)) return null;
    DocWriter w = pf.docWriter(v);
    if (w == null) throw new UserError(needGrant(v));
    return w;
  }

  static String needGrant(Vol v) {
    return "Seder needs your OK to change files on \u201c" + v.name + "\u201d. Tap Allow on the drive, then try again.";
  }

  /** Fail fast, before a long run, when any listed file sits on a drive that needs a grant. */
  void ensureCanWrite(Collection<String> paths) {
    java.util.Set<Vol> seen = new java.util.HashSet<>();
    for (String s : paths) {
      Vol v = volOf(new File(s));
      // Each drive is checked once, and phone paths are skipped. writerFor throws UserError for
      // the first drive that still needs a grant.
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
    refreshVolumes();
    ArrayList<Map<String, Object>> out = new ArrayList<>();
    out.add(Json.obj("name", "Phone / tablet", "path", PHONE, "kind", "phone",
        "free", root.getUsableSpace(), "total", root.getTotalSpace(), "writable", true, "needsGrant", false));
    for (Vol v : vols) {
      boolean w = writable(v);
      // needsGrant is true only when plain writes fail and the platform has no doc writer yet.
      boolean ng = !w && (pf.docWriter(v) == null);
      ArrayList<File> ras = new ArrayList<>(); collectTrash(v.path, ras);
      long rab = 0; for (File r : ras) rab += r.length();
      out.add(Json.obj("name", v.name, "path", v.path.getPath(), "kind", v.kind,
          "free", v.path.getUsableSpace(), "total", v.path.getTotalSpace(),
          "writable", w, "needsGrant", ng,
          "trashCount", ras.size(), "trashBytes", rab));
    }
    return out;
  }

  /** Ask the platform for write access to a drive, unless it is already there. */
  Object grant(String path) {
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
    // Order matters: writers are looked up first, so a drive lacking a grant fails with UserError
    // before anything is touched.
    DocWriter srcW = writerFor(src);
    DocWriter dstW = writerFor(dst);
    if (dstW == null && srcW == null) { moveFile(src, dst, bytes); return; }
    if (dst.exists()) throw new IOException("a file with that name is already there");
    if (!src.exists()) throw new IOException("file is gone");
    File p = dst.getParentFile();
    if (dstW != null) dstW.mkdirs(p);
    else if (p != null && !p.isDirectory() && !p.mkdirs())
      throw new IOException("could not make folder " + p.getName());
    // srcW is only non-null when src is on a listed drive, so this identity test means both ends
    // are on that same drive. A native move there needs no byte copy.
    if (srcW != null && volOf(src) == volOf(dst)) { srcW.move(src, dst); return; }
    // Otherwise copy, check the length, then delete the original.
    long len = src.length(), mtime = src.lastModified();
    InputStream in = new FileInputStream(src);
    // Once both streams are open, the finally below closes them even when a read or write fails.
    OutputStream out = (dstW != null) ? dstW.create(dst) : new FileOutputStream(dst);
    long done = 0;
    try {
      byte[] buf = new byte[1 << 20];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n); done += n;
        // Bytes are counted as they are written, so a copy that later fails has still added to the
        // running total.
        if (bytes != null) bytes.addAndGet(n);
      }
    } finally { in.close(); out.close(); }
    // Both the count written and the length on disk must equal the source length. Otherwise the
    // partial copy is removed and the source is kept.
    if (done != len || dst.length() != len) {
      if (dstW != null) dstW.delete(dst); else dst.delete();
      throw new IOException("copy was incomplete");
    }
    // The time is set only through plain file calls. A doc writer copy keeps whatever time the
    // drive gives it.
    if (dstW == null) dst.setLastModified(mtime);
    // The source is deleted only after the copy is checked. A failed delete leaves two copies and
    // reports it.
    boolean gone = (srcW != null) ? srcW.delete(src) : src.delete();
    if (!gone) throw new IOException("copied, but the original could not be removed");
  }

  /** Delete a file, through the doc writer where needed. False when the drive still needs a grant. */
  boolean del(File f) {
    DocWriter w;
    // A drive that needs a grant gives false here instead of throwing, so bulk deletes can carry
    // on.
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
      // A null listing (not a folder, or unreadable) and a non-empty folder both give false
      // without calling delete.
      String[] kids = d.list();
      return kids != null && kids.length == 0 && delete(d);
    }
    void move(File src, File dst) throws IOException;
  }
}
