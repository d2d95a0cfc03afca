/*
 * Builds AES-128 lookup tables and an expanded key on the first decrypt call and stores them in
 * its own static cipherTables. decrypt XORs a string's chars with a keystream made by encrypting a
 * 128-bit state again and again. That state starts as four fixed seed words XORed with the hash of
 * a stack frame's class and method name, so the same input from the same frame depth always gives
 * the same output, and XORing twice restores it. findCallerFrame, called once from initTables,
 * picks the stack index whose frame supplies that hash.
 */
package com.dorbefen.locationmanager.data;

public class LocationStringCipher {

    /**
     * Rotates right. Java takes shift distances modulo 32, so num << -8 is num << 24. Example:
     * rotate(0xAABBCCDD, 8) gives 0xDDAABBCC, which puts the low byte on top.
     */
    private static final int rotate(int num, int shift) {
        return (num >>> shift) | (num << -shift);
    }

    /**
     * Substitutes each byte of word through the S-box. The unmasked top byte is harmless because
     * the shift left by 24 drops its sign bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        int wordSub = sbox[14] << 16;
        try {
            wordSub = (sbox[word & 0xff] & 0xff) |
                    ((sbox[(word >> 8) & 0xff] & 0xff) << 8) |
                    ((sbox[(word >> 16) & 0xff] & 0xff) << 16) |
                    ((sbox[(word >> 24) & 0xff]) << 24);
            return wordSub;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception ignored) {}
        }
        return wordSub;
    }

    /**
     * Slots: [0] S-box, [1]-[4] round tables, [5] 44 key words, [6] seed words, [7] the Integer
     * stack index read by decrypt. Null until initTables runs.
     */
    private static Object[] cipherTables = null;

    // Builds the AES tables and expanded key, then locates the caller's stack frame.
    private static final void initTables() {
        long n = Long.MAX_VALUE;

        int[] ELOG = new int[256];
        byte[] SBOX = new byte[256];
        
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];

        int[] RCON = new int[30];
        
        // ELOG[i] is 3 to the power i in GF(2^8). e ^ (e << 1) is e times 3, and XOR with 283
        // (0x11B) removes bit 8.
        int e = 0x01;
        for (int i = 0; i < 256; i++) {
            ELOG[i] = e;
            e = e ^ (e << 1) ^ ((e >>> 7) * 283);
        }

        // Zero, which has no inverse, is set by hand. For the rest, ELOG[255 - i] inverts ELOG[i],
        // and doubling s into its upper byte makes the right shifts act as rotations. Example: for
        // input 1, s = 0x101, and 0x101 ^ 0x10 ^ 0x8 ^ 0x4 ^ 0x2 ^ 0x63 = 0x17C, so SBOX[1] =
        // 0x7C.
        SBOX[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                int s = ELOG[255 - i];
                s |= s << 8;
                SBOX[ELOG[i]] = (byte) (s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63);
            }

            // Packs the column (2s, s, s, 3s) with its first byte lowest, and T1 to T3 are left
            // rotations by 8, 16 and 24. Example: s = 0x63 gives l = 0xC6 and T0[0] = 0xA56363C6.
            for (int i = 0; i < 256; i++) {
                int s = SBOX[i] & 0xff;
                int l = (s << 1) ^ ((s >>> 7) * 283);
                int L = ((s ^ l) << 24) ^ (s << 16) ^ (s << 8) ^ l;
                L = L & ~0;
                T0[i] = L;
				T1[i] = (L << 8) | (L >>> -8);
				T2[i] = (L << 16) | (L >>> -16);
				T3[i] = (L << 24) | (L >>> -24);
            }

            // Each constant is the previous one doubled in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B.
            // Only indices 0 to 9 are read.
            int c = 1;
            for (int i = 0; i < 30; i++) {
                RCON[i] = c;
                c = (c << 1) ^ ((c >>> 7) * 283);
            }
        } catch (Exception ignored) {}


        // The 16 key bytes. They become four words below, with the first byte lowest in each.
        byte[] b = new byte[16];
        

        try {
            b[0] = (byte) 0x00;
            b[1] = (byte) 0x00;
            b[2] = (byte) 0x00;
            b[3] = (byte) 0x00;
            b[4] = (byte) 0x00;
            b[5] = (byte) 0x00;
            b[6] = (byte) 0x00;
            b[7] = (byte) 0x00;
        } finally {
            b[8] = (byte) 0x00;
            b[9] = (byte) 0x00;
            b[10] = (byte) 0x00;
            b[11] = (byte) 0x00;
            b[12] = (byte) 0x00;
            b[13] = (byte) 0x00;
            b[14] = (byte) 0x00;
            b[15] = (byte) 0x00;
        }

        
        int iN = 4;
        int iR = iN + 6;
        int[] kWords = new int[4 * (iR + 1)];

        
        try {
            int t = 0;
            // ((t >> 2) * 4 + t) & 3 reduces to t for t from 0 to 3. Example: bytes 0x0A, 0x0B,
            // 0x0C, 0x0D give 0x0D0C0B0A.
            for (int j = 0; j < 16; j += 4, t++) {
                kWords[((t >> 2) * 4 + t) & 3] = (b[j] & 0xff) | ((b[j + 1] & 0xff) << 8) |
                        ((b[j + 2] & 0xff) << 16) | ((b[j + 3]) << 24);
            }

            int N = (iR + 1) << 2;
            // (i >> 2) * 4 + (i & 3) is just i, so word i is word i - 4 XOR t. At multiples of
            // four, t is rotated, substituted and XORed with RCON[i / 4 - 1]; i = 4 uses RCON[0].
            for (int i = iN; i < N; i++) {
                t = kWords[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                if (i % iN == 0) {
                    t = subWord(SBOX, rotate(t, 8)) ^ RCON[(i / iN) - 1];
                } else if ((iN > 6) && (i % iN == 4)) {
                    t = subWord(SBOX, t);
                }
                kWords[(i >> 2) * 4 + (i & 3)] = kWords[((i - iN) >> 2) * 4 + ((i - iN) & 3)] ^ t;
            }
        } catch (Exception ignored) {}

        cipherTables = new Object[] { SBOX, T0, T1, T2, T3, kWords, new int[] { -69119435, 1982290638, 723619067, 480579039 }, null };

        // 3 stays the index when findCallerFrame finds no match.
        cipherTables[7] = 3;
        findCallerFrame();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value.
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int n = stack.length;
            int hashCode = -102001943;
            // The scan starts at frame 1 and stops at the first frame whose class name plus method
            // name hashes to the constant. Because the test is in finally, it runs even after a
            // failed name read has set the index to 4.
            for (int i = 1; i < n; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder.append(stack[i].getClassName()).append(stack[i].getMethodName());
                    } catch (Exception e) {
                        cipherTables[7] = 4;
                    }
                } finally {
                    if (builder.toString().hashCode() == hashCode) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    // XORs the string with an AES keystream whose IV is mixed with the hash of the calling frame.
    final static String decrypt(String message) {
        // Later calls skip setup and reuse the stored tables and index.
        if (cipherTables == null)
            initTables();

        // The index is applied to this call's stack, so the result depends on the method found at
        // that depth below decrypt.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int hashCode = (stack[(Integer) cipherTables[7]].getClassName() + stack[(Integer) cipherTables[7]].getMethodName()).hashCode();

        int[] iv = (int[]) cipherTables[6];
        int s0 = hashCode ^ iv[0];
        int s1 = hashCode ^ iv[1];
        int s2 = hashCode ^ iv[2];
        int s3 = hashCode ^ iv[3];

        int[] kWords = (int[]) cipherTables[5];

        int[] T0 = (int[]) cipherTables[1];
        int[] T1 = (int[]) cipherTables[2];
        int[] T2 = (int[]) cipherTables[3];
        int[] T3 = (int[]) cipherTables[4];

        byte[] SBOX = (byte[]) cipherTables[0];

        char[] buffer = message.toCharArray();

        try {
            for (int k = 0, N = buffer.length; k < N; k++) {

                // The state is re-encrypted before each group of eight chars, so the raw seed is
                // never XORed in directly.
                if (k % 8 == 0) {
                    int r = 0;
                    int a0, a1, a2, a3, t0, t1, t2, t3;

                    // Words 0 to 3 are the first key XOR. The loop runs two rounds per pass, r
                    // going from 4 to 36, for eight rounds.
                    a0 = s0 ^ kWords[r++];
                    a1 = s1 ^ kWords[r++];
                    a2 = s2 ^ kWords[r++];
                    a3 = s3 ^ kWords[r++];

                    for (; r < 36; ) {
                        t0 = T0[a0 & 0xff] ^ T1[(a1 >> 8) & 0xff] ^ T2[(a2 >> 16) & 0xff] ^ T3[a3 >>> 24] ^ kWords[r++];
                        t1 = T0[a1 & 0xff] ^ T1[(a2 >> 8) & 0xff] ^ T2[(a3 >> 16) & 0xff] ^ T3[a0 >>> 24] ^ kWords[r++];
                        t2 = T0[a2 & 0xff] ^ T1[(a3 >> 8) & 0xff] ^ T2[(a0 >> 16) & 0xff] ^ T3[a1 >>> 24] ^ kWords[r++];
                        t3 = T0[a3 & 0xff] ^ T1[(a0 >> 8) & 0xff] ^ T2[(a1 >> 16) & 0xff] ^ T3[a2 >>> 24] ^ kWords[r++];

                        a0 = T0[t0 & 0xff] ^ T1[(t1 >> 8) & 0xff] ^ T2[(t2 >> 16) & 0xff] ^ T3[t3 >>> 24] ^ kWords[r++];
                        a1 = T0[t1 & 0xff] ^ T1[(t2 >> 8) & 0xff] ^ T2[(t3 >> 16) & 0xff] ^ T3[t0 >>> 24] ^ kWords[r++];
                        a2 = T0[t2 & 0xff] ^ T1[(t3 >> 8) & 0xff] ^ T2[(t0 >> 16) & 0xff] ^ T3[t1 >>> 24] ^ kWords[r++];
                        a3 = T0[t3 & 0xff] ^ T1[(t0 >> 8) & 0xff] ^ T2[(t1 >> 16) & 0xff] ^ T3[t2 >>> 24] ^ kWords[r++];
                    }

                    // Round nine takes words 36 to 39. The final round uses S-box lookups without
                    // mixing, plus words 40 to 43.
                    t0 = T0[a0 & 0xff] ^ T1[(a1 >> 8) & 0xff] ^ T2[(a2 >> 16) & 0xff] ^ T3[a3 >>> 24] ^ kWords[r++];
                    t1 = T0[a1 & 0xff] ^ T1[(a2 >> 8) & 0xff] ^ T2[(a3 >> 16) & 0xff] ^ T3[a0 >>> 24] ^ kWords[r++];
                    t2 = T0[a2 & 0xff] ^ T1[(a3 >> 8) & 0xff] ^ T2[(a0 >> 16) & 0xff] ^ T3[a1 >>> 24] ^ kWords[r++];
                    t3 = T0[a3 & 0xff] ^ T1[(a0 >> 8) & 0xff] ^ T2[(a1 >> 16) & 0xff] ^ T3[a2 >>> 24] ^ kWords[r++];

                    s0 = (SBOX[t0 & 0xff] & 0xff) ^
                            ((SBOX[(t1 >> 8) & 0xff] & 0xff) << 8) ^
                            ((SBOX[(t2 >> 16) & 0xff] & 0xff) << 16) ^
                            (SBOX[t3 >>> 24] << 24) ^ kWords[r + 0];

                    s1 = (SBOX[t1 & 0xff] & 0xff) ^
                            ((SBOX[(t2 >> 8) & 0xff] & 0xff) << 8) ^
                            ((SBOX[(t3 >> 16) & 0xff] & 0xff) << 16) ^
                            (SBOX[t0 >>> 24] << 24) ^ kWords[r + 1];

                    s2 = (SBOX[t2 & 0xff] & 0xff) ^
                            ((SBOX[(t3 >> 8) & 0xff] & 0xff) << 8) ^
                            ((SBOX[(t0 >> 16) & 0xff] & 0xff) << 16) ^
                            (SBOX[t1 >>> 24] << 24) ^ kWords[r + 2];

                    s3 = (SBOX[t3 & 0xff] & 0xff) ^
                            ((SBOX[(t0 >> 8) & 0xff] & 0xff) << 8) ^
                            ((SBOX[(t1 >> 16) & 0xff] & 0xff) << 16) ^
                            (SBOX[t2 >>>  24] << 24) ^ kWords[r + 3];

                }

                // Two chars per state word, high 16 bits first, and the char cast keeps the low
                // half. Example: s1 = 0xCAFE1234 XORs 0xCAFE into char 2 and 0x1234 into char 3.
                try {
                    switch (k % 8) {
                        case 0:
                            buffer[k] = (char) (buffer[k] ^ (s0 >> 16));
                            break;
                        case 1:
                            buffer[k] = (char) (buffer[k] ^ s0);
                            break;
                        case 2:
                            buffer[k] = (char) (buffer[k] ^ (s1 >> 16));
                            break;
                        case 3:
                            buffer[k] = (char) (buffer[k] ^ s1);
                            break;
                        case 4:
                            buffer[k] = (char) (buffer[k] ^ (s2 >> 16));
                            break;
                        case 5:
                            buffer[k] = (char) (buffer[k] ^ s2);
                            break;
                        case 6:
                            buffer[k] = (char) (buffer[k] ^ (s3 >> 16));
                            break;
                        case 7:
                            buffer[k] = (char) (buffer[k] ^ s3);
                            break;
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}

        return new String(buffer);
    }
}
