/*
 * Decodes strings by XORing their chars with an AES-128 keystream. On the first call to toJson,
 * BceCD11505 builds the S-box, four encryption lookup tables and the round keys. It stores them
 * with a four-int seed in the shared title array and calls getError to record a stack depth in
 * title[7]. Each toJson call then hashes the class and method name of the stack frame at that
 * depth and XORs the hash into the seed to form the first 128-bit block. It encrypts block after
 * block to get 16 bits of keystream per char, and because the step is a plain XOR, the same frame
 * hash maps a string to its encoded form and back.
 */
package com.dorbefen.locationmanager.event;

/**
 * Decodes encoded strings with AES tables built on first use.
 */
public class StopTimeoutEvent {
    // [0] S-box, [1..4] round tables, [5] round keys, [6] counter seed, [7] stack depth of the keyed frame
    private static Object[] title;

    // Rotates value right by distance bits.
    private static final int getContext(int value, int distance) {
        int unused = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int counter = 3;
            // Java masks shift distances to five bits, so << -distance shifts left by 32 minus
            // distance and the two halves join into a right rotation; for value 0x12345678 and
            // distance 8 the result is 0x78123456.
            result = value >>> distance | value << -distance;
        } else {
            Object nothing = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    // Runs every byte of word through the S-box.
    private static final int getStatus(byte[] sBox, int word) {
        int unused = 0;
        int result = sBox[14] << 16;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception lastFailure = failure;
                int retryState = 0;
                Exception retryFailure = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return sBox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        retryFailure = e;
                    }
                }
                Exception lastRetryFailure = retryFailure;
                return result;
            }
            try {
                state = 3;
                // Each of the four bytes is replaced in its own position, lowest first. The top
                // byte needs no & 0xff because shifting by 24 drops the sign-extended bits.
                result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                        | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                failure = e;
            }
        }
    }

    // Builds the S-box and round tables, expands the key and stores everything in title.
    private static final void BceCD11505() {
        int unused = 0;
        int unused2 = 0;
        // powers will hold successive powers of a generator of GF(2^8); 283 is the reduction
        // polynomial, applied only when a doubled value overflows bit 7.
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Each step XORs power with its field double, which multiplies it by 3: 1, 3, 5, 15
            // and so on, coming back to 1 after 255 steps.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly; the loop below
        // fills the other 255 entries.
        sBox[0] = 99;
        int tableState = 0;
        Exception tableFailure = null;
        while (true) {
            if (tableState != 0) {
                Exception lastFailure = tableFailure;
                break;
            }
            try {
                tableState = 2;
                for (int index = 0; index < 255; index++) {
                    // powers[255 - index] is the field inverse of powers[index], because their
                    // exponents add up to 255 and the generator's 255th power is 1.
                    int inverse = powers[255 - index];
                    // Copying the byte into bits 8 to 15 lets right shifts of 4 to 7 act as left
                    // rotations by 4 to 1 once cast to a byte, which is the AES affine step. For
                    // input 1 the inverse is 1 and doubled is 0x0101. The shifts give 0x10, 0x08,
                    // 0x04 and 0x02, and XOR with 1 and 0x63 stores 0x7C.
                    int doubled = inverse | inverse << 8;
                    sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int substituted = sBox[index] & 0xff;
                    // doubled is the S-box value times 2 in the field; when the top bit is set,
                    // XOR with 283 clears bit 8, so the result stays within a byte.
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    // Packed little-endian, the column holds 2s, s, s and 3s from the low byte up:
                    // the first column of MixColumns applied to one substituted byte.
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    // The other tables are the same columns rotated left by 8, 16 and 24 bits (a
                    // negative unsigned shift means 32 minus it), so one lookup per state byte
                    // covers each row position.
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int constant = 1;
                // Round constants start at 1 and double in the field each step; the 4-word
                // expansion below reads only the first 10 of the 30.
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = constant;
                    constant = constant << 1 ^ (constant >>> 7) * 283;
                }
            } catch (Exception e) {
                tableFailure = e;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyFailure = null;
        // The first eight key bytes are set inside the loop and the last eight in the finally
        // block, so all 16 are assigned on every path out.
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastFailure = keyFailure;
                    Exception copy = lastFailure;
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
                } catch (Exception e) {
                    keyFailure = e;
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
        // Four 32-bit key words give 10 rounds and 44 round-key words: 4 per round plus 4 for the
        // initial key addition.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandFailure = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception lastFailure = expandFailure;
                break;
            }
            int word;
            int offset;
            try {
                expandState += 3;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                expandFailure = e;
                continue;
            }
            // Each pass through load copies one 4-byte word. loadState is recreated per pass, so
            // the loop runs five times: four loads while offset is below 16, then one pass that
            // falls through to the expansion and leaves with break load.
            load: while (true) {
                int loadState = 0;
                Exception loadFailure = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (offset < 16) {
                                    // Key bytes are packed little-endian, key[offset] in the low
                                    // byte. Because + binds tighter than &, the index is ((word >>
                                    // 2) * 4 + word) & 3, which equals word for the four words
                                    // loaded here.
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                loadFailure = e;
                                continue;
                            }
                        } else {
                            Exception lastFailure = loadFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Words 4 to 43 follow the AES-128 schedule: each is the word four places
                        // back XOR temp, where temp is the previous word, transformed at every
                        // fourth index.
                        for (int index = keyWords; index < total; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                // Rotating right by 8 moves the first byte to the end in this
                                // little-endian packing, matching RotWord. Then every byte goes
                                // through the S-box and the constant lands in the low byte. For
                                // index 4 the constant is roundConstants[0], which is 1; for index
                                // 40 it is roundConstants[9].
                                temp = getStatus(sBox, getContext(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = getStatus(sBox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    expandFailure = e;
                    continue expand;
                }
            }
            break;
        }
        // toJson XORs each of these four words with a frame hash to form the first block, so
        // frames with different names yield different keystreams.
        int[] counterSeed = new int[4];
        counterSeed[0] = -230872441;
        counterSeed[1] = -18173431;
        counterSeed[2] = -1869380171;
        counterSeed[3] = -733899976;
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = counterSeed;
        // title must be assigned before title[7] is written and before getError runs, because both
        // index into this array.
        title = tables;
        title[7] = 3;
        getError();
    }

    // Stores in title[7] the stack depth of the frame whose class and method name hash to the marker value.
    private static final void getError() {
        int unused = 0;
        int unused2 = 0;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception lastFailure = failure;
                title[7] = 3;
                return;
            }
            try {
                state = 2;
                // getStackTrace lists the current thread's frames from the innermost outward, so
                // depth counts through getError's own callers.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int markerHash = -289239028;
                // Frames are scanned from depth 1 and the first whose hash matches is stored. If
                // none match, title[7] keeps the depth set before the search.
                for (int depth = 1; depth < length; depth++) {
                    // A fresh builder per depth keeps the names of earlier frames out of each
                    // hash.
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendFailure = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                Exception lastAppendFailure = appendFailure;
                                Exception copy = lastAppendFailure;
                                // If reading the frame's names throws, title[7] is set to 4, and
                                // the finally block still hashes whatever the builder holds.
                                title[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendFailure = e;
                            }
                        }
                    } finally {
                        // The match is tested in finally, so it runs whether or not the append
                        // succeeded; returning here ends the scan at the first matching frame.
                        if (builder.toString().hashCode() == markerHash) {
                            title[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                failure = e;
                // An exception outside the per-frame handling leaves state nonzero, so the next
                // pass resets title[7] to 3 and returns.
                continue;
            }
            return;
        }
    }

    // Decodes the string with an AES keystream seeded from the hash of the calling frame.
    static final String toJson(String encoded) {
        int unused = 0;
        int unused2 = 0;
        // The tables are built on the first call; later calls reuse title as stored.
        if (title == null) {
            BceCD11505();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame is picked by the depth stored in title[7]. Equal class and method names give
        // the same hash and so the same keystream, while any change to that depth or to those
        // names changes every decoded char.
        int hashCode = (stackTrace[((Integer) title[7]).intValue()].getClassName()
                + stackTrace[((Integer) title[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) title[6];
        // One hash is XORed into all four seed words, giving the 128-bit input block for the first
        // encryption.
        int counter0 = hashCode ^ seed[0];
        int counter1 = hashCode ^ seed[1];
        int counter2 = hashCode ^ seed[2];
        int counter3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) title[5];
        int[] table0 = (int[]) title[1];
        int[] table1 = (int[]) title[2];
        int[] table2 = (int[]) title[3];
        int[] table3 = (int[]) title[4];
        byte[] sBox = (byte[]) title[0];
        // toCharArray returns a new array that is decoded in place. A null input fails here with a
        // NullPointerException, and a zero-length input skips the loop.
        char[] chars = encoded.toCharArray();
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // every 8 chars the counter block is encrypted again to refill the keystream
                        if (index % 8 == 0) {
                            int spare0 = 0;
                            int spare1 = 0;
                            int spare2 = 0;
                            int spare3 = 0;
                            // The initial key addition uses round-key words 0 to 3.
                            int state0 = counter0 ^ roundKeys[0];
                            int state1 = counter1 ^ roundKeys[1];
                            int state2 = counter2 ^ roundKeys[2];
                            int state3 = counter3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass does two full rounds, with keys at round and round + 4.
                            // round takes the values 4, 12, 20 and 28, so the loop covers eight
                            // rounds with words 4 to 35 and exits with round at 36.
                            for (round = 4; round < 36; round = next + 4) {
                                // Each output word takes byte 0 of one state word, byte 1 of the
                                // next, byte 2 of the one after and byte 3 of the last. The four
                                // lookups perform SubBytes, ShiftRows and MixColumns together.
                                int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff] ^ table3[temp3 >>> 24]
                                        ^ roundKeys[next];
                                state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff] ^ table3[temp0 >>> 24]
                                        ^ roundKeys[next + 1];
                                state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff] ^ table3[temp1 >>> 24]
                                        ^ roundKeys[next + 2];
                                state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff] ^ table3[temp2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // This ninth full round uses words 36 to 39.
                            int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
                                    ^ roundKeys[round];
                            int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // The last round has no MixColumns, so it reads the S-box directly
                            // with the same byte selection and adds words 40 to 43. Its output
                            // overwrites the counter words, so the next refill encrypts this block
                            // rather than the seed.
                            int last = round + 4;
                            counter0 = sBox[temp0 & 0xff] & 0xff ^ (sBox[temp1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[last + 0];
                            counter1 = sBox[temp1 & 0xff] & 0xff ^ (sBox[temp2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[last + 1];
                            counter2 = sBox[temp2 & 0xff] & 0xff ^ (sBox[temp3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[last + 2];
                            counter3 = sBox[temp3 & 0xff] & 0xff ^ (sBox[temp0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int xorState = 0;
                        Exception xorFailure = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 3;
                                    // Each encrypted block yields eight 16-bit pieces, taking the
                                    // high half, then the low half of each word in turn. For index
                                    // 5 the char is XORed with the low 16 bits of counter2, and at
                                    // index 8 a new block is made first. The cast to char keeps
                                    // only the low 16 bits.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (counter0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (counter0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (counter1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (counter1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (counter2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (counter2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (counter3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (counter3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    xorFailure = e;
                                    continue;
                                }
                            } else {
                                Exception lastXorFailure = xorFailure;
                            }
                            // index advances only here, after the XOR, so each char is processed
                            // once.
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                    continue;
                }
            } else {
                Exception lastFailure = failure;
            }
            // The result is built from the decoded copy, and the input string is left unchanged.
            return new String(chars);
        }
    }
}
