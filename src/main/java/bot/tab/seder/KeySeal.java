/*
 * Encrypts small secrets with AES-GCM under a 256-bit key kept as Base64 text in seal.key in
 * Core's data directory, which is made on first use. seal puts a fresh 12-byte nonce in front of
 * the ciphertext and tag and labels the envelope "app". open accepts only that label, takes the
 * nonce back off and lets GCM check the tag.
 */
package bot.tab.seder;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Seals secrets (the account token, the AI key) with AES-GCM under a key the app keeps. */
final class KeySeal {
    private KeySeal() { }

    /**
     * The envelope bytes, plus the label that open requires to be "app".
     */
    static final class Sealed {
        final byte[] data;
        final String with;
        Sealed(byte[] data, String with) { this.data = data; this.with = with; }
    }

    static Sealed seal(Core c, byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.ENCRYPT_MODE, key(c), new GCMParameterSpec(128, iv));
        byte[] body = ci.doFinal(plain);
        // The layout is the nonce, then the ciphertext with its 16-byte tag, so 5 plain bytes seal
        // to 12 + 5 + 16 = 33 bytes.
        byte[] out = Arrays.copyOf(iv, 12 + body.length);
        System.arraycopy(body, 0, out, 12, body.length);
        return new Sealed(out, "app");
    }

    /** The plain bytes; throws on a wrong key or a torn envelope. */
    static byte[] open(Core c, byte[] sealed, String with) throws Exception {
        if (!"app".equals(with)) throw new IllegalArgumentException("Sealed with " + with);
        // 28 is 12 nonce bytes plus 16 tag bytes, which is the size of the envelope around empty
        // plain text.
        if (sealed == null || sealed.length < 28) throw new IllegalArgumentException("Torn envelope");
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.DECRYPT_MODE, key(c), new GCMParameterSpec(128, sealed, 0, 12));
        return ci.doFinal(sealed, 12, sealed.length - 12);
    }

    /**
     * Synchronized, so concurrent first calls in one process create one key. If the file is
     * deleted, a new key is made, and it cannot open older envelopes.
     */
    private static synchronized SecretKeySpec key(Core c) throws Exception {
        File f = new File(c.dataDir, "seal.key");
        if (!f.isFile()) {
            byte[] k = new byte[32];
            new SecureRandom().nextBytes(k);
            Jobs.writeAtomic(f, Base64.getEncoder().encodeToString(k));
        }
        return new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(f.toPath()), "UTF-8").trim()), "AES");
    }
}
