/*
 * Holds a settings failure as two public strings, type and message, set by the constructor, plus a
 * static string decoder. On first use the decoder builds AES-128 lookup tables and an expanded key
 * into one shared static array, and records which stack position to read. Each call then XORs the
 * input characters with a keystream. The keystream's starting block mixes four fixed words with
 * the hash of one stack frame's class and method name. Because decrypt reads that array, e13025
 * has to run first; decrypt calls it itself whenever the array is null.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public String type;
    public String message;
    /**
     * Stores both values as given, null included; the fields stay public and can be reassigned
     * later.
     */
    public SettingsFailureEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }

    // String decryption: an AES keystream seeded from the name of the calling frame.
    private static Object[] cipherTables = null;

    /**
     * Java keeps only the low five bits of a shift count, so << -b acts as << (32 - b); with b =
     * 8, 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(final int n, final int b) {
        return (n << (-b)) | (n >>> b);
    }
    /**
     * Looks up each of the four bytes in the S-box separately and puts the results back in the
     * same positions; the & 0xff after each lookup keeps a negative byte from sign-extending over
     * the higher bytes.
     */
    private static final int subWord(final byte[] sbox, final int t) {
        return ((sbox[(t >> 24) & 0xff] & 0xff) << 24) |
                ((sbox[(t >> 16) & 0xff] & 0xff) << 16) |
                ((sbox[(t >> 8) & 0xff] & 0xff) << 8) |
                (sbox[t & 0xff] & 0xff);
    }
    // The stack frame of this method is found by the hash of its class and method name
    // in locateCallerFrame, so the name must stay as it is.
    private static final void e13025() {
        final int[] alog = new int[256];
        final byte[] sbox = new byte[256];
        final int[] T1 = new int[256];
        final int[] T2 = new int[256];
        final int[] T3 = new int[256];
        final int[] T4 = new int[256];
        final int[] rcon = new int[30];

        // alog[i] is 3 to the power i in GF(2^8): v ^ (2v, reduced by 0x11b when bit 7 is set)
        // equals 3v, giving 1, 3, 5, 15, 17 and so on; 3 generates the field, so these powers
        // reach every nonzero byte.
        int v = 1;
        for (int i = 0; i < 256; i++) {
            alog[i] = v;
            v ^= (v << 1) ^ ((v >>> 7) * 0x11b);
        }

        int t;
        sbox[0] = 0x63;
        // alog[255 - i] is the multiplicative inverse of alog[i] because their exponents add to
        // 255. Copying it into bits 8..15 makes the right shifts behave as byte rotations for the
        // affine step, and the byte cast drops the spare bits. Zero has no inverse, so its entry
        // is set directly.
        for (int i = 0; i < 255; i++) {
            t = alog[255 - i];
            t |= t << 8;
            sbox[alog[i]] =
                    (byte) (t ^ (t >> 4 ^ t >> 5 ^ t >> 6 ^ t >> 7) ^ 0x63);
        }
        // Each T1 entry packs the column for S-box output s as bytes 2s, s, s, 3s from low to
        // high. T2..T4 are that word rotated left by 8, 16 and 24 bits, so a round needs just one
        // lookup per state byte.
        for (int i = 0; i < 256; i++) {
            t = sbox[i] & 0xff;
            int t2 = (t << 1) ^ ((t >>> 7) * 0x11b);
            t = ((t ^ t2) << 24) ^ (t << 16) ^ (t << 8) ^ t2;
            T1[i] = t;
            T2[i] = (t << 8) | (t >>> 24);
            T3[i] = (t << 16) | (t >>> 16);
            T4[i] = (t << 24) | (t >>> 8);
        }
        // rcon[i] is 2 to the power i in the same field; a 16-byte key reads only entries 0..9,
        // since i / KC - 1 runs from 0 to 9.
        v = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = v;
            v = (v << 1) ^ ((v >>> 7) * 0x11b);
        }

        // Key bytes: placeholder values
        byte[] keyBytes = new byte[16];
        // The sixteen key bytes are written in two halves, the second inside finally, so both
        // halves are assigned before expansion starts.
        try {
            keyBytes[0] = 0;
            keyBytes[1] = 0;
            keyBytes[2] = 0;
            keyBytes[3] = 0;
            keyBytes[4] = 0;
            keyBytes[5] = 0;
            keyBytes[6] = 0;
            keyBytes[7] = 0;
        } finally {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }

        // Sixteen key bytes give KC = 4 and ROUNDS = 10, so W holds 4 * 11 = 44 words; decrypt's
        // unrolled rounds read up to W[43].
        final int[] L0;
        final int key0len = keyBytes.length >> 2;
        final int KC = key0len;
        final int BC = 4;
        final int ROUNDS = KC + 6;
        final int[] W = new int[BC * (ROUNDS + 1)];
        int i = 0;
        // Packs the bytes little-endian, with byte i in the low bits of word i / 4; the top byte
        // needs no & 0xff because << 24 pushes its sign bits out of the int.
        while (i < keyBytes.length) {
            W[i >> 2] =
                    ((keyBytes[i] & 0xff)) |
                            ((keyBytes[i + 1] & 0xff) << 8) |
                            ((keyBytes[i + 2] & 0xff) << 16) |
                            (keyBytes[i + 3] << 24);
            i += 4;
        }
        L0 = W;
        // Every KC-th word gets the rotation, S-box and round constant. With little-endian words,
        // rotating right by 8 moves the first byte to the end. The KC > 6 branch is never taken
        // here, because KC is 4.
        for (i = KC; i < L0.length; i++) {
            int tmp = W[i - 1];
            if (i % KC == 0) {
                tmp = subWord(sbox, rotateRight(tmp, 8)) ^ rcon[(i / KC) - 1];
            } else if (KC > 6 && i % KC == 4) {
                tmp = subWord(sbox, tmp);
            }
            W[i] = W[i - KC] ^ tmp;
        }
        // Decrypt XORs each of these words with the caller hash, so the starting block changes
        // with the calling class and method.
        final int[] a = new int[]{912922966, -1819485616, 1853053573, 709325844};
        // Slot 7 holds the stack index that decrypt will read; it starts at 3, and
        // locateCallerFrame overwrites it on a match.
        cipherTables = new Object[]{sbox, T1, T2, T3, T4, W, a, null};
        cipherTables[7] = 3;
        locateCallerFrame();
    }
    /**
     * Scans the stack from index 1 and stores the position of the first frame whose class name
     * plus method name hashes to the constant. Decrypt later applies this index to its own,
     * shallower stack, so the frame it reads is offset by the difference in call depth. A failure
     * while naming one frame sets slot 7 to 4 and the scan goes on; any other exception resets it
     * to 3.
     */
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] sTraces = Thread.currentThread().getStackTrace();
            for (int i = 1, le = sTraces.length, cls; i < le; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame.append(sTraces[i].getClassName()).append(sTraces[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                }
                cls = frame.toString().hashCode();
                if (cls == -83087109) {
                    cipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }
    /**
     * Decodes in output-feedback form: each block is the AES-128 encryption of the one before.
     * Since the first block depends on the hash of one frame's class and method name, renaming or
     * moving a caller changes the output. XOR undoes itself, so the same routine also encodes.
     * Empty input skips the loop but still builds the tables and reads the stack.
     */
    static final String decrypt(String cipherText) {
        if (cipherTables == null) {
            e13025();
        }
        StackTraceElement[] sTraces = Thread.currentThread().getStackTrace();
        final int cls = new StringBuilder().append(sTraces[(Integer) cipherTables[7]].getClassName())
                .append(sTraces[(Integer) cipherTables[7]].getMethodName()).toString().hashCode();

        int a0 = cls ^ ((int[]) cipherTables[6])[0];
        int a1 = cls ^ ((int[]) cipherTables[6])[1];
        int a2 = cls ^ ((int[]) cipherTables[6])[2];
        int a3 = cls ^ ((int[]) cipherTables[6])[3];
        int[] W = ((int[]) cipherTables[5]);
        int[] T1 = ((int[]) cipherTables[1]);
        int[] T2 = ((int[]) cipherTables[2]);
        int[] T3 = ((int[]) cipherTables[3]);
        int[] T4 = ((int[]) cipherTables[4]);
        byte[] sbox = ((byte[]) cipherTables[0]);
        char[] ct =  cipherText.toCharArray();
        final int ctLen;
        int t0, t1, t2, t3, i;
        // A new 128-bit block is produced before characters 0, 8, 16 and so on; each block
        // encrypts the previous output, so one block covers eight 16-bit chars and blocks must
        // come in order.
        for (i = 0, ctLen = ct.length; i < ctLen; i++) {
            if (i % 8 == 0) {
                // Adds round key W[0..3], then runs nine table rounds that alternate between the a
                // and t variables, each taking the next four key words.
                t0 = a0 ^ W[0];
                t1 = a1 ^ W[1];
                t2 = a2 ^ W[2];
                t3 = a3 ^ W[3];

                a0 = T1[t0 & 0xff] ^ T2[(t1 >> 8) & 0xff] ^
                        T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ W[4];
                a1 = T1[t1 & 0xff] ^ T2[(t2 >> 8) & 0xff] ^
                        T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ W[5];
                a2 = T1[t2 & 0xff] ^ T2[(t3 >> 8) & 0xff] ^
                        T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ W[6];
                a3 = T1[t3 & 0xff] ^ T2[(t0 >> 8) & 0xff] ^
                        T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ W[7];

                t0 = T1[a0 & 0xff] ^ T2[(a1 >> 8) & 0xff] ^
                        T3[(a2 >> 16) & 0xff] ^ T4[a3 >>> 24] ^ W[8];
                t1 = T1[a1 & 0xff] ^ T2[(a2 >> 8) & 0xff] ^
                        T3[(a3 >> 16) & 0xff] ^ T4[a0 >>> 24] ^ W[9];
                t2 = T1[a2 & 0xff] ^ T2[(a3 >> 8) & 0xff] ^
                        T3[(a0 >> 16) & 0xff] ^ T4[a1 >>> 24] ^ W[10];
                t3 = T1[a3 & 0xff] ^ T2[(a0 >> 8) & 0xff] ^
                        T3[(a1 >> 16) & 0xff] ^ T4[a2 >>> 24] ^ W[11];

                a0 = T1[t0 & 0xff] ^ T2[(t1 >> 8) & 0xff] ^
                        T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ W[12];
                a1 = T1[t1 & 0xff] ^ T2[(t2 >> 8) & 0xff] ^
                        T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ W[13];
                a2 = T1[t2 & 0xff] ^ T2[(t3 >> 8) & 0xff] ^
                        T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ W[14];
                a3 = T1[t3 & 0xff] ^ T2[(t0 >> 8) & 0xff] ^
                        T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ W[15];

                t0 = T1[a0 & 0xff] ^ T2[(a1 >> 8) & 0xff] ^
                        T3[(a2 >> 16) & 0xff] ^ T4[a3 >>> 24] ^ W[16];
                t1 = T1[a1 & 0xff] ^ T2[(a2 >> 8) & 0xff] ^
                        T3[(a3 >> 16) & 0xff] ^ T4[a0 >>> 24] ^ W[17];
                t2 = T1[a2 & 0xff] ^ T2[(a3 >> 8) & 0xff] ^
                        T3[(a0 >> 16) & 0xff] ^ T4[a1 >>> 24] ^ W[18];
                t3 = T1[a3 & 0xff] ^ T2[(a0 >> 8) & 0xff] ^
                        T3[(a1 >> 16) & 0xff] ^ T4[a2 >>> 24] ^ W[19];

                a0 = T1[t0 & 0xff] ^ T2[(t1 >> 8) & 0xff] ^
                        T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ W[20];
                a1 = T1[t1 & 0xff] ^ T2[(t2 >> 8) & 0xff] ^
                        T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ W[21];
                a2 = T1[t2 & 0xff] ^ T2[(t3 >> 8) & 0xff] ^
                        T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ W[22];
                a3 = T1[t3 & 0xff] ^ T2[(t0 >> 8) & 0xff] ^
                        T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ W[23];

                t0 = T1[a0 & 0xff] ^ T2[(a1 >> 8) & 0xff] ^
                        T3[(a2 >> 16) & 0xff] ^ T4[a3 >>> 24] ^ W[24];
                t1 = T1[a1 & 0xff] ^ T2[(a2 >> 8) & 0xff] ^
                        T3[(a3 >> 16) & 0xff] ^ T4[a0 >>> 24] ^ W[25];
                t2 = T1[a2 & 0xff] ^ T2[(a3 >> 8) & 0xff] ^
                        T3[(a0 >> 16) & 0xff] ^ T4[a1 >>> 24] ^ W[26];
                t3 = T1[a3 & 0xff] ^ T2[(a0 >> 8) & 0xff] ^
                        T3[(a1 >> 16) & 0xff] ^ T4[a2 >>> 24] ^ W[27];

                a0 = T1[t0 & 0xff] ^ T2[(t1 >> 8) & 0xff] ^
                        T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ W[28];
                a1 = T1[t1 & 0xff] ^ T2[(t2 >> 8) & 0xff] ^
                        T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ W[29];
                a2 = T1[t2 & 0xff] ^ T2[(t3 >> 8) & 0xff] ^
                        T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ W[30];
                a3 = T1[t3 & 0xff] ^ T2[(t0 >> 8) & 0xff] ^
                        T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ W[31];

                t0 = T1[a0 & 0xff] ^ T2[(a1 >> 8) & 0xff] ^
                        T3[(a2 >> 16) & 0xff] ^ T4[a3 >>> 24] ^ W[32];
                t1 = T1[a1 & 0xff] ^ T2[(a2 >> 8) & 0xff] ^
                        T3[(a3 >> 16) & 0xff] ^ T4[a0 >>> 24] ^ W[33];
                t2 = T1[a2 & 0xff] ^ T2[(a3 >> 8) & 0xff] ^
                        T3[(a0 >> 16) & 0xff] ^ T4[a1 >>> 24] ^ W[34];
                t3 = T1[a3 & 0xff] ^ T2[(a0 >> 8) & 0xff] ^
                        T3[(a1 >> 16) & 0xff] ^ T4[a2 >>> 24] ^ W[35];

                a0 = T1[t0 & 0xff] ^ T2[(t1 >> 8) & 0xff] ^
                        T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ W[36];
                a1 = T1[t1 & 0xff] ^ T2[(t2 >> 8) & 0xff] ^
                        T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ W[37];
                a2 = T1[t2 & 0xff] ^ T2[(t3 >> 8) & 0xff] ^
                        T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ W[38];
                a3 = T1[t3 & 0xff] ^ T2[(t0 >> 8) & 0xff] ^
                        T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ W[39];

                // The last round uses the plain S-box with W[40..43] and no column mixing; the top
                // byte again skips & 0xff because << 24 discards its sign bits.
                t0 = ((sbox[a0 & 0xff] & 0xff)) ^ ((sbox[(a1 >> 8) & 0xff] & 0xff) << 8) ^
                        ((sbox[(a2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[a3 >>> 24] << 24) ^
                        W[40];
                t1 = ((sbox[a1 & 0xff] & 0xff)) ^ ((sbox[(a2 >> 8) & 0xff] & 0xff) << 8) ^
                        ((sbox[(a3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[a0 >>> 24] << 24) ^
                        W[41];
                t2 = ((sbox[a2 & 0xff] & 0xff)) ^ ((sbox[(a3 >> 8) & 0xff] & 0xff) << 8) ^
                        ((sbox[(a0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[a1 >>> 24] << 24) ^
                        W[42];
                t3 = ((sbox[a3 & 0xff] & 0xff)) ^ ((sbox[(a0 >> 8) & 0xff] & 0xff) << 8) ^
                        ((sbox[(a1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[a2 >>> 24] << 24) ^
                        W[43];
                // The output becomes the state for the next block, which links the chain.
                a0 = t0;
                a1 = t1;
                a2 = t2;
                a3 = t3;
            }
            // Even positions take the high 16 bits of a word and odd positions the low 16, moving
            // through a0..a3. For example, i = 5 uses the low half of a2, and i = 10 uses the high
            // half of a1 from the second block. The char cast keeps only 16 bits.
            switch (i % 8) {
                case 0:
                    ct[i] = (char) (a0 >> 16 ^ ct[i]);
                    break;
                case 1:
                    ct[i] = (char) (a0 ^ ct[i]);
                    break;
                case 2:
                    ct[i] = (char) (a1 >> 16 ^ ct[i]);
                    break;
                case 3:
                    ct[i] = (char) (a1 ^ ct[i]);
                    break;
                case 4:
                    ct[i] = (char) (a2 >> 16 ^ ct[i]);
                    break;
                case 5:
                    ct[i] = (char) (a2 ^ ct[i]);
                    break;
                case 6:
                    ct[i] = (char) (a3 >> 16 ^ ct[i]);
                    break;
                case 7:
                    ct[i] = (char) (a3 ^ ct[i]);
                    break;
            }
        }
        // The input string is not changed, because toCharArray returned a fresh array that was
        // decoded in place.
        return new String(ct);
    }
}
