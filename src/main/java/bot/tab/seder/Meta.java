package bot.tab.seder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** File-metadata helpers: capture dates from EXIF, video headers and filenames */
public final class Meta {
	private Meta() {
	}

	/** A sortable date with provenance, e.g. photo capture date */
	public static final class When {
		public final int y;
		public final int m;
		public final int d;
		public final String src;
		public final boolean camera;

		When(int y, int m, int d, String src, boolean camera) {
			this.y = y;
			this.m = m;
			this.d = d;
			this.src = src;
			this.camera = camera;
		}

	}

	/**
	 * Seconds from 1904-01-01 to 1970-01-01 UTC; mvhd times count from 1904, so this is subtracted
	 * to reach Unix time.
	 */
	static final long EPOCH_1904 = 2082844800L;
	/**
	 * The lookbehind stops a match from starting inside a longer digit run; the separators between
	 * year, month and day are optional.
	 */
	static final Pattern ND = Pattern
			.compile("(?<!\\d)((?:19|20)\\d{2})[-_.]?(0[1-9]|1[0-2])[-_.]?(0[1-9]|[12]\\d|3[01])");
	/**
	 * Same date as ND followed by hour, minute and second, e.g. "20190602_185010".
	 */
	static final Pattern NT = Pattern
			.compile("(?<!\\d)((?:19|20)\\d{2})[-_.]?(0[1-9]|1[0-2])[-_.]?(0[1-9]|[12]\\d|3[01])[-_. ]?([01]\\d|2[0-3])[-_.]?([0-5]\\d)[-_.]?([0-5]\\d)");

	/**
	 * Only ranges are checked, so 2019-02-31 passes; years run from 1980 to one past the current
	 * year.
	 */
	static boolean okDate(int y, int m, int d) {
		int cy = Calendar.getInstance().get(Calendar.YEAR);
		return y >= 1980 && y <= cy + 1 && m >= 1 && m <= 12 && d >= 1 && d <= 31;
	}

	/** The file's date: EXIF for pictures, the mvhd atom for videos, then the filename, then "modified" */
	public static When of(File f, String kind) {
		String ln = f.getName().toLowerCase(Locale.ROOT);
		// Stays false unless the picture's EXIF could be read
		boolean camera = false;
		try {
			if (kind.equals("Pictures") && (ln.endsWith(".jpg") || ln.endsWith(".jpeg") || ln.endsWith(".jfif"))) {
				int[] ex = exif(f);
				if (ex != null) {
					// The camera flag is kept even when the date is rejected, so the name and
					// modified fallbacks still report it.
					camera = (ex[3] == 1);
					if (okDate(ex[0], ex[1], ex[2]))
						return new When(ex[0], ex[1], ex[2], "exif", camera);
				}
			} else if (kind.equals("Videos") && (ln.endsWith(".mp4") || ln.endsWith(".mov") || ln.endsWith(".m4v")
					|| ln.endsWith(".3gp") || ln.endsWith(".3gpp"))) {
				long t = videoTime(f);
				if (t > 0) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(t);
					// Calendar.MONTH is zero-based, hence the +1.
					int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
					// Video dates before 1995 are taken as a never-set device clock
					if (okDate(y, m, d) && y >= 1995)
						return new When(y, m, d, "video", false);
				}
			}
		} catch (Throwable ignored) {
		}
		int[] nd = nameDate(f.getName());
		if (nd != null)
			return new When(nd[0], nd[1], nd[2], "name", camera);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(f.lastModified());
		return new When(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), "modified",
				camera);
	}

	/** A plausible date embedded in a filename; null when none */
	public static int[] nameDate(String name) {
		// An eight-digit date embedded in a filename (IMG-YYYYMMDD, "2019-06-02 ..."),
		// accepted only when it passes okDate
		Matcher mt = ND.matcher(name);
		// Every match is tried in order and the first plausible one wins.
		while (mt.find()) {
			int y = Integer.parseInt(mt.group(1)), m = Integer.parseInt(mt.group(2)),
					d = Integer.parseInt(mt.group(3));
			if (okDate(y, m, d))
				return new int[] { y, m, d };
		}
		return null;
	}

	/**
	 * The capture moment as epoch millis: the EXIF date and time first, then a date plus
	 * time embedded in the filename, else 0
	 */
	public static long takenAt(File f) {
		String ln = f.getName().toLowerCase(Locale.ROOT);
		try {
			if (ln.endsWith(".jpg") || ln.endsWith(".jpeg") || ln.endsWith(".jfif")) {
				// Only the first 64KB are read here
				int[] ex = exif(f, 65536);
				// ex[4] is -1 when the EXIF date had no usable time.
				if (ex != null && ex[4] >= 0 && okDate(ex[0], ex[1], ex[2])) {
					Calendar c = Calendar.getInstance();
					// clear() zeroes milliseconds and other leftover fields, so the result is the
					// exact second in the default time zone.
					c.clear();
					c.set(ex[0], ex[1] - 1, ex[2], ex[4], ex[5], ex[6]);
					return c.getTimeInMillis();
				}
			}
		} catch (Throwable ignored) {
		}
		// A date plus time embedded in the filename, e.g. "20190602_185010", read as local time
		Matcher tm = NT.matcher(f.getName());
		if (tm.find()) {
			int y = Integer.parseInt(tm.group(1)), mo = Integer.parseInt(tm.group(2)),
					d = Integer.parseInt(tm.group(3));
			if (okDate(y, mo, d)) {
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(y, mo - 1, d, Integer.parseInt(tm.group(4)), Integer.parseInt(tm.group(5)),
						Integer.parseInt(tm.group(6)));
				return c.getTimeInMillis();
			}
		}
		return 0;
	}

	/**
	 * Returns {y,m,d, camera, h,mi,s} from the JPEG's EXIF block, or null when there is
	 * none. camera is 1 when the EXIF carries a Make; h is -1 when the time is absent
	 */
	static int[] exif(File f) throws IOException {
		return exif(f, 256 * 1024);
	}

	static int[] exif(File f, int max) throws IOException {
		// Only the head of the file is read; EXIF that starts beyond max is not seen.
		int cap = (int) Math.min(f.length(), max);
		byte[] buf = new byte[cap];
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.readFully(buf);
		}
		if (cap < 4 || (buf[0] & 0xFF) != 0xFF || (buf[1] & 0xFF) != 0xD8)
			return null;
		int i = 2;
		while (i + 4 <= cap) {
			if ((buf[i] & 0xFF) != 0xFF)
				return null;
			int marker = buf[i + 1] & 0xFF;
			// SOI, RST0-RST7 and TEM are standalone markers with no length field.
			if (marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) {
				i += 2;
				continue;
			}
			// A 0xFF fill byte before the real marker; advance one byte and retry.
			if (marker == 0xFF) {
				i++;
				continue;
			}
			// The length counts its own two bytes but not the marker, hence i += 2 + len below.
			int len = ((buf[i + 2] & 0xFF) << 8) | (buf[i + 3] & 0xFF);
			// Start-of-scan or end-of-image: metadata segments come before these, so the search
			// ends.
			if (marker == 0xDA || marker == 0xD9)
				return null;
			// "Exif" is followed by two padding bytes; the TIFF header begins at i + 10.
			if (marker == 0xE1 && i + 10 < cap && buf[i + 4] == 'E' && buf[i + 5] == 'x' && buf[i + 6] == 'i'
					&& buf[i + 7] == 'f') {
				int tiff = i + 10;
				int tiffEnd = Math.min(cap, i + 2 + len);
				return tiff(buf, tiff, tiffEnd);
			}
			i += 2 + len;
		}
		return null;
	}

	/** Parses the TIFF block at t into {y,m,d, camera, h,mi,s}; the date stays zero when no date tag exists */
	static int[] tiff(byte[] b, int t, int end) {
		if (t + 8 > end)
			return null;
		// "II" marks little-endian; anything else is read as big-endian.
		boolean le = (b[t] == 'I');
		// IFD offsets are relative to the TIFF header start, not the file.
		int ifd0 = t + i32(b, t + 4, le);
		String[] dt = new String[3];
		boolean[] camera = { false };
		int exifIfd = readIfd(b, t, ifd0, end, le, dt, camera);
		if (exifIfd > 0)
			readIfd(b, t, t + exifIfd, end, le, dt, camera);
		// Priority is DateTimeOriginal, then DateTimeDigitized, then DateTime.
		String raw = dt[0] != null ? dt[0] : (dt[1] != null ? dt[1] : dt[2]);
		int[] out = { 0, 0, 0, camera[0] ? 1 : 0, -1, 0, 0 };
		if (raw != null && raw.length() >= 10) {
			try {
				// The layout is "YYYY:MM:DD HH:MM:SS", e.g. "2019:06:02 18:50:10" gives
				// {2019,6,2,1?,18,50,10}. A bad date leaves zeros, which okDate rejects.
				out[0] = Integer.parseInt(raw.substring(0, 4));
				out[1] = Integer.parseInt(raw.substring(5, 7));
				out[2] = Integer.parseInt(raw.substring(8, 10));
			} catch (Exception ignored) {
			}
			try {
				if (raw.length() >= 19) {
					out[4] = Integer.parseInt(raw.substring(11, 13));
					out[5] = Integer.parseInt(raw.substring(14, 16));
					out[6] = Integer.parseInt(raw.substring(17, 19));
				}
			} catch (Exception e) {
				// A partial time parse marks the time absent again.
				out[4] = -1;
			}
		}
		return out;
	}

	static int readIfd(byte[] b, int t, int ifd, int end, boolean le, String[] dt, boolean[] camera) {
		if (ifd < t || ifd + 2 > end)
			return 0;
		int count = u16(b, ifd, le);
		int exifIfd = 0;
		// Each entry is 12 bytes after the 2-byte count; counts of 1000 or more are not read.
		for (int i = 0; i < count && count < 1000; i++) {
			int e = ifd + 2 + i * 12;
			if (e + 12 > end)
				break;
			int tag = u16(b, e, le), type = u16(b, e + 2, le), n = i32(b, e + 4, le);
			int val = i32(b, e + 8, le);
			if (tag == 0x8769) {
				exifIfd = val;
				continue;
			}
			// Make as ASCII with more than just the terminator.
			if (tag == 0x010F && type == 2 && n > 1) {
				camera[0] = true;
				continue;
			}
			if (tag == 0x9003 || tag == 0x9004 || tag == 0x0132) {
				// ASCII values longer than four bytes sit at an offset from the TIFF start, which
				// val holds.
				if (type != 2 || n < 19)
					continue;
				int at = t + val;
				if (at < t || at + 19 > end)
					continue;
				String s = new String(b, at, 19, StandardCharsets.US_ASCII);
				// All-zero or blank placeholder dates are skipped.
				if (s.startsWith("0000") || s.trim().isEmpty())
					continue;
				dt[tag == 0x9003 ? 0 : (tag == 0x9004 ? 1 : 2)] = s;
			}
		}
		return exifIfd;
	}

	static int u16(byte[] b, int o, boolean le) {
		return le ? (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) : ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF);
	}

	/**
	 * The result is signed, so offsets with the top bit set come out negative; callers check for
	 * that.
	 */
	static int i32(byte[] b, int o, boolean le) {
		return le ? (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24)
				: ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
	}

	/** Movie capture time from the mvhd atom, epoch ms; 0 when absent or implausible */
	static long videoTime(File f) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			long len = raf.length();
			long pos = 0;
			for (int hops = 0; pos + 8 <= len && hops < 64; hops++) {
				raf.seek(pos);
				long size = raf.readInt() & 0xFFFFFFFFL;
				int type = raf.readInt();
				long header = 8;
				// Size 1 means a 64-bit size follows the type; size 0 means the box runs to end of
				// file.
				if (size == 1) {
					size = raf.readLong();
					header = 16;
				} else if (size == 0) {
					size = len - pos;
				}
				// A size below the header would make pos stall or move backwards.
				if (size < header)
					return 0;
				if (type == 0x6D6F6F76) { // moov
					long end = Math.min(len, pos + size), p = pos + header;
					for (int h = 0; p + 8 <= end && h < 256; h++) {
						raf.seek(p);
						long cs = raf.readInt() & 0xFFFFFFFFL;
						int ct = raf.readInt();
						if (cs < 8)
							return 0;
						if (ct == 0x6D766864) { // mvhd
							// Version 1 stores 64-bit times; version 0 stores unsigned 32-bit
							// ones.
							int v = raf.readUnsignedByte();
							// The 3-byte flags field comes before creation_time.
							raf.skipBytes(3);
							long secs = (v == 1) ? raf.readLong() : (raf.readInt() & 0xFFFFFFFFL);
							if (secs <= EPOCH_1904)
								return 0;
							// For example, secs = 2082844800 + 86400 gives 86400000 ms, which is
							// 1970-01-02 UTC.
							return (secs - EPOCH_1904) * 1000L;
						}
						p += cs;
					}
					return 0;
				}
				pos += size;
			}
		}
		return 0;
	}

}
