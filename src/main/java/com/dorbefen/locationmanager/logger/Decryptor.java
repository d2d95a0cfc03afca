/*
 * Turns the encoded literals used by the logger classes back into text. On first use, buildTables
 * derives an S-box, four round lookup tables and expanded round keys in the AES-128 layout, plus a
 * fixed four-word starting block, and caches them with a stack depth in the shared tables array.
 * decrypt seeds that block with the hash of the class and method name found at that depth of the
 * current stack. It encrypts the block, feeding each output back in as the next input, and XORs
 * successive 16-bit halves of the outputs into successive characters. Because the seed comes from
 * a stack frame, the same input decodes differently when reached from another method.
 */
package com.dorbefen.locationmanager.logger;

public class Decryptor {
    // Slot in tables holding the stack depth of the frame used to derive the keystream
    private static final int tableIndex = 7;
    /**
     * Slots 0 to 6 hold the S-box, the four round tables, the round keys and the starting block,
     * and slot 7 holds the Integer depth; the array stays null until the first decrypt.
     */
    private static Object[] tables = null;

    /**
     * Java masks shift distances to 0 through 31, so value << -distance shifts left by 32 minus
     * distance; for example, rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(final int value, final int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Replaces each of the four bytes of word through the S-box, lowest byte first; the top lookup
     * is not masked because sign-extension bits shift out of the 32-bit int.
     */
    private static int subWord(final byte[] sbox, final int word) {
        final int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xFF] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16 | sbox[word >> 24 & 0xFF] << 24;
        }
        catch (Exception ex) {
            try {
                return sbox[word & 0x7F] >> 8;
            }
            catch (Exception ex2) {
                return fallback;
            }
        }
    }

    // Builds the S-box, round tables and expanded round keys used by decrypt
    private static final void buildTables() {
        final int[] powers = new int[256];
        final byte[] sbox = new byte[256];
        final int[] table0 = new int[256];
        final int[] table1 = new int[256];
        final int[] table2 = new int[256];
        final int[] table3 = new int[256];
        final int[] roundConstants = new int[30];

        // Fills powers with successive powers of 3 in GF(2^8), where 283 (0x11B) reduces any carry
        // out of bit 7; for example, 1 goes to 3, then 5, then 15.
        int n = 1;
        for (int i = 0; i < 256; ++i) {
            powers[i] = n;
            n ^= n << 1 ^ (n >>> 7) * 283;
        }

        // Zero has no inverse, so its entry is set directly; each other entry takes the inverse
        // power at 255 - j and applies the affine step by XORing shifted copies.
        sbox[0] = 99;
        for (int j = 0; j < 255; ++j) {
            final int inverse = powers[255 - j];
            final int doubled = inverse | inverse << 8;
            sbox[powers[j]] = (byte)(doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        // s2 is s doubled in the field, and column packs the bytes 2s, s, s and 3s from low to
        // high; the three rotated copies let decrypt handle every byte position with one lookup.
        for (int k = 0; k < 256; ++k) {
            final int s = sbox[k] & 0xFF;
            final int s2 = s << 1 ^ (s >>> 7) * 283;
            final int column = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            table0[k] = column;
            table1[k] = column << 8 | column >>> 24;
            table2[k] = column << 16 | column >>> 16;
            table3[k] = column << 24 | column >>> 8;
        }
        // Successive field doublings: 1, 2, 4 up to 128, then reduced values; key expansion reads
        // only the first ten of them.
        int rc = 1;
        for (int l = 0; l < 30; ++l) {
            roundConstants[l] = rc;
            rc = rc << 1 ^ (rc >>> 7) * 283;
        }

        final byte[] key = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Four key words give ten rounds, and so 44 round-key words.
        final int keyWords = 4;
        final int rounds = keyWords + 6;
        final int[] roundKeys = new int[(rounds + 1) * 4];
        int word = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // For word 0 to 3 the index expression reduces to word, so the key bytes fill
            // roundKeys[0..3] as little-endian words.
            roundKeys[((word >> 2) * 4 + word) & 3] = key[offset] & 0xFF | (key[offset + 1] & 0xFF) << 8 | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
            word++;
        }
        final int totalWords = rounds + 1 << 2;
        // Each new word XORs the word four places back with temp, and every fourth word first
        // passes through rotation, substitution and a round constant; the branch for more than six
        // key words is never taken because keyWords is fixed at 4.
        for (int i = keyWords; i < totalWords; ++i) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % keyWords == 0) {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }

        // decrypt XORs the caller hash into each of these words, so changing any one of them
        // changes every decoded string.
        final int[] initialState = new int[4];
        initialState[0] = 704375754;
        initialState[1] = 518169269;
        initialState[2] = -1325052163;
        initialState[3] = -687977934;

        final Object[] newTables = new Object[8];
        newTables[0] = sbox;
        newTables[1] = table0;
        newTables[2] = table1;
        newTables[3] = table2;
        newTables[4] = table3;
        newTables[5] = roundKeys;
        newTables[6] = initialState;
        tables = newTables;
        // Depth 3 is stored before the search, so decrypt still has a value if no frame matches.
        tables[tableIndex] = 3;
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value
    private static final void findCallerIndex() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final int length = stackTrace.length;
            for (int i = 1; i < length; i++) {
                final StringBuilder sb = new StringBuilder();
                sb.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                if (sb.toString().hashCode() == 1519646417) {
                    tables[tableIndex] = i;
                    return;
                }
            }
        }
        catch (Exception ex) {
            // Any failure while reading the stack falls back to depth 3.
            tables[tableIndex] = 3;
        }
    }

    // Decodes the string with a keystream seeded by the class and method name of the calling frame
    static final String decrypt(String val) {
        // Tables are built lazily on the first call and then shared by all later calls.
        if (tables == null) {
            buildTables();
        }
        // The frame at the cached depth supplies the seed, so moving a decrypt call into a
        // different method or class changes what it returns.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int depth = (Integer) tables[tableIndex];
        final int hash = (stackTrace[depth].getClassName() + stackTrace[depth].getMethodName()).hashCode();
        final int[] initialState = (int[]) tables[6];
        int n2 = hash ^ initialState[0];
        int n3 = hash ^ initialState[1];
        int n4 = hash ^ initialState[2];
        int n5 = hash ^ initialState[3];
        final int[] roundKeys = (int[]) tables[5];
        final int[] table0 = (int[]) tables[1];
        final int[] table1 = (int[]) tables[2];
        final int[] table2 = (int[]) tables[3];
        final int[] table3 = (int[]) tables[4];
        final byte[] sbox = (byte[]) tables[0];
        // Characters are decoded in a copy; an empty input produces no block and comes back as an
        // empty string.
        final char[] val2 = val.toCharArray();

        try {
            final int length = val2.length;
            for (int i = 0; i < length; i++) {
                // Each 128-bit block yields eight 16-bit values, so a new block is made at every
                // eighth character; for example, character 9 uses the low half of n2 from the
                // second block.
                if (i % 8 == 0) {
                    // Encrypt the state block to get the next eight keystream characters
                    int s0 = n2 ^ roundKeys[0];
                    int s1 = n3 ^ roundKeys[1];
                    int s2 = n4 ^ roundKeys[2];
                    int s3 = n5 ^ roundKeys[3];
                    int round;
                    // Each pass does two rounds, at round keys 4, 12, 20 and 28, giving eight
                    // rounds; the step after the loop makes nine, and the S-box-only step makes
                    // ten, ending at key 43.
                    for (round = 4; round < 36; round += 8) {
                        final int t0 = table0[s0 & 0xFF] ^ table1[s1 >> 8 & 0xFF] ^ table2[s2 >> 16 & 0xFF] ^ table3[s3 >>> 24] ^ roundKeys[round];
                        final int t1 = table0[s1 & 0xFF] ^ table1[s2 >> 8 & 0xFF] ^ table2[s3 >> 16 & 0xFF] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        final int t2 = table0[s2 & 0xFF] ^ table1[s3 >> 8 & 0xFF] ^ table2[s0 >> 16 & 0xFF] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        final int t3 = table0[s3 & 0xFF] ^ table1[s0 >> 8 & 0xFF] ^ table2[s1 >> 16 & 0xFF] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        final int next = round + 4;
                        s0 = table0[t0 & 0xFF] ^ table1[t1 >> 8 & 0xFF] ^ table2[t2 >> 16 & 0xFF] ^ table3[t3 >>> 24] ^ roundKeys[next];
                        s1 = table0[t1 & 0xFF] ^ table1[t2 >> 8 & 0xFF] ^ table2[t3 >> 16 & 0xFF] ^ table3[t0 >>> 24] ^ roundKeys[next + 1];
                        s2 = table0[t2 & 0xFF] ^ table1[t3 >> 8 & 0xFF] ^ table2[t0 >> 16 & 0xFF] ^ table3[t1 >>> 24] ^ roundKeys[next + 2];
                        s3 = table0[t3 & 0xFF] ^ table1[t0 >> 8 & 0xFF] ^ table2[t1 >> 16 & 0xFF] ^ table3[t2 >>> 24] ^ roundKeys[next + 3];
                    }
                    final int t0 = table0[s0 & 0xFF] ^ table1[s1 >> 8 & 0xFF] ^ table2[s2 >> 16 & 0xFF] ^ table3[s3 >>> 24] ^ roundKeys[round];
                    final int t1 = table0[s1 & 0xFF] ^ table1[s2 >> 8 & 0xFF] ^ table2[s3 >> 16 & 0xFF] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                    final int t2 = table0[s2 & 0xFF] ^ table1[s3 >> 8 & 0xFF] ^ table2[s0 >> 16 & 0xFF] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                    final int t3 = table0[s3 & 0xFF] ^ table1[s0 >> 8 & 0xFF] ^ table2[s1 >> 16 & 0xFF] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                    final int last = round + 4;
                    // The last round substitutes bytes without the mixing tables, and its output
                    // replaces n2 to n5, so the next block encrypts this one's result.
                    n2 = sbox[t0 & 0xFF] & 0xFF ^ (sbox[t1 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[t2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last];
                    n3 = sbox[t1 & 0xFF] & 0xFF ^ (sbox[t2 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[t3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                    n4 = sbox[t2 & 0xFF] & 0xFF ^ (sbox[t3 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[t0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                    n5 = sbox[t3 & 0xFF] & 0xFF ^ (sbox[t0 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[t1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Even positions use the high 16 bits of a word and odd positions the low 16 bits;
                // the char cast keeps only those 16 bits.
                switch (i % 8) {
                    case 0:
                        val2[i] = (char)(n2 >> 16 ^ val2[i]);
                        break;
                    case 1:
                        val2[i] = (char)(n2 ^ val2[i]);
                        break;
                    case 2:
                        val2[i] = (char)(n3 >> 16 ^ val2[i]);
                        break;
                    case 3:
                        val2[i] = (char)(n3 ^ val2[i]);
                        break;
                    case 4:
                        val2[i] = (char)(n4 >> 16 ^ val2[i]);
                        break;
                    case 5:
                        val2[i] = (char)(n4 ^ val2[i]);
                        break;
                    case 6:
                        val2[i] = (char)(n5 >> 16 ^ val2[i]);
                        break;
                    case 7:
                        val2[i] = (char)(n5 ^ val2[i]);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception ex) {
            // A partially decoded string is returned
        }

        return new String(val2);
    }
}
