/*
 * Keeps user settings in prefs.json under the data directory, and each change reads the whole map
 * and rewrites it through a temp file. A missing or unparsable file reads as an empty map. A
 * 4-digit PIN is stored as a salted SHA-256 hex hash, and checkPin guards the trash listing and
 * PIN changes, locking input for 30 seconds after five misses. Trash entry times live in
 * trashed.tsv as path-tab-millis lines: noteTrashed and stampTrash add entries, and autoEmpty
 * deletes files older than 30 days, then records autoEmptyLast. weeklyText builds the weekly
 * notification text from Tidy.space.
 */
package bot.tab.seder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Preferences, PIN lock and trash auto-empty rules.
 */
final class Prefs {

  /**
   * One day in milliseconds, 24*60*60*1000 = 86,400,000; KEEP_DAYS * DAY is the 30-day retention
   * window.
   */
  static final long DAY = 24L * 60 * 60 * 1000L;
  static final long KEEP_DAYS = 30;

  private Prefs() {}

  static File file(File dataDir) {
    return new File(dataDir, "prefs.json");
  }

  /**
   * Synchronized on Prefs.class like write, trashTimes, saveTimes and stampTrash. A missing file,
   * bad JSON or a JSON value that is not an object all yield a fresh empty LinkedHashMap, so
   * callers can always put into the result.
   */
  @SuppressWarnings("unchecked")
  static synchronized Map<String, Object> read(File dataDir) {
    try {
      byte[] b = Files.readAllBytes(file(dataDir).toPath());
      Object o = Json.parse(new String(b, "UTF-8"));
      if (o instanceof Map) return (Map<String, Object>) o;
    } catch (Exception e) { /* first run or damaged: empty */ }
    return new LinkedHashMap<String, Object>();
  }

  /**
   * Writes the whole map to prefs.json.tmp and then renames it over prefs.json, so a reader sees
   * the old file or the new one, never a partly written one.
   */
  static synchronized void write(File dataDir, Map<String, Object> p) {
    try {
      dataDir.mkdirs();
      File tmp = new File(dataDir, "prefs.json.tmp");
      Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
      try { w.write(Json.str(p)); } finally { w.close(); }
      tmp.renameTo(file(dataDir));
    } catch (IOException e) { /* prefs are not critical */ }
  }

  /** Trash auto-empty is opt-out: on unless the user turned it off. */
  static boolean autoEmptyOn(File dataDir) {
    // Only a stored Boolean false turns it off; an absent key or any non-Boolean value counts as
    // on.
    return !Boolean.FALSE.equals(read(dataDir).get("autoEmpty"));
  }

  /** Boolean pref, default off. */
  static boolean on(File dataDir, String k) {
    return Boolean.TRUE.equals(read(dataDir).get(k));
  }

  static String lang(File dataDir) {
    // Any stored value other than "he", including none, falls back to "en".
    return "he".equals(read(dataDir).get("lang")) ? "he" : "en";
  }

  /**
   * Settings snapshot sent back to the client: pin only reports whether a hash exists, never the
   * hash or salt; autoEmpty and weekly use the same defaults as autoEmptyOn and on.
   */
  static Object get(Core k) {
    Map<String, Object> p = read(k.dataDir);
    return Json.obj("lang", lang(k.dataDir),
        "pin", p.get("pinHash") != null,
        "autoEmpty", !Boolean.FALSE.equals(p.get("autoEmpty")),
        "weekly", Boolean.TRUE.equals(p.get("weekly")),
        "autoEmptyLast", p.get("autoEmptyLast"),
        "keepDays", KEEP_DAYS);
  }

  @SuppressWarnings("unchecked")
  static Object set(Core k, Map<String, Object> in) {
    // Only keys present in the input are changed; every other stored key is written back as it
    // was.
    Map<String, Object> p = read(k.dataDir);
    if (in.containsKey("lang")) p.put("lang", "he".equals(in.get("lang")) ? "he" : "en");
    if (in.containsKey("autoEmpty")) {
      boolean on = Boolean.TRUE.equals(in.get("autoEmpty"));
      // Turned on now: everything already in the trash counts as trashed now,
      // so nothing disappears before the 30 days run out.
      if (on && Boolean.FALSE.equals(p.get("autoEmpty"))) stampTrash(k, System.currentTimeMillis(), true);
      p.put("autoEmpty", on);
    }
    boolean weeklyChange = false;
    if (in.containsKey("weekly")) {
      boolean on = Boolean.TRUE.equals(in.get("weekly"));
      // Compared with the stored value, so sending the same weekly setting again does not notify
      // the platform.
      weeklyChange = on != Boolean.TRUE.equals(p.get("weekly"));
      p.put("weekly", on);
    }
    // Saved before the platform is told and before get re-reads the file, so both see the new
    // values.
    write(k.dataDir, p);
    // Tell the platform when the weekly setting changed.
    if (weeklyChange) k.pf.weeklyChanged(Boolean.TRUE.equals(p.get("weekly")));
    return get(k);
  }

  /* -- PIN lock ----------------------------------------------------------
   * Stored as salted SHA-256 of the 4 digits.                              */

  static volatile long lockedUntil;
  /**
   * Lockout state is static and kept only in memory: one counter for the whole process, reset on
   * restart; lockedUntil is an epoch-millis deadline.
   */
  static volatile int wrong;

  /**
   * Digests "salt:pin" as UTF-8 and returns 64 lowercase hex digits, the form stored as pinHash.
   */
  static String hash(String salt, String pin) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] h = md.digest((salt + ":" + pin).getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (byte b : h) sb.append(String.format("%02x", b & 0xff));
      return sb.toString();
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  static boolean hasPin(File dataDir) { return read(dataDir).get("pinHash") != null; }

  /** Verify the user's PIN when a protected function is called. */
  static void checkPin(Core k, String pin) {
    Map<String, Object> p = read(k.dataDir);
    Object h = p.get("pinHash");
    // With no PIN stored, every call passes whatever pin is given.
    if (h == null) return;
    long now = System.currentTimeMillis();
    // Seconds left are rounded up by the +1: 12,500 ms left gives 12 + 1 = 13 seconds.
    if (now < lockedUntil) throw new Core.UserError("PIN: Too many wrong tries. Wait "
        + ((lockedUntil - now) / 1000 + 1) + " seconds.");
    if (pin == null || pin.isEmpty()) throw new Core.UserError("PIN: Type your Seder Trash PIN.");
    if (!hash(String.valueOf(p.get("pinSalt")), pin).equals(h)) {
      // The fifth miss in a row clears the counter and sets a 30-second lock; that try itself
      // still reports Wrong PIN.
      if (++wrong >= 5) { wrong = 0; lockedUntil = now + 30000; }
      throw new Core.UserError("PIN: Wrong PIN.");
    }
    wrong = 0;
  }

  static Object pinSet(Core k, String pin, String oldPin) {
    if (pin == null || !pin.matches("\\d{4}"))
      throw new Core.UserError("The PIN must be 4 numbers.");
    // If a PIN already exists the old one must pass first; with none set, oldPin is ignored.
    checkPin(k, oldPin);
    Map<String, Object> p = read(k.dataDir);
    // 12 random bytes become a new 24-character hex salt on every change.
    byte[] salt = new byte[12];
    new SecureRandom().nextBytes(salt);
    StringBuilder sb = new StringBuilder();
    for (byte b : salt) sb.append(String.format("%02x", b & 0xff));
    p.put("pinSalt", sb.toString());
    p.put("pinHash", hash(sb.toString(), pin));
    write(k.dataDir, p);
    return get(k);
  }

  static Object pinClear(Core k, String oldPin) {
    checkPin(k, oldPin);
    Map<String, Object> p = read(k.dataDir);
    // Both keys go, so hasPin and get report no PIN.
    p.remove("pinHash"); p.remove("pinSalt");
    write(k.dataDir, p);
    return get(k);
  }

  /* -- Seder Trash view with previews + auto-empty ----------------------- */

  @SuppressWarnings("unchecked")
  static Object trashList(Core k, String pin) {
    // The PIN gate runs first, so a lock or wrong PIN throws before any file is listed.
    checkPin(k, pin);
    List<File> files = k.trashFiles();
    Map<String, Long> times = trashTimes(k);
    Collections.sort(files, new Comparator<File>() {
      public int compare(File a, File b) {
        return a.getPath().compareTo(b.getPath());
      }
    });
    long bytes = 0;
    List<Object> items = new ArrayList<Object>();
    // Each item's rel is taken from whichever trash folder holds it.
    File homeTrash = Core.trashAt(k.root), rootTrash = new File(k.root, Core.TRASH);
    for (File f : files) {
      bytes += f.length();
      // count and bytes cover every trash file, but only the first 1500 in path order get an item.
      if (items.size() < 1500) {
        Core.FileInfo fi = new Core.FileInfo(f);
        Map<String, Object> o = fi.json();
        File base = Core.isUnder(fi.path, homeTrash) ? homeTrash : rootTrash;
        o.put("rel", Core.rel(base, fi.dir));
        Long t = times.get(f.getPath());
        // 0 means no trash time was recorded for that path.
        o.put("trashed", t == null ? 0L : t);
        items.add(o);
      }
    }
    return Json.obj("items", items, "count", files.size(), "bytes", bytes,
        "autoEmpty", autoEmptyOn(k.dataDir), "keepDays", KEEP_DAYS);
  }

  /* -- When each file entered the trash (for auto-empty after 30 days) --- */

  static File timesFile(Core k) { return new File(k.dataDir, "trashed.tsv"); }

  @SuppressWarnings("unchecked")
  static synchronized Map<String, Long> trashTimes(Core k) {
    Map<String, Long> m = new LinkedHashMap<String, Long>();
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(
          new FileInputStream(timesFile(k)), "UTF-8"));
      try {
        String ln;
        while ((ln = br.readLine()) != null) {
          // Splits on the last tab so the time is always the final field; a line with no tab or an
          // empty path is skipped.
          int tab = ln.lastIndexOf('\t');
          if (tab <= 0) continue;
          try { m.put(ln.substring(0, tab), Long.parseLong(ln.substring(tab + 1))); }
          catch (Exception e) { /* skip damaged line */ }
        }
      } finally { br.close(); }
    } catch (IOException e) { /* no file yet */ }
    return m;
  }

  static synchronized void saveTimes(Core k, Map<String, Long> m) {
    // Same temp-then-rename pattern as write.
    File f = timesFile(k), tmp = new File(k.dataDir, "trashed.tsv.tmp");
    try {
      Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"));
      try {
        for (Map.Entry<String, Long> e : m.entrySet()) w.write(e.getKey() + '\t' + e.getValue() + '\n');
      } finally { w.close(); }
      tmp.renameTo(f);
    } catch (IOException e) { /* timestamps are only a convenience */ }
  }

  /** Start the 30-day clock for just-trashed paths (Seder Trash dirs only). */
  static void noteTrashed(Core k, Collection<String> paths) {
    // The trailing separator stops a sibling folder whose name merely starts with the trash folder
    // name from matching.
    String pre = new File(k.root, Core.TRASH).getPath() + File.separator;
    String pre2 = Core.trashAt(k.root).getPath() + File.separator;
    long now = System.currentTimeMillis();
    List<String> mine = new ArrayList<String>();
    for (String p : paths) if (p.startsWith(pre) || p.startsWith(pre2)) mine.add(p);
    if (mine.isEmpty()) return;
    // The whole read-modify-write runs under the class lock so a concurrent stampTrash or
    // autoEmpty save cannot drop these entries.
    synchronized (Prefs.class) {
      Map<String, Long> m = trashTimes(k);
      for (String p : mine) m.put(p, now);
      saveTimes(k, m);
    }
  }

  /** Backdate every file already in the trash (call when auto-empty turns on). */
  static synchronized void stampTrash(Core k, long now, boolean all) {
    Map<String, Long> m = trashTimes(k);
    // With all, every file gets now; otherwise existing times are kept and only files not seen
    // before get now.
    for (File f : k.trashFiles()) if (all || !m.containsKey(f.getPath())) m.put(f.getPath(), now);
    saveTimes(k, m);
  }

  /**
   * Delete trash older than 30 days under every Seder Trash folder.
   * Throttled to run at most once in 20 hours; force=true bypasses the throttle.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> autoEmpty(Core k, long now, boolean force) {
    Map<String, Object> p = read(k.dataDir);
    if (Boolean.FALSE.equals(p.get("autoEmpty")))
      return Json.obj("on", false);  // user turned auto-empty off
    Object last = p.get("autoEmptyLast");
    // Throttle is DAY*20/24 = 72,000,000 ms: a run 19 hours after the last is skipped unless
    // forced.
    if (!force && last instanceof Number
        && now - ((Number) last).longValue() < DAY * 20 / 24)
      return Json.obj("on", true, "skipped", true);  // ran recently
    // Never collide with a restore/move that is in progress on another thread.
    if (k.busy()) return Json.obj("on", true, "busy", true);
    stampTrash(k, now, false);  // files we have never seen start their 30 days now
    Map<String, Long> times = trashTimes(k);
    int deleted = 0;
    long freed = 0;
    List<String> gone = new ArrayList<String>();
    Set<String> live = new HashSet<String>();
    // Paths actually in the trash now; recorded times for anything else are dropped below.
    for (File f : k.trashFiles()) live.add(f.getPath());
    Iterator<Map.Entry<String, Long>> it = times.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Long> e = it.next();
      if (!live.contains(e.getKey())) { it.remove(); continue; }  // gone already
      // For example, a file trashed 31 days before now is past 30*DAY and is deleted.
      if (now - e.getValue() < KEEP_DAYS * DAY) continue;  // still within 30 days
      File f = new File(e.getKey());
      long size = f.length();
      // A failed delete keeps its entry, so the next run tries again.
      if (f.delete()) {
        deleted++; freed += size; gone.add(f.getPath());
        it.remove();
      }
    }
    // Saves the pruned map even when nothing was deleted, so stale entries do not pile up.
    saveTimes(k, times);
    if (deleted > 0) {
      // Only after deletions: empty trash folders and logs are pruned and the platform gets the
      // deleted paths.
      for (File d : Core.trashDirs(k.root)) Core.pruneEmpty(d);
      k.pruneTrashLogs();
      k.pf.mediaChanged(gone);
    }
    // Only mark the run as done once we looked at the whole trash.
    p = read(k.dataDir);
    // Prefs were re-read just above so settings changed during the run are kept; only
    // autoEmptyLast is added.
    p.put("autoEmptyLast", now);
    write(k.dataDir, p);
    return Json.obj("on", true, "deleted", deleted, "freed", freed);
  }

  /** Two-line headline for the weekly notification. */
  @SuppressWarnings("unchecked")
  static String[] weeklyText(Core k) throws Exception {
    Map<String, Object> sp = (Map<String, Object>) Tidy.space(k, Core.PHONE);
    long free = ((Number) sp.get("free")).longValue();
    long total = ((Number) sp.get("total")).longValue();
    List<Object> folders = (List<Object>) sp.get("folders");
    StringBuilder top = new StringBuilder();
    int n = 0;
    // Takes the first three folders in list order, skipping those flagged loose.
    for (Object o : folders) {
      Map<String, Object> f = (Map<String, Object>) o;
      if (Boolean.TRUE.equals(f.get("loose"))) continue;
      if (n++ >= 3) break;
      if (top.length() > 0) top.append(", ");
      top.append(f.get("name")).append(" ").append(gb(((Number) f.get("bytes")).longValue()));
    }
    long trash = ((Number) ((Map<String, Object>) sp.get("trash")).get("bytes")).longValue();
    boolean he = "he".equals(lang(k.dataDir));
    String line1 = he
        ? "סדר: " + gb(free) + " פנוי מתוך " + gb(total)
        : "Seder: " + gb(free) + " free of " + gb(total);
    // Shows "-" when no folder qualifies, and adds the trash size only when it is above zero.
    String line2 = (he ? "התיקיות הגדולות: " : "Biggest folders: ")
        + (top.length() == 0 ? "-" : top.toString())
        + (trash > 0 ? (he ? " · בסל של סדר: " : " · In Seder Trash: ") + gb(trash) : "")
        + (he ? " · לחץ לפתוח את סדר" : " · tap to open Seder");
    return new String[] { line1, line2 };
  }

  /**
   * 1.5 GiB gives "1.5 GB", 5,000,000 bytes gives 5,000,000 >> 20 = "4 MB", and 500 bytes gives
   * max(1, 0) = "1 KB".
   */
  static String gb(long b) {
    if (b >= 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f GB", b / 1073741824.0);
    if (b >= 1024L * 1024) return (b >> 20) + " MB";
    return Math.max(1, b >> 10) + " KB";
  }
}
