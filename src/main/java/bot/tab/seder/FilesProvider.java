package bot.tab.seder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Serves files by path. Writes are accepted only under filesDir/scan/in/; reads are allowed from
 * filesDir/scan, the vault's files while it is unlocked, the wallet's files, and shared storage
 * outside Android/data and Android/obb. Everything else under filesDir is refused.
 */
public class FilesProvider extends ContentProvider {

    static final String AUTH = "bot.tab.seder.files";

    static Uri uriFor(File f) {
        return new Uri.Builder().scheme("content").authority(AUTH)
                .path("/f" + f.getAbsolutePath()).build();
    }

    File fileOf(Uri uri, boolean forWrite) throws FileNotFoundException {
        String p = uri.getPath();
        if (p == null || !p.startsWith("/f/")) throw new FileNotFoundException("bad uri");
        // Drop only the "/f" so the leading slash stays: "/f/sdcard/a.mp3" becomes
        // "/sdcard/a.mp3".
        File f = new File(p.substring(2));
        String canon, baseAbs;
        try {
            // Every prefix test below runs on canon rather than the raw path, and every File
            // returned is built from canon; filesDir is resolved the same way.
            canon = f.getCanonicalPath();                      // resolves .. AND symlinks
            baseAbs = getContext().getFilesDir().getCanonicalPath();
        } catch (Exception e) { throw new FileNotFoundException("bad path"); }
        // The trailing slash keeps a sibling such as filesDir/scan/inbox, and the directory
        // itself, from matching.
        String scanIn = baseAbs + "/scan/in/";
        // Writes are accepted only under filesDir/scan/in/.
        if (forWrite) {
            if (!canon.startsWith(scanIn)) throw new FileNotFoundException("not allowed");
            return new File(canon);
        }
        String inScan = baseAbs + "/scan/";
        String walletFiles = baseAbs + "/wallet/files/";
        // The allowed filesDir prefixes must stay above the filesDir catch-all below, or it would
        // refuse them.
        if (canon.startsWith(inScan)) return new File(canon);
        if (canon.startsWith(baseAbs + "/vault/files/")) {
            if (!Vault.unlocked()) throw new FileNotFoundException("vault locked");
            // Only files under vault/files are held back by the lock; the rest of filesDir is
            // decided below.
            return new File(canon);        // a locked vault opens nothing
        }
        if (canon.startsWith(walletFiles)) return new File(canon);
        // Without the trailing slash this also matches any sibling path that merely begins with
        // the filesDir path.
        if (canon.startsWith(baseAbs))                // anything else under filesDir
            throw new FileNotFoundException("not allowed");
        // External: only under shared storage roots.
        String shared = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        if (canon.startsWith(shared) || canon.startsWith("/storage/") || canon.startsWith("/mnt/media_rw/")) {
            // This matches at any depth, so Android/data under any storage root is refused.
            if (canon.contains("/Android/data/") || canon.contains("/Android/obb/")) // other apps'
                throw new FileNotFoundException("not allowed");    // private data
            return new File(canon);
        }
        throw new FileNotFoundException("not allowed");
    }

    /** MIME type by extension, with fallbacks for a few types MimeTypeMap may not know. */
    static String mimeOf(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        String m = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (m == null) {
            if (ext.equals("heic") || ext.equals("heif")) m = "image/heic";
            else if (ext.equals("opus")) m = "audio/ogg";
            else if (ext.equals("mkv")) m = "video/x-matroska";
        }
        return m != null ? m : "application/octet-stream";
    }

    @Override public String getType(Uri uri) {
        String p = uri.getPath();
        return p == null ? null : mimeOf(p);
    }

    // Only the display name and size columns are answered.
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {
        File f;
        // A refused or malformed URI yields a null cursor instead of an exception.
        try { f = fileOf(uri, /*forWrite=*/false); } catch (FileNotFoundException e) { return null; }
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        String[] cols = new String[projection.length];
        Object[] vals = new Object[projection.length];
        int n = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                cols[n] = column; vals[n++] = f.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                // File.length() gives 0 for a file that doesn't exist.
                cols[n] = column; vals[n++] = f.length();
            }
        }
        // Unknown columns are dropped, so a projection of only unknown names gives one row with no
        // columns.
        String[] finalCols = new String[n];
        Object[] finalVals = new Object[n];
        System.arraycopy(cols, 0, finalCols, 0, n);
        System.arraycopy(vals, 0, finalVals, 0, n);
        MatrixCursor c = new MatrixCursor(finalCols, 1);
        c.addRow(finalVals);
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode with w or a counts as a write, including "rw" and "wa", and is held to
        // scan/in/.
        boolean write = mode != null && (mode.contains("w") || mode.contains("a"));
        File f = fileOf(uri, write);                     // enforces "in only" for writes
        if (write) {
            File parent = f.getParentFile();
            // The mkdirs result is not checked; a missing parent makes the open below throw.
            if (parent != null) parent.mkdirs();
            // The mode string decides: "w" truncates, "wa" appends, "rw" reads as well.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
