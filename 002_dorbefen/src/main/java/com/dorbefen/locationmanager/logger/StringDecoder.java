/*
 * Turns encoded string constants back into text by XORing each character with a keystream. On
 * first use, initTables builds AES lookup tables, expands a 128-bit key into a 44-word schedule,
 * stores a fixed four-word starting block, and through findCallerIndex records a stack depth.
 * decode seeds the block with the hash of the class and method name of the frame at that depth,
 * enciphers the block once per eight characters and feeds each output block back in as the next
 * input, in output-feedback style. Because the seed depends on the caller, the same input decodes
 * differently from different call sites. All state lives in the shared static array.
 */
package com.dorbefen.locationmanager.logger;

/**
 * Decodes string constants with a keystream produced by AES rounds.
 */
public class StringDecoder {
    /**
     * Slots 0–7 hold the S-box, four round tables, the key schedule, the starting block and the
     * stored stack depth as an Integer; the array is null until initTables runs.
     */
    private static Object tables[];

    /**
     * A negative shift count in Java uses only its low five bits, so i << -j equals i << (32 - j)
     * for 0 < j < 32; for example, rotateRight(0x11223344, 8) is 0x44112233.
     */
    private static final int rotateRight(int i, int j) {
        return i >>> j | i << -j;
    }

    /**
     * Substitutes each of the four bytes of a word through the S-box and keeps every byte in its
     * position.
     */
    private static final int subWord(byte keyTable[], int i) {
        try {
            return ((keyTable[i >> 16 & 0xff] & 0xff) << 16 |
                (keyTable[i >> 8 & 0xff] & 0xff) << 8 |
                (keyTable[i & 0xff] & 0xff) | keyTable[i >> 24 & 0xff] << 24);
        } catch(Exception ex) {
            return keyTable[i & 0x7f] >> 8;
        }
    }

    private static final void initTables() {
        byte keyTable[]             = new byte[256];
        int subMixOne[]             = new int[256];
        int subMixTwo[]             = new int[256];
        int subMixThree[]           = new int[256];
        int subMixFour[]            = new int[256];
        int subMixFive[]            = new int[30];
        long maxValue               = 9223372036854775807L;
        int doubleTable[]           = new int[256];
        int poly = 1;
        // Builds the powers of 3 in GF(2^8): each step adds 2·poly to poly, and 283 (0x11B)
        // reduces any overflow past 8 bits, giving 1, 3, 5, 15, 17 and so on.
        for(int i = 0; i < 256; i++) {
            doubleTable[i] = poly;
            poly ^= poly << 1 ^ (poly >>> 7) * 283;
        }

        // Zero has no multiplicative inverse, so its entry is set directly.
        keyTable[0x00] = 0x63;
        // For x = 3^i the inverse is 3^(255-i); doubling it into k lets the right shifts by 4–7
        // act as byte rotations, and XOR with 0x63 completes the AES affine step.
        for(int i = 0; i < 255; i++) {
            int j = doubleTable[255 - i];
            int k = j | j << 8;
            keyTable[doubleTable[i]] = (byte)(k ^ (k >> 4 ^ k >> 5 ^ k >> 6 ^ k >> 7) ^ 0x63);
        }

        // For each S-box output s, k is 2·s in GF(2^8), and l packs 3s, s, s and 2s from the high
        // to the low byte as one MixColumns column; the other three tables are byte rotations of
        // it.
        for(int i = 0; i < 256; i++) {
            int j = keyTable[i] & 0xff;
            int k = j << 1 ^ (j >>> 7) * 283;
            int l = (j ^ k) << 24 ^ j << 16 ^ j << 8 ^ k;
            subMixOne[i] = l &= 0xffffffff;
            subMixTwo[i] = l << 8 | l >>> -8;
            subMixThree[i] = l << 16 | l >>> -16;
            subMixFour[i] = l << 24 | l >>> -24;
        }

        // Round constants 1, 2, 4 and so on through 0x80, then the reduced values; the schedule
        // reads only the first ten.
        int i = 1;
        for(int j = 0; j < 30; j++) {
            subMixFive[j] = i;
            i = i << 1 ^ (i >>> 7) * 283;
        }

        byte keyBytes[] = new byte[16];
        keyBytes[0]  = (byte)0;
        keyBytes[1]  = (byte)0;
        keyBytes[2]  = (byte)0;
        keyBytes[3]  = (byte)0;
        keyBytes[4]  = (byte)0;
        keyBytes[5]  = (byte)0;
        keyBytes[6]  = (byte)0;
        keyBytes[7]  = (byte)0;
        keyBytes[8]  = (byte)0;
        keyBytes[9]  = (byte)0;
        keyBytes[10] = (byte)0;
        keyBytes[11] = (byte)0;
        keyBytes[12] = (byte)0;
        keyBytes[13] = (byte)0;
        keyBytes[14] = (byte)0;
        keyBytes[15] = (byte)0;

        // Four key words give ten rounds and (10 + 1) · 4 = 44 schedule words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int scheduleLength = (rounds + 1) * 4;
        int keySchedule[] = new int[scheduleLength];
        // Packs the key little-endian, so the byte at the lowest offset is the lowest byte of each
        // word.
        for(int word = 0, offset = 0; word < keyWords; ) {
            keySchedule[word++] = keyBytes[offset] & 0xff | (
                    (keyBytes[offset + 1] & 0xff) << 8 |
                    (keyBytes[offset + 2] & 0xff) << 16 |
                     keyBytes[offset + 3] << 24);
            offset += 4;
        }

        // Each word is the word four back XOR the previous word; at every fourth word the previous
        // word is first rotated, substituted and XORed with a round constant, so word 4 uses
        // subWord(rotateRight(w3, 8)) ^ 1.
        for(int word = keyWords; word < scheduleLength; word++) {
            int temp = keySchedule[word - 1];
            if(word % keyWords == 0)
                temp = subWord(keyTable, rotateRight(temp, 8)) ^ subMixFive[word / keyWords - 1];
            else
            if(keyWords > 6 && word % keyWords == 4)
                temp = subWord(keyTable, temp);
            keySchedule[word] = keySchedule[word - keyWords] ^ temp;
        }

        // Fixed starting block; decode XORs each of its words with the caller hash before the
        // first encipherment.
        int invKeySchedule[] = new int[4];
        invKeySchedule[0] = 1312216105;
        invKeySchedule[1] = 934586169;
        invKeySchedule[2] = -981959548;
        invKeySchedule[3] = -109539257;
        tables = (new Object[] {
                keyTable,
                subMixOne,
                subMixTwo,
                subMixThree,
                subMixFour,
                keySchedule,
                invKeySchedule,
                null});
        // Runs inside the first decode call, so the scan sees that call's stack.
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        try {
            StackTraceElement traces[] = Thread.currentThread().getStackTrace();
            // Scans from element 1 and stores the first depth whose concatenated class and method
            // name hashes to the constant.
            for(int i = 1; i < traces.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(traces[i].getClassName()).append(traces[i].getMethodName());
                } catch(Exception ex) {
                    tables[7] = Integer.valueOf(4);
                }
                if(builder.toString().hashCode() == -177426803) {
                    tables[7] = Integer.valueOf(i);
                    return;
                }
            }
        } catch(Exception ex) {
            tables[7] = Integer.valueOf(3);
        }
    }

    /**
     * Returns a string of the same length as the input, with each char XORed with 16 keystream
     * bits; the tables are built on the first call only.
     */
    static final String decode(String input) {
        if(tables == null)
            initTables();

        // The initial block depends on the calling frame's class and method names.
        StackTraceElement traces[] = Thread.currentThread().getStackTrace();
        // Reads the frame at the stored depth of decode's own stack, so the seed, and so the
        // output, depends on the code that called decode.
        int index = (new StringBuilder()).append(traces[((Integer)tables[7]).intValue()].getClassName()).append(traces[((Integer)tables[7]).intValue()].getMethodName()).toString().hashCode();

        int invKeySchedule[] = (int[])tables[6];
        // The same hash is XORed into all four words of the starting block.
        int itv0 = index ^ invKeySchedule[0x00];
        int itv1 = index ^ invKeySchedule[0x01];
        int itv2 = index ^ invKeySchedule[0x02];
        int itv3 = index ^ invKeySchedule[0x03];

        int keySchedule[]   = (int[])tables[5];
        int subMixOne[]     = (int[])tables[1];
        int subMixTwo[]     = (int[])tables[2];
        int subMixThree[]   = (int[])tables[3];
        int subMixFour[]    = (int[])tables[4];
        byte keyTable[]     = (byte[])tables[0];

        // toCharArray returns a new array, so decoding works in place on a copy and leaves the
        // input unchanged.
        char output[]       = input.toCharArray();

        for(int jin = 0; jin < output.length; jin++) {
            // A new block is made before chars 0, 8, 16 and so on; a 10-char input uses two
            // blocks, the second only for chars 8 and 9.
            if(jin % 8 == 0) {
                int otv0 = 0;
                int otv1 = 0;
                int otv2 = 0;
                int otv3 = 0;

                // Initial round-key step with schedule words 0–3.
                int t0 = itv0 ^ keySchedule[0x00];
                int t1 = itv1 ^ keySchedule[0x01];
                int t2 = itv2 ^ keySchedule[0x02];
                int t3 = itv3 ^ keySchedule[0x03];

                int ikey;
                // Each pass runs two full rounds, with ikey advancing 4 inside the body and 4 in
                // the header; passes start at 4, 12, 20 and 28, so rounds 1–8 use words 4–35, and
                // the staggered byte picks perform ShiftRows.
                for(ikey = 4; ikey < 36; ikey += 4) {
                    otv0 = subMixOne[t0 & 0xff] ^ subMixTwo[t1 >> 8 & 0xff] ^ subMixThree[t2 >> 16 & 0xff] ^ subMixFour[t3 >>> 24] ^ keySchedule[ikey + 0x00];
                    otv1 = subMixOne[t1 & 0xff] ^ subMixTwo[t2 >> 8 & 0xff] ^ subMixThree[t3 >> 16 & 0xff] ^ subMixFour[t0 >>> 24] ^ keySchedule[ikey + 0x01];
                    otv2 = subMixOne[t2 & 0xff] ^ subMixTwo[t3 >> 8 & 0xff] ^ subMixThree[t0 >> 16 & 0xff] ^ subMixFour[t1 >>> 24] ^ keySchedule[ikey + 0x02];
                    otv3 = subMixOne[t3 & 0xff] ^ subMixTwo[t0 >> 8 & 0xff] ^ subMixThree[t1 >> 16 & 0xff] ^ subMixFour[t2 >>> 24] ^ keySchedule[ikey + 0x03]; ikey += 4;
                    t0 = subMixOne[otv0 & 0xff] ^ subMixTwo[otv1 >> 8 & 0xff] ^ subMixThree[otv2 >> 16 & 0xff] ^ subMixFour[otv3 >>> 24] ^ keySchedule[ikey + 0x00];
                    t1 = subMixOne[otv1 & 0xff] ^ subMixTwo[otv2 >> 8 & 0xff] ^ subMixThree[otv3 >> 16 & 0xff] ^ subMixFour[otv0 >>> 24] ^ keySchedule[ikey + 0x01];
                    t2 = subMixOne[otv2 & 0xff] ^ subMixTwo[otv3 >> 8 & 0xff] ^ subMixThree[otv0 >> 16 & 0xff] ^ subMixFour[otv1 >>> 24] ^ keySchedule[ikey + 0x02];
                    t3 = subMixOne[otv3 & 0xff] ^ subMixTwo[otv0 >> 8 & 0xff] ^ subMixThree[otv1 >> 16 & 0xff] ^ subMixFour[otv2 >>> 24] ^ keySchedule[ikey + 0x03];
                }

                // Ninth round with words 36–39, after which ikey is 40.
                otv0 = subMixOne[t0 & 0xff] ^ subMixTwo[t1 >> 8 & 0xff] ^ subMixThree[t2 >> 16 & 0xff] ^ subMixFour[t3 >>> 24] ^ keySchedule[ikey + 0x00];
                otv1 = subMixOne[t1 & 0xff] ^ subMixTwo[t2 >> 8 & 0xff] ^ subMixThree[t3 >> 16 & 0xff] ^ subMixFour[t0 >>> 24] ^ keySchedule[ikey + 0x01];
                otv2 = subMixOne[t2 & 0xff] ^ subMixTwo[t3 >> 8 & 0xff] ^ subMixThree[t0 >> 16 & 0xff] ^ subMixFour[t1 >>> 24] ^ keySchedule[ikey + 0x02];
                otv3 = subMixOne[t3 & 0xff] ^ subMixTwo[t0 >> 8 & 0xff] ^ subMixThree[t1 >> 16 & 0xff] ^ subMixFour[t2 >>> 24] ^ keySchedule[ikey + 0x03]; ikey += 4;

                // The final round has no MixColumns, only S-box lookups and words 40–43; the
                // result replaces the block, so the next eight chars come from the encipherment of
                // this output.
                itv0 = keyTable[otv0 & 0xff] & 0xff ^ (keyTable[otv1 >> 8 & 0xff] & 0xff) << 8 ^ (keyTable[otv2 >> 16 & 0xff] & 0xff) << 16 ^ keyTable[otv3 >>> 24] << 24 ^ keySchedule[ikey + 0x00];
                itv1 = keyTable[otv1 & 0xff] & 0xff ^ (keyTable[otv2 >> 8 & 0xff] & 0xff) << 8 ^ (keyTable[otv3 >> 16 & 0xff] & 0xff) << 16 ^ keyTable[otv0 >>> 24] << 24 ^ keySchedule[ikey + 0x01];
                itv2 = keyTable[otv2 & 0xff] & 0xff ^ (keyTable[otv3 >> 8 & 0xff] & 0xff) << 8 ^ (keyTable[otv0 >> 16 & 0xff] & 0xff) << 16 ^ keyTable[otv1 >>> 24] << 24 ^ keySchedule[ikey + 0x02];
                itv3 = keyTable[otv3 & 0xff] & 0xff ^ (keyTable[otv0 >> 8 & 0xff] & 0xff) << 8 ^ (keyTable[otv1 >> 16 & 0xff] & 0xff) << 16 ^ keyTable[otv2 >>> 24] << 24 ^ keySchedule[ikey + 0x03];
            }

            // Each word feeds two chars, high half first: char 0 uses itv0 >> 16 and char 1 the
            // low 16 bits of itv0, because the char cast keeps only those bits, and so on up to
            // itv3 for chars 6 and 7.
            switch(jin % 8) {
                case 0:
                    output[jin] = (char)(itv0 >> 16 ^ output[jin]);
                    break;

                case 1:
                    output[jin] = (char)(itv0 ^ output[jin]);
                    break;

                case 2:
                    output[jin] = (char)(itv1 >> 16 ^ output[jin]);
                    break;

                case 3:
                    output[jin] = (char)(itv1 ^ output[jin]);
                    break;

                case 4:
                    output[jin] = (char)(itv2 >> 16 ^ output[jin]);
                    break;

                case 5:
                    output[jin] = (char)(itv2 ^ output[jin]);
                    break;

                case 6:
                    output[jin] = (char)(itv3 >> 16 ^ output[jin]);
                    break;

                case 7:
                    output[jin] = (char)(itv3 ^ output[jin]);
                    break;
            }
        }

        return new String(output);
    }
}
