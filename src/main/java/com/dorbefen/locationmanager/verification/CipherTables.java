package com.dorbefen.locationmanager.verification;

/**
 * Decrypts strings with an AES-128 key stream whose seed is mixed with the hash of
 * the calling class and method names.
 */
public class CipherTables {

	/** Right rotation of 32-bit ints */
    private static final int rotateRight(int x, int n) 
    { 
        return (x >>> n |  x << -n); 
    } 

    // Substitute each byte of a word through the S-box
    private static final int substituteWord(byte[] sb, int x) {
        return (sb[x & 0xFF]      & 0xFF)
            | ((sb[(x >> 8) & 0xFF] & 0xFF) << 8)
            | ((sb[(x >> 16) & 0xFF]& 0xFF) << 16)
            | ((sb[(x >> 24) & 0xFF]      ) << 24); 
    } 

    // S-box, T-tables, round keys, seed and the caller's stack depth
    private static Object[] tables = null;

    /** 
     * Create the transformation tables.
     */
    private static final void buildTables() {

        final int[] alog = new int[256];

        // Powers of 3 in GF(2^8)
        int i = 1;
        for (int j = 0; j < 256; j++) {
            alog[j] = i;
            i ^= (i << 1) ^ ((i >>> 7) * 0x11B);
        }

        // S-box from the multiplicative inverses; alog[255 - i] is the inverse of alog[i]
        byte[] sbox = new byte[256];
        sbox[0] = 99;
        for (i = 0; i < 255; i++) {
            int inv = alog[0xFF - i];
            inv |= (inv << 8);
            inv ^= ((inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7) ^ 0x63);

            sbox[alog[i]] = (byte) (inv & 0xFF);
        }
        
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        for (i = 0; i < 256; i++) {
            int s = sbox[i] & 0xFF;
            int to = s << 1;
            to ^= ((s >>> 7) * 0x11B);
            int t = ((s ^ to) << 24)
                    | (s << 16)
                    | (s << 8)
                    | to;
            t &= 0xFFFFFFFF;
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
            b = b << 1 ^ ((b >>> 7) * 0x11B);
        }

        // Key placeholder
        byte[] key = new byte[16];

        // Work out the parameters of the key we are given
        final int KC = 4;
        final int ROUNDS = KC + 6;

        // Store the key schedule rather than recalculating it during encryption
        int[] roundKeys = new int[4 * (ROUNDS + 1)];

        for (int t = 0, i1 = 0; i1 < 4 * KC; ) // t counts key words,
        { // i1 counts key bytes.
            roundKeys[(t >> 2) * 4 + (t & 3)]
                    = (key[i1] & 0xff)
                    | ((key[i1 + 1] & 0xff) << 8)
                    | ((key[i1 + 2] & 0xff) << 16)
                    | (key[i1 + 3] << 24);
            i1 += 4;
            t++;
        }

        for (int t = KC; t < 4 * (ROUNDS + 1); ) {
            int b1 = roundKeys[((t - 1) >> 2) * 4 + ((t - 1) & 3)]; // temp is word before this
            if (t % KC == 0) {
                b1 = substituteWord(sbox, rotateRight(b1, 8))
                        ^ rcon[t / KC - 1];
            } else if (KC > 6 && t % KC == 4) {
                b1 = substituteWord(sbox, b1);
            }

            // First KC words filled from key bytes. Rest from earlier words.
            roundKeys[(t >> 2) * 4 + (t & 3)]
                    = roundKeys[((t - KC) >> 2) * 4 + ((t - KC) & 3)]
                    ^ b1;
            t++;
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
                if ( sb.toString().hashCode() == 734019133) {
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
     * @param cipherWords The encrypted String
     * @return The plain text String
     */
    static final String decrypt(final String cipherWords) {
        if (tables == null) buildTables();
        // Retrieve specific data from the caller.
        StackTraceElement[] callersPath = Thread.currentThread().getStackTrace();
        int ciphKey = (callersPath[(int) tables[7]].getClassName() + callersPath[(int) tables[7]].getMethodName()).hashCode();

        int ctKey0 = ciphKey ^ ((int[])tables[6])[0];
        int ctKey1 = ciphKey ^ ((int[])tables[6])[1];
        int ctKey2 = ciphKey ^ ((int[])tables[6])[2];
        int ctKey3 = ciphKey ^ ((int[])tables[6])[3];

        int[] roundKeys = (int[])tables[5];
        int[] te0 = (int[])tables[1];
        int[] te1 = (int[])tables[2];
        int[] te2 = (int[])tables[3];
        int[] te3 = (int[])tables[4];
        byte[] sBox = (byte[])tables[0];
        char[] cArr = cipherWords.toCharArray();

        for(int i = 0, l = cArr.length; i < l; i++) {
            // Encrypt the running state again for every block of 8 chars
            if(i % 8 == 0) {
                // Do aes steps
                int u0 = ctKey0 ^ roundKeys[0];
                int u1 = ctKey1 ^ roundKeys[1];
                int u2 = ctKey2 ^ roundKeys[2];
                int u3 = ctKey3 ^ roundKeys[3];
                int r = 4;
                while(r < 4 * 9) {
                    // Process u[0-3] with the t tables and rk
                    int ctKey00 = te0[u0 & 0xFF]
                            ^ te1[(u1 >> 8) & 0xFF]
                            ^ te2[(u2 >> 16) & 0xFF]
                            ^ te3[u3 >>> 24]
                            ^ roundKeys[r++];
                    int ctKey01 = te0[u1 & 0xFF]
                            ^ te1[(u2 >> 8) & 0xFF]
                            ^ te2[(u3 >> 16) & 0xFF]
                            ^ te3[u0 >>> 24]
                            ^ roundKeys[r++];
                    int ctKey02 = te0[u2 & 0xFF]
                            ^ te1[(u3 >> 8) & 0xFF]
                            ^ te2[(u0 >> 16) & 0xFF]
                            ^ te3[u1 >>> 24]
                            ^ roundKeys[r++];
                    int ctKey03 = te0[u3 & 0xFF]
                            ^ te1[(u0 >> 8) & 0xFF]
                            ^ te2[(u1 >> 16) & 0xFF]
                            ^ te3[u2 >>> 24]
                            ^ roundKeys[r++];
                    // Process ctKey00-3 with the t tables and rk
                    u0 = te0[ctKey00 & 0xFF]
                            ^ te1[(ctKey01 >> 8) & 0xFF]
                            ^ te2[(ctKey02 >> 16) & 0xFF]
                            ^ te3[ctKey03 >>> 24]
                            ^ roundKeys[r++];
                    u1 = te0[ctKey01 & 0xFF]
                            ^ te1[(ctKey02 >> 8) & 0xFF]
                            ^ te2[(ctKey03 >> 16) & 0xFF]
                            ^ te3[ctKey00 >>> 24]
                            ^ roundKeys[r++];
                    u2 = te0[ctKey02 & 0xFF]
                            ^ te1[(ctKey03 >> 8) & 0xFF]
                            ^ te2[(ctKey00 >> 16) & 0xFF]
                            ^ te3[ctKey01 >>> 24]
                            ^ roundKeys[r++];
                    u3 = te0[ctKey03 & 0xFF]
                            ^ te1[(ctKey00 >> 8) & 0xFF]
                            ^ te2[(ctKey01 >> 16) & 0xFF]
                            ^ te3[ctKey02 >>> 24]
                            ^ roundKeys[r++];
                }
                // Ninth round
                int ctKey00 = te0[u0 & 0xFF]
                        ^ te1[(u1 >> 8) & 0xFF]
                        ^ te2[(u2 >> 16) & 0xFF]
                        ^ te3[u3 >>> 24]
                        ^ roundKeys[r++];
                int ctKey01 = te0[u1 & 0xFF]
                        ^ te1[(u2 >> 8) & 0xFF]
                        ^ te2[(u3 >> 16) & 0xFF]
                        ^ te3[u0 >>> 24]
                        ^ roundKeys[r++];
                int ctKey02 = te0[u2 & 0xFF]
                        ^ te1[(u3 >> 8) & 0xFF]
                        ^ te2[(u0 >> 16) & 0xFF]
                        ^ te3[u1 >>> 24]
                        ^ roundKeys[r++];
                int ctKey03 = te0[u3 & 0xFF]
                        ^ te1[(u0 >> 8) & 0xFF]
                        ^ te2[(u1 >> 16) & 0xFF]
                        ^ te3[u2 >>> 24]
                        ^ roundKeys[r];

                // Final round through the S-box
                ctKey0 = (sBox[ctKey00  & 0xFF] & 0xFF) ^
                        ((sBox[(ctKey01 >> 8 ) & 0xFF]  & 0xFF) << 8) ^
                        ((sBox[(ctKey02 >> 16) & 0xFF]  & 0xFF) << 16) ^
                        ((sBox[ctKey03 >>> 24])         << 24) ^ roundKeys[++r];
                ctKey1 = (sBox[ctKey01  & 0xFF]      & 0xFF) ^
                        ((sBox[(ctKey02 >> 8) & 0xFF]      & 0xFF) << 8) ^
                        ((sBox[(ctKey03 >> 16) & 0xFF]     & 0xFF) << 16) ^
                        ((sBox[ctKey00 >>> 24])           << 24) ^ roundKeys[++r];
                ctKey2 = (sBox[ctKey02  & 0xFF]     & 0xFF) ^
                        ((sBox[(ctKey03 >> 8) & 0xFF]      & 0xFF) << 8) ^
                        ((sBox[(ctKey00 >> 16) & 0xFF]     & 0xFF) << 16) ^
                        ((sBox[ctKey01 >>> 24]          << 24)) ^ roundKeys[++r];
                ctKey3 = (sBox[ctKey03 & 0xFF]      & 0xFF) ^
                        ((sBox[(ctKey00 >> 8) & 0xFF]      & 0xFF) << 8) ^
                        ((sBox[(ctKey01 >> 16) & 0xFF]     & 0xFF) << 16) ^

                        (( sBox[ctKey02 >>> 24]) << 24) ^ roundKeys[++r];
            }
            // Xor each char with one half of a state word
            switch(i % 8) {
                case 0: cArr[i] ^= ctKey0 >> 16; break;
                case 1: cArr[i] ^= ctKey0; break;
                case 2: cArr[i] ^= ctKey1 >> 16; break;
                case 3: cArr[i] ^= ctKey1; break;
                case 4: cArr[i] ^= ctKey2 >> 16; break;
                case 5: cArr[i] ^= ctKey2; break;
                case 6: cArr[i] ^= ctKey3 >> 16; break;
                case 7: cArr[i] ^= ctKey3; break;
            }
        }
        // Decrypt complete. Return the plain text string.
        return new String(cArr);
    }
}
