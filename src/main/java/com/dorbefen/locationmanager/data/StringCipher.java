/*
 * Reverses an XOR of each character with 16 bits of an AES-128 keystream run in output-feedback
 * style, whose first block is four seed words XORed with the String hash of one stack frame's
 * class and method name. decrypt triggers initTables on first use, which stores the S-box, round
 * tables and 44-word key schedule in tetoras and then lets findCallerIndex put a frame index in
 * slot 7. Each call hashes that frame again and regenerates the keystream from the start; if the
 * loop throws, only the characters already processed are changed.
 */
package com.dorbefen.locationmanager.data;

public class StringCipher {
    /**
     * Slot 0 holds the S-box, 1–4 the round tables, 5 the key schedule, 6 the seed and 7 the
     * Integer frame index; null until initTables runs.
     */
    private static Object[] tetoras;

    /**
     * For rot 8, n = 0x11223344 gives 0x44112233.
     */
    private final static int rotateWord(int n, int rot) {
        /* Rotates n right by rot bits.*/
        return (n >>> rot) | (n << (32 - rot));
    }

    /**
     * Substitutes 32-bit input word 'w' by replacing its bytes with equivalent bytes in s-box.
     * @param sbox s-box to substitute with.
     * @param w 32-bit number to substitute.
     * @return 'w' with bytes substituted.
     */
    private final static int sBox(byte[] sbox, int w) {
        // Bytes are replaced in place from the lowest up; the top lookup needs no mask because <<
        // 24 pushes its sign bits out.
        int r = 0;
        try {
            r = (sbox[w & 0xFF]) & 0xFF;
            r |= ((sbox[(w >> 8) & 0xFF]) & 0xFF) << 8;
            r |= ((sbox[(w >> 16) & 0xFF]) & 0xFF) << 16;
            r |= sbox[(w >> 24) & 0xFF] << 24;
        } catch (Exception e) {
            return sbox[w & 0x7F] >> 8;
        }

        return r;
    }

    /**
     * Builds the s-box, round tables and key schedule.
     */
    private final static void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] tableOne = new int[256];
        int[] tableTwo = new int[256];
        int[] tableThree = new int[256];
        int[] tableFour = new int[256];
        int[] rcon = new int[30];

        // Calculate powers of 3 in GF(2^8)
        int t = 1;
        for (int i = 0 ; i < 256; i++) {
            powers[i] = t;
            // t ^ 2t is 3t in the field, with 2t reduced by 0x11B on overflow; as 3 generates the
            // field, powers covers every nonzero byte and powers[255] is 1 again.
            t ^= (t << 1) ^ ((t >>> 7) * 0x11B);
        }
        sbox[0] = (byte) 0x63;

        try {
            for (int i = 0 ; i < 255 ; i++) {
                // powers[255 - i] is the inverse of powers[i].
                t = powers[255-i];

                // Copying the byte into bits 8–15 makes the shifts by 4–7 rotate it; only the low
                // byte survives the cast.
                int t2 = t | (t << 8);

                sbox[powers[i]] = (byte) (t2 ^ (t2>>4) ^ (t2>>5) ^ (t2>>6) ^ (t2>>7) ^ 0x63);
            }

            for (int i = 0 ; i < 256 ; i++) {
                t = sbox[i] & 0xFF;
                // doubled is 2t: t = 0x80 gives 0x100 ^ 0x11B = 0x1B.
                int doubled = (t << 1) ^ ((t >>> 7) * 0x11B);

                // Column bytes from low to high are 2t, t, t, 3t.
                int b = ((t ^ doubled) << 24) ^ (t << 16) ^ (t << 8) ^ doubled;

                tableOne[i] = b;
                // Rotations by 8, 16 and 24 give each byte position of a column its own table.
                tableTwo[i] = (b << 8) | (b >>> 24);
                tableThree[i] = (b << 16) | (b >>> 16);
                tableFour[i] = (b << 24) | (b >>> 8);
            }

            t = 1;
            // The AES-128 expansion reads only rcon[0..9] of these thirty.
            for (int j = 0; j < 30; j++) {
                rcon[j] = t;

                t = (t << 1) ^ ((t >>> 7) * 0x11B);
            }
        } catch (Exception e) {
        }

        byte[] key = new byte[]{
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKey = new int[(rounds + 1) * 4];

        // initialise round key schedule:
        for (int j = 0; j < key.length / 4; j++) {
            // Key byte 4j is the lowest byte of word j; the top byte is unmasked because << 24
            // discards its sign bits.
            roundKey[j] = key[j * 4] & 0xFF
                    | (key[j * 4 + 1] & 0xFF) << 8
                    | (key[j * 4 + 2] & 0xFF) << 16
                    | key[j * 4 + 3] << 24;
        }

        // columns = 11 << 2 = 44.
        int columns = (rounds + 1) << 2;
        // expand the round key schedule:
        for (int i = keyWords; i < columns; i++) {
            int r = roundKey[i - 1];
            if (i % keyWords == 0) { // each keyWords'th column has different treatment
                // The rcon index i / 4 - 1 runs from 0 at i = 4 to 9 at i = 40; rotating right by
                // 8 shifts the little-endian key bytes by one.
                r = sBox(sbox, rotateWord(r, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                r = sBox(sbox, r);
            }
            roundKey[i] = roundKey[i - keyWords] ^ r;
        }

        int[] seed = new int[]{
                358993236,
                1298060515,
                -421330155,
                1209199727
        };

        // tetoras must be assigned before findCallerIndex runs, since that method writes slot 7.
        tetoras = new Object[]{ sbox, tableOne, tableTwo, tableThree, tableFour, roundKey, seed, null };

        // Default index kept when no frame hash matches.
        tetoras[7] = 3;
        findCallerIndex();
    }

    /**
     * Stores the stack depth of the frame whose class and method name hash to a fixed value.
     */
    private final static void findCallerIndex() {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();

            int count = ste.length;

            // Frame 0 is skipped; the first match ends the scan.
            for (int i = 1; i < count; i++) {
                StringBuilder sb = new StringBuilder();

                try {
                    sb.append(ste[i].getClassName()).append(ste[i].getMethodName());
                } catch (Exception e) {
                    // After a failed append slot 7 becomes 4, and the finally block still tests
                    // the partly built name.
                    tetoras[7] = 4;
                } finally {
                    // A return inside finally ends the method on a match even after an exception
                    // in the append.
                    if (sb.toString().hashCode() == -1960955788) {
                        tetoras[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tetoras[7] = 3;
        }
    }

    /**
     * Decrypts a string by XOR with an AES-128 keystream seeded from the calling frame's class and method name.
     * @param input input string.
     * @return Output string.
     */
    static final String decrypt(String input) {
        if (tetoras == null) {
            initTables();
        }
        int s0, s1, s2, s3, t0, t1, t2, t3, u0, u1, u2, u3, tt;

        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // This lookup is outside the try, so an index past the end of the trace throws from
        // decrypt.
        tt = (
                ste[(Integer) tetoras[7]].getClassName()
                        + ste[(Integer) tetoras[7]].getMethodName()
        ).hashCode();

        int[] seed = (int[])tetoras[6];

        // Each state word is a seed word XORed with the frame hash, so a different frame yields a
        // different keystream.
        s0 = tt ^ seed[0];
        s1 = tt ^ seed[1];
        s2 = tt ^ seed[2];
        s3 = tt ^ seed[3];

        int[] keySchedule = (int[])tetoras[5];

        int[] table0 = (int[])tetoras[1];
        int[] table1 = (int[])tetoras[2];
        int[] table2 = (int[])tetoras[3];
        int[] table3 = (int[])tetoras[4];

        byte[] sbox = (byte[])tetoras[0];

        // Empty input skips the loop and returns an empty string.
        char[] buffer = input.toCharArray();

        // Any exception in the loop is swallowed, leaving processed characters XORed and the rest
        // unchanged.
        try {
            for (int i = 0, ciphertextLength = buffer.length; i < ciphertextLength; i++) {
                // Fires at i = 0, 8, 16 and so on; s0–s3 are overwritten by the block's output, so
                // each block encrypts the previous one.
                if (i % 8 == 0) {
                    // Encrypt the keystream state for the next 8 characters
                    t0 = s0 ^ keySchedule[0];
                    t1 = s1 ^ keySchedule[1];
                    t2 = s2 ^ keySchedule[2];
                    t3 = s3 ^ keySchedule[3];

                    int k;
                    // k takes 4, 12, 20, 28, running rounds 1–8 with keySchedule[4..35] and
                    // leaving k = 36 for round 9.
                    for (k = 4; k < 36; k += 8) {
                        // Reading byte j from column (c + j) mod 4 folds ShiftRows into the
                        // lookups.
                        u0 = table0[t0 & 0xFF] ^ table1[(t1 >> 8) & 0xFF] ^ table2[(t2 >> 16) & 0xFF] ^ table3[(t3 >>> 24)] ^ keySchedule[k];
                        u1 = table0[t1 & 0xFF] ^ table1[(t2 >> 8) & 0xFF] ^ table2[(t3 >> 16) & 0xFF] ^ table3[(t0 >>> 24)] ^ keySchedule[k + 1];
                        u2 = table0[t2 & 0xFF] ^ table1[(t3 >> 8) & 0xFF] ^ table2[(t0 >> 16) & 0xFF] ^ table3[(t1 >>> 24)] ^ keySchedule[k + 2];
                        u3 = table0[t3 & 0xFF] ^ table1[(t0 >> 8) & 0xFF] ^ table2[(t1 >> 16) & 0xFF] ^ table3[(t2 >>> 24)] ^ keySchedule[k + 3];

                        t0 = table0[u0 & 0xFF] ^ table1[(u1 >> 8) & 0xFF] ^ table2[(u2 >> 16) & 0xFF] ^ table3[(u3 >>> 24)] ^ keySchedule[k + 4];
                        t1 = table0[u1 & 0xFF] ^ table1[(u2 >> 8) & 0xFF] ^ table2[(u3 >> 16) & 0xFF] ^ table3[(u0 >>> 24)] ^ keySchedule[k + 5];
                        t2 = table0[u2 & 0xFF] ^ table1[(u3 >> 8) & 0xFF] ^ table2[(u0 >> 16) & 0xFF] ^ table3[(u1 >>> 24)] ^ keySchedule[k + 6];
                        t3 = table0[u3 & 0xFF] ^ table1[(u0 >> 8) & 0xFF] ^ table2[(u1 >> 16) & 0xFF] ^ table3[(u2 >>> 24)] ^ keySchedule[k + 7];
                    }

                    u0 = table0[t0 & 0xFF] ^ table1[(t1 >> 8) & 0xFF] ^ table2[(t2 >> 16) & 0xFF] ^ table3[(t3 >>> 24)] ^ keySchedule[k];
                    u1 = table0[t1 & 0xFF] ^ table1[(t2 >> 8) & 0xFF] ^ table2[(t3 >> 16) & 0xFF] ^ table3[(t0 >>> 24)] ^ keySchedule[k + 1];
                    u2 = table0[t2 & 0xFF] ^ table1[(t3 >> 8) & 0xFF] ^ table2[(t0 >> 16) & 0xFF] ^ table3[(t1 >>> 24)] ^ keySchedule[k + 2];
                    u3 = table0[t3 & 0xFF] ^ table1[(t0 >> 8) & 0xFF] ^ table2[(t1 >> 16) & 0xFF] ^ table3[(t2 >>> 24)] ^ keySchedule[k + 3];

                    // Final round uses the plain s-box
                    int last = k + 4;
                    // Round 10 has no MixColumns; its key words are keySchedule[40..43].
                    s0 = sbox[u0 & 0xFF] & 0xFF ^ (sbox[(u1 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sbox[(u2 >> 16) & 0xFF] & 0xFF) << 16 ^ sbox[u3 >>> 24] << 24 ^ keySchedule[last];
                    s1 = sbox[u1 & 0xFF] & 0xFF ^ (sbox[(u2 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sbox[(u3 >> 16) & 0xFF] & 0xFF) << 16 ^ sbox[u0 >>> 24] << 24 ^ keySchedule[last + 1];
                    s2 = sbox[u2 & 0xFF] & 0xFF ^ (sbox[(u3 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sbox[(u0 >> 16) & 0xFF] & 0xFF) << 16 ^ sbox[u1 >>> 24] << 24 ^ keySchedule[last + 2];
                    s3 = sbox[u3 & 0xFF] & 0xFF ^ (sbox[(u0 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sbox[(u1 >> 16) & 0xFF] & 0xFF) << 16 ^ sbox[u2 >>> 24] << 24 ^ keySchedule[last + 3];
                }

                switch (i % 8) {
                    // Index i uses word (i % 8) / 2, its high half when i is even and low half
                    // when odd: i = 3 takes the low 16 bits of s1.
                    case 0: buffer[i] = (char) (s0 >> 16 ^ buffer[i]); break;
                    case 1: buffer[i] = (char) (s0 ^ buffer[i]); break;
                    case 2: buffer[i] = (char) (s1 >> 16 ^ buffer[i]); break;
                    case 3: buffer[i] = (char) (s1 ^ buffer[i]); break;
                    case 4: buffer[i] = (char) (s2 >> 16 ^ buffer[i]); break;
                    case 5: buffer[i] = (char) (s2 ^ buffer[i]); break;
                    case 6: buffer[i] = (char) (s3 >> 16 ^ buffer[i]); break;
                    case 7: buffer[i] = (char) (s3 ^ buffer[i]); break;

                    default: break;
                }
            }
        } catch (Exception e) {
        }

        // XOR is its own inverse, so output sent back through decrypt from the same frame restores
        // the input.
        return new String(buffer);
    }
}
