/*
 * Builds the geo view of photos. scan gathers each non-directory .jpg/.jpeg index entry outside
 * the trash and protected paths. It reuses a cached row when the size:mtime signature matches;
 * otherwise it reads GPS from the file through gps and tiffGps. It then rewrites map.json under
 * LOCK. points reads that cache back, and route runs points directly and scan as a background job.
 */
package bot.tab.seder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geo view: every geotagged JPEG as a point, with the coordinates cached per file
 */
final class PhotoMap {

	/**
	 * Held around the cache write in scan; load reads the file without taking it.
	 */
	static final Object LOCK = new Object();

	static File cacheFile(Core c) {
		return new File(Tools.dataDir(c, "t24"), "map.json");
	}

	/** path -> [sig, lat, lon, mtime] ; a 1-element list records only "no coordinates" */
	@SuppressWarnings("unchecked")
	static Map<String, Object> load(Core c) {
		try {
			File f = cacheFile(c);
			if (f.isFile()) {
				Object o = Json.parse(FileMgr.readText(f));
				if (o instanceof Map) {
					return (Map<String, Object>) o;
				}
			}
		} catch (Exception ignored) {
		}
		// A missing, unparsable or non-object cache gives an empty map, so scan re-reads every
		// photo.
		return new LinkedHashMap<>();
	}

	static boolean jpeg(String ln) {
		return ln.endsWith(".jpg") || ln.endsWith(".jpeg");
	}

	/** GPS {lat,lon} from a JPEG's APP1 EXIF; null when the photo carries none */
	static double[] gps(File f) {
		byte[] buf;
		int cap;
		try (InputStream in = new FileInputStream(f)) {
			cap = (int) Math.min(f.length(), 128 * 1024);
			buf = new byte[cap];
			int got = 0;
			while (got < cap) {
				int n = in.read(buf, got, cap - got);
				if (n <= 0) {
					break;
				}
				got += n;
			}
		} catch (IOException e) {
			return null;
		}
		if (cap < 4 || (buf[0] & 0xFF) != 0xFF || (buf[1] & 0xFF) != 0xD8) {
			return null;
		}
		int i = 2;
		// Walks JPEG segments: 0xFF, a marker, then a big-endian length that counts its own two
		// bytes, so the next segment starts at i+2+len; start-of-scan or end-of-image ends the
		// search.
		while (i + 4 < cap) {
			if ((buf[i] & 0xFF) != 0xFF) {
				return null;
			}
			int marker = buf[i + 1] & 0xFF, len = ((buf[i + 2] & 0xFF) << 8) | (buf[i + 3] & 0xFF);
			if (marker == 0xDA || marker == 0xD9) {
				return null;
			}
			if (marker == 0xE1 && i + 10 < cap && buf[i + 4] == 'E' && buf[i + 5] == 'x' && buf[i + 6] == 'i'
					&& buf[i + 7] == 'f') {
				// The TIFF header begins 10 bytes into the segment, after marker, length and the
				// six-byte Exif identifier; the end is clamped to the segment or to the bytes
				// read.
				return tiffGps(buf, i + 10, Math.min(cap, i + 2 + len));
			}
			i += 2 + len;
		}
		return null;
	}

	static double[] tiffGps(byte[] b, int t, int end) {
		try {
			boolean le = (b[t] == 'I');
			int ifd0 = t + Meta.i32(b, t + 4, le);
			int gpsOff = -1;
			// Offsets are relative to the TIFF start t; an index past the buffer throws and is
			// caught below as null.
			int count = Meta.u16(b, ifd0, le);
			for (int i = 0; i < count; i++) {
				int e = ifd0 + 2 + i * 12;
				if (Meta.u16(b, e, le) == 0x8825) {
					gpsOff = Meta.i32(b, e + 8, le);
				}
			}
			if (gpsOff < 0) {
				return null;
			}
			int g = t + gpsOff;
			if (g + 2 > end) {
				return null;
			}
			int n = Meta.u16(b, g, le);
			double lat = Double.NaN, lon = Double.NaN;
			char latRef = 'N', lonRef = 'E';
			for (int i = 0; i < n; i++) {
				int e = g + 2 + i * 12;
				if (e + 12 > end) {
					break;
				}
				int tag = Meta.u16(b, e, le);
				if (tag == 1) {
					// The reference letter fits in the entry's value field, so its first byte is
					// read directly.
					latRef = (char) b[e + 8];
				} else if (tag == 3) {
					lonRef = (char) b[e + 8];
				} else if (tag == 2 || tag == 4) {
					// Three rationals (degrees, minutes, seconds) at the offset: 48/1, 51/1,
					// 2400/100 give 48 + 51/60 + 24/3600 = 48.856667.
					int v = t + Meta.i32(b, e + 8, le);
					if (v + 24 > end) {
						continue;
					}
					double deg = rat(b, v, le) + rat(b, v + 8, le) / 60.0
							+ rat(b, v + 16, le) / 3600.0;
					if (tag == 2) {
						lat = deg;
					} else {
						lon = deg;
					}
				}
			}
			if (Double.isNaN(lat) || Double.isNaN(lon)) {
				return null;
			}
			if (latRef == 'S') {
				lat = -lat;
			}
			if (lonRef == 'W') {
				lon = -lon;
			}
			// Exactly 0,0 is treated as no fix, as are out-of-range values.
			if (lat == 0 && lon == 0 || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
				return null;
			}
			return new double[] { lat, lon };
		} catch (RuntimeException e) {
			return null;
		}
	}

	static double rat(byte[] b, int o, boolean le) {
		long num = Meta.i32(b, o, le) & 0xFFFFFFFFL, den = Meta.i32(b, o + 4, le) & 0xFFFFFFFFL;
		// A zero denominator yields 0 rather than infinity or NaN.
		return den == 0 ? 0 : (double) num / den;
	}

	static int scan(Core c, Tools.Job job) throws IOException {
		FileMgr.ensureFresh(c);
		// Rebuild any storage index older than five minutes before reading it
		for (Object[] st : FileMgr.storages(c)) {
			File canon = (File) st[1];
			if (System.currentTimeMillis() - FileMgr.idx(c, canon.getPath()).built > 5 * 60_000) {
				FileMgr.rebuild(c, canon);
			}
		}
		List<FileMgr.Ent> photos = new ArrayList<>();
		for (FileMgr.Ent e : FileMgr.allEnts(c, "all")) {
			if (!e.dir && jpeg(e.lname) && !e.path.contains("/" + Core.TRASH + "/") && !FileMgr.isProtected(e.path)) {
				photos.add(e);
			}
		}
		Map<String, Object> old = load(c), out = new LinkedHashMap<>();
		int located = 0, i = 0;
		for (FileMgr.Ent e : photos) {
			if (job != null && job.cancel.get()) {
				break;
			}
			// Either a new size or a new mtime, e.g. "204800:1559497810000", forces a fresh EXIF
			// read.
			String sig = e.size + ":" + e.mtime;
			Object prev = old.get(e.path);
			List<Object> row;
			if (prev instanceof List && sig.equals(((List<?>) prev).get(0))) {
				row = Tools.list(prev);
			} else {
				double[] gp = gps(new File(e.path));
				// A one-element row records "no coordinates"; coordinates are rounded to six
				// decimals, e.g. 48.8566667 becomes 48.856667.
				row = (gp == null) ? new ArrayList<>(Collections.singletonList(sig))
						: new ArrayList<>(Arrays.asList(sig, Math.round(gp[0] * 1_000_000) / 1_000_000.0,
								Math.round(gp[1] * 1_000_000) / 1_000_000.0, e.mtime));
			}
			// out is built fresh, so paths no longer among the photos drop out of the cache.
			out.put(e.path, row);
			if (row.size() > 1) {
				located++;
			}
			i++;
			// Progress is updated every 64 photos, in per-mille: 128 of 500 photos gives 256.
			if (job != null && (i & 0x3F) == 0) {
				job.pm.set(i * 1000L / Math.max(1, photos.size()));
				job.label = located + " photos with a place so far";
			}
		}
		synchronized (LOCK) {
			FileMgr.writeText(cacheFile(c), Json.str(out));
		}
		return located;
	}

	static Object points(Core c) {
		List<Object> pts = new ArrayList<>();
		Map<String, Object> cache = load(c);
		for (Map.Entry<String, Object> en : cache.entrySet()) {
			List<Object> row = Tools.list(en.getValue());
			// Rows shorter than four carry no place; files gone since the scan are skipped but
			// stay cached.
			if (row.size() < 4 || !new File(en.getKey()).isFile()) {
				continue;
			}
			int sl = en.getKey().lastIndexOf('/');
			pts.add(Json.obj("p", en.getKey(), "n", en.getKey().substring(sl + 1), "lat", row.get(1), "lon",
					row.get(2), "t", row.get(3)));
		}
		// scanned counts every cached entry, including photos without a place.
		return Json.obj("points", pts, "scanned", cache.size(), "ready", cacheFile(c).isFile());
	}

	static Object route(final Core c, String op, Map<String, Object> p) throws Exception {
		switch (op) {
		case "points":
			return points(c);
		case "scan":
			return Tools.start("map", new Tools.Work() {
				@Override
				public Map<String, Object> run(Tools.Job j) throws Exception {
					return Json.obj("withPlace", scan(c, j));
				}
			});
		default:
			throw new Core.UserError("Unknown request " + op);
		}
	}
}
