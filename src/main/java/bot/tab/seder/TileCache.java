package bot.tab.seder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk-caching tile proxy for the on-device map: the app fetches tiles and
 * keeps them on disk, up to MAX_BYTES total (oldest trimmed).
 */
final class TileCache {
    /**
     * The tile URL is SERVER + "z/x/y.png", so this needs its trailing slash.
     */
    static String SERVER = "https://tile.openstreetmap.org/";
    // OSM's tile servers require a descriptive User-Agent.
    static final String UA = "SederFiles/2.4 (Android; bot.tab.seder)";
    /**
     * 150 MiB = 157,286,400 bytes.
     */
    static final long MAX_BYTES = 150L * 1024 * 1024;
    // Cached tiles older than this are refetched. A failed refetch serves the
    // stale copy, so the map keeps working offline.
    static final long FRESH_MS = 30L * 24 * 3600 * 1000;
    final File dir;

    TileCache(File dataDir) { dir = new File(dataDir, "tiles"); dir.mkdirs(); }

    /** Tile bytes for "z/x/y"; fetches + caches on miss. null if unavailable. */
    byte[] get(String zxy) {
        // "/3/4/5.png" and "3/4/5" both become z=3, x=4, y=5.
        String[] parts = zxy.replaceAll("^/+", "").replace(".png", "").split("/");
        if (parts.length != 3) return null;
        int z, x, y;
        try { z = Integer.parseInt(parts[0]); x = Integer.parseInt(parts[1]); y = Integer.parseInt(parts[2]); }
        catch (Exception e) { return null; }
        if (z < 0 || z > 19 || x < 0 || y < 0) return null;
        // At zoom z the grid is 2^z tiles wide, e.g. z=3 allows x and y from 0 to 7.
        long n = 1L << z; if (x >= n || y >= n) return null;
        File f = new File(dir, z + "_" + x + "_" + y + ".png");
        if (f.isFile() && System.currentTimeMillis() - f.lastModified() < FRESH_MS)
            return read(f);                                   // fresh cache hit
        try {
            HttpURLConnection c = (HttpURLConnection)
                new URL(SERVER + z + "/" + x + "/" + y + ".png").openConnection();
            c.setRequestProperty("User-Agent", UA);
            c.setConnectTimeout(6000); c.setReadTimeout(10000);
            if (c.getResponseCode() == 200) {
                byte[] b = readAll(c.getInputStream());
                // The download is written to a ".part" file first and renamed, so a broken write
                // never looks like a cached tile.
                File tmp = new File(f.getPath() + ".part");
                FileOutputStream os = new FileOutputStream(tmp);
                try { os.write(b); } finally { os.close(); }
                tmp.renameTo(f);
                trim();
                return b;
            }
        } catch (Exception e) { /* offline -> fall through to cache */ }
        // Non-200 replies and network errors both end here and serve any stale copy.
        return f.isFile() ? read(f) : null;
    }

    void trim() {
        File[] fs = dir.listFiles(); if (fs == null) return;
        long total = 0; for (File f : fs) total += f.length();
        if (total <= MAX_BYTES) return;
        Arrays.sort(fs, new Comparator<File>() {
            public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
        });
        for (File f : fs) {
            // Trimming goes down to 80% (120 MiB) rather than to the cap, so the next few fetches
            // don't trigger another sort and delete.
            if (total <= MAX_BYTES * 0.8) break;
            total -= f.length(); f.delete();
        }
    }

    static byte[] read(File f) {
        try { return readAll(new FileInputStream(f)); } catch (IOException e) { return null; }
    }
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        } finally { in.close(); }
    }
}
