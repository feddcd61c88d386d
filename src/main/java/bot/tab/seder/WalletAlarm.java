package bot.tab.seder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.util.List;
import java.util.Map;

// "This document expires in 30 days". One alarm for the whole Wallet, set at the soonest
// unsent reminder and set again each time it fires.
public class WalletAlarm extends BroadcastReceiver {

    static final String ACTION = "bot.tab.seder.WALLET_REMIND";
    static final String CHANNEL = "wallet";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            File dataDir = ctx.getFilesDir();
            long now = System.currentTimeMillis();

            // Only this action shows notes. Any other delivery just re-arms.
            if (ACTION.equals(intent == null ? null : intent.getAction())) {
                // On Shabbos nothing is marked sent: the alarm comes back when it ends.
                long until = V34.shabbosUntil(dataDir, V34.now());
                if (until > 0) { MediaAndroid.arm(ctx, until); return; }
                List<Map<String, Object>> hit = Wallet.due(dataDir, now);
                // Notes in one batch get consecutive ids so they do not replace each other. The
                // next batch starts at 2400 again.
                int id = 2400;
                for (Map<String, Object> r : hit) {
                    show(ctx, id++, Wallet.noteText(r));
                }
            }
            // armed again at the next unsent reminder
            MediaAndroid.arm(ctx, Wallet.nextAt(dataDir, now));
        } catch (Throwable t) {
            // an alarm must never take the process down
        }
    }

    // ---------- the note ----------

    static void show(Context ctx, int id, String text) {
        // no notes on Shabbos
        if (V34.shabbos(ctx.getFilesDir())) return;
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist only from API 26. Creating the channel once keeps any changes the user
        // made to it.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Documents expiring", NotificationManager.IMPORTANCE_DEFAULT));

        // Every note shares request code 2424, so they reuse one PendingIntent. Recent Android
        // requires a mutability flag here.
        PendingIntent open = PendingIntent.getActivity(ctx, 2424,
                new Intent(ctx, MainActivity.class).putExtra("seder_open", "wallet")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("Seder \u00B7 Documents")
                .setContentText(text).setAutoCancel(true).setContentIntent(open);
        nm.notify(id, b.build());
    }
}
