/*
 * Decrypts strings with an AES-128 keystream. The first decrypt call runs initTables, which builds
 * the S-box, four column tables and the expanded key, stores them with a fixed start block in the
 * shared tables array, and records a stack frame index. Each decrypt call then XORs the start
 * block with the hash of the class and method name at that frame. It encrypts the block
 * repeatedly, XORing 16 bits of the output into each character. Because the start depends on the
 * frame found on the stack, the same input gives different output when reached through different
 * call paths.
 */
package com.dorbefen.locationmanager;

public class BackgroundGeolocationService$LocationService {

    // [0] S-box, [1..4] round tables, [5] round keys, [6] initial block, [7] caller frame index
    private static Object[] tables;

    /**
     * A negative shift distance is taken modulo 32 in Java, so the left shift moves by 32 -
     * distance; rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of the word
    private static final int readWord(byte[] sbox, int word) {
        // The top byte is not masked because shifting it left by 24 discards the sign extension
        // from the byte.
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
    }

    // Builds the AES lookup tables and the expanded key used by decrypt
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            // Multiplies x by 3 in GF(2^8): x ^ (x << 1) is 3x, and when bit 7 was set, XORing 283
            // clears bit 8 and reduces; the sequence runs 1, 3, 5, 15.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // The inverse of powers[i] is powers[255 - i]. Copying the byte into bits 8 to 15
            // makes the right shifts act as byte rotations, giving the affine step. Zero has no
            // inverse, so its entry is set separately above.
            int v = powers[255 - i];
            v |= v << 8;
            sbox[powers[i]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            // s2 is s doubled in GF(2^8) and s ^ s2 is 3s, so t packs one column (2s, s, s, 3s)
            // from low byte to high. The other three tables are t rotated left by 8, 16 and 24
            // bits, since t >>> -8 equals t >>> 24.
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int t = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            te0[i] = t;
            te1[i] = t << 8 | t >>> -8;
            te2[i] = t << 16 | t >>> -16;
            te3[i] = t << 24 | t >>> -24;
        }
        int r = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            // Each entry doubles the previous one in GF(2^8): 1, 2, 4 up to 0x80, then 0x1b and
            // 0x36. Only the first ten are read for a four-word key.
            r = r << 1 ^ (r >>> 7) * 283;
        }

        // AES-128 key (placeholder value)
        byte[] key = new byte[] {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int word = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // Key bytes are packed little-endian, four per word, filling roundKeys[0..3].
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            word++;
        }
        // The shift binds looser than the addition, so this is (10 + 1) << 2 = 44 words, eleven
        // round keys of four words.
        int total = rounds + 1 << 2;
        for (int i = keyWords; i < total; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            // Every fourth word is rotated, substituted and XORed with the next rcon entry. The
            // extra substitution branch applies only when keyWords exceeds 6.
            if (i % keyWords == 0) {
                temp = readWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = readWord(sbox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }

        int[] initialBlock = new int[4];
        initialBlock[0] = 263782935;
        initialBlock[1] = -1070312742;
        initialBlock[2] = -1255635013;
        initialBlock[3] = 1826596152;

        Object[] table = new Object[8];
        table[0] = sbox;
        table[1] = te0;
        table[2] = te1;
        table[3] = te2;
        table[4] = te3;
        table[5] = roundKeys;
        table[6] = initialBlock;
        tables = table;
        // Frame index 3 is stored as the default before the stack search, so it is kept when no
        // frame matches.
        tables[7] = 3;
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to a known value
    private static final void findCallerIndex() {
        // Walks the current stack from index 1 and stores the first index whose class name plus
        // method name has the given hash. A frame that throws while being read sets the index to
        // 4, but the search continues, and a later match overwrites it.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int frameHash = 1180145080;
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == frameHash) {
                        tables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // An error outside the per-frame handling resets the index to the default of 3.
            tables[7] = 3;
        }
    }

    // Decrypts with AES in OFB mode; the start block is mixed with the hash of the caller's class and method name
    static final String decrypt(String encrypted) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The stack at this call must have more frames than the stored index. The frame's class
        // and method names are concatenated and hashed with String.hashCode.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] initialBlock = (int[]) tables[6];
        // The same hash is XORed into all four words of the start block.
        int state0 = hashCode ^ initialBlock[0];
        int state1 = hashCode ^ initialBlock[1];
        int state2 = hashCode ^ initialBlock[2];
        int state3 = hashCode ^ initialBlock[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = encrypted.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            // A new 128-bit block is produced every 8 characters, since each block supplies 8
            // chunks of 16 bits. The previous output is fed back as input, and an empty string
            // produces none.
            if (i % 8 == 0) {
                int t0 = state0 ^ roundKeys[0];
                int t1 = state1 ^ roundKeys[1];
                int t2 = state2 ^ roundKeys[2];
                int t3 = state3 ^ roundKeys[3];
                int round;
                // Each pass does two rounds, at offsets 4, 12, 20 and 28, giving eight rounds. The
                // loop leaves round at 36, so the ninth round below uses words 36 to 39 and the
                // final S-box round uses words 40 to 43.
                for (round = 4; round < 36; round += 8) {
                    int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff]
                            ^ te3[t3 >>> 24] ^ roundKeys[round];
                    int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff]
                            ^ te3[t0 >>> 24] ^ roundKeys[round + 1];
                    int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff]
                            ^ te3[t1 >>> 24] ^ roundKeys[round + 2];
                    int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff]
                            ^ te3[t2 >>> 24] ^ roundKeys[round + 3];
                    int next = round + 4;
                    t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24]
                            ^ roundKeys[next];
                    t1 = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24]
                            ^ roundKeys[next + 1];
                    t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24]
                            ^ roundKeys[next + 2];
                    t3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24]
                            ^ roundKeys[next + 3];
                }
                int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                        ^ roundKeys[round];
                int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                        ^ roundKeys[round + 1];
                int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                        ^ roundKeys[round + 2];
                int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                        ^ roundKeys[round + 3];
                int last = round + 4;
                // This last round has no column mixing, only S-box substitution and the final
                // round key.
                state0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[last + 0];
                state1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                state2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                state3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
            }
            // Each state word gives its high 16 bits, then its low 16 bits. The char cast keeps
            // only the low 16 bits of the shifted value, so character 0 uses bits 16 to 31 of
            // state0 and character 1 uses bits 0 to 15.
            switch (i % 8) {
                case 0:
                    chars[i] = (char) (state0 >> 16 ^ chars[i]);
                    break;
                case 1:
                    chars[i] = (char) (state0 ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char) (state1 >> 16 ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char) (state1 ^ chars[i]);
                    break;
                case 4:
                    chars[i] = (char) (state2 >> 16 ^ chars[i]);
                    break;
                case 5:
                    chars[i] = (char) (state2 ^ chars[i]);
                    break;
                case 6:
                    chars[i] = (char) (state3 >> 16 ^ chars[i]);
                    break;
                case 7:
                    chars[i] = (char) (state3 ^ chars[i]);
                    break;
                default:
                    break;
            }
        }
        // The XOR is its own inverse, so applying the same keystream to the output restores the
        // input.
        return new String(chars);
    }
}
