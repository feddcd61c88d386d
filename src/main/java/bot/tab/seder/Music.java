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
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/** Seder Music. A persistent library index (one TSV cache in the data dir's music
 *  folder that outlives restarts), album art extracted once into that folder,
 *  lyrics, accent colours, per-song like/plays/recents stats, playlists, and the
 *  look and equalizer settings. */
final class Music {
    /** One indexed song. path+size+mtime is its identity: an unchanged file never
     *  gets re-read, however often the library is opened. */
    static final class Song {
        String path;
        long size;
        long mtime;
        String title;
        String artist;
        String albumArtist;
        String album;
        String genre;
        int track;
        int disc;
        int year;
        long dur;          // ms (probed when the tags give none)
        String art = "";   // path of an art file, or "" when none
        boolean lyr;       // embedded lyrics or an LRC sidecar exists

        /** Album identity used by the UI: by the real Album tag plus the album
         *  artist, falling back to the folder for files without an Album tag. */
        String albumKey() {
            String aa = albumArtist.isEmpty() ? artist : albumArtist;
            return (album.isEmpty() ? "\u0001" + new File(path).getParent()
                    : album.toLowerCase(Locale.ROOT)) + "\0"
                    + (album.isEmpty() ? "" : aa.toLowerCase(Locale.ROOT));
        }
    }
    /** Paths never indexed: messenger voice notes, call/recorder files, system
     *  sounds and Seder Trash. A CONTAINS test on the lowercased path. */
    static final String[] SKIP = {
            "/whatsapp voice notes/", "/whatsapp audio/", "/whatsapp business voice notes/",
            "/call/", "/callrecord", "/call recordings/", "/recordings/",
            "/voice recorder/", "/ringtones/", "/notifications/", "/alarms/",
            "/android/media/com.google.android.gm/", "/seder trash/"};

    /** path -> song. */
    static final Map<String, Song> LIB = new ConcurrentHashMap<>();
    /** Guard: only one scan runs at a time. */
    static final AtomicBoolean SCAN = new AtomicBoolean();
    /** Last completed build's metadata, reported to the UI. */
    static volatile long libBuilt;
    static volatile int libMs;
    /** Time of the last change to the index, reported to the client. */
    static volatile long libStamp;
    /** The FileMgr.lastChange this index has been brought up to date against,
     *  so the quick sync only re-reads tags when the disk actually moved. */
    static volatile long seenChange;
    /** Which dataDir the in-memory index was loaded for; a different one
     *  reloads instead of serving the previous truth. */
    static volatile String loadedFor = "";
    /** Usual names of a cover image beside the songs, in order of preference. */
    static final String[] COVERS = {"cover.jpg", "folder.jpg", "front.jpg",
            "album.jpg", "cover.png", "folder.png", "albumart.jpg", "albumartsmall.jpg"};
    static final String[] COLS = {"p", "t", "a", "aa", "al", "g", "n", "d", "y", "ms", "art", "m", "lyr"};

    static File dir(Core core) { return new File(core.dataDir, "music"); }
    static File artDir(Core core) { return new File(dir(core), "art"); }

    /** Only art extracted INTO the music cache is served, never an arbitrary
     *  file in the tree. */
    static boolean mayServe(Core core, String art) {
        return art.startsWith(artDir(core).getPath() + "/") && !art.contains("..");
    }

    static boolean musicPath(String p) {
        String lp = p.toLowerCase(Locale.ROOT);
        if (!Tags.isAudio(p) || lp.contains("/.")) return false;
        for (String s : SKIP) if (lp.contains(s)) return false;
        return true;
    }

    // ── the persistent cache ─────────────────────────────────────────────
    // TSV in the data dir. The version line guards format changes; a file
    // without it is ignored and rebuilt by the next scan.

    static File libFile(Core core) { return new File(dir(core), "lib.tsv"); }

    /** Tabs and newlines would break the TSV rows. */
    static String esc(String s) {
        if (s == null) return "";
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    static void save(Core core) {
        try {
            File f = libFile(core);
            f.getParentFile().mkdirs();
            File tmp = new File(f.getPath() + ".tmp");
            try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"), 65536)) {
                w.write("#seder-music 1\n");
                for (Song s : LIB.values()) {
                    w.write(esc(s.path) + "\t" + s.size + "\t" + s.mtime + "\t" + esc(s.title)
                            + "\t" + esc(s.artist) + "\t" + esc(s.albumArtist) + "\t" + esc(s.album)
                            + "\t" + esc(s.genre) + "\t" + s.track + "\t" + s.disc + "\t" + s.year
                            + "\t" + s.dur + "\t" + esc(s.art) + "\t" + (s.lyr ? 1 : 0) + "\n");
                }
            }
            tmp.renameTo(f);
        } catch (IOException ignored) { }
    }

    static void load(Core core) {
        if (loadedFor.equals(core.dataDir.getPath())) return;
        LIB.clear();
        loadedFor = core.dataDir.getPath();
        File f = libFile(core);
        if (!f.isFile()) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"), 65536)) {
            String first = r.readLine();
            if (first == null || !first.startsWith("#seder-music 1")) return;
            String ln;
            while ((ln = r.readLine()) != null) {
                String[] c = ln.split("\t", -1);
                if (c.length < 14) continue;
                try {
                    Song s = new Song();
                    s.path = c[0]; s.size = Long.parseLong(c[1]); s.mtime = Long.parseLong(c[2]);
                    s.title = c[3]; s.artist = c[4]; s.albumArtist = c[5]; s.album = c[6];
                    s.genre = c[7]; s.track = Integer.parseInt(c[8]); s.disc = Integer.parseInt(c[9]);
                    s.year = Integer.parseInt(c[10]); s.dur = Long.parseLong(c[11]);
                    s.art = c[12]; s.lyr = c[13].equals("1");
                    LIB.put(s.path, s);
                } catch (Exception bad) { /* one corrupt row doesn't poison the rest */ }
            }
            libStamp = f.lastModified();
        } catch (IOException ignored) { }
    }

    /** Build or refresh the index: a full directory walk, re-reading the tags of
     *  ONLY new/changed files, fanned across a few threads. A second call while
     *  one runs returns immediately. Synchronous — callers decide WHEN. */
    static Map<String, Object> scan(Core core, boolean verifyTree) throws Exception {
        if (!SCAN.compareAndSet(false, true)) return Json.obj("busy", true);
        long t0 = System.currentTimeMillis();
        int read, gone = 0;
        try {
            load(core);
            if (verifyTree) FileMgr.ensureFresh(core);
            // one walk gathers every song file on disk
            Map<String, FileMgr.Ent> seen = new HashMap<String, FileMgr.Ent>();
            for (FileMgr.Ent e : FileMgr.allEnts(core, "all"))
                if (!e.dir && musicPath(e.path)) seen.put(e.path, e);
            // remove vanished songs
            for (String k : new ArrayList<String>(LIB.keySet()))
                if (!seen.containsKey(k)) { LIB.remove(k); gone++; }
            // changed or new songs get tag-read; (size, mtime) is their identity
            final List<FileMgr.Ent> todo = new ArrayList<FileMgr.Ent>();
            for (FileMgr.Ent e : seen.values()) {
                Song s = LIB.get(e.path);
                if (s == null || s.size != e.size || s.mtime != e.mtime) todo.add(e);
            }
            // folder-level cover names cached per directory (one readdir each)
            final Map<String, String> folderArt = new ConcurrentHashMap<String, String>();
            FileMgr.nat(core);
            Core.Platform plat = core.pf;
            ExecutorService pool = Executors.newFixedThreadPool(4);
            List<Future<?>> jobs = new ArrayList<Future<?>>();
            for (final FileMgr.Ent ent : todo) {
                jobs.add(pool.submit(new Runnable() { public void run() {
                    File f = new File(ent.path);
                    Tags.Info ti = Tags.read(f, true);
                    Song s = new Song();
                    s.path = ent.path; s.size = ent.size; s.mtime = ent.mtime;
                    s.title = ti.title; s.artist = ti.artist; s.albumArtist = ti.albumArtist;
                    s.album = ti.album; s.genre = ti.genre; s.track = ti.track;
                    s.disc = ti.disc; s.year = ti.year; s.dur = ti.durMs;
                    s.lyr = !ti.lyrics.isEmpty() || lrcFile(f).isFile();
                    if (s.dur <= 0 && Player.OUT != null) {
                        try { s.dur = Player.OUT.probeDuration(f); } catch (Throwable ig) { }
                    }
                    s.art = ti.pic != null ? saveArt(core, ti.pic, ti.picMime)
                            : folderArt(f.getParentFile(), folderArt);
                    LIB.put(s.path, s);
                } }));
            }
            pool.shutdown();
            for (Future<?> j : jobs) j.get();
            read = todo.size();
            if (read > 0 || gone > 0 || !libFile(core).isFile()) save(core);
            libBuilt = System.currentTimeMillis();
            libMs = (int) (libBuilt - t0);
            libStamp = libBuilt;
        } finally {
            SCAN.set(false);
        }
        return Json.obj("count", LIB.size(), "read", read, "gone", gone, "ms", System.currentTimeMillis() - t0);
    }

    /** Quick sync after file changes: only touch files whose identity changed
     *  (same size+mtime is kept verbatim), and drop songs whose file is gone. */
    static void quick(Core core) {
        load(core);
        boolean changed = false;
        Map<String, String> folderArt = new HashMap<String, String>();
        for (Song s : new ArrayList<Song>(LIB.values())) {
            File f = new File(s.path);
            if (!f.isFile()) { LIB.remove(s.path); changed = true; continue; }
            if (f.length() == s.size && f.lastModified() == s.mtime) continue;
            Tags.Info ti = Tags.read(f, true);
            s.size = f.length(); s.mtime = f.lastModified();
            s.title = ti.title; s.artist = ti.artist; s.albumArtist = ti.albumArtist;
            s.album = ti.album; s.genre = ti.genre; s.track = ti.track;
            s.disc = ti.disc; s.year = ti.year;
            if (ti.durMs > 0) s.dur = ti.durMs;
            s.lyr = !ti.lyrics.isEmpty() || lrcFile(f).isFile();
            s.art = ti.pic != null ? saveArt(core, ti.pic, ti.picMime)
                    : folderArt(f.getParentFile(), folderArt);
            changed = true;
        }
        seenChange = FileMgr.lastChange;
        if (changed) { save(core); libStamp = System.currentTimeMillis(); }
    }

    /** Store embedded art once, named by the first 10 bytes of its SHA-1, so the
     *  same picture is written only once. */
    static String saveArt(Core core, byte[] pic, String mime) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(pic);
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < 10; i++) name.append(String.format("%02x", hash[i] & 0xff));
            File out = new File(artDir(core), name
                    + (mime.contains("png") ? ".png" : ".jpg"));
            if (!out.isFile() || out.length() != pic.length) {
                out.getParentFile().mkdirs();
                File tmp = new File(out.getPath() + "." + Thread.currentThread().getId() + ".tmp");
                try (OutputStream o = new FileOutputStream(tmp)) { o.write(pic); }
                if (!tmp.renameTo(out)) tmp.delete();
            }
            return out.getPath();
        } catch (Exception e) { return ""; }
    }

    /** A normally-named cover beside the songs ("" when there is none). */
    static String folderArt(File dir, Map<String, String> cache) {
        if (dir == null) return "";
        String key = dir.getPath();
        String cached = cache.get(key);
        if (cached != null) return cached;
        String hit = "";
        String[] kids = dir.list();
        if (kids != null) {
            for (String want : COVERS) {
                for (String k : kids) if (k.equalsIgnoreCase(want)) { hit = new File(dir, k).getPath(); break; }
                if (!hit.isEmpty()) break;
            }
            if (hit.isEmpty()) for (String k : kids) {
                String qn = k.toLowerCase(Locale.ROOT);
                if (qn.startsWith("albumart") && (qn.endsWith(".jpg") || qn.endsWith(".png"))) {
                    hit = new File(dir, k).getPath(); break;
                }
            }
        }
        cache.put(key, hit);
        return hit;
    }

    static File lrcFile(File audio) {
        String n = audio.getName();
        int dot = n.lastIndexOf('.');
        return new File(audio.getParentFile(), (dot > 0 ? n.substring(0, dot) : n) + ".lrc");
    }

    /** The library wire shape: one row per song, its values ordered as COLS. */
    static Object libJson(Core core) {
        load(core);
        List<List<Object>> rows = new ArrayList<List<Object>>(LIB.size());
        for (Song s : LIB.values())
            rows.add(Arrays.<Object>asList(s.path, s.title, s.artist, s.albumArtist, s.album,
                    s.genre, (long) s.track, (long) s.disc, (long) s.year, s.dur, s.art,
                    s.mtime, s.lyr ? 1L : 0L));
        return Json.obj("cols", Arrays.asList(COLS), "rows", rows,
                "stamp", libStamp, "scanning", busy(), "ms", (long) libMs);
    }

    static Song song(Core core, String path) {
        load(core);
        return LIB.get(path);
    }

    // ── stats JSON (like / plays / recents) ──────────────────────────────

    static File f(Core core, String n) { return new File(dir(core), n); }

    static synchronized Map<String, Object> stats(Core core) {
        return FileMgr.loadMap(f(core, "stats.json"));
    }

    static synchronized void saveStats(Core core, Map<String, Object> m) {
        try { FileMgr.writeText(f(core, "stats.json"), Json.str(m)); } catch (IOException ignored) { }
    }

    static synchronized Object like(Core core, String path, Boolean to) {
        Map<String, Object> s = stats(core);
        List<String> liked = Core.strList(s.get("liked"));
        boolean now = to != null ? to : !liked.contains(path);
        liked.remove(path);
        if (now) liked.add(0, path);
        s.put("liked", new ArrayList<String>(liked));
        saveStats(core, s);
        return Json.obj("liked", now);
    }

    /** Counts a play and moves the song to the front of the recent list, which
     *  is capped at 200 entries. */
    static synchronized void played(Core core, String path) {
        Map<String, Object> s = stats(core);
        Map<String, Object> plays = FileMgr.map(s.get("plays"));
        plays.put(path, Json.l(plays, path, 0) + 1L);
        s.put("plays", plays);
        List<String> recent = Core.strList(s.get("recent"));
        recent.remove(path);
        recent.add(0, path);
        while (recent.size() > 200) recent.remove(recent.size() - 1);
        s.put("recent", new ArrayList<String>(recent));
        saveStats(core, s);
    }

    // ── playlists (playlists.json) ───────────────────────────────────────

    static File plFile(Core core) { return f(core, "playlists.json"); }

    static synchronized List<Map<String, Object>> playlists(Core core) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        try {
            if (plFile(core).isFile())
                for (Object o : (List<?>) Json.parse(FileMgr.readText(plFile(core))))
                    r.add(FileMgr.map(o));
        } catch (Exception e) {
            // Answering with no playlists would save that list over them.
            throw new Core.UserError("Your playlists could not be read");
        }
        return r;
    }

    static synchronized void savePl(Core core, List<Map<String, Object>> all) throws IOException {
        FileMgr.writeText(plFile(core), Json.str(all));
    }

    static Map<String, Object> pl(List<Map<String, Object>> all, String id) {
        for (Map<String, Object> p : all) if (id.equals(Json.s(p, "id", ""))) return p;
        throw new Core.UserError("That playlist is gone");
    }

    static synchronized Object plRoute(Core core, String op, Map<String, Object> in) throws Exception {
        List<Map<String, Object>> all = playlists(core);
        switch (op) {
            case "list": break;
            case "create": {
                String name = Json.s(in, "name", "").trim();
                if (name.isEmpty()) throw new Core.UserError("Give the playlist a name");
                Map<String, Object> p = Json.obj("id", Long.toString(System.nanoTime(), 36),
                        "name", name, "songs", new ArrayList<String>(Core.strList(in.get("paths"))),
                        "made", System.currentTimeMillis());
                all.add(p);
                savePl(core, all);
                return p;
            }
            case "rename": {
                String name = Json.s(in, "name", "").trim();
                if (name.isEmpty()) throw new Core.UserError("Give the playlist a name");
                pl(all, Json.s(in, "id", "")).put("name", name);
                break;
            }
            case "delete": all.remove(pl(all, Json.s(in, "id", ""))); break;
            case "add": {
                Map<String, Object> p = pl(all, Json.s(in, "id", ""));
                List<String> songs = Core.strList(p.get("songs"));
                int before = songs.size();
                for (String path : Core.strList(in.get("paths")))
                    if (!songs.contains(path)) songs.add(path);   // never duplicate
                p.put("songs", new ArrayList<String>(songs));
                savePl(core, all);
                return Json.obj("added", (long) (songs.size() - before), "id", p.get("id"));
            }
            case "remove": {
                Map<String, Object> p = pl(all, Json.s(in, "id", ""));
                List<String> songs = Core.strList(p.get("songs"));
                int idx = (int) Json.l(in, "index", -1);
                if (idx >= 0 && idx < songs.size()) songs.remove(idx);
                p.put("songs", new ArrayList<String>(songs));
                break;
            }
            case "move": {
                Map<String, Object> p = pl(all, Json.s(in, "id", ""));
                List<String> songs = Core.strList(p.get("songs"));
                int f1 = (int) Json.l(in, "from", -1), t1 = (int) Json.l(in, "to", -1);
                if (f1 >= 0 && f1 < songs.size() && t1 >= 0 && t1 < songs.size())
                    songs.add(t1, songs.remove(f1));
                p.put("songs", new ArrayList<String>(songs));
                break;
            }
            case "import": {
                File src = FileMgr.inside(core, Json.s(in, "path", ""));
                List<String> songs = readM3u(src);
                if (songs.isEmpty()) throw new Core.UserError("No songs found in that playlist file");
                String name = src.getName().replaceAll("\\.m3u8?$", "");
                Map<String, Object> p = Json.obj("id", Long.toString(System.nanoTime(), 36),
                        "name", name, "songs", new ArrayList<String>(songs),
                        "made", System.currentTimeMillis());
                all.add(p);
                savePl(core, all);
                return Json.obj("id", p.get("id"), "name", name, "count", (long) songs.size());
            }
            case "export": {
                // Written under Music/Playlists. A name clash gets a numbered name
                // instead of overwriting the existing file.
                Map<String, Object> p = pl(all, Json.s(in, "id", ""));
                File root = core.root;
                File listDir = new File(root, "Music/Playlists");
                listDir.mkdirs();
                String base = Json.s(p, "name", "Playlist").replaceAll("[\\\\/:*?\"<>|]", "_");
                File f2 = new File(listDir, base + ".m3u8");
                for (int n = 2; f2.exists(); n++) f2 = new File(listDir, base + " (" + n + ").m3u8");
                StringBuilder body = new StringBuilder("#EXTM3U\n");
                for (String path : Core.strList(p.get("songs"))) {
                    Song s = song(core, path);
                    if (s != null) body.append("#EXTINF:").append(s.dur / 1000).append(',')
                            .append(s.artist).append(" - ").append(s.title).append('\n');
                    body.append(path).append('\n');
                }
                FileMgr.writeText(f2, body.toString());
                core.pf.mediaChanged(Collections.singletonList(f2.getPath()));
                return Json.obj("path", f2.getPath(), "name", f2.getName());
            }
            case "files": {
                List<Map<String, Object>> listFiles = new ArrayList<Map<String, Object>>();
                for (FileMgr.Ent e : FileMgr.allEnts(core, "all")) {
                    String qn = e.lname;
                    if (!e.dir && (qn.endsWith(".m3u") || qn.endsWith(".m3u8")))
                        listFiles.add(Json.obj("p", e.path, "n", e.name()));
                }
                return Json.obj("files", listFiles);
            }
            default: throw new Core.UserError("Unknown request");
        }
        savePl(core, all);
        return Json.obj("playlists", all);
    }

    /** Parse an .m3u: relative entries resolve against the playlist's folder;
     *  entries that aren't existing audio files, and duplicates, are dropped. */
    static List<String> readM3u(File m) throws IOException {
        List<String> out = new ArrayList<String>();
        String text = FileMgr.readText(m);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        for (String ln : text.split("\\r?\\n")) {
            ln = ln.trim();
            if (ln.isEmpty() || ln.startsWith("#")) continue;
            ln = ln.replace('\\', '/');
            if (ln.startsWith("file://")) ln = ln.substring(7);
            File t = ln.startsWith("/") ? new File(ln) : new File(m.getParentFile(), ln);
            try { t = t.getCanonicalFile(); } catch (IOException keep) { }
            if (t.isFile() && Tags.isAudio(t.getName()) && !out.contains(t.getPath()))
                out.add(t.getPath());
        }
        return out;
    }

    // ── lyrics / accent / tags editor ────────────────────────────────────

    /** Sidecar .lrc beats embedded; plain (timeless) text is reported as timeless
     *  and never fabricated into lines. */
    static Object lyrics(Core core, String path) {
        File song = FileMgr.inside(core, path);
        File lrc = lrcFile(song);
        String text = "", src = "";
        try {
            if (lrc.isFile() && lrc.length() < (1 << 20)) {
                text = FileMgr.readText(lrc);
                src = "lrc";
            }
        } catch (IOException ignored) { }
        if (text.isEmpty()) {
            text = Tags.read(song, false).lyrics;
            src = text.isEmpty() ? "" : "tag";
        }
        List<?> timed = text.isEmpty() ? new ArrayList<Object>() : Tags.lrc(text);
        return Json.obj("src", src, "timed", timed,
                "plain", timed.isEmpty() ? text : "");
    }

    /** Accent colour from a small decoded copy of the art, cached per art file:
     *  the strongest hue bucket, nudged bright enough to read. */
    static final Map<String, String> ACCENT = new ConcurrentHashMap<String, String>();
    static String accent(Core core, String art) {
        if (art == null || art.isEmpty()) return "";
        String cached = ACCENT.get(art);
        if (cached != null) return cached;
        String color = "";
        FileMgr.Native nat = FileMgr.nat(core);
        if (nat == null) return "";
        try {
            int[] dim = new int[2];
            int[] px = nat.decodeArgb(new File(art), 64, dim);
            if (px != null) color = vibrant(px);
        } catch (Exception ignored) { }
        ACCENT.put(art, color);
        return color;
    }

    static String vibrant(int[] px) {
        // 36 hue buckets of 10°; score = summed saturation^2 * brightness per bucket
        double[] score = new double[36], rr = new double[36], gg = new double[36], bb = new double[36];
        double sumR = 0, sumG = 0, sumB = 0, n = 0;
        for (int c : px) {
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            sumR += r; sumG += g; sumB += b; n++;
            float[] hsv = hsv(r, g, b);
            if (hsv[1] < 0.28f || hsv[2] < 0.30f) continue;   // dull/dark: background
            int bin = ((int) (hsv[0] / 10f)) % 36;
            double w = hsv[1] * hsv[1] * hsv[2];
            score[bin] += w; rr[bin] += r * w; gg[bin] += g * w; bb[bin] += b * w;
        }
        int best = -1; double bestScore = 0;
        for (int i = 0; i < 36; i++) {
            // a bucket is backed by its neighbours so one noisy speckle can't win
            double s = score[i] + 0.5 * (score[(i + 35) % 36] + score[(i + 1) % 36]);
            if (s > bestScore) { bestScore = s; best = i; }
        }
        int R, G, B;
        if (best >= 0 && score[best] > 0 && bestScore >= 0.004 * n) {
            R = (int) (rr[best] / score[best]); G = (int) (gg[best] / score[best]);
            B = (int) (bb[best] / score[best]);
            float[] hsv = hsv(R, G, B);
            int[] out = rgb(hsv[0], Math.max(0.55f, hsv[1]), Math.max(0.78f, hsv[2]));
            R = out[0]; G = out[1]; B = out[2];
        } else {
            // No hue stands out: use the average colour, saturated and brightened.
            R = (int) (sumR / n); G = (int) (sumG / n); B = (int) (sumB / n);
            float[] hsv = hsv(R, G, B);
            int[] out = rgb(hsv[0], Math.max(0.45f, hsv[1]), 0.85f);
            R = out[0]; G = out[1]; B = out[2];
        }
        return String.format("#%02x%02x%02x", R, G, B);
    }

    static float[] hsv(int r, int g, int b) {
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf)), min = Math.min(rf, Math.min(gf, bf)), d = max - min;
        float h = 0, s = 0;
        if (d > 0) {
            if (max == rf) h = 60 * (((gf - bf) / d) % 6);
            else if (max == gf) h = 60 * ((bf - rf) / d + 2);
            else h = 60 * ((rf - gf) / d + 4);
            if (h < 0) h += 360;
        }
        if (max != 0) s = d / max;
        return new float[]{h, s, max};
    }

    static int[] rgb(float h, float s, float v) {
        float c = v * s, x = c * (1 - Math.abs((h / 60) % 2 - 1)), m = v - c, r = 0, g = 0, b = 0;
        int seg = (int) (h / 60) % 6;
        if (seg == 0) { r = c; g = x; } else if (seg == 1) { r = x; g = c; }
        else if (seg == 2) { g = c; b = x; } else if (seg == 3) { g = x; b = c; }
        else if (seg == 4) { r = x; b = c; } else { r = c; b = x; }
        return new int[]{Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255)};
    }

    static Object tagsGet(Core core, String path) {
        File f = FileMgr.inside(core, path);
        if (!f.isFile()) throw new Core.UserError("That song is gone");
        Tags.Info ti = Tags.read(f, false);
        return Json.obj("title", ti.title, "artist", ti.artist, "album", ti.album,
                "albumArtist", ti.albumArtist, "genre", ti.genre,
                "track", ti.track > 0 ? String.valueOf(ti.track) : "",
                "year", ti.year > 0 ? String.valueOf(ti.year) : "",
                // rewriting is offered only for unprotected MP3 files
                "editable", Core.extOf(f.getName()).equals("mp3") && !FileMgr.isProtected(f.getPath()),
                "dur", ti.durMs);
    }

    /** Write new tags: build the new bytes as a private .part sibling, move the
     *  ORIGINAL to Seder Trash, then rename the new file into its place. Nothing
     *  is removed before the new bytes are written, and the old song stays
     *  recoverable (Undo). */
    static Object tagsSave(Core core, String path, Map<String, Object> in) throws Exception {
        File f = FileMgr.inside(core, path);
        if (!f.isFile()) throw new Core.UserError("That song is gone");
        if (!Core.extOf(f.getName()).equals("mp3"))
            throw new Core.UserError("Changing song info works for MP3 files");
        if (FileMgr.isProtected(f.getPath())) throw new Core.UserError(FileMgr.protectedMsg(f.getPath()));
        Map<String, String> req = new LinkedHashMap<String, String>();
        for (String k : new String[]{"title", "artist", "album", "albumArtist", "genre", "track", "year"})
            req.put(k, Json.s(in, k, ""));
        File part = new File(f.getParentFile(), ".seder-tag-" + System.nanoTime() + ".mp3.part");
        Tags.writeMp3(f, part, req);
        // the written tags must read back before anything is trashed
        Tags.Info check = Tags.read(part, false);
        if (!check.title.equals(req.get("title").trim().isEmpty() ? check.title : req.get("title").trim())) {
            part.delete();
            throw new Core.UserError("Could not write the song info");
        }
        Map<String, Object> moved = FileMgr.map(core.recycle(
                Collections.singletonList(f.getPath()), "editreplace",
                Json.obj("edited", f.getPath(), "what", "song info")));
        if (((List<?>) moved.get("recycled")).isEmpty()) {
            part.delete();
            throw new Core.UserError("Could not change the song");
        }
        if (!part.renameTo(f)) throw new Core.UserError("Could not save; the old song is in Seder Trash, tap Undo");
        core.pf.mediaChanged(Collections.singletonList(f.getPath()));
        FileMgr.changed();
        load(core);
        Song s = LIB.get(f.getPath());
        if (s != null) {
            s.title = req.get("title").isEmpty() ? s.title : req.get("title");
            s.artist = req.get("artist"); s.album = req.get("album");
            s.albumArtist = req.get("albumArtist"); s.genre = req.get("genre");
            s.track = Tags.num(req.get("track")); s.year = Tags.num(req.get("year"));
            s.size = f.length(); s.mtime = f.lastModified();
            save(core);
        }
        return Json.obj("ok", true, "undo", true);
    }

    // ── look.json: the picture preferences ───────────────────────────────

    /** Default look settings; only these keys can be set. */
    static final Map<String, Object> LOOK_DEF = Json.obj(
            "shape", "rounded", "grid", "3", "theme", "light", "accent", "auto",
            "np", "blur", "text", "normal", "mini", "bar", "tab", "songs",
            "sort", "title");

    static Map<String, Object> look(Core core) {
        Map<String, Object> m = new LinkedHashMap<String, Object>(LOOK_DEF);
        m.putAll(FileMgr.loadMap(f(core, "look.json")));
        return m;
    }

    static Object lookSet(Core core, Map<String, Object> in) throws IOException {
        Map<String, Object> m = look(core);
        for (String k : LOOK_DEF.keySet())
            if (in.containsKey(k)) m.put(k, String.valueOf(in.get(k)));
        FileMgr.writeText(f(core, "look.json"), Json.str(m));
        return m;
    }

    // ── eq.json: 10 bands + bass, virt, boost, crossfade, gapless, speed ──

    static final int[] BANDS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /** Named band presets; bands set by hand make the preset "custom". */
    static final Map<String, int[]> PRESETS = new LinkedHashMap<String, int[]>();
    static {
        PRESETS.put("flat",      new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        PRESETS.put("bass",      new int[]{6, 5, 4, 2, 0, 0, 0, 0, 0, 0});
        PRESETS.put("rock",      new int[]{4, 3, 2, 0, -1, -1, 1, 2, 3, 4});
        PRESETS.put("pop",       new int[]{-1, 1, 3, 4, 3, 1, 0, -1, -1, -1});
        PRESETS.put("jazz",      new int[]{3, 2, 1, 2, -1, -1, 0, 1, 2, 3});
        PRESETS.put("classical", new int[]{4, 3, 2, 1, 0, 0, 0, 1, 2, 3});
        PRESETS.put("vocal",     new int[]{-2, -1, 0, 2, 4, 4, 3, 1, 0, -1});
        PRESETS.put("treble",    new int[]{0, 0, 0, 0, 0, 1, 2, 4, 5, 6});
        PRESETS.put("loud",      new int[]{5, 4, 1, 0, -1, 0, 1, 3, 4, 5});
    }

    static Map<String, Object> eq(Core core) {
        Map<String, Object> m = Json.obj("on", false, "preset", "flat",
                "bands", new ArrayList<Object>(Arrays.asList(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L)),
                "bass", 0L, "virt", 0L, "boost", 0L, "crossfade", 0L, "gapless", true,
                "speed", 1.0);
        m.putAll(FileMgr.loadMap(f(core, "eq.json")));
        return m;
    }

    static Object eqSet(Core core, Map<String, Object> in) throws IOException {
        Map<String, Object> m = eq(core);
        if (in.containsKey("preset")) {
            String p = Json.s(in, "preset", "flat");
            int[] g = PRESETS.get(p);
            if (g != null) {
                List<Object> b = new ArrayList<Object>();
                for (int v : g) b.add((long) v);
                m.put("bands", b);
                m.put("preset", p);
            }
        }
        if (in.get("bands") instanceof List) {
            List<Object> b = new ArrayList<Object>();
            for (Object v : (List<?>) in.get("bands")) b.add(Math.max(-12L, Math.min(12L, Math.round(Editor.num(v)))));
            while (b.size() < 10) b.add(0L);
            m.put("bands", b.subList(0, 10));
            m.put("preset", "custom");
        }
        for (String k : new String[]{"bass", "virt", "boost"})
            if (in.containsKey(k)) m.put(k, Math.max(0L, Math.min(100L, Json.l(in, k, 0))));
        if (in.containsKey("crossfade")) m.put("crossfade", Math.max(0L, Math.min(12L, Json.l(in, "crossfade", 0))));
        if (in.containsKey("on")) m.put("on", Json.b(in, "on", false));
        if (in.containsKey("gapless")) m.put("gapless", Json.b(in, "gapless", true));
        if (in.containsKey("speed")) m.put("speed", Math.max(0.5, Math.min(2.0, Editor.num(in.get("speed")))));
        FileMgr.writeText(f(core, "eq.json"), Json.str(m));
        Player.get(core).applyEq(m);
        return m;
    }

    // ── dispatched endpoints ─────────────────────────────────────────────

    static Object route(Core core, String action, Map<String, Object> in) throws Exception {
        String op = action.substring("/api/m/".length());
        if (op.startsWith("pl/")) return plRoute(core, op.substring(3), in);
        if (op.startsWith("play/")) return Player.get(core).route(op.substring(5), in);
        switch (op) {
            case "scan": return scan(core, true);
            case "lib/status": return Json.obj("stamp", libStamp, "scanning", busy(), "count", (long) LIB.size());
            case "lib": {
                // A known index is shown at once and synced: in the foreground for
                // small libraries, behind for bigger ones. A first open of a small
                // library scans synchronously.
                load(core);
                if (!LIB.isEmpty() && !Json.b(in, "rescan", false)) {
                    if (FileMgr.lastChange > seenChange && !SCAN.get()) {
                        if (LIB.size() <= SYNC_LIB) quick(core);
                        else quickBg(core);
                    } else if (System.currentTimeMillis() - libBuilt > 600000L) {
                        bg(core, false);
                    }
                } else if (LIB.isEmpty() && !libFile(core).isFile()) {
                    if (smallLib(core)) scan(core, true);
                    else bg(core, false);
                } else {
                    bg(core, Json.b(in, "rescan", false));  // bg no-ops while one runs
                }
                return libJson(core);
            }
            case "tags/get": return tagsGet(core, Json.s(in, "path", ""));
            case "tags/save": return tagsSave(core, Json.s(in, "path", ""), in);
            case "lyrics": return lyrics(core, Json.s(in, "path", ""));
            case "accent": return Json.obj("color", accent(core, Json.s(in, "art", "")));
            case "like": return like(core, Json.s(in, "path", ""),
                    in.get("on") instanceof Boolean ? (Boolean) in.get("on") : null);
            case "stats": {
                Map<String, Object> s = stats(core);
                return Json.obj("liked", s.containsKey("liked") ? s.get("liked") : new ArrayList<Object>(),
                        "plays", s.containsKey("plays") ? s.get("plays") : new LinkedHashMap<String, Object>(),
                        "recent", s.containsKey("recent") ? s.get("recent") : new ArrayList<Object>());
            }
            case "look/get": return look(core);
            case "look/set": return lookSet(core, in);
            case "eq/get": {
                Map<String, Object> m = eq(core);
                m.put("presets", new ArrayList<Object>(PRESETS.keySet()));
                m.put("freqs", Arrays.asList(31L, 62L, 125L, 250L, 500L, 1000L, 2000L, 4000L, 8000L, 16000L));
                return m;
            }
            case "eq/set": return eqSet(core, in);
            case "storages": {
                List<Object> sl = new ArrayList<Object>();
                for (Object[] s : FileMgr.storages(core))
                    sl.add(Json.obj("path", ((File) s[1]).getPath(), "name", s[2], "kind", s[3]));
                return Json.obj("storages", sl);
            }
            default: throw new Core.UserError("Unknown request " + action);
        }
    }

    /** Background build: never overlaps a foreground scan (SCAN single-flight). */
    static void bg(Core core, final boolean verify) {
        if (SCAN.get() || !PEND.compareAndSet(false, true)) return;
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                if (verify) FileMgr.rebuildAll(core);
                scan(core, !verify);   // after a rebuild the tree is proven fresh
            } catch (Exception ignored) {
            } finally { PEND.set(false); }
        } }, "seder-music-scan");
        t.setDaemon(true);
        t.setPriority(2);
        t.start();
    }

    /** Background quick sync, unless a background job is already pending. */
    static void quickBg(Core core) {
        if (!PEND.compareAndSet(false, true)) return;
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                quick(core);
            } catch (Exception ignored) {
            } finally { PEND.set(false); }
        } }, "seder-music-quick");
        t.setDaemon(true);
        t.start();
    }
    static final AtomicBoolean PEND = new AtomicBoolean();

    /** Libraries up to this many songs are scanned or synced in the foreground. */
    static final int SYNC_LIB = 300;

    /** A file-count bound over the existing index (no tags, no hashing): decides
     *  whether the first open may rebuild synchronously. An empty index counts
     *  as not small. */
    static boolean smallLib(Core core) {
        int n = 0;
        for (Object[] s : FileMgr.storages(core)) {
            FileMgr.Idx idx = FileMgr.idx(core, ((File) s[1]).getPath());
            if (idx.ents.isEmpty()) return false;
            for (FileMgr.Ent e : idx.ents)
                if (!e.dir && musicPath(e.path) && ++n > SYNC_LIB) return false;
        }
        return true;
    }

    /** True while the library should be treated as not-yet-reliable. */
    static boolean busy() { return SCAN.get() || PEND.get(); }

    interface Out {
        long dur();

        void effects(Map<String, Object> p0);

        void meta(Song p0, boolean p1, long p2);

        void next(String p0, int p1);

        void open(String p0, long p1, boolean p2) throws Exception;

        void pause();

        void play();

        boolean playing();

        long pos();

        default long probeDuration(File file) {
            return -1L;
        }

        void seek(long p0);

        void speed(float p0);

        void stop();

        void volume(float p0);
    }
}
