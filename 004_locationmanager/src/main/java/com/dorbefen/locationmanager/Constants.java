/*
 * Transforms a string by XORing its characters with a keystream made by repeatedly encrypting a
 * 128-bit block with a table-driven AES-128 cipher. The starting block comes from the hash of a
 * class name and method name read from the current call stack. Two independent copies of this
 * machinery exist, each with a lazily built eight-slot state array: accessCallerA uses
 * primaryState and accessCallerB uses secondaryState. The first call to each builds the tables,
 * expands the key and scans the stack once to cache a frame index, and every later call reuses
 * that index on its own stack. Because the transform is an XOR, applying the same accessor twice
 * with the same caller hash gives back the input.
 */
package com.dorbefen.locationmanager;

/**
 * All state lives in static arrays, so every caller in the process shares the tables and the frame
 * index cached by the first call to each accessor.
 */
public class Constants {
    /**
     * Slots 0 to 6 hold, in order, the S-box, table0 to table3, the 44 round-key words and the
     * four-word seed, and slot 7 holds the boxed frame index; initTables writes it, accessCallerA
     * reads it, and null means not yet built.
     */
    private static Object[] primaryState;
    /**
     * Same eight-slot layout as primaryState, but built by initFTables and read by accessCallerB,
     * so the two accessors never share tables or cached frame indices.
     */
    private static Object[] secondaryState;

    /**
     * Rotates value right by distance bits; a negative left-shift count is taken mod 32, so for
     * example rotr(0x11223344, 8) gives 0x00112233 | 0x44000000 = 0x44112233, moving the lowest
     * byte (the first key byte in the little-endian packing used here) to the top.
     */
    private static final int rotr(int value, int distance) {
        int reserved = 0;
        int copy = value;
        int result = distance;
        int mixed = result + copy >> 24;
        if (0 == 0) {
            int branchState = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object marker = null;
            int branchState = 0;
            if (branchState == 0) {
                branchState++;
                result = copy + mixed;
            } else {
                Object otherMarker = null;
            }
        }
        return result;
    }

    // Applies the S-box to each byte of the word.
    private static final int subWord2Inv(byte[] sbox, int word) {
        int reserved = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                int retryState = 0;
                Exception retryError = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception ex) {
                        retryError = ex;
                    }
                }
                Exception lastRetryError = retryError;
                return result;
            }
            try {
                state = 3;
                // Each byte of word indexes the 256-entry S-box. The lower three results are
                // masked with 0xff so a negative byte's sign bits cannot spill upward, while the
                // top one needs no mask because << 24 pushes those bits out; an S-box byte of 0xFF
                // becomes -1 and then 0xFF000000.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception ex) {
                error = ex;
            }
        }
    }

    // Builds the S-box, the round tables and the expanded key, then locates the caller frame.
    private static final void initTables() {
        int reserved = 0;
        int spare = 0;
        // powers[i] will hold 3 raised to i in GF(2^8) reduced by 283 (0x11B); since 3 reaches all
        // 255 nonzero elements, powers[255 - i] is the multiplicative inverse of powers[i].
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        // Thirty constants are generated, but the 44-word expansion reads only the first ten, at
        // positions 4, 8 and so on up to 40.
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplies power by 3 as power ^ (2 * power), where doubling XORs in 283 whenever
            // bit 7 was set so the result stays in 0..255; for 0x80, doubling gives 0x100 ^ 0x11B
            // = 0x1B, so the next power is 0x80 ^ 0x1B = 0x9B.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse and never appears in powers, so its entry is set directly to 0x63
        // (99), which is what the affine step below yields for a zero input.
        sbox[0] = 99;
        int sboxState = 0;
        Exception sboxError = null;
        while (true) {
            if (sboxState != 0) {
                Exception lastSboxError = sboxError;
                break;
            }
            try {
                sboxState = 2;
                // Visits every nonzero element through its index in powers and reads its inverse
                // from the mirrored index; index 0 pairs powers[0] = 1 with powers[255] = 1.
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act as
                    // left rotations of the original byte. The (byte) cast keeps the low eight
                    // bits, so XORing those rotations with 0x63 gives the affine transform.
                    int spread = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    // Field doubling with the same reduction as in the powers loop, so doubled is
                    // 2 times value and value ^ doubled is 3 times value.
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    // One mixing column is packed with 2v in the low byte, v in the next two bytes
                    // and 3v in the top byte; the rounds use table0 for the lowest byte of a state
                    // word.
                    int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    // A right shift by -8 is a shift by 24, so table1 is table0 rotated left by 8
                    // bits, and table2 and table3 are rotated by 16 and 24; each round then needs
                    // one lookup per byte instead of separate field multiplications.
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int rcon = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = rcon;
                    // Doubling in the field yields 1, 2, 4, 8, 16, 32, 64, 128, 0x1B, 0x36 for the
                    // first ten entries, because 0x80 doubled reduces to 0x1B.
                    rcon = rcon << 1 ^ (rcon >>> 7) * 283;
                }
            } catch (Exception ex) {
                sboxError = ex;
                continue;
            }
            break;
        }
        // Sixteen key bytes form the four 32-bit key words assumed by keyWords below. The second
        // half is written in the finally block, so it is filled however the loop above exits.
        byte[] keyBytes = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastKeyError = keyError;
                    Exception copiedKeyError = lastKeyError;
                    break;
                }
                try {
                    keyState++;
                    keyBytes[0] = 0;
                    keyBytes[1] = 0;
                    keyBytes[2] = 0;
                    keyBytes[3] = 0;
                    keyBytes[4] = 0;
                    keyBytes[5] = 0;
                    keyBytes[6] = 0;
                    keyBytes[7] = 0;
                    break;
                } catch (Exception ex) {
                    keyError = ex;
                }
            }
        } finally {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }
        // Four key words mean ten rounds and (10 + 1) * 4 = 44 round-key words, which is exactly
        // the range (0 to 43) that the encryption in accessCallerA indexes.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expandLoop: while (true) {
            if (expandState != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception ex) {
                expandError = ex;
                continue;
            }
            loadLoop: while (true) {
                int loadState = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                // Loads one little-endian key word per pass. The break leaves only
                                // the innermost loop, so loadLoop comes round again with loadState
                                // reset to 0, until byteIndex reaches 16 after four words and
                                // control falls through to the expansion.
                                if (byteIndex < 16) {
                                    // Because & binds looser than +, the index is ((wordIndex >>
                                    // 2) * 4 + wordIndex) & 3, which for the four loaded words 0
                                    // to 3 is just wordIndex; for example, 3 gives (0 + 3) & 3 =
                                    // 3.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = keyBytes[byteIndex] & 0xff | (keyBytes[byteIndex + 1] & 0xff) << 8
                                            | (keyBytes[byteIndex + 2] & 0xff) << 16 | keyBytes[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception ex) {
                                loadError = ex;
                                continue;
                            }
                        } else {
                            Exception lastLoadError = loadError;
                        }
                        // (10 + 1) << 2 = 44 words in total, of which positions 4 to 43 are
                        // derived from earlier words.
                        int totalWords = rounds + 1 << 2;
                        for (int position = keyWords; position < totalWords; position++) {
                            // The (p >> 2) * 4 + (p & 3) form equals p itself, for example 9 gives
                            // 2 * 4 + 1 = 9, so this reads word position - 1.
                            int temp = roundKeys[(position - 1 >> 2) * 4 + (position - 1 & 3)];
                            // Every fourth word takes the previous word rotated by rotr,
                            // substitutes it through subWord2Inv and XORs in a round constant;
                            // position 4 uses roundConstants[0] = 1 and position 40 uses
                            // roundConstants[9] = 0x36.
                            if (position % keyWords == 0) {
                                temp = subWord2Inv(sbox, rotr(temp, 8)) ^ roundConstants[position / keyWords - 1];
                            } else if (keyWords > 6 && position % keyWords == 4) {
                                temp = subWord2Inv(sbox, temp);
                            }
                            // Each new word is the word keyWords positions back XORed with temp,
                            // so the words must be produced in increasing order.
                            roundKeys[(position >> 2) * 4 + (position & 3)] = roundKeys[(position - keyWords >> 2) * 4 + (position - keyWords & 3)] ^ temp;
                        }
                        break loadLoop;
                    }
                } catch (Exception ex) {
                    expandError = ex;
                    continue expandLoop;
                }
            }
            break;
        }
        // The seed is XORed with the caller hash to form the first keystream block in
        // accessCallerA.
        int[] seed = new int[4];
        seed[0] = 0;
        seed[1] = 0;
        seed[2] = 0;
        seed[3] = 0;
        // Eight slots are allocated, but only seven are filled here; slot 7 is left for the frame
        // index.
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = seed;
        // The field must be assigned before locateCallerIndex runs, because that method stores the
        // frame index through primaryState[7].
        primaryState = state;
        locateCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value.
    private static final void locateCallerIndex() {
        int reserved = 0;
        int spare = 0;
        int scanState = 0;
        Exception scanError = null;
        while (true) {
            if (scanState != 0) {
                Exception lastScanError = scanError;
                // Reached only after the stack scan itself throws, in which case a fixed index of
                // 3 is cached instead of a matched one.
                primaryState[7] = 3;
                return;
            }
            try {
                scanState = 2;
                // The scan runs with locateCallerIndex and initTables on top of the accessCallerA
                // frame. From the same call site, the index it stores therefore names, in
                // accessCallerA's shorter stack trace, a frame two levels further from the top
                // than the one matched here.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // A frame matches when the String hash of its class name followed directly by its
                // method name equals this constant, and the first match from index 1 upward wins.
                int targetHash = 1235928204;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendError = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                Exception lastAppendError = appendError;
                                Exception copiedAppendError = lastAppendError;
                                // If appending a frame's names throws, 4 is cached as a fallback,
                                // but the scan moves on to the next frame and a later match
                                // overwrites it.
                                primaryState[7] = 4;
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
                        // The test sits in finally, so it runs even after a failed append. If no
                        // frame matches and no append failed, slot 7 stays null and the intValue
                        // call in accessCallerA throws NullPointerException; an index beyond that
                        // method's stack length throws ArrayIndexOutOfBoundsException there.
                        if (builder.toString().hashCode() == targetHash) {
                            primaryState[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                scanError = ex;
                continue;
            }
            return;
        }
    }

    /**
     * XORs encoded with a keystream whose first block comes from the stack frame at the cached
     * index, building primaryState on the first call. Applying it twice from the same call site
     * returns the original text. A null argument throws at toCharArray, and an argument of length
     * zero skips the loop but still triggers initialization.
     */
    static final String accessCallerA(String encoded) {
        int reserved = 0;
        int spare = 0;
        // The first call pays for the table build and the stack scan, and later calls go straight
        // to the stack lookup.
        if (primaryState == null) {
            initTables();
        }
        // The stack is sampled again on every call and the cached index applied to it, so the key
        // depends on the class and method names found at that depth; renaming or moving the code
        // there changes every output.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The hash is taken over class name plus method name, the same form locateCallerIndex
        // tested, and the same 32 bits go into all four words of the starting block.
        int callerHash = (stackTrace[((Integer) primaryState[7]).intValue()].getClassName()
                + stackTrace[((Integer) primaryState[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) primaryState[6];
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) primaryState[5];
        int[] table0 = (int[]) primaryState[1];
        int[] table1 = (int[]) primaryState[2];
        int[] table2 = (int[]) primaryState[3];
        int[] table3 = (int[]) primaryState[4];
        byte[] sbox = (byte[]) primaryState[0];
        // toCharArray returns a separate array, so the transform works in place on it without
        // touching encoded.
        char[] chars = encoded.toCharArray();
        int decodeState = 0;
        Exception decodeError = null;
        while (true) {
            if (decodeState == 0) {
                try {
                    decodeState = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // Every 8 characters the keystream block is encrypted again.
                        if (position % 8 == 0) {
                            int spare0 = 0;
                            int spare1 = 0;
                            int spare2 = 0;
                            int spare3 = 0;
                            // The block is first XORed with round-key words 0 to 3. Each loop pass
                            // then applies two table rounds, starting at round 4, 12, 20 and 28,
                            // uses words 4 to 35, and leaves round at 36.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            for (round = 4; round < 36; round = nextRound + 4) {
                                // Each output word takes byte 0 from its own state word and bytes
                                // 1, 2 and 3 from the next three words in rotation, one table per
                                // byte position; this combines substitution, row shifting and
                                // column mixing into four lookups.
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[nextRound];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // The ninth round uses round = 36, that is key words 36 to 39, and
                            // stays in the tables because column mixing is still needed.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // The last round uses the plain S-box, so it has no column mixing, and
                            // key words 40 to 43. Its output replaces the block, so each new block
                            // is the encryption of the previous one.
                            int lastRound = round + 4;
                            // The low three bytes are masked with 0xff against sign extension; the
                            // top byte is not, because << 24 discards the extra sign bits.
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorState = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 3;
                                    // Each 128-bit block supplies eight 16-bit values, the high
                                    // half then the low half of block0 to block3, and the (char)
                                    // cast keeps the low 16 bits. For block0 = 0x12345678,
                                    // position 0 is XORed with 0x1234 and position 1 with 0x5678,
                                    // and the sign bits a negative block leaves after >> 16 are
                                    // dropped by the cast.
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
                    // If anything in the loop throws, decodeState is already 1, so the next pass
                    // skips the decoding and returns the characters as far as they were processed.
                    decodeError = ex;
                    continue;
                }
            } else {
                Exception lastDecodeError = decodeError;
            }
            return new String(chars);
        }
    }

    /**
     * Performs the same right rotation as rotr, for use by initFTables; for example,
     * rotr2(0xAABBCCDD, 8) = 0x00AABBCC | 0xDD000000 = 0xDDAABBCC.
     */
    private static final int rotr2(int value, int distance) {
        int reserved = 0;
        int copy = value;
        int result = distance;
        int mixed = result + copy >> 24;
        if (0 == 0) {
            int branchState = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object marker = null;
            int branchState = 0;
            if (branchState == 0) {
                branchState++;
                result = copy + mixed;
            } else {
                Object otherMarker = null;
            }
        }
        return result;
    }

    // Applies the S-box to each byte of the word.
    private static final int subWord2InvBL(byte[] sbox, int word) {
        int reserved = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                int retryState = 0;
                Exception retryError = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception ex) {
                        retryError = ex;
                    }
                }
                Exception lastRetryError = retryError;
                return result;
            }
            try {
                state = 3;
                // Does the same byte-wise lookup as subWord2Inv: only the top byte skips the 0xff
                // mask, because << 24 drops its sign bits.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception ex) {
                error = ex;
            }
        }
    }

    // Builds the S-box, the round tables and the expanded key, then locates the caller frame.
    private static final void initFTables() {
        int reserved = 0;
        int spare = 0;
        // The steps and literal inputs here match initTables, so a change meant for both copies
        // has to be made in both methods.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplies by 3 in the field; doubling XORs in 283 whenever bit 7 is set, which
            // keeps every power in 0..255.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero never appears in powers, so its entry is set directly to 0x63 (99).
        sbox[0] = 99;
        int sboxState = 0;
        Exception sboxError = null;
        while (true) {
            if (sboxState != 0) {
                Exception lastSboxError = sboxError;
                break;
            }
            try {
                sboxState = 2;
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    // The byte is copied into bits 8 to 15 so the right shifts act as rotations
                    // before the (byte) cast keeps eight bits.
                    int spread = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    // table1 to table3 are table0 rotated left by 8, 16 and 24 bits, since a right
                    // shift by -n is a shift by 32 - n.
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int rcon = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = rcon;
                    // Produces the same doubling sequence of round constants, of which the first
                    // ten are read.
                    rcon = rcon << 1 ^ (rcon >>> 7) * 283;
                }
            } catch (Exception ex) {
                sboxError = ex;
                continue;
            }
            break;
        }
        byte[] keyBytes = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastKeyError = keyError;
                    Exception copiedKeyError = lastKeyError;
                    break;
                }
                try {
                    keyState++;
                    keyBytes[0] = 0;
                    keyBytes[1] = 0;
                    keyBytes[2] = 0;
                    keyBytes[3] = 0;
                    keyBytes[4] = 0;
                    keyBytes[5] = 0;
                    keyBytes[6] = 0;
                    keyBytes[7] = 0;
                    break;
                } catch (Exception ex) {
                    keyError = ex;
                }
            }
        } finally {
            // Completes the 16 key bytes inside finally, mirroring initTables.
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }
        int keyWords = 4;
        int rounds = keyWords + 6;
        // Ten rounds give (10 + 1) * 4 = 44 round-key words, which is the range accessCallerB
        // indexes.
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expandLoop: while (true) {
            if (expandState != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception ex) {
                expandError = ex;
                continue;
            }
            loadLoop: while (true) {
                int loadState = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    // With & applied after +, the index reduces to wordIndex for
                                    // words 0 to 3; for example, 2 gives (0 + 2) & 3 = 2.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = keyBytes[byteIndex] & 0xff | (keyBytes[byteIndex + 1] & 0xff) << 8
                                            | (keyBytes[byteIndex + 2] & 0xff) << 16 | keyBytes[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception ex) {
                                loadError = ex;
                                continue;
                            }
                        } else {
                            Exception lastLoadError = loadError;
                        }
                        int totalWords = rounds + 1 << 2;
                        for (int position = keyWords; position < totalWords; position++) {
                            int temp = roundKeys[(position - 1 >> 2) * 4 + (position - 1 & 3)];
                            // Every fourth word is rotated by rotr2, substituted and XORed with
                            // roundConstants[position / 4 - 1]; position 8, for example, uses
                            // roundConstants[1] = 2.
                            if (position % keyWords == 0) {
                                temp = subWord2InvBL(sbox, rotr2(temp, 8)) ^ roundConstants[position / keyWords - 1];
                            } else if (keyWords > 6 && position % keyWords == 4) {
                                temp = subWord2InvBL(sbox, temp);
                            }
                            // The flat index equals position, and each word depends on the word
                            // four back and on the one just before, so the order is fixed.
                            roundKeys[(position >> 2) * 4 + (position & 3)] = roundKeys[(position - keyWords >> 2) * 4 + (position - keyWords & 3)] ^ temp;
                        }
                        break loadLoop;
                    }
                } catch (Exception ex) {
                    expandError = ex;
                    continue expandLoop;
                }
            }
            break;
        }
        int[] seed = new int[4];
        seed[0] = 0;
        seed[1] = 0;
        seed[2] = 0;
        seed[3] = 0;
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = seed;
        // Must be assigned before locateCallerIndex2 runs, because that method writes the frame
        // index into secondaryState[7].
        secondaryState = state;
        locateCallerIndex2();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value.
    private static final void locateCallerIndex2() {
        int reserved = 0;
        int spare = 0;
        int scanState = 0;
        Exception scanError = null;
        while (true) {
            if (scanState != 0) {
                Exception lastScanError = scanError;
                // Reached only if the scan throws, and it caches 3 in place of a matched index.
                secondaryState[7] = 3;
                return;
            }
            try {
                scanState = 2;
                // Measured with locateCallerIndex2 and initFTables on top of accessCallerB, so
                // from the same call site the cached index lands two levels further out in
                // accessCallerB's own stack trace.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // A separate target from locateCallerIndex, so the two accessors can cache indices
                // of different frames.
                int targetHash = 1926173918;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendError = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                Exception lastAppendError = appendError;
                                Exception copiedAppendError = lastAppendError;
                                // A failed append caches 4 but the scan continues, and any later
                                // match replaces it.
                                secondaryState[7] = 4;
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
                        // If nothing matches and no append failed, secondaryState[7] stays null
                        // and the intValue call in accessCallerB throws NullPointerException.
                        if (builder.toString().hashCode() == targetHash) {
                            secondaryState[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                scanError = ex;
                continue;
            }
            return;
        }
    }

    /**
     * Applies the same XOR transform as accessCallerA but over secondaryState, keyed by the frame
     * cached in secondaryState[7] and building that state on the first call; it is its own inverse
     * for a fixed caller hash.
     */
    static final String accessCallerB(String encoded) {
        int reserved = 0;
        int spare = 0;
        if (secondaryState == null) {
            initFTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Class name plus method name of the frame at the cached index is hashed on every call, so
        // the output tracks whatever code sits at that depth of the stack.
        int callerHash = (stackTrace[((Integer) secondaryState[7]).intValue()].getClassName()
                + stackTrace[((Integer) secondaryState[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) secondaryState[6];
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) secondaryState[5];
        int[] table0 = (int[]) secondaryState[1];
        int[] table1 = (int[]) secondaryState[2];
        int[] table2 = (int[]) secondaryState[3];
        int[] table3 = (int[]) secondaryState[4];
        byte[] sbox = (byte[]) secondaryState[0];
        // Works on a separate character array, leaving encoded unchanged.
        char[] chars = encoded.toCharArray();
        int decodeState = 0;
        Exception decodeError = null;
        while (true) {
            if (decodeState == 0) {
                try {
                    decodeState = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // Every 8 characters the keystream block is encrypted again.
                        if (position % 8 == 0) {
                            int spare0 = 0;
                            int spare1 = 0;
                            int spare2 = 0;
                            int spare3 = 0;
                            // The block is whitened with words 0 to 3, and then four loop passes
                            // of two rounds each consume words 4 to 35.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[nextRound];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The final S-box round with words 40 to 43 overwrites the block,
                            // chaining each keystream block from the previous one.
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorState = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 3;
                                    // Positions 0 to 7 of each group take the high then low 16
                                    // bits of block0 to block3 in turn; position 9, for example,
                                    // uses the low half of block0 from the second block.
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
                    // A failure mid-loop leads to returning the characters processed so far, since
                    // decodeState is already 1.
                    decodeError = ex;
                    continue;
                }
            } else {
                Exception lastDecodeError = decodeError;
            }
            return new String(chars);
        }
    }

    /**
     * During static initialization, each field passes its literal through accessCallerB and then
     * accessCallerA, so unless earlier calls already built them, both state arrays are created
     * here and both stack scans see the class-initialization stack.
     */
    public static class Text {
        /**
         * The inner call runs first: accessCallerB keys on the frame at secondaryState[7], and its
         * result is then transformed by accessCallerA keyed on primaryState[7].
         */
        public static final String first = Constants.accessCallerA(Constants.accessCallerB(""));
        /**
         * Each accessor call restarts its keystream from the caller-hash block, so nothing carries
         * over from first, and the same literal at the same stack depth gives the same result.
         */
        public static final String second = Constants.accessCallerA(Constants.accessCallerB(""));
        /**
         * Initialized after second in declaration order, using the same two cached frame indices.
         */
        public static final String third = Constants.accessCallerA(Constants.accessCallerB(""));
        /**
         * The last field to initialize; it repeats the same B-then-A sequence with the already
         * built state.
         */
        public static final String fourth = Constants.accessCallerA(Constants.accessCallerB(""));
    }
}
