/*
 * Tests video cutting, photo slideshows, video shrinking and wallet expiry alarms, with
 * Robolectric shadows answering for the device's media. video registers a file with the shadow
 * extractor and metadata retriever, and codecs adds a pass-through H.264 encoder and decoder. job
 * polls the tool job route until its state leaves "running". The shadow registrations are keyed by
 * path, so the shrink test also registers the work file the tool is expected to write.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The device's part: a video file its extractor can read, of the given length. */
    static File video(File root, String rel, long ms) throws Exception {
        File f = Phone.file(root, rel, "video");
        MediaFormat vf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        // KEY_DURATION is in microseconds, so 4000 ms becomes 4,000,000.
        vf.setLong(MediaFormat.KEY_DURATION, ms * 1000);
        // 64 KiB of identical sample bytes give the extractor a track to read.
        byte[] samples = new byte[64 * 1024];
        Arrays.fill(samples, (byte) 7);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), vf, samples);
        // The retriever gives the length in milliseconds as a string, which cut/info reads back as
        // 4000.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        return f;
    }

    static Map<String, Object> job(Phone p, Map<String, Object> started) throws Exception {
        // Up to 300 polls 100 ms apart, about 30 seconds, before failing with an AssertionError.
        for (int i = 0; i < 300; i++) {
            Map<String, Object> s = p.call("/api/t/job", "job", started.get("job"));
            if (!"running".equals(s.get("state"))) return s;
            Thread.sleep(100);
        }
        throw new AssertionError("never ended");
    }

    @Test public void cutsAVideo() throws Exception {
        File root = tmp.newFolder("phone");
        File v = video(root, "DCIM/clip.mp4", 4000);
        Phone p = new Phone(root);
        assertEquals(4000L, p.call("/api/t/cut/info", "path", v.getPath()).get("durationMs"));
        // Keeps 0–1000 and 2000–4000 of a 4000 ms clip, so the 1000 ms between them is removed.
        Map<String, Object> done = job(p, p.call("/api/t/cut/save", "path", v.getPath(),
                "ranges", Arrays.asList(Arrays.asList(0, 1000), Arrays.asList(2000, 4000))));
        assertEquals(String.valueOf(done), "done", done.get("state"));
        Map<?, ?> out = (Map<?, ?>) ((java.util.List<?>) ((Map<?, ?>) done.get("result")).get("files")).get(0);
        // The output name is the base name with " (cut)" added, keeping .mp4.
        assertTrue(String.valueOf(out.get("name")).equals("clip (cut).mp4"));
        assertTrue(new File((String) out.get("path")).length() > 0);
        // A single range covering the whole 4000 ms removes nothing, and the save is refused.
        assertTrue(String.valueOf(p.call("/api/t/cut/save", "path", v.getPath(),
                "ranges", Arrays.asList(Arrays.asList(0, 4000))).get("error")).contains("Nothing was cut"));
    }

    /** The device's part: an H.264 codec that passes each buffer through. */
    static void codecs() {
        // Both buffer sizes are 2 << 20, or 2 MiB, and the lambda copies each input buffer to the
        // output unchanged.
        ShadowMediaCodec.CodecConfig pass = new ShadowMediaCodec.CodecConfig(2 << 20, 2 << 20, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, pass);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, pass);
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        // The encoder is listed for 1920x1080 AVC with the YUV420 semi-planar colour format, so a
        // codec lookup for an AVC encoder finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("pass.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
    }

    @Test public void makesASlideshowFromPhotos() throws Exception {
        File root = tmp.newFolder("phone");
        File a = FileToolsTest.photo(root, "DCIM/a.jpg", 320, 240, 0x884422);
        File b = FileToolsTest.photo(root, "DCIM/b.jpg", 320, 240, 0x224488);
        codecs();
        Phone p = new Phone(root);
        // Two photos shown 1 second each with no transition give 2000 ms, the length checked
        // below.
        Map<String, Object> done = job(p, p.call("/api/t/show/start", "photos", Arrays.asList(a.getPath(), b.getPath()),
                "sec", 1, "transition", "none", "size", "square", "title", "Trip"));
        assertEquals(String.valueOf(done), "done", done.get("state"));
        // The slideshow is expected under Movies/Seder Slideshows, named by its title.
        File out = new File(root, "Movies/Seder Slideshows/Trip.mp4");
        assertTrue(out.isFile() && out.length() > 0);
        assertEquals(2000L, ((Map<?, ?>) done.get("result")).get("durationMs"));
    }

    @Test public void shrinksAVideo() throws Exception {
        File root = tmp.newFolder("phone");
        File v = video(root, "Movies/big.mp4", 3000);
        // The original is grown to 4 MiB of zeros after its track was registered; the shadows are
        // keyed by path, so they still answer for it.
        java.nio.file.Files.write(v.toPath(), new byte[4 << 20]);
        codecs();
        Phone p = new Phone(root);
        // The tool is expected to write its work file at shrink/s0.mp4 in the files folder, and
        // the 3000 ms, 320x240 track registered there lets the result be read back.
        File work = new File(p.activity.getFilesDir(), "shrink/s0.mp4");
        ShadowMediaMetadataRetriever.addMetadata(work.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(work.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[1]);
        // Shrink is started through raw with a JSON body, then polled through /api/x/status until
        // finished is true, up to 300 times.
        p.raw("/api/x/start", Json.str(Json.obj("tool", "shrink", "paths", Arrays.asList(v.getPath()))));
        Map<String, Object> s = null;
        for (int i = 0; i < 300 && (s == null || !Boolean.TRUE.equals(s.get("finished"))); i++) {
            Thread.sleep(100);
            s = p.call("/api/x/status");
        }
        Map<?, ?> r = (Map<?, ?>) s.get("result");
        assertEquals(String.valueOf(s), 1, ((java.util.List<?>) r.get("done")).size());
        // The shrunk file gets " (small)" added to its name, and the original is removed.
        assertTrue(new File(root, "Movies/big (small).mp4").isFile());
        assertTrue(!v.exists());
    }

    @Test public void walletArmsAnAlarmForTheNextDueDocument() throws Exception {
        File root = tmp.newFolder("phone");
        File scan = FileToolsTest.photo(root, "DCIM/license.jpg", 64, 48, 0x112233);
        Phone p = new Phone(root);
        // 40 days ahead, at 86,400,000 ms per day.
        long in40 = System.currentTimeMillis() + 40L * 86_400_000;
        String expires = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(in40));
        p.call("/api/t/wallet/add", "path", scan.getPath(), "title", "License", "expires", expires);
        AlarmManager am = (AlarmManager) p.activity.getSystemService(Context.ALARM_SERVICE);
        // The armed alarm must equal what Wallet.nextAt computes from the saved documents, and
        // must fall after now but before the expiry.
        long at = Shadows.shadowOf(am).getNextScheduledAlarm().triggerAtTime;
        assertEquals(Wallet.nextAt(p.activity.getFilesDir(), System.currentTimeMillis()), at);
        assertTrue(at > System.currentTimeMillis() && at < in40);
        MediaAndroid.arm(p.activity, 0);   // a restart clears the alarms, and the boot sets it again
        p.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receiver run before the alarm is read again.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(at, Shadows.shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        Map<?, ?> doc = (Map<?, ?>) ((java.util.List<?>) p.call("/api/t/wallet/list").get("docs")).get(0);
        assertEquals("License", doc.get("title"));
        assertEquals(true, p.call("/api/t/wallet/share", "id", doc.get("id")).get("ok"));
        // A day that doesn't exist in February is refused.
        assertTrue(p.call("/api/t/wallet/add", "path", scan.getPath(), "title", "Bad", "expires", "2026-02-30").containsKey("error"));
        File docs = Wallet.db(p.activity.getFilesDir());
        java.nio.file.Files.write(docs.toPath(), "{\"docs\":[".getBytes());   // a damaged file is not saved over
        // Adding to the truncated file answers with an error instead of starting a fresh list.
        assertTrue(p.call("/api/t/wallet/add", "path", scan.getPath(), "title", "ID", "expires", expires).containsKey("error"));
        assertEquals("{\"docs\":[", new String(java.nio.file.Files.readAllBytes(docs.toPath())));
    }
}
