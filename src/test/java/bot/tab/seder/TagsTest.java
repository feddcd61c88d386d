/*
 * Robolectric tests of the music tags: an MP3 is built byte by byte, with ID3v2.4 text frames and
 * a second of audio, then read, saved and read again through Phone; a second test checks the Tags
 * helpers directly.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A frame is the four-letter id, a 4-byte size, 2 flag bytes and an encoding byte 0
     * (ISO-8859-1), then the text; the size counts that encoding byte, hence t.length + 1.
     */
    static byte[] frame(String id, String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        o.writeBytes(new byte[]{0, 0, 0, (byte) (t.length + 1), 0, 0, 0});
        o.writeBytes(t);
        return o.toByteArray();
    }

    @Test public void readsAndSavesMp3Tags() throws Exception {
        File root = tmp.newFolder("phone");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(frame("TIT2", "Old song"));
        body.writeBytes(frame("TPE1", "Singer"));
        body.writeBytes(frame("TRCK", "3/12"));
        body.writeBytes(frame("USLT", "eng\0Sing along"));
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // Header: version 4.0, no flags, and a size whose last byte alone holds the body length,
        // which fits while under 128; the four frames come to 19 + 17 + 15 + 25 = 76 bytes.
        mp3.writeBytes(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) body.size()});
        body.writeTo(mp3);
        // one second of 128 kbps MPEG-1 layer III frames (44.1 kHz)
        for (int i = 0; i < 38; i++) {
            // 38 frames of 1152 samples each at 44,100 Hz last about 0.993 s, within the 0.05 s
            // the duration check allows.
            byte[] f = new byte[417];
            f[0] = (byte) 0xff; f[1] = (byte) 0xfb; f[2] = (byte) 0x90; f[3] = 0x44;
            mp3.writeBytes(f);
        }
        File song = new File(root, "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), mp3.toByteArray());
        Phone p = new Phone(root);

        Map<String, Object> t = p.call("/api/m/tags/get", "path", song.getPath());
        assertEquals("Old song", t.get("title"));
        assertEquals("Singer", t.get("artist"));
        // TRCK holds 3/12, and only the number before the slash comes back as the track.
        assertEquals("3", t.get("track"));
        assertEquals(true, t.get("editable"));
        assertEquals(1.0, ((Number) t.get("dur")).doubleValue() / 1000, 0.05);

        assertEquals(true, p.call("/api/m/tags/save", "path", song.getPath(), "title", "New song",
                "artist", "Another", "album", "Album", "track", "4", "year", "2020").get("ok"));
        t = p.call("/api/m/tags/get", "path", song.getPath());
        assertEquals("New song", t.get("title"));
        assertEquals("Album", t.get("album"));
        assertEquals("2020", t.get("year"));
        assertEquals("4", t.get("track"));
        assertEquals("Sing along", p.call("/api/m/lyrics", "path", song.getPath()).get("plain"));   // other frames stay
    }

    @Test public void lrcAndNumRules() {
        // Stamps turn into milliseconds (00:00.20 is 200) and entries come back sorted by time;
        // the second line gives one entry per stamp and the unstamped line none, so 3 in all.
        List<?> l = Tags.lrc("[00:01.50]one\n[00:00.20][00:03.00]two\nplain");
        assertEquals(3, l.size());
        assertEquals(200L, ((Map<?, ?>) l.get(0)).get("t"));
        assertEquals("one", ((Map<?, ?>) l.get(1)).get("text"));
        assertEquals(0, Tags.lrc("no times here").size());
        assertEquals(0, Tags.num(""));
    }
}
