package bot.tab.seder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.PersistableBundle;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Background jobs: the periodic sweep of the enabled modes (Auto mode, old screenshots, scheduled
 *  backup, low-storage watch), a one-off run when a card mounts, and the weekly space report. */
public class AutoJob extends JobService {

    static final int JOB_NOW = 82;        // run shortly (SD card just mounted)
    static final String CH = "seder_auto";

    /**
     * Returning true keeps the job open while the thread works. jobFinished is reached even after
     * a Throwable, and false means a failed run waits for the next period rather than a retry.
     */
    @Override public boolean onStartJob(final JobParameters params) {
        if (params.getJobId() == JOB_WEEKLY) {
            new Thread(new Runnable() { public void run() {
                try { weekly(AutoJob.this); } catch (Throwable ignored) {}
                jobFinished(params, false); } }, "seder-weekly").start();
            return true;
        }
        // Only JOB_NOW carries extras. A missing reason counts as "mount", which also brings the
        // 4-second wait below.
        final String reason = params.getJobId() == JOB_PERIODIC ? "periodic"
                : params.getExtras().getString("reason", "mount");
        new Thread(new Runnable() { public void run() {
            try { work(AutoJob.this, reason); } catch (Throwable ignored) {}
            jobFinished(params, false); } }, "seder-auto").start();
        return true;
    }

    /**
     * Returning true asks the scheduler to run the job again. The worker thread is not interrupted
     * here.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    /** The actual run: old screenshots, then Auto mode sorting, then the scheduled backup. */
    static void work(Context ctx, String reason) throws Exception {
        boolean auto = Tidy.autoOn(ctx.getFilesDir());
        boolean backup = FileMgr.backupOn(ctx.getFilesDir());
        boolean shots = V33.shotsOn(ctx.getFilesDir());
        // refresh the home-screen widget whatever happens
        SederWidget.refresh(ctx);
        // Shabbos: zero activity.
        if (V34.shabbos(ctx.getFilesDir())) return;
        // This runs before the "nothing enabled" return because the low-storage watch is not one
        // of the three flags. needJob keeps the job alive for it alone.
        lowCheck(ctx);   // the low-storage heads-up rides on the same jobs
        // nothing enabled: nothing more to do
        if (!auto && !backup && !shots) return;
        // a card that JUST mounted isn't readable yet; give the OS a beat
        if ("mount".equals(reason)) Thread.sleep(4000);
        // The notice appears only when Auto mode is on. Its fixed id 90 keeps repeat runs to a
        // single notice.
        if (!MainActivity.hasPermissionOf(ctx)) {
            if (auto) notify(ctx, 90, "Seder Auto mode is waiting",
                    "Open Seder and tap Allow access, so it can sort new files.", null);
            return;
        }
        Core.Platform plat = new Bg(ctx);
        Core core = new Core(Environment.getExternalStorageDirectory(),
                MainActivity.sdCardsOf(ctx), ctx.getFilesDir(), plat);
        // old screenshots go to Seder Trash
        if (shots) {
            try {
                Object mv = V33.shotsRun(core, System.currentTimeMillis(), false).get("moved");
                if (mv instanceof Number && ((Number) mv).intValue() > 0) {
                    notify(ctx, 96, "Seder moved " + mv + " old screenshots",
                            "They are in Seder Trash for 30 days. Open Seder to undo.", null);
                    SederWidget.refresh(ctx);
                }
            } catch (Throwable ignored) {}
        }
        if (auto) {
            // An exception from autoRun is not caught in this method, so the backup and autoRan
            // below are skipped for this run. The thread in onStartJob catches it.
            Map<String, Object> r = Tidy.autoRun(core, reason);
            // then empty whatever in the trash is due
            try { Prefs.autoEmpty(core, System.currentTimeMillis(), false); } catch (Throwable ignored) {}
            report(ctx, r);
        }
        // Backup is the last job and must never sink the sorting above
        if (backup) try { for (String s : FileMgr.runScheduledBackup(core))
            notify(ctx, 95, "Seder Backup", s, null); } catch (Throwable ignored) {}
        // This is reached only when permission is held and nothing above threw. It is not reached
        // on Shabbos or when no mode is enabled.
        MainActivity.autoRan();
    }

    /** One quiet notice per card with what happened, with an Undo that files it all back where it came */
    static void report(Context ctx, Map<String, Object> res) {
        Object runs = res.get("runs");
        if (!(runs instanceof List)) return;
        for (Object o : (List<?>) runs) {
            Map run = (Map) o;
            String name = String.valueOf(run.get("name"));
            // The id lands in 100..65635 (the hash keeps 0..65535, plus 100), so it stays clear of
            // the fixed ids 90, 95, 96 and 97. The same card path always gets the same id, so a
            // newer run replaces that card's older notice.
            int nid = 100 + (String.valueOf(run.get("path")).hashCode() & 0xFFFF);
            if (Boolean.TRUE.equals(run.get("needsGrant"))) {
                // this card has no grant yet; nothing a silent run can do until it's allowed once
                notify(ctx, nid, "Seder can't sort “" + name + "” yet",
                        "Open Seder and tap Allow on the drive (once). Then Auto mode sorts it by itself.", null);
                continue;
            }
            int s = Tidy.num(run.get("sorted")), d = Tidy.num(run.get("dupes"));
            if (s + d == 0) continue;   // nothing changed, nothing to say (no nag for nothing)
            String where = "phone".equals(run.get("kind")) ? "the tablet" : name;
            // For example, s=3, d=1 gives "Seder sorted 3 files on the tablet" with "1 double
            // moved to Seder Trash · tap to Undo". With s=0, d=2 it gives "Seder found 2 doubles
            // on …" and just "tap to Undo".
            String what = s > 0 ? "Seder sorted " + s + " file" + (s == 1 ? "" : "s") + " on " + where
                                : "Seder found " + d + " double" + (d == 1 ? "" : "s") + " on " + where;
            String extra = (s > 0 && d > 0) ? d + " double" + (d == 1 ? "" : "s") + " moved to Seder Trash · " : "";
            // A null log makes the tap just open Seder, without Undo.
            notify(ctx, nid, what, extra + "tap to Undo", (String) run.get("log"));
        }
    }

    /** Low-storage watch. The math is V34.lowCheck; this is just asking Android. */
    static void lowCheck(Context ctx) {
        try {
            File root = Environment.getExternalStorageDirectory();
            long total = root.getTotalSpace(), free = root.getUsableSpace();
            if (!V34.lowCheck(ctx.getFilesDir(), free, total, System.currentTimeMillis())) return;
            // The runtime notification permission exists only from API 33. Without it the notice
            // is skipped silently.
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, so later edits to its name, importance or
            // description never reach devices that already have it.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("seder_low") == null) {
                NotificationChannel ch = new NotificationChannel("seder_low", "Low storage alert",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("When the phone is almost full (at most once a day)");
                nm.createNotificationChannel(ch);
            }
            // Android 12 and later require a mutability flag on a PendingIntent.
            int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(ctx, 9701,
                    new Intent(ctx, MainActivity.class).setAction(SederWidget.ACTION_CLEAN)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), fl);
            String sub = V34.lowText(free, total);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, "seder_low") : new Notification.Builder(ctx);
            b.setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle(
                    "Phone storage is almost full").setContentText(sub)
                    .setStyle(new Notification.BigTextStyle().bigText(sub)).setContentIntent(pi)
                    .setAutoCancel(true).setShowWhen(true);
            // the quick-clean button
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx,
                            android.R.drawable.ic_menu_delete), "Clean", pi).build());
            nm.notify(97, b.build());
        } catch (Throwable ignored) {}
    }

    /** Is there anything worth housekeeping for? (otherwise the job stays unscheduled: no nagging) */
    static boolean needJob(Context ctx) {
        File h = ctx.getFilesDir();
        // The weekly report has its own job, so it is left out here.
        return Tidy.autoOn(h) || FileMgr.backupOn(h) || V33.shotsOn(h)
                || V34.lowOn(Prefs.read(h));
    }

    /** Seder's voice in the notification shade. **log** non-null = tapping it offers to Undo that run. */
    static void notify(Context ctx, int id, String title, String text, String log) {
        // no notifications on Shabbos
        if (V34.shabbos(ctx.getFilesDir())) return;
        try {
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "Auto mode",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("What Seder sorted by itself, with Undo");
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (log != null) open.setAction(ACTION_UNDO).putExtra("log", log);
            else open.setAction(Intent.ACTION_MAIN);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The notification id doubles as the request code. Intent equality ignores extras, so
            // without distinct codes FLAG_UPDATE_CURRENT would overwrite one card's Undo log with
            // another's.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, open, flags);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, CH) : new Notification.Builder(ctx);
            b.setSmallIcon(android.R.drawable.ic_menu_sort_by_size).setContentTitle(title)
                    .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi).setAutoCancel(true).setShowWhen(true);
            nm.notify(id, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms. With the 1-hour flex set in schedule, each run falls in
     * the last hour of its 6-hour period.
     */
    static final long EVERY = 6 * 60 * 60 * 1000L;   // sweep a few times a day (the light touch)
    static final int JOB_PERIODIC = 81;
    static final String ACTION_UNDO = "bot.tab.seder.AUTO_UNDO";

    /** Schedule the sweep every few hours. Unless forced, it is cancelled when nothing needs it:
     *  if nothing is selected, NO sweep is scheduled. */
    static void schedule(Context ctx, boolean on) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // When on is true, the job is scheduled even if needJob says nothing needs it.
        if (!on && !needJob(ctx)) { js.cancel(JOB_PERIODIC); js.cancel(JOB_NOW); return; }
        // Rx calls this on every non-mount broadcast, so rescheduling here would keep restarting
        // the 6-hour wait.
        if (js.getPendingJob(JOB_PERIODIC) != null) return;  // already scheduled: don't push it back
        JobInfo.Builder b = new JobInfo.Builder(JOB_PERIODIC, new ComponentName(ctx, AutoJob.class))
                .setPeriodic(EVERY, 60 * 60 * 1000L)
                .setPersisted(true);
        if (Build.VERSION.SDK_INT >= 26) b.setRequiresBatteryNotLow(true);
        try {
            js.schedule(b.build());
        } catch (Throwable e) {
            // This retries without the flex window and the battery-not-low constraint if the
            // fuller job is rejected.
            try { js.schedule(new JobInfo.Builder(JOB_PERIODIC, new ComponentName(ctx, AutoJob.class))
                    .setPeriodic(EVERY).build()); } catch (Throwable ignored2) {}
        }
    }

    /** Weekly space report. */
    static final int JOB_WEEKLY = 83;
    static final String CH_WEEKLY = "seder_weekly";

    static void weekly(Context ctx) throws Exception {
        // The job may have been queued before the switch was turned off.
        if (!Prefs.on(ctx.getFilesDir(), "weekly")) return;   // flipped off while queued
        if (!MainActivity.hasPermissionOf(ctx)) return;
        Core.Platform plat = new Bg(ctx);
        Core core = new Core(Environment.getExternalStorageDirectory(),
                MainActivity.sdCardsOf(ctx), ctx.getFilesDir(), plat);
        // Emptying due trash first means the report counts space after it is freed.
        try { Prefs.autoEmpty(core, System.currentTimeMillis(), false); } catch (Throwable ignored) {}
        String[] s = Prefs.weeklyText(core);
        notifyOn(ctx, CH_WEEKLY, "Weekly space report", 98, s[0], s[1]);
    }

    static void notifyOn(Context ctx, String ch, String name, int id, String title, String text) {
        // no notifications on Shabbos
        if (V34.shabbos(ctx.getFilesDir())) return;
        try {
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(ch) == null) {
                NotificationChannel c = new NotificationChannel(ch, name,
                        NotificationManager.IMPORTANCE_LOW);
                c.setSound(null, null);
                nm.createNotificationChannel(c);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(ctx, id,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setAction(Intent.ACTION_MAIN), flags);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, ch) : new Notification.Builder(ctx);
            b.setSmallIcon(android.R.drawable.ic_menu_info_details).setContentTitle(title)
                    .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi).setAutoCancel(true).setShowWhen(true);
            nm.notify(id, b.build());
        } catch (Throwable ignored) {}
    }

    static void scheduleWeekly(Context ctx, boolean on) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        if (!on) { js.cancel(JOB_WEEKLY); return; }
        if (js.getPendingJob(JOB_WEEKLY) != null) return;
        // 7 days = 604,800,000 ms, with a 6-hour flex.
        try { js.schedule(new JobInfo.Builder(JOB_WEEKLY, new ComponentName(ctx, AutoJob.class))
                .setPeriodic(7 * 24 * 60 * 60 * 1000L, 6 * 60 * 60 * 1000L)   // flex window
                .setPersisted(true).build()); }
        catch (Throwable e) {
            try { js.schedule(new JobInfo.Builder(JOB_WEEKLY, new ComponentName(ctx, AutoJob.class))
                    .setPeriodic(7 * 24 * 60 * 60 * 1000L).build()); } catch (Throwable ignored) {}
        }
    }

    /** Run the enabled modes soon, as a one-off job (expedited where the OS supports it). */
    static void runNow(Context ctx, String reason) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        PersistableBundle extras = new PersistableBundle();
        extras.putString("reason", reason);
        JobInfo.Builder jb = new JobInfo.Builder(JOB_NOW, new ComponentName(ctx, AutoJob.class)).setExtras(extras);
        // Before API 31, the 1-second deadline stands in for expedited. If the expedited job is
        // rejected, the catch retries with the deadline instead.
        if (Build.VERSION.SDK_INT >= 31) jb.setExpedited(true); else jb.setOverrideDeadline(1000L);
        try { js.schedule(jb.build()); }
        catch (Throwable e) {
            // Reusing JOB_NOW means a newer one-off replaces any still-pending one.
            try { js.schedule(new JobInfo.Builder(JOB_NOW, new ComponentName(ctx, AutoJob.class))
                    .setExtras(extras).setOverrideDeadline(1000L).build()); } catch (Throwable ignored) {}
        }
    }

    /** Core's platform for a background run: no UI, so permission requests, reveal and quit do nothing;
     *  changed media is handed to the MediaScanner. */
    static final class Bg implements Core.Platform {
        final Context ctx;
        /**
         * The application context avoids holding the service or receiver context that created
         * this.
         */
        Bg(Context c) { ctx = c.getApplicationContext(); }
        public boolean hasPermission() { return MainActivity.hasPermissionOf(ctx); }
        public void requestPermission() {}
        public List<Core.Vol> volumes() { return MainActivity.volumesOf(ctx, new HashMap<>()); }
        public Core.DocWriter docWriter(Core.Vol v) { return MainActivity.docWriterOf(ctx, v); }
        public void reveal(String path) {}
        public void mediaChanged(List<String> paths) {
            if (paths == null || paths.isEmpty()) return;
            try { MediaScannerConnection.scanFile(ctx, paths.toArray(new String[0]), null, null); }
            catch (Exception ignored) {}
        }
        public void quit() {}
    }

    /**
     * Non-mount broadcasts re-arm the jobs and sync the app lock. A mount only triggers the
     * one-off run.
     */
    public static class Rx extends BroadcastReceiver {
        public void onReceive(Context c, Intent i) {
            try {
                // re-arm the weekly report when it is enabled
                if (!Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction()) && Prefs.on(c.getFilesDir(), "weekly"))
                    scheduleWeekly(c, true);
                // keep the app-lock service in step
                if (!Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())) try { AppLockService.sync(c); } catch (Throwable ignored) { }
                // re-arm the sweep when anything needs it
                if (!Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction()) && needJob(c))
                    schedule(c, true);
                // Screenshots-only or low-storage-only setups get no run on mount. They wait for
                // the periodic sweep.
                if (!Tidy.autoOn(c.getFilesDir()) && !FileMgr.backupOn(c.getFilesDir())) return;
                if (Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())) runNow(c, "mount");
                else schedule(c, true);      // otherwise sweep on the next periodic window
            } catch (Throwable ignored) {}
        }
    }
}
