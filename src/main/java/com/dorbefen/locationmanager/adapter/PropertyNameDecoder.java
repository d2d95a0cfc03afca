/*
 * Decrypts string constants by XORing each character with a keystream from a 128-bit, ten-round
 * block transformation. initTables runs once and builds the substitution box, four column tables,
 * round constants and expanded key schedule into the shared tables array. It then calls
 * findCallerIndex to record a stack depth. decode builds the tables on first use and seeds its
 * state from the hash of the class and method name found at that depth. It re-encrypts the state
 * every eight characters, so the same ciphertext gives different text when decoded from different
 * call sites.
 */
package com.dorbefen.locationmanager.adapter;

/**
 * Decrypts obfuscated string constants. The keystream is produced by an AES-128 style
 * block transformation seeded with the hash of the calling class and method name.
 */
public class PropertyNameDecoder {

    /**
     * Filled by initTables: slot 0 is the substitution box, 1 to 4 the column tables, 5 the key
     * schedule, 6 the four seed words, and 7 the boxed stack depth that decode reads; null until
     * the first decode.
     */
    private static Object[] tables;

    private static final int rotateRight(int n, int d) {
        // Java masks shift counts to five bits, so n << -d shifts left by 32 - d; for example
        // rotateRight(0x11223344, 8) gives 0x44112233.
        return (0 == d) ? n : (n >>> d) | (n << -d);
    }

    private static final int substituteWord(byte T[], int word) {

        // This value is returned only when both the full lookup and the fallback lookup throw.
        int tempResult = ((int) T[14]) << 16;

        try {
            // Substitutes each of the four bytes in its own position; the top byte needs no & 0xFF
            // because shifting by 24 discards its sign-extended bits.
            tempResult = (((int) T[(word) & 0xFF]) & 0xFF) | ((((int) T[(word >> 8) & 0xFF]) & 0xFF) << 8) | ((((int) T[(word >> 16) & 0xFF]) & 0xFF) << 16) | (((int) T[(word >> 24) & 0xFF]) << 24);
            return tempResult;
        } catch (Exception substitutionError) {
            // fall back to a single table lookup, or the initial value if that fails too
            try {
                return ((int) T[word & 0x7F]) >> 8;
            } catch (Exception fallbackError) {
                return tempResult;
            }
        }
    }

    private static final void initTables() {

        final int[] temp = new int[256];
        final byte[] sBox = new byte[256];
        final int[] Te0 = new int[256];
        final int[] Te1 = new int[256];
        final int[] Te2 = new int[256];
        final int[] Te3 = new int[256];
        final int[] rcon = new int[30];

        int power = 1;
        // Fills temp with successive powers of 3 in GF(2^8) reduced by 0x11b, since power ^
        // 2*power is 3*power; the sequence starts 1, 3, 5, 15, and 3 generates every nonzero byte.
        for (int i = 0; i < 256; i++) {
            temp[i] = power;
            power ^= (power << 1) ^ ((power >>> 7) * 0x011b);
        }

        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        sBox[0] = 0x63;
        try {
            for (int l = 0; l < 255; l++) {
                // temp[255 - l] is the inverse of temp[l], because 3^l times 3^(255 - l) is 3^255,
                // which is 1.
                int j0 = temp[255 - l];
                // Copying the byte into bits 8 to 15 makes the right shifts below act as 8-bit
                // rotations of the low byte in the affine transform.
                j0 |= (j0 << 8);
                sBox[temp[l]] = (byte) ((j0 ^ (j0 >> 4) ^ (j0 >> 5) ^ (j0 >> 6) ^ (j0 >> 7) ^ 0x63) & 0xFF);
            }

            for (int i2 = 0; i2 < 256; i2++) {
                int sub = sBox[i2] & 0xFF;
                // Multiplies by 2 in the field; when bit 7 is set, XOR with 0x11b clears bit 8 and
                // reduces, so 0x80 becomes 0x1b.
                int doubled = (sub << 1) ^ ((sub >>> 7) * 0x011b);
                // Packs 2s, s, s and 3s from the low byte upward; Te1 to Te3 are this column
                // rotated left by 8, 16 and 24 bits, so one lookup per byte combines substitution
                // with column mixing.
                int column = ((sub ^ doubled) << 24) ^ (sub << 16) ^ (sub << 8) ^ doubled;
                Te0[i2] = column;
                Te1[i2] = (column << 8) | (column >>> (32 - 8));
                Te2[i2] = (column << 16) | (column >>> (32 - 16));
                Te3[i2] = (column << 24) | (column >>> (32 - 24));
            }

            int roundConstant = 1;
            for (int r = 0; r < 30; r++) {
                rcon[r] = roundConstant;
                // Doubles in the field, giving 1, 2, 4 up to 0x80, then 0x1b and 0x36; key
                // expansion reads only entries 0 to 9.
                roundConstant = (roundConstant << 1) ^ (((roundConstant >>> 7) * 0x011b));
            }
        } catch (Exception tableError) {
            // tables stay as far as they were built
        }

        final byte[] key = new byte[16];
        try {
            key[0] = (byte) 0x00;
            key[1] = (byte) 0x00;
            key[2] = (byte) 0x00;
            key[3] = (byte) 0x00;
            key[4] = (byte) 0x00;
            key[5] = (byte) 0x00;
            key[6] = (byte) 0x00;
            key[7] = (byte) 0x00;
        } catch (Exception keyError) {
            // the second half of the key is still filled in below
        } finally {
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
            key[12] = (byte) 0x00;
            key[13] = (byte) 0x00;
            key[14] = (byte) 0x00;
            key[15] = (byte) 0x00;
        }

        final int Nk = 4;
        // With a four-word key, Nr is 10 rounds and w holds 44 words, four for each of the 11
        // round keys.
        final int Nr = Nk + 6;
        final int[] w = new int[(Nr + 1) << 2];

        {
            try {
                int wordIndex = 0;
                int i = 0;
                do {
                    try {
                        if (!(i < 16))
                            break;
                        // Packs four key bytes little-endian, so key[i] is the lowest byte;
                        // wordIndex runs 0 to 3, and the loop breaks once i reaches 16.
                        w[wordIndex & 3] = (key[i] & 0xff) | ((key[i + 1] & 0xff) << 8) | ((key[i + 2] & 0xff) << 16) | (key[i + 3] << 24);
                        ++wordIndex;
                        i += 4;
                    } catch (Exception loadError) {
                        break;
                    }
                } while (true);

                int j = Nk;
                do {
                    int word = w[j - 1];
                    if (j % Nk == 0) {
                        // With little-endian packing, rotating right by 8 moves the lowest byte to
                        // the top, which is the one-byte word rotation; j = 4 uses rcon[0] = 1 and
                        // j = 40 uses rcon[9] = 0x36.
                        word = substituteWord(sBox, rotateRight(word, 8)) ^ rcon[(j / Nk) - 1];
                    } else if (Nk > 6 && j % Nk == 4) {
                        word = substituteWord(sBox, word);
                    }
                    // Each new word is the word Nk positions back XORed with the possibly
                    // transformed previous word.
                    w[j] = w[j - Nk] ^ word;
                } while (++j < ((Nr + 1) << 2));
            } catch (Exception expansionError) {
                // key schedule stays as far as it was expanded
            }
        }

        final int[] W = new int[4];
        W[0] = 0x00000000;
        W[1] = 0x00000000;
        W[2] = 0x00000000;
        W[3] = 0x00000000;

        tables = new Object[8];
        tables[0] = sBox;
        tables[1] = Te0;
        tables[2] = Te1;
        tables[3] = Te2;
        tables[4] = Te3;
        tables[5] = w;
        tables[6] = W;

        // Default depth, kept if no stack frame matches in findCallerIndex.
        tables[7] = 3;
        // Runs only after tables is assigned, because findCallerIndex writes into tables[7].
        findCallerIndex();
    }

    /**
     * Stores in tables[7] the stack depth of the frame whose class and method name
     * hash to the expected value.
     */
    private static final void findCallerIndex() {
        try {
            final StackTraceElement[] stackTrace = java.lang.Thread.currentThread().getStackTrace();
            final int stackLength = stackTrace.length;

            for (int i = 1; i < stackLength; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception appendError) {
                    // A failed append records depth 4, but the loop continues, and the finally
                    // block still tests the hash of what was appended.
                    tables[7] = 4;
                } finally {
                    // The first matching frame wins and ends the search.
                    if (builder.toString().hashCode() == 2055669046) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception stackError) {
            // Any failure while walking the stack resets the depth to 3.
            tables[7] = 3;
        }
    }

    static final String decode(String ciphertext) {

        char[] chars = null;

        if (tables == null) {
            initTables();
        }
        final StackTraceElement[] stackTrace = java.lang.Thread.currentThread().getStackTrace();
        // The key is the hash of the class and method name at the recorded stack depth. Calling
        // decode from a different class or method gives a different keystream, so each ciphertext
        // only decodes correctly from the place it was made for.
        int key = ((new StringBuilder())).append(stackTrace[(int) tables[7]].getClassName()).append(stackTrace[(int) tables[7]].getMethodName()).toString().hashCode();
        final int[] W = (int[]) tables[6];
        // The single 32-bit hash seeds all four state words, each mixed with its own seed word.
        int s0 = key ^ W[0];
        int s1 = key ^ W[1];
        int s2 = key ^ W[2];
        int s3 = key ^ W[3];

        int t0;
        int t1;
        int t2;
        int t3;

        final int[] w = (int[]) tables[5];
        final int[] Te0 = (int[]) tables[1];
        final int[] Te1 = (int[]) tables[2];
        final int[] Te2 = (int[]) tables[3];
        final int[] Te3 = (int[]) tables[4];
        final byte[] Sbox = (byte[]) tables[0];

        chars = ciphertext.toCharArray();

        int index = 0;
        try {
            final int length = chars.length;
            while (index < length) {

                // every 8 characters the state is run through one more block transformation
                if ((index % 8) == 0) {
                    // Whitening with round key 0; the loop then runs rounds 1 to 8 two at a time
                    // for g = 4, 12, 20 and 28, the block after it is round 9 at g = 36, and the
                    // S-box block is round 10.
                    s0 ^= w[0];
                    s1 ^= w[1];
                    s2 ^= w[2];
                    s3 ^= w[3];

                    int g = 4;
                    for (; g < 36; g += 8) {
                        t0 = Te0[s0 & 0xff] ^ Te1[(s1 >> 8) & 0xff] ^ Te2[(s2 >> 16) & 0xff] ^ Te3[s3 >>> 24] ^ w[g];
                        t1 = Te0[s1 & 0xff] ^ Te1[(s2 >> 8) & 0xff] ^ Te2[(s3 >> 16) & 0xff] ^ Te3[s0 >>> 24] ^ w[g + 1];
                        t2 = Te0[s2 & 0xff] ^ Te1[(s3 >> 8) & 0xff] ^ Te2[(s0 >> 16) & 0xff] ^ Te3[s1 >>> 24] ^ w[g + 2];
                        t3 = Te0[s3 & 0xff] ^ Te1[(s0 >> 8) & 0xff] ^ Te2[(s1 >> 16) & 0xff] ^ Te3[s2 >>> 24] ^ w[g + 3];
                        s0 = Te0[t0 & 0xff] ^ Te1[(t1 >> 8) & 0xff] ^ Te2[(t2 >> 16) & 0xff] ^ Te3[t3 >>> 24] ^ w[g + 4];
                        s1 = Te0[t1 & 0xff] ^ Te1[(t2 >> 8) & 0xff] ^ Te2[(t3 >> 16) & 0xff] ^ Te3[t0 >>> 24] ^ w[g + 5];
                        s2 = Te0[t2 & 0xff] ^ Te1[(t3 >> 8) & 0xff] ^ Te2[(t0 >> 16) & 0xff] ^ Te3[t1 >>> 24] ^ w[g + 6];
                        s3 = Te0[t3 & 0xff] ^ Te1[(t0 >> 8) & 0xff] ^ Te2[(t1 >> 16) & 0xff] ^ Te3[t2 >>> 24] ^ w[g + 7];
                    }
                    t0 = Te0[s0 & 0xff] ^ Te1[(s1 >> 8) & 0xff] ^ Te2[(s2 >> 16) & 0xff] ^ Te3[s3 >>> 24] ^ w[g];
                    t1 = Te0[s1 & 0xff] ^ Te1[(s2 >> 8) & 0xff] ^ Te2[(s3 >> 16) & 0xff] ^ Te3[s0 >>> 24] ^ w[g + 1];
                    t2 = Te0[s2 & 0xff] ^ Te1[(s3 >> 8) & 0xff] ^ Te2[(s0 >> 16) & 0xff] ^ Te3[s1 >>> 24] ^ w[g + 2];
                    t3 = Te0[s3 & 0xff] ^ Te1[(s0 >> 8) & 0xff] ^ Te2[(s1 >> 16) & 0xff] ^ Te3[s2 >>> 24] ^ w[g + 3];
                    // g becomes 40, so the final round reads the last round key, w[40] to w[43].
                    g += 4;
                    // The final round uses only the substitution box with no column mixing; the
                    // state carries into the next block, so each block encrypts the previous one.
                    s0 = (Sbox[t0 & 0xff] & 0xff) ^ ((Sbox[(t1 >> 8) & 0xff] & 0xff) << 8) ^ ((Sbox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (Sbox[t3 >>> 24] << 24) ^ w[g];
                    s1 = (Sbox[t1 & 0xff] & 0xff) ^ ((Sbox[(t2 >> 8) & 0xff] & 0xff) << 8) ^ ((Sbox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (Sbox[t0 >>> 24] << 24) ^ w[g + 1];
                    s2 = (Sbox[t2 & 0xff] & 0xff) ^ ((Sbox[(t3 >> 8) & 0xff] & 0xff) << 8) ^ ((Sbox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (Sbox[t1 >>> 24] << 24) ^ w[g + 2];
                    s3 = (Sbox[t3 & 0xff] & 0xff) ^ ((Sbox[(t0 >> 8) & 0xff] & 0xff) << 8) ^ ((Sbox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (Sbox[t2 >>> 24] << 24) ^ w[g + 3];
                }

                try {
                    // Each block gives 128 bits, which is 16 bits for each of eight characters;
                    // even positions take the high half of a state word and odd positions the low
                    // half, and the char cast keeps 16 bits; for example, index 10 takes the high
                    // half of s1 from the second block.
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
                    }
                } catch (Exception charError) {
                    // the character is left unchanged
                }
                ++index;
            }
        } catch (Exception decryptError) {
            // the characters processed so far are returned
        }

        // The result has the input's length; since XOR undoes itself, the same call both encodes
        // and decodes for a given caller.
        return new String(chars);
    }
}
