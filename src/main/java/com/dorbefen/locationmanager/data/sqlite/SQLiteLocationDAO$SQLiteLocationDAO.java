/*
 * Turns a scrambled string back into text by XORing its chars with a key stream made by a
 * table-driven AES-128 block cipher. On the first call to decode, getErrors8165 builds the S-box,
 * four round tables and a 44-word key schedule, and stores them in cipherState. It then calls
 * verifyCaller, which puts a stack-frame index in slot 7. Each decode call seeds the cipher with
 * the hash of the class and method name found at that stack index, so the result depends on where
 * decode is called from.
 */
package com.dorbefen.locationmanager.data.sqlite;

public class SQLiteLocationDAO$SQLiteLocationDAO {
    //
    // String decryption
    //
    private static Object[] cipherState;

    /**
     * Java masks int shift counts to five bits, so x << -n acts as x << (32 - n) for n from 1 to
     * 31.
     */
    private static final int rotateRight(int x, int n) { return x >>> n | x << -n; }

    /**
     * Passes each of the four bytes of x through sbox and keeps them in place; the top byte is not
     * masked because shifting it left by 24 drops its sign-extension bits.
     */
    private static final int sboxWord(byte[] sbox, int x) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[x & 0xff] & 0xff) | (sbox[(x >> 8) & 0xff] & 0xff) << 8 |
                      (sbox[(x >> 16) & 0xff] & 0xff) << 16 | sbox[(x >> 24) & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[x & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    // Builds the S-box, the round tables and the key schedule.
    // Name kept: verifyCaller() finds this frame by the hash of class and method name.
    private static final void getErrors8165() {
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256], t1 = new int[256], t2 = new int[256], t3 = new int[256];
        int[] rcon = new int[30]; // round constants

        // Because 3 generates all 255 nonzero field values, pow[255 - i] is the inverse of pow[i],
        // and pow[255] wraps back to 1; the 0x11b term clears bit 8, so x stays below 256.
        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b); // multiply by 3 in GF(2^8)
        }
        // Zero has no inverse and never appears in pow, so its entry is set here.
        sbox[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                int inv = pow[255 - i];
                int t = inv | (inv << 8);
                // Copying the byte into bits 8 to 15 makes the shifts by 4 to 7 act as byte
                // rotations; the (byte) cast drops the extra bits.
                sbox[pow[i]] = (byte) (t ^ (t >> 4 ^ t >> 5 ^ t >> 6 ^ t >> 7) ^ 0x63);
            }
            // round tables, one per byte rotation
            for (int i = 0; i < 256; i++) {
                // For S-box output t, tEnc is 2t and t ^ tEnc is 3t, so from the low byte up the
                // word holds 2t, t, t and 3t, one column-mix column; t1 to t3 are that word
                // rotated left by 8, 16 and 24 bits.
                int t = sbox[i] & 0xff;
                int tEnc = (t << 1) ^ ((t >>> 7) * 0x11b);
                int tDec = ((t ^ tEnc) << 24 ^ t << 16 ^ t << 8 ^ tEnc) & 0xffffffff;
                t0[i] = tDec;
                t1[i] = (tDec << 8) | (tDec >>> (32 - 8));
                t2[i] = (tDec << 16) | (tDec >>> (32 - 16));
                t3[i] = (tDec << 24) | (tDec >>> (32 - 24));
            }
            // Powers of 2 in the field, starting at 1; a 44-word schedule reads only the first ten
            // (i / nk - 1 runs from 0 to 9).
            int a = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = a;
                a = (a << 1) ^ ((a >>> 7) * 0x11b);
            }
        } catch (Exception e) { }

        byte[] keyBytes = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0 };

        int nk = 4; // 4 words = 128 bit key
        int rounds = nk + 6;
        int[] W = new int[(rounds + 1) * 4]; // one round key = 4 words
        try {
            for (int i = 0, j = 0; j < 16; i++, j += 4) {
                // Packs four bytes per word, lowest byte first, the same order sboxWord and the
                // round tables use.
                W[i] = (keyBytes[j] & 0xff) | ((keyBytes[j + 1] & 0xff) << 8) |
                                          ((keyBytes[j + 2] & 0xff) << 16) | (keyBytes[j + 3] << 24);
            }
            for (int i = nk; i < (rounds + 1) << 2; i++) {
                int tt = W[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                // Every fourth word is rotated, substituted and XORed with a round constant; the
                // nk > 6 branch is never taken while nk is 4.
                if ((i % nk) == 0) {
                    tt = sboxWord(sbox, rotateRight(tt, 8)) ^ rcon[(i / nk) - 1];
                } else if (nk > 6 && (i % nk == 4)) {
                    tt = sboxWord(sbox, tt);
                }
                W[(i >> 2) * 4 + (i & 3)] = W[((i - nk) >> 2) * 4 + ((i - nk) & 3)] ^ tt;
            }
        } catch (Exception e) { }

        // initial state words, combined with the caller's hash on each call
        int[] nonce = new int[] { 0, 0, 0, 0 };
        // Slots: 0 S-box, 1 to 4 round tables, 5 key schedule, 6 initial state words, 7 stack
        // index, which is 3 unless verifyCaller changes it.
        cipherState = new Object[] { sbox, t0, t1, t2, t3, W, nonce, null };
        cipherState[7] = 3;
        // Must run after cipherState exists, since it writes slot 7.
        verifyCaller();
    }

    /** Finds the stack frame index whose class and method name give the expected hash. */
    private static final void verifyCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int len = stackTrace.length;
            int targetHash = 829473857;
            // Frame 0 is skipped; if no frame matches, slot 7 keeps 3, or 4 after a failed append.
            for (int pos = 1; pos < len; pos++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stackTrace[pos].getClassName()).append(stackTrace[pos].getMethodName());
                } catch (Exception e) {
                    cipherState[7] = 4;
                } finally {
                    // The finally block still checks a partly built name after an append throws.
                    if (sb.toString().hashCode() == targetHash) {
                        cipherState[7] = pos;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Reached only if the whole scan throws.
            cipherState[7] = 3;
        }
    }

    /**
     * Decodes a string: AES-128 in output feedback mode, seeded with the hash of
     * the calling class and method name.
     */
    static final String decode(String str) {

        if (null == cipherState) getErrors8165();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The index is applied to decode's own stack trace, which is shorter than the one
        // verifyCaller scanned, so the same number can name a different frame.
        int callerIndex = (Integer) cipherState[7];
        int sigHash = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherState[6];
        int s0 = sigHash ^ nonce[0];
        int s1 = sigHash ^ nonce[1];
        int s2 = sigHash ^ nonce[2];
        int s3 = sigHash ^ nonce[3];
        int[] W = (int[]) cipherState[5];
        int[] te0 = (int[]) cipherState[1];
        int[] te1 = (int[]) cipherState[2];
        int[] te2 = (int[]) cipherState[3];
        int[] te3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];
        // This sits outside the try, so a null str throws here; an empty string skips the loop and
        // comes back empty.
        char[] value = str.toCharArray();
        try {
            int msgLen = value.length;
            for (int i = 0; i < msgLen; i++) {
                // A new block starts every 8 chars; for example, a 20-char string encrypts the
                // state at i = 0, 8 and 16, and chars 16 to 19 use only s0 and s1.
                if ((i % 8) == 0) {
                    // encrypt the running state to get the next 8 chars of key stream
                    int t0 = s0 ^ W[0];
                    int t1 = s1 ^ W[1];
                    int t2 = s2 ^ W[2];
                    int t3 = s3 ^ W[3];
                    int round;
                    // Runs for round = 4, 12, 20 and 28, two rounds per pass, using W[4..35]; it
                    // exits with round at 36.
                    for (round = 4; round < 36; round += 8) {
                        int u0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ W[round];
                        int u1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ W[round + 1];
                        int u2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ W[round + 2];
                        int u3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ W[round + 3];
                        t0 = te0[u0 & 0xff] ^ te1[(u1 >> 8) & 0xff] ^ te2[(u2 >> 16) & 0xff] ^ te3[u3 >>> 24] ^ W[round + 4];
                        t1 = te0[u1 & 0xff] ^ te1[(u2 >> 8) & 0xff] ^ te2[(u3 >> 16) & 0xff] ^ te3[u0 >>> 24] ^ W[round + 5];
                        t2 = te0[u2 & 0xff] ^ te1[(u3 >> 8) & 0xff] ^ te2[(u0 >> 16) & 0xff] ^ te3[u1 >>> 24] ^ W[round + 6];
                        t3 = te0[u3 & 0xff] ^ te1[(u0 >> 8) & 0xff] ^ te2[(u1 >> 16) & 0xff] ^ te3[u2 >>> 24] ^ W[round + 7];
                    }
                    // The ninth round uses W[36..39]; the tenth below uses W[40..43].
                    int u0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ W[round];
                    int u1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ W[round + 1];
                    int u2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ W[round + 2];
                    int u3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ W[round + 3];
                    int last = round + 4;
                    // the last round skips the column mixing
                    s0 = sbox[u0 & 0xff] & 0xff ^ (sbox[(u1 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(u2 >> 16) & 0xff] & 0xff) << 16 ^
                     sbox[u3 >>> 24] << 24 ^ W[last + 0];
                    s1 = sbox[u1 & 0xff] & 0xff ^ (sbox[(u2 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(u3 >> 16) & 0xff] & 0xff) << 16 ^
                     sbox[u0 >>> 24] << 24 ^ W[last + 1];
                    s2 = sbox[u2 & 0xff] & 0xff ^ (sbox[(u3 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(u0 >> 16) & 0xff] & 0xff) << 16 ^
                     sbox[u1 >>> 24] << 24 ^ W[last + 2];
                    s3 = sbox[u3 & 0xff] & 0xff ^ (sbox[(u0 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(u1 >> 16) & 0xff] & 0xff) << 16 ^
                     sbox[u2 >>> 24] << 24 ^ W[last + 3];
                }
                // each state word yields two chars of key stream
                switch (i % 8) {
                    case 0: value[i] = (char) (s0 >> 16 ^ value[i]); break;
                    case 1: value[i] = (char) (s0 ^ value[i]); break;
                    case 2: value[i] = (char) (s1 >> 16 ^ value[i]); break;
                    case 3: value[i] = (char) (s1 ^ value[i]); break;
                    case 4: value[i] = (char) (s2 >> 16 ^ value[i]); break;
                    case 5: value[i] = (char) (s2 ^ value[i]); break;
                    case 6: value[i] = (char) (s3 >> 16 ^ value[i]); break;
                    case 7: value[i] = (char) (s3 ^ value[i]); break;
                    default: break;
                }
            }
        } catch (Exception e) { }
        return new String(value);
    }
}
