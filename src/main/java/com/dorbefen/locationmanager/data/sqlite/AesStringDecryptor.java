/*
 * Builds AES-128 lookup tables and round keys once, then XORs each char of a string with a
 * keystream made by repeatedly encrypting a 128-bit state. That state is seeded from the hash of
 * one calling stack frame's class and method name. unlock calls initTables on first use, which
 * fills the shared static cipherTables array and calls locateCaller to store a stack depth in slot
 * 7. Every later unlock reads that slot to choose which frame keys the stream. Because the step is
 * a plain XOR, passing the output back through unlock from the same frame restores the input.
 */
package com.dorbefen.locationmanager.data.sqlite;

/**
 * All state lives in the static cipherTables array, which stays null until the first unlock.
 */
public class AesStringDecryptor {
    /*
     * [0] S-box, [1..4] encryption T-tables, [5] expanded round keys,
     * [6] counter seed, [7] stack depth of the frame whose name keys the counter
     */
    private static Object[] cipherTables;

    /**
     * Java masks int shift distances to five bits, so -distance acts as 32 - distance; with
     * distance 8, the low byte moves to the top.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Substitutes each of the four bytes of word through the S-box; the top byte skips the 0xff
     * mask because shifting it left by 24 discards its sign extension.
     */
    private static final int subWord(byte[] sBox, int word) {
        int fallback = sBox[14] << 16;
        try {
            return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                    | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sBox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        // powers of 3 in GF(2^8)
        int x = 1;
        // x ^= 2x reduced by 283 (0x11B) multiplies x by 3 in GF(2^8); 3 has order 255, so
        // powers[255] returns to 1.
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        // Zero has no inverse and never appears in powers, so its entry is the affine constant
        // applied to 0.
        sBox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // Since 3^255 = 1, powers[255 - i] is the inverse of powers[i]; for i = 0 this is
            // powers[255] = 1.
            int inverse = powers[255 - i];
            // Copying the byte into bits 8 to 15 turns right shifts by 4 to 7 into left rotations
            // by 4 to 1 within the low byte, which the byte cast keeps.
            int doubled = inverse | inverse << 8;
            sBox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }

        for (int i = 0; i < 256; i++) {
            int s = sBox[i] & 0xff;
            // s2 is 2·s in GF(2^8); from high to low, t holds the bytes 3s, s, s, 2s.
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int t = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            te0[i] = t;
            // te1 to te3 are t rotated left by 8, 16 and 24, so each round needs one table lookup
            // per byte.
            te1[i] = t << 8 | t >>> -8;
            te2[i] = t << 16 | t >>> -16;
            te3[i] = t << 24 | t >>> -24;
        }

        int r = 1;
        // Repeated doubling gives 1, 2, 4, up to 0x80, then 0x1B; AES-128 reads only rcon[0..9].
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 283;
        }

        // AES-128 key (placeholder)
        byte[] key = new byte[16];

        int keyWords = 4;
        // Four key words give 10 rounds and 44 round-key words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];

        // key bytes are packed little-endian into the first words
        int column = 0;
        // The index expression reduces to column, so words 0 to 3 take the key bytes in
        // little-endian order.
        for (int offset = 0; offset < 16; offset += 4) {
            roundKeys[(column >> 2) * 4 + (column & 3)] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            column++;
        }

        // + binds tighter than <<, so this is (10 + 1) << 2 = 44.
        int totalWords = rounds + 1 << 2;
        for (int i = keyWords; i < totalWords; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            // On a little-endian word, rotateRight by 8 performs RotWord; for i = 4 it uses
            // rcon[0] = 1. The keyWords > 6 branch is for 256-bit keys and is never taken with
            // keyWords = 4.
            if (i % keyWords == 0) {
                temp = subWord(sBox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sBox, temp);
            }
            // Each new word is the word four places back XORed with temp.
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }

        int[] counterSeed = new int[4];
        counterSeed[0] = -721589036;
        counterSeed[1] = 490534308;
        counterSeed[2] = -1777958617;
        counterSeed[3] = -1935760704;

        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = te0;
        tables[2] = te1;
        tables[3] = te2;
        tables[4] = te3;
        tables[5] = roundKeys;
        tables[6] = counterSeed;
        // The array must be published before locateCaller runs, because that method writes slot 7;
        // the 3 set here remains if no frame matches.
        AesStringDecryptor.cipherTables = tables;
        cipherTables[7] = 3;
        locateCaller();
    }

    // Finds the stack depth of the frame whose class and method name hash to the expected value
    private static final void locateCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int expectedHash = -1288106740;
            for (int depth = 1; depth < length; depth++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame = frame.append(stackTrace[depth].getClassName())
                            .append(stackTrace[depth].getMethodName());
                } catch (Exception e) {
                    AesStringDecryptor.cipherTables[7] = 4;
                }
                if (frame.toString().hashCode() == expectedHash) {
                    AesStringDecryptor.cipherTables[7] = depth;
                    return;
                }
            }
        } catch (Exception e) {
            AesStringDecryptor.cipherTables[7] = 3;
        }
    }

    static final String unlock(String str) {
        if (AesStringDecryptor.cipherTables == null) {
            initTables();
        }
        // Slot 7 is reused as an index into this trace, so the frame chosen depends on call
        // nesting. A depth past the array end throws ArrayIndexOutOfBoundsException.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int depth = ((Integer) AesStringDecryptor.cipherTables[7]).intValue();
        // The same class and method name always yield the same hash, and so the same keystream.
        int callerHash = (stackTrace[depth].getClassName() + stackTrace[depth].getMethodName()).hashCode();

        int[] counterSeed = (int[]) AesStringDecryptor.cipherTables[6];
        // One hash is XORed into all four seed words to form the starting state.
        int s0 = callerHash ^ counterSeed[0];
        int s1 = callerHash ^ counterSeed[1];
        int s2 = callerHash ^ counterSeed[2];
        int s3 = callerHash ^ counterSeed[3];

        int[] roundKeys = (int[]) AesStringDecryptor.cipherTables[5];
        int[] te0 = (int[]) AesStringDecryptor.cipherTables[1];
        int[] te1 = (int[]) AesStringDecryptor.cipherTables[2];
        int[] te2 = (int[]) AesStringDecryptor.cipherTables[3];
        int[] te3 = (int[]) AesStringDecryptor.cipherTables[4];
        byte[] sBox = (byte[]) AesStringDecryptor.cipherTables[0];

        // An empty string skips the loop and returns empty.
        char[] chars = str.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            // every 8 chars the state is encrypted again to produce the next keystream block
            if (i % 8 == 0) {
                // Initial AddRoundKey with words 0 to 3.
                int t0 = s0 ^ roundKeys[0];
                int t1 = s1 ^ roundKeys[1];
                int t2 = s2 ^ roundKeys[2];
                int t3 = s3 ^ roundKeys[3];
                int k;
                // Each pass does two T-table rounds; k = 4, 12, 20, 28 gives eight, and the loop
                // exits with k = 36.
                for (k = 4; k < 36; k += 8) {
                    int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                            ^ roundKeys[k];
                    int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                            ^ roundKeys[k + 1];
                    int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                            ^ roundKeys[k + 2];
                    int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                            ^ roundKeys[k + 3];
                    int next = k + 4;
                    t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24]
                            ^ roundKeys[next];
                    t1 = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24]
                            ^ roundKeys[next + 1];
                    t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24]
                            ^ roundKeys[next + 2];
                    t3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24]
                            ^ roundKeys[next + 3];
                }
                // Ninth full round, using words 36 to 39.
                int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                        ^ roundKeys[k];
                int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                        ^ roundKeys[k + 1];
                int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                        ^ roundKeys[k + 2];
                int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                        ^ roundKeys[k + 3];
                int last = k + 4;
                // The final round uses plain S-box bytes with no mixing and adds words 40 to 43.
                s0 = sBox[u0 & 0xff] & 0xff ^ (sBox[u1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24 ^ roundKeys[last + 0];
                s1 = sBox[u1 & 0xff] & 0xff ^ (sBox[u2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                s2 = sBox[u2 & 0xff] & 0xff ^ (sBox[u3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                s3 = sBox[u3 & 0xff] & 0xff ^ (sBox[u0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
            }
            // Each state word covers two chars, high half then low half, and the char cast keeps
            // 16 bits; for i = 9, s0 was refreshed at i = 8 and its low half is used.
            switch (i % 8) {
                case 0:
                    chars[i] = (char) (s0 >> 16 ^ chars[i]);
                    break;
                case 1:
                    chars[i] = (char) (s0 ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char) (s1 >> 16 ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char) (s1 ^ chars[i]);
                    break;
                case 4:
                    chars[i] = (char) (s2 >> 16 ^ chars[i]);
                    break;
                case 5:
                    chars[i] = (char) (s2 ^ chars[i]);
                    break;
                case 6:
                    chars[i] = (char) (s3 >> 16 ^ chars[i]);
                    break;
                case 7:
                    chars[i] = (char) (s3 ^ chars[i]);
                    break;
                default:
                    break;
            }
        }
        // toCharArray returned a copy, so str itself is unchanged.
        return new String(chars);
    }
}
