/*
 * Decodes strings by XOR with an AES-128 keystream run in output-feedback mode. On the first
 * decrypt call, initTables builds the S-box, four encryption lookup tables and the 44-word key
 * schedule, and stores them in the shared tables array together with a seed and a stack-frame
 * index, so that array must be filled before any decoding. decrypt then hashes the class and
 * method name of the stack frame at that index and mixes the hash into the seed to form the first
 * block. It encrypts that block repeatedly, and each 128-bit output gives eight 16-bit masks for
 * the next eight chars.
 */
package com.dorbefen.locationmanager.util;

/**
 * Decodes obfuscated string constants with an AES-based keystream that is
 * salted with the class and method name of a calling stack frame.
 */
public class HeadlessScheduler$Util {
    // S-box, round tables, key schedule, seed and caller frame index.
    private static Object[] tables;

    /**
     * Rotates right by bits. A negative shift count uses only its low five bits, so -8 acts as 24
     * and rotate(v, 8) returns (v >>> 8) | (v << 24). On words packed little-endian this is the
     * AES RotWord step.
     */
    private static final int rotate(int value, int bits) {
        return (value >>> bits) | (value << -bits);
    }

    /**
     * Packs the four S-box outputs back into the same byte positions. The top byte is left signed
     * because the shift by 24 discards its sign extension.
     */
    private static final int substituteWord(byte[] table, int word) {
        // Substitute each byte of the word through the S-box.
        return table[word & 0xff] & 0xff
                | ((table[(word >> 8) & 0xff] & 0xff) << 8)
                | ((table[(word >> 16) & 0xff] & 0xff) << 16)
                | (table[(word >> 24) & 0xff] << 24);
    }

    /**
     * Must run before decrypt reads any slot. The findCallerIndex call comes last because it
     * writes slot 7 of the already assigned array.
     */
    private static final void initTables() {
        // Exponent table of GF(2^8).
        int exp = 1;
        // etab[i] holds 3^i in GF(2^8): each step XORs exp with xtime(exp), which multiplies it by
        // 3, and 0x011B clears any bit 8. Example: 1, 3, 5, 15.
        int[] etab = new int[256];

        for (int i = 0; i < 256; i++) {
            etab[i] = exp;
            exp ^= (exp << 1) ^ ((exp >>> 7) * 0x011B);
        }

        byte[] table = new byte[256];
        // Zero has no inverse, so its entry is set directly to the affine constant.
        table[0] = 0x63;

        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] t4 = new int[256];
        int[] roots = new int[30];
        try {
            // S-box.
            for (int i = 0; i < 255; i++) {
                // Since 3 has order 255, etab[255 - i] is the multiplicative inverse of etab[i].
                final int t = etab[255 - i];
                // Doubling the byte into 16 bits lets right shifts by 4, 5, 6 and 7 act as left
                // rotations of the low byte by 4, 3, 2 and 1, which is the AES affine transform.
                int x = t | (t << 8);
                x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
                table[etab[i]] = (byte) (x ^ 0x63);
            }

            // Round tables.
            for (int i = 0; i < 256; i++) {
                int x = table[i] & 0xff;
                // q is 2x in GF(2^8) and xq is 3x. The 0x011B XOR keeps q below 256.
                int q = (x << 1) ^ ((x >>> 7) * 0x011B);
                int xq = x ^ q;
                x = (xq << 24) ^ (x << 16) ^ (x << 8) ^ (q); // x^q:x:x:q
                x = x & ~0;
                t1[i] = x;
                // t2 to t4 are t1 rotated left by 8, 16 and 24 bits, so there is one table per
                // byte position of a column.
                t2[i] = (x << 8) | (x >>> 24);
                t3[i] = (x << 16) | (x >>> 16);
                t4[i] = (x << 24) | (x >>> 8);
            }

            // Compute round constants
            int xt = 1;
            // roots[i] is 2^i in GF(2^8): 1, 2, 4, ..., 0x80, 0x1B, 0x36. Only indices 0 to 9 are
            // read with a 16-byte key.
            for (int i = 0; i < 30; i++) {
                roots[i] = xt;
                xt = (xt << 1) ^ ((xt >>> 7) * 0x011B);
            }
        } catch (Exception e) {
        }

        // Cipher key (placeholder).
        byte[] key = new byte[16];

        // A 16-byte key gives Nk = 4 and Nr = 10, so w holds 44 words: 11 round keys of four
        // columns each.
        int Nb = 4;
        int Nk = key.length / 4;
        int Nr = Nk + 6;
        int[] w = new int[Nb * (Nr + 1)];
        try {
            for (int k = 0, x = 0; x < key.length; k++, x += 4) {
                // Bytes are packed little-endian. The index expression reduces to k, so w[k] takes
                // key bytes 4k to 4k+3.
                w[k % 4 + (k >> 2) * 4] = (key[x] & 0xff | (key[x + 1] & 0xff) << 8 |
                        (key[x + 2] & 0xff) << 16 | (key[x + 3] << 24));
            }

            // Continue generating words.
            int wordCount = Nb * (Nr + 1);
            for (int t = Nk; t < wordCount; t++) {
                // Each new word is built from the previous word and the word Nk places back.
                int tmp = w[((t - 1) >> 2) * 4 + ((t - 1) & 3)];
                // Words t = 4, 8, ..., 40 are rotated, substituted and XORed with roots[t/4 - 1].
                if (t % Nk == 0) {
                    // First word in Nk.
                    tmp = substituteWord(table, rotate(tmp, 8)) ^ roots[t / Nk - 1];
                } else {
                    if (Nk > 6 && t % Nk == 4) {
                        tmp = substituteWord(table, tmp);
                    }
                }
                w[(t >> 2) * 4 + (t & 3)] = tmp ^ w[((t - Nk) >> 2) * 4 + ((t - Nk) & 3)];
            }
        } catch (Exception e) {
        }

        // Seed mixed with the caller hash (placeholder).
        int[] seed = new int[]{0, 0, 0, 0};

        // Slot 7 starts null and is set to 3 before the scan, so a search with no match leaves 3
        // as the index.
        tables = new Object[] { table, t1, t2, t3, t4, w, seed, null };

        // Compute caller index now.
        tables[7] = 3;
        findCallerIndex();
    }

    private static final void findCallerIndex() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            // Hash of the class and method name of the frame used as salt.
            int targetHash = -1875089389;
            for (int i = 1, u = st.length; i < u; i++) {
                String classAndMethodName = "";
                try {
                    classAndMethodName = st[i].getClassName() + st[i].getMethodName();
                } catch (Exception e) {
                    // If reading a frame throws, the index becomes 4. The finally block then
                    // compares the hash of the empty name, and the loop goes on.
                    tables[7] = 4;
                } finally {
                    if (classAndMethodName.hashCode() == targetHash) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e2) {
            tables[7] = 3;
        }
    }

    /**
     * Decodes "value" by XOR with an AES output-feedback keystream whose first
     * block is derived from the hash of the calling frame's class and method name.
     */
    static final String decrypt(String value) {
        // The tables are built lazily on the first call.
        if (tables == null) {
            initTables();
        }

        // Salt with the hash of the caller class+method.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // The frame at the stored index salts the keystream, so the same input decodes differently
        // when it is reached from another class or method. An index beyond the current stack depth
        // throws here, outside the try.
        String classAndMethodName = st[(int)tables[7]].getClassName() + st[(int)tables[7]].getMethodName();
        int hash = classAndMethodName.hashCode();


        // Initial feedback block.
        int c1 = hash ^ ((int[])tables[6])[0];
        int c2 = hash ^ ((int[])tables[6])[1];
        int c3 = hash ^ ((int[])tables[6])[2];
        int c4 = hash ^ ((int[])tables[6])[3];

        int[] w = (int[])tables[5];
        int[] ot1 = (int[])tables[1];
        int[] ot2 = (int[])tables[2];
        int[] ot3 = (int[])tables[3];
        int[] ot4 = (int[])tables[4];
        byte[] table = (byte[])tables[0];
        int t1, t2, t3, t4;
        // toCharArray returns a new array, so value itself is not changed.
        char[] chars = value.toCharArray();
        try {
            for (int i = 0, u = chars.length; i < u; i++) {
                // A new block is encrypted at chars 0, 8, 16 and so on. Its output overwrites c1
                // to c4, which serve both as the keystream and as the next block's input.
                if (i % 8 == 0) {
                    // Encrypt the feedback block to get the next eight keystream chars.
                    t1 = c1 ^ w[0];
                    t2 = c2 ^ w[1];
                    t3 = c3 ^ w[2];
                    t4 = c4 ^ w[3];

                    int x;
                    // Each pass does two full rounds at x = 4, 12, 20 and 28, covering rounds 1 to
                    // 8 with w[4..35]. x leaves the loop as 36.
                    for (x = 4; x < 36; x += 8) {
                        // Each word takes byte 0 of its own column and bytes 1 to 3 of the next
                        // three columns (ShiftRows). The table lookups apply SubBytes and
                        // MixColumns together.
                        int r1 = ot1[(t1) & 0xff] ^ ot2[(t2 >> 8) & 0xff] ^ ot3[(t3 >> 16) & 0xff] ^ ot4[t4 >>> 24] ^ w[x];
                        int r2 = ot1[(t2) & 0xff] ^ ot2[(t3 >> 8) & 0xff] ^ ot3[(t4 >> 16) & 0xff] ^ ot4[t1 >>> 24] ^ w[x + 1];
                        int r3 = ot1[(t3) & 0xff] ^ ot2[(t4 >> 8) & 0xff] ^ ot3[(t1 >> 16) & 0xff] ^ ot4[t2 >>> 24] ^ w[x + 2];
                        int r4 = ot1[(t4) & 0xff] ^ ot2[(t1 >> 8) & 0xff] ^ ot3[(t2 >> 16) & 0xff] ^ ot4[t3 >>> 24] ^ w[x + 3];

                        t1 = ot1[(r1) & 0xff] ^ ot2[(r2 >> 8) & 0xff] ^ ot3[(r3 >> 16) & 0xff] ^ ot4[r4 >>> 24] ^ w[x + 4];
                        t2 = ot1[(r2) & 0xff] ^ ot2[(r3 >> 8) & 0xff] ^ ot3[(r4 >> 16) & 0xff] ^ ot4[r1 >>> 24] ^ w[x + 5];
                        t3 = ot1[(r3) & 0xff] ^ ot2[(r4 >> 8) & 0xff] ^ ot3[(r1 >> 16) & 0xff] ^ ot4[r2 >>> 24] ^ w[x + 6];
                        t4 = ot1[(r4) & 0xff] ^ ot2[(r1 >> 8) & 0xff] ^ ot3[(r2 >> 16) & 0xff] ^ ot4[r3 >>> 24] ^ w[x + 7];
                    }

                    // Round 9 uses w[36..39], at the x left by the loop.
                    int r1 = ot1[(t1) & 0xff] ^ ot2[(t2 >> 8) & 0xff] ^ ot3[(t3 >> 16) & 0xff] ^ ot4[t4 >>> 24] ^ w[x];
                    int r2 = ot1[(t2) & 0xff] ^ ot2[(t3 >> 8) & 0xff] ^ ot3[(t4 >> 16) & 0xff] ^ ot4[t1 >>> 24] ^ w[x + 1];
                    int r3 = ot1[(t3) & 0xff] ^ ot2[(t4 >> 8) & 0xff] ^ ot3[(t1 >> 16) & 0xff] ^ ot4[t2 >>> 24] ^ w[x + 2];
                    int r4 = ot1[(t4) & 0xff] ^ ot2[(t1 >> 8) & 0xff] ^ ot3[(t2 >> 16) & 0xff] ^ ot4[t3 >>> 24] ^ w[x + 3];

                    // Final round.
                    c1 = table[r1 & 0xff] & 0xff
                            ^ ((table[(r2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((table[(r3 >> 16) & 0xff] & 0xff) << 16)
                            ^ (table[r4 >>> 24] << 24) ^ w[x + 4];
                    c2 = table[r2 & 0xff] & 0xff
                            ^ ((table[(r3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((table[(r4 >> 16) & 0xff] & 0xff) << 16)
                            ^ (table[r1 >>> 24] << 24) ^ w[x + 5];
                    c3 = table[r3 & 0xff] & 0xff
                            ^ ((table[(r4 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((table[(r1 >> 16) & 0xff] & 0xff) << 16)
                            ^ (table[r2 >>> 24] << 24) ^ w[x + 6];
                    c4 = table[r4 & 0xff] & 0xff
                            ^ ((table[(r1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((table[(r2 >> 16) & 0xff] & 0xff) << 16)
                            ^ (table[r3 >>> 24] << 24) ^ w[x + 7];
                }

                // XOR each char with the next 16 bits of the keystream block.
                switch (i % 8) {
                    case 0: {
                        // The compound assignment narrows to char, so only the low 16 bits of the
                        // shifted word apply, and sign bits from >> are dropped. Example: i = 9
                        // takes the low half of c1 from the second block.
                        chars[i] ^= (c1 >> 16);
                        break;
                    }
                    case 1: {
                        chars[i] ^= c1;
                        break;
                    }
                    case 2: {
                        chars[i] ^= (c2 >> 16);
                        break;
                    }
                    case 3: {
                        chars[i] ^= c2;
                        break;
                    }
                    case 4: {
                        chars[i] ^= (c3 >> 16);
                        break;
                    }
                    case 5: {
                        chars[i] ^= c3;
                        break;
                    }
                    case 6: {
                        chars[i] ^= (c4 >> 16);
                        break;
                    }
                    case 7: {
                        chars[i] ^= c4;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Keep the chars decoded so far.
        }
        // A zero-length input skips the loop and gives a zero-length string.
        return new String(chars);
    }
}
