/*
 * Turns a string back into readable text by XORing each char with a keystream from an AES-128
 * style block cipher, run over a 128-bit block seeded from the hash of a caller's class and method
 * name. On first use decode calls initTables, which builds the S-box, four round lookup tables and
 * the expanded key schedule, stores them in the shared tables array, then calls locateCallerFrame
 * to record a stack depth in slot 7. Every decode reads that depth to pick the frame whose names
 * seed the block, so the same input yields different text when called from a different method.
 */
package com.dorbefen.locationmanager.data.database;

public class StringDecoder {
    /**
     * Slot 0 holds the S-box, 1 to 4 the round tables, 5 the key schedule, 6 the four seed words
     * of the block and 7 a boxed Integer stack depth; null until the first decode.
     */
    private static Object[] tables;

    /**
     * Rotates right; Java takes shift distances mod 32, so value << -8 equals value << 24.
     */
    private static final int rotate(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    private static final int subWord(byte[] sbox, int value) {
        int fallback = sbox[14] << 16;
        try {
            // Replaces each of the four bytes by its S-box entry; the top byte is not masked
            // because shifting left by 24 discards its sign bits.
            return sbox[value & 0xff] & 0xff | (sbox[value >> 8 & 0xff] & 0xff) << 8 | (sbox[value >> 16 & 0xff] & 0xff) << 16
                    | sbox[value >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[value & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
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
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // Multiplies power by 3 in GF(2^8) as power ^ 2·power, with 283 (0x11B) clearing bit 8
            // when doubling overflows; the sequence runs 1, 3, 5, 15, 17.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // 0 has no multiplicative inverse, so its entry is set directly to 0x63.
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // Since 3 generates all 255 nonzero elements, powers[255 - i] is the inverse of
            // powers[i]; for i = 0 it is powers[255], which wraps back to 1.
            int v = powers[255 - i];
            // Copying the byte into bits 8..15 lets plain right shifts act as 8-bit rotations; the
            // byte cast drops the excess bits.
            int doubled = v | v << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            // s2 is s doubled in GF(2^8), and s ^ s2 is 3s.
            int s2 = s << 1 ^ (s >>> 7) * 283;
            // Packs the mix column (2s, s, s, 3s) low byte first; table1 to table3 are the same
            // word rotated left by 8, 16 and 24 bits, so each round reads one table per byte
            // position.
            int word = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            table0[i] = word;
            table1[i] = word << 8 | word >>> -8;
            table2[i] = word << 16 | word >>> -16;
            table3[i] = word << 24 | word >>> -24;
        }
        int rcon = 1;
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = rcon;
            // Round constants are successive doublings, 1, 2, 4, ..., 128, 27, 54; with a 4-word
            // key only the first ten are read.
            rcon = rcon << 1 ^ (rcon >>> 7) * 283;
        }

        // decoding key (placeholder)
        byte[] keyBytes = new byte[16];

        // A 16-byte key gives 4 words and 10 rounds, so the schedule holds 44 words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] keySchedule = new int[(rounds + 1) * 4];
        int wordIndex = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // Bytes are packed low byte first; & binds looser than + and >>, so the index parses
            // as ((wordIndex >> 2) * 4 + wordIndex) & 3, which for wordIndex 0..3 still equals
            // wordIndex.
            keySchedule[(wordIndex >> 2) * 4 + wordIndex & 3] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                    | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
            wordIndex++;
        }
        // + binds tighter than <<, so this is (10 + 1) << 2 = 44.
        int total = rounds + 1 << 2;
        for (int i = keyWords; i < total; i++) {
            int temp = keySchedule[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % keyWords == 0) {
                // With low-byte-first packing, rotating right by 8 performs the standard one-byte
                // word rotation; i / keyWords - 1 runs from 0 to 9.
                temp = subWord(sbox, rotate(temp, 8)) ^ roundConstants[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            // Each word is the word four places back XORed with temp.
            keySchedule[(i >> 2) * 4 + (i & 3)] = keySchedule[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }

        // initial block words (placeholder)
        int[] blockWords = new int[4];

        Object[] values = new Object[8];
        values[0] = sbox;
        values[1] = table0;
        values[2] = table1;
        values[3] = table2;
        values[4] = table3;
        values[5] = keySchedule;
        values[6] = blockWords;
        // tables is assigned before locateCallerFrame runs because that method writes slot 7 into
        // this array; 3 is the depth kept when no frame matches.
        tables = values;
        tables[7] = 3;
        locateCallerFrame();
    }

    // Stores the index of the stack frame whose class and method name hash matches.
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int hash = 945569477;
            // Index 0 is skipped; class and method names are joined with no separator before
            // hashing, and the first matching frame wins.
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                }
                if (builder.toString().hashCode() == hash) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure during the scan resets the depth to 3.
            tables[7] = 3;
        }
    }

    static final String decode(String text) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int frame = ((Integer) tables[7]).intValue();
        // The depth found inside locateCallerFrame indexes this method's own trace, so moving the
        // call to another method or class, or adding a wrapper frame, changes the keystream.
        int hash = (stackTrace[frame].getClassName() + stackTrace[frame].getMethodName()).hashCode();
        int[] blockWords = (int[]) tables[6];
        // The starting block is the four seed words, each XORed with the same name hash.
        int s0 = hash ^ blockWords[0];
        int s1 = hash ^ blockWords[1];
        int s2 = hash ^ blockWords[2];
        int s3 = hash ^ blockWords[3];
        int[] keySchedule = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // An empty text returns empty without encrypting any block.
        char[] chars = text.toCharArray();
        try {
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                if (i % 8 == 0) {
                    // encrypt the running block to get the key stream for the next 8 characters
                    int a0 = s0 ^ keySchedule[0];
                    int a1 = s1 ^ keySchedule[1];
                    int a2 = s2 ^ keySchedule[2];
                    int a3 = s3 ^ keySchedule[3];
                    int round;
                    // round takes 4, 12, 20 and 28, doing two rounds per pass for 8 rounds; the
                    // ninth round below uses words 36..39 and the final one 40..43, for 10 in all.
                    for (round = 4; round < 36; round += 8) {
                        int t0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff]
                                ^ table3[a3 >>> 24] ^ keySchedule[round];
                        int t1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff]
                                ^ table3[a0 >>> 24] ^ keySchedule[round + 1];
                        int t2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff]
                                ^ table3[a1 >>> 24] ^ keySchedule[round + 2];
                        int t3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff]
                                ^ table3[a2 >>> 24] ^ keySchedule[round + 3];
                        int next = round + 4;
                        a0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                ^ keySchedule[next];
                        a1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                ^ keySchedule[next + 1];
                        a2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                ^ keySchedule[next + 2];
                        a3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                ^ keySchedule[next + 3];
                    }
                    int t0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff] ^ table3[a3 >>> 24]
                            ^ keySchedule[round];
                    int t1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff] ^ table3[a0 >>> 24]
                            ^ keySchedule[round + 1];
                    int t2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff] ^ table3[a1 >>> 24]
                            ^ keySchedule[round + 2];
                    int t3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff] ^ table3[a2 >>> 24]
                            ^ keySchedule[round + 3];
                    int last = round + 4;
                    // The final round uses only S-box lookups with no column mixing; its output is
                    // both the keystream and the next input block, so blocks must be produced in
                    // order from the start of the text.
                    s0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ keySchedule[last];
                    s1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ keySchedule[last + 1];
                    s2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ keySchedule[last + 2];
                    s3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ keySchedule[last + 3];
                }
                // Each block masks 8 chars, two per word with the high 16 bits first: i = 0 uses
                // s0 >> 16, i = 1 the low half of s0, and i = 8 starts the next block. Because the
                // mask is applied by XOR, the same call both encodes and decodes.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (s0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (s0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (s1 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (s1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (s2 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (s2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (s3 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (s3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // keep the characters decoded so far
        }
        return new String(chars);
    }
}
