/*
 * Reads ID3v2 tags (versions 2, 3 and 4) into an Info, and rewrites an MP3 with a fresh ID3v2.3
 * tag. read parses the 10-byte header, undoes whole-tag unsynchronisation, splits the body with
 * frames, then fills Info from text, lyric and picture frames. When no length frame is found, it
 * estimates the length from the first MPEG audio frame, or asks Extra for files other than MP3.
 * writeMp3 reuses frames to keep unknown frames, replaces the fields it is given, and copies the
 * audio bytes after the old tag unchanged. lrc and num turn tag text into timed lyric lines and
 * plain numbers.
 */
package bot.tab.seder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Audio tags: reads ID3v2 (with Id3's frame and text parsing) and writes an MP3's tag anew. */
final class Tags {
    private Tags() { }

    /**
     * Every field starts empty or zero, so callers can read any field without null checks, except
     * pic, which stays null when there is no picture.
     */
    static final class Info {
        String title = "", artist = "", albumArtist = "", album = "", genre = "", lyrics = "", picMime = "";
        int track, disc, year;
        long durMs;
        byte[] pic;
    }

    static boolean isAudio(String pathOrName) { return "Music".equals(Core.kindOf(new File(pathOrName).getName())); }

    /** Never null and never throws: what can't be read stays empty. */
    static Info read(File f, boolean withArt) {
        Info ti = new Info();
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[10];
            int tagLen = 0;
            if (in.read(h) == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                int major = h[3];
                // The header's size is syncsafe and excludes the 10 header bytes, so tagLen is the
                // offset where the audio starts.
                tagLen = 10 + Id3.syncsafe(h, 6);
                // The body is capped at the bytes the file has, so a header that claims more than
                // the file holds does not make the allocation run past the end.
                byte[] body = new byte[(int) Math.min(tagLen - 10, in.length() - 10)];
                in.readFully(body);
                // Whole-tag unsynchronisation is undone only before version 4.
                if ((h[5] & 0x80) != 0 && major < 4) body = Id3.unsync(body);
                for (Map.Entry<String, byte[]> e : frames(body, major, h[5] & 0xff).entrySet()) {
                    byte[] d = e.getValue();
                    String v = e.getKey().startsWith("T") ? Id3.text(d, 0, d.length).trim() : "";
                    switch (e.getKey()) {
                        case "TIT2": case "TT2": ti.title = v; break;
                        case "TPE1": case "TP1": ti.artist = v; break;
                        case "TPE2": case "TP2": ti.albumArtist = v; break;
                        case "TALB": case "TAL": ti.album = v; break;
                        // A leading parenthesised genre number is dropped, so "(13)Pop" becomes
                        // "Pop".
                        case "TCON": case "TCO": ti.genre = v.replaceAll("^\\(\\d+\\)", ""); break;
                        case "TRCK": case "TRK": ti.track = num(v); break;
                        case "TPOS": case "TPA": ti.disc = num(v); break;
                        case "TYER": case "TYE": case "TDRC": ti.year = num(v); break;
                        case "TLEN": case "TLE": ti.durMs = num(v); break;
                        case "USLT": case "ULT": ti.lyrics = lyricsOf(d); break;
                        case "APIC": case "PIC": if (withArt) pictureOf(ti, d, major); break;
                        default:
                    }
                }
            }
            // tagLen is 0 when there is no tag, so the audio scan then starts at byte 0.
            if (ti.durMs <= 0) ti.durMs = Core.extOf(f.getName()).equals("mp3") ? mp3Ms(in, tagLen) : Extra.durationMs(f);
        } catch (Throwable e) { /* unreadable: what was read stays */ }
        return ti;
    }

    /** The frames of a tag body in order, id to its data; the first of each id wins. */
    static Map<String, byte[]> frames(byte[] b, int major, int flags) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        int i = 0;
        // Flag 0x40 marks an extended header. Its size in version 4 is syncsafe and counts itself,
        // while in version 3 it leaves out its own 4 size bytes, hence the +4.
        if ((flags & 0x40) != 0 && major >= 3 && b.length > 4) i = major == 4 ? Id3.syncsafe(b, 0) : Id3.be32(b, 0) + 4;
        int head = major == 2 ? 6 : 10, idLen = major == 2 ? 3 : 4;
        // A zero byte where an id should start marks padding, which ends the frames.
        while (i + head <= b.length && b[i] != 0) {
            String id = new String(b, i, idLen, StandardCharsets.ISO_8859_1);
            int size = major == 2 ? ((b[i + 3] & 0xff) << 16) | ((b[i + 4] & 0xff) << 8) | (b[i + 5] & 0xff)
                    : major == 4 ? Id3.syncsafe(b, i + 4) : Id3.be32(b, i + 4);
            i += head;
            // A frame that is empty or runs past the body ends parsing, and the frames read before
            // it are kept.
            if (size <= 0 || i + size > b.length) break;
            if (!out.containsKey(id)) out.put(id, Arrays.copyOfRange(b, i, i + size));
            i += size;
        }
        return out;
    }

    /** USLT: encoding, language, a description, then the text. */
    private static String lyricsOf(byte[] d) {
        if (d.length < 5) return "";
        // The text starts after the encoding byte and the 3-byte language. Encodings 1 and 2 are
        // UTF-16, so the description's terminator is two zero bytes read on 2-byte steps.
        int enc = d[0], i = 4, step = enc == 1 || enc == 2 ? 2 : 1;
        while (i + step <= d.length && !(d[i] == 0 && (step == 1 || d[i + 1] == 0))) i += step;
        i += step;
        if (i >= d.length) return "";
        // The text is rebuilt with the encoding byte first, the same shape the T frames hand to
        // Id3.text.
        byte[] t = new byte[d.length - i + 1];
        t[0] = (byte) enc;
        System.arraycopy(d, i, t, 1, d.length - i);
        return Id3.text(t, 0, t.length).trim();
    }

    /** APIC: encoding, mime (PIC: 3-char format), picture type, description, then the image. */
    private static void pictureOf(Info ti, byte[] d, int major) {
        // Only the first picture is kept.
        if (ti.pic != null || d.length < 4) return;
        int enc = d[0], i = 1;
        // Version 2.2 gives a 3-letter format, so "JPG" becomes "image/jpg".
        if (major == 2) { ti.picMime = "image/" + new String(d, 1, 3, StandardCharsets.ISO_8859_1).toLowerCase(); i = 4; }
        else {
            int e = i;
            while (e < d.length && d[e] != 0) e++;
            ti.picMime = new String(d, i, e - i, StandardCharsets.ISO_8859_1);
            i = e + 1;
        }
        // This skips the picture-type byte that comes before the description.
        i++;
        int step = enc == 1 || enc == 2 ? 2 : 1;
        while (i + step <= d.length && !(d[i] == 0 && (step == 1 || d[i + 1] == 0))) i += step;
        i += step;
        if (i < d.length) ti.pic = Arrays.copyOfRange(d, i, d.length);
    }

    private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** Length from the first MPEG audio frame: its Xing frame count, or the bit rate over the size. */
    private static long mp3Ms(RandomAccessFile in, int from) throws Exception {
        // Only the first 64 KB after the tag is searched for a frame header.
        byte[] b = new byte[Math.max(0, (int) Math.min(64 * 1024, in.length() - from))];
        in.seek(from);
        in.readFully(b);
        for (int i = 0; i + 4 <= b.length; i++) {
            // A header starts with 11 set sync bits.
            if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) continue;
            boolean v1 = (b[i + 1] & 0x18) == 0x18;
            int br = (b[i + 2] >> 4) & 0xf, sr = (b[i + 2] >> 2) & 3;
            // Only Layer III headers are accepted. Free-format and invalid bit-rate indexes (0 and
            // 15) and the reserved sample rate (3) are skipped as false syncs.
            if ((b[i + 1] & 0x06) != 0x02 || br == 0 || br == 15 || sr == 3) continue;
            int rate = new int[]{44100, 48000, 32000}[sr] / (v1 ? 1 : 2);
            int samples = v1 ? 1152 : 576;
            String s = new String(b, i, Math.min(64, b.length - i), StandardCharsets.ISO_8859_1);
            int x = Math.max(s.indexOf("Xing"), s.indexOf("Info"));
            // Bit 0 of the Xing/Info flags says a frame count follows. For example, 1000 frames ×
            // 1152 samples × 1000 / 44100 gives 26122 ms.
            if (x > 0 && i + x + 12 <= b.length && (b[i + x + 7] & 1) != 0)
                return Id3.be32(b, i + x + 8) * (long) samples * 1000 / rate;
            int kbps = (v1 ? KBPS_V1 : KBPS_V2)[br];
            // Without a frame count, the bytes after the frame start are divided by the bit rate.
            // For example, 1,000,000 bytes × 8 / 128 kbps gives 62500 ms.
            return (in.length() - from - i) * 8 / kbps;
        }
        return 0;
    }

    private static final Pattern STAMP = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]");

    /** Timed lyric lines, {t: ms, text}, in time order; empty when the text has no timestamps. */
    static List<?> lrc(String text) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            Matcher m = STAMP.matcher(line);
            List<Long> ts = new ArrayList<>();
            int end = 0;
            // Only stamps that come back to back at the very start of a line count.
            // "[00:12.5][01:02]Hi" gives 12500 and 62000, both with the text "Hi".
            while (m.find() && m.start() == end) {
                // The fraction is padded or cut to three digits, so ".5" gives 500 ms and ".05"
                // gives 50 ms.
                String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
                ts.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(frac));
                end = m.end();
            }
            for (long t : ts) out.add(Json.obj("t", t, "text", line.substring(end).trim()));
        }
        out.sort((a, b) -> Long.compare((Long) a.get("t"), (Long) b.get("t")));
        return out;
    }

    /** The leading number: "3/12" gives 3, "2019-05-01" gives 2019, anything else 0. */
    static int num(String s) {
        // At most nine digits are read, so parseInt can't overflow.
        Matcher m = Pattern.compile("^\\s*(\\d{1,9})").matcher(s == null ? "" : s);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static final String[][] WRITE = {{"title", "TIT2"}, {"artist", "TPE1"}, {"album", "TALB"},
            {"albumArtist", "TPE2"}, {"genre", "TCON"}, {"track", "TRCK"}, {"year", "TYER"}};

    /** Writes src to out with a new ID3v2.3 tag: the given fields replace theirs, other frames stay. */
    static void writeMp3(File src, File out, Map<String, String> tags) throws Exception {
        byte[] all = Files.readAllBytes(src.toPath());
        Map<String, byte[]> keep = new LinkedHashMap<>();
        int audio = 0;
        if (all.length >= 10 && all[0] == 'I' && all[1] == 'D' && all[2] == '3') {
            audio = Math.min(all.length, 10 + Id3.syncsafe(all, 6));
            byte[] body = Arrays.copyOfRange(all, 10, audio);
            if ((all[5] & 0x80) != 0 && all[3] < 4) body = Id3.unsync(body);
            // Frames are kept only from version 3 or 4 tags. Version 2.2's 3-letter ids would not
            // fit the 4-letter headers written below.
            if (all[3] == 3 || all[3] == 4) keep = frames(body, all[3], all[5] & 0xff);
        }
        for (String[] w : WRITE) {
            String v = tags.getOrDefault(w[0], "").trim();
            // A new year also drops the version 4 date frame, so the tag does not hold two
            // different years.
            if (w[1].equals("TYER") && !v.isEmpty()) keep.remove("TDRC");
            // A blank or missing value removes the field's frame.
            if (v.isEmpty()) { keep.remove(w[1]); continue; }
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            // Encoding 1 is UTF-16 with a byte-order mark, and FF FE marks little-endian, which
            // matches the UTF_16LE bytes that follow.
            t.write(1);
            t.write(0xff);
            t.write(0xfe);
            t.write(v.getBytes(StandardCharsets.UTF_16LE));
            // On a LinkedHashMap, replacing a frame keeps its old position, and a new frame goes
            // at the end.
            keep.put(w[1], t.toByteArray());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : keep.entrySet()) {
            int n = e.getValue().length;
            body.write(e.getKey().getBytes(StandardCharsets.ISO_8859_1));
            // Frame sizes in version 2.3 are plain 32-bit big-endian numbers, followed by two zero
            // flag bytes.
            body.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n, 0, 0});
            body.write(e.getValue());
        }
        int size = body.size();
        try (OutputStream o = new FileOutputStream(out)) {
            // The header says version 2.3 with no flags, and its size is split into four 7-bit
            // syncsafe groups.
            o.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f),
                    (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)});
            body.writeTo(o);
            // audio is 0 when the source had no tag, so the whole file follows the new tag.
            o.write(all, audio, all.length - audio);
        }
    }
}
