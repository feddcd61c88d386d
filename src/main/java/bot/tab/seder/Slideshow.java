package bot.tab.seder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Slideshow maker — turns a chosen set of photos into an MP4 video, optionally with a song.
 *  The encoding is platform work delegated to {@link Tools.Media}; this file validates the
 *  plan and composites the frames.
 *
 *  Each frame is composited from at most two cover-cropped photo renders, with a slow
 *  Ken-Burns zoom/pan under fade and zoom, and a fade, slide or zoom hand-off between photos. */
final class Slideshow {

    /** Ken-Burns over-render: the cropped photo is this much larger than the frame, so the
     *  drift and the gain have real pixel material to slide over without running off the slab. */
    static final double MARGIN = 1.12;
    /** Accepted transitions, the first is the default. */
    static final String[] TRANSITIONS = { "fade", "slide", "zoom", "none" };

    /** One normalized plan, folded from the request's fields. */
    static final class Plan {
        final List<File> photos;
        final int w, h, fps;
        final double sec;
        final String transition;
        final double trans;
        Plan(List<File> photos, int w, int h, int fps, double sec, String transition) {
            this.photos = photos; this.w = w; this.h = h; this.fps = fps;
            this.sec = sec; this.transition = transition;
            // The transition is 35% of the hold, at most one second. A 2 s hold gives 0.7 s and a
            // 3 s hold gives 1 s. "none" gives 0, which turns off the hand-off in frame().
            this.trans = "none".equals(transition) ? 0 : Math.min(1, sec * 0.35);
        }
        /**
         * For example, 5 photos at 3 s and 30 fps give 450 frames and 15000 ms.
         */
        int frames() { return (int) Math.round(photos.size() * sec * fps); }
        long durationMs() { return Math.round(photos.size() * sec * 1000.0); }
    }

    /** BT.601 limited-range RGB→YUV 4:2:0. {@code interleaved} picks the chroma layout
     *  (true: one U,V-interleaved plane; false: a U plane followed by a V plane). */
    static void toYuv(int[] pix, int w, int h, byte[] nv, boolean interleaved) {
        // w and h must be even, and nv must hold at least w*h*3/2 bytes. Y fills the first w*h
        // bytes and chroma starts right after it. In the planar layout V starts a quarter-plane
        // later. For 1280x720 that is U at 921600, V at 1152000 and 1382400 bytes in total.
        int yp = 0, uvp = w * h, vp = w * h + w * h / 4;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++, yp++) {
                int px = pix[yp];
                int r = (px >> 16) & 255, g = (px >> 8) & 255, b = px & 255;
                int Y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv[yp] = (byte) (Y < 0 ? 0 : (Y > 255 ? 255 : Y));
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int U = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int V = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    U = U < 0 ? 0 : (U > 255 ? 255 : U); V = V < 0 ? 0 : (V > 255 ? 255 : V);
                    if (interleaved) { nv[uvp++] = (byte) U; nv[uvp++] = (byte) V; }
                    else { nv[uvp++] = (byte) U; nv[vp++] = (byte) V; }
                }
            }
        }
    }

    /** Target frame size: 1280x720 by default, 720x1280 for portrait, 1080x1080 for square. */
    static int[] size(String orientation) {
        // Null or any unknown orientation falls back to landscape.
        switch (orientation == null ? "" : orientation) {
            case "portrait": return new int[] { 720, 1280 };
            case "square": return new int[] { 1080, 1080 };
            default: return new int[] { 1280, 720 };
        }
    }

    /** Validate a request into a {@link Plan} (throws {@link Core.UserError} with the
     *  composer's copy). */
    static Plan plan(Core c, Map<String, Object> a) {
        List<File> photos = new ArrayList<>();
        for (String p : Core.strList(a.get("photos"))) {
            File f = Tools.readable(c, p);
            if (!Core.kindOf(f.getName()).equals("Pictures"))
                throw new Core.UserError(f.getName() + " is not a photo");
            photos.add(f);
        }
        if (photos.size() < 2) throw new Core.UserError("Pick at least 2 photos");
        if (photos.size() > 200) throw new Core.UserError("Up to 200 photos in one slideshow");
        // Hold time per photo is clamped to 1..10 seconds, default 3.
        double sec = Math.max(1, Math.min(10, Tools.d(a, "sec", 3)));
        String transition = Json.s(a, "transition", "fade");
        // An unknown transition name becomes "fade" instead of failing.
        if (!Arrays.asList(TRANSITIONS).contains(transition)) transition = "fade";
        int[] wh = size(Json.s(a, "size", "landscape"));
        // Frame rate is fixed at 30.
        return new Plan(photos, wh[0], wh[1], 30, sec, transition);
    }

    /** Route a request — the slideshow work under the shared jobs contract. */
    static Object route(Core c, String action, Map<String, Object> a) throws Exception {
        switch (action) {
            case "start": {
                final Plan p = plan(c, a);
                // An empty song field means the video has no audio.
                File songF = Json.s(a, "song", "").isEmpty() ? null : Tools.readable(c, Json.s(a, "song", ""));
                if (songF != null && !Core.kindOf(songF.getName()).equals("Music"))
                    throw new Core.UserError(songF.getName() + " is not a song");
                final Tools.Media md = Tools.MEDIA;
                // Checked before the job starts, so the user sees this message at once rather than
                // a failed job.
                if (md == null) throw new Core.UserError("Making slideshow videos works in the Seder app on your tablet.");
                final String title = Json.s(a, "title", "").trim();
                return Tools.start("show", new Tools.Work() { public Map<String, Object> run(Tools.Job job) throws Exception {
                    File out = Tools.fresh(new File(c.root, "Movies/Seder Slideshows"),
                            title.isEmpty() ? "Slideshow " + Tools.stamp(System.currentTimeMillis()) : title, "mp4");
                    job.label = out.getName();
                    try {
                        md.slideshow(p, new Render(c, p), out, songF, job.pm, job.cancel);
                    } catch (Exception e) {
                        // A failed encode leaves no partial file behind.
                        if (out.isFile()) out.delete();
                        throw e;
                    }
                    // A cancelled job also removes its output and reports no result.
                    if (job.cancel.get()) { if (out.isFile()) out.delete(); return null; }
                    Tools.saved(c, out);
                    return Json.obj("path", out.getPath(), "name", out.getName(),
                            "size", out.length(), "durationMs", p.durationMs());
                }});
            }
            default: throw new Core.UserError("Unknown request " + action);
        }
    }

    /** Per-frame compositor handed to {@link Tools.Media#slideshow}. Frames are whole
     *  ARGB buffers. */
    static final class Render implements Frames {
        final Core c;
        final Plan p;
        final int W, H, PW, PH;
        final int[] out;
        /** Decoded, over-rendered photos — only the two most recently used are kept, so a
         *  long slideshow never holds the whole album in memory. */
        final LinkedHashMap<Integer, int[]> cache =
                new LinkedHashMap<Integer, int[]>(4, 0.75f, true) {
            // With access order on, evicting past two entries keeps only the current and next
            // photo.
            @Override protected boolean removeEldestEntry(Map.Entry<Integer, int[]> e) { return size() > 2; }
        };

        Render(Core c, Plan p) {
            this.c = c; this.p = p;
            this.W = p.w; this.H = p.h;
            // For example, 1280x720 gives a 1434x806 over-render.
            this.PW = (int) Math.round(p.w * MARGIN); this.PH = (int) Math.round(p.h * MARGIN);
            this.out = new int[p.w * p.h];
        }

        @Override public int count() { return p.frames(); }

        int[] photo(int index) throws Exception {
            int[] px = cache.get(index);
            if (px == null) {
                px = prepare(c, p.photos.get(index), PW, PH);
                cache.put(index, px);
            }
            return px;
        }

        @Override public int[] frame(int fi) throws Exception {
            double t = fi / (double) p.fps;
            int last = p.photos.size() - 1;
            // Rounding in frames() can put the final frame past the last hold, and the min keeps
            // it on the last photo.
            int i = Math.min(last, (int) Math.floor(t / p.sec));
            double local = t - i * p.sec;
            // The current photo fills the frame; near the end of its hold the next one comes in.
            place(photo(i), local, i, out, 0, 1);
            // The hand-off runs in the last trans seconds of every hold except the last photo's.
            if (p.trans > 0 && i < last && local > p.sec - p.trans) {
                // k runs 0 to 1 across that window. After smoothstep, 0.25 becomes about 0.16 and
                // 0.5 stays 0.5.
                double k = (local - (p.sec - p.trans)) / p.trans;
                k = k * k * (3 - 2 * k); // smoothstep
                // The next photo is drawn at localT 0, the pose it has when its own hold begins,
                // so nothing jumps when the transition ends.
                int[] next = photo(i + 1);
                int[] holdN = photo(i);
                if ("slide".equals(p.transition)) {
                    // off runs from W down to 0. The current photo leaves to the left while the
                    // next enters from the right. At k = 0.5 on a 1280-wide frame, each covers 640
                    // px.
                    int off = (int) Math.round((1 - k) * W);
                    place(holdN, local, i, out, -(W - off), 1);
                    place(next, 0, i + 1, out, off, 1);
                } else {
                    // Blend the incoming photo over the current one at alpha k.
                    place(next, 0, i + 1, out, 0, k);
                }
            }
            // The same buffer is returned on every call, so the caller must use it before asking
            // for the next frame.
            return out;
        }

        /** Draw {@code src} — the over-rendered photo — into {@code dst} at x-offset
         *  {@code dx}, blended at {@code alpha}.
         *  @param localT seconds since this photo's hold began. */
        void place(int[] src, double localT, int cur, int[] dst, int dx, double alpha) {
            // Under fade and zoom each photo slowly zooms by up to 10% (in on even photos,
            // out on odd ones) and every third photo also pans sideways; otherwise it stays centred.
            double gain = 1;
            double u = 0.5;
            if ("zoom".equals(p.transition) || "fade".equals(p.transition)) {
                double prog = Math.min(1, localT / p.sec);
                // Even photos zoom in from 1.0 to 1.1, and odd photos zoom out from 1.1 to 1.0.
                gain = 1 + (((cur & 1) == 0) ? prog : (1 - prog)) * 0.1;
                // On panning photos u moves from 0.35 to 0.65 over the hold.
                if (cur % 3 == 1) u = prog * 0.3 + 0.35;
            }
            // Source step = the crop width/height, downscaled to the frame, in 16.16 fixed point.
            int stepX = (int) Math.round((double) PW / MARGIN / gain / W * 65536);
            int stepY = (int) Math.round((double) PH / MARGIN / gain / H * 65536);
            // Pan offset of the crop window, in 16.16 fixed point.
            int panX = (int) ((PW - PW / MARGIN / gain) * u * 65536);
            int panY = (int) ((PH - PH / MARGIN / gain) * 0.5 * 65536);
            // alpha 0..1 becomes 0..256. At 256 pixels are copied outright, and at 0 dst is left
            // unchanged.
            int a = (int) Math.round(alpha * 256);
            for (int y = 0; y < H; y++) {
                // The min clamps stop fixed-point rounding from reading past the last row or
                // column.
                int sy = Math.min(PH - 1, (panY + y * stepY) >> 16) * PW;
                int oy = y * W;
                // Only destination columns covered by the shifted photo are written, and x - dx is
                // the column within the photo.
                for (int x = Math.max(0, dx), xe = Math.min(W, W + dx); x < xe; x++) {
                    int sx = Math.min(PW - 1, (panX + (x - dx) * stepX) >> 16);
                    int px = src[sy + sx];
                    if (a >= 256) dst[oy + x] = px;
                    else {
                        int d = dst[oy + x];
                        int ia = 256 - a;
                        // The blended result is always fully opaque.
                        dst[oy + x] = 0xff000000
                                | (((((d >> 16) & 255) * ia + ((px >> 16) & 255) * a) >> 8) << 16)
                                | (((((d >> 8) & 255) * ia + ((px >> 8) & 255) * a) >> 8) << 8)
                                | (((d & 255) * ia + (px & 255) * a) >> 8);
                    }
                }
            }
        }
    }

    /** What the platform half drives — a pull-shaped frame supplier. */
    interface Frames {
        int count();
        /** The {@code w*h} ARGB pixels of output frame {@code i} (presentation time is
         *  {@code i / fps}). Returns a buffer the picture owns until the NEXT call —
         *  the render reuses one {@code out[]} across the whole transition. */
        int[] frame(int i) throws Exception;
    }

    /** Cover-crop {@code f} into a {@code w*h} ARGB buffer, decoded at 5/4 of the longer side. */
    static int[] prepare(Core c, File f, int w, int h) throws Exception {
        // For example, a 1434x806 slab asks for a 1792 px decode.
        Editor.Img img = Editor.decode(c, f, Math.max(w, h) * 5 / 4);
        int[] out = new int[w * h];
        Collage.cover(out, w, h, new int[] { 0, 0, w, h }, img, 0.5, 0.5, 1.0, 0);
        return out;
    }
}
