/*
 * Shows a full-screen PIN pad for the package named in the launching intent, with that app's icon
 * and label when they can be loaded. Each keypad press goes through key(), which collects up to
 * four digits and then checks their salted hash against the PIN hash stored in Prefs. A match sets
 * AppLockService.unlocked to the package and closes the screen. Misses count toward a 30-second
 * lockout kept in static fields, so it outlasts any one instance. Leaving, pressing Back or losing
 * the foreground all close the screen.
 */
package bot.tab.seder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/** Full-screen PIN guard shown when a blocked app opens. A wrong PIN is rate-limited. */
public class LockActivity extends Activity {

  String pkg = "";
  /** True when opened from Kids mode. */
  boolean kids;
  final StringBuilder typed = new StringBuilder();

  TextView dots;
  TextView msg;

  /**
   * These are static so the miss count and the lockout end time survive this activity being
   * finished and created again within the same process.
   */
  static int wrong = 0; // session-wide consecutive wrong tries (backoff)
  static long waitUntil = 0L;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // String.valueOf on a missing extra yields the text "null", so pkg is never a Java null.
    pkg = String.valueOf(getIntent().getStringExtra("pkg"));
    kids = getIntent().getBooleanExtra("kids", false);

    float d = getResources().getDisplayMetrics().density;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { 0xFF4F46E5, 0xFF7C3AED, 0xFFDB2777 }));
    int p = (int) (24 * d);
    root.setPadding(p, (int) (56 * d), p, p);

    // If the lookup throws, the package name stays as the label and no icon is added, because the
    // icon is built inside the same try.
    String label = pkg;
    try {
      PackageManager pm = getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
      label = String.valueOf(pm.getApplicationLabel(ai));
      ImageView icon = new ImageView(this);
      icon.setImageDrawable(pm.getApplicationIcon(pkg));
      int s = (int) (72 * d);
      root.addView(icon, new LinearLayout.LayoutParams(s, s));
    } catch (Exception ignored) {}

    TextView name = new TextView(this);
    name.setText(kids ? label + " is not on the kids list" : label + " is locked");
    name.setTextColor(Color.WHITE);
    name.setTextSize(24);
    name.setTypeface(Typeface.DEFAULT_BOLD);
    name.setGravity(Gravity.CENTER);
    name.setPadding(0, (int) (14 * d), 0, (int) (4 * d));
    root.addView(name);

    msg = new TextView(this);
    msg.setText("Type the parent PIN");
    msg.setTextColor(0xE6FFFFFF);
    msg.setTextSize(17);
    msg.setGravity(Gravity.CENTER);
    root.addView(msg);

    dots = new TextView(this);
    dots.setTextColor(Color.WHITE);
    dots.setTextSize(34);
    dots.setGravity(Gravity.CENTER);
    dots.setPadding(0, (int) (16 * d), 0, (int) (16 * d));
    root.addView(dots);
    draw();

    GridLayout pad = new GridLayout(this);
    pad.setColumnCount(3);
    // Twelve keys fill four rows of three; the empty key is a transparent, disabled spacer that
    // keeps 0 under 8 and backspace at the bottom right.
    final String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B" };
    for (final String k : keys) {
      Button btn = new Button(this);
      btn.setText(k);
      btn.setTextSize(26);
      btn.setTextColor(Color.WHITE);
      btn.setAllCaps(false);
      GradientDrawable round = new GradientDrawable();
      round.setShape(GradientDrawable.OVAL);
      round.setColor(k.isEmpty() ? 0x00000000 : 0x33FFFFFF);
      btn.setBackground(round);
      GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
      int cellsize = (int) (76 * d);
      lp.width = lp.height = cellsize;
      int m = (int) (10 * d);
      lp.setMargins(m, (int) (8 * d), m, (int) (8 * d));
      btn.setLayoutParams(lp);
      if (k.isEmpty()) btn.setEnabled(false);
      btn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          key(k);
        }
      });
      pad.addView(btn);
    }
    root.addView(pad);

    Button cancel = new Button(this);
    // Kids mode returns to the launcher; otherwise the button goes Home.
    cancel.setText(kids ? "Back to Kids mode" : "Back");
    cancel.setTextColor(Color.WHITE);
    cancel.setTextSize(18);
    cancel.setAllCaps(false);
    GradientDrawable pill = new GradientDrawable();
    pill.setCornerRadius(18 * d);
    pill.setColor(0x40FFFFFF);
    cancel.setBackground(pill);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, (int) (54 * d));
    cp.topMargin = (int) (18 * d);
    cancel.setLayoutParams(cp);
    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        leave();
      }
    });
    root.addView(cancel);

    setContentView(root);
  }

  void draw() {
    StringBuilder s = new StringBuilder();
    // With two digits typed this shows two filled and two hollow circles; trim drops the trailing
    // space.
    for (int i = 0; i < 4; i++) s.append(i < typed.length() ? "\u25CF " : "\u25CB ");
    dots.setText(s.toString().trim());
  }

  void key(String k) {
    long now = System.currentTimeMillis();
    if (now < waitUntil) {
      // The remaining seconds round up, so 12,400 ms left shows 12 + 1 = 13 seconds; during the
      // wait even backspace is ignored.
      msg.setText("Too many wrong tries. Wait " + ((waitUntil - now) / 1000 + 1) + " seconds.");
      return;
    }
    if (k.equals("\u232B")) {
      if (typed.length() > 0) typed.setLength(typed.length() - 1);
      draw();
      return;
    }
    // Digits past the fourth are dropped, so the check below runs only at the moment the fourth
    // digit arrives.
    if (typed.length() >= 4) return;
    typed.append(k);
    draw();
    if (typed.length() == 4) {
      Map<String, Object> prefs = Prefs.read(getFilesDir());
      Object stored = prefs.get("kidsPinHash");
      // With no stored hash, every PIN counts as wrong and still moves toward the lockout.
      if (stored != null
          && Prefs.hash(String.valueOf(prefs.get("kidsPinSalt")), typed.toString()).equals(stored)) {
        wrong = 0;
        // The miss count resets only on success; the package is recorded before finish so it is
        // already set when the screen closes.
        AppLockService.unlocked = pkg;
        finish();
        overridePendingTransition(0, 0);
      } else {
        typed.setLength(0);
        draw();
        msg.setText("Wrong PIN. Try again.");
        wrong++;
        // The fifth miss in a row clears the count and blocks input for 30,000 ms from now, so
        // another five misses are needed to lock again.
        if (wrong >= 5) {
          wrong = 0;
          waitUntil = now + 30000;
          msg.setText("Too many wrong tries. Wait 30 seconds.");
        }
      }
    }
  }

  void leave() {
    try {
      if (kids) {
        startActivity(new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      } else {
        startActivity(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } catch (Exception ignored) {}
    // Finish runs even if starting the target screen threw, so the PIN screen never stays open
    // after leave().
    finish();
    overridePendingTransition(0, 0);
  }

  @Override
  public void onBackPressed() {
    leave();
  }

  @Override
  protected void onPause() {
    // The typed digits live in this instance and are lost on finish, but the static lockout still
    // applies when the screen next opens.
    super.onPause();
    // Close the PIN screen whenever it loses the foreground.
    if (!isFinishing()) finish();
  }
}
