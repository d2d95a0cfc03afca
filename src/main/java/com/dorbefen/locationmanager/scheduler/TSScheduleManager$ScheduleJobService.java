/*
 * Turns a string constant into text by XOR-ing each character with 16 bits of a key stream. The
 * stream comes from repeatedly encrypting a 128-bit state with an AES-128 cipher built entirely
 * from its own tables. The S-box, T tables, round keys and seed words are built once, on the first
 * onStartJob call, and kept in a static array together with a stack depth found by getState. Each
 * onStartJob call seeds its state from the hash of the class and method name at that depth in its
 * own stack, so the output depends on the calling frame as well as on the input.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Decodes the string constants of this package by XOR-ing their characters with an
 * AES output-feedback key stream.
 */
public class TSScheduleManager$ScheduleJobService {

    // S-box, four T tables, round keys, seed words and the stack frame index.
    private static Object[] tables;

    /**
     * Only the first branch can run, since its condition is constant. It rotates value right by
     * distance bits: 0x12345678 rotated by 8 gives 0x78123456.
     */
    private static final int rotateRight(int value, int distance) {
        int seed = value;
        int result = distance;
        int high = result + seed >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int step = 0;
            if (step == 0) {
                step++;
                result = seed + high;
            }
        }
        return result;
    }

    /**
     * The first loop pass returns, passing each of the four bytes of word through sbox in place.
     * For example, word 0 becomes 0x63636363 because sbox[0] is 99.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        int attempt = 0;
        while (true) {
            if (attempt != 0) {
                int retry = 0;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception ignored) {
                    }
                }
                return result;
            }
            try {
                attempt = 3;
                // The top byte is left unmasked because shifting it by 24 discards the
                // sign-extension bits.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception ignored) {
            }
        }
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // Each step multiplies by 3 in GF(2^8) with reduction polynomial 0x11B (283), so
            // powers[i] is 3^i and powers[255] wraps back to 1.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                // 3^i times 3^(255−i) is 3^255, which is 1, so this is the inverse of powers[i].
                // powers never holds 0, so sbox[0] keeps the 99 set above.
                int inverse = powers[255 - i];
                int doubled = inverse | inverse << 8;
                // Applies the AES affine transform to the inverse: xor of the byte with its
                // rotations by 1–4 bits and 0x63, read from the doubled word. Example: inverse 1
                // gives 0x0101, and the xor of its shifts by 4–7 is 0x1E. Combining gives 0x017C,
                // and the byte cast leaves 0x7C in sbox[1].
                sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int value = sbox[i] & 0xff;
                // times2 is the GF(2^8) doubling. A column holds bytes 2v, v, v, 3v from low to
                // high, one MixColumns column in little-endian words. t1–t3 are the same column
                // rotated left by 8, 16 and 24 bits.
                int times2 = value << 1 ^ (value >>> 7) * 283;
                int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                t0[i] = column;
                t1[i] = column << 8 | column >>> -8;
                t2[i] = column << 16 | column >>> -16;
                t3[i] = column << 24 | column >>> -24;
            }
            int roundConstant = 1;
            // Successive doublings give 1, 2, 4, …, 0x80, 0x1B, 0x36. Only the first ten are read
            // for a 128-bit key.
            for (int i = 0; i < 30; i++) {
                roundConstants[i] = roundConstant;
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
        } catch (Exception ignored) {
        }

        // Placeholder key bytes.
        byte[] key = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Four key words and ten rounds give 44 round-key words, the AES-128 layout.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            int word = 0;
            int offset = 0;
            try {
                while (offset < 16) {
                    // For word 0 to 3 the index expression reduces to word. Each word packs four
                    // key bytes little-endian.
                    roundKeys[((word >> 2) * 4 + word) & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                    offset += 4;
                    word++;
                }
            } catch (Exception ignored) {
            }
            // Precedence makes this (10 + 1) << 2, which is 44.
            int total = rounds + 1 << 2;
            for (int i = keyWords; i < total; i++) {
                // (i >> 2) * 4 + (i & 3) equals i, so this reads the previous round-key word.
                int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Every fourth word is rotated, byte-substituted and xored with the next round
                // constant before being mixed with the word four places back.
                if (i % keyWords == 0) {
                    temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    temp = substituteWord(sbox, temp);
                }
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
            }
        } catch (Exception ignored) {
        }

        // Placeholder seed words.
        int[] seedWords = new int[] {0, 0, 0, 0};

        // Slot 0 is the S-box, 1–4 the T tables, 5 the round keys, 6 the seed words and 7 the
        // frame index. The index defaults to 3 unless getState finds a match.
        Object[] result = new Object[8];
        result[0] = sbox;
        result[1] = t0;
        result[2] = t1;
        result[3] = t2;
        result[4] = t3;
        result[5] = roundKeys;
        result[6] = seedWords;
        tables = result;
        tables[7] = 3;
        // Runs after tables is assigned, because getState writes into tables[7].
        getState();
    }

    /**
     * Stores the stack depth of the frame whose class and method name hash to a fixed value.
     */
    private static final void getState() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int targetHash = 1795657539;
            // Walks outward from index 1 and stores the first depth whose class-plus-method name
            // hashes to the target. With no match, the default of 3 stays.
            for (int index = 1; index < length; index++) {
                StringBuilder frameName = new StringBuilder();
                try {
                    frameName = frameName.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    // A failed name read records 4, but the finally block still tests the hash and
                    // the walk continues.
                    tables[7] = 4;
                } finally {
                    if (frameName.toString().hashCode() == targetHash) {
                        tables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    static final String onStartJob(String input) {
        if (tables == null) {
            initTables();
        }
        // The key stream is seeded from the class and method name of the frame chosen by getState().
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The seed is the hash of the class and method name at the stored depth of this call's own
        // stack, so it changes with where the call is made.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seedWords = (int[]) tables[6];
        // Every state word starts as the same hash xored with a different seed word.
        int s0 = hashCode ^ seedWords[0];
        int s1 = hashCode ^ seedWords[1];
        int s2 = hashCode ^ seedWords[2];
        int s3 = hashCode ^ seedWords[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray gives a fresh array, so the caller's String is left unchanged and the output
        // keeps its length.
        char[] chars = input.toCharArray();
        try {
            int length = chars.length;
            int index = 0;
            while (index < length) {
                // Every eight characters the state block is encrypted again.
                if (index % 8 == 0) {
                    // Initial AddRoundKey with round-key words 0–3.
                    int x0 = s0 ^ roundKeys[0];
                    int x1 = s1 ^ roundKeys[1];
                    int x2 = s2 ^ roundKeys[2];
                    int x3 = s3 ^ roundKeys[3];
                    int round;
                    int next;
                    // round takes 4, 12, 20 and 28, and each pass does two full rounds, eight in
                    // total, using keys 4–35. The ninth round below uses keys 36–39 and the last
                    // uses 40–43.
                    for (round = 4; round < 36; round = next + 4) {
                        // Each new word takes byte 0 from its own word and bytes 1–3 from the next
                        // words in turn, folding ShiftRows into the T-table lookups.
                        int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff]
                                ^ t3[x3 >>> 24] ^ roundKeys[round];
                        int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff]
                                ^ t3[x0 >>> 24] ^ roundKeys[round + 1];
                        int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff]
                                ^ t3[x1 >>> 24] ^ roundKeys[round + 2];
                        int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff]
                                ^ t3[x2 >>> 24] ^ roundKeys[round + 3];
                        next = round + 4;
                        x0 = t0[y0 & 0xff] ^ t1[y1 >> 8 & 0xff] ^ t2[y2 >> 16 & 0xff] ^ t3[y3 >>> 24]
                                ^ roundKeys[next];
                        x1 = t0[y1 & 0xff] ^ t1[y2 >> 8 & 0xff] ^ t2[y3 >> 16 & 0xff] ^ t3[y0 >>> 24]
                                ^ roundKeys[next + 1];
                        x2 = t0[y2 & 0xff] ^ t1[y3 >> 8 & 0xff] ^ t2[y0 >> 16 & 0xff] ^ t3[y1 >>> 24]
                                ^ roundKeys[next + 2];
                        x3 = t0[y3 & 0xff] ^ t1[y0 >> 8 & 0xff] ^ t2[y1 >> 16 & 0xff] ^ t3[y2 >>> 24]
                                ^ roundKeys[next + 3];
                    }
                    int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24]
                            ^ roundKeys[round];
                    int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24]
                            ^ roundKeys[round + 1];
                    int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24]
                            ^ roundKeys[round + 2];
                    int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24]
                            ^ roundKeys[round + 3];
                    int last = round + 4;
                    // The final round uses the S-box without MixColumns. Its output replaces the
                    // state, so the next block encrypts this one's output, giving an
                    // output-feedback stream.
                    s0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24 ^ roundKeys[last + 0];
                    s1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24 ^ roundKeys[last + 1];
                    s2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24 ^ roundKeys[last + 2];
                    s3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                try {
                    // Positions 0 and 1 in a block use the high then low half of s0, positions 2
                    // and 3 use s1, and so on; index 5, for example, uses the low half of s2. The
                    // char cast keeps only 16 bits, so s0 >> 16 contributes just its upper half.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (s0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (s0 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (s1 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (s1 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (s2 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (s2 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (s3 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (s3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
                index++;
            }
        } catch (Exception ignored) {
        }
        return new String(chars);
    }
}
