/*
 * Covers the photo editor, the plan-gated vault and the Wi-Fi transfer server, each on a fresh
 * phone root in a temporary folder. photo writes real JPEGs for the editor to read, and http is a
 * bare HttpURLConnection client used against the transfer server on loopback. Phone.call answers
 * the vault and transfer routes with a locked error on the free tier, so the later steps call
 * Vault.route and Transfer.route on the activity's core directly.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a w by h JPEG whose left half is rgb and right half white, creating the parent
     * folders first; callers sample the left half, e.g. at x = w/4, to check that the colour
     * survived scaling.
     */
    static File photo(File root, String rel, int w, int h, int rgb) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, x < w / 2 ? rgb : 0xffffff);
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        ImageIO.write(im, "jpg", f);
        return f;
    }

    @Test public void editorOpensAndSavesAnEditedCopy() throws Exception {
        File root = tmp.newFolder("phone");
        File pic = photo(root, "DCIM/a.jpg", 64, 32, 0x336699);
        Phone p = new Phone(root);
        Map<String, Object> open = p.call("/api/f/edit/open", "path", pic.getPath());
        assertTrue(String.valueOf(open.get("preview")).startsWith("data:image/jpeg;base64,"));
        assertEquals(false, p.call("/api/f/ai/get").get("ready"));
        // A recipe holding a 90-degree turn is saved as a copy, so both the returned path and the
        // untouched original must exist; an empty recipe has nothing to apply and is refused.
        Map<String, Object> saved = p.call("/api/f/edit/save", "path", pic.getPath(), "recipe", Json.obj("rot", 90));
        assertEquals("copy", saved.get("mode"));
        assertTrue(new File((String) saved.get("path")).isFile());
        assertTrue(pic.isFile());
        assertTrue(String.valueOf(p.call("/api/f/edit/save", "path", pic.getPath(), "recipe", Json.obj()).get("error"))
                .contains("No changes"));
    }

    @Test public void vaultIsPlanGatedAndLocksAFileAway() throws Exception {
        File root = tmp.newFolder("phone");
        File doc = Phone.file(root, "Documents/secret.txt", "secret");
        Phone p = new Phone(root);
        // On the free plan the vault answers with an error beginning "locked:plus:".
        assertTrue(String.valueOf(p.call("/api/f/vault/state").get("error")).startsWith("locked:plus:"));
        assertEquals("free", p.call("/api/plan/info").get("tier"));
        assertTrue(String.valueOf(p.call("/api/plan/redeem", "code", "SEDER-0000").get("error")).contains("not right"));
        // Turning preview on is expected to report previewFree as true.
        assertEquals(true, p.call("/api/plan/preview", "on", true).get("previewFree"));
        Core c = p.activity.core;
        Vault.route(c, "setpin", Json.obj("pin", "4821"));
        // Adding moves the file into the vault, so its original path must be gone.
        Vault.route(c, "add", Json.obj("paths", Arrays.asList(doc.getPath())));
        assertFalse(doc.exists());
        List<?> items = (List<?>) ((Map<?, ?>) Vault.route(c, "list", Json.obj())).get("items");
        assertEquals(1, items.size());
        // Taking the item out by the id the list gave back restores the same bytes at the original
        // path.
        Vault.route(c, "out", Json.obj("ids", Arrays.asList(((Map<?, ?>) items.get(0)).get("id"))));
        assertEquals("secret", new String(java.nio.file.Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));
        Vault.route(c, "lock", Json.obj());
    }

    /**
     * Returns the status code, a space and the body; for codes of 400 and over the body is read
     * from the error stream, since getInputStream throws on those.
     */
    static String http(String method, String url, byte[] body, String range) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setRequestMethod(method);
        // A null range sends no Range header, so the whole file is asked for.
        if (range != null) h.setRequestProperty("Range", range);
        if (body != null) {
            h.setDoOutput(true);
            try (OutputStream o = h.getOutputStream()) { o.write(body); }
        }
        try (InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream()) {
            return h.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void transferServesDownloadsAndUploadsOnLoopback() throws Exception {
        File root = tmp.newFolder("phone");
        File f = Phone.file(root, "Download/notes.txt", "hello transfer");
        Phone p = new Phone(root);
        assertTrue(String.valueOf(p.call("/api/f/transfer/start").get("error")).startsWith("locked:"));
        // Asks for port 18686, then builds every URL from the port and key the start call returns,
        // with the key as the first path segment.
        Map<?, ?> st = (Map<?, ?>) Transfer.route(p.activity.core, "start", Json.obj("port", 18686));
        String base = "http://127.0.0.1:" + st.get("port") + "/" + st.get("key") + "/";
        try {
            assertTrue(http("GET", base, null, null).contains("Seder Wi-Fi transfer"));
            String q = "?p=" + java.net.URLEncoder.encode(f.getPath(), "UTF-8");
            // "hello transfer" is 14 bytes, so bytes=6-999 is cut to bytes 6 through 13, the eight
            // bytes of "transfer", sent with status 206.
            assertEquals("200 hello transfer", http("GET", base + "dl" + q, null, null));
            // a range past the end is cut at the file's last byte
            assertEquals("206 transfer", http("GET", base + "dl" + q, null, "bytes=6-999"));
            String d = java.net.URLEncoder.encode(root + "/Download", "UTF-8");
            // PUT sends its body as the new file's bytes, with the target folder in d and the file
            // name in n, both URL-encoded.
            assertTrue(http("PUT", base + "up?d=" + d + "&n=up.txt", "uploaded".getBytes(), null).startsWith("200"));
            assertEquals("uploaded", new String(java.nio.file.Files.readAllBytes(new File(root, "Download/up.txt").toPath())));
            // A first path segment other than the key is answered with 403.
            assertTrue(http("GET", "http://127.0.0.1:" + st.get("port") + "/wrong/", null, null).startsWith("403"));
        } finally { Transfer.route(p.activity.core, "stop", Json.obj()); }
    }
}
