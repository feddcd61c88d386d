/*
 * Runs a foreground service that checks every half second which app is in front and opens
 * LockActivity over any app on the lock list, or, in kids mode, over any app that is neither
 * allowed nor safe. sync starts or stops the service depending on wanted. The tick loop re-reads
 * prefs every 4 s and stops the service when nothing is left to enforce. A screen receiver ends
 * the loop and clears unlocked when the screen goes off, and restarts the loop when it comes on.
 * tick and the receiver both run on the main looper, so the instance fields are used from one
 * thread.
 */
package bot.tab.seder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppLockService extends Service {
    static final String CH = "seder_lock";
    /**
     * NID is both the notification id and the PendingIntent request code.
     */
    static final int NID = 7301;
    static volatile boolean running = false;
    // Package the user unlocked; cleared when another app comes up or the screen goes off
    static volatile String unlocked = null;
    Handler handler;
    BroadcastReceiver screen;
    /**
     * lastFg holds the last front package seen, so only a change triggers a check. lastLaunchPkg
     * and lastLaunch throttle relaunches. A readAt of 0 forces a prefs read on the next tick.
     */
    String lastFg = "", lastLaunchPkg = "";
    long lastLaunch = 0, readAt = 0;
    /**
     * readPrefs replaces these sets with new objects rather than changing them in place.
     */
    Set<String> locked = new HashSet<>(), kidsApps = new HashSet<>(), safe = new HashSet<>();
    boolean kids = false;

    /**
     * True only when something is to be enforced, a PIN hash is stored, and both usage access and
     * overlay permission are granted.
     */
    static boolean wanted(Context c) {
        Map<String, Object> p = Prefs.read(c.getFilesDir());
        boolean any = !Core.strList(p.get("lockApps")).isEmpty()
            || Boolean.TRUE.equals(p.get("kidsOn"));
        return any && p.get("kidsPinHash") != null && KidsAndroid.usageOk(c)
            && KidsAndroid.overlayOk(c);
    }

    static void sync(Context c) {
        Intent i = new Intent(c, AppLockService.class);
        try {
            // From API 26 a service started this way must call startForeground soon, which
            // onStartCommand does first. stopService is called only while the running flag is set.
            // Start errors are swallowed.
            if (wanted(c)) { if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i); }
            else if (running) c.stopService(i);
        } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        screen = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) {
                if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) {
                    // Screen off = lock again
                    unlocked = null; lastFg = "";
                    // tick reschedules itself only when it runs, so removing the pending callback
                    // ends the loop.
                    handler.removeCallbacks(tick);
                } else { // screen on: resume polling right away
                    // Removing before posting keeps two tick chains from running at once.
                    handler.removeCallbacks(tick); handler.post(tick);
                }
            } };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        try {
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(screen, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(screen, f);
        } catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only if it doesn't exist yet, at minimum importance and with
            // no badge.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "App lock",
                    NotificationManager.IMPORTANCE_MIN);
                ch.setShowBadge(false); nm.createNotificationChannel(ch);
            }
            PendingIntent open = PendingIntent.getActivity(this, NID,
                new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
            // This local kids is read once per start command, so the title follows the prefs only
            // when the service is started again.
            boolean kids = V34.kidsOn(getFilesDir());
            nb.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(kids ? "Kids mode is on" : "App lock is on")
                .setContentText("Seder asks for the PIN on locked apps")
                .setContentIntent(open).setOngoing(true);
            Notification n = nb.build();
            // From API 34 a foreground service must give its type.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NID, n);
        } catch (Throwable t) { stopSelf(); return START_NOT_STICKY; }

        // This check comes after startForeground, so a startForegroundService call is still
        // satisfied before the service stops itself.
        if (!wanted(this)) { stopSelf(); return START_NOT_STICKY; } // not wanted or lacks permissions
        running = true;
        // Setting readAt to 0 makes the first tick reload the lock list and the safe list.
        readAt = 0; // re-read prefs now
        handler.removeCallbacks(tick); handler.post(tick);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        if (handler != null) handler.removeCallbacks(tick);
        try { unregisterReceiver(screen); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    void readPrefs() {
        Map<String, Object> p = Prefs.read(getFilesDir());
        locked = new HashSet<>(Core.strList(p.get("lockApps")));
        kids = Boolean.TRUE.equals(p.get("kidsOn"));
        kidsApps = new HashSet<>(Core.strList(p.get("kidsApps")));
        // Packages kids mode never blocks: this app, system UI, permission dialogs, calls
        safe = new HashSet<>(Arrays.asList(
            getPackageName(), "android", "com.android.systemui",
            "com.android.permissioncontroller", "com.google.android.permissioncontroller",
            "com.android.phone", "com.android.server.telecom",
            "com.google.android.dialer", "com.android.dialer",
            "com.samsung.android.incallui", "com.android.incallui"));
        try { // home screen launchers
            for (android.content.pm.ResolveInfo ri : getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
                safe.add(ri.activityInfo.packageName);
        } catch (Throwable ignored) {}
        try { // the current keyboard
            String ime = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
            // The setting looks like "package/service", and only the package part before the slash
            // is added.
            if (ime != null && ime.contains("/")) safe.add(ime.substring(0, ime.indexOf('/')));
        } catch (Throwable ignored) {}
        readAt = System.currentTimeMillis();
    }

    /** Package in the foreground, from usage events of the last 5 s. null = unknown. */
    String front() {
        UsageStatsManager um = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        if (um == null) return null;
        long now = System.currentTimeMillis();
        // The last MOVE_TO_FOREGROUND event in the 5 s window wins. If the app in front raised no
        // event in that window the result is null, and tick keeps the old lastFg.
        UsageEvents ev = um.queryEvents(now - 5000, now);
        String fg = null; UsageEvents.Event e = new UsageEvents.Event();
        while (ev != null && ev.hasNextEvent()) {
            ev.getNextEvent(e);
            if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) fg = e.getPackageName();
        }
        return fg;
    }

    final Runnable tick = new Runnable() {
        @Override public void run() {
            try {
                // Screen off: stop polling; the screen-on broadcast starts it again
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Returning here skips the postDelayed at the end, so polling stops until the
                // screen-on broadcast posts tick again.
                if (pm != null && !pm.isInteractive()) return;
                // Re-read prefs every few seconds
                if (System.currentTimeMillis() - readAt > 4000) {
                    readPrefs();
                    // When no app is locked and kids mode is off, the service stops itself.
                    if (locked.isEmpty() && !kids) { stopSelf(); return; }
                }
                String fg = front();
                // Blocking is decided only when the front package changes. Returning from the lock
                // screen to a locked app is such a change, so the app is checked again.
                if (fg != null && !fg.equals(lastFg)) {
                    lastFg = fg;
                    // Another app came up: drop the unlock
                    if (!fg.equals(getPackageName()) && !fg.equals(unlocked)) unlocked = null;
                    // Blocks an app that is not this app and not the unlocked one, and that is
                    // either on the lock list or, with kids mode on, neither in kidsApps nor in
                    // safe.
                    boolean block = !fg.equals(getPackageName())
                        && !fg.equals(unlocked)
                        && (locked.contains(fg)
                            || (kids && !kidsApps.contains(fg) && !safe.contains(fg)));
                    long now = System.currentTimeMillis();
                    // Don't relaunch the lock screen for the same app within 1.5 s
                    if (block && (!fg.equals(lastLaunchPkg) || now - lastLaunch >= 1500)
                            && !V34.shabbos(getFilesDir())) {
                        lastLaunch = now; lastLaunchPkg = fg;
                        startActivity(new Intent(AppLockService.this, LockActivity.class)
                            .putExtra("pkg", fg)
                            .putExtra("kids", kids && !kidsApps.contains(fg))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    }
                }
            } catch (Throwable ignored) {}
            // The loop reschedules even after a caught exception, so one failed check doesn't stop
            // polling.
            handler.postDelayed(this, 500); // poll every 0.5 s
        } };
}
