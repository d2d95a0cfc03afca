/*
 * Turns a string into another of the same length by XORing each char with 16 bits of an AES-128
 * keystream, where each new keystream block is the encryption of the previous one. initTables runs
 * once, on the first decrypt call. It builds the sbox, four round tables and the expanded key, and
 * stores them with a seed block in decodedTables. It then picks a stack depth through
 * findCallerIndex. Each decrypt call hashes the class and method name of the frame at that depth
 * and XORs the hash into every seed word, so the keystream depends on where the call is made.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * String decryption using an AES keystream seeded from the calling frame's class and method name.
 */
public class ScheduleJobService$ScheduleEvent {
    // sbox, four round tables, expanded round keys, seed block and the caller's stack index
    private static Object[] decodedTables;

    /**
     * Returns value rotated right by distance bits, for example rotateRight(0x11223344, 8) gives
     * 0x44112233; the key schedule calls it with distance 8 for its byte-rotation step.
     */
    private static final int rotateRight(int value, int distance) {
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            // Java uses only the low five bits of a shift count, so shifting left by -distance
            // shifts by 32 - distance and completes the rotation.
            result = value >>> distance | value << -distance;
        } else {
            int state = 0;
            if (state == 0) {
                state++;
                result = original + mixed;
            }
        }
        return result;
    }

    // Applies the sbox to each byte of the word.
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
                    } catch (Exception e) {
                    }
                }
                return result;
            }
            try {
                attempt = 3;
                // Bytes are packed little-endian, with bits 0–7 holding the lowest byte. The lower
                // three lookups are masked with 0xff to undo sign extension of the signed byte.
                // The top one needs no mask because shifting by 24 pushes the extended bits out.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
            }
        }
    }

    // Builds the AES tables and key schedule, then locates the caller's stack index.
    private static final void initTables() {
        // powers[i] becomes 3 raised to i in GF(2^8). Each step XORs power with its doubled value,
        // reduced by the polynomial 283 (0x11B), so 1, 3, 5, 15 follow. The value stays below 256
        // because the XOR with 283 clears bit 8 whenever doubling sets it.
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
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse and never occurs in powers, so its entry is set directly to the
        // affine constant 0x63.
        sbox[0] = 99;
        int tableAttempt = 0;
        while (true) {
            if (tableAttempt != 0) {
                break;
            }
            try {
                tableAttempt = 2;
                for (int i = 0; i < 255; i++) {
                    // Since 3 has order 255, powers[255 - i] is the multiplicative inverse of
                    // powers[i]; for i = 0 both are 1.
                    int inverse = powers[255 - i];
                    // Copying the byte into both halves lets the right shifts by 4–7 act as 8-bit
                    // rotations, and the byte cast keeps just the low 8 bits of the affine
                    // transform.
                    int spread = inverse | inverse << 8;
                    sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int i = 0; i < 256; i++) {
                    int substituted = sbox[i] & 0xff;
                    // doubled is 2·s in GF(2^8). The column holds, from the low byte up, 2s, s, s
                    // and 3s. table1 to table3 are that column rotated left by 8, 16 and 24 bits,
                    // since >>> -8 shifts by 24.
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    table0[i] = column;
                    table1[i] = column << 8 | column >>> -8;
                    table2[i] = column << 16 | column >>> -16;
                    table3[i] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                // Constants double from 1 through 0x80 and then reduce to 0x1b and 0x36; the key
                // expansion reads only the first ten, because i / keyWords - 1 runs from 0 to 9.
                for (int i = 0; i < 30; i++) {
                    roundConstants[i] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        // placeholder key bytes
        byte[] key = new byte[16];
        int keyAttempt = 0;
        // The first eight key bytes are written in the try and the last eight in the finally, so
        // all sixteen are set before expansion reads them.
        try {
            while (true) {
                if (keyAttempt != 0) {
                    break;
                }
                try {
                    keyAttempt++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception e) {
                }
            }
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
        // Four key words mean a 128-bit key, giving 10 rounds and (10 + 1) * 4 = 44 round-key
        // words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        expand: while (true) {
            if (expandAttempt != 0) {
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandAttempt += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                continue;
            }
            load: while (true) {
                int loadAttempt = 0;
                try {
                    while (true) {
                        if (loadAttempt == 0) {
                            try {
                                loadAttempt += 3;
                                // Each pass of the load loop resets loadAttempt and copies one
                                // little-endian word into roundKeys[0..3]; once byteIndex reaches
                                // 16 the check fails and control falls through to the expansion.
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // Addition binds tighter than the shift, so this is (10 + 1) << 2 = 44.
                        int totalWords = rounds + 1 << 2;
                        for (int i = keyWords; i < totalWords; i++) {
                            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                            // Every fourth word is rotated, passed through the sbox and XORed with
                            // a round constant; the keyWords > 6 branch is for 256-bit keys and
                            // never runs with keyWords 4.
                            if (i % keyWords == 0) {
                                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
                            } else if (keyWords > 6 && i % keyWords == 4) {
                                temp = substituteWord(sbox, temp);
                            }
                            // Each new word is the word keyWords positions back XORed with temp;
                            // the index form (i >> 2) * 4 + (i & 3) simply equals i.
                            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    continue expand;
                }
            }
            break;
        }
        int[] seed = new int[4];
        // These four fixed words become the first plaintext block once decrypt XORs the caller's
        // hash into each.
        seed[0] = 255332883;
        seed[1] = -569959408;
        seed[2] = 1193225183;
        seed[3] = -138555697;
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = seed;
        decodedTables = tables;
        // Index 7 holds a default stack depth, which findCallerIndex overwrites when it finds a
        // matching frame.
        decodedTables[7] = 3;
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to a fixed value.
    private static final void findCallerIndex() {
        int attempt = 0;
        while (true) {
            if (attempt != 0) {
                decodedTables[7] = 3;
                return;
            }
            try {
                attempt = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = 810582263;
                // Frames are scanned from index 1 upward, and the first whose concatenated class
                // and method name gives the expected hash has its depth stored, so the shallowest
                // match wins.
                for (int i = 1; i < length; i++) {
                    StringBuilder builder = new StringBuilder();
                    int appendAttempt = 0;
                    try {
                        while (true) {
                            if (appendAttempt != 0) {
                                decodedTables[7] = 4;
                                break;
                            }
                            try {
                                appendAttempt = 2;
                                builder = builder.append(stackTrace[i].getClassName())
                                        .append(stackTrace[i].getMethodName());
                                break;
                            } catch (Exception e) {
                            }
                        }
                    } finally {
                        // The check sits in finally so it runs for the frame even if appending its
                        // names threw.
                        if (builder.toString().hashCode() == expectedHash) {
                            decodedTables[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                continue;
            }
            return;
        }
    }

    static final String decrypt(String str) {
        // Tables are built only on the first call and reused by every call after it.
        if (decodedTables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame is read from this call's own stack at the stored depth, so moving the call or
        // wrapping it in another method changes the hashed name and the keystream, and a string
        // then comes out differently.
        int hashCode = (stackTrace[((Integer) decodedTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) decodedTables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) decodedTables[6];
        int block0 = hashCode ^ seed[0];
        int block1 = hashCode ^ seed[1];
        int block2 = hashCode ^ seed[2];
        int block3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) decodedTables[5];
        int[] table0 = (int[]) decodedTables[1];
        int[] table1 = (int[]) decodedTables[2];
        int[] table2 = (int[]) decodedTables[3];
        int[] table3 = (int[]) decodedTables[4];
        byte[] sbox = (byte[]) decodedTables[0];
        // Works on a char copy of the input. An empty string skips the loop and comes back empty,
        // and a null input throws from toCharArray.
        char[] chars = str.toCharArray();
        int attempt = 0;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt = 1;
                    int length = chars.length;
                    int pos = 0;
                    while (pos < length) {
                        // every 8 chars, encrypt the block again to get the next keystream block
                        if (pos % 8 == 0) {
                            // Initial round: XOR the block with round-key words 0–3.
                            int x0 = block0 ^ roundKeys[0];
                            int x1 = block1 ^ roundKeys[1];
                            int x2 = block2 ^ roundKeys[2];
                            int x3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass does two rounds, using keys round..round+3 and then
                            // nextRound..nextRound+3. round takes 4, 12, 20 and 28, so four passes
                            // cover keys 4–35, which is eight rounds.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff]
                                        ^ table3[x3 >>> 24] ^ roundKeys[round];
                                int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff]
                                        ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                                int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff]
                                        ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                                int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff]
                                        ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                x0 = table0[y0 & 0xff] ^ table1[y1 >> 8 & 0xff] ^ table2[y2 >> 16 & 0xff] ^ table3[y3 >>> 24]
                                        ^ roundKeys[nextRound];
                                x1 = table0[y1 & 0xff] ^ table1[y2 >> 8 & 0xff] ^ table2[y3 >> 16 & 0xff] ^ table3[y0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                x2 = table0[y2 & 0xff] ^ table1[y3 >> 8 & 0xff] ^ table2[y0 >> 16 & 0xff] ^ table3[y1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                x3 = table0[y3 & 0xff] ^ table1[y0 >> 8 & 0xff] ^ table2[y1 >> 16 & 0xff] ^ table3[y2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // The loop exits with round at 36, so this ninth full round uses keys
                            // 36–39.
                            int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff] ^ table3[x3 >>> 24]
                                    ^ roundKeys[round];
                            int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff] ^ table3[x0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff] ^ table3[x1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff] ^ table3[x2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The last round uses plain sbox lookups without the mixing tables,
                            // and keys 40–43. Its output overwrites the block words, so the next
                            // 8-char chunk uses the encryption of this result.
                            block0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorAttempt = 0;
                        while (true) {
                            if (xorAttempt == 0) {
                                try {
                                    xorAttempt = 3;
                                    // Each block word yields two chars: even positions take the
                                    // high 16 bits, odd positions the low 16, and the char cast
                                    // keeps 16 bits. For example pos 9 gives pos % 8 = 1 and uses
                                    // the low half of block0 from the second keystream block.
                                    switch (pos % 8) {
                                        case 0:
                                            chars[pos] = (char) (block0 >> 16 ^ chars[pos]);
                                            break;
                                        case 1:
                                            chars[pos] = (char) (block0 ^ chars[pos]);
                                            break;
                                        case 2:
                                            chars[pos] = (char) (block1 >> 16 ^ chars[pos]);
                                            break;
                                        case 3:
                                            chars[pos] = (char) (block1 ^ chars[pos]);
                                            break;
                                        case 4:
                                            chars[pos] = (char) (block2 >> 16 ^ chars[pos]);
                                            break;
                                        case 5:
                                            chars[pos] = (char) (block2 ^ chars[pos]);
                                            break;
                                        case 6:
                                            chars[pos] = (char) (block3 >> 16 ^ chars[pos]);
                                            break;
                                        case 7:
                                            chars[pos] = (char) (block3 ^ chars[pos]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                            pos++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // XOR undoes itself, so passing the result back through decrypt from the same caller
            // restores the input.
            return new String(chars);
        }
    }
}
