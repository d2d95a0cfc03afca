/*
 * Turns each input string into output by XOR with a keystream of 16 bits per char. On the first
 * decrypt call it builds the AES-128 lookup tables and round keys, then caches them in the static
 * keys array with a seed block and a stack frame index. The keystream starts from the String hash
 * of the class name plus method name of the stack frame at that index, XORed with the seed. Each
 * eight chars use one AES block encryption, and its output feeds the next one. Because the key
 * depends on the caller's frame, the same input gives different output at different call sites.
 */
package com.dorbefen.locationmanager.http;

/**
 * Decrypts obfuscated string constants with an AES keystream seeded by the hash of a stack frame.
 */
public class HttpStringCipher {
    // [0] S-box, [1..4] round tables, [5] round keys, [6] seed, [7] index of the stack frame used as key
    private static Object[] keys;

    /**
     * Rotates a 32-bit word right. In Java a shift by -distance uses only its low five bits, so it
     * acts as a shift by 32 - distance. Example: rotating 0x11223344 right by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int unusedZero = 0;
        int original = value;
        int result = distance;
        int highBits = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object placeholderObject = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + highBits;
            } else {
                Object otherObject = null;
            }
        }
        return result;
    }

    /**
     * Substitutes each of the four bytes of a word through the S-box. Byte 0 sits in the low bits,
     * matching the little-endian words used by the key schedule.
     */
    private static final int subWord(byte[] sbox, int word) {
        int unusedZero = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception caught = null;
        while (true) {
            if (state != 0) {
                Exception previous = caught;
                int attempt = 0;
                Exception fallbackError = null;
                while (attempt == 0) {
                    try {
                        attempt = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception fallbackException) {
                        fallbackError = fallbackException;
                    }
                }
                Exception lastError = fallbackError;
                return result;
            }
            try {
                state = 3;
                // The top byte needs no 0xff mask because shifting by 24 drops every sign-extended
                // bit of the byte.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception ex) {
                caught = ex;
            }
        }
    }

    /**
     * Builds everything decrypt needs: the S-box, four combined round tables, the round constants,
     * the expanded round keys and the seed. It publishes them in keys and then runs findKeyFrame.
     */
    private static final void initTables() {
        int unusedCount = 0;
        int unusedIndex = 0;
        int[] expTable = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        long unusedLimit = Long.MAX_VALUE;
        int generator = 1;
        // Fills expTable with successive powers of 3 in GF(2^8). Each step XORs g with 2g and
        // reduces by the AES polynomial 283 when the top bit is set. This gives 1, 3, 5, 15 and so
        // on, and keeps every value below 256.
        for (int index = 0; index < 256; index++) {
            expTable[index] = generator;
            generator ^= generator << 1 ^ (generator >>> 7) * 283;
        }
        // Zero has no inverse and is never a power of 3, so its S-box entry 99 (0x63, the affine
        // constant) is set directly.
        sbox[0] = 99;
        int tableState = 0;
        Exception tableError = null;
        while (true) {
            if (tableState != 0) {
                Exception lastTableError = tableError;
                break;
            }
            try {
                tableState = 2;
                // expTable[255 - i] is the field inverse of expTable[i]. Doubling that inverse
                // into 16 bits and XORing shifts by 4 to 7 rotates the byte by 1 to 4 places,
                // which is the AES affine step. Example: i = 0 gives inverse 1 and S-box[1] =
                // 0x7C.
                for (int index = 0; index < 255; index++) {
                    int inverse = expTable[255 - index];
                    int spread = inverse | inverse << 8;
                    sbox[expTable[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                // Each entry packs the MixColumns column (2s, s, s, 3s) with byte 0 in the low
                // bits. t1 to t3 are the same column rotated left by 8, 16 and 24 bits, so a round
                // becomes four lookups and XORs per word.
                for (int index = 0; index < 256; index++) {
                    int substituted = sbox[index] & 0xff;
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    t0[index] = column;
                    t1[index] = column << 8 | column >>> -8;
                    t2[index] = column << 16 | column >>> -16;
                    t3[index] = column << 24 | column >>> -24;
                }
                // Round constants are successive doublings in GF(2^8): 1, 2, 4 up to 0x80, then
                // 0x80 shifted gives 0x100, which XOR 283 reduces to 0x1B. They stay in the low
                // byte to match little-endian words.
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    rcon[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception ex) {
                tableError = ex;
                continue;
            }
            break;
        }
        // AES key bytes (placeholder values)
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception firstKeyError = keyError;
                    Exception lastKeyError = firstKeyError;
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception ex) {
                    keyError = ex;
                }
            }
        } finally {
            // The second half of the key is written in finally, so bytes 8 to 15 are filled
            // whichever way the first half exits.
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // A 16-byte key is four words, which gives 10 rounds and (10 + 1) * 4 = 44 round-key
        // words, the exact count decrypt reads (indices 0 to 43).
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expansion: while (true) {
            if (expandState != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int word;
            int offset;
            try {
                expandState += 3;
                word = 0;
                offset = 0;
            } catch (Exception ex) {
                expandError = ex;
                continue;
            }
            copy: while (true) {
                int copyState = 0;
                Exception copyError = null;
                try {
                    while (true) {
                        if (copyState == 0) {
                            try {
                                copyState += 3;
                                // copy the next key word
                                if (offset < 16) {
                                    // Key bytes form little-endian words, so bytes 01 02 03 04
                                    // give 0x04030201. For the four key words copied here (word 0
                                    // to 3), the index works out to word itself.
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception ex) {
                                copyError = ex;
                                continue;
                            }
                        } else {
                            Exception lastCopyError = copyError;
                        }
                        // expand the remaining round key words
                        int totalWords = rounds + 1 << 2;
                        // totalWords is (rounds + 1) << 2 = 44 by precedence. Each new word XORs
                        // the word four places back with the previous word, and the index form (p
                        // >> 2) * 4 + (p & 3) is simply p.
                        for (int position = keyWords; position < totalWords; position++) {
                            int temp = roundKeys[(position - 1 >> 2) * 4 + (position - 1 & 3)];
                            if (position % keyWords == 0) {
                                // Every fourth word gets RotWord, which is a right rotation by 8
                                // for little-endian words, then SubWord and the next round
                                // constant. Position 4 uses rcon[0] = 1, and position 40 uses
                                // rcon[9] = 0x36.
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[position / keyWords - 1];
                            } else if (keyWords > 6 && position % keyWords == 4) {
                                // This branch applies only to keys longer than six words, so it
                                // never runs for the four-word key here.
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(position >> 2) * 4 + (position & 3)] = roundKeys[(position - keyWords >> 2) * 4 + (position - keyWords & 3)] ^ temp;
                        }
                        break copy;
                    }
                } catch (Exception ex) {
                    expandError = ex;
                    continue expansion;
                }
            }
            break;
        }
        // seed block (placeholder values)
        int[] seed = new int[4];
        seed[0] = 0;
        seed[1] = 0;
        seed[2] = 0;
        seed[3] = 0;
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = t0;
        built[2] = t1;
        built[3] = t2;
        built[4] = t3;
        built[5] = roundKeys;
        built[6] = seed;
        // The array must be published before findKeyFrame runs, because that method writes its
        // result into keys[7]. Index 3 is stored first so it stays in place when no frame matches.
        HttpStringCipher.keys = built;
        HttpStringCipher.keys[7] = 3;
        findKeyFrame();
    }

    // Stores in keys[7] the index of the stack frame whose class and method name match the expected hash.
    private static final void findKeyFrame() {
        // Walks the current stack from frame 1, skipping frame 0, and compares the String hash of
        // each frame's class name plus method name with a fixed value.
        int unusedCount = 0;
        int unusedIndex = 0;
        int searchState = 0;
        Exception searchError = null;
        while (true) {
            if (searchState != 0) {
                Exception lastSearchError = searchError;
                // If the search itself throws, the frame index falls back to 3.
                HttpStringCipher.keys[7] = 3;
                return;
            }
            try {
                searchState = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int targetHash = 1178027116;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendError = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                Exception firstAppendError = appendError;
                                Exception lastAppendError = firstAppendError;
                                HttpStringCipher.keys[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[frame].getClassName())
                                        .append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception ex) {
                                appendError = ex;
                            }
                        }
                    } finally {
                        // The test sits in finally, so it runs for each frame even if building the
                        // name threw. The first matching frame wins and ends the search.
                        if (builder.toString().hashCode() == targetHash) {
                            HttpStringCipher.keys[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                searchError = ex;
                continue;
            }
            return;
        }
    }

    /**
     * Decrypts s with a keystream that depends on the calling stack. Because XOR undoes itself,
     * running the output back through from the same call site restores the input.
     */
    static final String decrypt(String s) {
        int unusedCount = 0;
        int unusedIndex = 0;
        // The tables are built lazily on the first call, and every later call reuses the cached
        // tables, keys, seed and frame index.
        if (HttpStringCipher.keys == null) {
            HttpStringCipher.initTables();
        }
        // The stack is read on each call, so the frame at the cached index, and so the key,
        // depends on who called. keys[7] holds a boxed Integer, which is why it is cast.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hash = (stackTrace[((Integer) HttpStringCipher.keys[7]).intValue()].getClassName()
                + stackTrace[((Integer) HttpStringCipher.keys[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) HttpStringCipher.keys[6];
        // The starting block is the frame hash XORed with each seed word. It is encrypted before
        // the first char is used.
        int block0 = hash ^ seed[0];
        int block1 = hash ^ seed[1];
        int block2 = hash ^ seed[2];
        int block3 = hash ^ seed[3];
        int[] roundKeys = (int[]) HttpStringCipher.keys[5];
        int[] t0 = (int[]) HttpStringCipher.keys[1];
        int[] t1 = (int[]) HttpStringCipher.keys[2];
        int[] t2 = (int[]) HttpStringCipher.keys[3];
        int[] t3 = (int[]) HttpStringCipher.keys[4];
        byte[] sbox = (byte[]) HttpStringCipher.keys[0];
        // toCharArray returns a new array, so s itself is left unchanged and the result has the
        // same length.
        char[] chars = s.toCharArray();
        int decodeState = 0;
        Exception decodeError = null;
        while (true) {
            if (decodeState == 0) {
                try {
                    decodeState = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // every 8 chars, encrypt the current block to produce new keystream
                        if (position % 8 == 0) {
                            int spare0 = 0;
                            int spare1 = 0;
                            int spare2 = 0;
                            int spare3 = 0;
                            // Initial AddRoundKey with round-key words 0 to 3.
                            int state0 = block0 ^ roundKeys[0];
                            int state1 = block1 ^ roundKeys[1];
                            int state2 = block2 ^ roundKeys[2];
                            int state3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass runs two full rounds using the keys at round and round +
                            // 4, for round = 4, 12, 20 and 28, which is rounds 1 to 8. The loop
                            // leaves round at 36. Top bytes are indexed with >>> 24, because >>
                            // would give a negative index.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int mixed0 = t0[state0 & 0xff] ^ t1[state1 >> 8 & 0xff] ^ t2[state2 >> 16 & 0xff]
                                        ^ t3[state3 >>> 24] ^ roundKeys[round];
                                int mixed1 = t0[state1 & 0xff] ^ t1[state2 >> 8 & 0xff] ^ t2[state3 >> 16 & 0xff]
                                        ^ t3[state0 >>> 24] ^ roundKeys[round + 1];
                                int mixed2 = t0[state2 & 0xff] ^ t1[state3 >> 8 & 0xff] ^ t2[state0 >> 16 & 0xff]
                                        ^ t3[state1 >>> 24] ^ roundKeys[round + 2];
                                int mixed3 = t0[state3 & 0xff] ^ t1[state0 >> 8 & 0xff] ^ t2[state1 >> 16 & 0xff]
                                        ^ t3[state2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                state0 = t0[mixed0 & 0xff] ^ t1[mixed1 >> 8 & 0xff] ^ t2[mixed2 >> 16 & 0xff] ^ t3[mixed3 >>> 24]
                                        ^ roundKeys[nextRound];
                                state1 = t0[mixed1 & 0xff] ^ t1[mixed2 >> 8 & 0xff] ^ t2[mixed3 >> 16 & 0xff] ^ t3[mixed0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                state2 = t0[mixed2 & 0xff] ^ t1[mixed3 >> 8 & 0xff] ^ t2[mixed0 >> 16 & 0xff] ^ t3[mixed1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                state3 = t0[mixed3 & 0xff] ^ t1[mixed0 >> 8 & 0xff] ^ t2[mixed1 >> 16 & 0xff] ^ t3[mixed2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // Ninth round, with round-key words 36 to 39.
                            int mixed0 = t0[state0 & 0xff] ^ t1[state1 >> 8 & 0xff] ^ t2[state2 >> 16 & 0xff] ^ t3[state3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed1 = t0[state1 & 0xff] ^ t1[state2 >> 8 & 0xff] ^ t2[state3 >> 16 & 0xff] ^ t3[state0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int mixed2 = t0[state2 & 0xff] ^ t1[state3 >> 8 & 0xff] ^ t2[state0 >> 16 & 0xff] ^ t3[state1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int mixed3 = t0[state3 & 0xff] ^ t1[state0 >> 8 & 0xff] ^ t2[state1 >> 16 & 0xff] ^ t3[state2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // Final round: plain S-box with no column mixing, using words 40 to
                            // 43. The result replaces the block, so each new keystream block is
                            // the encryption of the previous one, in output-feedback style.
                            block0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorState = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 3;
                                    // Each block word yields two chars: its high 16 bits for the
                                    // even slot and its low 16 bits for the odd one, because the
                                    // char cast keeps only the low 16 bits. Example: position 13
                                    // gives 13 % 8 = 5, the low half of block2.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (block0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (block1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (block2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (block3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception ex) {
                                    xorError = ex;
                                    continue;
                                }
                            } else {
                                Exception lastXorError = xorError;
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    decodeError = ex;
                    continue;
                }
            } else {
                Exception lastDecodeError = decodeError;
            }
            // Builds the result from the transformed chars, the same length as s.
            return new String(chars);
        }
    }
}
