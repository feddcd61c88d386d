/*
 * Builds a JPEG photo collage from 2 to 9 picture files and answers a request listing the
 * available layouts and aspect ratios. A static table maps each photo count to layouts given as
 * fractional [x, y, w, h] boxes, built from rows, columns and one-big-photo shapes. route sends
 * "save" to save, which checks and clamps the request, picks a layout and canvas size, then calls
 * render. render turns the boxes into pixel cells with rects, decodes each photo near its cell
 * size and paints it with cover, which samples bilinearly and blends rounded corners. The
 * packed-int pixel buffer is then JPEG-encoded by the native helper and written to a new file.
 */
package bot.tab.seder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Photo collage. Joins 2 to 9 photos on one canvas: every photo
    keeps its proportions (cropped to cover its cell, never
    stretched), with an even gap around it. */
final class Collage {

    /** Layouts per photo count, each a list of [x, y, w, h]
        fractions. Mostly rows and columns, plus a few shapes
        where one photo takes more room. */
    static final Map<Integer, List<double[][]>> LAYOUTS
            = new LinkedHashMap<Integer, List<double[][]>>();

    /** Aspect ratios (w:h) to pick from. */
    static final Map<String, double[]> ASPECTS
            = new LinkedHashMap<String, double[]>();

    static {
        // add keeps only layouts whose box count equals the photo count, so a mismatched shape
        // here is dropped without an error; insertion order is the order the layout index in save
        // refers to.
        add(2, rows(2), rows(1,1), bigLeft(0.62, 1));
        add(3, rows(3), bigLeft(0.6, 2), bigTop(0.6, 2), rows(1,1,1));
        add(4, rows(2,2), bigLeft(0.62, 3), bigTop(0.62, 3), rows(3,1));
        add(5, rows(2,3), rows(3,2), bigLeft(0.5, 4), cols(2,3));
        add(6, rows(3,3), rows(2,2,2), bigGrid(6), rows(1,2,3));
        add(7, rows(3,4), rows(2,3,2), bigLeft(0.5, 6), cols(3,4));
        add(8, rows(4,4), rows(2,2,2,2), rows(3,2,3), bigLeft(0.45, 7));
        add(9, rows(3,3,3), rows(2,3,4), rows(4,3,2), cols(2,3,4));
        // Insertion order is kept by the LinkedHashMap, so layouts() lists the aspects in this
        // order.
        ASPECTS.put("1:1", new double[]{1,1});
        ASPECTS.put("4:5", new double[]{4,5});
        ASPECTS.put("9:16", new double[]{9,16});
        ASPECTS.put("16:9", new double[]{16,9});
        ASPECTS.put("3:4", new double[]{3,4});
    }

    /**
     * Each argument is the photo count of one row; rows share the height equally and each row
     * splits its width equally. For rows(2,3), row 0 gives two boxes 0.5 wide and 0.5 high, and
     * row 1 gives three boxes 1/3 wide starting at y 0.5.
     */
    static double[][] rows(int... counts) {
        List<double[]> out = new ArrayList<double[]>();
        double rh = 1.0 / counts.length;
        for (int r = 0; r < counts.length; r++)
            for (int c = 0; c < counts[r]; c++)
                out.add(new double[]{c / (double) counts[r], r * rh,
                    1.0 / counts[r], rh});
        return out.toArray(new double[0][]);
    }

    static double[][] cols(int... counts) {
        // Building rows and swapping x with y and w with h turns each row into a column, so
        // cols(2,3) is rows(2,3) mirrored across the diagonal.
        double[][] r = rows(counts);
        // transpose each rect
        for (double[] box : r) {
            double t = box[0]; box[0] = box[1]; box[1] = t;
            t = box[2]; box[2] = box[3]; box[3] = t;
        }
        return r;
    }

    /** One big photo on the left, the rest stacked beside it. */
    static double[][] bigLeft(double frac, int rest) {
        // The big box spans the full height and frac of the width; the rest share the remaining
        // width and split the height equally. bigLeft(0.62, 1) gives [0,0,0.62,1] and
        // [0.62,0,0.38,1].
        double[][] out = new double[1 + rest][];
        out[0] = new double[]{0, 0, frac, 1};
        for (int i = 0; i < rest; i++) out[1 + i] = new double[]{
            frac, i / (double) rest, 1.0 - frac, 1.0 / rest};
        return out;
    }

    static double[][] bigTop(double frac, int rest) {
        // The same x/y and w/h swap as cols turns the left column into a top band of height frac.
        double[][] t = bigLeft(frac, rest);
        for (double[] box : t) { double x = box[0]; box[0] = box[1];
            box[1] = x; x = box[2]; box[2] = box[3]; box[3] = x; }
        return t;
    }

    /** One large photo in the top left, the others along its right
        and bottom edges. */
    static double[][] bigGrid(int n) {
        List<double[]> out = new ArrayList<double[]>();
        // Six cells on a 3x3 grid: one 2x2 block in the top left, two cells down its right side
        // and three across the bottom row; the first n are kept.
        out.add(new double[]{0, 0, 2.0 / 3, 2.0 / 3});
        out.add(new double[]{2.0 / 3, 0, 1.0 / 3, 1.0 / 3});
        out.add(new double[]{2.0 / 3, 1.0 / 3, 1.0 / 3, 1.0 / 3});
        out.add(new double[]{0, 2.0 / 3, 1.0 / 3, 1.0 / 3});
        out.add(new double[]{1.0 / 3, 2.0 / 3, 1.0 / 3, 1.0 / 3});
        out.add(new double[]{2.0 / 3, 2.0 / 3, 1.0 / 3, 1.0 / 3});
        List<double[]> r = out.subList(0, n);
        return r.toArray(new double[0][]);
    }

    static void add(int n, double[][]... layouts) {
        List<double[][]> list = new ArrayList<double[][]>();
        for (double[][] l : layouts) if (l.length == n) list.add(l);
        LAYOUTS.put(n, list);
    }

    /** Layouts and aspects for the interface. */
    static Object layouts() {
        // Keys become strings and each box becomes a list of four numbers so the result can be
        // built with Json.obj.
        Map<String, Object> per = new LinkedHashMap<String, Object>();
        for (Map.Entry<Integer, List<double[][]>> e
                : LAYOUTS.entrySet()) {
            List<Object> shapes = new ArrayList<Object>();
            for (double[][] l : e.getValue()) {
                List<Object> boxes = new ArrayList<Object>();
                for (double[] b : l) boxes.add(Arrays.asList(
                    Double.valueOf(b[0]), Double.valueOf(b[1]),
                    Double.valueOf(b[2]), Double.valueOf(b[3])));
                shapes.add(boxes);
            }
            per.put(Integer.toString(e.getKey()), shapes);
        }
        return Json.obj("layouts", per, "aspects",
            new ArrayList<String>(ASPECTS.keySet()));
    }

    /** Canvas size for an aspect ratio at a long side. */
    static int[] size(String aspect, int longSide) {
        // An unknown or null aspect name falls back to 1:1. The long side goes to the larger ratio
        // term: 4:5 at 2400 gives 1920x2400, and 16:9 at 2400 gives 2400x1350.
        double[] ar = ASPECTS.get(ASPECTS.containsKey(aspect) ? aspect : "1:1");
        double w, h;
        if (ar[0] >= ar[1]) { w = longSide; h = longSide * ar[1] / ar[0]; }
        else { h = longSide; w = longSide * ar[0] / ar[1]; }
        return new int[]{(int) Math.round(w), (int) Math.round(h)};
    }

    /* Cell rectangles with an even gap between photos and an even
       margin around the whole canvas. */
    static int[][] rects(double[][] layout, int cw, int ch,
            int spacingPerThousand) {
        // The gap is spacing per thousand of the shorter canvas side; a 2400x2400 canvas at
        // spacing 12 gives 28.8 pixels.
        double gap = Math.min(cw, ch) * spacingPerThousand / 1000.0;
        int[][] out = new int[layout.length][];
        for (int i = 0; i < layout.length; i++) {
            double[] b = layout[i];
            // An edge on the canvas border is inset by the full gap, an inner edge by half, so two
            // neighbouring cells end up one full gap apart, matching the outer margin. The 0.0001
            // tolerance catches fractions like 2/3 + 1/3 that miss 1.0 by rounding.
            double l = b[0] * cw + (b[0] <= 0.0001 ? gap : gap / 2);
            double t = b[1] * ch + (b[1] <= 0.0001 ? gap : gap / 2);
            double r = (b[0] + b[2]) * cw -
                (b[0] + b[2] >= 0.9999 ? gap : gap / 2);
            double bo = (b[1] + b[3]) * ch -
                (b[1] + b[3] >= 0.9999 ? gap : gap / 2);
            // Width and height are kept at least one pixel, so a large gap cannot yield an empty
            // or negative cell.
            out[i] = new int[]{(int) Math.round(l), (int) Math.round(t),
                Math.max(1, (int) Math.round(r - l)),
                Math.max(1, (int) Math.round(bo - t))};
        }
        return out;
    }

    /** Paint a photo into a cell, cropped to cover it with the crop
        placed by the focus point, with rounded corners. */
    static void cover(int[] px, int cw, int ch, int[] cell, Editor.Img im,
                      double fx, double fy, double zoom, int radius) {
        int cellW = cell[2], cellH = cell[3];
        // cell pixels per source pixel
        double scale = Math.max(cellW / (double) im.w, cellH / (double) im.h);
        // Zoom below 1 is ignored, since shrinking would leave part of the cell uncovered.
        scale *= Math.max(1.0, zoom);
        double srcW = cellW / scale, srcH = cellH / scale;
        // The focus point places the window within the spare source width: with the example above
        // and fx 0.5, offX is (4000 - 3000) * 0.5 = 500, centring the crop; fx 0 keeps the left
        // edge, 1 the right.
        double offX = (im.w - srcW) * clamp01(fx);
        double offY = (im.h - srcH) * clamp01(fy);
        for (int y = 0; y < cellH; y++) {
            int cy = cell[1] + y;
            // Rows and columns that fall outside the canvas are skipped rather than written past
            // the buffer.
            if (cy < 0 || cy >= ch) continue;
            // Adding 0.5 and subtracting 0.5 maps pixel centres to source pixel centres, so the
            // crop does not shift by half a pixel.
            double sy = offY + (y + 0.5) / scale - 0.5;
            for (int x = 0; x < cellW; x++) {
                int cx = cell[0] + x;
                if (cx < 0 || cx >= cw) continue;
                double alpha = 1.0;
                if (radius > 0) alpha = cornerAlpha(x, y, cellW, cellH, radius);
                if (alpha <= 0) continue;
                double sx = offX + (x + 0.5) / scale - 0.5;
                int s = bilinear(im, sx, sy);
                int idx = cy * cw + cx;
                // Fully covered pixels are written directly; partial corner pixels are blended
                // over what is already on the canvas, normally the background.
                px[idx] = alpha >= 1 ? s : mix(px[idx], s, alpha);
            }
        }
    }

    static double cornerAlpha(int x, int y, int w, int h, int radius) {
        // The radius is capped at half the shorter side so the corner arcs cannot overlap.
        int rr = Math.min(radius, Math.min(w, h) / 2);
        double cx, cy;
        // Pixels outside the corner squares return full coverage early; inside one, the arc centre
        // is the inner corner of that square.
        if (x < rr) cx = rr; else if (x >= w - rr) cx = w - rr; else return 1.0;
        if (y < rr) cy = rr; else if (y >= h - rr) cy = h - rr; else return 1.0;
        double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Coverage falls from 1 to 0 across about one pixel at the arc, smoothing the edge. With
        // rr 10, pixel (0,0) is 13.4 from the centre, giving a value below zero, so cover skips
        // it.
        return Math.max(0, Math.min(1, rr - dist + 0.5));
    }

    /** Bilinear sample, clamped to the image bounds. */
    static int bilinear(Editor.Img im, double fx, double fy) {
        // Coordinates are clamped so edge samples repeat the border pixels instead of reading
        // outside the array.
        double ax = fx < 0 ? 0 : fx, ay = fy < 0 ? 0 : fy;
        if (ax > im.w - 1) ax = im.w - 1;
        if (ay > im.h - 1) ay = im.h - 1;
        int x0 = (int) ax, y0 = (int) ay;
        int x1 = Math.min(im.w - 1, x0 + 1), y1 = Math.min(im.h - 1, y0 + 1);
        double dx = ax - x0, dy = ay - y0;
        int a = im.px[y0 * im.w + x0], b = im.px[y0 * im.w + x1];
        int c = im.px[y1 * im.w + x0], d = im.px[y1 * im.w + x1];
        int out = 0xFF000000;
        // Shifts 0, 8 and 16 cover the three colour bytes; the top byte is always set opaque
        // rather than interpolated.
        for (int sh = 0; sh <= 16; sh += 8) {
            double top = ((a >> sh) & 0xFF) * (1 - dx) + ((b >> sh) & 0xFF) * dx;
            double bot = ((c >> sh) & 0xFF) * (1 - dx) + ((d >> sh) & 0xFF) * dx;
            int v = (int) Math.round(top * (1 - dy) + bot * dy);
            out |= (v & 0xFF) << sh;
        }
        return out;
    }

    static int mix(int a, int b, double t) {
        int out = 0xFF000000;
        for (int sh = 0; sh <= 16; sh += 8) {
            int av = (a >> sh) & 0xFF, bv = (b >> sh) & 0xFF;
            // Each colour byte is blended linearly by t, where t is the weight of b; the result is
            // opaque.
            out |= (((int) Math.round(av * (1 - t) + bv * t)) & 0xFF) << sh;
        }
        return out;
    }

    static int color(String hex) {
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // Only six hex digits, with or without a leading #, are accepted; "#336699" gives
            // 0xFF336699, and anything else, including a null, falls back to opaque white.
            if (h.length() == 6) return 0xFF000000 | Integer.parseInt(h, 16);
        } catch (Exception ignored) { }
        return 0xFFFFFFFF;
    }

    static int[] render(Core core, List<File> photos,
            double[][] layout, int cw, int ch, int spacing, int radius,
            int bg, List<double[]> crops) throws Exception {
        int[] px = new int[cw * ch];
        Arrays.fill(px, bg);
        int[][] rects = rects(layout, cw, ch, spacing);
        // The corner radius is per thousand of the shorter side: radius 40 on a 2400-pixel side
        // gives 96 pixels.
        int outR = (int) Math.round(Math.min(cw, ch) * radius / 1000.0);
        // Bounded by both lists, so extra photos or extra cells are left out instead of failing.
        for (int i = 0; i < rects.length && i < photos.size(); i++) {
            double[] view = i < crops.size() ? crops.get(i)
                : new double[]{0.5, 0.5, 1};
            int[] cell = rects[i];
            // Decode size is the larger cell side times zoom with 15% headroom, capped at 2400: a
            // 1171-pixel cell at zoom 2 asks for 2693 and is capped at 2400.
            int want = (int) Math.min(2400, Math.max(cell[2], cell[3])
                * Math.max(1, view[2]) * 1.15);
            Editor.Img im = Editor.decode(core, photos.get(i), Math.max(64, want));
            cover(px, cw, ch, rects[i], im, view[0], view[1], view[2], outR);
            // Dropping this reference before the next decode leaves the loop holding one photo's
            // pixels at a time.
            im.px = null;
        }
        return px;
    }

    static Object save(Core core, Map<String, Object> p)
            throws Exception {
        List<File> photos = new ArrayList<File>();
        List<double[]> crops = new ArrayList<double[]>();
        for (Object o : Tools.list(p.get("photos"))) {
            // An entry may be a map with path and focus values, or a bare path that gets default
            // focus and zoom.
            Map<String, Object> m = o instanceof Map
                ? FileMgr.map(o) : Json.obj("path", String.valueOf(o));
            File f = Tools.readable(core, Json.s(m, "path", ""));
            if (!Core.kindOf(f.getName()).equals("Pictures"))
                throw new Core.UserError(f.getName() + " is not a photo");
            photos.add(f);
            crops.add(new double[]{Tools.d(m, "fx", 0.5),
                Tools.d(m, "fy", 0.5),
                Math.max(1.0, Math.min(4.0, Tools.d(m, "zoom", 1.0)))});
        }
        if (photos.size() < 2 || photos.size() > 9)
            throw new Core.UserError("Pick 2 to 9 photos");
        List<double[][]> all = LAYOUTS.get(photos.size());
        // Out-of-range layout indexes are clamped to the first or last layout for this count
        // instead of rejected.
        int pick = (int) Math.max(0, Math.min(all.size() - 1, Json.l(p, "layout", 0)));
        int[] size = size(Json.s(p, "aspect", "1:1"),
            (int) Math.max(600, Math.min(4096, Json.l(p, "long", 2400))));
        int spacing = (int) Math.max(0, Math.min(80, Json.l(p, "spacing", 12)));
        int radius = (int) Math.max(0, Math.min(120, Json.l(p, "radius", 0)));
        int[] px = render(core, photos, all.get(pick), size[0], size[1],
            spacing, radius, color(Json.s(p, "bg", "#ffffff")), crops);
        FileMgr.Native nat = FileMgr.nat(core);
        if (nat == null) throw new Core.UserError("Collages are made in the app");
        byte[] jpg = nat.encodeJpeg(px, size[0], size[1], 92);
        File dest = Tools.fresh(new File(core.root,
            "Pictures/Seder Collages"),
            "Collage " + Tools.stamp(System.currentTimeMillis()), "jpg");
        // Writing to a .part file and renaming means the final name only appears once all bytes
        // are written.
        File tmp = new File(dest.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(tmp);
        try { out.write(jpg); } finally { out.close(); }
        if (!tmp.renameTo(dest)) throw new IOException("could not save the collage");
        Tools.saved(core, dest);
        // Returns the file location, name, pixel size and file length in bytes.
        return Json.obj("path", dest.getPath(), "name", dest.getName(),
            "w", size[0], "h", size[1], "size", dest.length());
    }

    /**
     * Unknown ops raise a UserError naming the op.
     */
    static Object route(Core core, String op, Map<String, Object> p)
            throws Exception {
        switch (op) {
            case "layouts": return layouts();
            case "save": return save(core, p);
            default: throw new Core.UserError("Unknown request " + op);
        }
    }

    /**
     * Keeps a focus value within [0, 1] so the crop window stays inside the photo.
     */
    static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
