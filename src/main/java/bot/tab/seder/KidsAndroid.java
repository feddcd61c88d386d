package bot.tab.seder;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Android-specific helpers for the Kids launcher. */
final class KidsAndroid {

  private KidsAndroid() {}

  static final Map<String, String> ICONS = new HashMap<>();

  /** All launchable apps as maps (pkg, label, icon), sorted by label. Icons are cached per package. */
  static List<Map<String, Object>> apps(Context ctx) {
    PackageManager pm = ctx.getPackageManager();
    Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    List<ResolveInfo> raw = pm.queryIntentActivities(q, 0);
    TreeMap<String, Map<String, Object>> m = new TreeMap<>();
    for (ResolveInfo ri : raw) {
      String pkg = ri.activityInfo.packageName;
      if (pkg.equals(ctx.getPackageName())) continue; // never list ourselves
      String label = String.valueOf(ri.loadLabel(pm));
      String icon = ICONS.get(pkg);
      if (icon == null) {
        icon = "";
        try {
          icon = "data:image/png;base64,"
              + android.util.Base64.encodeToString(png(ri.loadIcon(pm), 96), android.util.Base64.NO_WRAP);
        } catch (Throwable ignored) {}
        ICONS.put(pkg, icon);
      }
      // by label for display + search; key by label+pkg so duplicate names don't collide
      m.put(label.toLowerCase(Locale.ROOT) + "\u0000" + pkg,
          Json.obj("pkg", pkg, "label", label, "icon", icon));
    }
    List<Map<String, Object>> out = new ArrayList<>();
    // If a package has several launcher activities, list the package once.
    Set<String> seenPkg = new HashSet<>();
    for (Map<String, Object> app : m.values()) {
      if (seenPkg.add(String.valueOf(app.get("pkg")))) out.add(app);
    }
    return out;
  }

  static byte[] png(android.graphics.drawable.Drawable d, int size) {
    Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    d.setBounds(0, 0, size, size);
    d.draw(c);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.PNG, 100, o);
    b.recycle();
    return o.toByteArray();
  }

  /** Open an app with its plain launch intent. */
  static boolean open(Context ctx, String pkg) {
    try {
      Intent it = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
      if (it == null) return false;
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(it);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // --- state checks ---------------------------------------------------
  static boolean usageOk(Context ctx) {
    try {
      AppOpsManager ao = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
      int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? ao.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
              android.os.Process.myUid(), ctx.getPackageName())
          : ao.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
              android.os.Process.myUid(), ctx.getPackageName());
      return mode == AppOpsManager.MODE_ALLOWED;
    } catch (Throwable t) {
      return false;
    }
  }

  static boolean overlayOk(Context ctx) {
    return Settings.canDrawOverlays(ctx);
  }

  /** Which app currently owns HOME, or "" if unknown. */
  static String homePkg(Context ctx) {
    try {
      ResolveInfo ri = ctx.getPackageManager().resolveActivity(
          new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
          PackageManager.MATCH_DEFAULT_ONLY);
      return ri == null || ri.activityInfo == null ? "" : ri.activityInfo.packageName;
    } catch (Throwable t) {
      return "";
    }
  }

  /** Whether screen pinning is enabled; null if it cannot be read. */
  static Boolean pinningOn(Context ctx) {
    try {
      return Settings.System.getInt(ctx.getContentResolver(), "lock_to_app_enabled", 0) != 0;
    } catch (Throwable t) {
      try {
        return Settings.Secure.getInt(ctx.getContentResolver(), "lock_to_app_enabled", 0) != 0;
      } catch (Throwable t2) {
        return null; // unknown
      }
    }
  }

  // --- consolidated status --------------------------------------------
  static Map<String, Object> state(Context ctx) {
    Boolean pin = pinningOn(ctx);
    return Json.obj("pinning", pin == null ? (Object) "unknown" : pin,
        "home", ctx.getPackageName().equals(homePkg(ctx)),
        "usage", usageOk(ctx),
        "overlay", overlayOk(ctx),
        "lockRunning", AppLockService.running,
        "sdk", Build.VERSION.SDK_INT);
  }

  // --- deep system screens --------------------------------------------
  static void system(Context ctx, String which) {
    Intent it;
    switch (which) {
      case "usage":   it = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS); break;
      case "overlay": it = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + ctx.getPackageName())); break;
      case "home":    it = new Intent(Settings.ACTION_HOME_SETTINGS); break;
      case "apps":    it = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS); break;
      case "pinning": it = new Intent(Settings.ACTION_SECURITY_SETTINGS); break;
      default: return;
    }
    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(it);
    } catch (Exception e) {
      try { ctx.startActivity(new Intent(Settings.ACTION_SETTINGS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
    }
  }

  /** Enable or disable the KidsHome launcher alias. */
  static void homeAlias(Context ctx, boolean on) {
    try {
      ctx.getPackageManager().setComponentEnabledSetting(
          new android.content.ComponentName(ctx, "bot.tab.seder.KidsHome"),
          on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
             : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    } catch (Throwable t) {}
  }
}
