package bot.tab.seder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Photo editor.
 *
 *  Applies a Recipe of adjustments (rotate, flip, straighten, crop, light,
 *  colour, a filter and a sharpen) to a decoded photo and saves the result as
 *  a copy or in place of the original, plus an optional AI edit through a
 *  provider. Every pixel transform runs in plain Java on int ARGB buffers. */
final class Editor {

    static double num(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : 0.0; }
    static double clampD(double v, double lo, double hi) { return Double.isNaN(v) ? lo : Math.max(lo, Math.min(hi, v)); }
    static int clampI(long v) { return (int) Math.max(-100, Math.min(100, v)); }

    /** Longest-side cap for preview decodes. */
    static final int PREVIEW = 1080;

    /** Longest-side decode cap for a full-resolution save, chosen by the
     *  heap this runtime may use. */
    static int fullSide() {
        long maxBytes = Runtime.getRuntime().maxMemory();
        return maxBytes >= 400L * 1024 * 1024 ? 5000
             : maxBytes >= 200L * 1024 * 1024 ? 4096
             : 3000;
    }

    /** ARGB pixel buffer with its dimensions. */
    static final class Img {
        int[] px; int w, h;
        Img(int[] px, int w, int h) { this.px = px; this.w = w; this.h = h; }
    }

    /** One adjustment recipe, parsed defensively from the request map. */
    static final class Recipe {
        int rot;            // 0|90|180|270, applied first
        boolean fh, fv;     // flip (applied after rotate)
        double straighten;  // degrees, clamped to ±45
        double cx = 0, cy = 0, cw = 1, ch = 1;  // normalised 0..1 crop window
        int bright, contrast, sat, warmth, sharpen;  // -100..100 / 0..100
        String filter = "none";

        static Recipe of(Object r) {
            Recipe z = new Recipe();
            Map<String, Object> m = FileMgr.map(r);
            z.rot = (int) (((Json.l(m, "rot", 0) / 90 * 90) % 360 + 360) % 360);
            z.fh = Json.b(m, "", false);
            z.fv = Json.b(m, "", false);
            // Clamped to ±45°.
            z.straighten = clampD(num(m.get("straighten")), -45, 45);
            Map<String, Object> c = FileMgr.map(m.get("crop"));
            if (!c.isEmpty()) {
                z.cx = clampD(num(c.get("")), 0, 1);
                z.cy = clampD(num(c.get("")), 0, 1);
                z.cw = clampD(num(c.getOrDefault("", 1.0)), 0.001, 1 - z.cx);
                z.ch = clampD(num(c.getOrDefault("", 1.0)), 0.001, 1 - z.cy);
            }
            z.bright = clampI(Json.l(m, "bright", 0));
            z.contrast = clampI(Json.l(m, "contrast", 0));
            z.sat = clampI(Json.l(m, "", 0));
            z.warmth = clampI(Json.l(m, "warmth", 0));
            z.sharpen = (int) Math.max(0, Math.min(100, Json.l(m, "sharpen", 0)));
            String f = Json.s(m, "filter", "none");
            z.filter = Arrays.asList("none", "", "vivid", "warm", "cool").contains(f) ? f : "none";
            return z;
        }

        boolean cropped() { return cx > 1e-6 || cy > 1e-6 || cw < 1 - 1e-6 || ch < 1 - 1e-6; }
        boolean isEmpty() {
            return rot == 0 && !fh && !fv && Math.abs(straighten) < 0.01 && !cropped()
                    && bright == 0 && contrast == 0 && sat == 0 && warmth == 0
                    && sharpen == 0 && filter.equals("none");
        }
    }

    /** Exact 90°-step rotation / axis flips at full resolution. */
    static Img rotate90(Img in, int rot) {
        rot = ((rot % 360) + 360) % 360;
        if (rot == 0) return in;
        int w = in.w, h = in.h, ow = rot == 180 ? w : h, oh = rot == 180 ? h : w;
        int[] out = new int[ow * oh];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int v = in.px[y * w + x], ox, oy;
            if (rot == 90) { ox = h - 1 - y; oy = x; }
            else if (rot == 180) { ox = w - 1 - x; oy = h - 1 - y; }
            else { ox = y; oy = w - 1 - x; }
            out[oy * ow + ox] = v;
        }
        return new Img(out, ow, oh);
    }

    static Img flip(Img in, boolean fh, boolean fv) {
        if (!fh && !fv) return in;
        int w = in.w, h = in.h, out[] = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            out[y * w + x] = in.px[(fv ? h - 1 - y : y) * w + (fh ? w - 1 - x : x)];
        return new Img(out, w, h);
    }

    /** Size of the largest axis-aligned rectangle inside a w x h frame rotated
     *  by the given degrees. Below 0.01° the original size comes back
     *  unchanged. Shared by straighten() and outSize(). */
    static int[] straightenSize(int w, int h, double degrees) {
        if (Math.abs(degrees) < 0.01) return new int[]{w, h};
        double a = Math.toRadians(Math.abs(degrees));
        double cos = Math.cos(a), sin = Math.sin(a);
        double scale = Math.min(w / (w * cos + h * sin), h / (w * sin + h * cos));
        return new int[]{Math.max(1, (int) Math.floor(w * scale)),
                         Math.max(1, (int) Math.floor(h * scale))};
    }

    /** Straighten by rotate-and-fit: rotate by the exact angle about the
     *  centre, then keep the largest axis-aligned rectangle inside it, so no
     *  empty corners reach the saved JPEG. Sampled bilinearly. */
    static Img straighten(Img in, double degrees) {
        if (Math.abs(degrees) < 0.01) return in;       // negligible angle: no copy
        int[] sz = straightenSize(in.w, in.h, degrees);
        int nw = sz[0], nh = sz[1];
        int[] out = new int[nw * nh];
        double a = Math.toRadians(degrees), c = Math.cos(a), s = Math.sin(a);
        double cx = in.w / 2.0, cy = in.h / 2.0;
        for (int y = 0; y < nh; y++) {
            double dy = y + 0.5 - nh / 2.0;
            for (int x = 0; x < nw; x++) {
                double dx = x + 0.5 - nw / 2.0;
                // Inverse-rotate the destination pixel back into the source
                // frame, then sample it bilinearly about the source centre.
                out[y * nw + x] = bilinear(in, dx * c + dy * s + cx - 0.5,
                                               -dx * s + dy * c + cy - 0.5);
            }
        }
        return new Img(out, nw, nh);
    }

    /** Bilinear sample, edge-clamped. */
    static int bilinear(Img in, double x, double y) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x > in.w - 1) x = in.w - 1;
        if (y > in.h - 1) y = in.h - 1;
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(in.w - 1, x0 + 1), y1 = Math.min(in.h - 1, y0 + 1);
        double fx = x - x0, fy = y - y0;
        int p00 = in.px[y0 * in.w + x0], p10 = in.px[y0 * in.w + x1];
        int p01 = in.px[y1 * in.w + x0], p11 = in.px[y1 * in.w + x1];
        int v = 0xFF000000;
        for (int sh = 16; sh >= 0; sh -= 8) {
            double top = ((p00 >> sh) & 0xFF) * (1 - fx) + ((p10 >> sh) & 0xFF) * fx;
            double bot = ((p01 >> sh) & 0xFF) * (1 - fx) + ((p11 >> sh) & 0xFF) * fx;
            v |= c255(top * (1 - fy) + bot * fy) << sh;
        }
        return v;
    }

    /** Crop window in pixels for a w x h frame, clamped to valid bounds. */
    static int[] cropRect(int w, int h, Recipe r) {
        int x = (int) Math.round(r.cx * w), y = (int) Math.round(r.cy * h);
        int cw = (int) Math.round((r.cx + r.cw) * w), ch = (int) Math.round((r.cy + r.ch) * h);
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        cw = Math.max(x + 1, Math.min(w, cw));
        ch = Math.max(y + 1, Math.min(h, ch));
        return new int[]{x, y, cw - x, ch - y};
    }

    static Img crop(Img in, Recipe r) {
        if (!r.cropped()) return in;
        int[] rc = cropRect(in.w, in.h, r);
        int[] out = new int[rc[2] * rc[3]];
        for (int y = 0; y < rc[3]; y++) {
            System.arraycopy(in.px, (rc[1] + y) * in.w + rc[0], out, y * rc[2], rc[2]);
        }
        return new Img(out, rc[2], rc[3]);
    }

    /** The filter folded into the effective bright/contrast/sat/warmth values. */
    static int[] effective(Recipe r) {
        int bright = r.bright, contrast = r.contrast, sat = r.sat, warmth = r.warmth;
        switch (r.filter) {
            case "bw": sat = -100; contrast += 10; break;
            case "vivid": sat += 30; contrast += 12; break;
            case "warm": warmth += 30; bright += 4; break;
            case "cool": warmth -= 30; break;
            default: break;
        }
        return new int[]{clampI(bright), clampI(contrast), clampI(sat), clampI(warmth)};
    }

    static int c255(double v) { return v <= 0 ? 0 : (v >= 255 ? 255 : (int) Math.round(v)); }

    /** Per-channel lookup tables for brightness + contrast (+ warmth bias). */
    static int[][] luts(Recipe r) {
        int[] e = effective(r);
        double b = e[0] * 0.8, rc = e[1], gain = 1 + (rc >= 0 ? rc / 100.0 : rc / 200.0);
        double rb = e[3] * 0.25, bb = e[3] * 0.05, bbb = -e[3] * 0.25;
        double[] bias = {rb, bb, bbb};
        int[][] lut = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int v = 0; v < 256; v++) {
                lut[c][v] = c255((v + b - 128) * gain + 128 + bias[c]);
            }
        }
        return lut;
    }

    /** Per-pixel tone + colour + filter over the whole buffer, in place. */
    static void color(Img im, Recipe r) {
        int[] e = effective(r);
        if (e[0] == 0 && e[1] == 0 && e[2] == 0 && e[3] == 0) return;   // identity fast path
        int[][] lut = luts(r);
        double satK = 1 + e[2] / 100.0;
        boolean sat = e[2] != 0;
        for (int i = 0; i < im.px.length; i++) {
            int p = im.px[i];
            int r0 = lut[0][(p >> 16) & 255], g0 = lut[1][(p >> 8) & 255], b0 = lut[2][p & 255];
            if (sat) {
                double lum = 0.299 * r0 + 0.587 * g0 + 0.114 * b0;
                r0 = c255(lum + (r0 - lum) * satK);
                g0 = c255(lum + (g0 - lum) * satK);
                b0 = c255(lum + (b0 - lum) * satK);
            }
            im.px[i] = 0xFF000000 | (r0 << 16) | (g0 << 8) | b0;
        }
    }

    /** 3x3 unsharp-mask sharpen; amount 0..100 scales strength. */
    static Img sharpen(Img in, int amount) {
        if (amount <= 0) return in;
        double k = amount / 100.0;
        int w = in.w, h = in.h;
        int[] src = in.px, out = new int[w * h];
        double strength = 1.2 * k;
        for (int y = 0; y < h; y++) {
            int ym = Math.max(0, y - 1), yp = Math.min(h - 1, y + 1);
            for (int x = 0; x < w; x++) {
                int xm = Math.max(0, x - 1), xp = Math.min(w - 1, x + 1);
                int c = src[y * w + x];
                int rs = 0, gs = 0, bs = 0;
                for (int dy = 0; dy < 3; dy++) {
                    int rowy = dy == 0 ? ym : (dy == 1 ? y : yp);
                    rowy *= w;
                    int ta = src[rowy + xm], tb = src[rowy + x], tc = src[rowy + xp];
                    rs += ((ta >> 16) & 255) + ((tb >> 16) & 255) + ((tc >> 16) & 255);
                    gs += ((ta >> 8) & 255) + ((tb >> 8) & 255) + ((tc >> 8) & 255);
                    bs += (ta & 255) + (tb & 255) + (tc & 255);
                }
                double r0 = (c >> 16) & 255, g0 = (c >> 8) & 255, b0 = c & 255;
                int r1 = c255(r0 + strength * (r0 - rs / 9.0));
                int g1 = c255(g0 + strength * (g0 - gs / 9.0));
                int b1 = c255(b0 + strength * (b0 - bs / 9.0));
                out[y * w + x] = 0xFF000000 | (r1 << 16) | (g1 << 8) | b1;
            }
        }
        return new Img(out, w, h);
    }

    /** Full apply sequence: geometry, then colour, then sharpen. Colour works
     *  in place, so when no geometry step made a new buffer the source pixels
     *  are copied first. */
    static Img apply(Img in, Recipe r) {
        Img cur = straighten(flip(rotate90(in, r.rot), r.fh, r.fv), r.straighten);
        cur = crop(cur, r);
        if (cur.px == null) return cur;
        boolean dirty = r.rot != 0 || r.fh || r.fv || Math.abs(r.straighten) >= 0.01 || r.cropped();
        int[] e = effective(r);
        boolean needBake = e[0] != 0 || e[1] != 0 || e[2] != 0 || e[3] != 0;
        if (needBake && !dirty) cur = new Img(cur.px.clone(), cur.w, cur.h);
        color(cur, r);
        return sharpen(cur, r.sharpen);
    }

    /** The edited geometry's bounds, without producing pixels. Same maths as
     *  apply(), so the reported size equals the file written. */
    static int[] outSize(int w, int h, Recipe r) {
        int ww = w, hh = h;
        if (r.rot == 90 || r.rot == 270) { int t = ww; ww = hh; hh = t; }
        int[] fit = straightenSize(ww, hh, r.straighten);
        ww = fit[0]; hh = fit[1];
        int[] rc = r.cropped() ? cropRect(ww, hh, r) : new int[]{0, 0, ww, hh};
        return new int[]{rc[2], rc[3]};
    }

    // ---------- files & naming ----------

    static String base(String name) {
        int d = name.lastIndexOf('.');
        return d > 0 ? name.substring(0, d) : name;
    }

    /** A free "<base> (<tag>).jpg" / "<base> (<tag> N).jpg" in the source's dir. */
    static File copyName(File src, String tag) {
        File dir = src.getParentFile();
        String base = base(src.getName()).replaceAll(" \\((edited|AI edited)( \\d+)?\\)$", "");
        for (int i = 1; i < 10000; i++) {
            File f = new File(dir, base + " (" + tag + (i == 1 ? "" : " " + i) + ").jpg");
            if (!f.exists()) return f;
        }
        return new File(dir, base + " (" + tag + " " + System.currentTimeMillis() + ").jpg");
    }

    // ---------- image IO ----------

    /** Decode src at max longest-side `cap` through the app's native decoder.
     *  On OutOfMemoryError one retry runs at a smaller cap. A missing decoder
     *  or an undecodable file becomes a UserError. */
    static Img decode(Core core, File src, int cap) throws Exception {
        FileMgr.Native n = FileMgr.nat(core);
        if (n == null) throw new Core.UserError("The editor works in the app");
        int[] dims = new int[2];
        int[] px;
        try {
            px = n.decodeArgb(src, cap, dims);
        } catch (OutOfMemoryError oom) {
            // Memory pressure: one retry at a smaller size.
            System.gc();
            px = n.decodeArgb(src, cap * 3 / 5, dims);
        }
        if (px == null) throw new Core.UserError("Seder can't open this picture");
        return new Img(px, dims[0], dims[1]);
    }

    static final char[] B64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    static String b64(byte[] d) {
        StringBuilder sb = new StringBuilder(((d.length + 2) / 3) * 4);
        for (int i = 0; i < d.length; i += 3) {
            int v = (d[i] & 255) << 16
                  | (i + 1 < d.length ? (d[i + 1] & 255) << 8 : 0)
                  | (i + 2 < d.length ? (d[i + 2] & 255) : 0);
            sb.append(B64[(v >> 18) & 63]).append(B64[(v >> 12) & 63]);
            sb.append(i + 1 < d.length ? B64[(v >> 6) & 63] : '=');
            sb.append(i + 2 < d.length ? B64[v & 63] : '=');
        }
        return sb.toString();
    }

    /** Decodes standard and URL-safe base64. */
    static byte[] unb64(String s) {
        int[] rev = new int[128];
        Arrays.fill(rev, -1);
        for (int i = 0; i < 64; i++) rev[B64[i]] = i;
        rev['-'] = 62; rev['_'] = 63;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(s.length() * 3 / 4);
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Skip padding and anything that is not base64.
            if (c >= 128 || rev[c] < 0) continue;
            buf = (buf << 6) | rev[c];
            bits += 6;
            if (bits >= 8) { bits -= 8; bo.write((buf >> bits) & 255); }
        }
        return bo.toByteArray();
    }

    /** Write through a ".part" file and rename, so a failed write leaves no
     *  half-file behind. */
    static void writeFile(File dest, byte[] data) throws IOException {
        File part = new File(dest.getParentFile(), "." + dest.getName() + ".part");
        try (OutputStream o = new FileOutputStream(part)) { o.write(data); }
        if (part.length() != data.length || !part.renameTo(dest)) {
            part.delete();
            throw new IOException("could not write " + dest.getName());
        }
    }

    /** The file must exist and be a photo. */
    static void checkPhoto(Core core, File f) {
        if (!f.isFile()) throw new Core.UserError("That photo is gone");
        if (FileMgr.kindByte(f.getName()) != 1) {
            throw new Core.UserError("Only photos can be edited");
        }
    }

    // ---------- edit/open ----------

    static Object open(Core core, String path) throws Exception {
        File src = FileMgr.inside(core, path);
        checkPhoto(core, src);
        Img prev = decode(core, src, PREVIEW);
        byte[] jpeg = FileMgr.nat(core).encodeJpeg(prev.px, prev.w, prev.h, 90);
        return Json.obj("path", src.getPath(), "name", src.getName(),
                "", prev.w, "", prev.h, "preview", "data:image/jpeg;base64," + b64(jpeg),
                "protected", FileMgr.isProtected(src.getPath()),
                "", aiState(core), "aiAllowed", Tier.allowed(core.dataDir, "aiedit"));
    }

    // ---------- edit/save ----------

    /** Single-flight guard: a save while another runs is rejected. */
    static final AtomicBoolean SAVING = new AtomicBoolean();

    static Object save(Core core, String path, Object recipe, String mode) throws Exception {
        File src = FileMgr.inside(core, path);
        checkPhoto(core, src);
        Recipe r = Recipe.of(recipe);
        if (r.isEmpty()) throw new Core.UserError("No changes to save yet");
        boolean replace = "replace".equals(mode);
        if (replace && FileMgr.isProtected(src.getPath())) {
            throw new Core.UserError(FileMgr.protectedMsg(src.getPath()));
        }
        if (!SAVING.compareAndSet(false, true)) {
            throw new Core.UserError("Still saving the last photo…");
        }
        try {
            Img base = decode(core, src, fullSide());
            Img out = apply(base, r);
            byte[] jpeg = FileMgr.nat(core).encodeJpeg(out.px, out.w, out.h, 92);
            return store(core, src, jpeg, replace, "edited", 0, 0);
        } finally {
            SAVING.set(false);
        }
    }

    /** Settle edited bytes: COPY ("<base> (tag N).jpg") or REPLACE (move the
     *  original to the trash, then put the edited JPEG at its path). Shared by
     *  edit/save (tag "edited") and edit/ai/accept (tag "AI edited"). */
    static Object store(Core core, File src, byte[] jpeg, boolean replace,
                        String tag, int w, int h) throws Exception {
        if (!replace) {
            // Copy beside the original; fall back to Pictures/Seder Edits only
            // if the source dir won't take it.
            File dest = copyName(src, tag);
            boolean fallback = false;
            try {
                writeFile(dest, jpeg);
            } catch (IOException e) {
                File alt = new File(core.root, "Pictures/Seder Edits");
                alt.mkdirs();
                dest = copyName(new File(alt, src.getName()), tag);
                writeFile(dest, jpeg);
                fallback = true;
            }
            core.pf.mediaChanged(Arrays.asList(dest.getPath()));
            FileMgr.changed();
            return Json.obj("", true, "mode", "copy", "path", dest.getPath(),
                    "name", dest.getName(), "bytes", (long) jpeg.length,
                    "elsewhere", fallback, "original", src.getPath());
        }

        // REPLACE: keep the original's name when it already is jpg/jpeg;
        // other formats get a .jpg name.
        String srcExt = Core.extOf(src.getName());
        File jpgDest = (srcExt.equals("jpg") || srcExt.equals("jpeg"))
                ? src : new File(src.getParentFile(), base(src.getName()) + ".jpg");
        if (jpgDest != src && jpgDest.exists()) jpgDest = copyName(src, tag);
        // Write the edited bytes first, then move the original to the trash,
        // so a failed write never discards the original.
        File part = new File(src.getParentFile(), ".seder-edit-" + System.nanoTime() + ".jpg.part");
        try (OutputStream o = new FileOutputStream(part)) { o.write(jpeg); }
        catch (IOException e) { part.delete(); throw e; }
        if (part.length() != jpeg.length) {
            part.delete();
            throw new Core.UserError("Could not save here");
        }
        Map trashed = FileMgr.map(core.recycle(Arrays.asList(src.getPath()), "editreplace",
                Json.obj("edited", jpgDest.getPath())));
        if (((List) trashed.get("recycled")).isEmpty()) {
            part.delete();   // the original stayed put; no leftover
            Object failed = trashed.get("failed");
            String why = "";
            if (failed instanceof List && !((List) failed).isEmpty()) {
                why = ": " + Json.s(FileMgr.map(((List) failed).get(0)), "error", "");
            }
            throw new Core.UserError("Could not replace the original" + why);
        }
        // The original is in the trash; commit the edit at its new name. If
        // this rename fails the original can still be restored from the trash.
        if (!part.renameTo(jpgDest)) {
            throw new Core.UserError("Could not save the new photo; the original is in Seder Trash, tap Undo");
        }
        core.pf.mediaChanged(Arrays.asList(jpgDest.getPath()));
        FileMgr.changed();
        return Json.obj("", true, "mode", "replace", "path", jpgDest.getPath(),
                "name", jpgDest.getName(), "bytes", (long) jpeg.length, "undo", true);
    }

    // ---------- AI ----------

    /** Longest edge the photo is sent at. */
    static final int AI_SIDE = 1536;

    /** An AI edit service: builds the request and parses the answer; the
     *  HTTP round-trip is done by send(). */
    interface AiProvider {
        /** Stable id, stored in ai.json. */
        String id();
        /** Display label. */
        String label();
        /** Default model when ai.json names none. */
        String defaultModel();
        /** The request for this photo + prompt (+ optional mask). UserError if
         *  the provider cannot fulfil it locally (e.g. no key). */
        HttpReq build(AiInput in, String key, String model) throws Exception;
        /** Turn the service's answer into the edited image's bytes, or throw a
         *  plain UserError for a refusal/quota. */
        byte[] parse(int code, byte[] body) throws Exception;
    }

    static final class AiInput {
        byte[] image;          // JPEG bytes, at most AI_SIDE long edge
        String imageName = "photo.jpg", imageMime = "image/jpeg";
        byte[] mask;           // PNG, same size, alpha 0 = editable (null = none)
        String prompt = "";
    }

    static final class HttpReq {
        String url, contentType;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();
    }

    /** A live job. The worker thread does the round-trip into `out`. */
    static final class AiJob {
        final String id = Long.toString(System.nanoTime(), 36);
        final long started = System.currentTimeMillis();
        volatile String state = "running";       // running|done|error|cancelled
        final AtomicBoolean cancel = new AtomicBoolean();
        volatile HttpURLConnection conn;
        volatile String path, error;
        volatile File out;                        // staged result bytes
    }

    static final List<AiProvider> PROVIDERS = Collections.unmodifiableList(
            Arrays.asList(new OpenAi()));

    /** OpenAI's /v1/images/edits: an original + an optional mask + a prompt. */
    static final class OpenAi implements AiProvider {
        // The base URL may point at a local server through seder.ai.base;
        // anything else uses the public endpoint.
        static String base() {
            String b = System.getProperty("seder.ai.base");
            return (b != null && b.startsWith("http://127.0.0.1"))
                    ? b : "https://api.openai.com";
        }
        @Override
        public String id() { return "openai"; }
        @Override
        public String label() { return "OpenAI (gpt-image-1)"; }
        @Override
        public String defaultModel() { return "gpt-image-1"; }

        @Override
        public HttpReq build(AiInput in, String key, String model) throws Exception {
            if (in == null || in.image == null || in.image.length == 0) {
                throw new Core.UserError("Open a photo first: AI can only edit a photo, not make a new one.");
            }
            if (in.prompt == null || in.prompt.trim().isEmpty()) {
                throw new Core.UserError("Type what you want to change");
            }
            if (key == null || key.isEmpty()) {
                throw new Core.UserError("AI editing needs to be turned on");
            }
            final String boundary = "----SederEdit" + Long.toHexString(System.nanoTime())
                    + Long.toHexString(new Random().nextLong());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            field(b, boundary, "model", model != null && !model.isEmpty() ? model : defaultModel());
            field(b, boundary, "prompt", wrapPrompt(in.prompt));
            field(b, boundary, "", "1");
            field(b, boundary, "size", "auto");
            // High input fidelity for the default model.
            if (model == null || model.isEmpty() || model.equals("gpt-image-1")) {
                field(b, boundary, "input_fidelity", "high");
            }
            file(b, boundary, "image", in.imageName, in.imageMime, in.image);
            if (in.mask != null) file(b, boundary, "mask", "mask.png", "image/png", in.mask);
            b.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

            HttpReq r = new HttpReq();
            r.url = base() + "/v1/images/edits";
            r.contentType = "multipart/form-data; boundary=" + boundary;
            r.body = b.toByteArray();
            r.headers.put("Authorization", "Bearer " + key);
            return r;
        }

        // Frame a text field.
        static void field(ByteArrayOutputStream b, String boundary, String name, String value)
                throws IOException {
            b.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                    .getBytes("UTF-8"));
            b.write(value.getBytes("UTF-8"));
            b.write("\r\n".getBytes("UTF-8"));
        }

        // Frame a binary part.
        static void file(ByteArrayOutputStream b, String boundary, String name,
                         String filename, String mime, byte[] data) throws IOException {
            b.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n"
                    + "Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
            b.write(data);
            b.write("\r\n".getBytes("UTF-8"));
        }

        @Override
        public byte[] parse(int code, byte[] body) throws Exception {
            Map<String, Object> m;
            try { m = FileMgr.map(Json.parse(new String(body, "UTF-8"))); }
            catch (Exception e) { m = new LinkedHashMap<>(); }
            if (code == 200) {
                Object data = m.get("data");
                if (data instanceof List && !((List) data).isEmpty()) {
                    String b64 = Json.s(FileMgr.map(((List) data).get(0)), "b64_json", "");
                    if (!b64.isEmpty()) return unb64(b64);
                }
                throw new Core.UserError("The AI answered without a picture. Try again.");
            }
            // Refusals and quota errors are reported as plain messages.
            String msg = Json.s(FileMgr.map(m.get("error")), "message", "");
            if (code == 401) throw new Core.UserError("The AI key was not accepted. Check it in Settings → AI editing.");
            if (code == 429) throw new Core.UserError("Your AI account is busy or out of credit. Try again later.");
            if (code == 400 && msg.toLowerCase(Locale.ROOT).contains("safety")) {
                throw new Core.UserError("The AI service said no to this edit. Try other words.");
            }
            throw new Core.UserError("AI edit didn't work (" + code + ")"
                    + (msg.isEmpty() ? "" : ": " + msg));
        }
    }

    /** The prompt the user typed, fenced around with what must not change, so
     *  the edit stays on the requested change and keeps everything else. */
    static String wrapPrompt(String user) {
        return "Edit this photo. Change only this: " + user.trim()
                + ". Keep everything else exactly as in the original photo: "
                + "same people, faces, scene, framing, lighting and style. "
                + "Do not create a new picture.";
    }

    static AiProvider provider(String id) {
        for (AiProvider p : PROVIDERS) if (p.id().equals(id)) return p;
        return PROVIDERS.get(0);
    }

    // ---------- key vault (sealed via KeySeal) ----------

    static File aiFile(Core c) { return new File(c.dataDir, "ai.json"); }

    static Map<String, Object> aiCfg(Core c) {
        return FileMgr.loadMap(aiFile(c));
    }

    /** A key's display hint — first characters + the last four. Enough to
     *  recognise WHICH key, never enough to reconstruct one. */
    static String hint(String key) {
        return key.length() <= 8 ? "••••" :
                key.substring(0, Math.min(3, key.length())) + ""
                        + key.substring(key.length() - 4);
    }

    static Map<String, Object> aiState(Core c) {
        Map<String, Object> cfg = aiCfg(c);
        boolean ready = !Json.s(cfg, "sealed", "").isEmpty();
        List<Object> providers = new ArrayList<>();
        for (AiProvider p : PROVIDERS) {
            providers.add(Json.obj("", p.id(), "label", p.label(), "model", p.defaultModel()));
        }
        return Json.obj(
                "ready", ready,
                "provider", Json.s(cfg, "provider", PROVIDERS.get(0).id()),
                "model", Json.s(cfg, "model", ""),
                "hint", Json.s(cfg, "hint", ""),
                "storedWith", Json.s(cfg, "with", ""),
                "providers", providers);
    }

    static Object aiSet(Core c, Map<String, Object> a) throws Exception {
        Map<String, Object> cfg = aiCfg(c);
        if (a.containsKey("provider")) cfg.put("provider", provider(Json.s(a, "provider", "")).id());
        if (a.containsKey("model")) cfg.put("model", Json.s(a, "model", "").trim());
        String key = Json.s(a, "key", "").trim();
        if (!key.isEmpty()) {
            if (key.length() < 20 || key.contains(" ")) {
                throw new Core.UserError("That doesn't look like an AI key");
            }
            KeySeal.Sealed s = KeySeal.seal(c, key.getBytes("UTF-8"));
            cfg.put("sealed", b64(s.data));
            cfg.put("with", s.with);
            cfg.put("hint", hint(key));
        }
        FileMgr.writeText(aiFile(c), Json.str(cfg));
        return aiState(c);
    }

    static Object aiClear(Core c) throws Exception {
        aiFile(c).delete();
        return aiState(c);
    }

    /** The plaintext key for a call, or null if none is stored. Decrypted in RAM
     *  and never returned to the client. */
    static String aiKey(Core c) {
        Map<String, Object> cfg = aiCfg(c);
        String box = Json.s(cfg, "sealed", "");
        if (box.isEmpty()) return null;
        try {
            byte[] k = KeySeal.open(c, unb64(box), Json.s(cfg, "with", ""));
            return new String(k, "UTF-8");
        } catch (Exception e) {
            return null;   // an unreadable envelope reads as "not stored", never a crash
        }
    }

    // ---------- mask → PNG (full image size; alpha = editable) ----------

    /** Rasterise the brush strokes into an image-size PNG mask. Stroke points
     *  are normalised image coords and the radius is a fraction of the long
     *  edge; everything NOT reached by a brush is opaque, so the model must
     *  leave it untouched. Returns null when there is no brush work — the edit
     *  is then global. */
    static byte[] maskPng(int w, int h, Object strokesIn) throws IOException {
        Object list = strokesIn instanceof List ? strokesIn : Collections.emptyList();
        if (!((List<?>) list).iterator().hasNext()) return null;
        byte[] a = new byte[w * h];                       // 0 = edit, 255 = keep
        Arrays.fill(a, (byte) 255);
        boolean any = false;
        for (Object s : (List<?>) list) {
            Map<String, Object> m = FileMgr.map(s);
            double r = Math.max(1, num(m.get("")) * Math.max(w, h));
            Object pao = m.get("");
            List<?> pts = pao instanceof List ? (List<?>) pao : Collections.emptyList();
            double px = -1, py = -1;
            for (int i = 0; i + 1 < pts.size(); i += 2) {
                double x = num(pts.get(i)) * w, y = num(pts.get(i + 1)) * h;
                if (px < 0) { px = x; py = y; }
                double dx = x - px, dy = y - py;
                int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / (r / 3)));
                for (int k = 0; k <= steps; k++) {
                    any |= dot(a, w, h, px + dx * k / steps, py + dy * k / steps, r);
                }
                px = x; py = y;
            }
        }
        if (!any) return null;
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) argb[i] = ((a[i] & 255) << 24);
        return png(argb, w, h);
    }

    static boolean dot(byte[] a, int w, int h, double cx, double cy, double r) {
        int x0 = (int) Math.max(0, cx - r), x1 = (int) Math.min(w - 1, cx + r);
        int y0 = (int) Math.max(0, cy - r), y1 = (int) Math.min(h - 1, cy + r);
        boolean any = false;
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            if ((double) (x - cx) * (x - cx) + (double) (y - cy) * (y - cy) <= r * r) {
                a[y * w + x] = 0; any = true;
            }
        }
        return any;
    }

    /** Encodes ARGB pixels as RGBA PNG chunks. Deflate via java.util.zip; the
     *  mask alpha is what the model reads. */
    static byte[] png(int[] argb, int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(w * h * 4 + h);
        for (int y = 0; y < h; y++) {
            raw.write(0);   // filter: none
            for (int x = 0; x < w; x++) {
                int v = argb[y * w + x];
                raw.write((v >> 16) & 255); raw.write((v >> 8) & 255); raw.write(v & 255);
                raw.write((v >>> 24) & 255);
            }
        }
        Deflater d = new Deflater(6);
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!d.finished()) idat.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream ihd = new DataOutputStream(ihdr);
        ihd.writeInt(w); ihd.writeInt(h);
        ihd.write(new byte[]{});
        chunk(out, "", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t); d.write(data);
        CRC32 c = new CRC32();
        c.update(t); c.update(data);
        d.writeInt((int) c.getValue());
    }

    // ---------- input builder + downscale ----------

    /** Apply the recipe to a working-size frame, then fit it to AI_SIDE, so
     *  the model edits what the user sees. */
    static AiInput aiInput(Core core, File src, Recipe r, String prompt, Object strokes)
            throws Exception {
        // Decode wide enough that applying the recipe still leaves AI_SIDE of
        // real detail after a quarter-turn or a heavy straightening crop.
        Img base = decode(core, src, r.isEmpty() ? AI_SIDE : Math.max(AI_SIDE, 2400));
        Img cur = apply(base, r);
        if (Math.max(cur.w, cur.h) > AI_SIDE) cur = scale(cur, AI_SIDE);

        AiInput in = new AiInput();
        in.image = FileMgr.nat(core).encodeJpeg(cur.px, cur.w, cur.h, 90);
        in.prompt = prompt;
        in.mask = maskPng(cur.w, cur.h, strokes);   // the SAME adjusted frame
        return in;
    }

    /** Bilinear shrink to a maximum long edge. Never upscales. */
    static Img scale(Img in, int side) {
        double k = (double) side / Math.max(in.w, in.h);
        if (k >= 1) return in;
        int nw = Math.max(1, (int) Math.round(in.w * k));
        int nh = Math.max(1, (int) Math.round(in.h * k));
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            double sy = (y + 0.5) / k - 0.5;
            for (int x = 0; x < nw; x++) {
                double sx = (x + 0.5) / k - 0.5;
                out[y * nw + x] = bilinear(in, sx, sy);
            }
        }
        return new Img(out, nw, nh);
    }

    // ---------- ai worker ----------

    static File aiDir(Core c) { return new File(c.dataDir, "edit/ai"); }

    /** Send the provider's request and read the whole answer. The connection
     *  is kept on the job so aiDrop can cut it. */
    static AiResponse send(HttpReq req, AiJob job) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(req.url).openConnection();
        job.conn = c;
        c.setConnectTimeout(15_000);
        c.setReadTimeout(240_000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", req.contentType);
        for (Map.Entry<String, String> h : req.headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        c.setFixedLengthStreamingMode(req.body.length);   // stream the body
        try (OutputStream os = c.getOutputStream()) { os.write(req.body); }
        int code = c.getResponseCode();
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (is != null) try (InputStream in = is) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
        }
        return new AiResponse(code, body.toByteArray());
    }

    static final class AiResponse {
        final int code; final byte[] body;
        AiResponse(int code, byte[] body) { this.code = code; this.body = body; }
    }

    /** One job at a time: a second start while one is running is refused. */
    static volatile AiJob JOB;

    static synchronized Object aiStart(Core core, String path, Object recipe, String prompt, Object strokes)
            throws Exception {
        File src = FileMgr.inside(core, path);
        checkPhoto(core, src);
        String key = aiKey(core);
        if (key == null) throw new Core.UserError("AI editing needs to be turned on");
        if (prompt == null || prompt.trim().isEmpty()) {
            throw new Core.UserError("Type what you want to change");
        }
        AiJob live = JOB;
        if (live != null && live.state.equals("running")) {
            throw new Core.UserError("The AI is still working on the last edit");
        }
        Map<String, Object> cfg = aiCfg(core);
        AiProvider p = provider(Json.s(cfg, "provider", ""));
        final HttpReq req = p.build(aiInput(core, src, Recipe.of(recipe), prompt, strokes),
                key, Json.s(cfg, "model", ""));

        final AiJob job = new AiJob();
        job.path = src.getPath();
        JOB = job;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AiResponse r = send(req, job);
                    if (job.cancel.get()) { job.state = "cancelled"; return; }
                    byte[] result = p.parse(r.code, r.body);
                    aiDir(core).mkdirs();
                    File f = new File(aiDir(core), job.id + ".img");
                    writeFile(f, result);
                    job.out = f;
                    job.state = "done";
                } catch (Core.UserError e) {
                    job.error = e.getMessage();
                    job.state = job.cancel.get() ? "cancelled" : "error";
                } catch (Exception e) {
                    // A timeout or a dead socket reads as "no answer", never as
                    // a stack trace; the photo is untouched either way.
                    job.error = job.cancel.get() ? "Stopped"
                            : "No answer from the AI service. Check the internet and try again.";
                    job.state = job.cancel.get() ? "cancelled" : "error";
                }
            }
        }, "seder-ai").start();
        return Json.obj("job", job.id);
    }

    static AiJob job(String id) {
        AiJob j = JOB;
        if (j == null || !j.id.equals(id)) {
            throw new Core.UserError("That AI edit is gone. Try again.");
        }
        return j;
    }

    static Object aiStatus(Core core, String id) throws Exception {
        AiJob j = job(id);
        Map<String, Object> out = Json.obj("state", j.state,
                "sec", (System.currentTimeMillis() - j.started) / 1000);
        if (j.error != null) out.put("error", j.error);
        if (j.state.equals("done") && j.out != null) {
            // The result goes back as a preview so the dialog can show it.
            Img prev = decode(core, j.out, PREVIEW);
            out.put("", prev.w);
            out.put("", prev.h);
            out.put("preview", "data:image/jpeg;base64," + b64(
                    FileMgr.nat(core).encodeJpeg(prev.px, prev.w, prev.h, 90)));
        }
        return out;
    }

    /** Save a finished AI result as a copy beside the original. */
    static Object aiAccept(Core core, String id) throws Exception {
        AiJob j = job(id);
        if (!"done".equals(j.state) || j.out == null) {
            throw new Core.UserError("The AI edit is not ready");
        }
        File src = new File(j.path);
        Img full = decode(core, j.out, 4096);
        byte[] jpeg = FileMgr.nat(core).encodeJpeg(full.px, full.w, full.h, 92);
        Object r = store(core, src.isFile() ? src : new File(j.path),
                jpeg, false, "AI edited", full.w, full.h);
        j.out.delete();
        JOB = null;
        return r;
    }

    static Object aiDrop(String id) {
        AiJob j = JOB;
        if (j != null && (id.isEmpty() || j.id.equals(id))) {
            j.cancel.set(true);
            HttpURLConnection c = j.conn;
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
            if (j.out != null) j.out.delete();
            JOB = null;
        }
        return Json.obj("", true);
    }

    // ---------- dispatch ----------

    static Object route(Core core, String action, Map<String, Object> a) throws Exception {
        switch (action) {
            case "edit/open":
                return open(core, Json.s(a, "path", ""));
            case "edit/save":
                return save(core, Json.s(a, "path", ""), a.get("recipe"), Json.s(a, "mode", "copy"));
            case "edit/size": {
                File src = FileMgr.inside(core, Json.s(a, "path", ""));
                checkPhoto(core, src);
                Img p = decode(core, src, fullSide());
                int[] os = outSize(p.w, p.h, Recipe.of(a.get("recipe")));
                return Json.obj("", os[0], "", os[1]);
            }
            case "ai/get":
                return aiState(core);
            case "ai/set":
                return aiSet(core, a);
            case "ai/clear":
                return aiClear(core);
            case "edit/ai/start":
                Tier.require(core.dataDir, "aiedit");   // entitlement check
                return aiStart(core, Json.s(a, "path", ""), a.get("recipe"),
                        Json.s(a, "prompt", ""), a.get("strokes"));
            case "edit/ai/status":
                return aiStatus(core, Json.s(a, "job", ""));
            case "edit/ai/accept":
                return aiAccept(core, Json.s(a, "job", ""));
            case "edit/ai/drop":
                return aiDrop(Json.s(a, "job", ""));
            default:
                throw new Core.UserError("Unknown request " + action);
        }
    }
}
