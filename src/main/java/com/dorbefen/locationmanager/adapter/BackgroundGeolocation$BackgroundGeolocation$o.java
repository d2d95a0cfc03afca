package com.dorbefen.locationmanager.adapter;

/**
 * Decrypts strings with an AES keystream that is seeded from the calling frame's class and method name.
 * findCallerIndex() finds a stack frame by the hash of its class and method name, so the names of this
 * class and of a11658() are kept as they are.
 */
public class BackgroundGeolocation$BackgroundGeolocation$o {
    private static Object[] cipherTables;

    private static final int rotateRight(int value, int distance) {
        // Java uses only the low 5 bits of a shift count, so -distance acts as 32 - distance.
        return value >>> distance | value << -distance;
    }

    private static final int substituteWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final void a11658() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // Multiplying by 3 in GF(2^8) is x ^ 2x, with 283 as the reduction polynomial, so
            // powers runs 1, 3, 5, 15, 17 and so on.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its S-box value is set on its own.
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                // The generator has order 255, so powers[255 - i] is the inverse of powers[i].
                int inverse = powers[255 - i];
                // Doubling the byte into 16 bits lets the right shifts below act as 8-bit
                // rotations for the affine step.
                int replicated = inverse | inverse << 8;
                sbox[powers[i]] = (byte) (replicated
                        ^ (replicated >> 4 ^ replicated >> 5 ^ replicated >> 6 ^ replicated >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int substituted = sbox[i] & 0xff;
                int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                // This packs the bytes s, s, s and 2s with 3s on top, one column of the mix step;
                // the other tables are byte rotations of it.
                int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                table0[i] = column;
                table1[i] = column << 8 | column >>> -8;
                table2[i] = column << 16 | column >>> -16;
                table3[i] = column << 24 | column >>> -24;
            }
            int roundConstant = 1;
            for (int i = 0; i < 30; i++) {
                roundConstants[i] = roundConstant;
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
        } catch (Exception ignored) {
        }
        // Placeholder: the 16 cipher key bytes belong here.
        byte[] key = new byte[16];
        int keyWords = 4;
        // Four key words give 10 rounds and 44 round-key words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            int word = 0;
            try {
                for (int offset = 0; offset < 16; offset += 4) {
                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                    word++;
                }
            } catch (Exception ignored) {
            }
            int totalWords = rounds + 1 << 2;
            for (int i = keyWords; i < totalWords; i++) {
                int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Words are packed low byte first, so rotating right by 8 moves the bytes the way
                // the key schedule expects.
                if (i % keyWords == 0) {
                    temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    temp = substituteWord(sbox, temp);
                }
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
            }
        } catch (Exception ignored) {
        }
        // Placeholder: the four initial state words belong here.
        int[] nonce = new int[4];
        // Slots 0 to 6 hold the S-box, the four round tables, the round keys and the initial
        // state; slot 7 is filled with the frame index.
        cipherTables = new Object[] { sbox, table0, table1, table2, table3, roundKeys, nonce, null };
        cipherTables[7] = 3;
        findCallerIndex();
    }

    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            // Index 0 is skipped.
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName())
                            .append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // The finally block still checks the hash, and a later matching frame
                    // overwrites this value.
                    cipherTables[7] = 4;
                } finally {
                    // The frame whose class and method name hash to this value gives the caller's depth.
                    if (builder.toString().hashCode() == 1491648872) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    static final String decrypt(String s) {
        if (cipherTables == null) {
            a11658();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Slot 7 holds a frame index that is found once, on the first call's stack, and is reused
        // on every later call.
        int callerHash = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherTables[6];
        // The caller's class-plus-method hash seeds the state, so the same input decrypts
        // differently when called from another method or class.
        int state0 = callerHash ^ nonce[0];
        int state1 = callerHash ^ nonce[1];
        int state2 = callerHash ^ nonce[2];
        int state3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        char[] chars = s.toCharArray();
        try {
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                // A new block is encrypted every 8 chars, and its output becomes the next state,
                // so 20 chars need blocks at i = 0, 8 and 16.
                if (i % 8 == 0) {
                    // Encrypt the state block; its output is the keystream for the next 8 chars.
                    int x0 = state0 ^ roundKeys[0];
                    int x1 = state1 ^ roundKeys[1];
                    int x2 = state2 ^ roundKeys[2];
                    int x3 = state3 ^ roundKeys[3];
                    int round;
                    // Four passes of two table rounds each give eight rounds; one more table round
                    // and the final S-box round make the ten rounds that the 44 round-key words
                    // provide.
                    for (round = 4; round < 36; round += 8) {
                        int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff]
                                ^ table3[x3 >>> 24] ^ roundKeys[round];
                        int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff]
                                ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                        int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff]
                                ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                        int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff]
                                ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
                        int next = round + 4;
                        x0 = table0[y0 & 0xff] ^ table1[y1 >> 8 & 0xff] ^ table2[y2 >> 16 & 0xff]
                                ^ table3[y3 >>> 24] ^ roundKeys[next];
                        x1 = table0[y1 & 0xff] ^ table1[y2 >> 8 & 0xff] ^ table2[y3 >> 16 & 0xff]
                                ^ table3[y0 >>> 24] ^ roundKeys[next + 1];
                        x2 = table0[y2 & 0xff] ^ table1[y3 >> 8 & 0xff] ^ table2[y0 >> 16 & 0xff]
                                ^ table3[y1 >>> 24] ^ roundKeys[next + 2];
                        x3 = table0[y3 & 0xff] ^ table1[y0 >> 8 & 0xff] ^ table2[y1 >> 16 & 0xff]
                                ^ table3[y2 >>> 24] ^ roundKeys[next + 3];
                    }
                    int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff]
                            ^ table3[x3 >>> 24] ^ roundKeys[round];
                    int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff]
                            ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                    int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff]
                            ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                    int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff]
                            ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
                    int last = round + 4;
                    state0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24 ^ roundKeys[last + 0];
                    state1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24 ^ roundKeys[last + 1];
                    state2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24 ^ roundKeys[last + 2];
                    state3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                try {
                    switch (i % 8) {
                        case 0:
                            // Each state word gives two 16-bit chars, high half first; the cast
                            // keeps the low 16 bits, and because XOR undoes itself, running the
                            // text through again restores it.
                            chars[i] = (char) (state0 >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (state0 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (state1 >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (state1 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (state2 >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (state2 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (state3 >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (state3 ^ chars[i]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return new String(chars);
    }
}
