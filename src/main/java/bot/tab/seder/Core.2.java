package bot.tab.seder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Core {

    /** WhatsApp media folders below a storage root, with the app they belong to. */
    static final String[][] WA_ROOTS = {{"Android/media/com.whatsapp/WhatsApp/Media", "WhatsApp"},
            {"WhatsApp/Media", "WhatsApp"},
            {"Android/media/com.whatsapp.w4b/WhatsApp Business/Media", "WhatsApp Business"},
            {"WhatsApp Business/Media", "WhatsApp Business"}};
    /** Folders where devices keep screenshots. */
    static final String[] SHOT_DIRS = {"DCIM/Screenshots", "Pictures/Screenshots", "Pictures/Screenshot",
            "DCIM/Screenshot", "Screenshots"};
    static final Set<String> APP_EXT = new HashSet<>(Arrays.asList(new String[]{"apk", "xapk", "apks", "apkm", "exe",
            "msi"}));
    /** Extensions of downloads that are not finished yet. */
    static final Set<String> PARTIAL_EXT = new HashSet<>(Arrays.asList(new String[]{"crdownload", "part", "partial",
            "tmp", "download", "pending"}));
    static final Set<String> SYS_FILES;
    volatile ScanJob job;
    volatile String cleanPlanJob = "";
    volatile String planJob = "";
    final File root;
    volatile List<File> extraRoots;
    final File dataDir;
    final Platform pf;

    /** Thrown by any operation to show a message to the person. */
    public static final class UserError extends RuntimeException {
        public UserError(String m) { super(m); }
    }

    /**
     * Never throws: a body that is not a JSON object becomes an empty map, a UserError's message
     * goes back as is, and any other failure is returned as an error prefixed with "Something went
     * wrong".
     */
    public String handle(String action, String body) {
		try {
			Object b = Json.parse(body);
			Map<String, Object> a = b instanceof Map ? (Map<String, Object>) b : new LinkedHashMap<>();
			return Json.str(route(action, a));
		} catch (UserError e) {
			return Json.str(Json.obj("error", e.getMessage()));
		} catch (Throwable e) {
			return Json.str(Json.obj("error", "Something went wrong: " + e));
		}
	}

    Object route(String action, Map<String, Object> a) throws Exception {
        // The guard runs before anything else, so if it throws, nothing below runs and the request
        // is not recorded as seen.
        V34.guard(this, action);
        try {
            // Any failure while recording the request is swallowed.
            Account.seen(this, action, a);
        } catch (Throwable t) {
			// best effort; never blocks the request
		}
		// Prefix order matters: "/api/v33/enhance/" must be tested before "/api/v33/", or Enhance
		// requests would reach V33.
		if (action.startsWith("/api/f/")) return FileMgr.route(this, action, a);
		if (action.startsWith("/api/m/")) return Music.route(this, action, a);
		if (action.startsWith("/api/t/")) return Tools24.route(this, action, a);
		if (action.startsWith("/api/cp/")) return CollagePro.route(this, action, a);
		if (action.startsWith("/api/acct/")) return Account.route(this, action, a);
		if (action.startsWith("/api/home/")) return SederHome.route(this, action, a);
		if (action.startsWith("/api/v33/enhance/")) return Enhance.route(this, action, a);
		if (action.startsWith("/api/v34/")) return V34.route(this, action, a);
		if (action.startsWith("/api/v33/")) return V33.route(this, action, a);

        switch (action) {
            case "/api/ping":
                refreshVolumes();
                if (!V34.shabbos(dataDir)) {
                    // on Shabbos the autodelete sweep and the screenshot offer are skipped
                    try {
                        Prefs.autoEmpty(this, System.currentTimeMillis(), false);
                    } catch (Throwable ignore) { /* best effort */ }
                    shotsLater();
                }
                return Json.obj("home", root.getPath(), "perm", pf.hasPermission(),
                        "undo", undoSummary(), "trash", trashSummary(false));

            case "/api/perm":    pf.requestPermission(); return Json.obj("ok", true);
            case "/api/reveal":  pf.reveal(Json.s(a, "path", "")); return Json.obj("ok", true);
            case "/api/volumes": return volumes();
            case "/api/places":  return places();
            case "/api/list":    return list(Json.s(a, "path", root.getPath()));
            case "/api/volume/grant": return grant(Json.s(a, "path", ""));

            case "/api/prefs/get": return Prefs.get(this);
            case "/api/prefs/set": return Prefs.set(this, a);

            case "/api/trash/info":
                // metadata only — the list needs a pin when one is set
                Map<String, Object> info = (Map<String, Object>) trashSummary(true);
                if (Prefs.hasPin(dataDir)) {
                    info.remove("files");
                    info.put("pin", true);
                    try { Prefs.checkPin(this, Json.s(a, "pin", "")); info = (Map<String, Object>) trashSummary(true); info.put("pin", true); }
                    catch (UserError e) { info.put("locked", true); }
                }
                return info;
            case "/api/trash/list":  return Prefs.trashList(this, Json.s(a, "pin", ""));
            case "/api/trash/empty": Prefs.checkPin(this, Json.s(a, "pin", "")); return trashEmpty();
            case "/api/trash/autoempty": return Prefs.autoEmpty(this, System.currentTimeMillis(), true);
            case "/api/pin/set":   return Prefs.pinSet(this, Json.s(a, "pin", ""), Json.s(a, "old", ""));
            case "/api/pin/check": Prefs.checkPin(this, Json.s(a, "pin", "")); return Json.obj("ok", true);
            case "/api/pin/clear": return Prefs.pinClear(this, Json.s(a, "pin", ""));

            // File views are told of the change only after undo returns without throwing.
            case "/api/undo": Object uo = undo(Json.s(a, "id", "")); FileMgr.changed(); return uo;

            case "/api/recycle":
                return recycle(strList(a.get("paths")), Json.s(a, "kind", "trash"));

            /* ----- Clean Start ----- */
            case "/api/clean/preview":
                return jobPreview("clean_scan", "Clean Start", Json.obj(
                        "source", Json.s(a, "source", "@phone"),
                        "sort", Json.s(a, "sort", "smart")), null);
            case "/api/clean/apply":
                String ciJob = Json.s(a, "job", "");
                // An empty job id skips this check. A non-empty one must match the most recent
                // Clean Start scan.
                if (!ciJob.isEmpty() && !ciJob.equals(cleanPlanJob))
                    throw new UserError("This list is from an earlier scan. Tap Clean Start again for a fresh list.");
                return cleanApply();

            /* ----- Organize ----- */
            case "/api/organize/preview":
                return jobPreview("org_scan", "Organize", Json.obj(
                        "source", Json.s(a, "source", "@phone"),
                        "dest", Json.s(a, "dest", ""),
                        "subfolders", Json.b(a, "subfolders", true),
                        "skipSystem", Json.b(a, "skipSystem", true)), null);
            case "/api/organize/status":
                return orgStatus();
            case "/api/organize/apply":
                String oiJob = Json.s(a, "job", "");
                // Same rule as for Clean Start, checked against the latest Organize scan.
                if (!oiJob.isEmpty() && !oiJob.equals(planJob))
                    throw new UserError("This list is from an earlier scan. Tap Organize again for a fresh list.");
                return orgApply(a.get("ids"));

            /* ----- Jobs (the live queue) ----- */
            case "/api/jobs/list":
                jobsResume();
                return jobs().list();
            case "/api/jobs/get":
                return jobs().get(Json.s(a, "id", ""));
            case "/api/jobs/cancel":
                return jobCancel(Json.s(a, "id", ""));

            /* ----- Tidy-up family ----- */
            case "/api/space": return Tidy.space(this, Json.s(a, "source", "@phone"));
            // The default minimum is 25 MiB, that is 26,214,400 bytes, with at most 200 results.
            case "/api/big":   return Tidy.big(this, Json.s(a, "source", "@phone"),
                    Json.l(a, "min", 25 * 1024 * 1024), (int) Json.l(a, "limit", 200));
            case "/api/empty/preview": return Tidy.emptyPreview(this, Json.s(a, "source", "@phone"));
            case "/api/empty/apply":   return Tidy.emptyApply(this);
            case "/api/auto/get":  return Tidy.autoGet(this);
            case "/api/auto/set":  return Tidy.autoSet(this, Json.b(a, "on", false));
            case "/api/auto/pending": {
                String pid = pf.takePendingUndo();
                return pid == null ? Json.obj("id", null) : Tidy.autoInfo(this, pid);
            }
            case "/api/auto/run":  return jobAuto(Json.s(a, "reason", "manual"));
            case "/api/auto/info": return Tidy.autoInfo(this, Json.s(a, "id", ""));

            /* ----- Scan (duplicates) ----- */
            case "/api/scan/start":
                return jobDupes(a);
            case "/api/scan/cancel":
                { ScanJob running = job; if (running != null) running.cancel.set(true); return Json.obj("ok", true); }
            case "/api/scan/status":
                return scanStatus();

            case "/api/quit":
                pf.quit();
                return Json.obj("ok", true);
            
            /* ----- Updater ----- */
            case "/api/update/check":    return updateCheck();
            case "/api/update/status":   return updateStatus();
            case "/api/update/allow":    pf.openInstallSettings(); return Json.obj("ok", true);
            case "/api/update/download": upd().download(upd().latest); return updateStatus();
            case "/api/update/install":  return updateInstall();
            
            /* ----- Extra tools ----- */
            case "/api/x/start":  { Object xs = Extra.start(this, Json.s(a, "tool", ""), a); jobExtra(Json.s(a, "tool", "")); return xs; }
            case "/api/x/cancel": return Extra.cancel();
            case "/api/x/status": return Extra.status();

            /* ----- Downloads, screenshots, WhatsApp ----- */
            case "/api/v12/downloads/preview": return downloadsPreview();
            case "/api/v12/downloads/apply":   return downloadsApply(strList(a.get("paths")));
            case "/api/v12/screens":           return screenshots(Json.l(a, "days", 30));
            case "/api/v12/whatsapp":          return whatsapp();
            
            /* ----- v32 storage tools ----- */
            case "/api/v32/vol/usage":    return V32.usage(this, Json.s(a, "path", "@phone"));
            case "/api/v32/sort/preview": return V32.sortPreview(this, Json.s(a, "source", "@phone"),
                    Json.s(a, "mode", "month"), a.get("rules") instanceof List ? (List<?>) a.get("rules") : new ArrayList<>());
            // -1 is the count when the request sends none.
            case "/api/v32/sort/apply":   return V32.sortApply(this, (int) Json.l(a, "count", -1));
            case "/api/v32/backup/plan":  return V32.backupPlan(this, Json.s(a, "dest", ""), a.get("what"));
            case "/api/v32/backup/start": return V32.backupStart(this, Json.s(a, "dest", ""), a.get("what"));
            case "/api/v32/backup/status":return V32.backupStatus();
            case "/api/v32/backup/cancel":return V32.backupCancel();
            case "/api/v32/junk":         return V32.junk(this, Json.s(a, "source", "@phone"));
            case "/api/v32/eject/prep":   return V32.ejectPrep(this, Json.s(a, "path", ""));

			default: throw new UserError("Unknown request " + action);
        }
    }
    
	/** Category of a WhatsApp file from its containing folder name. */
    static String waCat(String folder) {
        // The first match wins, so a folder name holding both "video" and "voice" counts as video.
        String f = folder.toLowerCase(Locale.ROOT);
        if (f.contains("video")) return "video";
        if (f.contains("voice")) return "voice";
        if (f.contains("image")) return "images";
        if (f.contains("document")) return "docs";
        if (f.contains("audio")) return "audio";
        if (f.contains("gif")) return "gifs";
        if (f.contains("sticker")) return "stickers";
        return "other";
    }

    /** Every non-hidden file below a folder, at most 8 levels deep and until
     * the list holds cap files. */
    static void walkAll(File folder, int depth, List<File> out, int cap) {
        // The walk covers the starting folder (depth 0) and 8 levels below it. The cap is checked
        // only when a folder is entered, so one folder's files can push the list past the cap.
        if (depth > 8 || out.size() >= cap) return;
        File[] kids = folder.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            // Files and folders alike are skipped when their name starts with a dot.
            if (k.getName().startsWith(".")) continue;
            if (k.isDirectory()) walkAll(k, depth + 1, out, cap);
            else if (k.isFile()) out.add(k);
        }
    }

    /** Media WhatsApp stores on every storage root, grouped by category. A
     * file whose content matches another one is flagged as a duplicate; the
     * oldest copy is never flagged. */
    Object whatsapp() throws Exception {
        List<Object> items = new ArrayList<>();
        Map<String, long[]> cats = new LinkedHashMap<>();
        List<String> roots = new ArrayList<>();
        List<File> top = new ArrayList<>();
        top.add(root); top.addAll(extraRoots);
        Set<String> seen = new HashSet<>();
        List<File[]> files = new ArrayList<File[]>(); // {file, containing folder}
        for (File base : top)
            for (String[] wa : WA_ROOTS) {
                File r = new File(base, wa[0]);
                if (!r.isDirectory()) continue;
                // Comparing canonical paths means a folder reached through two roots is read once.
                // If resolving fails, the raw path is used and that folder may be listed twice.
                String canon; try { canon = r.getCanonicalPath(); } catch (IOException e) { canon = r.getPath(); }
                if (!seen.add(canon)) continue;
                roots.add(r.getPath());
                File[] dirs = r.listFiles();
                if (dirs == null) continue;
                for (File d : dirs) {
                    if (!d.isDirectory() || d.getName().startsWith(".")) continue;
                    // The cap of 200000 applies to each media subfolder on its own, not to the
                    // whole WhatsApp tree.
                    List<File> fs = new ArrayList<>(); walkAll(d, 0, fs, 200000);
                    for (File f : fs) files.add(new File[] { f, d });
                }
            }
        // checksum dupes: only size-collisions get hashed
        Map<Long, List<File>> bySize = new HashMap<>();
        // Zero-byte files are left out here, so empty files are never flagged as duplicates of one
        // another.
        for (File[] fd : files) { long s = fd[0].length(); if (s > 0) { List<File> l = bySize.get(s); if (l == null) bySize.put(s, l = new ArrayList<>()); l.add(fd[0]); } }
        Set<String> dupes = new HashSet<>();
        byte[] buf = new byte[1 << 16];
        for (Map.Entry<Long, List<File>> e : bySize.entrySet()) {
            if (e.getValue().size() < 2) continue;
            Map<String, List<File>> byHash = new HashMap<>();
            for (File f : e.getValue()) try {
                String hash = hashFile(f, e.getKey(), true, buf, null);
                List<File> l = byHash.get(hash);
                if (l == null) byHash.put(hash, l = new ArrayList<>());
                l.add(f);
            } catch (Exception ignore) {}
            for (List<File> same : byHash.values()) {
                if (same.size() < 2) continue;
                Collections.sort(same, new Comparator<File>() {
                    @Override
                    public int compare(File x, File y) { return Long.compare(x.lastModified(), y.lastModified()); }
                });
                // Collections.sort is stable, so copies with equal times keep their scan order,
                // and only the first of them counts as oldest.
                for (int i = 1; i < same.size(); i++) dupes.add(same.get(i).getPath());  // oldest copy stays
            }
        }
        for (File[] fd : files) {
            File f = fd[0];
            String cat = waCat(fd[1].getName());
            long size = f.length();
            long[] c = cats.get(cat); if (c == null) cats.put(cat, c = new long[2]);
            c[0]++; c[1] += size;
            // A file counts as sent if any folder on its path is named exactly "Sent", or if its
            // parent folder's name equals "Sent" in any case.
            boolean sent = f.getPath().contains(File.separator + "Sent" + File.separator)
                    || f.getParentFile().getName().equalsIgnoreCase("Sent");
            items.add(Json.obj("path", f.getPath(), "name", f.getName(), "size", size,
                    "mtime", f.lastModified(), "cat", cat, "dup", dupes.contains(f.getPath()), "sent", sent));
        }
        Map<String, Object> catsOut = new LinkedHashMap<>();
        for (Map.Entry<String, long[]> e : cats.entrySet())
            catsOut.put(e.getKey(), Json.obj("n", e.getValue()[0], "bytes", e.getValue()[1]));
        return Json.obj("items", items, "cats", catsOut, "roots", roots);
    }

    /** Pictures and videos in the known screenshot folders (each real folder
     * once); those at least the given number of days old are listed. */
    Object screenshots(long days) {
        // With the default 30 days, the cutoff is now minus 2,592,000,000 ms. A negative day count
        // becomes 0, which lists everything not dated in the future.
        long now = System.currentTimeMillis(), cutoff = now - Math.max(0, days) * 86400000L;
        List<Object> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<String> dirs = new ArrayList<>();
        long total = 0, totalBytes = 0;
        for (String rel : SHOT_DIRS) {
            File d = new File(root, rel);
            if (!d.isDirectory()) continue;
            String canon; try { canon = d.getCanonicalPath(); } catch (IOException x) { canon = d.getPath(); }
            if (!seen.add(canon)) continue;
            dirs.add(d.getPath());
            List<File> fs = new ArrayList<>(); walkAll(d, 0, fs, 100000);
            for (File f : fs) {
                String kind = kindOf(f.getName());
                if (!kind.equals("Pictures") && !kind.equals("Videos")) continue;
                // total counts every picture and video found, but bytes only sums the ones old
                // enough to be listed.
                total++;
                if (f.lastModified() > cutoff) continue;
                totalBytes += f.length();
                items.add(Json.obj("path", f.getPath(), "name", f.getName(), "size", f.length(),
                        "mtime", f.lastModified(), "cat", kind.equals("Videos") ? "video" : "image"));
            }
        }
        return Json.obj("items", items, "total", total, "bytes", totalBytes, "dirs", dirs);
    }

    /** Download subfolder for a file: installers go to Apps, the rest by kind. */
    static String dlCat(String name) { String ext = extOf(name); return APP_EXT.contains(ext) ? "Apps" : kindOf(name); }

    /** Loose files in Download/ with the subfolder each would move to. Hidden,
     * unfinished, system and files changed in the last 2 minutes are left out. */
    Object downloadsPreview() {
        File dl = new File(root, "Download");
        List<Object> items = new ArrayList<>();
        // When Download does not exist, the reply is an empty list flagged as missing, not an
        // error.
        if (!dl.isDirectory()) return Json.obj("items", items, "dir", dl.getPath(), "missing", true);
        File[] kids = dl.listFiles();
        long now = System.currentTimeMillis();
        Set<String> reserved = new HashSet<>();
        if (kids != null) for (File f : kids) {
            String name = f.getName();
            if (!f.isFile() || name.startsWith(".")) continue;
            if (PARTIAL_EXT.contains(extOf(name))) continue;
            // System file names are matched in lower case.
            if (SYS_FILES.contains(name.toLowerCase(Locale.ROOT))) continue;
            // 120000 ms is 2 minutes. Files changed more recently than that may still be being
            // written.
            if (now - f.lastModified() < 120000) continue;
            String cat = dlCat(name);
            // reserved keeps every target already given out in this pass, lower-cased, so two
            // files in one listing are not both planned for the same path.
            File to = uniquePath(new File(new File(dl, cat), name), reserved);
            reserved.add(to.getPath().toLowerCase(Locale.ROOT));
            items.add(Json.obj("path", f.getPath(), "name", name, "size", f.length(),
                    "mtime", f.lastModified(), "cat", cat, "to", to.getPath()));
        }
        return Json.obj("items", items, "dir", dl.getPath());
    }

    Object downloadsApply(List<String> paths) {
        if (paths.isEmpty()) throw new UserError("Nothing selected");
        // The move is refused while other work is running, so the two cannot touch the same files
        // at once.
        if (busy()) throw new UserError("Seder is busy. Wait for it to finish.");
        File dl = new File(root, "Download");
        List<String> moved = new ArrayList<String>(), touched = new ArrayList<String>();
        List<String[]> uplan = new ArrayList<String[]>();
        List<Object> failed = new ArrayList<>();
        Set<String> reserved = new HashSet<>();
        for (String path : paths) {
            File src = new File(path);
            // Paths come from the request, so each one is checked again: it must still exist and
            // sit directly in Download, not in a subfolder.
            if (!src.isFile() || !dl.equals(src.getParentFile())) { failed.add(Json.obj("path", path, "error", "not a loose file in Download")); continue; }
            File to = uniquePath(new File(new File(dl, dlCat(src.getName())), src.getName()), reserved);
            reserved.add(to.getPath().toLowerCase(Locale.ROOT));
            // Only moves that succeed go into the undo plan. Both the old and new paths are
            // reported as changed media.
            try { moveFile(src, to, null); moved.add(path); uplan.add(new String[] {path, to.getPath()}); touched.add(path); touched.add(to.getPath()); }
            catch (Exception e) { failed.add(Json.obj("path", path, "error", e.getMessage())); }
        }
        // No undo entry is saved when nothing moved.
        if (!uplan.isEmpty()) saveUndo("downloads", uplan);
        pf.mediaChanged(touched);
        return Json.obj("moved", moved.size(), "failed", failed);
    }

    /* =================================================================
     *  Shared helpers
     * ================================================================= */

    /** A JSON array of strings from a request ("paths" / "ids"). */
    static List<String> strList(Object v) {
        List<String> out = new ArrayList<>();
        // Null entries are dropped, and anything that is not a list gives an empty list.
        if (v instanceof List) for (Object x : (List<?>) v) if (x != null) out.add(x.toString());
        return out;
    }
}
