/*
 * Plans and runs cuts of MP4, M4V, 3GP and MOV videos: plan turns the kept time ranges into
 * cleaned, merged pieces and groups them into one or more named outputs. route answers "info" with
 * size and duration and starts "save" as a background job through Tools.start. The job writes each
 * output with the platform media cutter, reports progress in thousandths and deletes a partial
 * file on error or cancel, leaving the source video unchanged.
 */
package bot.tab.seder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

// Cuts videos on one timeline: the pieces you keep are joined into one file
// (join mode) or saved as separate files (parts mode). Supported containers
// are MP4/M4V/3GP/MOV.
final class VideoCut {

    static final Set<String> OK = new HashSet<>(
            Arrays.asList("mp4", "m4v", "3gp", "mov"));
    static final long MIN_MS = 300; // shorter pieces are dropped

    /**
     * One output file: its base name and the millisecond [start, end] pieces it is built from, in
     * time order.
     */
    static final class Out {
        final String name;
        final List<long[]> ms; // milliseconds
        Out(String n, List<long[]> s) { name = n; ms = s; }
    }

    // Clamp, drop tiny pieces, sort, merge overlaps, and decide how the kept
    // pieces become output files.
    static List<Out> plan(long dur, List<long[]> keeps, String mode, String base) {
        if (keeps.isEmpty()) throw new Core.UserError("Keep at least one piece of the video");
        List<long[]> ok = new ArrayList<>();
        for (long[] k : keeps) {
            // Negative starts clamp to 0; the end is capped at the duration only when the duration
            // is known (greater than 0).
            long s = Math.max(0, k[0]);
            long e = dur > 0 ? Math.min(dur, k[1]) : k[1];
            // For example, with a 10,000 ms video, [5000, 5200] lasts 200 ms and is dropped, while
            // [-100, 2000] becomes [0, 2000].
            if (e - s >= MIN_MS) ok.add(new long[]{s, e});
        }
        if (ok.isEmpty()) throw new Core.UserError("The piece is too short. Keep at least 0.3 seconds.");
        Collections.sort(ok, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) { return Long.compare(a[0], b[0]); }
        });
        List<long[]> merged = new ArrayList<>();
        for (long[] k : ok) {
            long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Pieces that overlap or touch merge: [0, 2000] and [1500, 4000] become [0, 4000]; the
            // arrays changed here are copies, not the caller's.
            if (last != null && k[0] <= last[1]) last[1] = Math.max(last[1], k[1]);
            else merged.add(new long[]{k[0], k[1]});
        }
        // keeping the whole length once means nothing was cut
        if (dur > 0 && merged.size() == 1 && merged.get(0)[0] == 0 && merged.get(0)[1] >= dur - 50)
            throw new Core.UserError("Nothing was cut. Move the handles or add a split first.");
        List<Out> out = new ArrayList<>();
        // Parts mode gives one file per merged piece only when there are at least two; otherwise
        // everything is joined into one "(cut)" file.
        if ("parts".equals(mode) && merged.size() > 1) {
            for (int i = 0; i < merged.size(); i++)
                out.add(new Out(base + " (part " + (i + 1) + ")",
                        Collections.singletonList(merged.get(i))));
        } else {
            out.add(new Out(base + " (cut)", merged));
        }
        return out;
    }

    static long duration(File f) {
        Tools.Media media = Tools.MEDIA;
        // The media tool is tried first; a result of 0 or below falls back to Extra.durationMs,
        // whose errors are swallowed, so the result may still be -1 or 0, which plan treats as an
        // unknown duration.
        long d = media != null ? media.durationMs(f) : -1;
        if (d <= 0) {
            try { d = Extra.durationMs(f); } catch (Throwable t) { }
        }
        return d;
    }

    static File video(Core c, String path) {
        File f = Tools.readable(c, path);
        if (!OK.contains(Core.extOf(f.getName())))
            throw new Core.UserError("This video type can't be cut yet (MP4, 3GP and MOV can).");
        return f;
    }

    @SuppressWarnings("unchecked")
    static Object route(Core c, String a, Map<String, Object> j) throws Exception {
        if ("info".equals(a)) {
            File f = video(c, Json.s(j, "path", ""));
            return Json.obj("path", f.getPath(), "name", f.getName(), "size", f.length(),
                    "durationMs", duration(f), "can", Tools.MEDIA != null);
        }
        if ("save".equals(a)) {
            final File v = video(c, Json.s(j, "path", ""));
            final Tools.Media media = Tools.MEDIA;
            if (media == null)
                throw new Core.UserError("Cutting videos works in the Seder app on your tablet.");
            List<long[]> keeps = new ArrayList<>();
            for (Object o : Tools.list(j.get("ranges"))) {
                List<Object> k = Tools.list(o);
                // Range entries that are not pairs are skipped; each value must be a Number.
                if (k.size() == 2) keeps.add(new long[]{((Number) k.get(0)).longValue(), ((Number) k.get(1)).longValue()});
            }
            final List<Out> plan = plan(duration(v), keeps, Json.s(j, "mode", "join"), Tools.baseName(v));
            // when the writer check fails, the output goes to the Movies folder
            boolean viaWriter = true;
            // viaWriter starts true, so a failing writer check counts as needing a writer.
            try { viaWriter = c.writerFor(v) != null; } catch (Exception e) { }
            // The source folder is used only if it is writable and needs no writer; otherwise
            // output goes to Movies/Seder under the root.
            final File outDir = v.getParentFile().canWrite() && !viaWriter
                    ? v.getParentFile() : new File(c.root, "Movies/Seder");
            return Tools.start("cut", new Tools.Work() {
                @Override
                public Map<String, Object> run(Tools.Job job) throws Exception {
                    List<Object> files = new ArrayList<>();
                    long totalMs = 0;
                    // Total kept time across all outputs is the basis for overall progress.
                    for (Out o : plan) for (long[] k : o.ms) totalMs += k[1] - k[0];
                    long doneMs = 0;
                    for (Out o : plan) {
                        File out = Tools.fresh(outDir, o.name, "mp4");
                        job.label = out.getName();
                        List<long[]> us = new ArrayList<>();
                        long partMs = 0;
                        // The media cutter takes microseconds, so each millisecond bound is
                        // multiplied by 1000.
                        for (long[] k : o.ms) { us.add(new long[]{k[0] * 1000, k[1] * 1000}); partMs += k[1] - k[0]; }
                        AtomicLong base = new AtomicLong();
                        long total = Math.max(1, totalMs);
                        try {
                            // With one output the cutter drives the job's progress directly; with
                            // several it gets a throwaway counter and progress moves per finished
                            // file below.
                            media.cut(v, out, us, plan.size() == 1 ? job.pm : base, job.cancel);
                        } catch (Exception e) {
                            if (out.isFile()) out.delete();
                            throw e;
                        }
                        // A cancel deletes the unfinished output and stops; files already finished
                        // stay and are returned.
                        if (job.cancel.get()) { if (out.isFile()) out.delete(); break; }
                        doneMs += partMs;
                        // Progress is per mille and held below 999 until the job ends: with 20,000
                        // ms kept in total, a finished 5,000 ms part sets 250.
                        job.pm.set(Math.min(999, 1000 * doneMs / total));
                        Tools.saved(c, out);
                        files.add(Json.obj("path", out.getPath(), "name", out.getName(), "size", out.length()));
                    }
                    // The original stays untouched.
                    return Json.obj("files", files, "original", v.getPath());
                }
            });
        }
        throw new Core.UserError("Unknown request " + a);
    }
}
