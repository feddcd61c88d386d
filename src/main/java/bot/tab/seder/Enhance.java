package bot.tab.seder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Photo enhancer: per-channel denoise, a global tone curve, an optional
 * Catmull-Rom 2× upscale and an unsharp mask. Previews work on a cached,
 * downscaled decode; saves run the same stages on the full-size photo.
 */
final class Enhance {

    /** Preview size (long edge). */
    static final int PREVIEW = 1080;
    /** Largest long edge for which 2× upscaling is allowed. */
    static final int MAX2X = 2048;

    /** Last decoded PREVIEW-sized photo, keyed by path, so repeated previews
     *  do not re-decode the whole photo. */
    static Editor.Img cImg;
    static String cPath;
    static int[] cSize;                 // real w,h for capability gating

    /**
     * Only one full-size save may run at a time, across all callers.
     */
    static final AtomicBoolean SAVING = new AtomicBoolean();

    private Enhance() { }

    static Object route(Core core, String path, Map<String, Object> body) throws Exception {
        switch (path) {
            case "/api/v33/enhance/open":
                return open(core, Json.s(body, "path", ""));
            case "/api/v33/enhance/preview":
                return preview(core, Json.s(body, "path", ""), Opt.of(body));
            case "/api/v33/enhance/save":
                return save(core, Json.s(body, "path", ""), Opt.of(body));
            default:
                throw new Core.UserError("Unknown: " + path);
        }
    }

    /** knobs: each stage on/off + a strength scale k (1.0 normal, 0.6 light, 1.5 strong). */
    static final class Opt {
        boolean sharp = true, denoise = true, light = true, x2 = false;
        double k = 1.0;
        /**
         * Options may sit under "opts" or directly in the body. An unrecognised strength falls
         * back to 1.0.
         */
        static Opt of(Map<String, Object> body) {
            Opt o = new Opt();
            Map<String, Object> q = body.get("opts") instanceof Map
                    ? Tier.cast(body.get("opts")) : body;
            o.sharp = Json.b(q, "sharp", true);
            o.denoise = Json.b(q, "denoise", true);
            o.light = Json.b(q, "light", true);
            o.x2 = Json.b(q, "x2", false);
            String s = Json.s(q, "strength", "normal");
            o.k = s.equals("light") ? 0.6 : s.equals("strong") ? 1.5 : 1.0;
            return o;
        }
        boolean any() { return sharp || denoise || light || x2; }
    }

    /** Decode the preview copy once; reuse while the same photo is open. */
    synchronized static Editor.Img prev(Core core, File f) throws Exception {
        // The cache is reused only for the same path. open clears it first, so reopening a file
        // always decodes it again.
        if (f.getPath().equals(cPath) && cImg != null) return cImg;
        cImg = Editor.decode(core, f, PREVIEW);
        cPath = f.getPath();
        // cSize is the file's real size, not the preview's, so can2x reflects what save will
        // decode.
        cSize = realSize(core, f);
        return cImg;
    }

    /**
     * Tries the JPEG header size first, then a decode that fills d. Returns {0,0} when both fail,
     * which open reports as can2x false.
     */
    static int[] realSize(Core core, File f) {
        try {
            String ext = Core.extOf(f.getName());
            if (ext.equals("jpg") || ext.equals("jpeg")) {
                int[] dim = CollagePro.jpegSize(f);
                if (dim != null && dim[0] > 0) return dim;
            }
        } catch (Throwable ignored) { }
        try {
            int[] d = new int[2];
            FileMgr.nat(core).decodeArgb(f, 100000, d);
            return d;
        } catch (Throwable t) { return new int[]{0, 0}; }
    }

    static String jpg(Core core, Editor.Img i) throws Exception {
        // Previews encode at quality 88; saves use 92.
        byte[] b = FileMgr.nat(core).encodeJpeg(i.px, i.w, i.h, 88);
        return "data:image/jpeg;base64," + Editor.b64(b);
    }

    /** Opening a photo = preview. Always returns before/after data URLs. */
    static Object open(Core core, String path) throws Exception {
        File f = FileMgr.inside(core, path);
        Editor.checkPhoto(core, f);
        // Uses the same monitor as prev, so a concurrent prev never sees a half-cleared cache.
        synchronized (Enhance.class) { cPath = null; cImg = null; }   // fresh file
        // Compute the enhanced preview from the same photo with default opts.
        Editor.Img before; int[] size;
        // The size is read under the same lock, so another photo's open cannot swap it in between.
        synchronized (Enhance.class) { before = prev(core, f); size = cSize; }
        // The stages work in place, so the cached preview is copied first. Otherwise later
        // previews would stack edits onto it.
        Editor.Img after = run(copy(before), new Opt(), 1.0);
        int hi = Math.max(size[0], size[1]);
        return Json.obj("path", f.getPath(), "name", f.getName(),
                "w", size[0], "h", size[1], "can2x", hi > 0 && hi <= MAX2X,
                "before", jpg(core, before), "after", jpg(core, after),
                "pw", before.w, "ph", before.h);
    }

    /** One live preview pass at the chosen opts (no save). */
    static Object preview(Core core, String path, Opt o) throws Exception {
        File f = FileMgr.inside(core, path);
        Editor.checkPhoto(core, f);
        // Copied for the same reason as in open: the cached decode must stay unedited.
        Editor.Img img = run(copy(prev(core, f)), o, 1.0);
        return Json.obj("after", jpg(core, img));
    }

    /** Save full-res with the current opts, reporting the dims of what was actually
     *  saved (2× is dropped + flagged if the photo is larger than MAX2X). */
    static Object save(Core core, String path, Opt o) throws Exception {
        File f = FileMgr.inside(core, path);
        Editor.checkPhoto(core, f);
        // Rejected before the SAVING flag is taken, so this error never blocks the next save.
        if (!o.any()) throw new Core.UserError("Turn on at least one fix first");
        if (!SAVING.compareAndSet(false, true))
            throw new Core.UserError("Still saving the last photo…");
        try {
            Editor.Img img = Editor.decode(core, f, Editor.fullSide());
            Opt e = o;
            if (o.x2 && Math.max(img.w, img.h) > MAX2X) { e = o; e.x2 = false; }  // 2× cap guard, keep sharp etc
            // stage detail scales with export size relative to PREVIEW so save ≈ compare.
            double scale = Math.max(1.0, Math.max(img.w, img.h) / (double) PREVIEW);
            img = run(img, e, scale);
            byte[] jpg = FileMgr.nat(core).encodeJpeg(img.px, img.w, img.h, 92);
            int sw = img.w, sh = img.h;
            Map<String, Object> out = Tier.cast(Editor.store(core, f, jpg, false, "enhanced", 0, 0));
            out.put("w", sw); out.put("h", sh); out.put("x2", e.x2);
            return out;
        } finally {
            SAVING.set(false);
        }
    }

    static Editor.Img copy(Editor.Img src) {
        return new Editor.Img(src.px.clone(), src.w, src.h);
    }

    // ---------- the four local op stages ----------

    static Editor.Img run(Editor.Img a, Opt o, double scale) {
        // Denoise and tone run at source size. Sharpening runs last, after any upscale, with its
        // scale doubled to match the doubled pixels.
        if (o.denoise) denoise(a, o.k, scale);
        if (o.light) light(a, o.k);
        if (o.x2) a = up2(a);
        if (o.sharp) sharpen(a, o.k, scale * (o.x2 ? 2 : 1));
        return a;
    }

    /** Pull one 8-bit channel (selected by {@code shift}) out of the packed pixels. */
    static byte[] chan(int[] px, int shift) {
        byte[] ch = new byte[px.length];
        // The byte cast keeps the low 8 bits. Shift 0, 8 and 16 select blue, green and red; alpha
        // is never extracted.
        for (int i = 0; i < px.length; i++) ch[i] = (byte) (px[i] >> shift);
        return ch;
    }

    /** Separable box blur (sliding sum), edge-clamped, O(n) for any radius.
     *  Every pixel clamps at the borders, so there are no seams.
     *  dst[i] = mean of src over (2r+1)². */
    static byte[] box(byte[] src, int w, int h, int r) {
        byte[] tmp = new byte[src.length], dst = new byte[src.length];
        // Each pass divides by win, with truncation. Example: r = 1 gives win = 3, and at x = 0
        // the clamped window is src[0], src[0], src[1].
        final int win = 2 * r + 1;
        // horizontal box: running sum, clamped at left/right edges
        for (int y = 0; y < h; y++) {
            int base = y * w, sum = 0;
            for (int x = -r; x <= r; x++) sum += src[base + Math.min(w - 1, Math.max(0, x))] & 0xFF;
            for (int x = 0; x < w; x++) {
                tmp[base + x] = (byte) (sum / win);
                // Prepares the sum for x + 1: adds the entering sample at x+r+1 and drops the
                // leaving one at x−r, both clamped. The sum never exceeds 255·win.
                int add = src[base + Math.min(w - 1, x + r + 1)] & 0xFF;
                int sub = src[base + Math.max(0, x - r)] & 0xFF;
                sum += add - sub;
            }
        }
        // vertical box, clamped at top/bottom
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int y = -r; y <= r; y++) sum += tmp[Math.min(h - 1, Math.max(0, y)) * w + x] & 0xFF;
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = (byte) (sum / win);
                int add = tmp[Math.min(h - 1, y + r + 1) * w + x] & 0xFF;
                int sub = tmp[Math.max(0, y - r) * w + x] & 0xFF;
                sum += add - sub;
            }
        }
        return dst;
    }

    /** Two cascaded box blurs of one channel: a cheap, roughly Gaussian low-pass. */
    static byte[] soft(byte[] src, int w, int h, int r) {
        return box(box(src, w, h, r), w, h, r);
    }

    /** Overwrite one channel (selected by {@code shift}) back into the packed pixels. */
    static void put(int[] px, int shift, byte[] ch) {
        int mask = ~(0xFF << shift);
        for (int i = 0; i < px.length; i++)
            px[i] = (px[i] & mask) | ((ch[i] & 0xFF) << shift);
    }

    /** Edge-protected denoise per R/G/B channel: pull each pixel toward its blur
     *  only where the difference is small, so real edges (big differences) are
     *  left alone. Radius scales with image size, threshold and strength with k. */
    static void denoise(Editor.Img im, double k, double scale) {
        // radius 1 px at preview size
        int r = Math.max(1, (int) Math.round(1.0 * scale));
        // At k = 1: thr 18, str 0.55. A pixel 27 from its blur gets weight 0.55·(2 − 27/18) =
        // 0.275; one 36 or more away is untouched.
        double thr = 12.0 + 6.0 * k;
        double str = 0.10 + 0.45 * k;
        // Strong (k = 1.5) gives 0.775, so the 0.8 cap is not reached by the three strengths.
        if (str > 0.8) str = 0.8;
        // blend each channel toward its blur when the local residual is small (micro-noise),
        // fade out between thr and 2·thr, leave larger residuals (edges) untouched.
        for (int ch = 0; ch <= 16; ch += 8) {
            byte[] c = chan(im.px, ch);
            byte[] l = soft(c, im.w, im.h, r);
            for (int i = 0; i < c.length; i++) {
                int ci = c[i] & 0xFF, v = l[i] & 0xFF;
                double d = Math.abs(v - ci);
                double w = d < thr ? str : (d < thr * 2.0 ? str * (2.0 - d / thr) : 0.0);
                c[i] = (byte) clamp((int) Math.round(ci + w * (v - ci)));
            }
            put(im.px, ch, c);
        }
    }

    /** Global tone curve: levels + midtone gamma in one conservative pass.
     *  Black/white points are taken from the luma histogram, the midtone gamma
     *  aims the median at ~47% grey, and the result is blended with the original
     *  by strength. The same curve is applied to each channel. */
    static void light(Editor.Img im, double k) {
        int[] hist = new int[256];
        int n = im.px.length;
        for (int px : im.px) {
            // The weights 77 + 150 + 29 sum to 256, so >> 8 yields luma in 0..255.
            int y = (((px >> 16) & 0xFF) * 77 + ((px >> 8) & 0xFF) * 150 + (px & 0xFF) * 29) >> 8;
            hist[y]++;
        }
        // black/white points with ~0.5% clipping at each end
        int clip = Math.max(1, n / 200);
        int lo = 0, acc = 0;
        while (lo < 256) { acc += hist[lo]; if (acc > clip) break; lo++; }
        // On tiny images every running count can stay at or below clip; the full range is used
        // then.
        if (lo >= 256) lo = 0;
        int hi = 255; acc = 0;
        while (hi >= 0) { acc += hist[hi]; if (acc > clip) break; hi--; }
        if (hi < 0) hi = 255;
        if (hi - lo < 16) return;                            // already full range
        // Example: lo = 20, hi = 230 gives gain 255/210 ≈ 1.21. The 2.2 cap applies once hi − lo <
        // 116.
        double gain = Math.min(2.2, 255.0 / (hi - lo));      // cap so near-flat art stays flat
        // k2 is 0.42 for light, 0.7 for normal, and 1.0 for strong (1.05 capped).
        double k2 = Math.min(1.0, 0.7 * k);                  // blend strength toward the curve

        // gamma aimed at ~47% mid-grey (1.0 = no-op).
        int mid = 0; acc = 0;
        // mid is the median luma.
        while (mid < 256) { acc += hist[mid]; if (acc >= n / 2) break; mid++; }
        if (mid >= 256) mid = 128;
        double midN = Math.max(0.05, Math.min(0.95, (mid - lo) * gain / 255.0));
        // Solves midN^g = 0.47, so a median already at 47% gives g = 1.
        double g = Math.log(0.47) / Math.log(midN);
        g = Math.max(0.75, Math.min(1.25, g));

        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            double lin = Math.max(0.0, Math.min(1.0, (v - lo) * gain / 255.0));
            // Strength acts twice: the exponent is pulled toward 1 by k2, then the result is
            // blended with v by k2 again.
            double gam = Math.pow(lin, 1.0 + (g - 1.0) * k2);
            lut[v] = clamp((int) Math.round(v + (gam * 255.0 - v) * k2));
        }
        // same curve on each channel; alpha is kept
        for (int i = 0; i < n; i++) {
            int col = im.px[i];
            // The curve is built from luma but applied to each channel separately.
            int nr = lut[(col >> 16) & 0xFF],
                ng = lut[(col >> 8) & 0xFF], nb = lut[col & 0xFF];
            im.px[i] = (col & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
        }
    }

    /** Unsharp mask: px + amount·(px − blur), skipping differences of 2 or less. */
    static void sharpen(Editor.Img im, double k, double scale) {
        // Radius is 1 at preview size; amount is 0.9 at normal strength.
        int r = Math.max(1, (int) Math.round(1.2 * scale));
        double amount = 0.9 * k;
        final int thr = 2;                           // ignore sensor micro-noise
        for (int ch = 0; ch <= 16; ch += 8) {      // unsharp per channel, full contrast
            byte[] c = chan(im.px, ch);
            byte[] l = soft(c, im.w, im.h, r);
            for (int i = 0; i < c.length; i++) {
                int ci = c[i] & 0xFF;
                int d = ci - (l[i] & 0xFF);
                if (Math.abs(d) > thr) c[i] = (byte) clamp((int) Math.round(ci + amount * d));
            }
            put(im.px, ch, c);
        }
    }

    // ---------- Catmull-Rom 2× supersample ----------

    /** Catmull-Rom cubic 2×, done HORIZONTALLY then VERTICALLY with the same per-sample
     *  cubic, edge-clamped. */
    static Editor.Img up2(Editor.Img in) {
        // The output holds four times as many pixels as the input.
        int w = in.w, h = in.h, w2 = w * 2, h2 = h * 2;
        final int[] tmp = new int[w2 * h];
        final int[] out = new int[w2 * h2];
        // horizontal cubic: each row -> w2 packed ARGB samples
        for (int y = 0; y < h; y++) {
            final int base = y * w;
            for (int x = 0; x < w2; x++) {
                // Maps output centres back to source coordinates: x = 0 → −0.25, 1 → 0.25, 2 →
                // 0.75. Each source pixel yields two samples a quarter pixel either side of its
                // centre.
                double sx = (x + 0.5) / 2.0 - 0.5;
                tmp[y * w2 + x] = cubic(in.px, base, 1, w, sx);
            }
        }
        // vertical cubic: each column -> h2 packed ARGB samples
        for (int x = 0; x < w2; x++) {
            for (int y2 = 0; y2 < h2; y2++) {
                double sy = (y2 + 0.5) / 2.0 - 0.5;
                out[y2 * w2 + x] = cubic(tmp, x, w2, h, sy);   // column x of tmp, stride w2
            }
        }
        return new Editor.Img(out, w2, h2);
    }

    /** One Catmull-Rom cubic sample along an edge-clamped 1-D sequence of packed ARGB
     *  pixels at (offset, stride, n, pos).  Interpolates each channel independently and
     *  clamps the result into 0..255 (cubic ringing can overshoot at hard edges). */
    static int cubic(int[] px, int offset, int stride, int n, double pos) {
        // floor, not a cast, so −0.25 gives i = −1 and t = 0.75. The clamped taps then read pixel
        // 0.
        int i = (int) Math.floor(pos);
        double t = pos - i;
        // Catmull-Rom basis for the 4-tap window i-1,i,i+1,i+2 at fraction t.
        double w0 = cr(t + 1.0), w1 = cr(t),
               w2 = cr(1.0 - t), w3 = cr(2.0 - t);
        double r = 0, g = 0, b = 0;
        for (int tap = 0; tap < 4; tap++) {
            int idx = offset + Math.min(n - 1, Math.max(0, i - 1 + tap)) * stride;
            int c = px[idx];
            double w = tap == 0 ? w0 : tap == 1 ? w1 : tap == 2 ? w2 : w3;
            r += ((c >> 16) & 0xFF) * w;
            g += ((c >> 8) & 0xFF) * w;
            b += (c & 0xFF) * w;
        }
        // Alpha is always 0xFF; any source alpha is dropped.
        return (0xFF000000 | (clamp((int) Math.round(r)) << 16)
                | (clamp((int) Math.round(g)) << 8) | clamp((int) Math.round(b)));
    }

    /** Catmull-Rom (a=-0.5) cubic convolution kernel at signed distance x. */
    static double cr(double x) {
        x = Math.abs(x);
        // The kernel is zero for |x| ≥ 2, so four taps cover its whole support.
        if (x < 1) return 1.5 * x * x * x - 2.5 * x * x + 1;
        if (x < 2) return -0.5 * x * x * x + 2.5 * x * x - 4 * x + 2;
        return 0;
    }

    static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
}
