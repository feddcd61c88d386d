package bot.tab.seder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Save-back for the editor. The editor posts the encoded jpg/png bytes back in base64
 * chunks. This native writer stores those bytes verbatim — it never re-encodes.
 *
 * Lifecycle (all JSON):
 * - collage_begin  {ext} -> {id, chunk}         open a temp file
 * - collage_chunk  {id, i, data} -> {ok, bytes} append ONE decoded chunk
 * - collage_end    {id, like} -> saved file record   verify the header + probe size, then
 *                  move to the output file (like = original path)
 * - collage_cancel {id} -> {ok}                 abandon and delete the temp
 *
 * Default output dir is Pictures/Seder Collages with a dated filename. When {@code like}
 * names a file in a writable folder, the output goes next to it as "name (edited)".
 */
final class CollagePro {

    /**
     * 120L << 20 is 120 MiB, the cap on the total decoded bytes of one session. It is checked
     * before every append.
     */
    static final long MAX_BYTES = 120L << 20;
    /** Max resized long edge. */
    static final int MAX_LONG = 4800;

    /** In-progress sessions: id -> {nextChunkIndex, writtenBytes, createdMs, pngFlag}. */
    static final Map<String, long[]> OPEN = new HashMap<>();

    static File work(Core core) {
        File d = new File(core.dataDir, "cpro");
        d.mkdirs();
        return d;
    }

    /** The temp file for {@code id}. Validates the id so it can NEVER escape the work
     *  dir (it is otherwise joined into a path with {@code .part}) — any malformed id is
     *  treated as a stale, interrupted session. */
    static File part(Core core, String id) {
        if (id == null || !id.matches("[a-z0-9]{8,32}")) {
            throw new Core.UserError("Save was interrupted. Tap Save again.");
        }
        return new File(work(core), id + ".part");
    }

    static synchronized Object begin(Core core, Map<String, Object> a) throws IOException {
        String ext = Json.s(a, "ext", "jpg").toLowerCase(Locale.ROOT);
        if (!ext.equals("jpg") && !ext.equals("png")) {
            throw new Core.UserError("JPG or PNG only");
        }
        // Garbage-collect stale temps from interrupted sessions (> 6 h).
        File[] old = work(core).listFiles();
        long now = System.currentTimeMillis();
        if (old != null) for (File f : old) {
            if (now - f.lastModified() > 6L * 3600000L) f.delete();
        }
        // The id is the time in base 36 plus a random part, padded to 8 characters to match
        // part().
        String id = (Long.toString(now, 36) + Integer.toString(new Random().nextInt(1 << 30), 36))
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        while (id.length() < 8) id += "0";
        File f = part(core, id);
        // Any leftover file with this id is truncated, so appends start from zero.
        new FileOutputStream(f).close(); // truncate/create
        OPEN.put(id, new long[]{0, 0, now, ext.equals("png") ? 1 : 0});
        // 786432 bytes is 768 KiB per chunk, which is 1048576 base64 characters.
        return Json.obj("id", id, "chunk", 786432);
    }

    static synchronized Object chunk(Core core, Map<String, Object> a) throws IOException {
        String id = Json.s(a, "id", "");
        long[] s = OPEN.get(id);
        if (s == null) throw new Core.UserError("Save was interrupted. Tap Save again.");
        long i = Json.l(a, "i", -1);
        // Only the next expected chunk index is accepted. A repeated or skipped chunk is rejected,
        // so bytes are never appended twice or out of order.
        if (i != s[0]) throw new Core.UserError("Save was interrupted. Tap Save again.");
        byte[] part = b64(Json.s(a, "data", ""));
        // The check runs before the write, so the temp file never grows past MAX_BYTES. An
        // oversized session is cancelled and its temp file deleted.
        if (s[1] + part.length > MAX_BYTES) {
            cancel(core, id);
            throw new Core.UserError("The collage is too big to save");
        }
        FileOutputStream out = new FileOutputStream(part(core, id), true);
        try {
            out.write(part);
        } finally {
            out.close();
        }
        // The counters advance only after the write succeeded. If the write throws, the same index
        // is still expected.
        s[0]++;
        s[1] += part.length;
        return Json.obj("ok", true, "bytes", s[1]);
    }

    static synchronized Object end(Core core, Map<String, Object> a) throws IOException {
        String id = Json.s(a, "id", "");
        // The session is removed before verification, so it ends after one end call even if the
        // check fails. A repeated end reports an interruption.
        long[] s = OPEN.remove(id);
        if (s == null) throw new Core.UserError("Save was interrupted. Tap Save again.");
        File part = part(core, id);

        // Verify the assembled temp starts like an image of the claimed type
        // before it is moved to the visible location.
        byte[] head = new byte[32];
        int n;
        try (FileInputStream fis = new FileInputStream(part)) {
            // One read may return fewer than 32 bytes. An empty file gives n = -1, which fails
            // both checks.
            n = fis.read(head);
        }
        boolean png = s[3] == 1;
        int[] pw = png ? pngSize(head, n) : null;
        // A JPEG must start with FF D8 FF. A PNG must show the signature and hold at least 24
        // bytes so that pngSize can read the IHDR size.
        boolean ok = png
                ? (pw != null)
                : (n > 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff);
        if (!ok) {
            part.delete();                       // purge the bad bytes
            throw new Core.UserError("The collage picture was damaged. Tap Save again.");
        }

        // Dimensions, best-effort, only to report back.
        int[] dims = png ? pw : jpegSize(part);

        File like = null;
        String likeName = Json.s(a, "like", "");
        if (!likeName.isEmpty()) {
            try {
                // Any failure to resolve like falls back to the default folder.
                like = Tools.readable(core, likeName);
            } catch (Exception e) {
                like = null;
            }
        }

        File dest;
        if (like != null && like.isFile() && like.getParentFile() != null && like.getParentFile().canWrite()) {
            // Save back next to the original as "name (edited)".
            dest = Tools.fresh(like.getParentFile(),
                    like.getName().replaceAll("\\.[^.]+$", "") + " (edited)",
                    png ? "png" : "jpg");
        } else {
            // Default location in Pictures, named by the time stamp.
            dest = Tools.fresh(new File(core.root, "Pictures/Seder Collages"),
                    "Collage " + Tools.stamp(System.currentTimeMillis()),
                    png ? "png" : "jpg");
        }
        // A rename can fail, for example across file systems. The temp file is then copied and
        // deleted.
        if (!part.renameTo(dest)) {
            copy(part, dest);
            part.delete();
        }
        Tools.saved(core, dest);
        return Json.obj(
                "path", dest.getPath(),
                "name", dest.getName(),
                "size", dest.length(),
                "w", dims == null ? 0 : dims[0],
                "h", dims == null ? 0 : dims[1]);
    }

    /**
     * A malformed id makes part() throw. That error is swallowed, so cancel still answers ok.
     */
    static synchronized Object cancel(Core core, String id) {
        OPEN.remove(id);
        try {
            part(core, id).delete();
        } catch (Exception ignored) {
        }
        return Json.obj("ok", true);
    }

    // ---- helpers ---------------------------------------------------------------------------

    static void copy(File src, File dst) throws IOException {
        // The copy is written under a .part name and then renamed, so the destination never
        // appears half written.
        File tmp = new File(dst.getPath() + ".part");
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        if (!tmp.renameTo(dst)) throw new IOException("could not save the collage");
    }

    static int[] pngSize(byte[] h, int n) {
        if (n < 24 || (h[0] & 0xff) != 0x89 || h[1] != 'P' || h[2] != 'N' || h[3] != 'G') return null;
        // For example, bytes 00 00 04 B0 at offset 16 give a width of 1200.
        return new int[]{be(h, 16), be(h, 20)}; // IHDR width/height follow the 8-byte signature + chunk len/type
    }

    static int be(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    static int[] jpegSize(File f) throws IOException {
        // Walk segments to a SOFn marker for width/height. Best-effort; null if not found.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            in.readUnsignedShort(); // SOI
            while (true) {
                int b = in.readUnsignedByte();
                if (b != 0xff) return null;
                int m;
                // Extra 0xFF fill bytes before a marker are skipped.
                do { m = in.readUnsignedByte(); } while (m == 0xff);
                // SOI and RST0..RST7 have no length field.
                if (m == 0xd8 || (m >= 0xd0 && m <= 0xd7)) continue; // no length
                int len = in.readUnsignedShort();
                // These are SOF0..SOF15 without C4, C8 and CC, which are not frame headers. SOF
                // stores the height before the width, so the pair is swapped to {w, h}.
                if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
                    in.readUnsignedByte(); // precision
                    int h = in.readUnsignedShort(), w = in.readUnsignedShort();
                    return new int[]{w, h};
                }
                // The segment length counts its own two bytes.
                long skip = len - 2;
                while (skip > 0) {
                    long s = in.skip(skip);
                    // skip may move fewer bytes than asked. A result of zero or less is treated as
                    // the end of the data.
                    if (s <= 0) return null;
                    skip -= s;
                }
            }
        } catch (EOFException e) {
            return null;
        }
    }

    static byte[] b64(String s) {
        final String A = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        int[] lut = new int[128];
        Arrays.fill(lut, -1);
        for (int i = 0; i < 64; i++) lut[A.charAt(i)] = i;
        int p = s.indexOf(',');
        if (s.startsWith("data:") && p > 0) s = s.substring(p + 1); // tolerate data: URL
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4 + 3);
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Padding ends decoding, and leftover bits under 8 are dropped. For example, "TQ=="
            // decodes to the single byte 'M'.
            if (ch == '=') break;
            int v = ch < 128 ? lut[ch] : -1;
            if (v < 0) {
                if (Character.isWhitespace(ch)) continue;
                throw new Core.UserError("The collage picture was damaged. Tap Save again.");
            }
            buf = (buf << 6) | v;
            bits += 6;
            // Every four characters yield three bytes.
            if (bits >= 8) {
                bits -= 8;
                out.write((buf >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    static Object route(Core core, String action, Map<String, Object> a) throws Exception {
        String sub = action.substring("/api/cp/".length());
        switch (sub) {
            case "info":
                return Json.obj("dir", new File(core.root, "Pictures/Seder Collages").getPath(),
                        "maxLong", MAX_LONG, "maxPhotos", 30);
            case "albums":
                return FileMgr.albums(core);
            case "photos":
                return FileMgr.photosPage(core, Json.s(a, "album", ""),
                        (int) Json.l(a, "offset", 0), (int) Json.l(a, "limit", 60));
            case "begin":
                return begin(core, a);
            case "chunk":
                return chunk(core, a);
            case "end":
                return end(core, a);
            case "cancel":
                return cancel(core, Json.s(a, "id", ""));
            default:
                throw new Core.UserError("Unknown request " + sub);
        }
    }
}
