package bot.tab.seder;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plan tiers and unlock codes.
 *
 * Tiers: 0 free, 1 Plus, 2 Pro, 3 Max. This class validates unlock codes,
 * holds the plan state and reports it to the UI.
 *
 * Unlock format: SEDER + 116 Crockford base32 chars, carrying an 8-byte header
 * and a 64-byte Ed25519 signature over the tag plus that header. The public
 * key is kept here so codes verify offline.
 *
 * DEV_ALL_UNLOCKED is a developer preview switch: while true every tool is
 * unlocked on this device and the stored plan state is left untouched.
 */
final class Tier {
    static final boolean DEV_ALL_UNLOCKED = false;   // preview toggle (see above)

    static final String[] NAMES = {"free", "plus", "pro", "max"};
    // tool -> minimum tier NUMBER
    static final Map<String,Integer> NEED = new LinkedHashMap<>();
    static {
        NEED.put("backup", 1); NEED.put("transfer", 1); NEED.put("vault", 1);
        NEED.put("drive", 2); NEED.put("auto", 2); NEED.put("scanner", 2);
        NEED.put("albums", 2); NEED.put("shrink", 2); NEED.put("aiedit", 2);
    }

    static final String PUB = "a08741a69ffd85f6467c1df3761d6f59fce51fe2735f6470b1bf66a0a7603957";
    static final String ALPH = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    static final class Code { int tier; long id; int day; }

    /** Validate an unlock code. null if invalid. */
    static Code check(String entered) {
        // A null code is rejected here, so callers can pass a missing stored value straight
        // through.
        if (entered == null) return null;
        StringBuilder sb = new StringBuilder();
        // Case and separators are ignored: anything outside ASCII letters and digits is dropped,
        // so dashes, spaces and pasted line breaks all vanish.
        for (char c : entered.toUpperCase(Locale.ROOT).toCharArray())
            if (Character.isLetterOrDigit(c) && c < 128) sb.append(c);
        String body = sb.toString();
        // The prefix is optional, so a code pasted with or without it validates the same.
        if (body.startsWith("SEDER")) body = body.substring(5);
        // These are the Crockford look-alike letters, which are read as digits. It happens after
        // the prefix strip so the prefix's letters are untouched.
        body = body.replace('O', '0').replace('I', '1').replace('L', '1');
        if (body.length() != 116) return null;
        // 116 chars x 5 bits = 580 bits: 72 bytes (8 header + 64 sig) plus 4 pad bits at the bottom.
        BigInteger n = BigInteger.ZERO;
        for (char rc : body.toCharArray()) {
            int v = ALPH.indexOf(rc); if (v < 0) return null;
            n = n.shiftLeft(5).add(BigInteger.valueOf(v));
        }
        // 580 - 4 = 576 bits, which is exactly 72 bytes.
        n = n.shiftRight(4);                       // drop the 4 pad bits at the bottom
        byte[] bin = new byte[72];                 // 8 header + 64 sig
        byte[] numBytes = n.toByteArray();
        if (numBytes.length > 73) return null;     // anything bigger is not a 116-char code
        // right-align into the 72-byte buffer (BigInteger may add a sign byte), truncating leading extras
        for (int i = 0; i < Math.min(72, numBytes.length); i++)
            bin[71 - i] = numBytes[numBytes.length - 1 - i];
        byte[] p = Arrays.copyOfRange(bin, 0, 8);
        byte[] sig = Arrays.copyOfRange(bin, 8, 72);
        // The signed message is this ASCII tag followed by the 8 header bytes. The signature is
        // checked against that message, not the header alone.
        byte[] tag = "SEDER-UNLOCK-v1".getBytes();
        byte[] m = new byte[tag.length + 8];
        System.arraycopy(tag, 0, m, 0, tag.length);
        System.arraycopy(p, 0, m, tag.length, 8);
        // Header byte 0 must be 1 and byte 1 is the tier (1 to 3). This cheap test runs before the
        // signature check, so malformed codes skip the costly verify.
        if (p[0] != 1 || p[1] < 1 || p[1] > 3) return null;
        if (!Ed25519.verify(hex(PUB), m, sig)) return null;
        Code c = new Code();
        c.tier = p[1];
        // Bytes 2 to 5 are a big-endian unsigned id (0 to 4294967295); each byte is masked so sign
        // extension cannot leak in.
        c.id = ((long)(p[2]&0xFF)<<24) | ((long)(p[3]&0xFF)<<16) | ((long)(p[4]&0xFF)<<8) | (p[5]&0xFF);
        // Bytes 6 and 7 are big-endian, e.g. 0x01 0x02 gives 258.
        c.day = ((p[6]&0xFF)<<8) | (p[7]&0xFF);
        return c;
    }

    /**
     * Expects an even-length hex string. The 64 hex chars of PUB give a 32-byte key.
     */
    static byte[] hex(String h) { byte[] o = new byte[h.length()/2];
        for (int i=0;i<o.length;i++) o[i]=(byte)Integer.parseInt(h.substring(i*2,i*2+2),16); return o; }

    // ---------------------------------------------------------------- storage
    static Map<String,Object> load(File dir) {
        try { File f = new File(dir, "plan.json");
              // A missing file, a parse failure or a non-object all fall through to an empty map,
              // which reads as the free plan.
              if (f.isFile()) { Object o = Json.parse(FileMgr.readText(f)); if (o instanceof Map) return cast(o); }
        } catch (Exception e) {}
        return new LinkedHashMap<>();
    }
    @SuppressWarnings("unchecked") static Map<String,Object> cast(Object o) { return (Map<String,Object>) o; }
    static void save(File dir, Map<String,Object> p) {
        try { FileMgr.writeText(new File(dir,"plan.json"), Json.str(p)); } catch (Exception e) {}
    }

    /**
     * The stored code is re-verified on every call, so an edited or damaged plan.json drops to
     * tier 0.
     */
    static int codeTier(File dir) { Code c = check(Json.s(load(dir), "code", "")); return c==null ? 0 : c.tier; }
    static boolean previewFree(File dir) { return Json.b(load(dir), "previewFree", false); }

    /** Effective tool tier (0-3): the higher of the account plan and the code plan.
        The per-device "preview free" switch turns tool features off for THIS
        device only (the plan stays intact). The developer preview
        (DEV_ALL_UNLOCKED) outranks it. */
    static int effective(File dir) {
        if (previewFree(dir) && !DEV_ALL_UNLOCKED) return 0;
        return Math.max(codeTier(dir), Account.tier(dir));
    }

    /** Can the active plan use this tool? */
    static boolean allowed(File dir, String tool) {
        if (DEV_ALL_UNLOCKED) return true;                   // preview: show every tool
        Integer need = NEED.get(tool);
        // Tools missing from NEED are always allowed.
        return need == null || effective(dir) >= need;
    }

    /** require or throw a clean locked error the UI turns into an upsell. */
    static void require(File dir, String tool) {
        // allowed is true for tools missing from NEED, so the NEED lookups below are never null.
        // The tier name sits between the first two colons of the message.
        if (!allowed(dir, tool))
            throw new Core.UserError("locked:" + NAMES[NEED.get(tool)] +
                ":This needs Seder " + cap(NAMES[NEED.get(tool)]) + ". Open Plans to unlock it.");
    }
    static String cap(String s) { return Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    /** Plan snapshot the UI reads (also drives tool greying). */
    static Object info(File dir) {
        load(dir);
        int ct = codeTier(dir);
        Map<String,Object> need = new LinkedHashMap<>();
        // The LinkedHashMap keeps the tools in insertion order in the UI.
        for (Map.Entry<String,Integer> e : NEED.entrySet()) need.put(e.getKey(), NAMES[e.getValue()]);
        Map<String,Object> allowed = new LinkedHashMap<>();
        for (String t : NEED.keySet()) allowed.put(t, allowed(dir, t));
        return Json.obj(
                "tier", NAMES[effective(dir)],         // what this device uses (honours preview)
                "codeTier", NAMES[ct],               // the code-only plan (no account)
                "dev", DEV_ALL_UNLOCKED,             // developer preview switch
                "previewFree", previewFree(dir),     // this device is showing Free
                "need", need, "allowed", allowed, "hasCode", ct>0,
                // the account plan and whether this account is the owner
                "acctTier", NAMES[Account.tier(dir)],
                "owner", Account.isOwner(dir));
    }

    static Object redeem(File dir, String code) {
        Code c = check(code);
        if (c == null) throw new Core.UserError("That code is not right. Check it and try again (copy and paste works best).");
        Map<String,Object> p = load(dir);
        int cur = codeTier(dir);
        // An equal tier is accepted and replaces the stored code; only a downgrade is refused.
        if (cur > c.tier) throw new Core.UserError("You already have a bigger plan (" + cap(NAMES[cur]) + ").");
        // The code is stored as typed (trimmed). check normalises it again on every read.
        p.put("code", code.trim());
        p.put("tier", NAMES[c.tier]); p.put("previewFree", false);   // entering a code ends the free preview
        save(dir, p);
        return Json.obj("ok", true, "tier", NAMES[c.tier], "info", info(dir));
    }

    /** Turns the per-device free preview on or off. */
    static Object setPreview(File dir, boolean on) {
        Map<String,Object> p = load(dir); p.put("previewFree", on); save(dir, p); return info(dir);
    }
}
