/*
 * Finds audio recordings under the storage root and sorts each into call, recorder or WhatsApp
 * voice note by path and file-name patterns. list merges the shared file index with a bounded walk
 * of common recording folders, and gets durations through a JSON cache in the data directory. It
 * returns items newest first with counts per source. route handles list, rename, share and trash.
 * Rename and trash go through mine, which rejects WhatsApp notes and non-recordings, while share
 * only filters out non-recordings.
 */
package bot.tab.seder;

import java.io.File;
import java.io.IOException;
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

/**
 * Recordings browser: calls, voice recorder and WhatsApp voice notes.
 */
final class Recordings {

  /** Audio file types Seder recognizes as recordings. */
  static final Set<String> AUDIO = new HashSet<String>(Arrays.asList(
      "m4a", "mp3", "aac", "amr", "3ga", "3gp", "opus", "ogg", "oga", "wav", "awb", "flac"));

  /** Common places audio gets recorded, relative to the storage root. */
  static final String[] DIRS = {
      "Recordings", "Recordings/Call", "Recordings/Voice Recorder", "Recordings/Sound records",
      "Music/Recordings", "Call", "Call recordings", "CallRecordings",
      "Record", "Record/Call", "Record/SoundRecord",
      "Recorder", "Sounds",
      "Voice Recorder", "VoiceRecorder",
      "MIUI/sound_recorder", "MIUI/sound_recorder/call_rec",
      "PhoneRecord", "Audio",
      "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes",
      "WhatsApp/Media/WhatsApp Voice Notes",
      "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Voice Notes",
      "WhatsApp Business/Media/WhatsApp Business Voice Notes"
  };

  /** "call" | "whatsapp" | "recorder" by path/name, null if not recognized. */
  static String source(String path) {
    // Lowercasing makes every test below case-insensitive; the name is taken after the last '/'.
    String low = path.toLowerCase(Locale.ROOT);
    String name = low.substring(low.lastIndexOf('/') + 1);
    String ext = Core.extOf(name);
    if (!AUDIO.contains(ext)) return null;
    // Anything inside a Seder Trash folder is never a recording.
    if (low.contains("/" + "Seder Trash".toLowerCase(Locale.ROOT) + "/")) return null;
    // WhatsApp paths count only inside a voice notes folder; other WhatsApp audio is rejected here
    // and never reaches the call or recorder tests.
    if (low.contains("whatsapp")) return low.contains("voice notes/") ? "whatsapp" : null;
    // Call tests come before recorder tests, so Recordings/Call/x.m4a is a call; a name holding a
    // run of 7 or more digits, such as 1234567.m4a, also counts as a call.
    if (low.contains("/call/") || low.contains("call_rec") || low.contains("callrec")
        || low.contains("call recordings") || low.contains("phonerecord")
        || name.startsWith("call") || name.matches(".*\\+?\\d{7,}.*\\.(amr|m4a|3gp|mp3|aac|wav)"))
      return "call";
    // amr, 3ga and awb files that matched no call rule fall back to recorder.
    if (low.contains("/recordings/") || low.contains("/recorder") || low.contains("voice recorder")
        || low.contains("voicerecorder") || low.contains("sound_recorder")
        || low.contains("soundrecord") || low.contains("/record/")
        || name.matches("(voice|recording|rec|audio|memo|new recording)[ _-]?.*")
        || ext.equals("amr") || ext.equals("3ga") || ext.equals("awb"))
      return "recorder";
    return null;
  }

  /** WhatsApp voice notes are read-only in Seder (never rename/move/delete). */
  static boolean readOnly(String path) { return Tools.isWhatsApp(path); }

  static File durCache(Core k) {
    return new File(Tools.dataDir(k, "t24"), "rec.json");
  }

  /**
   * Duration in ms with a cache keyed by path+size+mtime. Fallback estimate
   * (flagged) uses bytes per second by format.
   */
  @SuppressWarnings("unchecked")
  static long[] duration(File f, Map<String, Object> cache) {
    // long[]{ms, estimated?1:0}
    String key = f.getPath() + '|' + f.length() + '|' + f.lastModified();
    // Size and mtime are in the key, so an edited file is measured again.
    Object cached = cache.get(key);
    if (cached instanceof Number) return new long[] { ((Number) cached).longValue(), 0 };
    Tools.Media media = Tools.MEDIA;
    long ms;
    if (media != null) {
      try { ms = media.durationMs(f); } catch (Throwable e) { ms = -1; }
    } else {
      ms = -1;
    }
    // Tries the platform Media hook, then Extra.durationMs; only a positive result is cached.
    if (ms <= 0) try { ms = Extra.durationMs(f); } catch (Throwable e) { ms = -1; }
    if (ms > 0) { cache.put(key, ms); return new long[] { ms, 0 }; }
    String ext = Core.extOf(f.getName());
    long bps = ext.equals("amr") || ext.equals("3ga") ? 1600   // AMR-NB ~12.2 kbps
        : ext.equals("awb") ? 3000                             // AMR-WB ~23.8 kbps
        : ext.equals("opus") || ext.equals("ogg") ? 2400
        : ext.equals("wav") ? 88200 : 16000;                   // AAC/m4a typical
    // Estimates are not cached, so they are tried again on each list: a 1,600,000-byte amr gives
    // 1,600,000 * 1000 / 1600 = 1,000,000 ms.
    return new long[] { f.length() * 1000 / bps, 1 };
  }

  /** Scan the phone for recordings; returns {items:[...], counts:{...}}. */
  @SuppressWarnings("unchecked")
  static Object list(Core k) throws IOException {
    // Found files can sit anywhere under the storage root (custom recorder
    // folders included): reuse the shared full index, then the known-dirs walk.
    Map<String, File> found = new LinkedHashMap<String, File>();
    FileMgr.refresh(k, false);
    for (FileMgr.Ent e : FileMgr.allEnts(k, "all"))
      if (!e.dir && source(e.path) != null)
        found.put(e.path, new File(e.path));
    // The walk fills the same path-keyed map, so a file found both ways appears once.
    for (String d : DIRS)
      walk(new File(k.root, d), found, 0);
    File cf = durCache(k);
    Map<String, Object> cache = new LinkedHashMap<String, Object>();
    try {
      if (cf.isFile()) cache = (Map<String, Object>) FileMgr.map(
          Json.parse(FileMgr.readText(cf)));
    } catch (Exception e) { /* corrupt cache just means re-measuring */ }
    // Size before measuring; the cache file is rewritten only if new keys were added.
    int seen = cache.size();
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    Map<String, Object> counts = Json.obj("all", 0L, "recorder", 0L, "call", 0L, "whatsapp", 0L);
    for (File f : found.values()) {
      String src = source(f.getPath());
      // Rechecked here because walked and indexed files may have vanished or been emptied since.
      if (src == null || !f.isFile() || f.length() == 0) continue;
      if (FileMgr.isProtected(f.getPath())) continue;
      long[] d = duration(f, cache);
      items.add(Json.obj("p", f.getPath(), "n", f.getName(), "src", src,
          "size", f.length(), "t", f.lastModified(), "ms", d[0], "approx", d[1] == 1,
          "ro", readOnly(f.getPath()), "folder", f.getParentFile().getName()));
      counts.put(src, Json.l(counts, src, 0) + 1);
      counts.put("all", Json.l(counts, "all", 0) + 1);
    }
    if (cache.size() != seen) {
      try { FileMgr.writeText(cf, Json.str(cache)); } catch (IOException e) { /* cache is best effort */ }
    }
    // Newest first by last-modified time.
    Collections.sort(items, new Comparator<Map<String, Object>>() {
      public int compare(Map<String, Object> a, Map<String, Object> b) {
        return Long.compare(Json.l(b, "t", 0), Json.l(a, "t", 0));
      }
    });
    return Json.obj("items", new ArrayList<Object>(items), "counts", counts);
  }

  static void walk(File dir, Map<String, File> found, int depth) {
    // Depth 0 is the listed folder itself, so at most four levels are read.
    if (depth > 3) return;
    File[] kids = dir.listFiles();
    if (kids == null) return;
    for (File k : kids) {
      String n = k.getName().toLowerCase(Locale.ROOT);
      if (k.isDirectory()) {
        // Skips databases, backups and hidden folders, and .db and hidden files.
        if (!n.equals("databases") && !n.equals("backups") && !n.startsWith("."))
          walk(k, found, depth + 1);
      } else if (!n.endsWith(".db") && !n.startsWith(".") && source(k.getPath()) != null) {
        found.put(k.getPath(), k);
      }
    }
  }

  /** Validate mutation target: a recording, not a WhatsApp voice note. */
  static File mine(Core k, String p, String verb) {
    File f = Tools.readable(k, p);
    if (readOnly(f.getPath())) throw new Core.UserError("WhatsApp voice notes are read-only in Seder: "
        + "you can play and share them, but " + verb + " is done in WhatsApp.");
    if (source(f.getPath()) == null) throw new Core.UserError("That is not a recording");
    return f;
  }

  @SuppressWarnings("unchecked")
  static Object route(Core k, String act, Map<String, Object> body) throws Exception {
    switch (act) {
      case "list":
        return list(k);
      case "rename": {
        File f = mine(k, Json.s(body, "path", ""), "renaming");
        String name = Json.s(body, "name", "").trim();
        String ext = Core.extOf(f.getName());
        // The original extension is kept: "memo" on a .m4a file becomes "memo.m4a"; an empty name
        // goes to FileMgr.rename as is.
        if (!name.isEmpty() && !Core.extOf(name).equals(ext)) name = name + '.' + ext;
        return FileMgr.rename(k, f.getPath(), name);
      }
      case "share": {
        List<String> paths = new ArrayList<String>();
        // Paths that are not recordings are dropped silently; WhatsApp voice notes may be shared.
        for (String p : Core.strList(body.get("paths"))) {
          File f = Tools.readable(k, p);
          if (source(f.getPath()) != null) paths.add(f.getPath());
        }
        FileMgr.Native n = FileMgr.nat(k);
        if (n == null) throw new Core.UserError("Sharing works in the app");
        if (paths.isEmpty()) throw new Core.UserError("Pick recordings to share");
        n.share(paths);
        return Json.obj("ok", true, "count", paths.size());
      }
      case "trash": {
        List<String> paths = new ArrayList<String>();
        // Every path is checked before recycle runs, so one bad path throws before anything is
        // moved.
        for (String p : Core.strList(body.get("paths")))
          paths.add(mine(k, p, "removing").getPath());
        Object r = k.recycle(paths, "trash");
        FileMgr.changed();
        return r;
      }
      default:
        throw new Core.UserError("Unknown request " + act);
    }
  }
}
