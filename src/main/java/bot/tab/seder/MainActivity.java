/*
 * Hosts the app's HTML page in a WebView and connects it to Core. One App object implements the
 * platform, native-image and decoder interfaces, and Core gets it as both its Platform and its
 * picture decoder. Page scripts reach Core through the Bridge, and requests to the seder.local
 * host are answered locally with thumbnails, previews and cached map tiles. Launch and
 * notification intents become an open request that waits in pendingOpen until the page has loaded,
 * and is then passed to the page's sederOpen function. The static helpers take any Context rather
 * than the activity.
 */
package bot.tab.seder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecList;
import android.media.MediaCodecInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** The launcher screen: builds Core with the phone's Platform and shows the page in a WebView. */
public class MainActivity extends Activity {

    /**
     * Request codes: onActivityResult matches REQ_GRANT for the drive-tree picker, and the other
     * two tag the contacts and notification permission requests.
     */
    static final int REQ_GRANT = 41, REQ_CONTACTS = 42, REQ_NOTES = 44;

    Core core;
    WebView web;
    /**
     * Holds the undo intent's "log" extra. It is volatile so whichever thread calls
     * App.takePendingUndo sees the value onIntent wrote; that call also clears it.
     */
    volatile String pendingUndo;
    /**
     * The open request waiting for the page; when several intents arrive before the page loads,
     * only the latest survives.
     */
    String pendingOpen;
    /**
     * Set by onPageFinished; until then showOpen keeps pendingOpen back.
     */
    boolean pageReady;
    /**
     * The drive whose tree grant is in progress. App.grant sets it, and onActivityResult clears it
     * after saving the grant.
     */
    Core.Vol granting;
    TileCache tiles;
    /**
     * Wall-clock millis of the last autoRan call; it is static, so the whole process shares it.
     */
    static volatile long autoRanAt;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        File dataDir = getFilesDir();
        // The previous default handler is kept so it still runs after the stack trace is written
        // to the crash file. A failure while writing is swallowed so the chain still goes on.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try (PrintWriter w = new PrintWriter(new FileOutputStream(Account.crashFile(dataDir)))) {
                e.printStackTrace(w);
            } catch (Throwable ignored) { }
            if (prev != null) prev.uncaughtException(t, e);
        });
        // The same App serves as Core's Platform and picture decoder, and its MediaAndroid becomes
        // the static Tools.MEDIA.
        App app = new App(this);
        core = new Core(Environment.getExternalStorageDirectory(), sdCardsOf(this), dataDir, app);
        core.picDecoder = app;
        Tools.MEDIA = app.media;
        JobService.install(this, dataDir);
        // When the seder.tiles system property is set, it replaces the tile server; otherwise the
        // current value stays.
        TileCache.SERVER = System.getProperty("seder.tiles", TileCache.SERVER);
        tiles = new TileCache(dataDir);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Page scripts call Seder.handle(action, body), which goes straight to Core.handle.
        web.addJavascriptInterface(new Bridge(core), "Seder");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Every page request passes through here; a null answer lets the WebView load it
                // itself.
                return intercept(r.getUrl());
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                pageReady = true;
                showOpen();
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        // The page is still loading at this point, so a launch intent's request only lands in
        // pendingOpen; onPageFinished sends it later.
        onIntent(getIntent());
    }

    /** The page's requests for thumbnails, Collage Pro previews and map tiles. */
    WebResourceResponse intercept(Uri u) {
        // Only URLs on the seder.local host that have a path are answered; everything else falls
        // through to the WebView's own loading.
        if (!"seder.local".equals(u.getHost()) || u.getPath() == null) return null;
        if (u.getPath().equals("/thumb")) return Thumbs.respond(this, core, u);
        if (u.getPath().equals("/cp/img")) return CollageProAndroid.image(core, u);
        if (u.getPath().startsWith("/tile/")) {
            // substring(6) drops the "/tile/" prefix, so "/tile/abc" asks the cache for "abc". A
            // null from the cache falls back to normal loading.
            byte[] b = tiles.get(u.getPath().substring(6));
            return b == null ? null : new WebResourceResponse("image/png", null, new ByteArrayInputStream(b));
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent keeps getIntent returning the newest intent.
        setIntent(i);
        onIntent(i);
    }

    /** Tells the page what the intent asks for. */
    void onIntent(Intent i) {
        if (i == null) return;
        String open = null;
        // The checks run in order and the first match wins: the widget clean action, then the undo
        // action (which also stores its log), then a seder_job extra sent as "job:" plus its
        // value, then a raw seder_open value.
        if (SederWidget.ACTION_CLEAN.equals(i.getAction())) open = "quick_clean";
        else if (AutoJob.ACTION_UNDO.equals(i.getAction())) { pendingUndo = i.getStringExtra("log"); open = "auto_undo"; }
        else if (i.getStringExtra("seder_job") != null) open = "job:" + i.getStringExtra("seder_job");
        else if (i.getStringExtra("seder_open") != null) open = i.getStringExtra("seder_open");
        // An intent that asks for nothing leaves an earlier pending request in place.
        if (open != null) pendingOpen = open;
        showOpen();
    }

    /** Tells the page, once it has loaded, what the last intent asked for. */
    void showOpen() {
        if (!pageReady || pendingOpen == null) return;
        // The request text goes through Json.str before it is spliced into the sederOpen call.
        web.evaluateJavascript("sederOpen(" + Json.str(pendingOpen) + ")", null);
        // Cleared after sending, so a later page load does not repeat it.
        pendingOpen = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JobService.visible follows whether this screen is in the foreground.
        JobService.visible = true;
    }

    @Override
    protected void onPause() {
        JobService.visible = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Acts only on a successful tree pick that App.grant started; any other result leaves
        // granting as it was.
        if (req != REQ_GRANT || res != RESULT_OK || data == null || data.getData() == null || granting == null) return;
        // Persisting the read and write grant lets it last across restarts; docWriterOf checks for
        // it later.
        getContentResolver().takePersistableUriPermission(data.getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The grants preferences map a drive's root path to its granted tree URI.
        grants(this).edit().putString(granting.path.getPath(), data.getData().toString()).apply();
        granting = null;
    }

    /** What the page calls. */
    public static final class Bridge {
        final Core core;
        Bridge(Core core) { this.core = core; }
        @JavascriptInterface
        public String handle(String action, String body) { return core.handle(action, body); }
    }

    // ---------- static helpers (AutoJob calls these too) ----------

    /** All-files access, or the storage permission before Android 11. */
    static boolean hasPermissionOf(Context c) {
        // API level 30 is Android 11. From there the all-files access switch decides; before it,
        // the runtime write permission does.
        return Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager()
                : c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Roots of the removable drives that are mounted. */
    static List<File> sdCardsOf(Context c) {
        List<File> out = new ArrayList<>();
        for (Core.Vol v : volumesOf(c, null)) out.add(v.path);
        return out;
    }

    static List<Core.Vol> volumesOf(Context c, Map<?, ?> scratch) {
        List<Core.Vol> out = new ArrayList<>();
        for (StorageVolume v : c.getSystemService(StorageManager.class).getStorageVolumes()) {
            // getDirectory is used only from API 30, so on older releases every volume is skipped
            // and the list comes back empty.
            File dir = Build.VERSION.SDK_INT >= 30 ? v.getDirectory() : null;
            // Keeps only volumes that are secondary, removable and mounted, and that have a known
            // directory.
            if (v.isPrimary() || !v.isRemovable() || dir == null || !Environment.MEDIA_MOUNTED.equals(v.getState())) continue;
            out.add(new Core.Vol(dir, v.getDescription(c), "sd"));
        }
        return out;
    }

    static SharedPreferences grants(Context c) { return c.getSharedPreferences("seder_grants", MODE_PRIVATE); }

    /** A writer over the drive's granted tree, or null while none is granted. */
    static Core.DocWriter docWriterOf(Context c, Core.Vol v) {
        // A writer needs both the saved tree URI and a persisted write permission, still held, for
        // exactly that URI. If the user revoked it, null is returned even though the preference
        // remains.
        String tree = grants(c).getString(v.path.getPath(), null);
        if (tree == null) return null;
        for (UriPermission p : c.getContentResolver().getPersistedUriPermissions())
            if (p.isWritePermission() && p.getUri().toString().equals(tree))
                return new Saf(c.getContentResolver(), Uri.parse(tree), v.path);
        return null;
    }

    static void autoRan() { autoRanAt = System.currentTimeMillis(); }

    // ---------- the phone's Platform ----------

    static final class App implements Core.Platform, FileMgr.Native, Pic.Decoder {
        final MainActivity a;
        final MediaAndroid media;
        App(MainActivity a) { this.a = a; media = new MediaAndroid(a); }

        public boolean hasPermission() { return hasPermissionOf(a); }
        public void requestPermission() {
            // From Android 11 the user must turn on all-files access on this package's settings
            // page; older releases get the runtime storage permission dialog.
            if (Build.VERSION.SDK_INT >= 30) a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + a.getPackageName())));
            else a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 40);
        }
        public void reveal(String path) { openFile(path); }
        public void quit() { a.finish(); }
        public void mediaChanged(List<String> paths) {
            // The media scanner re-indexes the paths so other apps see the changes; a null or
            // empty list does nothing.
            if (paths != null && !paths.isEmpty()) MediaScannerConnection.scanFile(a, paths.toArray(new String[0]), null, null);
        }
        public List<Core.Vol> volumes() { return volumesOf(a, null); }
        public Core.DocWriter docWriter(Core.Vol v) { return docWriterOf(a, v); }
        public void grant(Core.Vol v) {
            // The drive is remembered before the system tree picker opens, because
            // onActivityResult needs it to store the grant.
            a.granting = v;
            a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GRANT);
        }
        public boolean canShrinkVideo() {
            // True when any encoder on the device accepts H.264.
            for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
                if (ci.isEncoder() && Arrays.asList(ci.getSupportedTypes()).contains(MediaAndroid.AVC)) return true;
            return false;
        }
        public void shrinkVideo(File in, File out, int quality, AtomicLong progress, AtomicBoolean cancel) throws Exception {
            MediaAndroid.shrink(in, out, quality, progress, cancel);
        }
        public long videoCheck(File out) { return media.videoCheck(out); }
        /**
         * Take-and-clear: a second call returns null until another undo intent arrives.
         */
        public String takePendingUndo() { String u = a.pendingUndo; a.pendingUndo = null; return u; }

        /**
         * Each switch reschedules its job and, when turned on, may ask for notification
         * permission.
         */
        public void autoChanged(boolean on) { AutoJob.schedule(a, on); askNotes(on); }
        public void lowChanged(boolean on) { AutoJob.schedule(a, on); askNotes(on); }
        public void weeklyChanged(boolean on) { AutoJob.scheduleWeekly(a, on); askNotes(on); }
        /** What these switch on tells the user in notes, which need leave to post from Android 13. */
        void askNotes(boolean on) {
            // API 33 is Android 13, the first release with the POST_NOTIFICATIONS runtime
            // permission. The request is skipped when the switch is off or the permission is
            // already granted.
            if (on && Build.VERSION.SDK_INT >= 33
                    && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTES);
        }
        public void appLockChanged() { AppLockService.sync(a); }
        public void kidsChanged(boolean on) { KidsAndroid.homeAlias(a, on); AppLockService.sync(a); }
        public void kidsSystem(String action) { KidsAndroid.system(a, action); }
        public Map<String, Object> kidsState() { return KidsAndroid.state(a); }
        public List<Map<String, Object>> appsList() { return KidsAndroid.apps(a); }
        public boolean appOpen(String pkg) { return KidsAndroid.open(a, pkg); }

        public String contactsPerm() { return ContactsAndroid.perm(a); }
        public void contactsAsk() {
            a.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQ_CONTACTS);
        }
        public List<Map<String, Object>> contactsList() { return ContactsAndroid.list(a); }
        public int contactsBackup(List<String> ids, File out) throws Exception { return ContactsAndroid.backup(a, ids, out); }
        public Map<String, Object> contactsMerge(List<Map<String, Object>> groups, File ledger, String name) throws Exception {
            return ContactsAndroid.merge(a, groups, ledger, name);
        }
        public Map<String, Object> contactsUndo(File ledger) throws Exception { return ContactsAndroid.undo(a, ledger); }

        public int appVersionCode() {
            try {
                android.content.pm.PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                // From API 28 the long version code is read and narrowed to int; any lookup
                // failure gives 0.
                return Build.VERSION.SDK_INT >= 28 ? (int) pi.getLongVersionCode() : pi.versionCode;
            }
            catch (Exception e) { return 0; }
        }
        public String appVersionName() {
            try { return String.valueOf(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName); }
            catch (Exception e) { return ""; }
        }
        public boolean canInstallApps() { return a.getPackageManager().canRequestPackageInstalls(); }
        public void openInstallSettings() {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName())));
        }
        /**
         * Streams the APK into a full-install session and commits it; the install result goes to a
         * PendingIntent that opens this activity.
         */
        public void installApk(File apk) throws Exception {
            android.content.pm.PackageInstaller pi = a.getPackageManager().getPackageInstaller();
            int id = pi.createSession(new android.content.pm.PackageInstaller.SessionParams(
                    android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (android.content.pm.PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = s.openWrite("seder", 0, apk.length())) {
                    byte[] buf = new byte[1 << 16];
                    // Copies in 64 KiB chunks until read returns no more bytes; fsync flushes the
                    // session's file before the commit.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    s.fsync(out);
                }
                s.commit(android.app.PendingIntent.getActivity(a, 43, new Intent(a, MainActivity.class),
                        android.app.PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }
        }
        /**
         * The seder.update.url system property, when set, overrides the Platform default.
         */
        public String updateUrl() { return System.getProperty("seder.update.url", Core.Platform.super.updateUrl()); }

        // FileMgr.Native
        public int[] decodeArgb(File f, int maxSide, int[] dimsOut) {
            // Returns the decoded bitmap's pixels row by row and writes its width and height into
            // dimsOut[0] and dimsOut[1]. A failed decode returns null and leaves dimsOut
            // untouched.
            Bitmap b = Thumbs.decode(f, maxSide);
            if (b == null) return null;
            int w = b.getWidth(), h = b.getHeight();
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            dimsOut[0] = w;
            dimsOut[1] = h;
            return px;
        }
        public byte[] encodeJpeg(int[] argb, int w, int h, int quality) {
            // argb must hold at least w × h pixels, row by row; quality goes straight to
            // Bitmap.compress.
            Bitmap b = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, quality, o);
            return o.toByteArray();
        }
        public void share(List<String> paths) {
            ArrayList<Uri> us = new ArrayList<>();
            for (String p : paths) us.add(FilesProvider.uriFor(new File(p)));
            // One file uses ACTION_SEND with a single stream; more files use ACTION_SEND_MULTIPLE
            // with a list. The read flag lets the chosen app open the FilesProvider URIs.
            Intent i = new Intent(us.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (us.size() == 1) i.putExtra(Intent.EXTRA_STREAM, us.get(0));
            else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, us);
            a.startActivity(Intent.createChooser(i, "Share"));
        }
        public void openFile(String path) {
            File f = new File(path);
            String ext = Core.extOf(f.getName());
            String type = f.isDirectory() ? "resource/folder"
                    : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(FilesProvider.uriFor(f), type == null ? "*/*" : type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        public byte[] asset(String name) {
            // Any failure to open or read the asset gives null.
            try { return TileCache.readAll(a.getAssets().open(name)); } catch (Exception e) { return null; }
        }
        public String wifiIp() {
            WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(WIFI_SERVICE);
            // A missing WifiManager or an address of 0 both end as null.
            int ip = wm == null ? 0 : wm.getConnectionInfo().getIpAddress();
            // The int holds the first octet in its low byte, so 0x0101A8C0 prints as 192.168.1.1.
            // Masking each shift with 0xff keeps the sign bit out of the top octet.
            return ip == 0 ? null : (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }

        // Pic.Decoder
        public Pic.Gray file(File f) { return file(f, 256); }
        public Pic.Gray file(File f, int targetPx) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode reads the original size without loading pixels; the pixel
            // decode itself is done by Thumbs.decode at targetPx.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            return gray(Thumbs.decode(f, targetPx), o.outWidth, o.outHeight);
        }
        public Pic.Gray bytes(byte[] encoded) {
            Bitmap b = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
            // A byte decode has no separate original size, so the decoded size stands in for it;
            // undecodable bytes give null.
            return b == null ? null : gray(b, b.getWidth(), b.getHeight());
        }
        /**
         * w and h are the decoded size, ow and oh the original size; a null bitmap gives null.
         */
        static Pic.Gray gray(Bitmap b, int ow, int oh) {
            if (b == null) return null;
            Pic.Gray g = new Pic.Gray();
            g.w = b.getWidth();
            g.h = b.getHeight();
            g.ow = ow;
            g.oh = oh;
            int[] px = new int[g.w * g.h];
            b.getPixels(px, 0, g.w, 0, 0, g.w, g.h);
            g.px = new float[px.length];
            for (int i = 0; i < px.length; i++)
                g.px[i] = 0.299f * (px[i] >> 16 & 0xff) + 0.587f * (px[i] >> 8 & 0xff) + 0.114f * (px[i] & 0xff);
            return g;
        }
    }
}
