/*
 * Keeps a PIN-protected folder of hidden files under the data directory; route dispatches client
 * requests, and every file action first calls need(), which fails unless the vault is unlocked and
 * otherwise extends the session. The PIN is kept in pin.txt as a hex salt and a hex PBKDF2 hash;
 * unlock checks it and counts misses in static state shared by all callers. index.json records
 * each hidden file's id, stored name, display name, original path, add time and size, and add, out
 * and trash read it with load and rewrite it with save.
 */
package bot.tab.seder;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

// The hidden vault: files are moved into a PIN-locked folder. The server hands
// them out only while unlocked, and the vault locks itself again after five
// quiet minutes. PBKDF2 with 12,000 rounds, a brute-force wait and the
// auto-lock do the work.
final class Vault {

    static final long SESSION = 300000L;   // 5 minutes of quiet keeps the vault open
    /**
     * Absolute time in milliseconds until which the vault counts as open; 0, as set by "lock",
     * closes it at once.
     */
    static volatile long unlockedUntil;
    /**
     * Wrong PINs since the last success or the last one-minute block; reset to 0 by either.
     */
    static volatile int wrong;
    /**
     * Absolute time in milliseconds before which unlock refuses every try, even a correct PIN.
     */
    static volatile long lockedUntil;

    static File dir(Core c) { return new File(c.dataDir, "vault"); }
    static File filesDir(Core c) { return new File(dir(c), "files"); }
    static File indexFile(Core c) { return new File(dir(c), "index.json"); }
    /**
     * The vault counts as set up only while pin.txt exists as a file; no other check is made.
     */
    static boolean hasPin(Core c) { return new File(dir(c), "pin.txt").isFile(); }

    static boolean unlocked() { return System.currentTimeMillis() < unlockedUntil; }
    static void touch() {
        // Only an open session is extended, so activity after expiry does not reopen the vault.
        if (unlocked()) unlockedUntil = System.currentTimeMillis() + SESSION;
    }

    // Tokens may fetch vault bytes only while the vault is open.
    static boolean mayServe(Core c, String path) {
        // Both conditions are needed: the path must lie under the files folder with a "/"
        // separator, and the session must still be live.
        return path.startsWith(filesDir(c).getPath() + "/") && unlocked();
    }

    static String hash(String pin, byte[] salt) throws Exception {
        // A 256-bit key from 12,000 PBKDF2-HMAC-SHA1 rounds gives 32 bytes, which the loop turns
        // into 64 lowercase hex characters.
        byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 12000, 256)).getEncoded();
        StringBuilder sb = new StringBuilder();
        for (byte b : h) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void checkPinFormat(String pin) {
        // A null PIN fails here as well; letters, spaces, 3 digits and 9 digits are all rejected.
        if (pin == null || !pin.matches("\\d{4,8}"))
            throw new Core.UserError("The PIN must be 4 to 8 numbers");
    }

    static boolean pinOk(Core c, String pin) throws Exception {
        // pin.txt holds "saltHex:hashHex" as written by "setpin", so f[0] is the salt and f[1] the
        // stored hash.
        String[] f = FileMgr.readText(new File(dir(c), "pin.txt")).trim().split(":");
        // Compares the hex strings byte by byte with MessageDigest.isEqual instead of
        // String.equals.
        return MessageDigest.isEqual(hash(pin, Tier.hex(f[0])).getBytes(),
                f[1].getBytes());
    }

    // Checking a PIN keeps the vault open for another five quiet minutes.
    static void unlock(Core c, String pin) throws Exception {
        long now = System.currentTimeMillis();
        if (now < lockedUntil)
            throw new Core.UserError("Too many wrong tries. Wait "
                    + ((lockedUntil - now) / 1000 + 1) + " seconds.");
        if (!hasPin(c)) throw new Core.UserError("Set a PIN first");
        if (!pinOk(c, pin)) {
            // five strikes: a real minute of waiting.
            if (++wrong >= 5) {
                // After the fifth miss the counter restarts, so the next block needs five new
                // misses.
                lockedUntil = now + 60000;
                wrong = 0;
                throw new Core.UserError("Wrong PIN. Wait 1 minute.");
            }
            throw new Core.UserError("Wrong PIN");
        }
        wrong = 0;
        // A correct PIN clears the miss count and opens a fresh five-minute session.
        unlockedUntil = now + SESSION;
    }

    // Every vault action needs the vault open. The prefix marks the error as a
    // locked vault for the client.
    static void need() {
        if (!unlocked()) throw new Core.UserError("locked-vault:The vault is locked. Type your PIN.");
        touch();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> load(Core c) {
        // A missing or unreadable index, or any parse error, yields an empty list instead of an
        // exception.
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            if (indexFile(c).isFile()) {
                Object o = Json.parse(FileMgr.readText(indexFile(c)));
                if (o instanceof List)
                    for (Object m : (List<?>) o) out.add(FileMgr.map(m));
            }
        } catch (Exception ignored) {}
        return out;
    }

    static void save(Core c, List<Map<String, Object>> list) throws IOException {
        FileMgr.writeText(indexFile(c), Json.str(list));
    }

    static Object state(Core c) {
        // lockedFor is the remaining wait in milliseconds, clamped to 0 once the block has passed;
        // count is 0 before a PIN exists.
        return Json.obj("hasPin", hasPin(c), "unlocked", unlocked(),
                "count", hasPin(c) ? load(c).size() : 0,
                "lockedFor", Math.max(0L, lockedUntil - System.currentTimeMillis()));
    }

    static Object route(Core c, String sub, Map<String, Object> a) throws Exception {
        switch (sub) {
            case "state":
                return state(c);
            case "setpin": {
                String pin = Json.s(a, "pin", "");
                checkPinFormat(pin);
                // Replacing an existing PIN while locked first needs the old PIN through unlock,
                // so wrong old PINs count toward the block; while unlocked no old PIN is asked.
                if (hasPin(c) && !unlocked()) unlock(c, Json.s(a, "old", ""));
                // A new 16-byte random salt is made on every PIN change and stored in hex before
                // the hash.
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                StringBuilder sb = new StringBuilder();
                for (byte b : salt) sb.append(String.format("%02x", b));
                // Both folders are created here, so a first PIN also prepares the storage.
                dir(c).mkdirs();
                filesDir(c).mkdirs();
                FileMgr.writeText(new File(dir(c), "pin.txt"), sb + ":" + hash(pin, salt));
                // Setting a PIN leaves the vault open for one session.
                unlockedUntil = System.currentTimeMillis() + SESSION;
                return state(c);
            }
            case "unlock":
                unlock(c, Json.s(a, "pin", ""));
                return state(c);
            case "lock":
                unlockedUntil = 0;
                return state(c);
            case "list": {
                need();
                List<Object> items = new ArrayList<>();
                long total = 0;
                for (Map<String, Object> m : load(c)) {
                    File f = new File(filesDir(c), Json.s(m, "file", ""));
                    // Index entries whose stored file has gone are left out of the listing and of
                    // the byte total.
                    if (!f.isFile()) continue;
                    total += f.length();
                    items.add(Json.obj("id", m.get("id"), "n", m.get("name"), "p", f.getPath(),
                            "s", f.length(), "m", Json.l(m, "added", 0L), "orig", m.get("orig"),
                            "k", FileMgr.KINDS[FileMgr.kindByte(Json.s(m, "name", ""))]));
                }
                // add appends to the index, so reversing puts the latest additions first.
                Collections.reverse(items); // newest on top
                return Json.obj("items", items, "bytes", total);
            }
            case "add":
                return add(c, Core.strList(a.get("paths")));
            case "open": {
                need();
                File f = byId(c, Json.s(a, "id", ""));
                FileMgr.Native n = FileMgr.nat(c);
                // Without a native helper nothing is opened, yet the reply still reports ok.
                if (n != null) n.openFile(f.getPath());
                return Json.obj("ok", true);
            }
            case "out":
                return out(c, Core.strList(a.get("ids")), Json.s(a, "dest", ""));
            case "trash":
                return trash(c, Core.strList(a.get("ids")));
            default:
                throw new Core.UserError("Unknown request");
        }
    }

    @SuppressWarnings("unchecked")
    static File byId(Core c, String id) {
        // Looks up the stored file by id in the current index; an unknown id raises a user error.
        for (Map<String, Object> m : load(c))
            if (id.equals(Json.s(m, "id", "")))
                return new File(filesDir(c), Json.s(m, "file", ""));
        throw new Core.UserError("That file is not in the vault");
    }

    @SuppressWarnings("unchecked")
    static Object add(Core c, List<String> paths) throws Exception {
        need();
        if (paths.isEmpty()) throw new Core.UserError("Pick files to hide");
        filesDir(c).mkdirs();
        List<Map<String, Object>> idx = load(c);
        List<Object> failed = new ArrayList<>();
        List<String> moved = new ArrayList<>();
        long added = 0;
        long need = 0;
        // Paths that do not exist add 0 here, since File.length returns 0 for them.
        for (String p : paths) need += new File(p).length();
        // Requires room for every picked file plus a 50 MiB margin (50 << 20 = 52,428,800 bytes)
        // before any file is moved.
        if (need + (50L << 20) > filesDir(c).getUsableSpace())
            throw new Core.UserError("Not enough space inside the tablet for the vault");
        int n = 0;
        for (String p : paths) {
            File src = FileMgr.inside(c, p);
            if (!src.isFile()) {
                failed.add(Json.obj("path", p, "error", src.isDirectory()
                        ? "folders: open the folder and pick the files" : "gone"));
                continue;
            }
            if (FileMgr.isProtected(p)) {
                failed.add(Json.obj("path", p, "error", FileMgr.protectedMsg(p)));
                continue;
            }
            // The id joins nanoTime and the success counter n, both in base 36.
            String id = Long.toString(System.nanoTime(), 36) + Integer.toString(n, 36);
            // Characters other than letters, digits, ".", "_", space, "(", ")" and "-" become "_"
            // in the stored name; the id prefix keeps same-named files apart.
            File dst = new File(filesDir(c), id + "_" + src.getName().replaceAll("[^\\p{L}\\p{N}._ ()-]", "_"));
            try {
                FileMgr.copyFile(c, src, dst, null);
                // A size mismatch leaves the original in place and only adds this path to the
                // failed list.
                if (dst.length() != src.length()) throw new IOException("copy was incomplete");
                // The original leaves the folder only when the vault owns a copy
                if (!c.del(src)) {
                    dst.delete();
                    throw new IOException("the original could not be removed, so it stayed where it was");
                }
                idx.add(Json.obj("id", id, "file", dst.getName(), "name", src.getName(),
                        "orig", src.getPath(), "added", System.currentTimeMillis(),
                        "size", dst.length()));
                n++;
                added += dst.length();
                moved.add(src.getPath());
            } catch (Exception e) {
                failed.add(Json.obj("path", p, "error", String.valueOf(e.getMessage())));
            }
        }
        // The index is written once after the loop, so one file's failure does not undo the
        // others.
        save(c, idx);
        c.pf.mediaChanged(moved);
        FileMgr.changed();
        return Json.obj("moved", n, "bytes", added, "failed", failed);
    }

    // Taking things out puts them back among the loose files.
    @SuppressWarnings("unchecked")
    static Object out(Core c, List<String> ids, String dest) throws Exception {
        need();
        List<Map<String, Object>> idx = load(c);
        List<Map<String, Object>> kept = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        List<String> back = new ArrayList<>();
        int n = 0;
        // A set makes each id test constant time; unknown ids are ignored.
        Set<String> want = new HashSet<>(ids);
        for (Map<String, Object> m : idx) {
            if (!want.contains(Json.s(m, "id", ""))) { kept.add(m); continue; }
            File f = new File(filesDir(c), Json.s(m, "file", ""));
            File target;
            // With a destination folder, every restored file goes there under its display name.
            if (!dest.isEmpty()) target = new File(FileMgr.inside(c, dest), Json.s(m, "name", f.getName()));
            else {
                // back where it came from when that is still on a known storage
                File orig = new File(Json.s(m, "orig", ""));
                // Without a destination, the original path is reused only if it has a parent and
                // still lies on a known storage root; otherwise the file goes to Download under
                // its display name.
                target = orig.getParentFile() != null && FileMgr.storageRootOf(c, orig) != null
                        ? orig : new File(c.root, "Download/" + Json.s(m, "name", f.getName()));
            }
            target = Core.uniquePath(target, new HashSet<String>());
            try {
                FileMgr.copyFile(c, f, target, null);
                // On a size mismatch the entry stays in the index and the path is reported as
                // failed.
                if (target.length() != f.length()) throw new IOException("copy was incomplete");
                f.delete();
                n++;
                back.add(target.getPath());
            } catch (Exception e) {
                // Keeping the entry leaves the vault file listed, so the restore can be tried
                // again.
                kept.add(m); // stays in the vault
                failed.add(Json.obj("path", Json.s(m, "name", ""), "error", String.valueOf(e.getMessage())));
            }
        }
        // Only entries that were not restored remain in the rewritten index.
        save(c, kept);
        c.pf.mediaChanged(back);
        FileMgr.changed();
        return Json.obj("moved", n, "failed", failed);
    }

    @SuppressWarnings("unchecked")
    static Object trash(Core c, List<String> ids) throws Exception {
        need();
        List<Map<String, Object>> idx = load(c);
        List<Map<String, Object>> kept = new ArrayList<>();
        List<String> done = new ArrayList<>();
        Set<String> want = new HashSet<>(ids);
        // Trashed vault files go to a "From vault" folder inside the trash of the main root.
        File bin = new File(c.trashDir(c.root), "From vault");
        for (Map<String, Object> m : idx) {
            if (!want.contains(Json.s(m, "id", ""))) { kept.add(m); continue; }
            File f = new File(filesDir(c), Json.s(m, "file", ""));
            File dst = Core.uniquePath(new File(bin, Json.s(m, "name", f.getName())), new HashSet<String>());
            try {
                FileMgr.copyFile(c, f, dst, null);
                f.delete();
                done.add(dst.getPath());
            } catch (Exception e) { kept.add(m); }
        }
        save(c, kept);
        return Json.obj("trashed", done.size());
    }
}
