/*
 * Serves the Seder API endpoints for a Shabbos lock computed from sunset at a saved place, a
 * low-storage alert, batch file renaming with undo records, duplicate-contact grouping and
 * merging, a PIN-guarded kids app list, and photo decoding for OCR. route maps each path to a
 * handler, and guard is a separate check that blocks work paths while the Shabbos window is open.
 * Settings live in one Prefs map under the data directory, which each setter reads whole, changes
 * and writes back once. The rename and contacts handlers write JSON undo records into their own
 * folders, and the undo handlers mark a record with .done when nothing is left to restore.
 */
package bot.tab.seder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** Seder API handlers: Shabbos, low storage, rename, contacts, kids' apps and OCR. */
final class V34 {
    private V34() {}

    /** Dispatches one Seder request; unknown paths become user errors. */
    static Object route(Core c, String p, Map<String, Object> b) throws Exception {
        // Each case either returns a map ready for JSON or throws Core.UserError. The zip case
        // only reports the lookup; shabbos/set is what saves a place.
        switch (p) {
            case "/api/v34/shabbos/get": return shabGet(c, now());
            case "/api/v34/shabbos/set": return shabSet(c, b);
            case "/api/v34/shabbos/zip":
                String[] z = zipFind(c, Json.s(b, "zip", ""));
                if (z == null) throw new Core.UserError("Zip code not found. Type 5 numbers, like 12734.");
                // zipFind's fields are zip, latitude, longitude and two place parts; the last two
                // are joined as "part3, part4".
                return Json.obj("zip", z[0], "lat", Double.parseDouble(z[1]), "lon", Double.parseDouble(z[2]),
                        "place", z[3] + ", " + z[4]);
            case "/api/v34/low/get": return lowGet(c);
            case "/api/v34/low/set": return lowSet(c, b);
            case "/api/v34/rename/preview": return renamePreview(c, Core.strList(b.get("paths")), b);
            case "/api/v34/rename/apply": return renameApply(c, Core.strList(b.get("paths")), b);
            case "/api/v34/rename/last": return renameLast(c);
            case "/api/v34/rename/undo": return renameUndo(c, Json.s(b, "id", ""));
            case "/api/v34/contacts/perm": return Json.obj("perm", c.pf.contactsPerm());
            case "/api/v34/contacts/ask": c.pf.contactsAsk(); return Json.obj("ok", true);
            case "/api/v34/contacts/scan": return contactsScan(c);
            case "/api/v34/contacts/merge": return contactsMerge(c, b);
            case "/api/v34/contacts/undo": return contactsUndo(c, Json.s(b, "id", ""));
            case "/api/v34/contacts/open":
                // When no native layer exists nothing is opened, but ok is still returned.
                FileMgr.Native nat = FileMgr.nat(c);
                if (nat != null) nat.openFile(Json.s(b, "path", ""));
                return Json.obj("ok", true);
            case "/api/v34/kids/get": return kidsGet(c, Json.b(b, "all", false));
            case "/api/v34/kids/set": return kidsSet(c, b);
            case "/api/v34/kids/pin": return kidsPin(c, Json.s(b, "pin", ""), Json.s(b, "old", ""));
            case "/api/v34/kids/on": return kidsOnOff(c, true, Json.s(b, "pin", ""));
            case "/api/v34/kids/off": return kidsOnOff(c, false, Json.s(b, "pin", ""));
            // kidsCheck throws on a missing or wrong PIN, so reaching the return means the PIN
            // matched.
            case "/api/v34/kids/check": kidsCheck(c, Json.s(b, "pin", "")); return Json.obj("ok", true);
            case "/api/v34/kids/open": return kidsOpen(c, Json.s(b, "pkg", ""));
            case "/api/v34/kids/sys": c.pf.kidsSystem(Json.s(b, "what", "")); return Json.obj("ok", true);
            case "/api/v34/ocr/img": return ocrImg(c, Json.s(b, "path", ""));
            default: throw new Core.UserError("Unknown: " + p);
        }
    }

    /**
     * place falls back to these when no coordinates are saved; they match the default "Ferndale,
     * NY" label and 12734 zip in shabGet.
     */
    static final double FERNDALE_LAT = 41.7349, FERNDALE_LON = -74.7345;
    /**
     * Candle lighting starts this many minutes before Friday sunset.
     */
    static final int CANDLE_MIN = 18;
    /**
     * Millisecond units; DAY steps the calendar in window and spaces low-storage alerts in
     * lowCheck.
     */
    static final long MIN = 60000L, HOUR = 3600000L, DAY = 86400000L;
    /**
     * Every formatter and the Friday search read this through tz(), so changing it moves both the
     * shown times and which local day counts as Friday.
     */
    static TimeZone TZ;                    // null means the phone timezone
    /**
     * guard matches it against the whole path, so any path containing one of these words is work,
     * e.g. "/api/v34/rename/apply" or "/api/v34/kids/open".
     */
    static final Pattern WORK = Pattern.compile(
            ".*(recycle|clean|apply|delete|empty|/run|start|merge|rename|move|copy|save|undo|restore|download"
                    + "|install|upload|organize|backup|shrink|cut|make|scan|jobs/new|send|open).*");

    /** Sunset in UTC millis for a date and place, refined over three passes. */
    static long sunset(int y, int mo, int d, double lat, double lon) {
        // The date is taken as a UTC calendar date, and the result is that midnight plus the
        // computed minutes.
        Calendar g = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        g.clear();
        g.set(y, mo - 1, d, 0, 0, 0);
        long t0 = g.getTimeInMillis();
        // Converts epoch milliseconds to a Julian day number for the solar formulas.
        double jd = 2440587.5 + t0 / 86400000.0;
        // The first estimate is 1020 minutes (17:00 UTC). Each pass recomputes the sun's position
        // at the previous estimate and feeds the new sunset minute back in.
        double guess = 17 * 60, riset = guess;
        for (int it = 0; it < 3; it++) {
            // Julian centuries from the J2000 epoch to the guessed minute of this day.
            double t = (guess / 1440.0 + jd - 2451545.0) / 36525.0;
            double l0 = (280.46646 + t * (36000.76983 + 0.0003032 * t)) % 360;
            if (l0 < 0) l0 += 360;
            double M = 357.52911 + t * (35999.05029 - 0.0001537 * t);
            double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
            double c = Math.sin(Math.toRadians(M)) * (1.914602 - t * (0.004817 + 0.000014 * t))
                    + Math.sin(Math.toRadians(2 * M)) * (0.019993 - 0.000101 * t)
                    + Math.sin(Math.toRadians(3 * M)) * 0.000289;
            double omr = Math.toRadians(125.04 - 1934.136 * t);
            // Apparent ecliptic longitude of the sun, in radians, used with the obliquity for the
            // declination.
            double lambda = Math.toRadians(l0 + c - 0.00569 - 0.00478 * Math.sin(omr));
            double mE = 23 + (26 + ((21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0)) / 60.0;
            double omm = mE + 0.00256 * Math.cos(omr);
            double decl = Math.asin(Math.sin(Math.toRadians(omm)) * Math.sin(lambda));
            double yy = Math.pow(Math.tan(Math.toRadians(omm) / 2.0), 2.0);
            // Equation of time in minutes, the gap between solar and clock noon.
            double eq = 4 * Math.toDegrees(yy * Math.sin(Math.toRadians(2 * l0))
                    - 2 * e * Math.sin(Math.toRadians(M))
                    + 4 * e * yy * Math.sin(Math.toRadians(M)) * Math.cos(Math.toRadians(2 * l0))
                    - 0.5 * yy * yy * Math.sin(Math.toRadians(4 * l0))
                    - 1.25 * e * e * Math.sin(Math.toRadians(2 * M)));
            // Sunset hour angle. The cosine is clamped to [-1, 1] so that at latitudes where the
            // sun stays up or down acos yields 0 or 180 degrees instead of NaN.
            double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    Math.cos(Math.toRadians(90.833)) / (Math.cos(Math.toRadians(lat)) * Math.cos(decl))
                            - Math.tan(Math.toRadians(lat)) * Math.tan(decl)))));
            // Minutes after UTC midnight: noon (720), plus 4 minutes per degree of west longitude,
            // minus the equation of time, plus 4 minutes per hour-angle degree. At the default
            // longitude -74.7345, the longitude term adds about 299 minutes.
            riset = 720 - lon * 4 - eq + ha * 4;
            guess = riset;
        }
        // Minutes are turned into milliseconds and rounded before being added to the UTC midnight
        // base.
        return t0 + Math.round(riset * 60 * 1000);
    }

    /** Saved coordinates or Ferndale defaults. */
    static double[] place(Map<String, Object> s) {
        // Both values must be numbers; a saved latitude without a longitude falls back to both
        // defaults.
        Object lat = s.get("shabLat");
        Object lon = s.get("shabLon");
        if (lat instanceof Number && lon instanceof Number)
            return new double[]{((Number) lat).doubleValue(), ((Number) lon).doubleValue()};
        return new double[]{FERNDALE_LAT, FERNDALE_LON};
    }

    /** Havdalah offset, accepted only as 42, 50, or 72. */
    static int afterMin(Map<String, Object> s) {
        // A missing or non-number value gives 72, and any number outside the three allowed values,
        // such as 60, also becomes 72.
        long a = s.get("shabMin") instanceof Number ? ((Number) s.get("shabMin")).longValue() : 72;
        return (a == 42 || a == 50 || a == 72) ? (int) a : 72;
    }

    /** Returns the first Friday-evening to Saturday-evening window that has not ended by now. */
    static long[] window(long now, double lat, double lon, int after, TimeZone tz) {
        // look runs from two days before now to seven days after, which covers both the Friday
        // just past and the next one. For example, on Saturday night after havdalah, look=1 finds
        // Friday, whose window has ended, so the loop goes on to look=-6, the next Friday.
        for (int look = 2; look >= -7; look--) {
            Calendar f = Calendar.getInstance(tz);
            f.setTimeInMillis(now - look * DAY);
            // The weekday is judged in the given timezone, not in UTC.
            if (f.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) continue;
            int fy = f.get(Calendar.YEAR), fm = f.get(Calendar.MONTH) + 1, fd = f.get(Calendar.DAY_OF_MONTH);
            Calendar sat = Calendar.getInstance(tz);
            sat.clear();
            // Saturday is built at noon so that adding one day cannot land on the wrong date
            // across a daylight-saving change.
            sat.set(fy, fm - 1, fd, 12, 0, 0);
            sat.add(Calendar.DAY_OF_MONTH, 1);
            // The local Friday's year, month and day are passed to sunset, which treats them as a
            // UTC date and returns UTC millis.
            long start = sunset(fy, fm, fd, lat, lon) - CANDLE_MIN * MIN;
            long end = sunset(sat.get(Calendar.YEAR), sat.get(Calendar.MONTH) + 1,
                    sat.get(Calendar.DAY_OF_MONTH), lat, lon) + after * MIN;
            // A window that has not started yet is returned too, so callers must compare now with
            // start themselves.
            if (now < end) return new long[]{start, end};
        }
        // {0, 0} is returned only when no Friday in the range has an end still ahead.
        return new long[]{0, 0};
    }

    /** Returns the seder.now system property when set, else wall-clock time. */
    static long now() {
        // When the property holds a whole number it replaces the clock; an unparsable value is
        // ignored.
        String forced = System.getProperty("seder.now");
        if (forced != null) {
            try { return Long.parseLong(forced); } catch (Exception ignore) {}
        }
        return System.currentTimeMillis();
    }

    /** Returns the set timezone or the device default. */
    static TimeZone tz() { return TZ != null ? TZ : TimeZone.getDefault(); }

    /** Returns Shabbos end while it is active, or 0 when Seder is open. */
    static long shabbosUntil(File dataDir, long now) {
        // Any failure, including unreadable prefs, returns 0, so an error here never blocks a
        // request.
        try {
            Map<String, Object> s = Prefs.read(dataDir);
            if (!Boolean.TRUE.equals(s.get("shabOn"))) return 0;
            double[] pl = place(s);
            long[] w = window(now, pl[0], pl[1], afterMin(s), tz());
            // The end time is returned only inside [start, end); before candle lighting the next
            // window exists but this still returns 0.
            return (now >= w[0] && now < w[1]) ? w[1] : 0;
        } catch (Throwable t) { return 0; }
    }

    static boolean shabbos(File dataDir) { return shabbosUntil(dataDir, now()) > 0; }

    /** Parses a Seder date-time in the Seder timezone. */
    static long at(String s) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // unparsable text returns 0 instead of throwing.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            f.setTimeZone(tz());
            return f.parse(s).getTime();
        } catch (Exception e) { return 0; }
    }

    /** Formats a Shabbos time of day. */
    static String hm(long when) {
        // Produces text such as "6:42 PM" in the Seder timezone.
        SimpleDateFormat f = new SimpleDateFormat("h:mm a", Locale.US);
        f.setTimeZone(tz());
        return f.format(new Date(when));
    }

    /** Formats a Shabbos date and time. */
    static String dayHm(long when) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM d, h:mm a", Locale.US);
        f.setTimeZone(tz());
        return f.format(new Date(when));
    }

    /** Returns current Shabbos settings and the next candle and havdalah times. */
    static Object shabGet(Core c, long now) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        double[] pl = place(s);
        int after = afterMin(s);
        long[] w = window(now, pl[0], pl[1], after, tz());
        boolean on = Boolean.TRUE.equals(s.get("shabOn"));
        // Same test as shabbosUntil, but against the passed-in now and the prefs already read.
        boolean locked = on && now >= w[0] && now < w[1];
        // The zip and place defaults describe the same location as the Ferndale fallback
        // coordinates from place.
        return Json.obj("on", on, "locked", locked, "until", locked ? w[1] : 0,
                "untilText", locked ? hm(w[1]) : "",
                "zip", Json.s(s, "shabZip", "12734"), "place", Json.s(s, "shabPlace", "Ferndale, NY"),
                "lat", pl[0], "lon", pl[1], "after", after, "candleMin", CANDLE_MIN,
                "next", Json.obj("start", w[0], "end", w[1], "startText", dayHm(w[0]), "endText", dayHm(w[1])));
    }

    /** Stores Shabbos settings; during Shabbos the mode cannot be switched off. */
    static Object shabSet(Core c, Map<String, Object> b) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        // The lock is checked before any field changes, so a request that both switches the mode
        // off and sets a zip is rejected as a whole.
        boolean shab = shabbosUntil(c.dataDir, now()) > 0;
        // Only an explicit "on" that is not true is refused; zip and havdalah changes still go
        // through during Shabbos.
        if (shab && b.containsKey("on") && !Boolean.TRUE.equals(b.get("on")))
            throw new Core.UserError("It is Shabbos now. Seder opens Motzei Shabbos.");
        if (b.containsKey("zip")) {
            String[] z = zipFind(c, Json.s(b, "zip", ""));
            // The lookup failure throws before anything is written, so a bad zip leaves every
            // setting as it was.
            if (z == null) throw new Core.UserError("Zip code not found. Type 5 numbers, like 12734.");
            s.put("shabZip", z[0]);
            s.put("shabLat", Double.parseDouble(z[1]));
            s.put("shabLon", Double.parseDouble(z[2]));
            s.put("shabPlace", z[3] + ", " + z[4]);
        }
        if (b.containsKey("after")) {
            long a = Json.l(b, "after", 72);
            // Same whitelist as afterMin, so a stored value always reads back unchanged.
            s.put("shabMin", (a == 42 || a == 50 || a == 72) ? a : 72);
        }
        // Any value other than true turns the mode off, including a missing or non-boolean one.
        if (b.containsKey("on")) s.put("shabOn", Boolean.TRUE.equals(b.get("on")));
        Prefs.write(c.dataDir, s);
        // Returns state rebuilt from the freshly written prefs.
        return shabGet(c, now());
    }

    /** Rejects work requests while Shabbos mode is active. */
    static void guard(Core c, String p) {
        // Shabbos endpoints, ping and account paths always pass; any other path passes only when
        // WORK does not match it, e.g. "/api/v34/low/get".
        if (p.startsWith("/api/v34/shabbos/") || p.equals("/api/ping") || p.startsWith("/api/acct/")
                || !WORK.matcher(p).matches()) return;
        long u = shabbosUntil(c.dataDir, now());
        // The error names the time the window ends.
        if (u > 0) throw new Core.UserError("Shabbos mode - opens Motzei Shabbos at " + hm(u));
    }

    /** Finds a five-digit zip in the bundled gzip file and returns the line's fields. */
    static String[] zipFind(Core c, String zip) {
        // Non-digits are stripped first: "127 34" becomes "12734", while "12734-0001" becomes nine
        // digits and is rejected.
        String z = zip == null ? "" : zip.replaceAll("\\D", "");
        if (z.length() != 5) return null;
        FileMgr.Native nat = FileMgr.nat(c);
        // The gzip data comes from the native layer; without it every lookup returns null.
        byte[] gz = nat != null ? nat.asset("zips.txt.gz") : null;
        if (gz == null) return null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gz)), "UTF-8"))) {
            // The key includes the "|" separator so that only the whole first field matches. Split
            // limit -1 keeps trailing empty fields, and the scan stops at the first matching line.
            String key = z + "|", ln;
            while ((ln = r.readLine()) != null) if (ln.startsWith(key)) return ln.split("\\|", -1);
        } catch (IOException ignore) {}
        return null;
    }

    // Low-storage alert settings.
    static boolean lowOn(Map<String, Object> s) {
        // Only an explicit false turns the alert off, so a fresh prefs map has it on.
        Object a = s.get("lowOn");
        return !Boolean.FALSE.equals(a);
    }

    static int lowPct(Map<String, Object> s) {
        // Allowed thresholds are 5, 10 and 15 percent; anything else reads as 10.
        long p = s.get("lowPct") instanceof Number ? ((Number) s.get("lowPct")).longValue() : 10;
        return (p == 5 || p == 10 || p == 15) ? (int) p : 10;
    }

    /** Reports the low-storage switch, threshold, and measured free space. */
    static Object lowGet(Core c) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        // Space is measured on c.root; a total of 0 gives freePct 0 rather than dividing by zero.
        long tot = c.root.getTotalSpace(), free = c.root.getUsableSpace();
        // freePct keeps one decimal: 1,234 free of 10,000 gives round(123.4) = 123, which becomes
        // 12.3.
        return Json.obj("on", lowOn(s), "pct", lowPct(s),
                "freePct", tot > 0 ? Math.round(free * 1000.0 / tot) / 10.0 : 0,
                "free", free, "total", tot, "last", Json.l(s, "lowLast", 0));
    }

    static Object lowSet(Core c, Map<String, Object> b) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        if (b.containsKey("on")) s.put("lowOn", Boolean.TRUE.equals(b.get("on")));
        if (b.containsKey("pct")) {
            long p = Json.l(b, "pct", 10);
            // 5 and 15 are kept and anything else is stored as 10, matching lowPct's reading.
            s.put("lowPct", (p == 5 || p == 15) ? p : 10);
        }
        Prefs.write(c.dataDir, s);
        // The platform is told only after the write, so it sees the saved switch.
        c.pf.lowChanged(lowOn(s));
        return lowGet(c);
    }

    /** True when the low-storage alert should show, at most once a day. */
    static synchronized boolean lowCheck(File dataDir, long free, long total, long now) {
        // Being synchronized keeps two concurrent checks from both seeing the old lowLast and both
        // alerting.
        if (total <= 0) return false;
        Map<String, Object> s = Prefs.read(dataDir);
        if (!lowOn(s)) return false;
        if (shabbosUntil(dataDir, now) > 0) return false;   // no alert during Shabbos
        // The comparison is in fractional percent: 9.9% free with a 10 threshold alerts, exactly
        // 10% does not.
        if (free * 100.0 / total >= lowPct(s)) return false;
        long last = Json.l(s, "lowLast", 0);
        // The alert is held back within 24 hours of the last one. If the clock is now before
        // lastLow, it fires and lowLast is reset to the earlier time.
        if (last > 0 && now - last < DAY && now >= last) return false;
        // The timestamp is saved only when the alert is going to show.
        s.put("lowLast", now);
        Prefs.write(dataDir, s);
        return true;
    }

    /** Returns the low-storage message. */
    static String lowText(long free, long total) {
        // Whole percent, rounded and never below 0; total must be non-zero, which lowCheck makes
        // sure of before a true result.
        return "Only " + Math.max(0, Math.round(free * 100.0 / total)) + "% free ("
                + FileMgr.mb(free) + "). Tap Clean to make room.";
    }

    // Rename helpers.
    static String ext(String n) {
        // d > 0 means a leading dot is not an extension: ".nomedia" gives "" here, and stem keeps
        // the whole name. "a.tar.gz" gives ".gz".
        int d = n.lastIndexOf('.');
        return d > 0 ? n.substring(d) : "";
    }

    static String stem(String n) {
        int d = n.lastIndexOf('.');
        return d > 0 ? n.substring(0, d) : n;
    }

    /** Plans old and new names, suffixes collisions, and skips protected files. */
    static Plan plan(Core c, List<String> paths, Map<String, Object> opt) {
        // "prefix" and "date" are special; any other mode value numbers the files in sequence.
        String mode = Json.s(opt, "mode", "number");
        String text = Json.s(opt, "text", "").trim();
        // start is clamped at 0 or above and digits to 1..6, so digits 9 pads to 6.
        long start = Math.max(0, Json.l(opt, "start", 1));
        int pad = (int) Math.max(1, Math.min(6, Json.l(opt, "digits", 3)));
        String order = Json.s(opt, "order", "date");
        // Only date mode may run without text.
        if (!mode.equals("date") && text.isEmpty())
            throw new Core.UserError("Type a name first, like Trip");
        // Only the typed text is checked; old stems and dates come from existing names.
        if (!text.isEmpty()) FileMgr.checkName(text);
        Plan pl = new Plan();
        List<File> files = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String p : paths) {
            File f;
            // A path FileMgr.inside rejects becomes a skipped entry instead of failing the whole
            // plan.
            try { f = FileMgr.inside(c, p); }
            catch (Exception e) {
                pl.skipped.add(Json.obj("path", p, "error", "not on this phone")); continue;
            }
            // Repeats of the same resolved path are dropped without a skipped entry.
            if (!seen.add(f.getPath())) continue;
            if (!f.isFile()) {
                pl.skipped.add(Json.obj("path", p, "error", "file is gone")); continue;
            }
            if (FileMgr.isProtected(f.getPath())) {
                pl.skipped.add(Json.obj("path", p, "error", "protected (maaser / WhatsApp)")); continue;
            }
            if (f.getPath().contains("/" + Core.TRASH + "/")) {
                pl.skipped.add(Json.obj("path", p, "error", "in Seder Trash")); continue;
            }
            files.add(f);
        }
        // Throws only when nothing was usable and nothing was skipped; if every path was skipped,
        // a plan with no pairs is returned.
        if (files.isEmpty() && pl.skipped.isEmpty()) throw new Core.UserError("Pick some files first");
        // Date order is by modified time, with a case-insensitive name as tiebreak. Name order
        // ignores case. Any other order value keeps the given order.
        if ("date".equals(order)) Collections.sort(files, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                int r = Long.compare(a.lastModified(), b.lastModified());
                return r != 0 ? r : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        else if ("name".equals(order)) Collections.sort(files, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Day labels use the Seder timezone, so a photo near midnight is dated as that zone sees
        // it.
        SimpleDateFormat dayf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayf.setTimeZone(tz());
        // Numbering restarts at start for each day. With start 1, three files from one day and one
        // from the next get _001, _002, _003 and then _001.
        Map<String, Long> nextInDay = new HashMap<>();
        long seq = start;
        Set<String> clusters = new HashSet<>();   // lowercased old paths that may be re-chained
        // Lowercased because every collision test here ignores case.
        for (File f : files) clusters.add(f.getPath().toLowerCase(Locale.ROOT));
        Set<String> claimed = new HashSet<>();    // new paths this batch has already taken
        for (File f : files) {
            // The extension is lowercased: "IMG.JPG" ends in ".jpg".
            String name = f.getName(), e = ext(name).toLowerCase(Locale.ROOT);
            String base;
            // Prefix mode keeps the old stem: text "Trip" on "beach.jpg" gives "Trip_beach.jpg".
            if (mode.equals("prefix")) base = text + "_" + stem(name);
            else if (mode.equals("date")) {
                String day = dayf.format(new Date(f.lastModified()));
                Long cur = nextInDay.get(day);
                long n = cur == null ? start : cur + 1;
                nextInDay.put(day, n);
                base = (text.isEmpty() ? "" : text + "_") + day + "_" + pad(n, pad);
            } else {
                // The counter is shared by the whole batch: Trip with start 1 and digits 3 gives
                // Trip_001, Trip_002, and so on.
                base = text + "_" + pad(seq, pad);
                seq++;
            }
            File dst = new File(f.getParentFile(), base + e);
            // Collision suffixes start at 2: if Trip_001.jpg is taken the name becomes
            // Trip_001_2.jpg, then Trip_001_3.jpg.
            int k = 2;
            // A target is taken by a file staying put or by one chosen for an
            // earlier rename. A target inside the batch may be free once that
            // file is itself renamed.
            while (true) {
                String dp = dst.getPath().toLowerCase(Locale.ROOT);
                // An existing file counts as taken only if it is not in this batch and is not this
                // same file. So when two batch files swap names, each target is free, and a file
                // already carrying its target name becomes an unchanged pair.
                boolean taken = claimed.contains(dp) || (dst.exists()
                        && !clusters.contains(dp) && !dst.getPath().equalsIgnoreCase(f.getPath()));
                if (!taken) break;
                dst = new File(f.getParentFile(), base + "_" + k + e);
                k++;
            }
            // Claims are case-insensitive, so two batch files cannot receive names that differ
            // only in case.
            claimed.add(dst.getPath().toLowerCase(Locale.ROOT));
            pl.pairs.add(new String[]{f.getPath(), dst.getPath()});
        }
        return pl;
    }

    /**
     * Left-pads with zeros: pad(7, 3) is "007", and a wider number such as pad(1234, 3) stays
     * "1234".
     */
    static String pad(long n, int w) {
        String s = Long.toString(n);
        while (s.length() < w) s = "0" + s;
        return s;
    }

    static Object renamePreview(Core c, List<String> paths, Map<String, Object> opt) {
        Plan pl = plan(c, paths, opt);
        List<Object> items = new ArrayList<>();
        int unchanged = 0;
        for (String[] pr : pl.pairs) {
            // Unchanged pairs are still listed but are left out of count.
            boolean same = pr[0].equals(pr[1]);
            if (same) unchanged++;
            items.add(Json.obj("path", pr[0], "from", new File(pr[0]).getName(),
                    "to", new File(pr[1]).getName(), "same", same));
        }
        return Json.obj("items", items, "count", pl.pairs.size() - unchanged, "skipped", pl.skipped);
    }

    static File renameDir(Core c) {
        // The folder is created on every call, so callers never see it missing.
        File d = new File(c.dataDir, "rename");
        d.mkdirs();
        return d;
    }

    /** Renames in two stages so a swap or chain inside one batch cannot collide. */
    static synchronized Object renameApply(Core c, List<String> paths, Map<String, Object> opt) throws Exception {
        // synchronized keeps two renames apart, and busy() turns a rename away while other Seder
        // work runs.
        if (c.busy()) throw new Core.UserError("Seder is busy. Wait for it to finish.");
        Plan pl = plan(c, paths, opt);
        List<String[]> move = new ArrayList<>();
        // Pairs whose name would not change are dropped before anything moves.
        for (String[] p : pl.pairs) if (!p[0].equals(p[1])) move.add(p);
        if (move.isEmpty()) throw new Core.UserError("Nothing to rename");
        List<String> all = new ArrayList<>();
        for (String[] p : move) { all.add(p[0]); all.add(p[1]); }
        // Write access for both old and new paths is checked before the first move.
        c.ensureCanWrite(all);
        List<String[]> done = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        // Stage one: move every file to a temporary name.
        Map<String, File> temp = new LinkedHashMap<>();
        // One nanoTime tag is used per batch, and each temporary name is the old file name plus
        // that tag.
        String tag = ".seder-rn-" + System.nanoTime();
        for (String[] p : move) {
            File src = new File(p[0]);
            File tmp = new File(src.getParentFile(), src.getName() + tag);
            // A file that fails stage one stays under its old name and is not put in temp, so
            // stage two skips it.
            try { FileMgr.mvAny(c, c.writerFor(src), src, tmp); temp.put(p[0], tmp); }
            catch (Exception e) { failed.add(Json.obj("path", p[0], "error", e.getMessage())); }
        }
        for (String[] p : move) {
            File tmp = temp.get(p[0]);
            if (tmp == null) continue;
            File dst = new File(p[1]);
            try {
                // The target is checked again because a file may have appeared there after
                // planning; this failure also takes the restore path below.
                if (dst.exists()) throw new IOException("name taken");
                FileMgr.mvAny(c, c.writerFor(tmp), tmp, dst);
                done.add(p);
            } catch (Exception e) {
                // Put the file back under its old name rather than stranding it
                // under a temporary one; where that fails too, "at" says where it is.
                String at = null;
                try { FileMgr.mvAny(c, c.writerFor(tmp), tmp, new File(p[0])); }
                catch (Exception ignore) { at = tmp.getPath(); }
                failed.add(Json.obj("path", p[0], "error", e.getMessage(), "at", at));
            }
        }
        String id = "";
        if (!done.isEmpty()) {
            // The id is timestamped to the millisecond and is also the record's file name, so
            // names sort by time; renameUndo accepts ids of digits, dots and dashes.
            id = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US).format(new Date());
            List<Object> mv = new ArrayList<>();
            for (String[] p : done) mv.add(Json.obj("from", p[0], "to", p[1]));
            // The record lists only completed moves and is written only when at least one move
            // succeeded.
            Jobs.writeAtomic(new File(renameDir(c), id + ".json"), Json.str(
                    Json.obj("id", id, "when", System.currentTimeMillis(), "moves", mv)));
            List<String> changed = new ArrayList<>();
            for (String[] p : done) { changed.add(p[0]); changed.add(p[1]); }
            // Both the old and new paths of each move are reported to the media layer.
            c.pf.mediaChanged(changed);
            FileMgr.changed();
        }
        return Json.obj("renamed", done.size(), "failed", failed,
                "skipped", pl.skipped, "id", id);
    }

    static Object renameLast(Core c) {
        File[] js = renameDir(c).listFiles();
        if (js == null || js.length == 0) return Json.obj("id", "");
        // Timestamp names sort by time, and the .json suffix test skips records already marked
        // .done, so the newest one not yet undone is chosen.
        Arrays.sort(js);
        for (int i = js.length - 1; i >= 0; i--)
            if (js[i].getName().endsWith(".json")) {
                Map<String, Object> m = readJson(js[i]);
                // count is the number of stored moves, or 0 when moves is not a list.
                return Json.obj("id", Json.s(m, "id", ""), "when", m.get("when"),
                        "count", m.get("moves") instanceof List ? ((List) m.get("moves")).size() : 0);
            }
        return Json.obj("id", "");
    }

    static Map<String, Object> readJson(File f) {
        try {
            // Unreadable files or JSON that is not an object give an empty map, so callers fall
            // back to their defaults.
            Object o = Json.parse(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (Exception ignore) {}
        return new LinkedHashMap<>();
    }

    /** Moves each renamed file back to its old name, suffixing a path that has since been reused. */
    static synchronized Object renameUndo(Core c, String id) throws Exception {
        if (id.isEmpty()) {
            Object l = ((Map) renameLast(c)).get("id");
            id = l == null ? "" : l.toString();
        }
        // Accepts only digits, dots and dashes, the characters of ids made by renameApply.
        if (id.isEmpty() || !id.matches("[0-9.\\-]+")) throw new Core.UserError("Nothing to undo");
        File j = new File(renameDir(c), id + ".json");
        // A record already renamed to .done no longer exists under this name and lands here.
        if (!j.isFile()) throw new Core.UserError("That was already put back.");
        Map<String, Object> m = readJson(j);
        List<Object> moves = m.get("moves") instanceof List ? Tools.list(m.get("moves")) : new ArrayList<Object>();
        String tag = ".seder-rn-" + System.nanoTime();
        Map<Integer, File> temp = new LinkedHashMap<>();
        List<Object> failed = new ArrayList<>();
        // Moves that could not be put back stay in the record for another undo.
        List<Object> left = new ArrayList<>();
        // Stage one of the undo moves each current file (the record's "to") to a temporary name,
        // keyed by its index in moves.
        for (int i = 0; i < moves.size(); i++) {
            Map<String, Object> mv = Tier.cast(moves.get(i));
            File at = new File(Json.s(mv, "to", ""));
            // Files that are gone are reported but not added to left, so they drop out of the
            // record.
            if (!at.isFile()) {
                failed.add(Json.obj("path", at.getPath(), "error", "file is gone")); continue;
            }
            File tmp = new File(at.getParentFile(), at.getName() + tag);
            try { FileMgr.mvAny(c, c.writerFor(at), at, tmp); temp.put(i, tmp); }
            catch (Exception e) { failed.add(Json.obj("path", at.getPath(), "error", e.getMessage())); left.add(mv); }
        }
        int ok = 0;
        List<String> changed = new ArrayList<>();
        for (Map.Entry<Integer, File> en : temp.entrySet()) {
            Map<String, Object> mv = Tier.cast(moves.get(en.getKey()));
            File from = new File(Json.s(mv, "from", ""));
            // If the old name is in use again, Core.uniquePath picks another free path instead of
            // overwriting it.
            if (from.exists()) from = Core.uniquePath(from, new HashSet<String>());
            try {
                FileMgr.mvAny(c, c.writerFor(en.getValue()), en.getValue(), from);
                ok++;
                changed.add(from.getPath());
                changed.add(Json.s(mv, "to", ""));
            } catch (Exception e) {
                String stuck = null;
                // If the move back to the old name fails, the file returns to its renamed path and
                // stays in left. If that also fails, its temporary path is reported and the move
                // leaves the record.
                try { FileMgr.mvAny(c, c.writerFor(en.getValue()), en.getValue(), new File(Json.s(mv, "to", ""))); left.add(mv); }
                catch (Exception ig) { stuck = en.getValue().getPath(); }
                failed.add(Json.obj("path", Json.s(mv, "to", ""), "error", e.getMessage(), "at", stuck));
            }
        }
        // A fully restored record gets the .done suffix, so renameLast and a second undo skip it;
        // otherwise it is rewritten with only the remaining moves.
        if (left.isEmpty()) j.renameTo(new File(j.getPath() + ".done"));
        else { m.put("moves", left); Jobs.writeAtomic(j, Json.str(m)); }
        if (!changed.isEmpty()) {
            c.pf.mediaChanged(changed);
            FileMgr.changed();
        }
        return Json.obj("restored", ok, "failed", failed);
    }

    // Contact cleanup scans and merges exact matching numbers and names.
    static String normPhone(String s) {
        // Example: "+1 (845) 555-0123" has 11 digits starting with 1, so it becomes "8455550123".
        // Longer numbers keep their last 10 digits, and fewer than 7 digits give "", which never
        // matches.
        String d = (s == null ? "" : s).replaceAll("[^0-9]", "");
        if (d.length() == 11 && d.startsWith("1")) d = d.substring(1);
        if (d.length() > 10) d = d.substring(d.length() - 10);
        return d.length() >= 7 ? d : "";
    }

    static String normName(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean gap = false;
        // Runs of other characters become one space between letters and digits.
        for (char ch : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(ch)) {
                if (gap && sb.length() > 0) sb.append(' ');
                sb.append(ch);
                gap = false;
            } else gap = true;
        }
        String r = sb.toString();
        // Results shorter than two characters give "", so such names never group.
        return r.length() >= 2 ? r : "";
    }

    static String showPhone(String s) {
        // Only 10-digit numbers are formatted, as "(845) 555-0123"; others are shown as given.
        return s.length() == 10
                ? "(" + s.substring(0, 3) + ") " + s.substring(3, 6) + "-" + s.substring(6) : s;
    }

    static int score(Map<String, Object> c) {
        // Example: two phones, one email, a name, no photo and starred give 6 + 2 + 1 + 0 + 2 =
        // 11.
        return 3 * Tools.list(c.get("phones")).size() + 2 * Tools.list(c.get("emails")).size()
                + (Json.s(c, "name", "").length() > 0 ? 1 : 0) + (Json.b(c, "photo", false) ? 1 : 0)
                + (Json.b(c, "starred", false) ? 2 : 0);
    }

    static int find(int[] p, int x) {
        // Path halving: each visited node is pointed at its grandparent, which shortens later
        // lookups.
        while (p[x] != x) {
            p[x] = p[p[x]];
            x = p[x];
        }
        return x;
    }

    static boolean union(int[] p, int a, int b) {
        int ra = find(p, a), rb = find(p, b);
        if (ra == rb) return false;
        // The lower index becomes the root, so a group's root is always its smallest member index.
        if (ra < rb) p[rb] = ra;
        else p[ra] = rb;
        return true;
    }

    /** Groups by shared normalized phone or exact normalized name. */
    static List<Object> groups(List<Map<String, Object>> cs) {
        int n = cs.size();
        int[] p = new int[n];
        for (int i = 0; i < n; i++) p[i] = i;
        Map<String, Integer> byPhone = new HashMap<>(), byName = new HashMap<>();
        Map<Integer, String> reason = new HashMap<>();
        // Contacts join when they share any normalized number or the same normalized name, and
        // joins chain: if A shares a number with B and B has C's name, all three form one group.
        for (int i = 0; i < n; i++) {
            Map<String, Object> c = cs.get(i);
            for (Object ph : Tools.list(c.get("phones"))) {
                String d = normPhone(String.valueOf(ph));
                if (d.isEmpty()) continue;
                Integer j = byPhone.get(d);
                // The first contact seen with a number anchors it, and later ones are unioned with
                // that anchor.
                if (j == null) byPhone.put(d, i);
                else if (union(p, i, j)) {
                    int root = find(p, i);
                    // A number reason replaces a name reason on the same root; a name reason never
                    // replaces one already set.
                    if (!reason.containsKey(root) || reason.get(root).startsWith("Same name"))
                        reason.put(root, "Same number " + showPhone(d));
                }
            }
            String nm = normName(Json.s(c, "name", ""));
            if (nm.isEmpty()) continue;
            Integer j = byName.get(nm);
            if (j == null) byName.put(nm, i);
            else if (union(p, i, j)) {
                int root = find(p, i);
                if (!reason.containsKey(root)) reason.put(root, "Same name");
            }
        }
        // Reasons were stored under roots that later unions may have absorbed, so each is
        // re-resolved to its final root, still preferring a number reason.
        Map<Integer, String> rootReason = new HashMap<>();
        for (Map.Entry<Integer, String> e : reason.entrySet()) {
            int root = find(p, e.getKey());
            String had = rootReason.get(root);
            if (had == null || (had.startsWith("Same name") && e.getValue().startsWith("Same number")))
                rootReason.put(root, e.getValue());
        }
        Map<Integer, List<Map<String, Object>>> g = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            int r = find(p, i);
            List<Map<String, Object>> v = g.get(r);
            if (v == null) g.put(r, v = new ArrayList<Map<String, Object>>());
            v.add(cs.get(i));
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, List<Map<String, Object>>> en : g.entrySet()) {
            List<Map<String, Object>> v = en.getValue();
            // Contacts with no match form groups of one and are dropped.
            if (v.size() < 2) continue;
            Collections.sort(v, new Comparator<Map<String, Object>>() {
                @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                    // Highest score first, so item 0 is the card offered as keep.
                    int r = Integer.compare(score(b), score(a));  // richest card first
                    return r != 0 ? r : Json.s(a, "name", "").compareToIgnoreCase(Json.s(b, "name", ""));
                }
            });
            String why = rootReason.get(en.getKey());
            // A group with no recorded reason is labelled "Same name".
            out.add(Json.obj("why", why == null ? "Same name" : why,
                    "keep", String.valueOf(v.get(0).get("id")),
                    "items", new ArrayList<Map<String, Object>>(v),
                    "name", Json.s(v.get(0), "name", "")));
        }
        // Groups are listed by the name of their top card, ignoring case.
        Collections.sort(out, new Comparator<Object>() {
            @Override public int compare(Object a, Object b) {
                return Json.s(Tier.cast(a), "name", "")
                        .compareToIgnoreCase(Json.s(Tier.cast(b), "name", ""));
            }
        });
        return out;
    }

    static Object contactsScan(Core c) throws Exception {
        String perm = c.pf.contactsPerm();
        // Without permission, only the permission state and an empty group list are returned.
        if (!"ok".equals(perm)) return Json.obj("perm", perm, "groups", new ArrayList<>());
        List<Map<String, Object>> cs = c.pf.contactsList();
        List<Object> g = groups(cs);
        int dup = 0;
        // extra counts the cards beyond the first in each group, the ones a merge would remove.
        for (Object o : g) dup += Tools.list(Tier.cast(o).get("items")).size() - 1;
        return Json.obj("perm", "ok", "total", cs.size(), "groups", g,
                "extra", dup, "last", contactsLastId(c));
    }

    static File contactsDir(Core c) {
        File d = new File(c.dataDir, "contacts_undo");
        d.mkdirs();
        return d;
    }

    static String contactsLastId(Core c) {
        File[] js = contactsDir(c).listFiles();
        if (js == null) return "";
        Arrays.sort(js);
        for (int i = js.length - 1; i >= 0; i--)
            if (js[i].getName().endsWith(".json")) return js[i].getName().replace(".json", "");
        return "";
    }

    /** Confirms, writes a vCard backup, merges, and stores the undo record. */
    static synchronized Object contactsMerge(Core c, Map<String, Object> b) throws Exception {
        if (!Json.b(b, "confirm", false)) throw new Core.UserError("Tap Confirm first");
        if (!"ok".equals(c.pf.contactsPerm())) throw new Core.UserError("Allow Contacts first");
        List<Object> gs = b.get("groups") instanceof List ? Tools.list(b.get("groups")) : new ArrayList<Object>();
        List<Object> plan = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        List<String> backupIds = new ArrayList<>();
        for (Object o : gs) {
            Map<String, Object> g = Tier.cast(o);
            String keep = Json.s(g, "keep", "");
            List<String> ids = Core.strList(g.get("ids"));
            // A group is used only if keep is among its ids and no earlier group claimed it. Ids
            // already claimed are left out of drop, so no contact is in two merges.
            if (keep.isEmpty() || !ids.contains(keep) || !taken.add(keep)) continue;
            List<String> drop = new ArrayList<>();
            for (String id : ids) if (!id.equals(keep) && taken.add(id)) drop.add(id);
            if (drop.isEmpty()) continue;
            plan.add(Json.obj("keep", keep, "drop", drop));
            backupIds.add(keep);
            backupIds.addAll(drop);
        }
        if (plan.isEmpty()) throw new Core.UserError("Pick at least one group");
        // The id has second resolution and names both the vCard and the undo record; contactsUndo
        // accepts only digits and dashes.
        String id = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // The backup must exist before Contacts are touched.
        File dir = new File(new File(c.root, "Seder"), "Contacts backup");
        c.mkdirsAny(dir);
        File backup = new File(dir, "contacts-before-merge-" + id + ".vcf");
        // The backup must report a positive count and be a non-empty file, or the request fails
        // before any merge.
        if (c.pf.contactsBackup(backupIds, backup) <= 0 || !backup.isFile() || backup.length() == 0)
            throw new Core.UserError("Could not save the backup, so nothing was changed.");
        // The platform merge is handed the undo record's path and the backup path along with the
        // plan.
        Map<String, Object> res = c.pf.contactsMerge((List) plan,
                new File(contactsDir(c), id + ".json"), backup.getPath());
        res.put("id", id);
        res.put("backup", backup.getPath());
        res.put("backupName", backup.getName());
        // The new vCard is reported so media listings pick it up.
        c.pf.mediaChanged(Collections.singletonList(backup.getPath()));
        return res;
    }

    /** Restores one contacts undo record or the most recent one. */
    static synchronized Object contactsUndo(Core c, String id) throws Exception {
        // An empty id means the newest record from contactsLastId.
        if (id.isEmpty()) id = contactsLastId(c);
        if (id.isEmpty() || !id.matches("[0-9\\-]+")) throw new Core.UserError("Nothing to undo");
        File j = new File(contactsDir(c), id + ".json");
        if (!j.isFile()) throw new Core.UserError("That was already put back.");
        Map<String, Object> res = c.pf.contactsUndo(j);
        // Marked .done only after the platform undo returns, so a failing undo leaves the record
        // usable.
        j.renameTo(new File(j.getPath() + ".done"));
        return res;
    }

    /** Kids mode state; with all set, lists every app, else only the kids' apps. */
    static Object kidsGet(Core c, boolean all) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        List<String> kids = Core.strList(s.get("kidsApps"));
        List<String> locked = Core.strList(s.get("lockApps"));
        List<Object> out = new ArrayList<>();
        // If listing apps fails, the app list comes back empty but the rest of the state is still
        // returned.
        try {
            for (Map<String, Object> a : c.pf.appsList()) {
                String pkg = Json.s(a, "pkg", "");
                boolean isKid = kids.contains(pkg);
                if (!all && !isKid) continue;
                Map<String, Object> m = new LinkedHashMap<>(a);
                m.put("kids", isKid);
                m.put("lock", locked.contains(pkg));
                out.add(m);
            }
        } catch (Throwable ignore) {}
        return Json.obj("on", Boolean.TRUE.equals(s.get("kidsOn")),
                "pin", s.get("kidsPinHash") != null, "apps", out,
                "picked", kids, "locked", locked,
                "sys", c.pf.kidsState());
    }

    /** Changes picked apps and the app-specific lock list behind the parent PIN. */
    static Object kidsSet(Core c, Map<String, Object> b) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        // Changing the lock list always needs the PIN; changing the kids list needs it only while
        // kids mode is on.
        boolean lock = b.containsKey("lock");
        if (lock || (Boolean.TRUE.equals(s.get("kidsOn")) && b.containsKey("apps")))
            kidsCheck(c, Json.s(b, "pin", ""));
        if (b.containsKey("apps")) s.put("kidsApps", new ArrayList<>(Core.strList(b.get("apps"))));
        if (lock) s.put("lockApps", new ArrayList<>(Core.strList(b.get("lock"))));
        Prefs.write(c.dataDir, s);
        if (lock) c.pf.appLockChanged();
        return kidsGet(c, true);
    }

    /**
     * Static in-memory counters shared by every caller and reset when the process restarts.
     */
    static volatile int kidsWrong;
    static volatile long kidsLockedUntil;

    /** Verifies a parent PIN and throttles five tries to thirty seconds of lockout. */
    static void kidsCheck(Core c, String pin) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        Object h = s.get("kidsPinHash");
        if (h == null) throw new Core.UserError("PIN: Make a parent PIN first.");
        long now = System.currentTimeMillis();
        // The remaining seconds are rounded up: 29,500 ms left shows as 29 + 1 = 30 seconds.
        if (now < kidsLockedUntil)
            throw new Core.UserError("PIN: Too many wrong tries. Wait "
                    + ((kidsLockedUntil - now) / 1000 + 1) + " seconds.");
        // The stored hex salt and the typed PIN are hashed again and compared with the stored
        // hash; a null PIN hashes as "".
        String mine = Prefs.hash(String.valueOf(s.get("kidsPinSalt")), pin == null ? "" : pin);
        if (!mine.equals(h)) {
            // The fifth wrong try starts a 30-second lockout and resets the count, so five more
            // tries are allowed afterwards.
            if (++kidsWrong >= 5) {
                kidsWrong = 0;
                kidsLockedUntil = now + 30000;
            }
            throw new Core.UserError("PIN: Wrong PIN.");
        }
        // A correct PIN clears the wrong-try count.
        kidsWrong = 0;
    }

    /** Hashes a fresh four-digit parent PIN with a random salt. */
    static Object kidsPin(Core c, String pin, String old) {
        // Exactly four ASCII digits; "12a4" and "12345" are refused.
        if (pin == null || !pin.matches("\\d{4}")) throw new Core.UserError("The PIN must be 4 numbers.");
        Map<String, Object> s = Prefs.read(c.dataDir);
        // The first PIN is set without a check; replacing an existing one needs the old PIN.
        if (s.get("kidsPinHash") != null) kidsCheck(c, old);   // changing needs the current PIN
        byte[] salt = new byte[12];
        new SecureRandom().nextBytes(salt);
        StringBuilder hex = new StringBuilder();
        // The 12 random bytes are stored as 24 lowercase hex characters.
        for (int i = 0; i < 12; i++) hex.append(String.format("%02x", salt[i] & 255));
        s.put("kidsPinSalt", hex.toString());
        s.put("kidsPinHash", Prefs.hash(hex.toString(), pin));
        Prefs.write(c.dataDir, s);
        return kidsGet(c, true);
    }

    static Object kidsOnOff(Core c, boolean on, String pin) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        if (on) {
            // Turning on needs both a PIN and at least one picked app.
            if (s.get("kidsPinHash") == null) throw new Core.UserError("Make a parent PIN first.");
            if (Core.strList(s.get("kidsApps")).isEmpty())
                throw new Core.UserError("Pick at least one app for the kids.");
            // turning ON never asks for the PIN
        } else kidsCheck(c, pin); // turning OFF always asks
        s.put("kidsOn", on);
        Prefs.write(c.dataDir, s);
        // The platform is told only after the new state is saved.
        c.pf.kidsChanged(on);
        return kidsGet(c, false);
    }

    // Opens any installed app, but only kid-listed apps while kids mode is on.
    static Object kidsOpen(Core c, String pkg) {
        Map<String, Object> s = Prefs.read(c.dataDir);
        // With kids mode off, any package goes straight to appOpen.
        if (Boolean.TRUE.equals(s.get("kidsOn"))
                && !Core.strList(s.get("kidsApps")).contains(pkg))
            throw new Core.UserError("That app is not on the kids list.");
        if (!c.pf.appOpen(pkg)) throw new Core.UserError("Could not open that app");
        return Json.obj("ok", true);
    }

    /** Whether kids mode is on. */
    static boolean kidsOn(File dataDir) {
        return Boolean.TRUE.equals(Prefs.read(dataDir).get("kidsOn"));
    }

    /** Decodes a photo for OCR and returns it as base64 JPEG with its size. */
    static Object ocrImg(Core c, String p) throws Exception {
        File f = FileMgr.inside(c, p);
        // The photo check runs before decoding, so a rejected file is never decoded.
        Editor.checkPhoto(c, f);
        Editor.Img im = Editor.decode(c, f, 2400);
        // The decoded pixels are re-encoded as JPEG, then sent as base64 with the decoded width
        // and height.
        byte[] jpg = FileMgr.nat(c).encodeJpeg(im.px, im.w, im.h, 92);
        return Json.obj("name", f.getName(), "w", im.w, "h", im.h, "jpg", Editor.b64(jpg));
    }

    /** A complete rename plan plus skipped paths kept separate from the work. */
    static final class Plan {
        /**
         * Pairs are in rename order; a pair whose two paths are equal means the name stays as it
         * is.
         */
        List<String[]> pairs = new ArrayList<>();   // [from path, to path]
        /**
         * Each entry holds the path as given and the reason it was left out.
         */
        List<Object> skipped = new ArrayList<>();
    }
}
