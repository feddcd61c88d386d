package bot.tab.seder;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/** Thumbnails for the file-manager grid — generated HERE instead of loading full
 *  photos into the page. Requested with ?p=PATH&s=EDGE and checked against the
 *  same places the full files may be served from (roots, vault, scan, wallet, music).
 *  A miss decodes with inSampleSize, re-encodes as JPEG and keeps the bytes on disk.
 *  Videos thumb their first frame. The disk cache is trimmed back to 100MB once it
 *  reaches 150MB. */
final class Thumbs {

    /** Decoding is a real CPU hit: at most three thumbnails are made at once. */
    static final Semaphore GATE = new Semaphore(3);
    static long lastTrim;

    /** All failures — malformed URIs, permission oddities — answer 404, never an
     *  exception out of an interceptor thread. */
    static WebResourceResponse respond(Context ctx, Core c, Uri uri) {
        try {
            String path = uri.getQueryParameter("p");
            if (path == null) return miss();
            int edge;
            // A missing or unparsable s gives 240, and any value is then clamped to 64..2048.
            try { edge = Integer.parseInt(uri.getQueryParameter("s")); } catch (Exception e) { edge = 240; }
            edge = Math.max(64, Math.min(2048, edge));

            File f = new File(path);
            // All access checks use the canonical path, with ".." segments and symlinks already
            // resolved.
            String canon = f.getCanonicalPath();
            boolean viaVault = Vault.mayServe(c, canon);
            boolean viaScan = Scan.mayServe(c, canon);
            boolean viaWallet = Wallet.mayServe(c, canon);
            if (!viaVault && !viaScan && !viaWallet && !shared(c, canon) && !Music.mayServe(c, canon)) return miss();
            if (!f.isFile()) return miss();

            // Vault, scan and wallet thumbnails are never written to the disk cache.
            File cacheFile = null;
            if (!viaVault && !viaScan && !viaWallet) {
                // Modification time and length in the key give an edited file a new entry, and the
                // edge in the file name keeps each size apart.
                String key = Integer.toHexString((canon + "|" + f.lastModified() + "|" + f.length()).hashCode());
                cacheFile = new File(ctx.getCacheDir(), "th/" + key + "_" + edge + ".jpg");
                // Cache hits are served without taking GATE.
                if (cacheFile.isFile() && cacheFile.length() > 0)
                    return ok(new FileInputStream(cacheFile), false);
            }
            // Acquired outside the try, so an interrupted wait never releases a permit it did not
            // take.
            GATE.acquire();
            final byte[] jpg;
            try {
                boolean isVideo = isVideo(f.getName());
                Bitmap bmp = null;
                if (isVideo) bmp = video(f, edge);
                // Cacheable still photos first try MediaStore's stored thumbnail; any miss
                // falls through to decoding the file.
                if (bmp == null && !isVideo && cacheFile != null) bmp = msThumb(ctx, canon, edge);
                if (bmp == null && !isVideo) bmp = decode(f, edge);
                if (bmp == null) return miss();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // JPEG quality is 88 for edges of 1024 and up, 80 below.
                bmp.compress(Bitmap.CompressFormat.JPEG, edge >= 1024 ? 88 : 80, bo);
                bmp.recycle();
                jpg = bo.toByteArray();
            } finally { GATE.release(); }

            if (cacheFile != null) {
                try {
                    cacheFile.getParentFile().mkdirs();
                    // The JPEG is written to a .tmp file and then renamed, so the cache-hit check
                    // does not pick up a half-written file.
                    File tmp = new File(cacheFile.getPath() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(jpg); }
                    tmp.renameTo(cacheFile);
                    trim(cacheFile.getParentFile());
                } catch (Exception ignore) {}
            }
            return ok(new ByteArrayInputStream(jpg), viaVault);
        } catch (Throwable t) { return miss(); }
    }

    /** MediaStore's stored thumbnail for one exact file path. Android 10+ and edges up
     *  to 420px only; any miss returns null and the caller falls back to decoding. */
    static Bitmap msThumb(Context ctx, String canon, int edge) {
        // loadThumbnail exists only from API 29.
        if (Build.VERSION.SDK_INT < 29 || edge > 420 || ctx == null) return null;
        Cursor cur = null;
        try {
            Uri col = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cur = ctx.getContentResolver().query(col, new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.DATA + "=?", new String[] { canon }, null);
            if (cur == null || !cur.moveToFirst()) return null;
            Uri item = ContentUris.withAppendedId(col, cur.getLong(0));
            return ctx.getContentResolver().loadThumbnail(item, new Size(edge, edge), null);
        } catch (Throwable t) { return null; }
        finally { if (cur != null) try { cur.close(); } catch (Throwable ig) {} }
    }

    /** Shared storage: the user root, known volumes and anything under /storage/,
     *  but never Android/data or Android/obb. */
    static boolean shared(Core c, String canon) {
        // Checked first, so these folders are refused even under the user root or a known volume.
        if (canon.contains("/Android/data/") || canon.contains("/Android/obb/")) return false;
        // The trailing "/" keeps a sibling folder that shares the prefix from matching this root.
        if (canon.startsWith(c.root.getPath() + "/")) return true;
        try {
            for (Core.Vol v : c.vols) if (canon.startsWith(v.path.getPath() + "/")) return true;
        } catch (Exception ignore) {}
        return canon.startsWith("/storage/");
    }

    static boolean isVideo(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 means a name that is only an extension, like ".mp4", is not a video. Case is
        // ignored.
        return dot > 0 && VIDEO.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "mkv", "3gp", "webm", "mov", "avi", "m4v", "ts", "wmv", "flv", "mpg", "mpeg"));

    static WebResourceResponse ok(InputStream body, boolean noStore) {
        Map<String, String> h = new HashMap<>();
        // Vault thumbnails are not kept in the page's HTTP cache.
        h.put("Cache-Control", noStore ? "no-store" : "max-age=86400");
        h.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse("image/jpeg", null, 200, "OK", h, body);
    }

    static WebResourceResponse miss() {
        Map<String, String> h = new HashMap<>();
        // The CORS header is sent on 404 too, so the page can read the failure status.
        h.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", h,
                new ByteArrayInputStream(new byte[0]));
    }

    static Bitmap video(File f, int edge) {
        try {
            // API 29 added the File and Size overload, and sizes below 96 are raised to 96. Older
            // releases use the path-based MINI_KIND thumbnail.
            if (Build.VERSION.SDK_INT >= 29)
                return ThumbnailUtils.createVideoThumbnail(f,
                        new Size(Math.max(edge, 96), Math.max(edge, 96)), null);
            return ThumbnailUtils.createVideoThumbnail(f.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        } catch (Throwable t) { return null; }
    }

    /** Downsample to at most edge px on the longer side without materializing the
     *  full-res pixels — decode bounds first, sample to the tightest pow2, then scale
     *  and apply the camera's EXIF orientation in one pass. */
    static Bitmap decode(File f, int edge) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            // sample doubles while halving again still reaches edge. A 4000 px side at edge 240
            // stops at 16, giving 250 px, which the scale below takes to 240.
            int sample = 1, m = Math.max(o.outWidth, o.outHeight);
            while (m / (sample * 2) >= edge) sample *= 2;
            // Hard ceiling: decoded pixels ≤ a fifth of the heap (at least 16MB).
            long cap = Math.max(16L << 20, Runtime.getRuntime().maxMemory() / 5);
            while ((long) (o.outWidth / sample) * (o.outHeight / sample) * 4 > cap && sample < 64) sample *= 2;
            // sample is now the larger of the edge fit and the memory cap, never more than 64. For
            // example, a 256 MB heap caps decoded pixels at 51.2 MB.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap src = BitmapFactory.decodeFile(f.getPath(), opt);
            if (src == null) return null;
            int rot = 0;
            try {
                ExifInterface ex = new ExifInterface(f.getPath());
                int ori = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Mirrored and transposed orientations get no rotation, and an unreadable EXIF
                // leaves rot at 0.
                rot = ori == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : ori == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : ori == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (Throwable ignore) {}
            // inSampleSize alone can land well above the target, so shrink to edge as well.
            float fs;
            if (Math.max(src.getWidth(), src.getHeight()) > edge) {
                fs = (float) edge / Math.max(src.getWidth(), src.getHeight());
            } else {
                fs = 1f;
            }
            if (rot != 0 || fs < 1f) {
                Matrix ms = new Matrix();
                if (fs < 1f) ms.postScale(fs, fs);
                // Scaling is applied before rotation, which is fine because fs depends only on the
                // longer side.
                if (rot != 0) ms.postRotate(rot);
                Bitmap t = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), ms, true);
                // createBitmap may return src itself, so src is recycled only when a new bitmap
                // was made.
                if (t != src) src.recycle();
                src = t;
            }
            return src;
        } catch (Throwable t) { return null; }
    }

    static void trim(File dir) {
        long now = System.currentTimeMillis();
        // Runs at most once a minute.
        if (now - lastTrim < 60000) return;
        lastTrim = now;
        File[] all = dir.listFiles();
        if (all == null) return;
        long total = 0;
        for (File f : all) total += f.length();
        // Trimming starts once the folder reaches 150 MB. Oldest files by mtime go first until the
        // total drops under 100 MB, so 160 MB loses about 60 MB.
        long budget = 150L << 20;
        if (total < budget) return;
        Arrays.sort(all, new Comparator<File>() {
            @Override public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
        });
        long target = budget - (budget / 3); // delete oldest by mtime until under 100MB
        for (File f : all) {
            if (total < target) break;
            total -= f.length();
            f.delete();
        }
    }
}
