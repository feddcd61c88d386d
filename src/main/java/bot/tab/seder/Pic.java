package bot.tab.seder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Duplicate picture detection by difference hash (dHash).
 *
 * Decoding an image into grayscale is injected through {@link Decoder}; this class
 * only reads JPEG headers itself.
 */
public final class Pic {

  // ---- tunable parameters ----

  /** Max aspect-ratio difference to even attempt a hash match. */
  public static final double MAX_AR = 0.06;

  /** Reject matches whose dHash bit distance exceeds this. */
  public static final int MAX_BITS = 6;

  /**
   * Margin by which a hash cell must be brighter than its right-hand neighbour for
   * dHash to set its bit, so near-equal neighbours produce no bit.
   */
  static final float TIE = 1.5f;

  static final Set<String> EXT = new HashSet<String>(Arrays.asList(
      "jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "heif"));

  public static boolean isPicture(String name) {
    int dot = name.lastIndexOf('.');
    return dot > 0 && EXT.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
  }

  // ---- decoder abstraction ----

  /** Grayscale image. ow/oh carry the original image's dimensions when px is a
   *  smaller copy such as an EXIF thumbnail. */
  public static final class Gray {
    public float[] px;       // grayscale values (possibly downsized)
    public int w, h;
    public int ow, oh;       // ORIGINAL w/h; 0 = same as px
  }

  /** Supplies grayscale decoding of files and of encoded bytes. */
  public interface Decoder {
    Gray file(File f) throws Exception;

    /** Defaults to {@link #file(File)}, ignoring the size hint. */
    default Gray file(File f, int targetPx) throws Exception {
      return file(f);
    }

    Gray bytes(byte[] encoded) throws Exception;  // e.g. an embedded JPEG EXIF thumbnail
  }

  // ---- JPEG EXIF thumbnail extraction ----

  static final class Jpeg {
    long thumbOff = -1;  // EXIF thumbnail offset; -1 = none usable
    int thumbLen;
    int w, h;            // SOF dims, pre-orientation (read swaps w/h when oriented 5-8)
    int orient = 1;      // EXIF Orientation; 1 = no rotation needed
  }

  static int u16(byte[] b, int o, boolean le) {
    return le ? (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
              : ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
  }

  static long u32(byte[] b, int o, boolean le) {
    return le ? u16(b, o, true) & 0xFFFFL | ((long) u16(b, o + 2, true) << 16)
              : ((long) u16(b, o, false) << 16) | u16(b, o + 2, false) & 0xFFFFL;
  }

  /** Parses the TIFF block of an APP1 segment: IFD0 orientation + IFD1 thumbnail ref. */
  static void exif(byte[] d, int t, long tiffFileOff, Jpeg out) {
    try {
      boolean le = d[t] == 'I';
      int b0 = t + (int) u32(d, t + 4, le);
      int n = u16(d, b0, le);
      for (int i = 0; i < n; i++) {
        int e = b0 + 2 + i * 12;
        if (u16(d, e, le) == 0x0112) out.orient = u16(d, e + 8, le);  // Orientation SHORT
      }
      int next = b0 + 2 + n * 12;
      int ifd1 = (int) u32(d, next, le);
      if (ifd1 <= 0) return;
      int b1 = t + ifd1;
      if (b1 + 2 > d.length) return;
      int n1 = u16(d, b1, le);
      long off = -1;
      int len = 0;
      for (int i = 0; i < n1; i++) {
        int e = b1 + 2 + i * 12;
        int tag = u16(d, e, le);
        if (tag == 0x0201) off = u32(d, e + 8, le);                   // JPEGInterchangeFormat
        else if (tag == 0x0202) len = (int) u32(d, e + 8, le);        // JPEGInterchangeFormatLength
      }
      if (off > 0 && len > 200 && t + off + len <= d.length) {
        out.thumbOff = tiffFileOff + off;
        out.thumbLen = len;
      }
    } catch (RuntimeException ignored) {
      // malformed EXIF must not sink hashing
    }
  }

  static Jpeg readJpeg(RandomAccessFile f) throws IOException {
    Jpeg r = new Jpeg();
    if (f.readUnsignedShort() != 0xFFD8) return null;
    long len = f.length(), pos = 2;
    for (int seg = 0; seg < 64 && pos + 4 <= len; seg++) {
      f.seek(pos);
      int m = f.readUnsignedShort();
      if ((m & 0xFF00) != 0xFF00) break;
      while (m == 0xFFFF) {   // skip fill bytes
        m = 0xFF00 | f.readUnsignedByte();
        pos++;
      }
      int segLen = f.readUnsignedShort();
      if (m == 0xFFE1 && segLen > 8) {
        byte[] d = new byte[segLen - 2];
        f.readFully(d);
        if (d[0] == 'E' && d[1] == 'x' && d[2] == 'i' && d[3] == 'f') {
          exif(d, 6, pos + 4 + 6, r);
        }
      } else if (m >= 0xFFC0 && m <= 0xFFCF && m != 0xFFC4 && m != 0xFFC8 && m != 0xFFCC) {
        f.readUnsignedByte();  // precision
        r.h = f.readUnsignedShort();
        r.w = f.readUnsignedShort();
        break;
      } else if (m == 0xFFDA || m == 0xFFD9) {
        break;  // start of scan or end of image: no further headers
      }
      pos += 2 + segLen;
    }
    return r;
  }

  /** Apply an EXIF orientation (1-8) to a grayscale grid, in memory only. */
  static Gray orient(Gray g, int o) {
    if (o <= 1 || o > 8) return g;
    boolean swap = o >= 5;
    Gray t = new Gray();
    t.w = swap ? g.h : g.w;
    t.h = swap ? g.w : g.h;
    t.ow = g.ow;  // original dims are carried over unchanged
    t.oh = g.oh;
    t.px = new float[g.px.length];
    for (int y = 0; y < t.h; y++) {
      for (int x = 0; x < t.w; x++) {
        int sx, sy;
        switch (o) {
          case 2: sx = g.w - 1 - x; sy = y; break;
          case 3: sx = g.w - 1 - x; sy = g.h - 1 - y; break;
          case 4: sx = x; sy = g.h - 1 - y; break;
          case 5: sx = y; sy = x; break;                    // transpose
          case 6: sx = y; sy = g.h - 1 - x; break;          // rotate 90
          case 7: sx = g.w - 1 - y; sy = g.h - 1 - x; break; // anti-transpose
          default: sx = g.w - 1 - y; sy = x; break;         // 8: rotate 270
        }
        t.px[y * t.w + x] = g.px[sy * g.w + sx];
      }
    }
    return t;
  }

  // ---- dhash ----

  /** Difference hash over 8 rows x 9 cells of area-averaged grayscale: a bit is set
   *  where a cell exceeds its right-hand neighbour by more than {@link #TIE}. */
  public static long dhash(Gray g) {
    float[] c = new float[8 * 9];
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 9; col++) {
        double x0 = (double) col * g.w / 9, x1 = (double) (col + 1) * g.w / 9;
        double y0 = (double) row * g.h / 8, y1 = (double) (row + 1) * g.h / 8;
        double sum = 0, area = 0;
        for (int y = (int) y0; y < Math.min(g.h, (int) Math.ceil(y1)); y++) {
          double oy = Math.min(y + 1, y1) - Math.max(y, y0);
          if (oy <= 0) continue;
          for (int x = (int) x0; x < Math.min(g.w, (int) Math.ceil(x1)); x++) {
            double ox = Math.min(x + 1, x1) - Math.max(x, x0);
            if (ox <= 0) continue;
            sum += g.px[y * g.w + x] * ox * oy;
            area += ox * oy;
          }
        }
        c[row * 9 + col] = (float) (area > 0 ? sum / area : 0);
      }
    }
    long h = 0;
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        if (c[row * 9 + col] > c[row * 9 + col + 1] + TIE) h |= 1L << (row * 8 + col);
      }
    }
    return h;
  }

  // ---- per-file info ----

  public static final class Info {
    public long hash;
    public int w, h;
    public boolean ok;
    public double ar() { return h == 0 ? 0 : (double) w / h; }
  }

  // ---- whole-collection engine ----

  /**
   * Signature for the hash cache: path + size + mtime. If size and mtime are
   * unchanged the cached hash is reused; if not the file is re-read.
   */
  static String key(String path, long size, long mtime) {
    return path + '\u0001' + size + '\u0001' + mtime;
  }

  /** Read + decode + hash one file. */
  public static Info read(File f, Decoder dec) {
    Info i = new Info();
    try {
      // Prefer the embedded EXIF thumbnail, keeping the original image's dimensions.
      Gray base = null;
      String lc = f.getName().toLowerCase(Locale.ROOT);
      Jpeg j = null;
      byte[] thumbBytes = null;
      if (lc.endsWith(".jpg") || lc.endsWith(".jpeg")) {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
          j = readJpeg(raf);
          if (j != null && j.thumbOff > 0 && j.w > 0 && j.h > 0) {
            thumbBytes = new byte[j.thumbLen];
            raf.seek(j.thumbOff);
            raf.readFully(thumbBytes);
          }
        } finally {
          raf.close();
        }
      }
      if (thumbBytes != null) {
        Gray t = null;
        try { t = dec.bytes(thumbBytes); } catch (Exception ignored) {}
        if (t != null && t.w < 32) t = null;  // thumbnail too small to use
        // the thumbnail must share the original's aspect ratio
        if (t != null && Math.abs((double) t.w / t.h - (double) j.w / j.h) > 0.02) t = null;
        base = t;
        if (base != null) {
          base.ow = j.w;
          base.oh = j.h;
        }
      }
      if (base == null) base = dec.file(f);
      if (base == null || base.w < 9 || base.h < 8) return i;
      base = orient(base, j != null ? j.orient : 1);
      int ow = base.ow > 0 ? base.ow : base.w;
      int oh = base.oh > 0 ? base.oh : base.h;
      // Orientations 5-8 swap width and height; a full decode's own size is turned already.
      if (j != null && j.orient >= 5 && base.ow > 0) {
        int t2 = ow; ow = oh; oh = t2;
      }
      i.hash = dhash(base);
      i.w = ow;
      i.h = oh;
      i.ok = true;
    } catch (Throwable t) {
      // Throwable, not Exception: a decoder may fail with an Error such as OutOfMemoryError.
      i.ok = false;
    }
    return i;
  }

  /** Hash cache keyed by path, size and mtime, persisted to cacheFile. */
  final ConcurrentHashMap<String, Info> cache = new ConcurrentHashMap<String, Info>();
  final File cacheFile;   // null = don't persist
  volatile boolean loaded;
  volatile boolean dirty;

  public Pic(File cacheFile) {
    this.cacheFile = cacheFile;
  }

  synchronized void load() {
    if (loaded) return;
    loaded = true;
    if (cacheFile == null) return;
    try {
      try (BufferedReader r = new BufferedReader(
          new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"))) {
        String line;
        while ((line = r.readLine()) != null) {
          String[] p = line.split("\t");
          if (p.length < 6) continue;
          Info i = new Info();
          i.ok = p[3].length() > 0;
          try {
            if (i.ok) {
              i.hash = new BigInteger(p[3], 16).longValue();
              i.w = Integer.parseInt(p[4]);
              i.h = Integer.parseInt(p[5]);
            }
            cache.put(key(p[0], Long.parseLong(p[1]), Long.parseLong(p[2])), i);
          } catch (Exception e) { /* skip damaged line */ }
        }
      }
    } catch (Exception ignored) {}
  }

  synchronized void save() {
    if (!dirty || cacheFile == null) return;
    try {
      File tmp = new File(cacheFile.getPath() + ".tmp");
      try (Writer w = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"))) {
        for (Map.Entry<String, Info> e : cache.entrySet()) {
          String[] k = e.getKey().split("\u0001");
          Info i = e.getValue();
          w.write(k[0] + "\t" + k[1] + "\t" + k[2] + "\t"
              + (i.ok ? Long.toHexString(i.hash) : "") + "\t" + i.w + "\t" + i.h + "\n");
        }
      }
      // replace the cache with the fully written copy; it stays dirty until that works
      if (tmp.renameTo(cacheFile) || (cacheFile.delete() && tmp.renameTo(cacheFile))) dirty = false;
    } catch (Exception ignored) {}
  }

  /**
   * Hash every file on {@code threads} threads. Results are index-aligned
   * with {@code files}; entries stay null for files not reached once {@code cancel}
   * is set. {@code done}, if not null, counts the finished files.
   */
  public Info[] all(final List<Core.FileInfo> files, final Decoder dec, int threads,
                    final AtomicBoolean cancel, final AtomicLong done) throws InterruptedException {
    load();

    final Info[] out = new Info[files.size()];
    final AtomicInteger next = new AtomicInteger(-1);
    Thread[] pool = new Thread[threads];
    for (int t = 0; t < threads; t++) {
      pool[t] = new Thread(new Runnable() {
        public void run() {
          for (;;) {
            int i = next.incrementAndGet();
            if (i >= files.size() || cancel.get()) return;
            Core.FileInfo fi = files.get(i);
            String k = key(fi.path, fi.size, fi.mtime);
            Info inf = cache.get(k);
            if (inf == null) {
              inf = read(new File(fi.path), dec);
              cache.put(k, inf);
              dirty = true;
            }
            out[i] = inf;
            if (done != null) done.incrementAndGet();
          }
        }
      });
      pool[t].start();
    }
    for (Thread th : pool) th.join();
    // keep the cache from growing without bound
    if (cache.size() > 200000) cache.clear();
    save();
    return out;
  }

  public static int bits(long a, long b) {
    return Long.bitCount(a ^ b);
  }
}
