/*
 * Decrypts a string by XORing its chars with an AES-128 keystream, so running it again from the
 * same call site gives back the input. On the first call, decrypt builds the S-box, the four
 * lookup tables, the expanded key and a stack frame index, and keeps them all in the shared
 * cipherTables array. Each later call hashes the class and method name of the stack frame at that
 * index and mixes the hash into a fixed four-word seed. It then encrypts that block over and over,
 * feeding each output back in, and spends each 128-bit output on eight chars.
 */
package com.dorbefen.locationmanager.adapter;

public class StringDecrypter {

    // [0] S-box, [1..4] T-boxes, [5] round keys, [6] seed, [7] caller frame index
    private static Object[] cipherTables;

    /**
     * Java uses only the low five bits of a shift count, so -shiftAmount acts as 32 - shiftAmount.
     * With 8, the low byte moves to the top.
     */
    private static final int rotateRight(int word, int shiftAmount) {
        return word >>> shiftAmount | word << -shiftAmount;
    }

    /**
     * Passes each of the four bytes of w through the S-box and keeps its position. Shifting the
     * top byte left by 24 drops its sign-extended bits, so it needs no 0xff mask.
     */
    private static final int subWord(byte[] sbox, int w) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[w & 0xff] & 0xff | (sbox[w >> 8 & 0xff] & 0xff) << 8 | (sbox[w >> 16 & 0xff] & 0xff) << 16
                    | sbox[w >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[w & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final void initTables() {
        int[] loopPow = new int[256];
        byte[] sbox = new byte[256];
        int[] box0 = new int[256];
        int[] box1 = new int[256];
        int[] box2 = new int[256];
        int[] box3 = new int[256];
        int[] roundConstants = new int[30];

        // powers of 3 in GF(2^8)
        int i = 1;
        // 283 is 0x11B, the AES reduction polynomial, and i ^ xtime(i) is 3*i, so the values run
        // 1, 3, 5, 15, … until they repeat after 255 steps.
        for (int idx = 0; idx < 256; idx++) {
            loopPow[idx] = i;
            i ^= i << 1 ^ (i >>> 7) * 283;
        }

        // Zero has no inverse, so it maps straight to the affine constant 0x63.
        sbox[0] = 99;

        // S-box from multiplicative inverse and affine transform
        for (int idx = 0; idx < 255; idx++) {
            // loopPow[255 - idx] is the inverse of loopPow[idx], since 3^255 = 1. For idx 0 both
            // are 1.
            int itb = loopPow[255 - idx];
            // Copying the byte into bits 8–15 lets the right shifts by 4–7 act as 8-bit left
            // rotations by 4–1, and the byte cast keeps only the low 8 bits.
            itb = itb | itb << 8;
            sbox[loopPow[idx]] = (byte) (itb ^ (itb >> 4 ^ itb >> 5 ^ itb >> 6 ^ itb >> 7) ^ 0x63);
        }

        // T-boxes combining SubBytes and MixColumns
        for (int idx = 0; idx < 256; idx++) {
            int gen = sbox[idx] & 0xff;
            int doubled = gen << 1 ^ (gen >>> 7) * 283;
            // Packs the MixColumns column (2s, s, s, 3s) from the low byte to the high byte, with
            // doubled = 2s and gen ^ doubled = 3s.
            int t = ((gen ^ doubled) << 24 ^ gen << 16 ^ gen << 8 ^ doubled) & ~0;

            box0[idx] = t;
            // t >>> -8 is t >>> 24, so each table is box0 rotated left by 8, 16 or 24 bits, one
            // for each row position.
            box1[idx] = t << 8 | t >>> -8;
            box2[idx] = t << 16 | t >>> -16;
            box3[idx] = t << 24 | t >>> -24;
        }

        int rc = 1;
        // Gives 1, 2, 4, …, 0x80, 0x1B, 0x36, …. A 128-bit key uses only indices 0–9.
        for (int idx = 0; idx < 30; idx++) {
            roundConstants[idx] = rc;
            rc = rc << 1 ^ (rc >>> 7) * 283;
        }

        // AES-128 key (placeholder)
        byte[] key = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        int keyWords = 4;
        int rounds = keyWords + 6;
        // Four key words give 10 rounds and need 44 schedule words.
        int[] keySchedule = new int[(rounds + 1) * 4];

        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            // + binds tighter than &, so the index is ((word >> 2) * 4 + word) & 3, which for word
            // 0–3 is just word. Key bytes are packed little-endian.
            keySchedule[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }

        // Parses as (rounds + 1) << 2, which is 44.
        int scheduleLength = rounds + 1 << 2;
        for (int pos = keyWords; pos < scheduleLength; pos++) {
            // (x >> 2) * 4 + (x & 3) is x itself, so the schedule is a flat array of words.
            int temp = keySchedule[(pos - 1 >> 2) * 4 + (pos - 1 & 3)];
            if (pos % keyWords == 0) {
                // On a little-endian word, rotating right by 8 moves the first byte to the end
                // (RotWord), and the round constant lands in the first byte.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[pos / keyWords - 1];
            } else if (keyWords > 6 && pos % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            keySchedule[(pos >> 2) * 4 + (pos & 3)] = keySchedule[(pos - keyWords >> 2) * 4 + (pos - keyWords & 3)] ^ temp;
        }

        int[] nonce = new int[] {-1789609845, 1232398671, -666057560, -2071413227};

        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = box0;
        tables[2] = box1;
        tables[3] = box2;
        tables[4] = box3;
        tables[5] = keySchedule;
        tables[6] = nonce;
        cipherTables = tables;

        // Frame index 3 stays in place unless findCallerIndex finds a matching frame.
        cipherTables[7] = 3;
        findCallerIndex();
    }

    /**
     * Walks the current stack for the frame whose class name plus method name hashes to the fixed
     * constant, and stores that frame's index for decrypt.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            int len = elements.length;
            int callerHash = -2093794031;

            for (int eid = 1; eid < len; eid++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(elements[eid].getClassName()).append(elements[eid].getMethodName());
                } catch (Exception e) {
                    // Index 4 is set when reading a frame fails, but the finally block still tests
                    // whatever the builder holds.
                    cipherTables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == callerHash) {
                        cipherTables[7] = eid;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the per-frame try resets the index to 3.
            cipherTables[7] = 3;
        }
    }

    /**
     *    Decrypt string using AES algorithm.
     */
    static final String decrypt(String toDecrypt) {

        if (cipherTables == null) {
            initTables();
        }

        // Reads the frame at the stored index from this method's own stack, so the keystream
        // depends on which class and method is at that depth.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StringBuilder builder = new StringBuilder().
                append(elements[(int) cipherTables[7]].getClassName()).
                append(elements[(int) cipherTables[7]].getMethodName());
        int callerHash = builder.toString().hashCode();

        int[] seed = (int[]) cipherTables[6];
        // The starting block is the seed with the caller hash XORed into every word.
        int w0 = callerHash ^ seed[0];
        int w1 = callerHash ^ seed[1];
        int w2 = callerHash ^ seed[2];
        int w3 = callerHash ^ seed[3];

        int[] keyTable = (int[]) cipherTables[5];

        int[] box0 = (int[]) cipherTables[1];
        int[] box1 = (int[]) cipherTables[2];
        int[] box2 = (int[]) cipherTables[3];
        int[] box3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];

        char[] chars = toDecrypt.toCharArray();

        // An empty input skips the loop and comes back empty. Output length always equals input
        // length.
        for (int position = 0; position < chars.length; position++) {
            // every 8 chars the state block is encrypted again to give the next keystream block
            if (position % 8 == 0) {
                // Initial AddRoundKey with schedule words 0–3.
                int s0 = w0 ^ keyTable[0];
                int s1 = w1 ^ keyTable[1];
                int s2 = w2 ^ keyTable[2];
                int s3 = w3 ^ keyTable[3];

                int round;
                int nextRound;
                // Each pass does two full rounds. round takes the values 4, 12, 20 and 28, so
                // eight rounds use keys 4–35 and the loop exits with round = 36.
                for (round = 4; round < 36; round = nextRound + 4) {
                    // Each output word takes byte k from column i + k. This is ShiftRows, and the
                    // T-boxes add SubBytes and MixColumns.
                    int t0 = box0[s0 & 0xff] ^ box1[s1 >> 8 & 0xff] ^ box2[s2 >> 16 & 0xff] ^ box3[s3 >>> 24]
                            ^ keyTable[round];
                    int t1 = box0[s1 & 0xff] ^ box1[s2 >> 8 & 0xff] ^ box2[s3 >> 16 & 0xff] ^ box3[s0 >>> 24]
                            ^ keyTable[round + 1];
                    int t2 = box0[s2 & 0xff] ^ box1[s3 >> 8 & 0xff] ^ box2[s0 >> 16 & 0xff] ^ box3[s1 >>> 24]
                            ^ keyTable[round + 2];
                    int t3 = box0[s3 & 0xff] ^ box1[s0 >> 8 & 0xff] ^ box2[s1 >> 16 & 0xff] ^ box3[s2 >>> 24]
                            ^ keyTable[round + 3];
                    nextRound = round + 4;
                    s0 = box0[t0 & 0xff] ^ box1[t1 >> 8 & 0xff] ^ box2[t2 >> 16 & 0xff] ^ box3[t3 >>> 24]
                            ^ keyTable[nextRound];
                    s1 = box0[t1 & 0xff] ^ box1[t2 >> 8 & 0xff] ^ box2[t3 >> 16 & 0xff] ^ box3[t0 >>> 24]
                            ^ keyTable[nextRound + 1];
                    s2 = box0[t2 & 0xff] ^ box1[t3 >> 8 & 0xff] ^ box2[t0 >> 16 & 0xff] ^ box3[t1 >>> 24]
                            ^ keyTable[nextRound + 2];
                    s3 = box0[t3 & 0xff] ^ box1[t0 >> 8 & 0xff] ^ box2[t1 >> 16 & 0xff] ^ box3[t2 >>> 24]
                            ^ keyTable[nextRound + 3];
                }

                // Ninth full round, with keys 36–39.
                int t0 = box0[s0 & 0xff] ^ box1[s1 >> 8 & 0xff] ^ box2[s2 >> 16 & 0xff] ^ box3[s3 >>> 24]
                        ^ keyTable[round];
                int t1 = box0[s1 & 0xff] ^ box1[s2 >> 8 & 0xff] ^ box2[s3 >> 16 & 0xff] ^ box3[s0 >>> 24]
                        ^ keyTable[round + 1];
                int t2 = box0[s2 & 0xff] ^ box1[s3 >> 8 & 0xff] ^ box2[s0 >> 16 & 0xff] ^ box3[s1 >>> 24]
                        ^ keyTable[round + 2];
                int t3 = box0[s3 & 0xff] ^ box1[s0 >> 8 & 0xff] ^ box2[s1 >> 16 & 0xff] ^ box3[s2 >>> 24]
                        ^ keyTable[round + 3];

                // final round: SubBytes and ShiftRows only
                int aesFinal = round + 4;
                // Writing the result back into w0–w3 makes the next block the encryption of this
                // one, in output-feedback fashion, using keys 40–43.
                w0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ keyTable[aesFinal];
                w1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ keyTable[aesFinal + 1];
                w2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ keyTable[aesFinal + 2];
                w3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ keyTable[aesFinal + 3];
            }

            // Each word covers two chars, the high 16 bits for the even position and the low 16
            // bits for the odd one. For example, position 5 uses the low half of w2, and the char
            // cast keeps 16 bits.
            switch (position % 8) {
                case 0:
                    chars[position] = (char) (w0 >> 16 ^ chars[position]);
                    break;
                case 1:
                    chars[position] = (char) (w0 ^ chars[position]);
                    break;
                case 2:
                    chars[position] = (char) (w1 >> 16 ^ chars[position]);
                    break;
                case 3:
                    chars[position] = (char) (w1 ^ chars[position]);
                    break;
                case 4:
                    chars[position] = (char) (w2 >> 16 ^ chars[position]);
                    break;
                case 5:
                    chars[position] = (char) (w2 ^ chars[position]);
                    break;
                case 6:
                    chars[position] = (char) (w3 >> 16 ^ chars[position]);
                    break;
                case 7:
                    chars[position] = (char) (w3 ^ chars[position]);
                    break;
                default:
                    break;
            }
        }

        return new String(chars);
    }
}
