package bot.tab.seder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.widget.RemoteViews;

import java.util.Locale;

/** Home-screen widget: free space and how full the phone is, with a progress bar.
 *  Tapping the card opens the app; tapping "Clean" opens it with {@link #ACTION_CLEAN}.
 *  Layout and view ids are resolved by name against the current package. */
public class SederWidget extends AppWidgetProvider {

    /**
     * Action string the "Clean" PendingIntent carries to MainActivity.
     */
    static final String ACTION_CLEAN = "bot.tab.seder.QUICK_CLEAN";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        draw(context, manager, ids);
    }

    /** Ask Android to re-draw all of this app's widgets. */
    static void refresh(Context ctx) {
        // Any failure is swallowed, because a refresh is best-effort and must not take down its
        // caller.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, SederWidget.class));
            // A null or empty id list means no widget is placed, so nothing is drawn.
            if (ids != null && ids.length > 0) draw(ctx, mgr, ids);
        } catch (Throwable ignored) {}
    }

    /** Reads live device storage through StatFs and binds it to every widget. */
    static void draw(Context context, AppWidgetManager manager, int[] ids) {
        // No readable storage = 0/0.
        long free = 0, total = 0;
        try {
            StatFs s = new StatFs(Environment.getExternalStorageDirectory().getPath());
            free = s.getAvailableBytes();
            total = s.getTotalBytes();
        } catch (Throwable ignored) {}
        int usedInt;
        boolean hasTotal = total > 0;
        if (hasTotal) {
            // Rounded percent of used space. For example, 96 GB used of 128 GB total gives 75.
            usedInt = (int) Math.round((total - free) * 100.0 / total);
        } else {
            usedInt = 0;
        }
        String line;
        if (hasTotal) {
            line = size(free) + " free";
        } else {
            line = "Seder";
        }
        String level;
        if (hasTotal) {
            level = "Phone is " + usedInt + "% full";
        } else {
            level = "Tap Clean to free space";
        }

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tap-to-clean: opens the app with ACTION_CLEAN.
        Intent clean = new Intent(context, MainActivity.class);
        clean.setAction(ACTION_CLEAN);
        clean.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Android 12 and later require an explicit mutability flag. UPDATE_CURRENT refreshes the
        // stored intent on every draw.
        final int PI = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request codes 31 and 32 keep the open and clean intents as two separate PendingIntents.
        PendingIntent openPi = PendingIntent.getActivity(context, 31, open, PI);
        PendingIntent cleanPi = PendingIntent.getActivity(context, 32, clean, PI);

        // Resolve layout + ids by name.
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        int layout   = res.getIdentifier("seder_widget", "layout", pkg);
        int vFree    = res.getIdentifier("w_free",  "id", pkg);
        int vUsed    = res.getIdentifier("w_used",  "id", pkg);
        int vBar     = res.getIdentifier("w_bar",   "id", pkg);
        int vOpen    = res.getIdentifier("w_root",  "id", pkg);
        int vCleanCta = res.getIdentifier("w_clean", "id", pkg);
        // Without the layout no views can be built, so placed widgets keep whatever they last
        // showed.
        if (layout == 0) return; // resources missing

        for (int id : ids) {
            // A fresh RemoteViews is built for each widget id, and every widget gets the same
            // texts and intents.
            RemoteViews rv = new RemoteViews(pkg, layout);
            rv.setTextViewText(vFree, line);
            rv.setTextViewText(vUsed, level);
            rv.setProgressBar(vBar, 100, usedInt, false);
            rv.setOnClickPendingIntent(vOpen, openPi); // rest of the card opens the app
            rv.setOnClickPendingIntent(vCleanCta, cleanPi);
            // One widget failing to update does not stop the others.
            try { manager.updateAppWidget(id, rv); } catch (Throwable ignore) {}
        }
    }

    /**
     * Binary units, with one decimal below 10 and whole numbers from 10 up. For example, 1536
     * gives "1.5 KB" and 5,000,000,000 gives "4.7 GB". TB is the largest unit, so larger sizes
     * stay in TB.
     */
    static String size(long b) {
        if (b < 1024) return b + " B";
        double v = b; String[] u = { "KB", "MB", "GB", "TB" }; int i = -1;
        do { v /= 1024.0; i++; } while (v >= 1024.0 && i < u.length - 1);
        String n = v >= 10 ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.1f", v);
        return n + " " + u[i];
    }
}
