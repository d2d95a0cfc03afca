/*
 * Encrypts and decrypts a string with one routine: AES-128 in output-feedback mode. Its starting
 * block mixes in the String.hashCode of the class and method name found at a stored stack depth.
 * The first decrypt call runs init, which fills the static tables array with the S-box, four round
 * tables and the expanded key, then has locateCaller store that depth in tables[7]; later calls
 * reuse the array. Each char is only XORed with keystream, so passing the result through decrypt
 * again from the same frame restores the input.
 */
package com.dorbefen.locationmanager.scheduler;

public class StringCipher {
    // S-box, four encryption tables, round keys, initial state and the caller's stack depth.
    private static Object[] tables;

    /**
     * Java keeps only the low five bits of a shift, so -distance acts as 32 - distance. Rotating
     * right by 8 moves byte 1 into the low byte, which is RotWord for words packed with byte 0
     * lowest.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    private static final int subWord(byte[] sBox, int word) {
        int fallback = sBox[14] << 16;
        try {
            // The top byte needs no 0xff mask, because shifting by 24 drops the bits that sign
            // extension adds.
            return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
                    | sBox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sBox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /**
     * Builds, in order, the powers of 3, the S-box from them, the round tables from the S-box and
     * the round constants. The 44-word key schedule comes last because it needs both the S-box and
     * the round constants.
     */
    private static final void init() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] roundConstants = new int[30];

        // Powers of 3 in GF(2^8).
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // 3p is p XOR 2p. 2p is the left shift, with 283 (0x11B) XORed in when bit 7 was set,
            // which reduces the result back to eight bits.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // 3 generates every nonzero element, so powers never holds 0 and the loop below never
        // writes sBox[0]. 0x63 is the affine constant applied to 0.
        sBox[0] = 99;
        try {
            // AES S-box.
            for (int i = 0; i < 255; i++) {
                // powers[255 - i] times powers[i] is 3^255, which is 1, so this is the inverse of
                // the element being filled.
                int inverse = powers[255 - i];
                int doubled = inverse | inverse << 8;
                // With the byte copied into bits 8 to 15, shifting right by 7, 6, 5 and 4 reads it
                // rotated left by 1, 2, 3 and 4. The byte cast keeps the low eight bits.
                sBox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            // Encryption tables combining SubBytes and MixColumns.
            for (int i = 0; i < 256; i++) {
                int s = sBox[i] & 0xff;
                int s2 = s << 1 ^ (s >>> 7) * 283;
                // Packs one MixColumns column for S-box value s with its first byte lowest: 2s, s,
                // s, 3s from low to high.
                int t = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
                te0[i] = t;
                // Each further table is the previous column rotated by one byte, so a round needs
                // one lookup per state byte, from the table matching that byte's position.
                te1[i] = t << 8 | t >>> -8;
                te2[i] = t << 16 | t >>> -16;
                te3[i] = t << 24 | t >>> -24;
            }
            int roundConstant = 1;
            for (int i = 0; i < 30; i++) {
                roundConstants[i] = roundConstant;
                // Each entry doubles the last in GF(2^8). The schedule reads indices 0 to 9, since
                // i / 4 - 1 runs from 0 at i = 4 to 9 at i = 40.
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
        } catch (Exception e) {
            // Continue with the tables built so far.
        }

        // AES-128 key.
        byte[] key = new byte[16];

        int keyWords = 4;
        int rounds = keyWords + 6;
        // (10 + 1) * 4 = 44 words, one four-word key per round plus the initial one; decrypt reads
        // them as roundKeys[0..43].
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            try {
                int word = 0;
                for (int offset = 0; offset < 16; offset += 4) {
                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                    word++;
                }
            } catch (Exception e) {
                // Expand from the words loaded so far.
            }
            // Key expansion.
            int total = rounds + 1 << 2;
            for (int i = keyWords; i < total; i++) {
                int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                if (i % keyWords == 0) {
                    // Every fourth word gets RotWord, SubWord and a round constant; at i = 4 it
                    // XORs in roundConstants[0] = 1.
                    temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    temp = subWord(sBox, temp);
                }
                // (i >> 2) * 4 + (i & 3) equals i, so this sets word i to word i - 4 XOR temp.
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
            }
        } catch (Exception e) {
            // Keep the round keys built so far.
        }

        // Initial cipher state, mixed with the caller's hash on each use.
        int[] initialState = new int[4];

        Object[] values = new Object[8];
        values[0] = sBox;
        values[1] = te0;
        values[2] = te1;
        values[3] = te2;
        values[4] = te3;
        values[5] = roundKeys;
        values[6] = initialState;
        // tables is assigned before locateCaller runs because locateCaller writes tables[7]. The
        // depth 3 set next stays if no frame matches.
        tables = values;
        tables[7] = 3;
        locateCaller();
    }

    /**
     * Finds the stack depth of the calling method by the hash of its class and method name.
     */
    private static final void locateCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int callerHash = -710929294;
            // Scans from depth 1 and stops at the first frame whose class name plus method name
            // has callerHash as its String.hashCode. If building a name throws, tables[7] becomes
            // 4 and the scan goes on.
            for (int depth = 1; depth < length; depth++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder = builder.append(stackTrace[depth].getClassName())
                                .append(stackTrace[depth].getMethodName());
                    } catch (Exception e) {
                        tables[7] = 4;
                    }
                } finally {
                    if (builder.toString().hashCode() == callerHash) {
                        tables[7] = depth;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * AES-128 in OFB mode, keyed by the class and method name of the caller.
     */
    static final String decrypt(String s) {
        if (tables == null) {
            init();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at the stored depth supplies the key material, so the same string can give
        // different output when decrypt is reached through a different chain of calls.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] initialState = (int[]) tables[6];
        int s0 = hashCode ^ initialState[0];
        int s1 = hashCode ^ initialState[1];
        int s2 = hashCode ^ initialState[2];
        int s3 = hashCode ^ initialState[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] cs = s.toCharArray();
        try {
            int length = cs.length;
            for (int i = 0; i < length; i++) {
                // A new block is encrypted at i = 0, 8, 16 and so on. A 10-char string uses two
                // blocks, with chars 8 and 9 taken from the second block's s0.
                if (i % 8 == 0) {
                    // Encrypt the state to get the next 8 chars of key stream.
                    int t0 = s0 ^ roundKeys[0];
                    int t1 = s1 ^ roundKeys[1];
                    int t2 = s2 ^ roundKeys[2];
                    int t3 = s3 ^ roundKeys[3];
                    int round;
                    // Each pass runs two rounds, and round takes the values 4, 12, 20 and 28. The
                    // loop thus covers eight rounds and leaves round at 36 for the ninth round's
                    // keys.
                    for (round = 4; round < 36; round += 8) {
                        int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff]
                                ^ te3[t3 >>> 24] ^ roundKeys[round];
                        int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff]
                                ^ te3[t0 >>> 24] ^ roundKeys[round + 1];
                        int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff]
                                ^ te3[t1 >>> 24] ^ roundKeys[round + 2];
                        int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff]
                                ^ te3[t2 >>> 24] ^ roundKeys[round + 3];
                        int next = round + 4;
                        t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24]
                                ^ roundKeys[next];
                        t1 = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24]
                                ^ roundKeys[next + 1];
                        t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24]
                                ^ roundKeys[next + 2];
                        t3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24]
                                ^ roundKeys[next + 3];
                    }
                    int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                            ^ roundKeys[round];
                    int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                            ^ roundKeys[round + 1];
                    int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                            ^ roundKeys[round + 2];
                    int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                            ^ roundKeys[round + 3];
                    int last = round + 4;
                    // The last round uses the S-box alone, without MixColumns, with keys 40 to 43.
                    // Its output is both this block's keystream and the state the next block
                    // encrypts.
                    s0 = sBox[u0 & 0xff] & 0xff ^ (sBox[u1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24 ^ roundKeys[last + 0];
                    s1 = sBox[u1 & 0xff] & 0xff ^ (sBox[u2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                    s2 = sBox[u2 & 0xff] & 0xff ^ (sBox[u3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                    s3 = sBox[u3 & 0xff] & 0xff ^ (sBox[u0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                try {
                    // Each state word covers two chars, high half first. The char cast keeps the
                    // low 16 bits, so sign extension from >> 16 does not matter. For s1 =
                    // 0xABCD0123, cs[2] is XORed with 0xABCD and cs[3] with 0x0123.
                    switch (i % 8) {
                        case 0:
                            cs[i] = (char) (s0 >> 16 ^ cs[i]);
                            break;
                        case 1:
                            cs[i] = (char) (s0 ^ cs[i]);
                            break;
                        case 2:
                            cs[i] = (char) (s1 >> 16 ^ cs[i]);
                            break;
                        case 3:
                            cs[i] = (char) (s1 ^ cs[i]);
                            break;
                        case 4:
                            cs[i] = (char) (s2 >> 16 ^ cs[i]);
                            break;
                        case 5:
                            cs[i] = (char) (s2 ^ cs[i]);
                            break;
                        case 6:
                            cs[i] = (char) (s3 >> 16 ^ cs[i]);
                            break;
                        case 7:
                            cs[i] = (char) (s3 ^ cs[i]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Leave this char as it is.
                }
            }
        } catch (Exception e) {
            // Return what was decrypted so far.
        }
        return new String(cs);
    }
}
