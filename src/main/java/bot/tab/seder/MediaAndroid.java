/*
 * Runs the app's media tools on Android's MediaExtractor, MediaCodec and MediaMuxer, and sets a
 * wallet alarm through AlarmManager. cut copies the samples of the kept time ranges track by track
 * without re-encoding. slideshow and shrink both feed NV12 frames into the shared Encoder, which
 * starts the muxer once the codec reports its output format; for a slideshow it also copies the
 * song's audio at that moment. shrink decodes each frame and scales it down with scaleNv12 before
 * encoding. Progress goes into the caller's AtomicLong in permille, capped at 999, and the
 * caller's AtomicBoolean is polled to cancel.
 */
package bot.tab.seder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** The media tools on Android: video cut, slideshow video, video shrink and the Wallet alarm. */
final class MediaAndroid implements Tools.Media {
    static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    final Context ctx;

    /**
     * The application context is kept, so this object does not hold on to an activity.
     */
    MediaAndroid(Context c) { ctx = c.getApplicationContext(); }

    /** Sets the Wallet reminder alarm for epoch millisecond atMs; 0 clears it. */
    static void arm(Context ctx, long atMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // A fixed request code and an identical intent give the same PendingIntent every time, so
        // a new time replaces the earlier alarm and cancel finds it.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 2425,
                new Intent(ctx, WalletAlarm.class).setAction(WalletAlarm.ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (atMs <= 0) am.cancel(pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
    }

    @Override public void walletAlarm(long atMs) { arm(ctx, atMs); }

    @Override public long durationMs(File video) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(video.getPath());
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Returns -1 when the duration key is missing or anything fails; the retriever is
            // released either way.
            return d == null ? -1 : Long.parseLong(d);
        } catch (Exception e) {
            return -1;
        } finally {
            try { r.release(); } catch (Exception ignored) { }
        }
    }

    /** Copies the samples inside each kept range (microseconds), joined end to end. */
    @Override public void cut(File video, File out, List<long[]> keep, AtomicLong permille, AtomicBoolean cancel)
            throws Exception {
        MediaExtractor probe = new MediaExtractor();
        probe.setDataSource(video.getPath());
        int tracks = probe.getTrackCount();
        // One muxer track is added per source track, in the same order; to maps a source index to
        // its muxer index.
        MediaMuxer mx = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int[] to = new int[tracks];
        for (int t = 0; t < tracks; t++) to[t] = mx.addTrack(probe.getTrackFormat(t));
        probe.release();
        mx.start();
        long total = 0;
        // total is the summed length of all kept ranges; keeping {0, 2 s} and {5 s, 6 s} gives 3
        // 000 000 µs.
        for (long[] k : keep) total += k[1] - k[0];
        ByteBuffer buf = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            for (int t = 0; t < tracks; t++) {
                MediaExtractor ex = new MediaExtractor();
                ex.setDataSource(video.getPath());
                ex.selectTrack(t);
                long shift = 0;
                for (long[] k : keep) {
                    // Seeking to the previous sync sample makes each range start on a keyframe;
                    // samples that fall before k[0] get their time clamped to the range start.
                    ex.seekTo(k[0], MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    while (!cancel.get()) {
                        long at = ex.getSampleTime();
                        // A sample past the range end ends this range; reading also stops on
                        // cancel or at the end of the track.
                        if (at > k[1]) break;
                        buf.clear();
                        int n = ex.readSampleData(buf, 0);
                        if (n < 0) break;
                        // Output time is the kept length so far plus the offset into this range; a
                        // sample at 5.5 s in the second range above lands at 2 s + 0.5 s = 2.5 s.
                        info.set(0, n, shift + Math.max(0, at - k[0]), ex.getSampleFlags());
                        mx.writeSampleData(to[t], buf, info);
                        // Progress runs across all tracks in turn: with 2 tracks, track 1 at
                        // output time 1.5 s of 3 s gives (3 + 1.5) × 1000 / 6 = 750.
                        if (total > 0) permille.set(Math.min(999, (t * total + shift + Math.max(0, at - k[0])) * 1000 / (tracks * total)));
                        if (!ex.advance()) break;
                    }
                    // The shift grows by the full range length even when fewer samples were
                    // copied, so the next range keeps its place.
                    shift += k[1] - k[0];
                }
                ex.release();
            }
        } finally {
            mx.stop();
            mx.release();
        }
    }

    /** Encodes the frames as H.264 at the plan's size and rate, with the song's audio when one is given. */
    @Override public void slideshow(Slideshow.Plan plan, Slideshow.Frames frames, File mp4, File m4a,
                                    AtomicLong permille, AtomicBoolean cancel) throws Exception {
        MediaFormat f = MediaFormat.createVideoFormat(AVC, plan.w, plan.h);
        // Input is semi-planar YUV 4:2:0, with a bit rate of 6 Mbit/s and a keyframe every second.
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 6_000_000);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, plan.fps);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaMuxer mx = new MediaMuxer(mp4.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // An NV12 frame takes w × h × 3 / 2 bytes; 1280 × 720 gives 1 382 400.
        byte[] yuv = new byte[plan.w * plan.h * 3 / 2];
        int n = frames.count();
        // The song is cut at the plan's length, converted from ms to µs.
        Encoder enc = new Encoder(f, mx, m4a, plan.durationMs() * 1000);
        try {
            for (int i = 0; i < n && !cancel.get(); i++) {
                Slideshow.toYuv(frames.frame(i), plan.w, plan.h, yuv, true);
                // Frame i is stamped at i / fps seconds; at 30 fps, frame 45 is stamped 1 500 000
                // µs.
                enc.feed(yuv, yuv.length, i * 1_000_000L / plan.fps, false);
                permille.set(Math.min(999, i * 1000L / Math.max(1, n)));
            }
            // End of stream goes in as an empty buffer stamped just after the last frame, even
            // after a cancel, and drain waits for it to come out.
            enc.feed(yuv, 0, n * 1_000_000L / plan.fps, true);
        } finally {
            enc.close();
        }
    }

    /** A video encoder writing into a muxer; the muxer starts once the encoder tells its format. */
    static final class Encoder {
        final MediaCodec codec;
        final MediaMuxer mx;
        final File song;
        final long songUs;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        boolean started;

        Encoder(MediaFormat f, MediaMuxer mx, File song, long songUs) throws Exception {
            codec = MediaCodec.createEncoderByType(f.getString(MediaFormat.KEY_MIME));
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            this.mx = mx;
            this.song = song;
            this.songUs = songUs;
        }

        void feed(byte[] data, int len, long us, boolean end) {
            int in;
            while ((in = codec.dequeueInputBuffer(10_000)) < 0) drain(false);
            ByteBuffer b = codec.getInputBuffer(in);
            b.clear();
            b.put(data, 0, len);
            codec.queueInputBuffer(in, 0, len, us, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            // drain returns at once when nothing is ready, except at the end, where it waits for
            // the end-of-stream buffer.
            drain(end);
        }

        void drain(boolean toEnd) {
            while (true) {
                int out = codec.dequeueOutputBuffer(info, 10_000);
                // The format-change notice is what starts the muxer; start ignores repeated calls.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { start(codec.getOutputFormat()); continue; }
                if (out < 0) { if (toEnd) continue; return; }
                // A first output buffer that arrives without that notice still starts the muxer
                // from the current output format.
                if (!started) start(codec.getOutputFormat());
                // Codec config buffers and empty buffers are not written as samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                    mx.writeSampleData(track, codec.getOutputBuffer(out), info);
                boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                codec.releaseOutputBuffer(out, false);
                if (last) return;
            }
        }

        /** Adds the video track, and the song's audio track cut to the video's length. */
        void start(MediaFormat video) {
            // Runs once. A MediaMuxer takes no new tracks after it starts, so the video and audio
            // tracks are both added before mx.start.
            if (started) return;
            track = mx.addTrack(video);
            MediaExtractor ex = null;
            int audio = -1;
            try {
                if (song != null) {
                    ex = new MediaExtractor();
                    ex.setDataSource(song.getPath());
                    // Uses the first track whose MIME type starts with "audio/".
                    for (int t = 0; t < ex.getTrackCount() && audio < 0; t++)
                        if (ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                            ex.selectTrack(t);
                            audio = mx.addTrack(ex.getTrackFormat(t));
                        }
                }
                mx.start();
                started = true;
                // The whole song track, up to songUs, is written in one go right after start,
                // before any video sample.
                if (audio >= 0) copy(ex, mx, audio, songUs);
            } catch (Exception e) {
                // Any failure here, including one from the muxer, surfaces as this single error.
                throw new IllegalStateException("The song could not be read", e);
            } finally {
                if (ex != null) ex.release();
            }
        }

        void close() {
            try { codec.stop(); } catch (Exception ignored) { }
            codec.release();
            // MediaMuxer.stop is valid only after start, so it is skipped when no output ever
            // arrived.
            if (started) mx.stop();
            mx.release();
        }
    }

    /** Copies an extractor's selected track into the muxer up to untilUs. */
    static void copy(MediaExtractor ex, MediaMuxer mx, int track, long untilUs) {
        ByteBuffer buf = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            buf.clear();
            int n = ex.readSampleData(buf, 0);
            long at = ex.getSampleTime();
            // Ends at the last sample or at the first sample later than untilUs.
            if (n < 0 || at > untilUs) return;
            info.set(0, n, at, ex.getSampleFlags());
            mx.writeSampleData(track, buf, info);
            if (!ex.advance()) return;
        }
    }

    /** Re-encodes the video track at most `height` lines high; other tracks are copied as they are. */
    static void shrink(File in, File out, int height, AtomicLong permille, AtomicBoolean cancel) throws Exception {
        MediaExtractor probe = new MediaExtractor();
        probe.setDataSource(in.getPath());
        int video = -1, tracks = probe.getTrackCount();
        MediaFormat src = null;
        for (int t = 0; t < tracks && video < 0; t++)
            if (probe.getTrackFormat(t).getString(MediaFormat.KEY_MIME).startsWith("video/")) { video = t; src = probe.getTrackFormat(t); }
        probe.release();
        if (src == null) throw new Core.UserError("There is no picture in this video.");
        int w = src.getInteger(MediaFormat.KEY_WIDTH), h = src.getInteger(MediaFormat.KEY_HEIGHT);
        // Height is capped at the target and made even, and width keeps the aspect ratio and is
        // made even. 1920 × 1080 at 720 gives 1280 × 720; 1080 × 1920 at 720 gives 405, rounded
        // down to 404 × 720.
        int oh = Math.min(h, height) & ~1, ow = (int) ((long) w * oh / h) & ~1;
        long durUs = src.containsKey(MediaFormat.KEY_DURATION) ? src.getLong(MediaFormat.KEY_DURATION) : 0;
        MediaFormat f = MediaFormat.createVideoFormat(AVC, ow, oh);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        f.setInteger(MediaFormat.KEY_BIT_RATE, (int) (Extra.OUT_BPS - 128_000));
        // Falls back to 30 fps when the source does not state a rate.
        f.setInteger(MediaFormat.KEY_FRAME_RATE, src.containsKey(MediaFormat.KEY_FRAME_RATE) ? src.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        MediaMuxer mx = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(in.getPath());
        ex.selectTrack(video);
        MediaCodec dec = MediaCodec.createDecoderByType(src.getString(MediaFormat.KEY_MIME));
        // The decoder is asked for NV12 output so its frames match the layout scaleNv12 reads.
        src.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        dec.configure(src, null, null, 0);
        dec.start();
        Encoder enc = new Encoder(f, mx, null, 0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] frame = new byte[w * h * 3 / 2], small = new byte[ow * oh * 3 / 2];
        boolean inDone = false;
        try {
            while (!cancel.get()) {
                // Input and output share one loop: one sample goes in when a decoder buffer frees
                // up, then one output is polled with a 10 ms timeout.
                if (!inDone) {
                    int i = dec.dequeueInputBuffer(10_000);
                    if (i >= 0) {
                        ByteBuffer b = dec.getInputBuffer(i);
                        b.clear();
                        int n = ex.readSampleData(b, 0);
                        if (n < 0) { dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true; }
                        else { dec.queueInputBuffer(i, 0, n, ex.getSampleTime(), 0); inDone = !ex.advance(); }
                    }
                }
                int o = dec.dequeueOutputBuffer(info, 10_000);
                if (o < 0) continue;
                boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (info.size > 0) {
                    ByteBuffer b = dec.getOutputBuffer(o);
                    b.position(info.offset);
                    // At most frame.length bytes are taken, so a larger decoder buffer cannot
                    // overrun the array.
                    b.get(frame, 0, Math.min(frame.length, info.size));
                    scaleNv12(frame, w, h, small, ow, oh);
                    enc.feed(small, small.length, info.presentationTimeUs, false);
                    // Progress is the frame's timestamp against the source duration; with no known
                    // duration it is never updated.
                    if (durUs > 0) permille.set(Math.min(999, info.presentationTimeUs * 1000 / durUs));
                }
                dec.releaseOutputBuffer(o, false);
                if (last) break;
            }
            // End of stream is sent only when not cancelled, stamped with the last decoded frame's
            // time.
            if (!cancel.get()) enc.feed(small, 0, info.presentationTimeUs, true);
        } finally {
            ex.release();
            try { dec.stop(); } catch (Exception ignored) { }
            dec.release();
            enc.close();
        }
    }

    /** Nearest-sample scaling of a YUV 4:2:0 frame with interleaved chroma. */
    static void scaleNv12(byte[] in, int w, int h, byte[] out, int ow, int oh) {
        // Each output pixel takes the nearest source sample; with w 1920 and ow 1280, x 3 reads
        // source column 3 × 1920 / 1280 = 4.
        for (int y = 0; y < oh; y++) for (int x = 0; x < ow; x++) out[y * ow + x] = in[(y * h / oh) * w + x * w / ow];
        for (int y = 0; y < oh / 2; y++) for (int x = 0; x < ow / 2; x++) {
            // The chroma plane starts after the w × h luma bytes and holds U,V byte pairs at half
            // resolution. Output pair x reads source pair x × w / ow, so with the widths above, x
            // 1 reads the pair at byte 2 of its row.
            int s = w * h + (y * h / oh) * w + (x * w / ow) * 2, d = ow * oh + y * ow + x * 2;
            out[d] = in[s];
            out[d + 1] = in[s + 1];
        }
    }

    /** The length in milliseconds of a video that reads through to its end, or -1. */
    long videoCheck(File f) {
        try {
            MediaExtractor ex = new MediaExtractor();
            ex.setDataSource(f.getPath());
            boolean video = false;
            for (int t = 0; t < ex.getTrackCount(); t++)
                video |= ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME).startsWith("video/");
            ex.release();
            return video ? durationMs(f) : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
