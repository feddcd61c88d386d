/*
 * Verifies Ed25519 signatures with BigInteger arithmetic modulo P. verify decodes the public key
 * and the signature's R half with decompress, which uses le and recoverX. It reads s from the
 * second half and hashes R, the key and the message into h with sha512modq. It then checks s·G
 * against R + h·A using mul, add and eq on extended (X,Y,Z,T) points. The static fields are built
 * in declaration order: D and the static block call inv and recoverX, so P, D and SQRT_M1 must be
 * set before them.
 */
package bot.tab.seder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Pure-Java Ed25519 signature verification.
 */
final class Ed25519 {

    // field prime 2^255 - 19, group order, curve constant, base point
    static final BigInteger TWO = BigInteger.valueOf(2);
    static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    static final BigInteger Q = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * D is −121665/121666 mod P. The division is done through inv, which reads P and TWO, so both
     * must be declared above this line.
     */
    static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(inv(BigInteger.valueOf(121666))).mod(P);
    /**
     * 2^((P−1)/4) mod P is a square root of −1. recoverX multiplies by it when its first root
     * candidate squares to −x instead of x.
     */
    static final BigInteger SQRT_M1 =
            TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    // base point in extended coords (X,Y,Z,T), from y = 4/5
    static final BigInteger[] G;
    static {
        BigInteger by = BigInteger.valueOf(4).multiply(inv(BigInteger.valueOf(5))).mod(P);
        BigInteger bx = recoverX(by, 0);
        G = new BigInteger[]{bx, by, BigInteger.ONE, bx.multiply(by).mod(P)};
    }

    /**
     * Inverse by Fermat's little theorem, a^(P−2) mod P. An input of zero yields zero rather than
     * an exception.
     */
    static BigInteger inv(BigInteger a) { return a.modPow(P.subtract(TWO), P); }

    /** Recover x for y with the given sign, or null if there is none. */
    static BigInteger recoverX(BigInteger y, int sign) {
        if (y.compareTo(P) >= 0) return null;
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger u = y2.subtract(BigInteger.ONE);
        BigInteger v = D.multiply(y2).add(BigInteger.ONE);
        // This value is x², computed as (y²−1)/(d·y²+1).
        BigInteger x = u.multiply(inv(v)).mod(P);
        // Zero has no odd form, so a request for sign 1 fails.
        if (x.signum() == 0) return sign == 1 ? null : BigInteger.ZERO;
        // With P ≡ 5 mod 8, x^((P+3)/8) is a root of either x or −x. The next test tells which.
        BigInteger root = x.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (root.multiply(root).subtract(x).mod(P).signum() != 0)
            root = root.multiply(SQRT_M1).mod(P);
        if (root.multiply(root).subtract(x).mod(P).signum() != 0) return null;
        // P is odd, so P − root flips the low bit, and that bit is made to match the sign.
        if (root.testBit(0) != (sign == 1)) root = P.subtract(root);
        return root;
    }

    // extended twisted-Edwards point addition (a = -1)
    static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
        BigInteger A = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P);
        BigInteger B = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P);
        // C is 2·d·T1·T2 and Dd is 2·Z1·Z2. The name Dd keeps it apart from the constant D.
        BigInteger C = TWO.multiply(p[3]).multiply(q[3]).multiply(D).mod(P);
        BigInteger Dd = TWO.multiply(p[2]).multiply(q[2]).mod(P);
        BigInteger e = B.subtract(A), f = Dd.subtract(C), g = Dd.add(C), h = B.add(A);
        return new BigInteger[]{
                e.multiply(f).mod(P), g.multiply(h).mod(P),
                f.multiply(g).mod(P), e.multiply(h).mod(P) };
    }

    /** Double-and-add scalar multiply (not constant-time). */
    static BigInteger[] mul(BigInteger scalar, BigInteger[] p) {
        // Starts from the identity point (0,1,1,0).
        BigInteger[] r = new BigInteger[]{BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};
        BigInteger[] cd = p;
        while (scalar.signum() > 0) {
            // Bits are read from lowest to highest while cd doubles each round. For example,
            // scalar 5 (binary 101) adds p and 4p.
            if (scalar.testBit(0)) r = add(r, cd);
            cd = add(cd, cd);
            scalar = scalar.shiftRight(1);
        }
        return r;
    }

    /** Point equality in extended coords, cross-multiplied to drop Z. */
    static boolean eq(BigInteger[] p, BigInteger[] q) {
        // X1/Z1 is compared with X2/Z2 (and likewise Y) without division. T is not compared.
        return p[0].multiply(q[2]).subtract(q[0].multiply(p[2])).mod(P).signum() == 0
            && p[1].multiply(q[2]).subtract(q[1].multiply(p[2])).mod(P).signum() == 0;
    }

    static BigInteger le(byte[] b, int off, int len) {
        byte[] be = new byte[len + 1];  // +1 so the number is unsigned
        // Bytes are reversed behind a leading zero. For example, {0x01,0x02} becomes
        // {0,0x02,0x01}, which is 513.
        for (int i = 0; i < len; i++) be[len - i] = b[off + i];
        return new BigInteger(be);
    }

    /** Decompress a 32-byte point encoding to extended coords, or null. */
    static BigInteger[] decompress(byte[] enc, int off) {
        BigInteger y = le(enc, off, 32);
        // Bit 255 carries the parity of x and is cleared before y is used.
        int sign = y.testBit(255) ? 1 : 0;
        y = y.clearBit(255);
        BigInteger x = recoverX(y, sign);
        if (x == null) return null;
        return new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    static BigInteger sha512modq(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        for (byte[] p : parts) md.update(p);
        return le(md.digest(), 0, 64).mod(Q);
    }

    /** Ed25519 verification of {@code sig} over {@code msg}. */
    static boolean verify(byte[] publicKey, byte[] msg, byte[] sig) {
        try {
            if (publicKey == null || sig == null) return false;
            if (publicKey.length != 32 || sig.length != 64) return false;
            BigInteger[] A = decompress(publicKey, 0);
            if (A == null) return false;
            byte[] Rb = Arrays.copyOfRange(sig, 0, 32);
            BigInteger[] R = decompress(Rb, 0);
            if (R == null) return false;
            BigInteger s = le(sig, 32, 32);
            // Values of s at or above the group order are rejected.
            if (s.compareTo(Q) >= 0) return false;
            BigInteger h = sha512modq(Rb, publicKey, msg);
            // s·G == R + h·A
            return eq(mul(s, G), add(R, mul(h, A)));
        } catch (Exception e) {
            // Any exception thrown while hashing or doing arithmetic is reported as a failed
            // verification.
            return false;
        }
    }
}
