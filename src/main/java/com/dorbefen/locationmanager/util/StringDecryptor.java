/*
 * Turns an encrypted string back into text by XORing each char with a keystream from an AES-128
 * style cipher whose tables and round keys are built on the first call and kept in
 * decryptionTables. The first block comes from four fixed words, each XORed with the hash of the
 * class name plus method name of one stack frame. That depth is fixed once, when the tables are
 * built, by matching a fixed hash. Every later call reads the same depth, so the output depends on
 * where decryptString is called from. Each cipher output is encrypted again for the next 8 chars,
 * so the same XOR both encrypts and decrypts.
 */
package com.dorbefen.locationmanager.util;

/**
 * Utils for string decryption. Strings are decrypted with an AES-based keystream
 * whose starting block is derived from the class and method name of the calling frame.
 */
public class StringDecryptor {

    /**
     * Eight slots, filled by initTables: 0 the S-box, 1 to 4 the four round tables, 5 the expanded
     * round keys, 6 the four seed words and 7 an Integer stack depth. decryptString reads them by
     * these indices, so the order must stay.
     */
    private static Object[] decryptionTables;

    /**
     * Java masks shift counts to five bits, so a << -b is a << (32 - b). For example,
     * rotateRight(0x12345678, 8) gives 0x78123456.
     */
    private static final int rotateRight(int a, int b)
    {
        return a << -b | a >>> b;
    }

    private static final int substituteWord(byte[] sbox, int word)
    {
        int fallback = sbox[14] << 16;
        try {
            // Each of the four bytes goes through the S-box and stays in its byte position. The
            // top byte needs no mask because the sign bits move past bit 31.
            return sbox[(word & 255)] & 255 | (sbox[(word >> 8 & 255)] & 255) << 8 | (sbox[(word >> 16 & 255)] & 255) << 16 | sbox[(word >> 24 & 255)] << 24;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {}
        }
        return fallback;
    }

    private static final void initTables()
    {
        int[] expLookup = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];

        // Powers of 3 in GF(2^8)
        int temp2 = 1;
        // expLookup[i] is 3^i in GF(2^8). temp ^ temp << 1 multiplies by 3, and (temp >>> 7) * 283
        // reduces by the field polynomial 0x11B when bit 8 is set: 1, 3, 5, 15, 17 and so on.
        // Entries 0 to 254 hit each nonzero byte once.
        for (int i = 0; i < 256; i++) {
            expLookup[i] = temp2;
            temp2 = temp2 ^ temp2 << 1 ^ (temp2 >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to 0x63, the affine constant.
        sbox[0] = 99;
        try {
            // S-box from the multiplicative inverse and the affine transform
            for (int i = 0; i < 255; i++) {
                // Because 3^255 = 1, 3^(255 - i) is the inverse of 3^i. Copying it into both bytes
                // makes the right shifts act as 8-bit rotations, and the byte cast keeps the low
                // eight bits.
                int inverse = expLookup[255 - i];
                int doubled = inverse | inverse << 8;
                sbox[expLookup[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }

            for (int i = 0; i < 256; i++)
            {
                int value = sbox[i] & 255;
                int temp = value << 1 ^ (value >>> 7) * 283;
                // Reading from the low byte to the high byte, the column is 2s, s, s, 3s for s =
                // S(i), one MixColumns column. table1 to table3 are the same column rotated by 8,
                // 16 and 24 bits, so a full round costs four lookups and XORs per word.
                int column = (value ^ temp) << 24 ^ value << 16 ^ value << 8 ^ temp;
                table0[i] = column;
                table1[i] = column << 8 | column >>> 24;
                table2[i] = column << 16 | column >>> 16;
                table3[i] = column << 24 | column >>> 8;
            }

            temp2 = 1;
            for (int i = 0; i < 30; i++)
            {
                rcon[i] = temp2;
                // rcon holds the powers of 2 in the same field: 1, 2, 4, ..., 0x80, 0x1B, 0x36. A
                // 10-round schedule reads only rcon[0] to rcon[9].
                temp2 = temp2 << 1 ^ (temp2 >>> 7) * 283;
            }
        } catch (Exception e) {}

        byte[] aesKey = new byte[16];
        try {
            aesKey[0] = 0;
            aesKey[1] = 0;
            aesKey[2] = 0;
            aesKey[3] = 0;
            aesKey[4] = 0;
            aesKey[5] = 0;
            aesKey[6] = 0;
            aesKey[7] = 0;
        }
        catch (Exception e) {}
        finally {
            aesKey[8] = 0;
            aesKey[9] = 0;
            aesKey[10] = 0;
            aesKey[11] = 0;
            aesKey[12] = 0;
            aesKey[13] = 0;
            aesKey[14] = 0;
            aesKey[15] = 0;
        }

        // Key schedule
        int keyWords = 4;
        // 4 key words give 10 rounds, hence 11 round keys of 4 words each, which is 44 ints.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            int word = 0;
            for (int offset = 0; offset < 16; offset += 4) {
                // Key bytes are packed little-endian, so aesKey[0] becomes the low byte of word 0.
                roundKeys[(word >> 2) * 4 + word & 3] = aesKey[offset] & 255 | (aesKey[offset + 1] & 255) << 8 | (aesKey[offset + 2] & 255) << 16 | aesKey[offset + 3] << 24;
                word++;
            }
            // + binds tighter than <<, so this is 11 << 2 = 44.
            int totalWords = rounds + 1 << 2;
            for (int i = keyWords; i < totalWords; i++) {
                int previous = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Every fourth word is rotated, run through the S-box and XORed with a round
                // constant. For example, i = 4 uses rcon[0] and i = 40 uses rcon[9]. The keyWords
                // > 6 branch cannot run with 4 key words.
                if (i % keyWords == 0) {
                    previous = substituteWord(sbox, rotateRight(previous, 8)) ^ rcon[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    previous = substituteWord(sbox, previous);
                }
                // (i >> 2) * 4 + (i & 3) equals i, so this is w[i] = w[i - 4] ^ temp.
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ previous;
            }
        } catch (Exception e) {}

        int[] temp4 = new int[4];
        temp4[0] = -701242307;
        temp4[1] = -343742268;
        temp4[2] = 1631513039;
        temp4[3] = -2085712547;
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = temp4;
        decryptionTables = tables;
        // Depth 3 is the value used if checkCallerHash finds no matching frame.
        decryptionTables[7] = 3;
        // This must come after decryptionTables is assigned, because the call writes slot 7.
        checkCallerHash();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void checkCallerHash()
    {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int expectedHash = 1151043690;
            // The depth is counted in this stack, which has checkCallerHash and initTables on top.
            // decryptString later reads the same index from its own, shallower stack.
            for (int i = 1; i < length; i++) {
                StringBuilder frameName = new StringBuilder();
                try {
                    try {
                        frameName = frameName.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                    } catch (Exception e) {
                        // If reading a frame fails, the depth falls back to 4 and the search goes
                        // on.
                        decryptionTables[7] = 4;
                    }
                }
                finally {
                    // The finally block makes the hash test run even after a failure, on whatever
                    // frameName holds at that point.
                    if (frameName.toString().hashCode() == expectedHash) {
                        decryptionTables[7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            decryptionTables[7] = 3;
        }
    }

    /**
     * The output has the same length as the input, and an empty string comes back empty. A null
     * argument throws at toCharArray, after the tables are built.
     */
    static final String decryptString(String encString)
    {
        if (decryptionTables == null) {
            initTables();
        }
        // Both getStackTrace calls are made here, so the frame read is counted from this method.
        // The same ciphertext decrypts differently from a different calling frame.
        int t = (Thread.currentThread().getStackTrace()[((Integer)decryptionTables[7]).intValue()].getClassName() + Thread.currentThread().getStackTrace()[((Integer)decryptionTables[7]).intValue()].getMethodName()).hashCode();
        int[] r = (int[])decryptionTables[6];
        int a = t ^ r[0];
        int b = t ^ r[1];
        int c = t ^ r[2];
        int d = t ^ r[3];
        r = (int[])decryptionTables[5];
        int[] t0 = (int[])decryptionTables[1];
        int[] t1 = (int[])decryptionTables[2];
        int[] t2 = (int[])decryptionTables[3];
        int[] t3 = (int[])decryptionTables[4];
        byte[] SBOX = (byte[])decryptionTables[0];
        char[] temp = encString.toCharArray();
        try
        {
            int n = temp.length;
            for (int counter = 0; counter < n; counter++)
            {
                // Encrypt the previous block every 8 characters to extend the keystream
                if (counter % 8 == 0)
                {
                    // The block is first XORed with round key 0.
                    int x0 = a ^ r[0];
                    int x1 = b ^ r[1];
                    int x2 = c ^ r[2];
                    int x3 = d ^ r[3];

                    int keyBegin;
                    // keyBegin takes the values 4, 12, 20 and 28, so the loop runs two rounds each
                    // time. That is 8 rounds on keys 4 to 35, then one T-table round on 36 to 39
                    // and the final S-box round on 40 to 43: 10 rounds in all.
                    for (keyBegin = 4; keyBegin < 36; keyBegin += 8)
                    {
                        int y0 = t0[(x0 & 0xFF)] ^ t1[(x1 >> 8 & 0xFF)] ^ t2[(x2 >> 16 & 0xFF)] ^ t3[(x3 >>> 24)] ^ r[keyBegin];
                        int y1 = t0[(x1 & 0xFF)] ^ t1[(x2 >> 8 & 0xFF)] ^ t2[(x3 >> 16 & 0xFF)] ^ t3[(x0 >>> 24)] ^ r[(keyBegin + 1)];
                        int y2 = t0[(x2 & 0xFF)] ^ t1[(x3 >> 8 & 0xFF)] ^ t2[(x0 >> 16 & 0xFF)] ^ t3[(x1 >>> 24)] ^ r[(keyBegin + 2)];
                        int y3 = t0[(x3 & 0xFF)] ^ t1[(x0 >> 8 & 0xFF)] ^ t2[(x1 >> 16 & 0xFF)] ^ t3[(x2 >>> 24)] ^ r[(keyBegin + 3)];

                        x0 = t0[(y0 & 0xFF)] ^ t1[(y1 >> 8 & 0xFF)] ^ t2[(y2 >> 16 & 0xFF)] ^ t3[(y3 >>> 24)] ^ r[(keyBegin + 4)];
                        x1 = t0[(y1 & 0xFF)] ^ t1[(y2 >> 8 & 0xFF)] ^ t2[(y3 >> 16 & 0xFF)] ^ t3[(y0 >>> 24)] ^ r[(keyBegin + 5)];
                        x2 = t0[(y2 & 0xFF)] ^ t1[(y3 >> 8 & 0xFF)] ^ t2[(y0 >> 16 & 0xFF)] ^ t3[(y1 >>> 24)] ^ r[(keyBegin + 6)];
                        x3 = t0[(y3 & 0xFF)] ^ t1[(y0 >> 8 & 0xFF)] ^ t2[(y1 >> 16 & 0xFF)] ^ t3[(y2 >>> 24)] ^ r[(keyBegin + 7)];
                    }
                    int y0 = t0[(x0 & 0xFF)] ^ t1[(x1 >> 8 & 0xFF)] ^ t2[(x2 >> 16 & 0xFF)] ^ t3[(x3 >>> 24)] ^ r[keyBegin];
                    int y1 = t0[(x1 & 0xFF)] ^ t1[(x2 >> 8 & 0xFF)] ^ t2[(x3 >> 16 & 0xFF)] ^ t3[(x0 >>> 24)] ^ r[(keyBegin + 1)];
                    int y2 = t0[(x2 & 0xFF)] ^ t1[(x3 >> 8 & 0xFF)] ^ t2[(x0 >> 16 & 0xFF)] ^ t3[(x1 >>> 24)] ^ r[(keyBegin + 2)];
                    int y3 = t0[(x3 & 0xFF)] ^ t1[(x0 >> 8 & 0xFF)] ^ t2[(x1 >> 16 & 0xFF)] ^ t3[(x2 >>> 24)] ^ r[(keyBegin + 3)];

                    keyBegin += 4;
                    // The last round has no MixColumns, only S-box bytes put back in place. The
                    // result replaces a to d, so the next block encrypts this output.
                    a = (SBOX[(y0 & 0xFF)] & 0xFF ^ (SBOX[(y1 >> 8 & 0xFF)] & 0xFF) << 8 ^ (SBOX[(y2 >> 16 & 0xFF)] & 0xFF) << 16 ^ SBOX[(y3 >>> 24)] << 24 ^ r[(keyBegin + 0)]);
                    b = (SBOX[(y1 & 0xFF)] & 0xFF ^ (SBOX[(y2 >> 8 & 0xFF)] & 0xFF) << 8 ^ (SBOX[(y3 >> 16 & 0xFF)] & 0xFF) << 16 ^ SBOX[(y0 >>> 24)] << 24 ^ r[(keyBegin + 1)]);
                    c = (SBOX[(y2 & 0xFF)] & 0xFF ^ (SBOX[(y3 >> 8 & 0xFF)] & 0xFF) << 8 ^ (SBOX[(y0 >> 16 & 0xFF)] & 0xFF) << 16 ^ SBOX[(y1 >>> 24)] << 24 ^ r[(keyBegin + 2)]);
                    d = (SBOX[(y3 & 0xFF)] & 0xFF ^ (SBOX[(y0 >> 8 & 0xFF)] & 0xFF) << 8 ^ (SBOX[(y1 >> 16 & 0xFF)] & 0xFF) << 16 ^ SBOX[(y2 >>> 24)] << 24 ^ r[(keyBegin + 3)]);
                }
                try {
                    // Even positions in a block take the high 16 bits of word k / 2, and odd
                    // positions take its low 16 bits. The char cast keeps only 16 bits. For
                    // example, counter 5 uses c's low half and counter 6 uses d >> 16.
                    switch (counter % 8) {
                        case 0:
                            temp[counter] = ((char) (a >> 16 ^ temp[counter]));
                            break;
                        case 1:
                            temp[counter] = ((char) (a ^ temp[counter]));
                            break;
                        case 2:
                            temp[counter] = ((char) (b >> 16 ^ temp[counter]));
                            break;
                        case 3:
                            temp[counter] = ((char) (b ^ temp[counter]));
                            break;
                        case 4:
                            temp[counter] = ((char) (c >> 16 ^ temp[counter]));
                            break;
                        case 5:
                            temp[counter] = ((char) (c ^ temp[counter]));
                            break;
                        case 6:
                            temp[counter] = ((char) (d >> 16 ^ temp[counter]));
                            break;
                        case 7:
                            temp[counter] = ((char) (d ^ temp[counter]));
                    }
                } catch (Exception e) {}
            }
        } catch (Exception localException) {}
        return new String(temp);
    }
}
