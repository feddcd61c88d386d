/*
 * Runs the app against local stub servers. Each is a Stub started from a named source file and
 * closed by try-with-resources, with a seder.* system property pointing the app at the stub's base
 * address and cleared in finally. The account test covers signup rules, login, sealed token
 * storage, a second launch over the same folder, feedback, crash reports, telemetry calls, a
 * password change and deletion. The other tests check an update download whose APK is altered
 * before install, an AI photo edit started past its plan lock, and map tiles fetched through the
 * WebView's request intercept.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Account answers carry the session under "state"; this pulls that map out.
     */
    static Map<?, ?> state(Map<String, Object> answer) { return (Map<?, ?>) answer.get("state"); }

    @Test public void accountSignsUpInAndOutAndStaysFree() throws Exception {
        try (Stub acct = new Stub("AccountStub.java")) {
            System.setProperty("seder.acct.base", acct.base());
            File root = tmp.newFolder("phone");
            Phone p = new Phone(root);
            // the owner's address is taken at the server: no one else signs up or in with it, and the plan stays free
            assertTrue(String.valueOf(p.call("/api/acct/signup", "name", "Not the owner", "email", Account.OWNER, "password", "long enough 1")
                    .get("error")).contains("already has an account"));
            // Login with the owner's address fails too, and the tier stays free.
            assertTrue(p.call("/api/acct/login", "email", Account.OWNER, "password", "long enough 1").containsKey("error"));
            assertEquals("free", p.call("/api/acct/state").get("tier"));
            // An eight-character minimum is expected, so "short" is refused.
            assertTrue(String.valueOf(p.call("/api/acct/signup", "name", "Rivka", "email", "rivka@mail.example", "password", "short")
                    .get("error")).contains("at least 8 characters"));
            Map<String, Object> up = p.call("/api/acct/signup", "name", "Rivka", "email", "rivka@mail.example", "password", "long enough 1");
            assertEquals(true, state(up).get("signedIn"));
            // Reads the account file straight from disk, bypassing the bridge.
            String stored = FileMgr.readText(Account.file(p.activity.getFilesDir()));
            // The file has a token field, yet the raw token from Account.token is not in it, so
            // the token is stored in another form.
            assertTrue(stored.contains("\"token\"") && !stored.contains(Account.token(p.activity.core)));
            assertEquals(false, state(p.call("/api/acct/logout")).get("signedIn"));
            assertTrue(String.valueOf(p.call("/api/acct/login", "email", "rivka@mail.example", "password", "wrong one").get("error"))
                    .contains("Wrong email or password"));
            assertEquals(true, state(p.call("/api/acct/login", "email", "rivka@mail.example", "password", "long enough 1")).get("signedIn"));

            Phone again = new Phone(root);   // the app opened anew: the sealed token opens again
            assertEquals("rivka@mail.example", ((Map<?, ?>) state(again.call("/api/acct/me")).get("user")).get("email"));
            // An unknown redeem code is refused, and the plan stays free.
            assertTrue(String.valueOf(again.call("/api/acct/redeem", "code", "FREEPLUS").get("error")).contains("not valid"));
            assertEquals("free", again.call("/api/plan/info").get("tier"));
            assertEquals("Thank you!", again.call("/api/acct/feedback", "text", "Works well").get("message"));
            // A crash report is planted in the crash file; sending it must delete that file.
            Files.write(Account.crashFile(again.activity.getFilesDir()).toPath(), "java.lang.IllegalStateException: x".getBytes());
            assertEquals(true, again.call("/api/acct/crash/send").get("sent"));
            assertFalse(Account.crashFile(again.activity.getFilesDir()).exists());

            assertEquals(true, again.call("/api/acct/heartbeat").get("ok"));
            assertEquals(0L, again.call("/api/acct/inbox").get("unread"));
            assertEquals(true, again.call("/api/acct/inbox/read", "all", true).get("ok"));
            assertEquals(true, again.call("/api/acct/config", "force", true).get("ok"));
            // If session/open returns an error, the ternary yields null and the assertion fails;
            // otherwise it compares true with true.
            assertEquals(true, again.call("/api/acct/session/open").containsKey("error") ? null : true);
            // One tracked event is expected to be queued.
            assertEquals(1L, again.call("/api/acct/track", "events", java.util.List.of(Json.obj("type", "screen", "name", "home"))).get("queued"));
            assertFalse(again.call("/api/acct/flush").containsKey("error"));
            assertFalse(again.call("/api/acct/session/close").containsKey("error"));
            // A wrong current password is refused; the right one then changes it.
            assertTrue(again.call("/api/acct/password", "current_password", "nope nope", "new_password", "newer one 2").containsKey("error"));
            assertEquals(true, again.call("/api/acct/password", "current_password", "long enough 1", "new_password", "newer one 2").get("ok"));
            assertTrue(String.valueOf(again.call("/api/acct/forgot", "email", "rivka@mail.example").get("message")).contains("reset"));
            // After the change, the old password no longer deletes the account; the new one does,
            // and login with it then fails.
            assertTrue(again.call("/api/acct/delete", "password", "long enough 1").containsKey("error"));
            assertEquals(true, again.call("/api/acct/delete", "password", "newer one 2").get("deleted"));
            assertEquals(false, again.call("/api/acct/state").get("signedIn"));
            assertTrue(again.call("/api/acct/login", "email", "rivka@mail.example", "password", "newer one 2").containsKey("error"));
        } finally { System.clearProperty("seder.acct.base"); }
    }

    @Test public void updateIsCheckedDownloadedAndItsChecksumHeld() throws Exception {
        File feed = tmp.newFolder("feed");
        // The feed folder holds the build the stub serves; the stub is given that folder and the
        // version values.
        Files.write(new File(feed, "Seder-2.apk").toPath(), "a new build of the app".getBytes());
        try (Stub upd = new Stub("UpdateStub.java", feed.getPath(), "2", "2.0")) {
            System.setProperty("seder.update.url", upd.base() + "/version.json");
            Phone p = new Phone(tmp.newFolder("phone"));
            Map<String, Object> check = p.call("/api/update/check");
            assertEquals(true, check.get("available"));
            assertEquals("2.0", check.get("version"));
            p.call("/api/update/download");
            Map<String, Object> st = p.call("/api/update/status");
            // Polls every 50 ms, up to 400 times or about 20 s, until phase is ready.
            for (int i = 0; i < 400 && !"ready".equals(st.get("phase")); i++) { Thread.sleep(50); st = p.call("/api/update/status"); }
            assertEquals("ready", st.get("phase"));
            // Install permission is granted, so the only thing left to fail the install is the
            // file check.
            Shadows.shadowOf(p.activity.getPackageManager()).setCanRequestPackageInstalls(true);
            File apk = p.activity.core.upd().apkFile(p.activity.core.upd().latest);
            // The downloaded APK is overwritten after it was marked ready, so its contents no
            // longer match what was held at download, and install reports it damaged.
            Files.write(apk.toPath(), "a changed build of the app".getBytes());
            assertTrue(String.valueOf(p.call("/api/update/install").get("error")).contains("damaged"));
        } finally { System.clearProperty("seder.update.url"); }
    }

    @Test public void aiEditRunsBehindItsPlanCheck() throws Exception {
        try (Stub ai = new Stub("AiStub.java")) {
            System.setProperty("seder.ai.base", ai.base());
            File root = tmp.newFolder("phone");
            File pic = FileToolsTest.photo(root, "DCIM/red.jpg", 48, 32, 0xcc2020);
            Phone p = new Phone(root);
            assertEquals(true, p.call("/api/f/ai/set", "key", "sk-test-0123456789abcdef").get("ready"));
            // The key's tail must not appear in the saved AI settings file, so the key is not kept
            // as plain text.
            assertFalse(FileMgr.readText(Editor.aiFile(p.activity.core)).contains("0123456789abcdef"));
            // Through the bridge, the edit is plan-locked; Editor.aiStart on core is then called
            // directly to run the edit past that check.
            assertTrue(String.valueOf(p.call("/api/f/edit/ai/start", "path", pic.getPath(), "prompt", "grey").get("error"))
                    .startsWith("locked:pro:"));
            Map<?, ?> job = (Map<?, ?>) Editor.aiStart(p.activity.core, pic.getPath(), null, "make it grey", null);
            Map<String, Object> st = p.call("/api/f/edit/ai/status", "job", job.get("job"));
            // Polls every 100 ms, up to 400 times or about 40 s, while the state is running; the
            // job's error becomes the assertion message if it does not end done.
            for (int i = 0; i < 400 && "running".equals(st.get("state")); i++) { Thread.sleep(100); st = p.call("/api/f/edit/ai/status", "job", job.get("job")); }
            assertEquals(String.valueOf(st.get("error")), "done", st.get("state"));
            Map<String, Object> saved = p.call("/api/f/edit/ai/accept", "job", job.get("job"));
            File out = new File((String) saved.get("path"));
            assertTrue(out.getName().contains("AI edited"));
            // ImageIO.read returns null for data it cannot decode, so this proves a readable image
            // was written.
            assertNotNull(javax.imageio.ImageIO.read(out));
        } finally { System.clearProperty("seder.ai.base"); }
    }

    @Test public void mapTileComesFromTheTileServer() throws Exception {
        try (Stub tiles = new Stub("TileStub.java")) {
            // The trailing slash lets tile paths be appended straight to the base.
            System.setProperty("seder.tiles", tiles.base() + "/");
            Phone p = new Phone(tmp.newFolder("phone"));
            // intercept is called as the WebView would call it, for a request to the app's own
            // host.
            android.webkit.WebResourceResponse r = p.activity.intercept(android.net.Uri.parse("https://seder.local/tile/3/4/5.png"));
            assertEquals("image/png", r.getMimeType());
            assertNotNull(javax.imageio.ImageIO.read(r.getData()));
            // A tile request at zoom 30 gets null back, so no response is made for it.
            assertEquals(null, p.activity.intercept(android.net.Uri.parse("https://seder.local/tile/30/4/5.png")));
        } finally { System.clearProperty("seder.tiles"); }
    }
}
