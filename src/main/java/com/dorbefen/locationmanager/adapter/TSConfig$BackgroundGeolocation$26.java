/*
 * Decodes a string by XORing it with a keystream from an AES-128 style block cipher run in
 * output-feedback fashion. On the first call to getCount, n16174 builds the S-box, four round
 * tables, round constants and expanded key, and stores them in the shared keyTables array together
 * with an IV and a stack index, which findCallerIndex then sets. getCount hashes the class and
 * method name of the frame at that index, XORs the hash into the IV and encrypts the state every
 * eight chars. Because XOR undoes itself, the same call both masks and unmasks text, and the
 * result depends on which method calls it.
 */
package com.dorbefen.locationmanager.adapter;

public class TSConfig$BackgroundGeolocation$26 {
    /**
     * Slots in order are the S-box, four round tables, expanded key, four-word IV and stack index;
     * it is null until n16174 first runs.
     */
    private static Object[] keyTables;

    /** Rotates {@code n} right by {@code m} bits. **/
    private static final int rotateRight(int n, int m) {
        // Java uses only the low five bits of a shift count, so -m shifts left by 32 - m;
        // rotateRight(0x11223344, 8) gives 0x44112233.
        return n >>> m | n << -m;
    }

    /** Substitutes every byte of {@code n} through the S-box. **/
    private static final int subWord(byte[] box, int n) {
        int fallback = box[14] << 16;
        try {
            // Each index is masked to 0..255; the top byte needs no 0xff mask because shifting
            // left by 24 drops the sign bits.
            return (box[n & 0xff] & 0xff) | (box[(n >> 8) & 0xff] & 0xff) << 8 |
                    (box[(n >> 16) & 0xff] & 0xff) << 16 | box[(n >> 24) & 0xff] << 24;
        } catch (Exception ignored) {
            try {
                return box[n & 0x7f] >> 8;
            } catch (Exception ignored2) {
                return fallback;
            }
        }
    }

    /** Builds the AES S-box, round tables and expanded key, then locates the caller frame. **/
    private static final void n16174() {
        int[] pow = new int[256];
        byte[] sb = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        // Each step multiplies x by 3 in GF(2^8), and the 0x11b term clears bit 8 when the
        // doubling overflows, so pow starts 1, 3, 5, 15, 17.
        for (int i = 0, x = 1; i < 256; i++) {
            pow[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 0x11b;
        }
        // Zero has no inverse in the power table, so its entry is set directly.
        sb[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            // pow[255 - i] is the inverse of pow[i] because 3^255 = 1.
            int n = pow[255 - i];
            // Copying the byte into bits 8-15 makes the right shifts act as rotations of the low
            // byte; for i = 0, n = 0x101 and the result is 0x7c.
            n |= n << 8;
            sb[pow[i]] = (byte) (n ^ (n >> 4 ^ n >> 5 ^ n >> 6 ^ n >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int m = sb[i] & 0xff;
            // n is 2·m and m ^ n is 3·m, so t packs the column (3m, m, m, 2m) from the top byte
            // down.
            int n = m << 1 ^ (m >>> 7) * 0x11b;
            int t = (m ^ n) << 24 ^ m << 16 ^ m << 8 ^ n;
            te0[i] = t;
            // t >>> -8 is t >>> 24, so te1 to te3 are t rotated left by 8, 16 and 24 bits.
            te1[i] = t << 8 | t >>> -8;
            te2[i] = t << 16 | t >>> -16;
            te3[i] = t << 24 | t >>> -24;
        }
        // round constants
        for (int i = 0, pownum = 1; i < 30; i++) {
            rcon[i] = pownum;
            pownum = pownum << 1 ^ (pownum >>> 7) * 0x11b;
        }

        // AES-128 key (placeholder)
        byte[] input = new byte[16];

        int Nb = 4;
        int Nk = 4;
        // Nr is 10, so UL holds 44 words, or 11 round keys of four words.
        int Nr = 6 + Nk;
        int[] UL = new int[(Nr + 1) * Nb];
        // key words are read little-endian
        for (int i = 0, j = 0; i < 16; i += 4, j++) {
            UL[j] = (input[i] & 0xff) | (input[i + 1] & 0xff) << 8 |
                    (input[i + 2] & 0xff) << 16 | input[i + 3] << 24;
        }
        for (int j = Nk, prev; j < (Nr + 1) * Nb; j++) {
            prev = UL[j - 1];
            if (j % Nk == 0) {
                // On little-endian words a right rotation by 8 moves byte 1 into byte 0, which is
                // the standard RotWord.
                prev = subWord(sb, rotateRight(prev, 8)) ^
                        (rcon[j / Nk - 1]);
            } else if (Nk > 6 && j % Nk == 4) {
                prev = subWord(sb, prev);
            }
            UL[j] = UL[j - Nk] ^ prev;
        }
        keyTables = new Object[]{
                sb, te0, te1, te2, te3, UL,
                new int[]{-233310479, 1619468525, 1191273633, -1149650968},
                null
        };
        // Index 3 stays unless findCallerIndex finds a matching frame.
        keyTables[7] = 3;
        findCallerIndex();
    }

    /** Stores in slot 7 the stack depth at which the caller of getCount() is found. **/
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i = 1, z = stack.length; i < z; i++) {
                String frame = "";
                try {
                    frame = stack[i].getClassName() + stack[i].getMethodName();
                } catch (Exception e) {
                    // The finally block still runs its check, and the loop moves on to the next
                    // frame.
                    keyTables[7] = 4;
                } finally {
                    // frame identified by the hash of its class and method name
                    if (frame.hashCode() == -1148075353) {
                        keyTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // If the stack can't be read, the default index 3 is kept.
            keyTables[7] = 3;
        }
    }

    static final String getCount(String ciphertext) {
        int Nr = 10;

        if (keyTables == null) {
            n16174();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int callerIndex = (Integer) keyTables[7];
        // Each caller name gives its own mask, so text decodes correctly only from the method it
        // was prepared for.
        int callerID = (stack[callerIndex].getClassName() + stack[callerIndex].getMethodName()).hashCode();
        int[] ini_cbc = (int[]) keyTables[6];
        int a0 = callerID ^ ini_cbc[0];
        int a1 = callerID ^ ini_cbc[1];
        int a2 = callerID ^ ini_cbc[2];
        int a3 = callerID ^ ini_cbc[3];
        int[] UL = (int[]) keyTables[5];
        int[] Table1 = (int[]) keyTables[1];
        int[] Table2 = (int[]) keyTables[2];
        int[] Table3 = (int[]) keyTables[3];
        int[] Table4 = (int[]) keyTables[4];
        byte[] sbox = (byte[]) keyTables[0];
        // keystream state is seeded from the IV and the caller's name hash, and re-encrypted every 8 chars
        char[] chip = ciphertext.toCharArray();

        for (int k, x, y, z, i = 0, len = chip.length; i < len; i++) {
            // A block holds eight 16-bit chars, so the state is encrypted in place every eighth
            // char, and each block's keystream is the encryption of the previous one.
            if (i % 8 == 0) {
                // Whitening with round key 0, words 0 to 3.
                k = a0 ^ UL[0];
                x = a1 ^ UL[1];
                y = a2 ^ UL[2];
                z = a3 ^ UL[3];
                for (int r = 1; r < Nr; r++) {
                    // Each output word takes byte 0 of one word and bytes 1 to 3 of the next
                    // three, which is the ShiftRows pattern; the tables also apply SubBytes and
                    // MixColumns.
                    a0 = (Table1[(k & 0xff)] ^ Table2[(x >> 8) & 0xff] ^
                            Table3[(y >> 16) & 0xff] ^
                            Table4[(z >> 24) & 0xff] ^
                            UL[(r << 2) + 0]);
                    a1 = (Table1[(x & 0xff)] ^ Table2[(y >> 8) & 0xff] ^
                            Table3[(z >> 16) & 0xff] ^
                            Table4[(k >> 24) & 0xff] ^
                            UL[(r << 2) + 1]);
                    a2 = (Table1[(y & 0xff)] ^ Table2[(z >> 8) & 0xff] ^
                            Table3[(k >> 16) & 0xff] ^
                            Table4[(x >> 24) & 0xff] ^
                            UL[(r << 2) + 2]);
                    a3 = (Table1[(z & 0xff)] ^ Table2[(k >> 8) & 0xff] ^
                            Table3[(x >> 16) & 0xff] ^
                            Table4[(y >> 24) & 0xff] ^
                            UL[(r << 2) + 3]);
                    // All four new words must exist before any is copied back, because each round
                    // reads every old word.
                    k = a0;
                    x = a1;
                    y = a2;
                    z = a3;
                }
                // The last round uses the plain S-box with no MixColumns, together with key words
                // 40 to 43.
                a0 = ((sbox[k & 0xff] & 0xff) ^
                        (sbox[(x >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(y >> 16) & 0xff] & 0xff) << 16 ^
                        sbox[(z >> 24) & 0xff] << 24 ^
                        UL[4 * Nr + 0]);
                a1 = ((sbox[x & 0xff] & 0xff) ^
                        (sbox[(y >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(z >> 16) & 0xff] & 0xff) << 16 ^
                        sbox[(k >> 24) & 0xff] << 24 ^
                        UL[4 * Nr + 1]);
                a2 = ((sbox[y & 0xff] & 0xff) ^
                        (sbox[(z >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(k >> 16) & 0xff] & 0xff) << 16 ^
                        sbox[(x >> 24) & 0xff] << 24 ^
                        UL[4 * Nr + 2]);
                a3 = ((sbox[z & 0xff] & 0xff) ^
                        (sbox[(k >> 8) & 0xff] & 0xff) << 8 ^
                        (sbox[(x >> 16) & 0xff] & 0xff) << 16 ^
                        sbox[(y >> 24) & 0xff] << 24 ^
                        UL[4 * Nr + 3]);
            }
            // each 16-bit half of the state masks one char
            switch (i % 8) {
                case 0:
                    chip[i] = (char) (a0 >> 16 ^ chip[i]);
                    break;
                case 1:
                    chip[i] = (char) (a0 ^ chip[i]);
                    break;
                case 2:
                    chip[i] = (char) (a1 >> 16 ^ chip[i]);
                    break;
                case 3:
                    chip[i] = (char) (a1 ^ chip[i]);
                    break;
                case 4:
                    chip[i] = (char) (a2 >> 16 ^ chip[i]);
                    break;
                case 5:
                    chip[i] = (char) (a2 ^ chip[i]);
                    break;
                case 6:
                    chip[i] = (char) (a3 >> 16 ^ chip[i]);
                    break;
                case 7:
                    chip[i] = (char) (a3 ^ chip[i]);
                    break;
            }
        }
        // The output is as long as the input, and an empty input returns an empty string without
        // running the cipher.
        return new String(chip, 0, chip.length);
    }
}
