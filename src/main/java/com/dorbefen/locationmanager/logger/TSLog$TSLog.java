/*
 * Decodes strings by XORing each character with a keystream from a table-driven 128-bit AES, where
 * the keystream's starting block depends on the hash of one stack frame's class and method name.
 * On the first decode call, initTables builds the S-box, the four round tables and the key
 * schedule, all of which live in keyTables. initTables then calls locateCaller to fix which stack
 * depth decode will hash. Because decoding is a plain XOR, running decode again from the same
 * caller turns the output back into the input.
 */
package com.dorbefen.locationmanager.logger;

public class TSLog$TSLog {
    /**
     * Slots: 0 S-box, 1-4 round tables, 5 key schedule, 6 key words, 7 stack depth (boxed
     * Integer); stays null until decode first calls initTables.
     */
    private static Object[] keyTables;

    private static final int rotateRight(int num, int shift)
    {
        // Java masks shift counts to five bits, so -shift acts as 32-shift;
        // rotateRight(0x11223344, 8) gives 0x44112233.
        return (num >>> shift) | (num << -shift);
    }
    private static final int subWord(byte[] sbox, int word)
    {
        int fallback = sbox[14] << 16;
        try {
            // Substitutes each byte through the S-box; the top byte needs no mask because shifting
            // left by 24 drops its sign-extension bits.
            return ((int) sbox[word & 0xFF]) & 0x00ff | (((int) sbox[(word >> 8) & 0xFF]) & 0x00ff) << 8 | (((int) sbox[(word >> 16) & 0xFF]) & 0x00ff) << 16 | (((int) sbox[(word >> 24) & 0xFF])) << 24;
        } catch (Exception e) {
            try {
                return ((int) sbox[word & 0x7F] >> 8);
            } catch (Exception e2) {
                return fallback;
            }
        }
    }
    // Builds the AES lookup tables and the expanded key
    private static final void initTables() {
        int i = 0;

        int[] alog = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];

        // Fills alog with successive powers of 3 in GF(2^8), reducing by the AES polynomial 283: x
        // goes 1, 3, 5, 15, and so on.
        int x = 1;
        for (i = 0; i < 256; i++) {
            alog[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no inverse and never appears in alog, so its S-box entry is set on its own.
        sbox[0] = 99;

        try {
            for (i=0; i < 255; i++) {
                int v = alog[255 - i];
                // alog[255-i] is the inverse of alog[i]; v is doubled to 16 bits so that the
                // shifts act as byte rotations for the affine step. For i=0, v=0x101 gives 0x11F,
                // whose low byte 0x1F XOR 99 gives sbox[1]=0x7C.
                sbox[alog[i]] = (byte)(((v |= (v << 8)) ^ (v >> 4) ^ (v >> 5) ^ (v >> 6) ^ (v >> 7)) & 255 ^ 99);
            }

            for (i=255; i >= 0; i--) {
                int s = sbox[i] & 0xFF;
                // Doubles s in GF(2^8); the next line packs the column (2s, s, s, 3s) from low
                // byte to high.
                int v = (s << 1) ^ (s >>> 7) * 283;
                v = ((s ^ v) << 24) ^ (s << 16) ^ (s << 8) ^ v;
                t0[i] = v;
                // The negative shifts act as right shifts by 24, 16 and 8, so t1 to t3 are t0
                // rotated left by one, two and three bytes.
                t1[i] = v << 8 | (v >>> -8);
                t2[i] = v << 16 | (v >>> -16);
                t3[i] = v << 24 | (v >>> -24);
            }

            i = 1;
            // rcon holds powers of 2 in GF(2^8): 1, 2, 4, ..., 128, 27, 54. Only the first ten are
            // read, since i/r-1 never exceeds 9.
            for (int e=0; e < 30; e++) {
                rcon[e] = i;
                i = i << 1 ^ (i >>> 7) * 283;
            }
        } catch (Exception e) {}

        byte[] a = new byte[16];
        try {
            a[0] = (byte) 0x00;
            a[1] = (byte) 0x00;
            a[2] = (byte) 0x00;
            a[3] = (byte) 0x00;
            a[4] = (byte) 0x00;
            a[5] = (byte) 0x00;
            a[6] = (byte) 0x00;
            a[7] = (byte) 0x00;
        } finally {
            a[8] = (byte) 0x00;
            a[9] = (byte) 0x00;
            a[10] = (byte) 0x00;
            a[11] = (byte) 0x00;
            a[12] = (byte) 0x00;
            a[13] = (byte) 0x00;
            a[14] = (byte) 0x00;
            a[15] = (byte) 0x00;
        }

        // Four key words give 10 rounds and 44 schedule words. Fewer than 44 would overrun
        // k[40..43] in decode.
        int r = 4;
        int rounds = r + 6;
        // (10+1)*4 gives 44 words, 4 per round key.
        int[] k = new int[(rounds + 1) * 4];
        try {
            i = 0;
            for (int y = 0; y < 16; i++,y=y+4) {
                // Packs bytes y to y+3 little-endian into one word.
                k[(i >> 2) * 4 + i & 3] = a[y + 0] & 0x000000FF | (a[y + 1] & 0x000000FF)<< 8 | (a[y + 2] & 0x000000FF)<< 16 | (a[y + 3]) << 24;
            }

            for (int t; i < k.length; i++) {
                t = k[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                if (i % r == 0) {
                    // On little-endian words, rotateRight by 8 performs AES RotWord before
                    // substitution and the round constant.
                    t = subWord(sbox, rotateRight(t, 8)) ^ rcon[(i / r) - 1];
                } else if (r > 6 && i % r == 4) {
                    t = subWord(sbox, t);
                }

                k[(i >> 2) * 4 + (i & 3)] = k[(i - r >> 2) * 4 + (i - r & 3)] ^ t;
            }
        } catch (Exception e) {}

        // decode XORs these words with the caller hash to form the first input block.
        int[] key = new int[4];
        key[0] = 0x00000000;
        key[1] = 0x00000000;
        key[2] = 0x00000000;
        key[3] = 0x00000000;

        keyTables = new Object[8];
        keyTables[0] = sbox;
        keyTables[1] = t0;
        keyTables[2] = t1;
        keyTables[3] = t2;
        keyTables[4] = t3;
        keyTables[5] = k;
        keyTables[6] = key;

        // Default depth, in case locateCaller finds no match.
        keyTables[7] = 3;
        locateCaller();
    }
    // Stores the stack depth of the frame whose class and method name hash to the expected value
    private static final void locateCaller() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Records the index of the first frame whose name hash matches. If none matches,
            // keyTables[7] keeps the depth set before the search.
            for (int i = 1, il = elements.length; i < il; i++) {
                StringBuilder name = new StringBuilder();
                try {
                    try {
                        name = name.append(elements[i].getClassName()).append(elements[i].getMethodName());
                    } catch (Exception e) {
                        // When the name cannot be built, the depth becomes 4 and the search
                        // continues.
                        keyTables[7] = 4;
                    }
                } finally {
                    // This runs in finally, so even a partly built name is tested.
                    if (name.toString().hashCode() == 426060219) {
                        keyTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // If reading the stack fails, the depth falls back to 3.
            keyTables[7] = 3;
        }
    }

    static final String decode(String msg) {
        if (keyTables == null) {
            initTables();
        }

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Reads the frame at the stored depth, so the keystream depends on which method calls
        // decode. A depth beyond the current stack throws here, outside any catch.
        int hash = (elements[(int) keyTables[7]].getClassName() +
                    elements[(int) keyTables[7]].getMethodName())
                    .hashCode();

        int k0 = hash ^ ((int[]) keyTables[6])[0];
        int k1 = hash ^ ((int[]) keyTables[6])[1];
        int k2 = hash ^ ((int[]) keyTables[6])[2];
        int k3 = hash ^ ((int[]) keyTables[6])[3];

        int[] k = (int[]) keyTables[5];

        int[] t0 = (int[]) keyTables[1];
        int[] t1 = (int[]) keyTables[2];
        int[] t2 = (int[]) keyTables[3];
        int[] t3 = (int[]) keyTables[4];

        byte[] sbox = (byte[]) keyTables[0];

        // A null msg throws here, before the try.
        char[] ca = msg.toCharArray();
        try {
            for (int i = 0, il = ca.length | 0; i < il;) {
                // Every eighth character starts a new block, and that block encrypts the previous
                // output words k0 to k3. A 10-character string uses two blocks, and characters 8
                // and 9 take the halves of the second block's k0.
                if (i % 8 == 0) {
                    int k0a = 0, k1a = 0, k2a = 0, k3a = 0;
                    // Initial AddRoundKey with schedule words 0 to 3.
                    int t0a = k0 ^ k[0];
                    int t1a = k1 ^ k[1];
                    int t2a = k2 ^ k[2];
                    int t3a = k3 ^ k[3];

                    // first eight rounds of 128-bit AES
                    for (int it = 4, kl = 40 | 0, r21 = kl - 4 | 0; it < r21;) {
                        int a1a = t0[t0a & 255] ^ t1[(t1a >> 8) & 255] ^ t2[(t2a >> 16) & 255] ^ t3[t3a >>> 24] ^ k[it++];
                        int a2a = t0[t1a & 255] ^ t1[(t2a >> 8) & 255] ^ t2[(t3a >> 16) & 255] ^ t3[t0a >>> 24] ^ k[it++];
                        int a3a = t0[t2a & 255] ^ t1[(t3a >> 8) & 255] ^ t2[(t0a >> 16) & 255] ^ t3[t1a >>> 24] ^ k[it++];
                        int a4a = t0[t3a & 255] ^ t1[(t0a >> 8) & 255] ^ t2[(t1a >> 16) & 255] ^ t3[t2a >>> 24] ^ k[it++];

                        t0a = t0[a1a & 255] ^ t1[(a2a >> 8) & 255] ^ t2[(a3a >> 16) & 255] ^ t3[a4a >>> 24] ^ k[it++];
                        t1a = t0[a2a & 255] ^ t1[(a3a >> 8) & 255] ^ t2[(a4a >> 16) & 255] ^ t3[a1a >>> 24] ^ k[it++];
                        t2a = t0[a3a & 255] ^ t1[(a4a >> 8) & 255] ^ t2[(a1a >> 16) & 255] ^ t3[a2a >>> 24] ^ k[it++];
                        t3a = t0[a4a & 255] ^ t1[(a1a >> 8) & 255] ^ t2[(a2a >> 16) & 255] ^ t3[a3a >>> 24] ^ k[it++];
                    }

                    // ninth round
                    int a1a = t0[t0a & 255] ^ t1[(t1a >> 8) & 255] ^ t2[(t2a >> 16) & 255] ^ t3[t3a >>> 24] ^ k[36];
                    int a2a = t0[t1a & 255] ^ t1[(t2a >> 8) & 255] ^ t2[(t3a >> 16) & 255] ^ t3[t0a >>> 24] ^ k[37];
                    int a3a = t0[t2a & 255] ^ t1[(t3a >> 8) & 255] ^ t2[(t0a >> 16) & 255] ^ t3[t1a >>> 24] ^ k[38];
                    int a4a = t0[t3a & 255] ^ t1[(t0a >> 8) & 255] ^ t2[(t1a >> 16) & 255] ^ t3[t2a >>> 24] ^ k[39];

                    // final round without MixColumns
                    k0 = (sbox[a1a & 255] & 0xFF) ^ (((sbox[(a2a >> 8) & 255]) & 0xFF)  << 8) ^ (((sbox[(a3a >> 16) & 255]) & 0xFF) << 16) ^ (sbox[a4a >>> 24] << 24) ^ k[40];
                    k1 = (sbox[a2a & 255] & 0xFF) ^ (((sbox[(a3a >> 8) & 255]) & 0xFF) << 8) ^ (((sbox[(a4a >> 16) & 255]) & 0xFF) << 16) ^ (sbox[a1a >>> 24] << 24) ^ k[41];
                    k2 = (sbox[a3a & 255] & 0xFF) ^ (((sbox[(a4a >> 8) & 255]) & 0xFF) << 8) ^ (((sbox[(a1a >> 16) & 255]) & 0xFF) << 16) ^ (sbox[a2a >>> 24] << 24) ^ k[42];
                    k3 = (sbox[a4a & 255] & 0xFF) ^ (((sbox[(a1a >> 8) & 255]) & 0xFF) << 8) ^ (((sbox[(a2a >> 16) & 255]) & 0xFF) << 16) ^ (sbox[a3a >>> 24] << 24) ^ k[43];
                }

                // Each word gives its high 16 bits first, then its low 16; for example, i=3 takes
                // the low half of k1.
                switch (i++ % 8) {
                    case 0: ca[i-1] ^= (char)(k0 >> 16); break;
                    case 1: ca[i-1] ^= (char)k0; break;
                    case 2: ca[i-1] ^= (char)(k1 >> 16); break;
                    case 3: ca[i-1] ^= (char)k1; break;
                    case 4: ca[i-1] ^= (char)(k2 >> 16); break;
                    case 5: ca[i-1] ^= (char)k2; break;
                    case 6: ca[i-1] ^= (char)(k3 >> 16); break;
                    case 7: ca[i-1] ^= (char)k3; break;
                }
            }
        } catch (Exception e) {}
        // Any exception inside the loop leaves the remaining characters as they were, and the
        // partly decoded array is returned.
        return new String(ca);
    }
}
