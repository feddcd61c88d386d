package bot.tab.seder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The rest of the tool suite: Video Cut, Collage, Music Slideshow,
 * Wallet, the Photo Map, and call Recordings.
 *
 * Long work runs on a worker thread through a tiny Job registry; the UI
 * polls its status and can cancel it.
 */
final class Tools {

    // ------------------------------------------------------------------
    //  The job registry
    // ------------------------------------------------------------------

    static final class Job {
        /**
         * The id is in base 36, so it is short; status compares it against the one job in JOB.
         */
        final String id = Long.toString(System.nanoTime(), 36);
        final String kind;
        final AtomicLong pm = new AtomicLong();         // 0..1000 -> the bar
        final AtomicBoolean cancel = new AtomicBoolean();
        volatile String state = "running";              // running|done|error|cancelled
        volatile String label = "";
        volatile String error;
        volatile Map<String, Object> result;
        Job(String kind) { this.kind = kind; }

        Map<String, Object> json() {
            return Json.obj("job", id, "kind", kind, "state", state,
                "permille", pm.get(), "label", label, "error", error, "result", result);
        }
    }
    interface Work { Map<String, Object> run(Job j) throws Exception; }

    static volatile Job JOB;

    /** Start one job at a time. */
    static synchronized Map<String, Object> start(String kind, final Work work) {
        Job cur = JOB;
        // Only one job runs at a time. Starting a new one replaces JOB, so status for an older id
        // returns "none".
        if (cur != null && cur.state.equals("running"))
            throw new Core.UserError("Seder is still working on the last one. Wait a moment.");
        final Job j = JOB = new Job(kind);
        Thread t = new Thread(new Runnable() { public void run() {
            // The result and progress are written before the volatile state, so a poller that sees
            // "done" also sees the result. Work that returns after a cancel request is reported as
            // cancelled.
            try { j.result = work.run(j); j.pm.set(1000); j.state = j.cancel.get() ? "cancelled" : "done"; }
            catch (Core.UserError e) { j.error = e.getMessage(); j.state = "error"; }
            catch (Throwable t2) { j.error = j.cancel.get() ? "Stopped" : "Something went wrong: " + t2.getMessage();
                                   j.state = j.cancel.get() ? "cancelled" : "error"; }
        }}, "seder-tools-" + kind);
        t.setPriority(Thread.NORM_PRIORITY - 1);        // never starve browsing
        t.start();
        return j.json();
    }

    static Map<String, Object> status(String id) {
        Job j = JOB;
        // An empty id asks for the current job, whatever its id.
        return (j != null && (id.isEmpty() || j.id.equals(id))) ? j.json()
            : Json.obj("state", "none");
    }
    static Map<String, Object> cancel() {
        // This only raises the flag. The Work must poll j.cancel itself, and the flag is set even
        // on a finished job.
        Job j = JOB; if (j != null) j.cancel.set(true);
        return Json.obj("ok", true);
    }

    // ------------------------------------------------------------------
    //  Shared helpers
    // ------------------------------------------------------------------

    static double d(Map<String, Object> p, String k, double d) {
        // A missing or non-numeric value gives the default.
        Object v = p.get(k); return v instanceof Number ? ((Number)v).doubleValue() : d;
    }
    static List<Object> list(Object o) {
        // The empty list is new and not stored back into the source.
        return o instanceof List ? (List<Object>)o : new ArrayList<Object>();
    }
    static String stamp(long epoch) {
        // There are no colons in the format, so it can be used in file names. Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US)
            .format(new Date(epoch));
    }

    /** A free output path in dir, numbered on collision. */
    static File fresh(File dir, String base, String ext) {
        dir.mkdirs();
        // Path separators and other characters unsafe in file names become "_". A name left empty
        // falls back to "Seder".
        String name = base.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (name.isEmpty()) name = "Seder";
        File f = new File(dir, name + "." + ext);
        int i = 2;
        while (f.exists()) f = new File(dir, name + " (" + i++ + ")." + ext);
        return f;
    }

    /** The filename without its extension. */
    static String baseName(File f) {
        String n = f.getName(); int dot = n.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".nomedia" whole. "a.tar.gz" gives "a.tar".
        return dot > 0 ? n.substring(0, dot) : n;
    }
    /** True when the folder name mentions WhatsApp. */
    static boolean isWhatsApp(String folder) {
        return folder.toLowerCase(Locale.ROOT).contains("whatsapp");
    }

    /** Resolve a path to a readable file, refusing app databases and protected files. */
    static File readable(Core core, String path) {
        File f = FileMgr.inside(core, path);
        if (!f.isFile()) throw new Core.UserError("That file is gone");
        String lower = f.getPath().toLowerCase(Locale.ROOT);
        // The match ignores case and runs before the protected-path check.
        if (lower.endsWith(".db") || lower.contains("/databases/") || lower.contains("/backups/"))
            throw new Core.UserError("Seder never opens app databases.");
        if (FileMgr.isProtected(f.getPath())) throw new Core.UserError(FileMgr.protectedMsg(f.getPath()));
        return f;
    }

    /** A subfolder of the data dir, created if missing. */
    static File dataDir(Core core, String name) {
        File d = new File(core.dataDir, name); d.mkdirs(); return d;
    }

    /** Tell the phone's other apps about a new / changed file. */
    static void saved(Core core, File... files) {
        List<String> paths = new ArrayList<String>();
        for (File f : files) paths.add(f.getPath());
        // A failed media notification is ignored, so FileMgr.changed still runs.
        try { core.pf.mediaChanged(paths); } catch (Throwable ignored) {}
        FileMgr.changed();
    }

    // ------------------------------------------------------------------
    //  Platform seam: codecs, cursors, and anything Android-only
    // ------------------------------------------------------------------

    /** Everything Android-only these tools need, behind one seam. */
    interface Media {
        long durationMs(File video);
        /** Write the given ranges of the video into `out`. */
        void cut(File video, File out, List<long[]> keepRanges,
                 AtomicLong permille, AtomicBoolean cancel) throws Exception;
        /** Build a slideshow from a plan and its frames. */
        void slideshow(Slideshow.Plan plan, Slideshow.Frames frames, File mp4,
                       File m4a, AtomicLong permille, AtomicBoolean cancel)
            throws Exception;
        void walletAlarm(long atMs);
    }
    static volatile Media MEDIA;            // null when no media backend is available

    /** Route every tool endpoint. */
    static Object route(Core core, String s, Map<String, Object> p) throws Exception {
        String e = s.substring("/api/t/".length());

        // Generic job control -- the UI polls these for every long tool.
        if (e.equals("job")) return status(Json.s(p, "job", ""));
        if (e.equals("job/cancel")) return cancel();
        if (e.equals("caps")) return Json.obj("media", MEDIA != null);

        if (e.startsWith("cut/"))     return VideoCut.route(core, e.substring(4), p);
        if (e.startsWith("collage/")) return Collage.route(core, e.substring(8), p);
        if (e.startsWith("show/"))    return Slideshow.route(core, e.substring(5), p);
        if (e.startsWith("wallet/"))  return Wallet.route(core, e.substring(7), p);
        if (e.startsWith("map/"))     return PhotoMap.route(core, e.substring(4), p);
        if (e.startsWith("rec/"))     return Recordings.route(core, e.substring(4), p);
        throw new Core.UserError("Unknown request " + s);
    }
}
