package bot.tab.seder;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app here, with Robolectric as the host: the phone's storage is the first folder named on
 *  the command line, and each further one is a removable drive plugged in. Reads lines "ACTION JSON"
 *  from standard input and prints each answer on a line. A line that is an address the page loads
 *  (a thumbnail, a Collage Pro preview, a map tile) is answered as the WebView's interception
 *  answers it: its type and its bytes in base64. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // properties, since Robolectric loads this class again in its own class loader
        System.setProperty("seder.start", new File(args.length > 0 ? args[0] : ".").getAbsolutePath());
        String[] drives = new String[Math.max(0, args.length - 1)];
        for (int i = 1; i < args.length; i++) drives[i - 1] = new File(args[i]).getAbsolutePath();
        System.setProperty("seder.drives", String.join(File.pathSeparator, drives));
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        String dir = System.getProperty("seder.start");
        if (dir == null) return;
        for (String d : System.getProperty("seder.drives").split(File.pathSeparator)) if (!d.isEmpty()) Phone.card(new File(d));
        Phone p = new Phone(new File(dir));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("https://")) {
                WebResourceResponse r = p.activity.intercept(Uri.parse(line));
                System.out.println(r == null ? "null" : Json.str(Json.obj("mime", r.getMimeType(),
                        "data", Base64.getEncoder().encodeToString(TileCache.readAll(r.getData())))));
                continue;
            }
            int sp = line.indexOf(' ');
            System.out.println(p.raw(sp < 0 ? line : line.substring(0, sp), sp < 0 ? "{}" : line.substring(sp + 1)));
        }
    }
}
