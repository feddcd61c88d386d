package bot.tab.seder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.List;

/**
 * Foreground service for the jobs in {@link Jobs}: an ongoing notification for the live jobs
 * (title, line, percent, Stop) and a separate notification when a job finishes.
 *
 * {@link #install} subscribes the notifier to the registry's change callback. The service runs
 * only while a live job is running.
 */
public class JobService extends Service {

    static final String CHANNEL  = "seder_jobs";
    static final String CH_DONE  = "seder_jobs_done";
    static final String A_STOP   = "bot.tab.seder.JOB_STOP";
    static final int NOTIFICATION_ID = 7701;
    static final int NID_DONE        = 7702;

    /**
     * Written by install and onChange on the caller's thread and read in the service callbacks.
     */
    static volatile Jobs JOBS;
    static volatile Context APP;
    static volatile boolean foreground;
    static volatile boolean visible;

    /** Wire the registry to the notifier. */
    static void install(Context c, File filesDir) {
        APP = c.getApplicationContext();
        JOBS = Jobs.of(filesDir);
        // This replaces any listener set before, so only the latest install receives changes.
        Jobs.LISTENER = new Jobs.Listener() {
            @Override
            public void changed(Jobs jobs) {
                onChange(jobs);
            }
        };
    }

    /** Time of the last progress post; updates are throttled. */
    static long lastPost;

    /**
     * The last head seen live; when it leaves running() this id finds it for the finished notice.
     */
    static volatile String lastLiveId = "";

    static void onChange(Jobs j) {
        Context c = APP;
        if (c == null) return;
        List<Jobs.Job> live = j.running();
        Jobs.Job head = null;
        // The head is the first live job, but live.size() also counts running jobs that aren't
        // live.
        for (Jobs.Job x : live) if (x.live) { head = x; break; }
        if (head != null) {
            lastLiveId = head.id;
            if (!foreground) {                         // edge: not alive -> alive
                // Set before starting so further changes don't start again; cleared on failure so
                // the next change retries.
                foreground = true;
                try {
                    Intent i = new Intent(c, JobService.class);
                    if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
                    else c.startService(i);
                } catch (Throwable t) { foreground = false; }
                // No notify here; onStartCommand posts the first notification when it goes
                // foreground.
                return;
            }
            long now = System.currentTimeMillis();
            // An update dropped here is shown only when a later change gets past the throttle.
            if (now - lastPost < 900) return;         // at most one update per 900 ms
            lastPost = now;
            try { notificationManager(c).notify(NOTIFICATION_ID, build(c, head, live.size())); }
            catch (Throwable ignored) {}
        } else if (foreground) {                     // edge: alive -> none
            foreground = false;
            // A progress note posted while going foreground was refused is not the service's own,
            // so it is taken away here.
            try { c.stopService(new Intent(c, JobService.class)); notificationManager(c).cancel(NOTIFICATION_ID); }
            catch (Throwable ignored) {}
            // Completion notice: only when the app isn't visible, the job wasn't cancelled,
            // and it isn't Shabbos.
            Jobs.Job gone = j.find(lastLiveId);
            // The finished notice is skipped if the job is gone or still running, the app is
            // visible, the job was cancelled, or V34.shabbos is true.
            if (gone == null || gone.running() || visible || "cancelled".equals(gone.state)
                    || V34.shabbos(c.getFilesDir())) return;
            try { notificationManager(c).notify(NID_DONE, done(c, gone)); }
            catch (Throwable ignored) {}
        }
    }

    /** Returns the notification manager, creating the job channels if they don't exist yet. */
    static NotificationManager notificationManager(Context c) {
        NotificationManager nm =
                (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26
            && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Running jobs", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Clean Start, Organize, Duplicates while they run, with Stop");
            ch.setSound(null, null);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
            NotificationChannel done = new NotificationChannel(CH_DONE, "Finished jobs", NotificationManager.IMPORTANCE_DEFAULT);
            done.setDescription("When a long job is done");
            done.setSound(null, null);
            nm.createNotificationChannel(done);
        }
        return nm;
    }

    /** Tapping opens the main activity on the given job. */
    static PendingIntent open(Context c, String jobId, int req) {
        // Request codes 30 and 32 differ so that, with FLAG_UPDATE_CURRENT, the running and
        // finished intents don't overwrite each other's extras.
        return PendingIntent.getActivity(c, req,
                new Intent(c, MainActivity.class).putExtra("seder_job", jobId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Multiple jobs collapse to one notification: the first live job's title plus "+N more". */
    static Notification build(Context c, Jobs.Job head, int live) {
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        // A negative pct means unknown and shows no percent; three jobs at 42% read "Organize 42%
        // · +2 more".
        String title = head.title + (head.pct >= 0 ? " " + head.pct + "%" : "")
                + (live > 1 ? " · +" + (live - 1) + " more" : "");
        PendingIntent stop = PendingIntent.getService(c, 31,
                new Intent(c, JobService.class).setAction(A_STOP).putExtra("id", head.id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(head.line + " · tap to open")
                .setContentIntent(open(c, head.id, 30))
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .setProgress(100, Math.max(0, head.pct), head.pct < 0);
        // Stop appears only for jobs that can be cancelled.
        if (head.cancel != null) nb.addAction(new Notification.Action.Builder(null, "Stop", stop).build());
        return nb.build();
    }

    /** The finished notice: no actions, tap opens the job. */
    static Notification done(Context c, Jobs.Job job) {
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CH_DONE) : new Notification.Builder(c);
        nb.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(job.title + ("done".equals(job.state) ? " done" : " stopped"))
                .setContentText(job.summary + " · tap to see")
                .setContentIntent(open(c, job.id, 32))
                .setAutoCancel(true);
        return nb.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Jobs j = JOBS;
        if (intent != null && A_STOP.equals(intent.getAction())) {
            if (j != null) {
                Jobs.Job job = j.find(intent.getStringExtra("id"));
                if (job != null && job.cancel != null) job.cancel.set(true);
            }
            // Started only to deliver Stop; if no foreground run is active, the service shuts down
            // at once.
            if (!foreground) stopSelf();
            return START_NOT_STICKY;
        }
        List<Jobs.Job> live = j == null ? java.util.Collections.<Jobs.Job>emptyList() : j.running();
        Jobs.Job head = null;
        int n = 0;
        for (Jobs.Job x : live) { n++; if (head == null && x.live) head = x; }
        if (head == null) {
            // Nothing live: drop foreground and stop the service, after going foreground once as a
            // foreground start must.
            foreground = false;
            try {
                notificationManager(this);
                startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
            } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification note = build(this, head, n);
        // Make sure the channels exist before going foreground.
        notificationManager(this);
        try {
            // API 29 and above get the data sync foreground type.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIFICATION_ID, note,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIFICATION_ID, note);
        } catch (Throwable t) {
            // If going foreground is refused, the progress is still posted as a plain
            // notification.
            try { notificationManager(this).notify(NOTIFICATION_ID, note); } catch (Throwable ignored) {}
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Passing true also removes the ongoing notification.
        try { stopForeground(true); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * When the system signals the time limit, the service stops; the next live job starts it again.
     */
    @Override public void onTimeout(int startId) { foreground = false; stopSelf(); }

    @Override public IBinder onBind(Intent i) { return null; }
}
