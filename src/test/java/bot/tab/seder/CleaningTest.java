/*
 * Drives the cleaning endpoints through the Phone harness on a temporary folder and checks both
 * their JSON replies and the files left on disk. The tests cover sorting loose files, finding
 * duplicates, reporting space use and big files, removing empty folders, automatic mode with its
 * logs, and the download, screenshot and WhatsApp views.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleaningTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One day in milliseconds.
     */
    static final long DAY = 86_400_000L;

    /** A file made `days` days ago. */
    static File old(File root, String rel, String text, int days) throws Exception {
        File f = Phone.file(root, rel, text);
        // Backdates the modification time. days is widened to long by DAY, so large ages do not
        // overflow.
        f.setLastModified(System.currentTimeMillis() - days * DAY);
        return f;
    }

    @Test public void cleanStartSortsThePhone() throws Exception {
        File root = tmp.newFolder("phone");
        old(root, "Download/report.pdf", "pdf", 40);
        old(root, "Download/song.mp3", "mp3", 40);
        old(root, "holiday.jpg", "jpg", 40);
        Phone p = new Phone(root);
        // The preview returns a job token, and apply accepts only that token.
        Map<String, Object> prev = p.call("/api/clean/preview");
        assertTrue(String.valueOf(prev), ((Number) prev.get("moves")).longValue() >= 3);
        assertTrue(p.call("/api/clean/apply", "job", "an old one").containsKey("error"));
        assertEquals(true, p.call("/api/clean/apply", "job", prev.get("job")).get("ok"));
        // The started sort is taken as the first entry of the job list.
        String id = (String) ((Map<?, ?>) ((List<?>) p.call("/api/jobs/list").get("jobs")).get(0)).get("id");
        Map<String, Object> done = p.waitJob(id);
        assertEquals(String.valueOf(done), "done", done.get("state"));
        // Once the job is done, the loose photo has been moved and a Seder folder exists.
        assertFalse(new File(root, "holiday.jpg").exists());
        assertTrue(new File(root, "Seder").isDirectory());
    }

    @Test public void duplicateScanFindsCopies() throws Exception {
        File root = tmp.newFolder("phone");
        old(root, "Download/a.txt", "same words", 3);
        old(root, "Documents/a copy.txt", "same words", 2);
        old(root, "Documents/other.txt", "different", 2);
        Phone p = new Phone(root);
        // minSize 0 lets these tiny files count as duplicates.
        String id = (String) p.call("/api/scan/start", "path", "@phone", "minSize", 0).get("job");
        assertEquals("done", p.waitJob(id).get("state"));
        Map<String, Object> st = p.call("/api/scan/status");
        // Only the same-content copy shows up. The file with different content must not appear.
        assertTrue(String.valueOf(st), Json.str(st).contains("a copy.txt") && !Json.str(st).contains("other.txt"));
    }

    @Test public void spaceBigFilesAndEmptyFolders() throws Exception {
        File root = tmp.newFolder("phone");
        Phone.file(root, "Movies/big.mp4", "x".repeat(3000));
        Phone.file(root, "Music/small.mp3", "x");
        new File(root, "Documents/empty/inner").mkdirs();
        Phone p = new Phone(root);
        assertTrue(Json.str(p.call("/api/space")).contains("Movies"));
        // Only the 3000-byte video is at least 1000 bytes. The one-byte song is left out.
        List<?> big = (List<?>) p.call("/api/big", "min", 1000).get("items");
        assertEquals(String.valueOf(big), 1, big.size());
        Map<String, Object> empty = p.call("/api/empty/preview");
        assertTrue(String.valueOf(empty), Json.str(empty).contains("empty"));
        p.call("/api/empty/apply");
        // The whole empty chain is removed, not just its innermost folder.
        assertFalse(new File(root, "Documents/empty").exists());
    }

    @Test public void autoModeRunsAndTellsWhatItDid() throws Exception {
        File root = tmp.newFolder("phone");
        old(root, "loose.pdf", "pdf", 2);
        Phone p = new Phone(root);
        assertEquals(true, p.call("/api/auto/set", "on", true).get("on"));
        Map<String, Object> run = p.call("/api/auto/run");
        assertEquals(String.valueOf(run), 1L, run.get("sorted"));
        assertFalse(new File(root, "loose.pdf").exists());
        // The first run's log name is the id that auto/info looks up.
        String log = String.valueOf(((Map<?, ?>) ((List<?>) run.get("runs")).get(0)).get("log"));
        Map<String, Object> info = p.call("/api/auto/info", "id", log);
        assertEquals(true, info.get("found"));
        assertEquals(1L, info.get("count"));
        // An unknown log id answers found false.
        assertEquals(false, p.call("/api/auto/info", "id", "nope.json").get("found"));
        assertEquals(true, p.call("/api/auto/get").get("on"));
    }

    @Test public void downloadsScreenshotsAndWhatsApp() throws Exception {
        File root = tmp.newFolder("phone");
        old(root, "Download/setup.apk", "apk", 5);
        old(root, "Download/film.crdownload", "part", 5);
        old(root, "Pictures/Screenshots/Screenshot_1.png", "png", 40);
        old(root, "WhatsApp/Media/WhatsApp Images/IMG-1.jpg", "same picture", 3);
        old(root, "WhatsApp/Media/WhatsApp Images/IMG-2.jpg", "same picture", 2);
        Phone p = new Phone(root);
        Map<String, Object> dl = p.call("/api/v12/downloads/preview");
        assertTrue(String.valueOf(dl), Json.str(dl).contains("setup.apk"));
        // Paths are passed as a list of absolute paths.
        Map<String, Object> moved = p.call("/api/v12/downloads/apply", "paths", Arrays.asList(root + "/Download/setup.apk"));
        assertFalse(String.valueOf(moved), new File(root, "Download/setup.apk").exists());
        // The 40-day-old screenshot is listed under the 30-day limit.
        assertTrue(Json.str(p.call("/api/v12/screens", "days", 30)).contains("Screenshot_1.png"));
        Map<String, Object> wa = p.call("/api/v12/whatsapp");
        // Of two WhatsApp images with the same content, the newer one, IMG-2, is reported.
        assertTrue(String.valueOf(wa), Json.str(wa).contains("IMG-2.jpg"));
    }
}
