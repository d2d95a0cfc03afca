/*
 * Turns an encoded string into text by XORing each char with a key stream from an AES-style block
 * cipher whose tables are built on first use. initTables builds the GF(2^8) power table, the
 * S-box, four round lookup tables and round constants, and expands a 16-byte key into 44 round-key
 * words. It stores these with a four-word seed block in cache and then calls start to record a
 * stack-frame index. off hashes that frame's class and method name into the seed, encrypts the
 * block again every 8 chars, and XORs each char with one 16-bit half of an output word. Because
 * the frame's names enter the key stream, the result depends on the calling frame.
 */
package com.dorbefen.locationmanager.logger;

public class StringDecoder {

    /** sBox, T0, T1, T2, T3, round keys, block seed, caller stack index */
    private static Object[] cache;

    /**
     * Java masks shift counts to five bits, so a left shift by -distance equals a shift by 32 -
     * distance, which completes the rotation.
     */
    private static final int rotateRight(int x, int distance) {
        return ((x >>> distance) | (x << (-distance)));
    }

    /**
     * Applies the S-box to each of the four bytes of word and reassembles them in place; the top
     * byte needs no mask because the shift by 24 pushes its sign bits out.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return ((sbox[word & 0xff] & 0xff) |
                (sbox[(word >> 8) & 0xff] & 0xff) << 8 |
                (sbox[(word >> 16) & 0xff] & 0xff) << 16 |
                (sbox[(word >> 24) & 0xff]) << 24);
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];

        // Powers of the generator 3 in GF(2^8)
        int b = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = b;
            // Multiplies b by 3 in GF(2^8): b ^ 2b, with 283 (0x11B) XORed in when bit 7 was set,
            // which keeps b below 256. Starting from 1 this gives 1, 3, 5, 15, and so on.
            b ^= b << 1 ^ (b >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly; the loop fills the
        // other 255 entries.
        sBox[0] = 99;
        try {
            // Compute sbox from the multiplicative inverse and the affine transform
            for (int i = 0; i < 255; i++) {
                // Since powers has period 255, powers[255 - i] is the inverse of powers[i]; for i
                // = 0 both are 1.
                int inverse = powers[255 - i];
                int rot = inverse | inverse << 8;
                // Duplicating the byte into bits 8 to 15 makes the right shifts act as byte
                // rotations. For an inverse of 1, rot = 0x101, the XORs give 0x11F, and XOR 0x63
                // gives 0x17C, so the stored byte is 0x7C.
                sBox[powers[i]] = (byte) (rot ^ (rot >> 4 ^ rot >> 5 ^ rot >> 6 ^ rot >> 7) ^ 0x63);
            }

            for (int i = 0; i < 256; i++) {
                int s = sBox[i] & 0xff;
                int t = s << 1 ^ (s >>> 7) * 283;
                // t is 2s reduced, so the word packs 3s, s, s and 2s from the high byte down. This
                // one lookup does both the S-box step and the column mixing for a byte.
                int word = ((s ^ t) << 24 ^ s << 16 ^ s << 8 ^ t) & ~0;
                T0[i] = word;
                // The other three tables are the same word rotated left by 8, 16 and 24 bits,
                // because a negative unsigned shift count wraps to 24, 16 and 8.
                T1[i] = word << 8 | word >>> (-8);
                T2[i] = word << 16 | word >>> (-16);
                T3[i] = word << 24 | word >>> (-24);
            }
            // Compute rcon
            int rc = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = rc;
                // Each constant is the previous one doubled in GF(2^8): 1, 2, 4 through 128, then
                // 27, then 54.
                rc = rc << 1 ^ (rc >>> 7) * 283;
            }
        } catch (Exception e) {
            // tables keep what was computed so far
        }

        /*
         * generate the round keys
         */
        byte[] key = new byte[16];

        try {
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int importKey = 4;
        // Four key words give 10 rounds, so the expansion below fills 44 words (11 round keys of
        // 4).
        int nRounds = importKey + 6;

        // encRoundKeys length is (nRounds + 1) * 4
        int[] encRoundKeys = new int[(nRounds + 1) * 4];

        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            encRoundKeys[(word >> 2) * 4 + word & 3] = (key[offset] & 0xff) |
                    (key[offset + 1] & 0xff) << 8 |
                    (key[offset + 2] & 0xff) << 16 |
                    (key[offset + 3]) << 24;
        }

        int limit = (nRounds + 1) << 2;
        for (int i = importKey; i < limit; i++) {
            int t = encRoundKeys[(((i - 1) >> 2)) * 4 + ((i - 1) & 3)];
            // Every fourth word is rotated, substituted and XORed with the next round constant.
            // Each word is then XORed with the word four positions back.
            if (i % importKey == 0) {
                t = substituteWord(sBox, rotateRight(t, 8)) ^ rcon[i / importKey - 1];
            } else if (importKey > 6 && i % importKey == 4) {
                t = substituteWord(sBox, t);
            }
            // (i >> 2) * 4 + (i & 3) equals i, so this stores word i of the expanded key.
            encRoundKeys[(i >> 2) * 4 + (i & 3)] = (encRoundKeys[(((i - importKey) >> 2)) * 4 + ((i - importKey) & 3)] ^ t);
        }

        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = T0;
        tables[2] = T1;
        tables[3] = T2;
        tables[4] = T3;
        tables[5] = encRoundKeys;
        // off XORs the caller hash into this block to form the first cipher input.
        tables[6] = new int[]{1501943720, 2092619942, -1348843557, 156561128};
        cache = tables;
        // start must run after cache is assigned because it writes cache[7].
        start();
    }

    /**
     * Stores the index of the stack frame whose class and method name hash to the
     * expected value; that frame's names take part in decoding.
     */
    private static final void start() {
        try {
            int expectedHash = -753626901;
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    cache[7] = 4;
                } finally {
                    // The search begins at frame 1, and the first match stores its index and ends
                    // it. An append failure stores 4 but lets the search go on to later frames.
                    if (builder.toString().hashCode() == expectedHash) {
                        cache[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cache[7] = 3;
        }
    }

    /**
     * Decodes a string from a char copy of the input, so the argument is left unchanged. Empty
     * input returns an empty string without using any key stream.
     */
    static final String off(String encoded) {

        // The tables are built once, on the first call; later calls reuse cache.
        if (cache == null) {initTables();}

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer) cache[7]).intValue()].getClassName() + stackTrace[((Integer) cache[7]).intValue()].getMethodName()).hashCode();

        int[] seed = (int[]) cache[6];

        // The same caller hash enters all four seed words, so a different frame name changes the
        // whole first block.
        int w0 = callerHash ^ seed[0];
        int w1 = callerHash ^ seed[1];
        int w2 = callerHash ^ seed[2];
        int w3 = callerHash ^ seed[3];

        int[] ek = (int[]) cache[5];
        int[] T0 = (int[]) cache[1];
        int[] T1 = (int[]) cache[2];
        int[] T2 = (int[]) cache[3];
        int[] T3 = (int[]) cache[4];
        byte[] sBox = (byte[]) cache[0];

        char[] chars = encoded.toCharArray();

        try {
            int length = chars.length;

            for (int i = 0; i < length; i++) {

                // Every 8 chars the block is encrypted again to give the next key stream
                if (i % 8 == 0) {

                    int t0 = w0 ^ ek[0];
                    int t1 = w1 ^ ek[1];
                    int t2 = w2 ^ ek[2];
                    int t3 = w3 ^ ek[3];

                    int ai;

                    // The first XOR uses round key 0, and the loop runs four times with two rounds
                    // each, using key words 4 to 35. The block below is round 9 with words 36 to
                    // 39, and the S-box round is round 10 with words 40 to 43.
                    for (ai = 4; ai < 36; ai += 8) {
                        int tt0 = T0[t0 & 255] ^ T1[(t1 >> 8) & 255] ^
                                T2[(t2 >> 16) & 255] ^ T3[t3 >>> 24] ^
                                ek[ai];
                        int tt1 = T0[t1 & 255] ^ T1[(t2 >> 8) & 255] ^
                                T2[(t3 >> 16) & 255] ^ T3[t0 >>> 24] ^
                                ek[ai + 1];
                        int tt2 = T0[t2 & 255] ^ T1[(t3 >> 8) & 255] ^
                                T2[(t0 >> 16) & 255] ^ T3[t1 >>> 24] ^
                                ek[ai + 2];
                        int tt3 = T0[t3 & 255] ^ T1[(t0 >> 8) & 255] ^
                                T2[(t1 >> 16) & 255] ^ T3[t2 >>> 24] ^
                                ek[ai + 3];
                        t0 = T0[tt0 & 255] ^ T1[(tt1 >> 8) & 255] ^
                                T2[(tt2 >> 16) & 255] ^ T3[tt3 >>> 24] ^
                                ek[ai + 4];
                        t1 = T0[tt1 & 255] ^ T1[(tt2 >> 8) & 255] ^
                                T2[(tt3 >> 16) & 255] ^ T3[tt0 >>> 24] ^
                                ek[ai + 5];
                        t2 = T0[tt2 & 255] ^ T1[(tt3 >> 8) & 255] ^
                                T2[(tt0 >> 16) & 255] ^ T3[tt1 >>> 24] ^
                                ek[ai + 6];
                        t3 = T0[tt3 & 255] ^ T1[(tt0 >> 8) & 255] ^
                                T2[(tt1 >> 16) & 255] ^ T3[tt2 >>> 24] ^
                                ek[ai + 7];
                    }

                    int tt0 = T0[t0 & 255] ^ T1[(t1 >> 8) & 255] ^
                            T2[(t2 >> 16) & 255] ^ T3[t3 >>> 24] ^
                            ek[ai];
                    int tt1 = T0[t1 & 255] ^ T1[(t2 >> 8) & 255] ^
                            T2[(t3 >> 16) & 255] ^ T3[t0 >>> 24] ^
                            ek[ai + 1];
                    int tt2 = T0[t2 & 255] ^ T1[(t3 >> 8) & 255] ^
                            T2[(t0 >> 16) & 255] ^ T3[t1 >>> 24] ^
                            ek[ai + 2];
                    int tt3 = T0[t3 & 255] ^ T1[(t0 >> 8) & 255] ^
                            T2[(t1 >> 16) & 255] ^ T3[t2 >>> 24] ^
                            ek[ai + 3];

                    int last = ai + 4;

                    // The last round uses the plain S-box without column mixing, and its result
                    // becomes the next four key-stream words.
                    w0 = (sBox[tt0 & 0xff] & 0xff) ^ (sBox[tt1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[tt2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[tt3 >>> 24] << 24 ^ ek[last];
                    w1 = (sBox[tt1 & 0xff] & 0xff) ^ (sBox[tt2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[tt3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[tt0 >>> 24] << 24 ^ ek[last + 1];
                    w2 = (sBox[tt2 & 0xff] & 0xff) ^ (sBox[tt3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[tt0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[tt1 >>> 24] << 24 ^ ek[last + 2];
                    w3 = (sBox[tt3 & 0xff] & 0xff) ^ (sBox[tt0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[tt1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[tt2 >>> 24] << 24 ^ ek[last + 3];
                }

                switch (i % 8) {
                    // Each 32-bit word covers two chars, high 16 bits first and then low 16 bits,
                    // and the char cast drops the rest. So one block covers exactly 8 chars.
                    case 0: chars[i] = (char) (w0 >> 16 ^ chars[i]); break;
                    case 1: chars[i] = (char) (w0 ^ chars[i]);       break;
                    case 2: chars[i] = (char) (w1 >> 16 ^ chars[i]); break;
                    case 3: chars[i] = (char) (w1 ^ chars[i]);       break;
                    case 4: chars[i] = (char) (w2 >> 16 ^ chars[i]); break;
                    case 5: chars[i] = (char) (w2 ^ chars[i]);       break;
                    case 6: chars[i] = (char) (w3 >> 16 ^ chars[i]); break;
                    case 7: chars[i] = (char) (w3 ^ chars[i]);       break;
                    default: break;
                }
            }
        } catch (Exception e) {
            // return what was decoded so far
        }
        return new String(chars);
    }
}
