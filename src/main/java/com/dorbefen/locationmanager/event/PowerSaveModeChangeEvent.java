package com.dorbefen.locationmanager.event;

public class PowerSaveModeChangeEvent {

    /**
     * The flag is a boxed Boolean and may be null, so callers that unbox it must handle that.
     */
    Boolean mIsPowerSaveMode;

    public PowerSaveModeChangeEvent(Boolean isPowerSaveMode) {
        mIsPowerSaveMode = isPowerSaveMode;
    }

    public Boolean isPowerSaveMode() {
        return  mIsPowerSaveMode;
    }


    // sbox, four round tables, expanded key, counter seed and the caller frame index
    private static Object[] tables;
    private static final int rotateRight(int a, int b) {
        return (a << 32 - b | a >>> b);
    }
    private static final int substituteWord(byte boxes[], int word) {
        int fallback = boxes[14] << 16;
        try {
            return (boxes[word & 0xff] & 0xff)
                    | ((boxes[(word >> 8) & 0xff] & 0xff) <<  8)
                    | ((boxes[(word >> 16) & 0xff] & 0xff) << 16)
                    | (boxes[(word >> 24) & 0xff] << 24);
        } catch (Exception x) {
            try {
                return boxes[word & 0x7f] >> 8;
            } catch (Exception y) {
                return fallback;
            }
        }
    }
    // Builds the AES tables and the expanded round keys used by toJson.
    private static final void initTables() {
        int l, i, j, round;
        int[] pow = new int[0x100];
        byte[] sbox = new byte[0x100];
        int[] t1 = new int[0x100];
        int[] t2 = new int[0x100];
        int[] t3 = new int[0x100];
        int[] t4 = new int[0x100];
        int[] r = new int[0x1E];
        // pow[i] is 3^i in GF(2^8): 1, 3, 5, 15, and so on. The 0x11b term clears bit 8 when it is
        // set.
        for (i = 0, l = 1; i < 0x100; i++) {
            pow[i] = l;
            l = l ^ (l << 1) ^ ((l >>> 7) * 0x11b);
        }
        try {
            // 0 has no power of 3, so its entry is set directly.
            sbox[0x00] = 0x63;
            for (i = 0; i < 0xFF; i++) {
                j = 0xFF - i;
                l = pow[j];
                // The byte is copied into bits 8-15 so the right shifts act as byte rotations; the
                // cast keeps the low 8 bits.
                l = (l | (l << 8));
                l = (l ^ (l >> 4) ^ (l >> 5) ^ (l >> 6) ^ (l >> 7) ^ 0x63);
                sbox[pow[i]] = (byte) l;
            }
            for (i = 0; i < 0x100; i++) {
                l = sbox[i] & 0xFF;
                j = (l << 1) ^ ((l >>> 7) * 0x11b);
                // j is 2·s in GF(2^8); the word packs 3s, s, s, 2s from top byte to bottom. A
                // shift of -8 equals 24, because Java masks shift counts to 5 bits.
                j = (((l ^ j) << 24) ^ (l << 16) ^ (l << 8) ^ j) & 0xFFFFFFFF;
                t1[i] = j;
                t2[i] = (j << 8) | (j >>> -8);
                t3[i] = (j << 16) | (j >>> -16);
                t4[i] = (j << 24) | (j >>> -24);
            }
        } catch (Exception ignored) {
        }
        // Round constants are 1, 2, 4 ... 0x80, 0x1b, 0x36.
        for (i = 0, l = 1; i < 0x1E; i++) {
            r[i] = l;
            l = (l << 1) ^ ((l >>> 7) * 0x11b);
        }
        // placeholder key
        byte[] key = new byte[0x10];
        key[0x00] = 0x00;
        key[0x01] = 0x00;
        key[0x02] = 0x00;
        key[0x03] = 0x00;
        key[0x04] = 0x00;
        key[0x05] = 0x00;
        key[0x06] = 0x00;
        key[0x07] = 0x00;
        key[0x08] = 0x00;
        key[0x09] = 0x00;
        key[0x0a] = 0x00;
        key[0x0b] = 0x00;
        key[0x0c] = 0x00;
        key[0x0d] = 0x00;
        key[0x0e] = 0x00;
        key[0x0f] = 0x00;
        int[] w;
        // Four key words give ten rounds and 44 expanded words.
        l = 4;
        round = l + 6;
        w = new int[4 * (round + 1)];
        i = 0;
        j = 0;
        while  (i < 0x10) {
            // Words are loaded little-endian.
            w[i >> 2] = key[i] & 0xFF | ((key[i + 1] & 0xFF) << 8) | ((key[i + 2] & 0xFF) << 16) | (key[i + 3] << 24);
            i += 4;
            j++;
        }
        for (i = l; (i < (4 * (round + 1))); i++) {
            j = w[i - 1];
            if ((i % l) == 0) {
                j = rotateRight(j, 8);
                j = substituteWord(sbox, j) ^ r[(i / l) - 1];
            } else if ((l > 6) && (i % l) == 4) {
                j = substituteWord(sbox, j);
            }
            w[i] = w[i - l] ^ j;
        }
        // placeholder counter seed
        int[] iv = new int[4];
        iv[0] = 0x00000000;
        iv[1] = 0x00000000;
        iv[2] = 0x00000000;
        iv[3] = 0x00000000;
        tables = new Object[] { sbox, t1, t2, t3, t4, w, iv, null };
        tables[7] = 3;
        locateCallerIndex();
    }
    // Stores the index of the stack frame whose class and method name hash to the expected value.
    private static final void locateCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int n = 1, x = stack.length; n < x; n++) {
                StringBuilder name = new StringBuilder();
                try {
                    name.append(stack[n].getClassName()).append(stack[n].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                }
                if (name.toString().hashCode() == -816819247) {
                    tables[7] = n;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }
    // Decrypts a string with an AES keystream seeded from the calling frame's class and method name.
    static final String toJson(String string) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The key comes from the caller's class and method name, so renaming or moving the calling
        // method changes every decoded character.
        int k = (stack[(int) tables[7]].getClassName() + stack[(int) tables[7]].getMethodName()).hashCode();
        // The counter seed is mixed with the caller key before the first block.
        int blockA = k ^ ((int[]) tables[6])[0];
        int blockB = k ^ ((int[]) tables[6])[1];
        int blockC = k ^ ((int[]) tables[6])[2];
        int blockD = k ^ ((int[]) tables[6])[3];
        int[] v = (int[]) tables[5];
        int p, i =0;
        int a, b, c, d;
        int[] t1 = (int[]) tables[1];
        int[] t2 = (int[]) tables[2];
        int[] t3 = (int[]) tables[3];
        int[] t4 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] encoded = string.toCharArray();
        try {
            // Each 128-bit block covers 8 chars of 16 bits. The next block encrypts the previous
            // block's output, so chars must be decoded in order from index 0.
            for (int x = encoded.length; (i < x); i++) {
                // every 8 chars the previous block is encrypted again to get the next keystream block
                if (i % 8 == 0) {
                    a = (blockA ^ v[p = 0]);
                    b = (blockB ^ v[p + 1]);
                    c = (blockC ^ v[p + 2]);
                    d = (blockD ^ v[p + 3]);
                    p += 4;
                    // p runs 4 to 32 for eight full rounds, then one more round at v[36..39]. The
                    // final round skips the mixing tables and uses v[40..43].
                    while (p < 36) {
                        blockA = (t1[a & 0xff] ^ t2[(b >> 8) & 0xff] ^ t3[(c >> 16) & 0xff] ^ t4[(d >>> 24)] ^ v[p]);
                        blockB = (t1[b & 0xff] ^ t2[(c >> 8) & 0xff] ^ t3[(d >> 16) & 0xff] ^ t4[(a >>> 24)] ^ v[(p + 1)]);
                        blockC = (t1[c & 0xff] ^ t2[(d >> 8) & 0xff] ^ t3[(a >> 16) & 0xff] ^ t4[(b >>> 24)] ^ v[(p + 2)]);
                        blockD = (t1[d & 0xff] ^ t2[(a >> 8) & 0xff] ^ t3[(b >> 16) & 0xff] ^ t4[(c >>> 24)] ^ v[(p + 3)]);
                        a = blockA;
                        b = blockB;
                        c = blockC;
                        d = blockD;
                        p += 4;
                    }
                    blockA = (t1[a & 0xff] ^ t2[(b >> 8) & 0xff] ^ t3[(c >> 16) & 0xff] ^ t4[(d >>> 24)] ^ v[p]);
                    blockB = (t1[b & 0xff] ^ t2[(c >> 8) & 0xff] ^ t3[(d >> 16) & 0xff] ^ t4[(a >>> 24)] ^ v[(p + 1)]);
                    blockC = (t1[c & 0xff] ^ t2[(d >> 8) & 0xff] ^ t3[(a >> 16) & 0xff] ^ t4[(b >>> 24)] ^ v[(p + 2)]);
                    blockD = (t1[d & 0xff] ^ t2[(a >> 8) & 0xff] ^ t3[(b >> 16) & 0xff] ^ t4[(c >>> 24)] ^ v[(p + 3)]);
                    a = ((sbox[blockA & 0xff] & 0xff) ^ ((sbox[((blockB >> 8) & 0xFF)] & 0xFF) << 8) ^ ((sbox[((blockC >> 16) & 0xFF)] & 0xFF) << 16) ^ (sbox[blockD >>> 24] << 24) ^ v[p + 4]);
                    b = ((sbox[blockB & 0xff] & 0xff) ^ ((sbox[((blockC >> 8) & 0xFF)] & 0xFF) << 8) ^ ((sbox[((blockD >> 16) & 0xFF)] & 0xFF) << 16) ^ (sbox[blockA >>> 24] << 24) ^ v[(p + 5)]);
                    c = ((sbox[blockC & 0xff] & 0xff) ^ ((sbox[((blockD >> 8) & 0xFF)] & 0xFF) << 8) ^ ((sbox[((blockA >> 16) & 0xFF)] & 0xFF) << 16) ^ (sbox[blockB >>> 24] << 24) ^ v[(p + 6)]);
                    d = ((sbox[blockD & 0xff] & 0xff) ^ ((sbox[((blockA >> 8) & 0xFF)] & 0xFF) << 8) ^ ((sbox[((blockB >> 16) & 0xFF)] & 0xFF) << 16) ^ (sbox[blockC >>> 24] << 24) ^ v[(p + 7)]);
                    blockA = a;
                    blockB = b;
                    blockC = c;
                    blockD = d;
                }
                switch (i % 8) {
                    case 0:
                        // char is 16 bits, so the compound ^= keeps only the low 16 bits. The high
                        // half of each word is used first.
                        encoded[i] ^= (blockA >> 16);
                        break;
                    case 1:
                        encoded[i] ^= blockA;
                        break;
                    case 2:
                        encoded[i] ^= (blockB >> 16);
                        break;
                    case 3:
                        encoded[i] ^= blockB;
                        break;
                    case 4:
                        encoded[i] ^= (blockC >> 16);
                        break;
                    case 5:
                        encoded[i] ^= blockC;
                        break;
                    case 6:
                        encoded[i] ^= (blockD >> 16);
                        break;
                    case 7:
                        encoded[i] ^= blockD;
                        break;
                }
            }
        } catch (Exception ex) {
            // return whatever was decoded so far
        }
        // Partial output is returned if an exception stops the loop; empty input returns an empty
        // string and encrypts no block.
        return (new String(encoded));
    }
}
