package bot.tab.seder;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The host's part for tests: the phone's storage at a folder, all-files access granted, and the
 *  app opened from the launcher; calls go through the page's bridge object. */
final class Phone {
    final File storage;
    final ActivityController<MainActivity> ctl;
    final MainActivity activity;
    final MainActivity.Bridge bridge;

    Phone(File storage) {
        this.storage = storage;
        ShadowEnvironment.addExternalDir("primary");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's native graphics fill their JNI class table on the first decode with the JNIEnv
        // of the thread that loaded them, this one: a decode here keeps the app's workers from doing it.
        try (java.io.FileInputStream none = new java.io.FileInputStream("/dev/null")) {
            android.graphics.BitmapFactory.decodeFileDescriptor(none.getFD());
        } catch (java.io.IOException e) { throw new AssertionError(e); }
        int uid = app.getApplicationInfo().uid;
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        Shadows.shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("bot.tab.seder", "bot.tab.seder.MainActivity");
        ctl = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = ctl.get();
        bridge = (MainActivity.Bridge) Shadows.shadowOf(activity.web).getJavascriptInterface("Seder");
        // the page has loaded, as the WebView tells it on a phone
        Shadows.shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, Shadows.shadowOf(activity.web).getLastLoadedUrl());
    }

    /** A removable drive, mounted at dir, as the phone's storage service lists it. */
    static void card(File dir) {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "card", dir, "SD card", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
    }

    String raw(String action, String body) { return bridge.handle(action, body); }

    @SuppressWarnings("unchecked")
    Map<String, Object> call(String action, Object... kv) {
        return (Map<String, Object>) Json.parse(raw(action, Json.str(Json.obj(kv))));
    }

    /** Runs one of the extra tools and waits for it to finish. */
    Map<String, Object> tool(String tool, Object... kv) throws InterruptedException {
        Map<String, Object> a = Json.obj(kv);
        a.put("tool", tool);
        Object started = Json.parse(raw("/api/x/start", Json.str(a)));
        if (((Map<?, ?>) started).get("error") != null) throw new AssertionError(tool + ": " + started);
        for (int i = 0; i < 300; i++) {
            Map<String, Object> s = call("/api/x/status");
            if (Boolean.TRUE.equals(s.get("finished"))) return s;
            Thread.sleep(100);
        }
        throw new AssertionError(tool + " never finished");
    }

    /** Polls a job until it leaves "running". */
    Map<String, Object> waitJob(String id) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Map<String, Object> j = call("/api/jobs/get", "id", id);
            if (!"running".equals(j.get("state"))) return j;
            Thread.sleep(100);
        }
        throw new AssertionError("job " + id + " never ended");
    }

    static File file(File dir, String rel, String text) throws Exception {
        File f = new File(dir, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
