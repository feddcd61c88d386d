/*
 * Robolectric tests that build a Phone over a temporary folder and check the launch path: the page
 * it loads, the ping and folder-list answers, a bad body and an unknown route, intents handed to
 * the page as JavaScript, and a worker's uncaught exception reaching the crash file.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void launcherStartAnswersPingAndListsFolders() throws Exception {
        File root = tmp.newFolder("phone");
        new File(root, "DCIM").mkdirs();
        new File(root, "Music").mkdirs();
        Phone p = new Phone(root);
        assertEquals("file:///android_asset/index.html", Shadows.shadowOf(p.activity.web).getLastLoadedUrl());
        assertTrue(new String(p.activity.getAssets().open("index.html").readAllBytes()).contains("Seder.handle("));
        Map<String, Object> ping = p.call("/api/ping");
        assertEquals(root.getPath(), ping.get("home"));
        assertEquals(true, ping.get("perm"));
        List<?> dirs = (List<?>) p.call("/api/list", "path", root.getPath()).get("dirs");
        // Only the two folders made above exist, and the test expects DCIM listed before Music.
        assertEquals(2, dirs.size());
        assertEquals("DCIM", ((Map<?, ?>) dirs.get(0)).get("name"));
        // a body that is not a JSON object reaches the router as an empty map
        assertTrue(p.raw("/api/ping", "[1,2]").contains("\"home\""));
        // A route the router does not know is answered with an Unknown request error, here with an
        // empty body.
        assertTrue(p.raw("/api/nope", "").contains("Unknown request"));
    }

    @Test public void intentsReachThePage() throws Exception {
        Phone p = new Phone(tmp.newFolder("phone"));
        p.ctl.newIntent(new Intent(SederWidget.ACTION_CLEAN));
        assertTrue(Shadows.shadowOf(p.activity.web).getLastEvaluatedJavascript().contains("quick_clean"));
        p.ctl.newIntent(new Intent().putExtra("seder_open", "wallet"));
        assertTrue(Shadows.shadowOf(p.activity.web).getLastEvaluatedJavascript().contains("wallet"));
        p.ctl.newIntent(new Intent(AutoJob.ACTION_UNDO).putExtra("log", "20260101-000000.000.json"));
        // The undo intent leaves a pending entry that this first call returns with a non-null id;
        // the next call gets a null id, so each pending undo is handed out once.
        assertFalse(p.raw("/api/auto/pending", "{}").equals("{\"id\":null}"));
        assertEquals("{\"id\":null}", p.raw("/api/auto/pending", "{}"));
    }

    @Test public void aCrashIsWrittenForAccountToSend() throws Exception {
        Phone p = new Phone(tmp.newFolder("phone"));
        // Nothing catches this throw inside the thread, so it reaches the default
        // uncaught-exception handler; by the time join returns the crash file must already hold
        // the exception's class and message.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom in a worker"); });
        t.start();
        t.join();
        String crash = FileMgr.readText(Account.crashFile(p.activity.getFilesDir()));
        assertTrue(crash, crash.contains("IllegalStateException: boom in a worker"));
    }
}
