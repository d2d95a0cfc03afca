/*
 * Turns an encoded string into text by XORing each UTF-16 char with 16 bits of a key stream. The
 * key stream comes from repeatedly passing a four-int state through a table-driven block
 * transform, with the state seeded from the hash of one stack frame's class and method name.
 * initTables builds the lookup tables and round keys once, on the first decrypt call, and keeps
 * them in the static tables array. findCallerIndex then fixes which frame index later calls hash.
 */
package com.dorbefen.locationmanager.data.database;

/**
 * Decrypts obfuscated strings. The key stream is derived from the class and method name of the caller.
 */
public class StringCipher {
    /**
     * Slots 0 to 6 hold the substitution bytes, four column tables, the round keys and the initial
     * state; slot 7 holds a boxed Integer stack index.
     */
    private static Object[] tables;

    /**
     * Java uses only the low five bits of an int shift count, so value << -distance shifts left by
     * 32 - distance. For distance 8 that is 24, and the two parts combine into a rotation right by
     * 8.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    private static final int subWord(byte[] sbox, int word) {
        try {
            // Maps each of the four bytes through sbox. The top byte needs no mask, because
            // shifting a sign-extended byte left by 24 drops every bit above its low eight.
            return sbox[word & 255] & 255 | (sbox[word >> 8 & 255] & 255) << 8 | (sbox[word >> 16 & 255] & 255) << 16 | sbox[word >> 24 & 255] << 24;
        } catch (Exception e) {
            return sbox[word & 127] >> 8;
        }
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;

        // Each step derives the next value from the previous one alone, so the whole table is
        // fixed by the start value 1.
        for (int index = 0; index < 256; ++index) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }

        sbox[0] = 99;

        try {
            for (int index = 0; index < 255; ++index) {
                // The loop writes sbox only at indices found in powers, which is why slot 0 is set
                // beforehand. Copying the value into a second byte lets the right shifts by 4 to 7
                // bring wrapped bits in, and the byte cast keeps the low eight.
                int inverse = powers[255 - index];
                int doubled = inverse | inverse << 8;
                sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 99);
            }

            for (int index = 0; index < 256; ++index) {
                int value = sbox[index] & 255;
                // column packs value ^ twice, value, value and twice into four bytes. The other
                // three tables hold the same word rotated left by 8, 16 and 24, since a shift by
                // -8 acts as a shift by 24.
                int twice = value << 1 ^ (value >>> 7) * 283;
                int column = (value ^ twice) << 24 ^ value << 16 ^ value << 8 ^ twice;
                table0[index] = column;
                table1[index] = column << 8 | column >>> -8;
                table2[index] = column << 16 | column >>> -16;
                table3[index] = column << 24 | column >>> -24;
            }

            int constant = 1;
            for (int index = 0; index < 30; ++index) {
                roundConstants[index] = constant;
                constant = constant << 1 ^ (constant >>> 7) * 283;
            }
        } catch (Exception e) {
            // The tables keep what was filled in so far.
        }

        // keyWords 4 gives 10 rounds and (10 + 1) * 4 = 44 round key words, exactly the indices 0
        // to 43 that decrypt reads.
        byte[] key = new byte[16];

        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];

        try {
            int wordIndex = 0;
            // Packs each group of four key bytes into one int with the first byte lowest.
            for (int byteIndex = 0; byteIndex < 16; byteIndex += 4) {
                roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 255 | (key[byteIndex + 1] & 255) << 8 | (key[byteIndex + 2] & 255) << 16 | key[byteIndex + 3] << 24;
                wordIndex++;
            }

            int totalWords = rounds + 1 << 2;
            // The form (i >> 2) * 4 + (i & 3) equals i. Each word is the word four places back XOR
            // the previous word; at multiples of 4 that previous word is rotated, substituted and
            // XORed with roundConstants[index / 4 - 1], so index 8 uses constant 1 and index 40
            // uses constant 9.
            for (int index = keyWords; index < totalWords; ++index) {
                int word = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                if (index % keyWords == 0) {
                    word = subWord(sbox, rotateRight(word, 8)) ^ roundConstants[index / keyWords - 1];
                } else if (keyWords > 6 && index % keyWords == 4) {
                    word = subWord(sbox, word);
                }

                roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ word;
            }
        } catch (Exception e) {
            // The round keys keep what was filled in so far.
        }

        int[] initialState = new int[4];
        Object[] values = new Object[8];
        values[0] = sbox;
        values[1] = table0;
        values[2] = table1;
        values[3] = table2;
        values[4] = table3;
        values[5] = roundKeys;
        values[6] = initialState;
        tables = values;
        // tables must be assigned before findCallerIndex, which writes tables[7]. The default 3
        // stays in place when no frame matches.
        tables[7] = 3;
        findCallerIndex();
    }

    // Stores the stack frame index of the caller whose class and method name match the expected hash.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int callerHash = 679160561;

            // Scanning starts at frame 1. The hash test sits in finally, so it still runs after a
            // failed append, which first stores 4.
            for (int index = 1; index < length; ++index) {
                StringBuilder builder = new StringBuilder();

                try {
                    builder = builder.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == callerHash) {
                        tables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * Going through this method adds one stack frame, so the stored index can name a different
     * method than in a direct decrypt call and give a different key stream.
     */
    static final String unlock(String s) { return decrypt(s); }

    static final String decrypt(String text) {
        // The frame index is fixed by the stack of the first call only and reused by every later
        // call.
        if (tables == null) {
            initTables();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Each call hashes the frame at the stored index of its own stack, so the same input
        // decrypted from two different methods at that depth yields two different outputs.
        int callerHash = (stackTrace[(Integer) tables[7]].getClassName() + stackTrace[(Integer) tables[7]].getMethodName()).hashCode();
        int[] initialState = (int[]) tables[6];
        int state0 = callerHash ^ initialState[0];
        int state1 = callerHash ^ initialState[1];
        int state2 = callerHash ^ initialState[2];
        int state3 = callerHash ^ initialState[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray returns a fresh array, so the input string stays unchanged; the array is
        // overwritten in place and becomes the result.
        char[] chars = text.toCharArray();

        try {
            int length = chars.length;

            for (int index = 0; index < length; ++index) {
                // Every eight characters the state block is encrypted again to extend the key stream.
                if (index % 8 == 0) {
                    // The new block starts from the previous block's output, so each group of
                    // eight chars depends on all blocks before it.
                    int column0 = state0 ^ roundKeys[0];
                    int column1 = state1 ^ roundKeys[1];
                    int column2 = state2 ^ roundKeys[2];
                    int column3 = state3 ^ roundKeys[3];

                    int offset;
                    // offset takes the values 4, 12, 20 and 28, and each pass does two rounds
                    // using keys offset to offset + 7, so keys 4 to 35 cover eight rounds.
                    for (offset = 4; offset < 36; offset += 8) {
                        int round0 = table0[column0 & 255] ^ table1[column1 >> 8 & 255] ^ table2[column2 >> 16 & 255] ^ table3[column3 >>> 24] ^ roundKeys[offset];
                        int round1 = table0[column1 & 255] ^ table1[column2 >> 8 & 255] ^ table2[column3 >> 16 & 255] ^ table3[column0 >>> 24] ^ roundKeys[offset + 1];
                        int round2 = table0[column2 & 255] ^ table1[column3 >> 8 & 255] ^ table2[column0 >> 16 & 255] ^ table3[column1 >>> 24] ^ roundKeys[offset + 2];
                        int round3 = table0[column3 & 255] ^ table1[column0 >> 8 & 255] ^ table2[column1 >> 16 & 255] ^ table3[column2 >>> 24] ^ roundKeys[offset + 3];
                        int next = offset + 4;
                        column0 = table0[round0 & 255] ^ table1[round1 >> 8 & 255] ^ table2[round2 >> 16 & 255] ^ table3[round3 >>> 24] ^ roundKeys[next];
                        column1 = table0[round1 & 255] ^ table1[round2 >> 8 & 255] ^ table2[round3 >> 16 & 255] ^ table3[round0 >>> 24] ^ roundKeys[next + 1];
                        column2 = table0[round2 & 255] ^ table1[round3 >> 8 & 255] ^ table2[round0 >> 16 & 255] ^ table3[round1 >>> 24] ^ roundKeys[next + 2];
                        column3 = table0[round3 & 255] ^ table1[round0 >> 8 & 255] ^ table2[round1 >> 16 & 255] ^ table3[round2 >>> 24] ^ roundKeys[next + 3];
                    }

                    // After the loop offset is 36. One more table round uses keys 36 to 39, then a
                    // round of plain sbox lookups uses keys 40 to 43.
                    int round0 = table0[column0 & 255] ^ table1[column1 >> 8 & 255] ^ table2[column2 >> 16 & 255] ^ table3[column3 >>> 24] ^ roundKeys[offset];
                    int round1 = table0[column1 & 255] ^ table1[column2 >> 8 & 255] ^ table2[column3 >> 16 & 255] ^ table3[column0 >>> 24] ^ roundKeys[offset + 1];
                    int round2 = table0[column2 & 255] ^ table1[column3 >> 8 & 255] ^ table2[column0 >> 16 & 255] ^ table3[column1 >>> 24] ^ roundKeys[offset + 2];
                    int round3 = table0[column3 & 255] ^ table1[column0 >> 8 & 255] ^ table2[column1 >> 16 & 255] ^ table3[column2 >>> 24] ^ roundKeys[offset + 3];
                    int last = offset + 4;
                    state0 = sbox[round0 & 255] & 255 ^ (sbox[round1 >> 8 & 255] & 255) << 8 ^ (sbox[round2 >> 16 & 255] & 255) << 16 ^ sbox[round3 >>> 24] << 24 ^ roundKeys[last + 0];
                    state1 = sbox[round1 & 255] & 255 ^ (sbox[round2 >> 8 & 255] & 255) << 8 ^ (sbox[round3 >> 16 & 255] & 255) << 16 ^ sbox[round0 >>> 24] << 24 ^ roundKeys[last + 1];
                    state2 = sbox[round2 & 255] & 255 ^ (sbox[round3 >> 8 & 255] & 255) << 8 ^ (sbox[round0 >> 16 & 255] & 255) << 16 ^ sbox[round1 >>> 24] << 24 ^ roundKeys[last + 2];
                    state3 = sbox[round3 & 255] & 255 ^ (sbox[round0 >> 8 & 255] & 255) << 8 ^ (sbox[round1 >> 16 & 255] & 255) << 16 ^ sbox[round2 >>> 24] << 24 ^ roundKeys[last + 3];
                }

                try {
                    // Each state word yields two chars: an even index takes its upper 16 bits, an
                    // odd index its lower 16 through the char cast. For 10 chars, blocks are built
                    // at index 0 and 8, and chars 8 and 9 use state0 of the second block.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (state0 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (state1 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (state2 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (state3 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (state3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // The character is left unchanged.
                }
            }
        } catch (Exception e) {
            // The text decoded so far is returned.
        }

        return new String(chars);
    }
}
