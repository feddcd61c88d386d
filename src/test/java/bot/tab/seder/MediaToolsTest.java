/*
 * Covers the music library and player, collage and collage-pro uploads, thumbnails served through
 * the activity's request interceptor, the photo map and the recordings list. song builds a small
 * MP3 by hand, with an ID3 tag holding title and artist, so the library scan has real tags to
 * read; photos come from FileToolsTest.photo. Each test starts a fresh Phone on its own temporary
 * root, so counts such as the three photos in the collage test include only files the test wrote.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The ten-byte ID3 header sets only its last size byte, to the two frames' total length, so
     * this holds only while that total fits in one byte. After the tag come 76 blocks of 417
     * bytes, each starting with the same four bytes and otherwise zero.
     */
    static File song(File root, String rel, String title, String artist) throws Exception {
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] t = TagsTest.frame("TIT2", title), a = TagsTest.frame("TPE1", artist);
        mp3.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (t.length + a.length)});
        mp3.writeBytes(t);
        mp3.writeBytes(a);
        for (int i = 0; i < 76; i++) {
            byte[] f = new byte[417];
            f[0] = (byte) 0xff; f[1] = (byte) 0xfb; f[2] = (byte) 0x90; f[3] = 0x44;
            mp3.writeBytes(f);
        }
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), mp3.toByteArray());
        return f;
    }

    @Test public void musicLibraryLyricsLikesPlaylistsLookAndEq() throws Exception {
        File root = tmp.newFolder("phone");
        File one = song(root, "Music/one.mp3", "One", "Singer A");
        File two = song(root, "Music/two.mp3", "Two", "Singer B");
        // An .lrc file with two timestamped lines sits beside one.mp3, so lyrics for one report
        // source "lrc" and two timed entries.
        Files.write(new File(root, "Music/one.lrc").toPath(), "[00:01.00]first line\n[00:02.00]second".getBytes());
        Phone p = new Phone(root);
        assertEquals(2L, p.call("/api/m/scan").get("count"));
        Map<String, Object> lib = p.call("/api/m/lib");
        assertTrue(String.valueOf(lib), Json.str(lib).contains("Singer B"));
        Map<String, Object> ly = p.call("/api/m/lyrics", "path", one.getPath());
        assertEquals("lrc", ly.get("src"));
        assertEquals(2, ((List<?>) ly.get("timed")).size());
        // Liking two is expected to make it appear in stats.
        p.call("/api/m/like", "path", two.getPath(), "on", true);
        assertTrue(Json.str(p.call("/api/m/stats")).contains("two.mp3"));
        String id = String.valueOf(p.call("/api/m/pl/create", "name", "Shabbos").get("id"));
        p.call("/api/m/pl/add", "id", id, "paths", Arrays.asList(one.getPath(), two.getPath()));
        assertTrue(Json.str(p.call("/api/m/pl/list")).contains("two.mp3"));
        // A name made only of a space is refused.
        assertTrue(p.call("/api/m/pl/create", "name", " ").containsKey("error"));
        File lists = new File(p.activity.core.dataDir, "music/playlists.json");
        Files.write(lists.toPath(), "[{\"id\":".getBytes());   // a damaged file is not saved over
        // With the playlists file damaged, listing answers with an error.
        assertTrue(p.call("/api/m/pl/list").containsKey("error"));
        assertEquals("[{\"id\":", new String(Files.readAllBytes(lists.toPath())));
        p.call("/api/m/look/set", "theme", "dark");
        assertEquals("dark", p.call("/api/m/look/get").get("theme"));
        Map<String, Object> eq = p.call("/api/m/eq/get");
        // The equalizer is expected to expose ten band frequencies.
        assertEquals(10, ((List<?>) eq.get("freqs")).size());
        assertFalse(p.call("/api/m/eq/set", "on", true).containsKey("error"));
        assertEquals(1, ((List<?>) p.call("/api/m/storages").get("storages")).size());
    }

    @Test public void playerQueueControlsModesAndSleep() throws Exception {
        File root = tmp.newFolder("phone");
        File one = song(root, "Music/one.mp3", "One", "A"), two = song(root, "Music/two.mp3", "Two", "B");
        Phone p = new Phone(root);
        Map<String, Object> st = p.call("/api/m/play/start", "paths", Arrays.asList(one.getPath(), two.getPath()));
        assertTrue(String.valueOf(st), Json.str(st).contains("one.mp3"));
        p.call("/api/m/play/next");
        // Indexes come back as Long; after next, the queue points at the second song, index 1.
        assertEquals(1L, p.call("/api/m/play/queue").get("idx"));
        p.call("/api/m/play/prev");
        p.call("/api/m/play/pause");
        p.call("/api/m/play/repeat", "mode", 2);
        p.call("/api/m/play/shuffle", "on", true);
        p.call("/api/m/play/speed", "v", 1.5);
        Map<String, Object> s = p.call("/api/m/play/sleep", "min", 30);
        // The sleep response is expected to carry the speed of 1.5 set two calls earlier.
        assertTrue(String.valueOf(s), Json.str(s).contains("1.5"));
        p.call("/api/m/play/clear");
        // clear leaves no current song, shown as index -1.
        assertEquals(-1L, p.call("/api/m/play/queue").get("idx"));
        assertTrue(p.call("/api/m/play/start", "paths", List.of()).containsKey("error"));
    }

    @Test public void collageAndCollagePro() throws Exception {
        File root = tmp.newFolder("phone");
        File a = FileToolsTest.photo(root, "DCIM/a.jpg", 120, 80, 0x336699), b = FileToolsTest.photo(root, "DCIM/b.jpg", 80, 120, 0x993366);
        Phone p = new Phone(root);
        assertTrue(((Map<?, ?>) p.call("/api/t/collage/layouts").get("layouts")).containsKey("2"));
        Map<String, Object> saved = p.call("/api/t/collage/save", "photos", Arrays.asList(a.getPath(), b.getPath()), "long", 600);
        assertTrue(String.valueOf(saved), new File(String.valueOf(saved.get("path"))).isFile());

        assertEquals(30L, p.call("/api/cp/info").get("maxPhotos"));
        assertTrue(Json.str(p.call("/api/cp/albums")).contains("DCIM"));
        assertEquals(3L, p.call("/api/cp/photos", "album", "").get("total"));   // the two and the new collage
        String id = String.valueOf(p.call("/api/cp/begin", "ext", "jpg").get("id"));
        byte[] jpeg = Files.readAllBytes(a.toPath());
        // Chunk 0 carries the whole JPEG in base64, and end joins the chunks, so the file's length
        // must equal the original's byte count.
        p.call("/api/cp/chunk", "id", id, "i", 0, "data", Base64.getEncoder().encodeToString(jpeg));
        Map<String, Object> end = p.call("/api/cp/end", "id", id);
        assertTrue(String.valueOf(end), new File(String.valueOf(end.get("path"))).length() == jpeg.length);
        String id2 = String.valueOf(p.call("/api/cp/begin", "ext", "png").get("id"));
        // A cancelled upload id can't be ended afterwards.
        assertEquals(true, p.call("/api/cp/cancel", "id", id2).get("ok"));
        assertTrue(p.call("/api/cp/end", "id", id2).containsKey("error"));

        // The thumbnail is fetched by URL through intercept, with the path encoded into p and the
        // size in s.
        WebResourceResponse thumb = p.activity.intercept(Uri.parse("https://seder.local/thumb?s=64&p=" + Uri.encode(a.getPath())));
        java.awt.image.BufferedImage small = ImageIO.read(thumb.getData());
        // Sampling at a quarter of the width lands in a's left half, painted 0x336699, whose green
        // byte is 0x66; the delta of 8 allows for JPEG loss.
        assertEquals(0x66, small.getRGB(small.getWidth() / 4, small.getHeight() / 2) >> 8 & 0xff, 8);   // the photo's colour
        WebResourceResponse prev = p.activity.intercept(Uri.parse("https://seder.local/cp/img?s=64&p=" + Uri.encode(b.getPath())));
        // b is 80x120, taller than wide, and its preview at s=64 must be 64 high, so its longer
        // side is scaled to s.
        assertEquals(64, ImageIO.read(prev.getData()).getHeight());
    }

    @Test public void photoMapFindsPlacedPhotos() throws Exception {
        File root = tmp.newFolder("phone");
        File a = FileToolsTest.photo(root, "DCIM/a.jpg", 40, 30, 0x226644);
        FileToolsTest.photo(root, "DCIM/b.jpg", 40, 30, 0x224466);
        android.media.ExifInterface exif = new android.media.ExifInterface(a.getPath());
        // EXIF stores degrees, minutes and seconds as rationals: 31 + 46/60 + 36.12/3600 =
        // 31.7767, the value looked for among the map points.
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, "31/1,46/1,3612/100");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, "35/1,14/1,420/100");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        Phone p = new Phone(root);
        Map<String, Object> job = p.call("/api/t/map/scan");
        for (int i = 0; i < 400 && "running".equals(job.get("state")); i++) { Thread.sleep(50); job = p.call("/api/t/job", "job", job.get("job")); }
        // Only a has GPS tags, so withPlace is 1; the scan is polled up to 400 times, 50 ms apart.
        assertEquals(String.valueOf(job), 1L, ((Map<?, ?>) job.get("result")).get("withPlace"));
        assertTrue(Json.str(p.call("/api/t/map/points")).contains("31.7767"));
    }

    @Test public void recordingsListRenameShareTrash() throws Exception {
        File root = tmp.newFolder("phone");
        File memo = Phone.file(root, "Recordings/memo.m4a", "audio bytes");
        Phone.file(root, "Music/song.mp3", "not a recording");
        Phone p = new Phone(root);
        Map<String, Object> list = p.call("/api/t/rec/list");
        // Only the file under Recordings is listed, not song.mp3 under Music.
        assertEquals(String.valueOf(list), 1, ((List<?>) list.get("items")).size());
        // Rename takes a bare name and keeps the .m4a extension.
        Map<String, Object> ren = p.call("/api/t/rec/rename", "path", memo.getPath(), "name", "Meeting");
        assertTrue(String.valueOf(ren), new File(root, "Recordings/Meeting.m4a").isFile());
        assertEquals(1L, p.call("/api/t/rec/share", "paths", Arrays.asList(root + "/Recordings/Meeting.m4a")).get("count"));
        // Trashing a file outside Recordings is refused.
        assertTrue(p.call("/api/t/rec/trash", "paths", Arrays.asList(root + "/Music/song.mp3")).containsKey("error"));
        p.call("/api/t/rec/trash", "paths", Arrays.asList(root + "/Recordings/Meeting.m4a"));
        assertFalse(new File(root, "Recordings/Meeting.m4a").exists());
    }
}
