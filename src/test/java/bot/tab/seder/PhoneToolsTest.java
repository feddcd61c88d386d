/*
 * Exercises the phone-only tools through the Phone harness: Shabbos mode holding back cleaning
 * while it lasts, low-storage alert settings, batch rename with undo, kids mode with its app lock,
 * OCR, photo enhance, albums, and an SD card mount that sets off the auto job plus the job
 * progress notification. Most steps go through the page bridge. A few reach Robolectric shadows to
 * grant permissions, deliver broadcasts, build services and read back what the app started. Static
 * state changed for a test, a system property or Core.SLOW_MS, is put back in a finally block so
 * later tests see the defaults.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PhoneToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void shabbosModeHoldsWorkUntilItEnds() throws Exception {
        File root = tmp.newFolder("phone");
        Phone p = new Phone(root);
        // seder.now holds an instant as epoch milliseconds in string form; the assertions expect
        // Shabbos to be in force at this instant and over at the one set two days later.
        System.setProperty("seder.now", "" + java.time.Instant.parse("2026-12-19T15:00:00Z").toEpochMilli());
        try {
            assertEquals(true, p.call("/api/v34/shabbos/set", "on", true, "zip", "12734").get("on"));
            assertEquals(true, p.call("/api/v34/shabbos/get").get("locked"));
            assertTrue(String.valueOf(p.call("/api/clean/preview").get("error")).startsWith("Shabbos mode"));
            // Ping still answers while cleaning is refused, so the hold applies per action rather
            // than blocking the whole bridge.
            assertTrue(p.call("/api/ping").containsKey("home"));
            // Switching the mode off is itself refused while Shabbos is in force.
            assertTrue(String.valueOf(p.call("/api/v34/shabbos/set", "on", false).get("error")).contains("It is Shabbos"));
            System.setProperty("seder.now", "" + java.time.Instant.parse("2026-12-21T15:00:00Z").toEpochMilli());
            assertFalse(p.call("/api/clean/preview").containsKey("error"));
        } finally { System.clearProperty("seder.now"); }
    }

    @Test public void lowStorageSettings() throws Exception {
        Phone p = new Phone(tmp.newFolder("phone"));
        assertEquals(true, p.call("/api/v34/low/get").get("on"));
        // The test expects a pct of 7 to come back as 10, while 15 below is kept as asked.
        Map<String, Object> set = p.call("/api/v34/low/set", "on", false, "pct", 7);
        assertEquals(false, set.get("on"));
        assertEquals(10L, set.get("pct"));
        assertEquals(15L, p.call("/api/v34/low/set", "pct", 15).get("pct"));
        p.call("/api/v34/low/set", "on", true);   // the alert is a note: leave to post one is asked for
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                Shadows.shadowOf(p.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void batchRenameWithUndo() throws Exception {
        File root = tmp.newFolder("phone");
        File a = Phone.file(root, "DCIM/x.jpg", "1"), b = Phone.file(root, "DCIM/y.jpg", "2");
        Phone p = new Phone(root);
        // The third path names a file that was never written, so it should be skipped rather than
        // renamed.
        List<String> paths = Arrays.asList(a.getPath(), b.getPath(), root + "/DCIM/gone.jpg");
        // Number mode without a text is expected to fail; with the text "Trip", the preview counts
        // two files and lists the missing one as skipped.
        assertTrue(p.call("/api/v34/rename/preview", "paths", paths, "mode", "number").containsKey("error"));
        Map<String, Object> prev = p.call("/api/v34/rename/preview", "paths", paths, "mode", "number", "text", "Trip");
        assertEquals(String.valueOf(prev), 2L, prev.get("count"));
        assertEquals(1, ((List<?>) prev.get("skipped")).size());
        Map<String, Object> done = p.call("/api/v34/rename/apply", "paths", paths, "mode", "number", "text", "Trip");
        assertEquals(String.valueOf(done), 2L, done.get("renamed"));
        // Apply renames for real, so the old name no longer exists.
        assertFalse(a.exists());
        // Undo takes the id reported by rename/last, not one from the apply answer.
        String id = String.valueOf(p.call("/api/v34/rename/last").get("id"));
        p.call("/api/v34/rename/undo", "id", id);
        assertTrue(a.isFile() && b.isFile());
    }

    /** An installed app with a launcher activity, as the phone has it. */
    static void install(Context ctx, String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The component is added first, then a MAIN/LAUNCHER/DEFAULT filter is put on it, so a
        // launcher-intent query on the package manager finds the package as an openable app.
        Shadows.shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test public void kidsModeAndAppLock() throws Exception {
        Phone p = new Phone(tmp.newFolder("phone"));
        android.app.Application ctx = p.activity.getApplication();
        install(ctx, "com.game");
        install(ctx, "com.chat");
        assertTrue(Json.str(p.call("/api/v34/kids/get", "all", true)).contains("com.chat"));
        // Kids mode refuses to start before a PIN is set.
        assertTrue(String.valueOf(p.call("/api/v34/kids/on").get("error")).contains("PIN"));
        p.call("/api/v34/kids/pin", "pin", "4321");
        p.call("/api/v34/kids/set", "apps", Arrays.asList("com.game"));
        // the parent grants usage access and drawing over apps, as the kids screens ask
        Shadows.shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, ctx.getApplicationInfo().uid, ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Overlay permission, together with the usage-stats app op granted above, lets kids/on
        // succeed below.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, p.call("/api/v34/kids/on").get("on"));
        // Turning kids mode on enables the KidsHome component in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(ctx, "bot.tab.seder.KidsHome")));
        assertTrue(String.valueOf(p.call("/api/v34/kids/open", "pkg", "com.chat").get("error")).contains("not on the kids list"));
        assertEquals(true, p.call("/api/v34/kids/open", "pkg", "com.game").get("ok"));
        // Opening a listed app also starts AppLockService; the intent is taken from the shadow's
        // queue of started services.
        Intent started = Shadows.shadowOf(ctx).getNextStartedService();
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());

        // the lock service sees the chat app come up and puts the PIN screen over it
        AppLockService svc = Robolectric.buildService(AppLockService.class, started).create().startCommand(0, 1).get();
        // A move to the foreground by the chat app is added to the shadow usage stats at the
        // current time.
        Shadows.shadowOf((UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                "com.chat", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Idling the main looper for 600 ms lets posted work run, so the service can pick up that
        // event.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent lock = Shadows.shadowOf(ctx).getNextStartedActivity();
        // Other activities may have been started first, so up to five more queued starts are read
        // until one whose class ends in LockActivity turns up.
        for (int i = 0; i < 5 && (lock == null || !lock.getComponent().getClassName().endsWith("LockActivity")); i++)
            lock = Shadows.shadowOf(ctx).getNextStartedActivity();
        assertNotNull(lock);
        // The lock screen is told which app it covers through the pkg extra.
        assertEquals("com.chat", lock.getStringExtra("pkg"));
        assertTrue(String.valueOf(p.call("/api/v34/kids/off", "pin", "0000").get("error")).contains("Wrong PIN"));
        assertEquals(false, p.call("/api/v34/kids/off", "pin", "4321").get("on"));
        // The service is destroyed by hand, since nothing else in the test stops it.
        svc.onDestroy();
    }

    @Test public void ocrImageEnhanceAndAlbums() throws Exception {
        File root = tmp.newFolder("phone");
        File pic = FileToolsTest.photo(root, "DCIM/note.jpg", 80, 60, 0x405060);
        File second = FileToolsTest.photo(root, "DCIM/b.jpg", 80, 60, 0x506070);
        Phone p = new Phone(root);
        Map<String, Object> ocr = p.call("/api/v34/ocr/img", "path", pic.getPath());
        // The answer's w matches the 80-pixel width the photo was written with.
        assertEquals(80L, ocr.get("w"));
        assertTrue(p.call("/api/v34/ocr/img", "path", root + "/DCIM/none.jpg").containsKey("error"));

        assertFalse(p.call("/api/v33/enhance/open", "path", pic.getPath()).containsKey("error"));
        // The preview comes back inline as a JPEG data URL.
        assertTrue(String.valueOf(p.call("/api/v33/enhance/preview", "path", pic.getPath())).contains("data:image/jpeg"));
        Map<String, Object> saved = p.call("/api/v33/enhance/save", "path", pic.getPath());
        assertTrue(String.valueOf(saved), new File(String.valueOf(saved.get("path"))).isFile());

        // Through the bridge, album building is plan-locked; the test then calls Albums.route on
        // core directly to exercise the work past that lock.
        assertTrue(String.valueOf(p.call("/api/f/albums/build").get("error")).startsWith("locked:pro:"));
        Albums.route(p.activity.core, "build", Json.obj());
        Map<?, ?> st = (Map<?, ?>) Albums.route(p.activity.core, "status", Json.obj());
        // Polls the status every 50 ms, up to 400 times or about 20 s, while running is true.
        for (int i = 0; i < 400 && Boolean.TRUE.equals(st.get("running")); i++) { Thread.sleep(50); st = (Map<?, ?>) Albums.route(p.activity.core, "status", Json.obj()); }
        assertNotNull(String.valueOf(st), st.get("result"));
        Map<?, ?> made = (Map<?, ?>) Albums.route(p.activity.core, "make", Json.obj("name", "Trip",
                "paths", Arrays.asList(second.getPath())));
        // Compared with int 1 rather than 1L, because this map comes from Albums.route directly
        // and never went through Json.parse.
        assertEquals(1, made.get("moved"));
        // The moved photo lands under Seder/Pictures/Albums/<name> in phone storage.
        assertTrue(new File(root, "Seder/Pictures/Albums/Trip/b.jpg").isFile());
    }

    @Test public void cardMountedAndJobNotices() throws Exception {
        File root = tmp.newFolder("phone");
        File card = tmp.newFolder("card");
        // The card is registered with the storage service before the Phone is built, so the app
        // sees it from launch.
        Phone.card(card);
        CleaningTest.old(card, "loose.mp3", "song", 3);
        Phone p = new Phone(root);
        android.app.Application ctx = p.activity.getApplication();
        Shadows.shadowOf(p.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The auto setting is turned on before the mount broadcast is delivered.
        p.call("/api/auto/set", "on", true);
        // The receiver is called directly with a MEDIA_MOUNTED intent for the card, then
        // ComponentsTest.runJob runs the AutoJob.JOB_NOW job.
        new AutoJob.Rx().onReceive(ctx, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        ComponentsTest.runJob(AutoJob.JOB_NOW);
        assertFalse(new File(card, "loose.mp3").exists());
        boolean told = false;
        // Every posted notification is checked; any title that mentions the SD card counts.
        for (Notification n : ComponentsTest.notes()) told |= String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("SD card");
        assertTrue(told);

        // a live job shows its progress notification through JobService
        Core.SLOW_MS = 200;
        // SLOW_MS is static, so the finally below resets it to 0 for the other tests.
        try {
            for (int i = 0; i < 20; i++) Phone.file(root, "Download/f" + i + ".txt", "x" + i);
            // A scan of @phone answers with a job id, and a start of JobService is expected to be
            // queued with it.
            String id = (String) p.call("/api/scan/start", "path", "@phone").get("job");
            Intent svc = Shadows.shadowOf(ctx).getNextStartedService();
            assertEquals(JobService.class.getName(), svc.getComponent().getClassName());
            JobService js = Robolectric.buildService(JobService.class, svc).create().startCommand(0, 1).get();
            // Only the first word of the notification title is compared.
            assertEquals("Duplicates", String.valueOf(Shadows.shadowOf(js).getLastForegroundNotification()
                    .extras.getCharSequence(Notification.EXTRA_TITLE)).split(" ")[0]);
            p.call("/api/jobs/cancel", "id", id);
            // The job is cancelled and awaited, so the next service start finds it over.
            p.waitJob(id);
            // a start that finds the job over already still goes foreground before it stops
            JobService late = Robolectric.buildService(JobService.class, svc).create().startCommand(0, 2).get();
            assertNotNull(Shadows.shadowOf(late).getLastForegroundNotification());
        } finally { Core.SLOW_MS = 0; }
    }
}
