package bot.tab.seder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a file's artist from its ID3v2 tag, falling back to the ID3v1 tail tag.
 * Returns "" when no usable artist is found.
 */
public final class Id3 {

    public static String artist(File f) {
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(f, "r");
            // ID3v2 header at the front; the body is read at most 2 MiB.
            byte[] h = new byte[10];
            if (in.read(h) == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                int major = h[3], flags = h[5] & 0xff, size = syncsafe(h, 6);
                if (size > 0 && size < (1 << 24)) {
                    byte[] body = new byte[Math.min(size, 2 * 1024 * 1024)];
                    int got = in.read(body);
                    if (got < 0) got = 0;
                    if (got < body.length) body = Arrays.copyOf(body, got);
                    if ((flags & 0x80) != 0 && major < 4) body = unsync(body);
                    String v = frames(body, major, flags);
                    if (v != null && !v.isEmpty()) return v;
                }
            }
            // ID3v1 tail: the last 128 bytes, artist at offset 33.
            long len = in.length();
            if (len > 128) {
                byte[] tail = new byte[128];
                in.seek(len - 128);
                in.readFully(tail);
                if (tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G')
                    return clean(latin1(tail, 33, 30));
            }
        } catch (Exception e) {
            // unreadable file: no artist
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
        return "";
    }

    // ---- ID3v2 ----

    static int syncsafe(byte[] b, int off) {                   // 4 bytes, 7 bits each
        return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14)
                | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
    }

    static int be32(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /** Undo unsynchronisation: drops the 0x00 that follows each 0xFF. */
    static byte[] unsync(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        for (int i = 0; i < b.length; i++) {
            out.write(b[i]);
            if ((b[i] & 0xff) == 0xff && i + 1 < b.length && b[i + 1] == 0) i++;
        }
        return out.toByteArray();
    }

    static String frames(byte[] b, int major, int flags) {
        int i = 0;
        if ((flags & 0x40) != 0 && major >= 3 && b.length > 4)   // extended header: skip it
            i = major == 4 ? syncsafe(b, 0) : be32(b, 0) + 4;
        String tpe2 = "";
        while (true) {
            if (major == 2) {                                   // ID3v2.2: 3-char id + 24-bit size
                if (i + 6 > b.length || b[i] == 0) break;
                String id = new String(b, i, 3, Charset.forName("ISO-8859-1"));
                int size = ((b[i + 3] & 0xff) << 16) | ((b[i + 4] & 0xff) << 8) | (b[i + 5] & 0xff);
                i += 6;
                if (size <= 0 || i + size > b.length) break;
                // The lead artist wins; the band/album artist is kept as a fallback.
                if (id.equals("TP1")) return clean(text(b, i, size));
                else if (id.equals("TP2") && tpe2.isEmpty()) tpe2 = clean(text(b, i, size));
                i += size;
            } else {
                if (i + 10 > b.length || b[i] == 0) break;
                String id = new String(b, i, 4, Charset.forName("ISO-8859-1"));
                int size = major == 4 ? syncsafe(b, i + 4) : be32(b, i + 4);
                i += 10;                                        // 4 id + 4 size + 2 flags
                if (size <= 0 || i + size > b.length) break;
                if (id.equals("TPE1")) { String a = clean(text(b, i, size)); if (!a.isEmpty()) return a; }
                else if (id.equals("TPE2") && tpe2.isEmpty()) tpe2 = clean(text(b, i, size));
                i += size;
            }
        }
        return tpe2;
    }

    static String text(byte[] b, int off, int len) {
        if (len < 2) return "";
        int enc = b[off];
        int body = off + 1, end = off + len;
        try {
            if (enc == 1 || enc == 2) {                         // UTF-16: BOM-led or BE
                boolean high = enc == 2;                        // 2 = UTF-16BE
                if (end - body >= 2 && (b[body] & 0xff) == 0xff && (b[body + 1] & 0xff) == 0xfe)
                    { high = false; body += 2; }
                else if (end - body >= 2 && (b[body] & 0xff) == 0xfe && (b[body + 1] & 0xff) == 0xff)
                    { high = true; body += 2; }
                StringBuilder sb = new StringBuilder();
                while (body + 1 < end) {
                    int c = high ? ((b[body] & 0xff) << 8) | (b[body + 1] & 0xff)
                                 : ((b[body + 1] & 0xff) << 8) | (b[body] & 0xff);
                    if (c == 0) break;
                    sb.append((char) c);
                    body += 2;
                }
                return sb.toString();
            }
            if (enc == 3) {                                    // UTF-8
                int e = body;
                while (e < end && b[e] != 0) e++;
                return new String(b, body, e - body, "UTF-8");
            }
            return latin1(b, body, end - body);                // ISO-8859-1
        } catch (Exception e) {
            return "";
        }
    }

    static String latin1(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < b.length; i++) {
            if (b[i] == 0) break;
            sb.append((char) (b[i] & 0xff));
        }
        return sb.toString();
    }

    /** Trim padding, cut at the first separator before a further artist, and drop placeholder names. */
    static String clean(String s) {
        s = s.trim();
        for (String sep : new String[]{"\u0000", " / ", ";", " feat. ", " ft. ", " Feat. ", " Ft. "}) {
            int at = s.indexOf(sep);
            if (at > 0) s = s.substring(0, at);
        }
        s = s.trim();
        String low = s.toLowerCase();
        if (low.equals("unknown") || low.equals("unknown artist") || low.equals("various artists")
                || low.equals("artist") || low.equals("<unknown>")) return "";
        return s;
    }
}
