/*
 * Turns a string into another by XORing each character with 16 bits of an AES-128 keystream run in
 * output-feedback style, so applying it twice from the same frame restores the input. The first
 * toJson call runs initCipherTables, which fills the shared cipherTables array with the S-box,
 * four round tables, a 44-word key schedule and four starting words, then has verifyCaller choose
 * a stack index for slot 7. Each call hashes the class and method name found at that index, XORs
 * the hash into the starting words and re-encrypts that block once per eight characters.
 */
package com.dorbefen.locationmanager.adapter;

public class StringDecoder {

    /**
     * Returns a 32-bit number with the bits of <i>value</i> circularly
     * right-shifted by the given <i>shift</i> amount.
     */
    private static final int rotateRight(int value, int shift) {
        // Java masks int shift counts to five bits, so << -shift acts as << (32 - shift); shift 8
        // moves the low byte to bits 24–31.
        return value >>> shift | value << -shift;
    }

    /**
     * Substitutes each of the four bytes of the given word through the
     * S-box.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        // The low three lookups are masked against byte sign extension; the top one needs no mask
        // because << 24 drops those bits.
        return sbox[word & 0xff] & 0xff
                | (sbox[word >> 8 & 0xff] & 0xff) << 8
                | (sbox[word >> 16 & 0xff] & 0xff) << 16
                | sbox[word >> 24 & 0xff] << 24;
    }

    /**
     * Slot 0 holds the S-box, 1–4 the round tables, 5 the key schedule, 6 the starting words and 7
     * the Integer stack index; null until first use.
     */
    private static Object[] cipherTables;

    /**
     * Builds the AES S-box, the encryption lookup tables and the expanded
     * round keys, then locates the caller frame used to derive the
     * initial keystream block.
     */
    private static final void initCipherTables() {

        int sbz;
        int sbv;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];

        // Round constants used by the key expansion
        int[] rcon = new int[30];

        // Powers of 3 in GF(2^8)
        int twoToTheN = 1;
        for (int x = 0; x < 256; x++) {
            powers[x] = twoToTheN;
            // Each step sets the value to v ^ 2v, that is 3v, reducing 2v by 283 (0x11B) when bit
            // 7 is set: 1, 3, 5, 15, 17, and 0x80 becomes 0x9B.
            twoToTheN ^= twoToTheN << 1 ^ (twoToTheN >>> 7) * 283;
        }

        sbox[0] = 0x63;

        // Multiplicative inverse followed by the affine transformation
        for (int x = 0; x < 255; x++) {
            // Since 3^255 = 1, powers[255 - x] is the inverse of powers[x]; x = 0 reads
            // powers[255] = 1.
            sbv = powers[255 - x];
            // A second copy of the byte in bits 8–15 makes the right shifts by 4–7 rotate the low
            // byte; for input 1 the result is 0x01 ^ 0x1E ^ 0x63 = 0x7C.
            sbz = sbv | sbv << 8;
            sbox[powers[x]] = (byte) (sbz ^ (sbz >> 4 ^ sbz >> 5 ^ sbz >> 6 ^ sbz >> 7) ^ 0x63);
        }

        // Combined SubBytes/MixColumns tables and their rotations
        for (int x = 0; x < 256; x++) {
            int sbx = sbox[x] & 0xff;
            sbz = sbx << 1 ^ (sbx >>> 7) * 283;
            // Bytes from low to high are 2s, s, s, 3s; for s = 0x63 this gives 0xA56363C6.
            int cr = (sbx ^ sbz) << 24 ^ sbx << 16 ^ sbx << 8 ^ sbz;
            t0[x] = cr;
            // >>> -8 is >>> 24, so t1 to t3 are t0 rotated left by 8, 16 and 24 bits, one table
            // per byte position of a column.
            t1[x] = (cr << 8) | (cr >>> -8);
            t2[x] = (cr << 16) | (cr >>> -16);
            t3[x] = (cr << 24) | (cr >>> -24);
        }

        sbz = 1;
        // Field doublings 1, 2, 4 … 0x80, 0x1B, 0x36; the expansion below reads indices 0 to 9.
        for (int x = 0; x < rcon.length; x++) {
            rcon[x] = sbz;
            sbz = sbz << 1 ^ (sbz >>> 7) * 283;
        }

        // 16-byte cipher key
        byte[] auth4 = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0 // placeholder
        };

        // AES-128 key expansion
        int nk = 4;
        int nr = nk + 6;
        int[] eKey = new int[(nr + 1) * 4];

        for (int x = 0, y = 0; y < 16; x++, y += 4) {
            // (x >> 2) * 4 + (x & 3) is just x, so the key loads as four little-endian words; the
            // top byte needs no mask.
            eKey[(x >> 2) * 4 + (x & 3)] = auth4[y] & 0xff
                    | (auth4[y + 1] & 0xff) << 8
                    | (auth4[y + 2] & 0xff) << 16
                    | auth4[y + 3] << 24;
        }

        // 11 << 2 = 44, one past the last schedule word.
        int w = (nr + 1) << 2;
        for (int x = nk; x < w; x++) {
            int tmp = eKey[(x - 1 >> 2) * 4 + (x - 1 & 3)];

            if ((x % nk) == 0) {
                // Rotating a little-endian word right by 8 shifts its key bytes by one position;
                // the rcon index is 0 at x = 4 and 9 at x = 40.
                tmp = substituteWord(sbox, rotateRight(tmp, 8)) ^ rcon[x / nk - 1];
            } else if (nk > 6 && (x % nk) == 4) {
                tmp = substituteWord(sbox, tmp);
            }

            eKey[(x >> 2) * 4 + (x & 3)] = eKey[(x - nk >> 2) * 4 + (x - nk & 3)] ^ tmp;
        }

        // Mixed with the caller hash to form the first keystream input
        int[] iv = {1452110883, -1701657386, -1939240988, -1161230258};

        cipherTables = new Object[] {sbox, t0, t1, t2, t3, eKey, iv, null};

        // The default keeps slot 7 an Integer when no frame matches; cipherTables must be assigned
        // first because verifyCaller writes into it.
        cipherTables[7] = 3;
        verifyCaller();
    }

    /**
     * Stores the stack index of the frame whose class and method name hash
     * to the expected value.
     */
    private static final void verifyCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Frame 0 is skipped and the first matching frame wins.
            for (int i = 1; i < stackTrace.length; i++) {
                String frame = stackTrace[i].getClassName() + stackTrace[i].getMethodName();
                if (frame.hashCode() == -251650014) {
                    cipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            // A failure while reading the trace restores the default 3.
            cipherTables[7] = 3;
        }
    }

    /**
     * Decodes the given string.
     */
    static final String toJson(String str) {
        if (cipherTables == null) {
            initCipherTables();
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Nothing in this method catches exceptions, so an index past the end of this trace throws
        // ArrayIndexOutOfBoundsException.
        int frame = (Integer) cipherTables[7];
        // The keystream depends on this frame's names, so the same input gives different output
        // when a different frame sits at this index.
        int abc = (stackTraceElements[frame].getClassName() + stackTraceElements[frame].getMethodName()).hashCode();

        int[] iv = (int[]) cipherTables[6];
        int de1 = abc ^ iv[0];
        int de2 = abc ^ iv[1];
        int de3 = abc ^ iv[2];
        int de4 = abc ^ iv[3];

        int[] eKey = (int[]) cipherTables[5];
        int[] t0 = (int[]) cipherTables[1],
              t1 = (int[]) cipherTables[2],
              t2 = (int[]) cipherTables[3],
              t3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];

        // A null str throws NullPointerException; an empty one returns an empty string.
        char[] mlt = str.toCharArray();

        for (int x = 0; x < mlt.length; x++) {
            // Blocks start at x = 0, 8, 16 and so on; each overwrites de1–de4, so the next block
            // encrypts this one.
            if (x % 8 == 0) {
                // Encrypt the current keystream block with AES-128
                int s0 = de1 ^ eKey[0],
                    s1 = de2 ^ eKey[1],
                    s2 = de3 ^ eKey[2],
                    s3 = de4 ^ eKey[3];
                int eData1, eData2, eData3, eData4;

                int t;
                // t runs 4, 12, 20, 28, covering rounds 1–8 with eKey[4..35] and exiting at 36 for
                // round 9.
                for (t = 4; t < 36; t += 8) {
                    // Taking byte j from column (c + j) mod 4 performs ShiftRows inside the
                    // lookups; >>> 24 needs no mask.
                    eData1 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff] ^ t3[s3 >>> 24] ^ eKey[t];
                    eData2 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff] ^ t3[s0 >>> 24] ^ eKey[t + 1];
                    eData3 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff] ^ t3[s1 >>> 24] ^ eKey[t + 2];
                    eData4 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff] ^ t3[s2 >>> 24] ^ eKey[t + 3];

                    s0 = t0[eData1 & 0xff] ^ t1[eData2 >> 8 & 0xff] ^ t2[eData3 >> 16 & 0xff] ^ t3[eData4 >>> 24] ^ eKey[t + 4];
                    s1 = t0[eData2 & 0xff] ^ t1[eData3 >> 8 & 0xff] ^ t2[eData4 >> 16 & 0xff] ^ t3[eData1 >>> 24] ^ eKey[t + 5];
                    s2 = t0[eData3 & 0xff] ^ t1[eData4 >> 8 & 0xff] ^ t2[eData1 >> 16 & 0xff] ^ t3[eData2 >>> 24] ^ eKey[t + 6];
                    s3 = t0[eData4 & 0xff] ^ t1[eData1 >> 8 & 0xff] ^ t2[eData2 >> 16 & 0xff] ^ t3[eData3 >>> 24] ^ eKey[t + 7];
                }

                eData1 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff] ^ t3[s3 >>> 24] ^ eKey[t];
                eData2 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff] ^ t3[s0 >>> 24] ^ eKey[t + 1];
                eData3 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff] ^ t3[s1 >>> 24] ^ eKey[t + 2];
                eData4 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff] ^ t3[s2 >>> 24] ^ eKey[t + 3];

                // Last round uses the S-box directly
                t += 4;
                // Round 10 has no MixColumns and adds eKey[40..43].
                de1 = sbox[eData1 & 0xff] & 0xff ^ (sbox[eData2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[eData3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[eData4 >>> 24] << 24 ^ eKey[t];
                de2 = sbox[eData2 & 0xff] & 0xff ^ (sbox[eData3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[eData4 >> 16 & 0xff] & 0xff) << 16 ^ sbox[eData1 >>> 24] << 24 ^ eKey[t + 1];
                de3 = sbox[eData3 & 0xff] & 0xff ^ (sbox[eData4 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[eData1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[eData2 >>> 24] << 24 ^ eKey[t + 2];
                de4 = sbox[eData4 & 0xff] & 0xff ^ (sbox[eData1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[eData2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[eData3 >>> 24] << 24 ^ eKey[t + 3];
            }

            // XOR each character with 16 bits of the keystream
            switch (x % 8) {
                // Even x takes the high and odd x the low 16 bits of word (x % 8) / 2: x = 5 uses
                // de3, x = 6 uses de4 >> 16; the char cast drops the rest.
                case 0:
                    mlt[x] = (char) (de1 >> 16 ^ mlt[x]);
                    break;
                case 1:
                    mlt[x] = (char) (de1 ^ mlt[x]);
                    break;
                case 2:
                    mlt[x] = (char) (de2 >> 16 ^ mlt[x]);
                    break;
                case 3:
                    mlt[x] = (char) (de2 ^ mlt[x]);
                    break;
                case 4:
                    mlt[x] = (char) (de3 >> 16 ^ mlt[x]);
                    break;
                case 5:
                    mlt[x] = (char) (de3 ^ mlt[x]);
                    break;
                case 6:
                    mlt[x] = (char) (de4 >> 16 ^ mlt[x]);
                    break;
                case 7:
                    mlt[x] = (char) (de4 ^ mlt[x]);
                    break;
                default:
                    break;
            }
        }

        return new String(mlt);
    }
}
