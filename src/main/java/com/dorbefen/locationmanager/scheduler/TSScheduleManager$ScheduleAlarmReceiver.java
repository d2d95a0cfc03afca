/*
 * Transforms a string by XORing its chars with a key stream from a ten-round block cipher built on
 * the AES S-box and round tables. d2932213682 builds the S-box, four round tables, round constants
 * and round keys once, stores them in the static tables array, and calls onStartJob to record in
 * tables[7] which stack frame decrypt should read. Each decrypt call hashes that frame's class and
 * method name and XORs the hash into four state words. It then encrypts the state again every
 * eight characters, feeding each output back as the next input. Because the operation is an XOR,
 * applying it twice with the same caller frame restores the input.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Decodes string constants with a table-driven block cipher whose stream is seeded from the
 * class and method name of the calling frame.
 */
public class TSScheduleManager$ScheduleAlarmReceiver {
    /**
     * Built once by d2932213682: [0] S-box, [1] to [4] round tables, [5] round keys, [6] four
     * nonce words, [7] the boxed Integer stack depth used by decrypt.
     */
    private static Object[] tables;

    /**
     * Rotates value right by distance bits; Java masks shift counts to five bits, so -distance
     * acts as 32 minus distance. Example: 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int result = distance;
        int carry = distance + value >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = value + carry;
            }
        }
        return result;
    }

    /**
     * Passes each of the four bytes of word through the S-box and packs them back in the same
     * positions. The top byte is not masked after lookup, but its sign extension is shifted out by
     * << 24.
     */
    private static final int subWord(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        int state = 0;
        while (true) {
            if (state != 0) {
                int retry = 0;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sBox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                    }
                }
                return result;
            }
            try {
                state = 3;
                result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
                        | sBox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds every table decrypt needs, stores them in tables, then calls onStartJob to set the
     * frame depth; it runs from the first decrypt call that finds tables null.
     */
    private static final void d2932213682() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        // powers[i] is 3 raised to i in GF(2^8): the power is XORed with its double, reduced by
        // 283 (0x11B) when bit 7 was set. Example sequence: 1, 3, 5, 15, 17.
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its S-box entry is set directly to 0x63, the affine constant.
        sBox[0] = 99;
        int tableState = 0;
        while (true) {
            if (tableState != 0) {
                break;
            }
            try {
                tableState = 2;
                for (int i = 0; i < 255; i++) {
                    // Since 3 has order 255, powers[255 - i] is the inverse of powers[i]. The
                    // shifts of the doubled byte apply the affine rotations.
                    int inverse = powers[255 - i];
                    int doubled = inverse | inverse << 8;
                    sBox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int i = 0; i < 256; i++) {
                    int value = sBox[i] & 0xff;
                    // twice is value times 2 in the field. column packs the mixing multiples 3v,
                    // v, v, 2v from high to low byte, and table1 to table3 are that word rotated
                    // left by 8, 16 and 24 bits.
                    int twice = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ twice) << 24 ^ value << 16 ^ value << 8 ^ twice) & ~0;
                    table0[i] = column;
                    table1[i] = column << 8 | column >>> -8;
                    table2[i] = column << 16 | column >>> -16;
                    table3[i] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                // Round constants are successive doublings from 1; thirty are made, but the
                // ten-round expansion reads only the first ten.
                for (int i = 0; i < 30; i++) {
                    roundConstants[i] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyState = 0;
        try {
            while (true) {
                if (keyState != 0) {
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0x00;
                    key[1] = 0x00;
                    key[2] = 0x00;
                    key[3] = 0x00;
                    key[4] = 0x00;
                    key[5] = 0x00;
                    key[6] = 0x00;
                    key[7] = 0x00;
                    break;
                } catch (Exception e) {
                }
            }
        } finally {
            key[8] = 0x00;
            key[9] = 0x00;
            key[10] = 0x00;
            key[11] = 0x00;
            key[12] = 0x00;
            key[13] = 0x00;
            key[14] = 0x00;
            key[15] = 0x00;
        }
        // Four key words give ten rounds and 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        expand: while (true) {
            if (expandState != 0) {
                break;
            }
            int word;
            int offset;
            try {
                expandState += 3;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                continue;
            }
            copy: while (true) {
                int copyState = 0;
                try {
                    while (true) {
                        if (copyState == 0) {
                            try {
                                copyState += 3;
                                if (offset < 16) {
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // Evaluates to (rounds + 1) * 4 = 44, because + binds tighter than <<.
                        int totalWords = rounds + 1 << 2;
                        for (int i = keyWords; i < totalWords; i++) {
                            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                            // Every fourth word is rotated, passed through subWord and XORed with
                            // the next round constant. The keyWords > 6 branch never fires here,
                            // since keyWords is 4.
                            if (i % keyWords == 0) {
                                temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
                            } else if (keyWords > 6 && i % keyWords == 4) {
                                temp = subWord(sBox, temp);
                            }
                            // Each new word is the word keyWords places back XOR temp; the index
                            // form (i >> 2) * 4 + (i & 3) equals i.
                            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
                        }
                        break copy;
                    }
                } catch (Exception e) {
                    continue expand;
                }
            }
            break;
        }
        int[] nonce = new int[4];
        nonce[0] = 0;
        nonce[1] = 0;
        nonce[2] = 0;
        nonce[3] = 0;
        Object[] built = new Object[8];
        built[0] = sBox;
        built[1] = table0;
        built[2] = table1;
        built[3] = table2;
        built[4] = table3;
        built[5] = roundKeys;
        built[6] = nonce;
        tables = built;
        // Depth 3 is the default, kept when onStartJob finds no matching frame.
        tables[7] = 3;
        onStartJob();
    }

    /**
     * Stores in tables[7] the stack depth of the frame whose class and method name hash to the
     * expected value; decrypt() reads the frame at that depth to seed its stream.
     */
    private static final void onStartJob() {
        int state = 0;
        while (true) {
            // Reached only after the scan threw and the catch looped back; the depth is reset to
            // 3.
            if (state != 0) {
                tables[7] = 3;
                return;
            }
            try {
                state = 2;
                // Walks frames from depth 1 upward and stops at the first one whose class plus
                // method name has a String.hashCode equal to expectedHash. The check sits in
                // finally, so it runs even if building the name failed.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = -1781991771;
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                tables[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception e) {
                            }
                        }
                    } finally {
                        if (builder.toString().hashCode() == expectedHash) {
                            tables[7] = depth;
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

    /**
     * Delegates to decrypt, but the extra frame it adds changes which method sits at depth
     * tables[7], and so can change the seed compared with a direct call from the same place.
     */
    static final String c(String s) {
        return decrypt(s);
    }

    /**
     * Returns a new string of the same length as input. Each char is XORed with a 16-bit slice of
     * the key stream, so output depends on both the input and the caller frame.
     */
    static final String decrypt(String input) {
        if (tables == null) {
            d2932213682();
        }
        // The frame is read on every call, so the same input used from different methods can give
        // different output.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) tables[6];
        // The state starts as the caller hash XOR the nonce words. It is encrypted before any char
        // is touched, since index 0 is a multiple of 8.
        int stream0 = callerHash ^ nonce[0];
        int stream1 = callerHash ^ nonce[1];
        int stream2 = callerHash ^ nonce[2];
        int stream3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] chars = input.toCharArray();
        int state = 0;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // Every 8 characters the stream block is encrypted again to produce fresh key material
                        if (index % 8 == 0) {
                            // Whitening with the first four key words. Each loop pass then does
                            // two rounds, and one more table round plus the final round follow,
                            // ten rounds in all.
                            int s0 = stream0 ^ roundKeys[0];
                            int s1 = stream1 ^ roundKeys[1];
                            int s2 = stream2 ^ roundKeys[2];
                            int s3 = stream3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // round steps by 8 key words: passes at 4, 12, 20 and 28 cover rounds
                            // one to eight, leaving round at 36 for the ninth.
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
                            // The final round uses only the S-box, without the mixing tables, and
                            // ends with key words 40 to 43. Its output becomes the next state, so
                            // each eight-char block chains from the one before.
                            stream0 = sBox[t0 & 0xff] & 0xff ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            stream1 = sBox[t1 & 0xff] & 0xff ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            stream2 = sBox[t2 & 0xff] & 0xff ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            stream3 = sBox[t3 & 0xff] & 0xff ^ (sBox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 3;
                                    // Chars 0 to 7 of a block take the high then the low 16 bits
                                    // of stream0, stream1, stream2 and stream3 in turn; the char
                                    // cast keeps only the low 16 bits. Example: index 9 is case 1
                                    // and uses the low half of stream0 from the block made at
                                    // index 8.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (stream0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (stream0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (stream1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (stream1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (stream2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (stream2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (stream3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (stream3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // toCharArray returns a copy, so the input string is left as it was.
            return new String(chars);
        }
    }
}
