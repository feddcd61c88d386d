/*
 * Exercises the Android components around the core under Robolectric: the scheduled background
 * job, notifications, the home-screen widget, the lock screen, the wallet reminder alarm and the
 * file content provider. Most tests set up a temporary phone folder through the Phone harness,
 * call API endpoints to change settings, then run the component directly and read its result
 * through Robolectric shadows. runJob imitates the scheduler by building the service and calling
 * onStartJob itself. A clock override through a system property lets the wallet test act at chosen
 * times.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** The parameters JobScheduler hands a job when it runs it. */
    static JobParameters params(int id) throws Exception {
        // The constructor with the most parameters is picked by reflection.
        Constructor<?> c = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) if (k.getParameterCount() > c.getParameterCount()) c = k;
        Object[] args = new Object[c.getParameterCount()];
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> t = c.getParameterTypes()[i];
            // The first int parameter gets the job id, and any later ints get 0. Types not matched
            // here stay null.
            if (t == int.class) { args[i] = idSet ? 0 : id; idSet = true; }
            else if (t == long.class) args[i] = 0L;
            else if (t == boolean.class) args[i] = false;
            else if (t == PersistableBundle.class) args[i] = new PersistableBundle();
        }
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }

    /** Runs the scheduled job the way JobScheduler does, and waits for its thread. */
    static void runJob(int id) throws Exception {
        JobScheduler js = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job must already be scheduled, so a test fails here if the settings call did not
        // schedule it.
        assertNotNull("job " + id + " is scheduled", js.getPendingJob(id));
        AutoJob job = Robolectric.buildService(AutoJob.class).create().get();
        // A true return means the work goes on in another thread, so the loop below waits for
        // jobFinished.
        assertTrue(job.onStartJob(params(id)));
        // The wait is up to 400 × 50 ms, which is 20 seconds.
        for (int i = 0; i < 400 && !Shadows.shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(Shadows.shadowOf(job).getIsJobFinished());
    }

    static List<Notification> notes() {
        return Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test public void sweepSortsAndWeeklyReportIsPosted() throws Exception {
        File root = tmp.newFolder("phone");
        File loose = Phone.file(root, "song.mp3", "music");
        // The file is aged one hour before the sweep runs.
        loose.setLastModified(System.currentTimeMillis() - 3_600_000);
        Phone p = new Phone(root);
        Shadows.shadowOf(p.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        p.call("/api/auto/set", "on", true);
        p.call("/api/prefs/set", "weekly", true);
        runJob(AutoJob.JOB_PERIODIC);
        assertFalse(loose.exists());
        // The last run's summary counts the one file sorted.
        assertEquals(1L, ((Number) ((java.util.Map<?, ?>) p.call("/api/auto/get").get("last")).get("sorted")).longValue());
        // Runs job 83, after which a notification on the seder_weekly channel is expected.
        runJob(83);
        boolean weekly = false;
        for (Notification n : notes()) weekly |= "seder_weekly".equals(n.getChannelId());
        assertTrue(weekly);
    }

    @Test public void lowStorageRuleAlertsOnceADay() {
        File data = app().getFilesDir();
        long day = 86_400_000L, now = 10 * day;
        // Checks when lowCheck reports. It is false for the first set of values, true for the
        // next, false again half a day later, and true once more than a day has passed.
        assertFalse(V34.lowCheck(data, 50, 100, now));
        assertTrue(V34.lowCheck(data, 5, 100, now));
        assertFalse(V34.lowCheck(data, 5, 100, now + day / 2));
        assertTrue(V34.lowCheck(data, 5, 100, now + day + 1));
        // It is false when the third argument is 0.
        assertFalse(V34.lowCheck(data, 5, 0, now + 3 * day));
    }

    @Test public void widgetShowsFreeSpace() throws Exception {
        File root = tmp.newFolder("phone");
        new Phone(root);
        // 250 of 1000 blocks are free, so the widget shows 75% full and a bar at 75.
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        int layout = app().getResources().getIdentifier("seder_widget", "layout", "bot.tab.seder");
        int id = Shadows.shadowOf(AppWidgetManager.getInstance(app())).createWidget(SederWidget.class, layout);
        View v = Shadows.shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
        TextView used = v.findViewById(app().getResources().getIdentifier("w_used", "id", "bot.tab.seder"));
        assertEquals("Phone is 75% full", used.getText().toString());
        ProgressBar bar = v.findViewById(app().getResources().getIdentifier("w_bar", "id", "bot.tab.seder"));
        assertEquals(75, bar.getProgress());
        assertTrue(((TextView) v.findViewById(app().getResources().getIdentifier("w_free", "id", "bot.tab.seder")))
                .getText().toString().endsWith(" free"));
    }

    @Test public void lockScreenTakesTheRightPinOnly() throws Exception {
        Phone p = new Phone(tmp.newFolder("phone"));
        p.call("/api/v34/kids/pin", "pin", "2580");
        LockActivity lock = Robolectric.buildActivity(LockActivity.class,
                new Intent(app(), LockActivity.class).putExtra("pkg", "com.game").putExtra("kids", true)).setup().get();
        // Splitting on "" gives one key per digit.
        for (String k : "1111".split("")) lock.key(k);
        assertEquals("Wrong PIN. Try again.", lock.msg.getText().toString());
        // After a wrong PIN the lock screen stays open.
        assertFalse(lock.isFinishing());
        for (String k : "2580".split("")) lock.key(k);
        assertTrue(lock.isFinishing());
        // The right PIN finishes the screen and records the package as unlocked.
        assertEquals("com.game", AppLockService.unlocked);
    }

    @Test public void walletAlarmPostsTheDueNote() throws Exception {
        File root = tmp.newFolder("phone");
        File scan = FileToolsTest.photo(root, "DCIM/passport.jpg", 32, 32, 0x445566);
        Phone p = new Phone(root);
        Shadows.shadowOf(p.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() + 86_400_000L));
        p.call("/api/t/wallet/add", "path", scan.getPath(), "title", "Passport", "expires", tomorrow);
        try {   // on Shabbos the reminder waits, and comes when it is over
            // The seder.now property sets the clock the app reads. The first alarm falls during
            // Shabbos and must post nothing, and the second comes after it ends.
            System.setProperty("seder.now", "" + java.time.Instant.parse("2026-12-19T15:00:00Z").toEpochMilli());
            p.call("/api/v34/shabbos/set", "on", true, "zip", "12734");
            new WalletAlarm().onReceive(app(), new Intent(WalletAlarm.ACTION));
            assertTrue(notes().isEmpty());
            System.setProperty("seder.now", "" + java.time.Instant.parse("2026-12-21T15:00:00Z").toEpochMilli());
            new WalletAlarm().onReceive(app(), new Intent(WalletAlarm.ACTION));
        } finally { System.clearProperty("seder.now"); }
        boolean posted = false;
        for (Notification n : notes())
            posted |= String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Passport expires");
        assertTrue(posted);
    }

    @Test public void providerServesSharedFilesAndRefusesPrivateOnes() throws Exception {
        File root = tmp.newFolder("phone");
        File shared = Phone.file(root, "Documents/a.txt", "shared text");
        new Phone(root);
        File secret = Phone.file(app().getFilesDir(), "account.json", "{}");
        try (InputStream in = app().getContentResolver().openInputStream(FilesProvider.uriFor(shared))) {
            assertEquals("shared text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A file in the app's own data folder and one under Android/data must both be refused with
        // FileNotFoundException.
        for (File f : new File[]{secret, new File(root, "Android/data/x/f.txt")}) {
            try {
                app().getContentResolver().openInputStream(FilesProvider.uriFor(f)).close();
                throw new AssertionError("served " + f);
            } catch (FileNotFoundException expected) { }
        }
        // the app's folder reached through a link, as on a phone
        File files = app().getFilesDir(), real = new File(tmp.newFolder("data"), "files");
        // The app's files folder is moved and replaced by a symbolic link to its new place, so
        // scan/ files must still be served when reached through the link.
        assertTrue(files.renameTo(real));
        java.nio.file.Files.createSymbolicLink(files.toPath(), real.toPath());
        File scanned = Phone.file(files, "scan/page.txt", "scanned");
        try (InputStream in = app().getContentResolver().openInputStream(FilesProvider.uriFor(scanned))) {
            assertEquals("scanned", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
