/*
 * Fetches a JSON version feed, validates it into an Info, and downloads the APK it names on a
 * background daemon thread into an "update" folder under the given base directory. check() reads
 * the feed and keeps any valid result in latest. download() then streams the APK to a ".part"
 * file, checks its size and SHA-256, and renames it to its final name. Progress is shared through
 * the volatile phase and error strings and the done/total counters, which status() packs into a
 * map for callers to poll; cleanOld() removes older downloads and leftover partial files.
 */
package bot.tab.seder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads version.json, downloads the APK it points at into the "update"
 * folder and checks its SHA-256 and size before it is offered as ready.
 */
public final class Updater {

    public static final String URL = "https://updates.example/android/version.json";

    /**
     * Filled only by parse(): code is the integer compared with the installed version, sha256 is
     * kept lowercase, and size is the expected byte count.
     */
    public static final class Info {
        public int code;
        public String name = "";
        public String apk = "";
        public String sha256 = "";
        public String notes = "";
        public long size;
    }

    /** Dotted version comparison ("0.9.10" > "0.9.9"). */
    public static int compareNames(String a, String b) {
        // Splitting on runs of non-digits turns "0.9.10" into [0, 9, 10]; a leading non-digit
        // yields an empty first element that counts as 0. At index 2, 10 > 9, so the result is 1.
        String[] as = a.split("[^0-9]+"), bs = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // Missing parts count as 0, so "1.0" equals "1"; a digit run too long for a long makes
            // parseLong throw out of this method.
            long x = i < as.length && !as[i].isEmpty() ? Long.parseLong(as[i]) : 0;
            long y = i < bs.length && !bs[i].isEmpty() ? Long.parseLong(bs[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /**
     * Only the integer code decides, never the version name.
     */
    public static boolean isNewer(Info latest, int installedCode) {
        return latest != null && latest.code > installedCode;
    }

    /** Parse and validate version.json; null when it is not valid. */
    public static Info parse(String text) {
        try {
            Object o = Json.parse(text);
            if (!(o instanceof Map)) return null;
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
            Info info = new Info();
            Object vc = m.get("versionCode");
            // versionCode must be a JSON number; intValue drops any fraction, so 12.7 becomes 12.
            if (!(vc instanceof Number)) return null;
            info.code = ((Number) vc).intValue();
            info.name = Json.s(m, "versionName", "");
            info.apk = Json.s(m, "apk", "");
            // Lowercasing lets the pattern check below and the comparison with hex() output
            // succeed whatever case the feed uses.
            info.sha256 = Json.s(m, "sha256", "").toLowerCase(Locale.ROOT);
            info.notes = Json.s(m, "notes", "");
            info.size = Json.l(m, "size", 0);
            if (info.code <= 0 || info.name.isEmpty()) return null;
            if (!info.sha256.matches("[0-9a-f]{64}")) return null;
            if (info.size <= 0) return null;
            if (!okUrl(info.apk)) return null;
            return info;
        } catch (Throwable t) {
            return null;
        }
    }

    // Accepts https, plain http only to this device, and file:// only when
    // the seder.test system property is set.
    static boolean okUrl(String u) {
        try {
            // A string that is not a well-formed URL throws here and is rejected.
            java.net.URL x = new java.net.URL(u);
            String host = x.getHost();
            return "https".equals(x.getProtocol())
                    || ("http".equals(x.getProtocol()) && ("127.0.0.1".equals(host) || "localhost".equals(host)))
                    || ("file".equals(x.getProtocol()) && Boolean.getBoolean("seder.test"));
        } catch (Exception e) { return false; }
    }

    // ---------------- check ----------------

    final File dir;
    final String url;

    public Updater(File baseDir, String url) {
        // The folder is not created here; the download worker calls mkdirs before writing.
        this.dir = new File(baseDir, "update");
        this.url = url;
    }

    // The connection as HTTP, or null for other schemes such as file://.
    static HttpURLConnection http(URLConnection c) {
        return c instanceof HttpURLConnection ? (HttpURLConnection) c : null;
    }

    // Opens without caches; HTTP answers other than 200 fail.
    static URLConnection open(String u, int timeout) throws IOException {
        URLConnection c = new java.net.URL(u).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        if (c instanceof HttpURLConnection) {
            http(c).setInstanceFollowRedirects(true);
            // getResponseCode sends the request, so a non-200 status fails here before the caller
            // reads a body.
            int s = http(c).getResponseCode();
            if (s != 200) throw new IOException("HTTP " + s);
        }
        return c;
    }

    /**
     * Replaced only by a successful check, so a failed check keeps the previous value.
     */
    public volatile Info latest;

    /** Fetch latest info (bounded, no retry). Null when it cannot be read. */
    public Info check() {
        // For http and https URLs a "t=<current millis>" parameter is added with "?" or "&"; file
        // URLs are used unchanged.
        try {
            // a moving query value keeps caches from answering with an old file
            URLConnection c = open(url + (url.startsWith("http") ? (url.contains("?") ? "&" : "?")
                + "t=" + System.currentTimeMillis() : ""), 8000);
            // read streaming with a hard cap of 64 KB so an endless body cannot exhaust memory
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            try (InputStream in = c.getInputStream()) {
                // The cap is tested before each write, so up to one extra 8192-byte buffer can
                // pass it, and reading stops without draining the rest.
                for (int n; (n = in.read(b)) > 0 && bo.size() < (1 << 16); ) bo.write(b, 0, n);
            }
            // A body cut off by the cap is usually not valid JSON, so parse returns null.
            Info info = parse(new String(bo.toByteArray(), "UTF-8"));
            if (info != null) latest = info;
            return info;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------------- download ----------------

    public File apkFile(Info info) {
        // The worker renames finished downloads to this same name, and cleanOld reads the version
        // from its digits.
        return new File(dir, "Seder-" + info.code + ".apk");
    }

    /** Delete downloads at or below the installed version and any partial files. */
    public void cleanOld(int installedCode) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            String n = f.getName();
            int c = -1;
            try {
                // All non-digits are stripped, so "Seder-12.apk" gives 12. A name with no digits,
                // or too many for an int, keeps -1 and is deleted whenever installedCode is -1 or
                // more; another name containing digits, such as "notes2.txt", is read as 2.
                c = Integer.parseInt(n.replaceAll("[^0-9]", ""));
            } catch (Exception ignored) {
            }
            if (c <= installedCode || n.endsWith(".part")) f.delete();
        }
    }

    public static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            // Hashes in 64 KB chunks, so a large APK is never held in memory whole.
            for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        // Masking with 255 makes negative bytes print as two hex digits, so a 32-byte digest gives
        // the 64 lowercase characters parse expects.
        for (byte b : digest) sb.append(String.format("%02x", b & 255));
        return sb.toString();
    }

    /** True when the apk on disk exists and matches the feed's sha256 + size. */
    public static boolean verify(File f, Info info) throws IOException {
        // The length is checked first, so a file of the wrong size is never hashed.
        return f.isFile() && f.length() == info.size && sha256(f).equals(info.sha256);
    }

    // ---------------- worker (download) ----------------

    public volatile String phase = "idle"; // idle, downloading, verifying, ready, error
    public volatile String error = "";
    /**
     * done counts bytes written so far; total is the expected size shown as progress.
     */
    public final AtomicLong done = new AtomicLong(), total = new AtomicLong();
    volatile Thread worker;

    /** Start (or reuse) the download for this version. Non-blocking. */
    public synchronized void download(Info info) {
        if (info == null) throw new Core.UserError("No new version to download");
        // Together with synchronized, this ignores repeat calls while a worker runs; the idle,
        // ready and error phases allow a new start.
        if ("downloading".equals(phase) || "verifying".equals(phase)) return;
        File apk = apkFile(info);
        try {
            // An IOException while hashing falls through to a fresh download.
            if (verify(apk, info)) {
                total.set(info.size);
                done.set(info.size);
                phase = "ready";
                return; // already downloaded and verified
            }
        } catch (IOException ignored) {
        }
        phase = "downloading";
        error = "";
        done.set(0);
        total.set(info.size);
        worker = new Thread(new Runnable() {
            public void run() {
                File part = new File(dir, "Seder-" + info.code + ".apk.part");
                try {
                    dir.mkdirs();
                    part.delete();
                    URLConnection c = open(info.apk, 20000);
                    long len = c.getContentLengthLong();
                    // The server's length only changes the progress total; verification still uses
                    // info.size.
                    if (len > 0) total.set(len);
                    try (InputStream in = c.getInputStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] b = new byte[65536];
                        for (int n; (n = in.read(b)) > 0; ) {
                            out.write(b, 0, n);
                            done.addAndGet(n);
                            // Stops once more than 1 MiB past the feed's size: with a size of
                            // 10,000,000, a body over 11,048,576 bytes is abandoned.
                            if (done.get() > info.size + (1 << 20)) throw new IOException("too big");
                        }
                    }
                    phase = "verifying";
                    if (!verify(part, info)) {
                        part.delete();
                        // The message "bad" selects the damaged-download text below.
                        throw new IOException("bad");
                    }
                    File ready = apkFile(info);
                    // Any existing file at the final name is removed first, and renameTo's result
                    // is checked.
                    ready.delete();
                    if (!part.renameTo(ready)) throw new IOException("rename");
                    phase = "ready";
                } catch (Throwable t) {
                    part.delete();
                    // Only "bad" gets the damaged text; every other failure, including "too big"
                    // and "rename", gets the connection text.
                    error = "bad".equals(t.getMessage()) ? "The download was damaged, so Seder did not install it. Tap Try again."
                            : "Download stopped (no internet?). Tap Try again.";
                    phase = "error";
                }
            }
        }, "seder-update");
        // As a daemon thread it does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

    public Map<String, Object> status() {
        // Each field is read separately, so the values can come from slightly different moments of
        // a running download.
        return Json.obj("phase", phase, "done", done.get(), "total", total.get(), "error", error);
    }
}
