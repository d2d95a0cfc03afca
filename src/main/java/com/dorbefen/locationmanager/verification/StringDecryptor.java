package com.dorbefen.locationmanager.verification;

/**
 * Decrypts strings with an AES-128 key stream whose seed is mixed with the hash of
 * the calling class and method names.
 */
public class StringDecryptor {

    /** Right rotation of 32-bit ints */
    private static final int rotateRight(int i, int n) {
        return i >>> n | i << (-n);
    }

    // Substitute each byte of a word through the S-box
    private static final int substituteWord(byte[] bArr, int i) {
        return (bArr[i & 255] & 255)
                | ((bArr[(i >> 8) & 255] & 255) << 8)
                | ((bArr[(i >> 16) & 255] & 255) << 16)
                | ((bArr[(i >> 24) & 255]) << 24);
    }

    // S-box, T-tables, round keys, seed and the caller's stack depth
    private static Object[] tables = null;

    /**
     * Create the transformation tables.
     */
    private static final void initTables() {
        final int[] alog = new int[256];

        // Powers of 3 in GF(2^8)
        int i = 1;
        for (int j = 0; j < 256; j++) {
            alog[j] = i;
            i ^= (i << 1) ^ (i >>> 7) * 283;
        }

        // S-box from the multiplicative inverses; alog[255 - i] is the inverse of alog[i]
        byte[] sbox = new byte[256];
        sbox[0] = (byte) 99;
        for (i = 0; i < 255; i++) {
            int inv = alog[255 - i];
            inv |= (inv << 8);
            inv ^= ((inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7) ^ 0x63);

            sbox[alog[i]] = (byte) (inv);
        }

        // Lookup tables used in encryption
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        for (i = 0; i < 256; i++) {
            int s = sbox[i] & 255;
            int to = s << 1;
            to ^= (s >>> 7) * 283;
            int t = ((s ^ to) << 24) | (s << 16) | (s << 8) | to;
            t &= 0xffffffff;
            te0[i] = t;
            te1[i] = t << 8 | t >>> 24;
            te2[i] = t << 16 | t >>> 16;
            te3[i] = t << 24 | t >>> 8;
        }

        // rcon lookup table is needed during calculation of key schedule
        int[] rcon = new int[30];
        int b = 1;
        for (i = 0; i < 30; i++) {
            rcon[i] = b;
            b = b << 1 ^ (b >>> 7) * 283;
        }

        // Key placeholder
        byte[] key = new byte[16];

        // Work out the parameters of the key we are given
        final int KC = 4;
        final int ROUNDS = KC + 6;

        // Store the key schedule rather than recalculating it during encryption
        int[] roundKeys = new int[4 * (ROUNDS + 1)];

        // 1st stage - Turn the key bytes into words
        for (int t = 0, i2 = 0; i2 < 4 * KC; t++) {
            roundKeys[(t >> 2) * 4 + (t & 3)] = (key[i2] & 255)
                    | ((key[++i2] & 255) << 8)
                    | ((key[++i2] & 255) << 16)
                    | (key[++i2] << 24);
            ++i2;
        }

        // 2nd stage - expand the key
        int t = KC;
        while (t < 4 * (ROUNDS + 1)) {
            // temp contains last word in schedule
            int temp = roundKeys[((t - 1) >> 2) * 4 + (t - 1 & 3)];
            if (t % KC == 0) {
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[t / KC - 1];
            } else if (KC > 6 && t % KC == 4) {
                temp = substituteWord(sbox, temp);
            }
            // Xor with the word KC words before
            roundKeys[(t >> 2) * 4 + (t & 3)]
                    = roundKeys[((t - KC) >> 2) * 4 + (t - KC & 3)] ^ temp;
            ++t;
        }
        // Seed placeholder
        int[] cryptagKey = {0, 0, 0, 0};
        tables = new Object[]{sbox, te0, te1, te2, te3, roundKeys, cryptagKey, null};
        tables[7] = 3;
        findCallerIndex();
    }

    // Stores the depth of the stack frame whose class and method names hash to a fixed value
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] callersPath = Thread.currentThread().getStackTrace();
            int l = callersPath.length;
            for (int i = 1; i < l; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(callersPath[i].getClassName()).append(callersPath[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                }
                if (sb.toString().hashCode() == -1806311657) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * Decrypt one string. The key stream depends on the calling class and method.
     *
     * @param cipherWords The encrypted String
     * @return The plain text String
     */
    static final String decrypt(final String cipherWords) {
        if (tables == null) {
            initTables();
        }
        // Retrieve specific data from the caller.
        StackTraceElement[] callersPath = Thread.currentThread().getStackTrace();
        int ciphKey = (callersPath[(int) tables[7]].getClassName() + callersPath[(int) tables[7]].getMethodName())
                .hashCode();
        int ctKey0 = ciphKey ^ ((int[]) tables[6])[0];
        int ctKey1 = ciphKey ^ ((int[]) tables[6])[1];
        int ctKey2 = ciphKey ^ ((int[]) tables[6])[2];
        int ctKey3 = ciphKey ^ ((int[]) tables[6])[3];

        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] cArr = cipherWords.toCharArray();
        for (int i = 0, l = cArr.length; i < l; i++) {

            // Encrypt the running state again for every block of 8 chars
            if (i % 8 == 0) {
                int ctKey00;
                int ctKey01;
                int ctKey02;
                int ctKey03;
                // Do aes steps
                int u0 = ctKey0 ^ roundKeys[0];
                int u1 = ctKey1 ^ roundKeys[1];
                int u2 = ctKey2 ^ roundKeys[2];
                int u3 = ctKey3 ^ roundKeys[3];

                int r = 4;
                while (r < 9 * 4) {
                    ctKey00 = te0[u0 & 255] ^ te1[(u1 >> 8) & 255]
                            ^ te2[(u2 >> 16) & 255] ^ te3[u3 >>> 24] ^ roundKeys[r++];
                    ctKey01 = te0[u1 & 255] ^ te1[(u2 >> 8) & 255]
                            ^ te2[(u3 >> 16) & 255] ^ te3[u0 >>> 24] ^ roundKeys[r++];
                    ctKey02 = te0[u2 & 255] ^ te1[(u3 >> 8) & 255]
                            ^ te2[(u0 >> 16) & 255] ^ te3[u1 >>> 24] ^ roundKeys[r++];
                    ctKey03 = te0[u3 & 255] ^ te1[(u0 >> 8) & 255]
                            ^ te2[(u1 >> 16) & 255] ^ te3[u2 >>> 24] ^ roundKeys[r++];
                    u0 = te0[ctKey00 & 255] ^ te1[(ctKey01 >> 8) & 255]
                            ^ te2[(ctKey02 >> 16) & 255] ^ te3[ctKey03 >>> 24] ^ roundKeys[r++];
                    u1 = te0[ctKey01 & 255] ^ te1[(ctKey02 >> 8) & 255]
                            ^ te2[(ctKey03 >> 16) & 255] ^ te3[ctKey00 >>> 24] ^ roundKeys[r++];
                    u2 = te0[ctKey02 & 255] ^ te1[(ctKey03 >> 8) & 255]
                            ^ te2[(ctKey00 >> 16) & 255] ^ te3[ctKey01 >>> 24] ^ roundKeys[r++];
                    u3 = te0[ctKey03 & 255] ^ te1[(ctKey00 >> 8) & 255]
                            ^ te2[(ctKey01 >> 16) & 255] ^ te3[ctKey02 >>> 24] ^ roundKeys[r++];
                }
                ctKey00 = te0[u0 & 255] ^ te1[(u1 >> 8) & 255]
                        ^ te2[(u2 >> 16) & 255] ^ te3[u3 >>> 24] ^ roundKeys[r++];
                ctKey01 = te0[u1 & 255] ^ te1[(u2 >> 8) & 255]
                        ^ te2[(u3 >> 16) & 255] ^ te3[u0 >>> 24] ^ roundKeys[r++];
                ctKey02 = te0[u2 & 255] ^ te1[(u3 >> 8) & 255]
                        ^ te2[(u0 >> 16) & 255] ^ te3[u1 >>> 24] ^ roundKeys[r++];
                ctKey03 = te0[u3 & 255] ^ te1[(u0 >> 8) & 255]
                        ^ te2[(u1 >> 16) & 255] ^ te3[u2 >>> 24] ^ roundKeys[r++];

                // Final round through the S-box
                ctKey0 = (sBox[ctKey00 & 255] & 255) ^ ((sBox[(ctKey01 >> 8) & 255] & 255) << 8) ^ ((sBox[(ctKey02 >> 16) & 255] & 255) << 16)
                        ^ (( sBox[ctKey03 >>> 24]) << 24) ^ roundKeys[r++];
                ctKey1 = (sBox[ctKey01 & 255] & 255) ^ ((sBox[(ctKey02 >> 8) & 255] & 255) << 8) ^ ((sBox[(ctKey03 >> 16) & 255] & 255) << 16)
                        ^ ( sBox[ctKey00 >>> 24] << 24) ^ roundKeys[r++];
                ctKey2 = ( sBox[ctKey02 & 255] & 255) ^ ((sBox[(ctKey03 >> 8) & 255] & 255) << 8) ^ ((sBox[(ctKey00 >> 16) & 255] & 255) << 16)
                        ^ ( sBox[ctKey01 >>> 24] << 24) ^ roundKeys[r++];
                ctKey3 = ( sBox[ctKey03 & 255] & 255) ^ ((sBox[(ctKey00 >> 8) & 255] & 255) << 8) ^ ((sBox[(ctKey01 >> 16) & 255] & 255) << 16)
                        ^ ( sBox[ctKey02 >>> 24] << 24) ^ roundKeys[r];

            }
            // Xor each char with one half of a state word
            boolean xorExit = false;
            while (!xorExit) {
                switch (i % 8) {
                    case 0:
                        cArr[i] ^= ctKey0 >> 16;
                        break;
                    case 1:
                        cArr[i] ^= ctKey0;
                        break;
                    case 2:
                        cArr[i] ^= ctKey1 >> 16;
                        break;
                    case 3:
                        cArr[i] ^= ctKey1;
                        break;
                    case 4:
                        cArr[i] ^= ctKey2 >> 16;
                        break;
                    case 5:
                        cArr[i] ^= ctKey2;
                        break;
                    case 6:
                        cArr[i] ^= ctKey3 >> 16;
                        break;
                    case 7:
                        cArr[i] ^= ctKey3;
                }
                xorExit = true;
            }
        }
        // Decrypt complete. Return the plain text string.
        return new String(cArr);
    }
}
