/*
 * Turns an encoded string back into text by XORing each char with a key stream from AES-128 run in
 * output-feedback style. initTables builds the S-box, four T-tables and a 44-word round-key
 * schedule into the shared tables array once, then locateCaller stores a stack depth. decrypt
 * seeds a 128-bit block from the hash of the class and method name found at that depth, encrypts
 * it again every eight chars, and uses the 16-bit halves of its words. The stream never depends on
 * the text, so decrypting twice from the same frame gives back the input.
 */
package com.dorbefen.locationmanager.http;

/**
 * Decrypts string constants. The key stream is derived from the calling class and method name.
 */
public class StringDecryptor {

    /**
     * Slots 0 to 4 hold the S-box and T-tables, 5 the round keys, 6 the four block-key words and 7
     * a boxed stack-frame index; null until the first decrypt call.
     */
    private static Object[] tables;

    /**
     * Java masks shift counts to five bits; with shift 8, 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int val, int shift) {
        return val << 32 - shift | val >>> shift;
    }

    /**
     * Each byte of k goes through sbox and returns to the same byte position; the top byte needs
     * no 0xFF mask because shifting it by 24 drops the sign bits.
     */
    private static final int packWord(byte[] sbox, int k) {
        return sbox[(k & 0xFF)] & 0xFF | (sbox[(k >> 8 & 0xFF)] & 0xFF) << 8 | (sbox[(k >> 16 & 0xFF)] & 0xFF) << 16 | sbox[(k >> 24 & 0xFF)] << 24;
    }

    private static final void initTables() {
        int[] Log = new int[256];
        byte[] sbox = new byte[256];
        int[] Te0 = new int[256]; int[] Te1 = new int[256]; int[] Te2 = new int[256]; int[] Te3 = new int[256];
        int[] rcon = new int[30];
        int t = 1;
        for (int i = 0; i < 256; i++) {
            Log[i] = t;
            // Multiplies t by 3 in GF(2^8): t<<1 doubles it, XOR with 283 when bit 7 was set
            // brings it back under 256, and XORing the old t adds it once more, giving 1, 3, 5,
            // 15.
            t ^= ((t >>> 7) * 283 ^ t << 1);
        }

        sbox[0] = 99;
        // Log[255 - i] is the inverse of Log[i] because the powers of 3 repeat every 255 steps;
        // copying v1 into the next byte lets the shifts by 4 to 7 act as byte rotations, and zero,
        // which has no inverse, is set to 99 first.
        for (int i = 0; i < 255; i++) {
            int v1 = Log[(255 - i)];
            v1 |= v1 << 8;
            sbox[Log[i]] = ((byte) ((v1 ^ v1 >> 4 ^ v1 >> 5 ^ v1 >> 6 ^ v1 >> 7 ^ 0x63) & 0xFF));
        }

        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xFF;
            // s2 is 2·s; the word packs 3·s, s, s, 2·s from high byte to low, and Te1 to Te3 are
            // that word rotated left by 8, 16 and 24 bits, so one lookup per byte does
            // substitution and column mixing.
            int s2 = s << 1 ^ (s >>> 7) * 283;
            t = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            Te0[i] = t;
            Te1[i] = (t << 8 | t >>> 24);
            Te2[i] = (t << 16 | t >>> 16);
            Te3[i] = (t << 24 | t >>> 8);
        }

        t = 1;
        // Successive doublings 1, 2, 4 … 128, 27, 54; with four key words only the first ten are
        // read.
        for (int i = 0; i < 30; i++) {
            rcon[i] = t;
            t = t << 1 ^ (t >>> 7) * 283;
        }

        // cipher key (placeholder)
        byte[] seed = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Four 32-bit key words give ten rounds and a schedule of 44 words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] W = new int[(rounds + 1) * 4];
        int j = 0;
        int i = 0;
        while (i < 16) {
            // (j>>2)*4+(j&3) is just j, so word j takes seed bytes 4j to 4j+3 in little-endian
            // order.
            W[(j >> 2) * 4 + (j & 0x3)] = (seed[i] & 0xFF | (seed[(i + 1)] & 0xFF) << 8 | (seed[(i + 2)] & 0xFF) << 16 | seed[(i + 3)] << 24);
            i += 4; j++;
        }
        int total = rounds + 1 << 2;

        for (i = keyWords; i < total; i++) {
            int temp = W[(i - 1 >> 2) * 4 + (i - 1 & 0x3)];
            // Every fourth word is rotated, substituted and XORed with a round constant; the extra
            // substitution needs keyWords above 6, so with 4 it does not run, and each word ends
            // as the word four back XORed with temp.
            if (i % keyWords == 0) {
                temp = packWord(sbox, rotateRight(temp, 8)) ^ rcon[(i / keyWords - 1)];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = packWord(sbox, temp);
            }
            W[(i >> 2) * 4 + (i & 0x3)] = (W[(i - keyWords >> 2) * 4 + (i - keyWords & 0x3)] ^ temp);
        }

        // block key (placeholder)
        int[] bk = new int[] { 0, 0, 0, 0 };

        tables = new Object[] { sbox, Te0, Te1, Te2, Te3, W, bk, null };

        // A boxed default depth of 3, so the cast to Integer in decrypt works when no frame
        // matches.
        tables[7] = 3;
        locateCaller();
    }

    /**
     * Stores the index of the stack frame whose class and method name give the key.
     */
    private static final void locateCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Skips index 0; the index counts frames in this stack, which includes initTables and
            // locateCaller, while decrypt applies it to its own stack trace.
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // The finally block still compares the partial name after a failed lookup, so
                    // a later match replaces this 4.
                    tables[7] = Integer.valueOf(4);
                } finally {
                    if (builder.toString().hashCode() == -760877458) {
                        tables[7] = Integer.valueOf(i);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = Integer.valueOf(3);
        }
    }

    static final String decrypt(String arg) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Computed on every call, so the same input yields different text when a different class
        // or method sits at that depth.
        int hash = (stackTrace[((Integer) tables[7]).intValue()].getClassName() + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] bk = (int[]) tables[6];
        int k0 = hash ^ bk[0]; int k1 = hash ^ bk[1]; int k2 = hash ^ bk[2]; int k3 = hash ^ bk[3];

        int[] Ke = (int[]) tables[5];
        int[] Te0 = (int[]) tables[1]; int[] Te1 = (int[]) tables[2];
        int[] Te2 = (int[]) tables[3]; int[] Te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        char[] out = arg.toCharArray();
        int i = 0;
        for (int q = out.length; i < q; i++) {
            // A new block is made before chars 0, 8, 16 and so on by encrypting the previous
            // output; a 10-char string runs two encryptions, and chars 8 and 9 use the halves of
            // the new k0.
            if (i % 8 == 0) {
                k0 ^= Ke[0]; k1 ^= Ke[1]; k2 ^= Ke[2]; k3 ^= Ke[3];
                int r = 4;
                int t0 = 0; int t1 = 0; int t2 = 0; int t3 = 0;
                // Each pass runs two T-table rounds and uses eight round-key words, so r goes 4,
                // 12, 20, 28, 36; with the key mix above and the two rounds below, that makes ten
                // rounds.
                while (r < 36) {
                    t0 = Te0[(k0 & 0xFF)] ^ Te1[(k1 >> 8 & 0xFF)] ^ Te2[(k2 >> 16 & 0xFF)] ^ Te3[(k3 >>> 24)] ^ Ke[(r++)];
                    t1 = Te0[(k1 & 0xFF)] ^ Te1[(k2 >> 8 & 0xFF)] ^ Te2[(k3 >> 16 & 0xFF)] ^ Te3[(k0 >>> 24)] ^ Ke[(r++)];
                    t2 = Te0[(k2 & 0xFF)] ^ Te1[(k3 >> 8 & 0xFF)] ^ Te2[(k0 >> 16 & 0xFF)] ^ Te3[(k1 >>> 24)] ^ Ke[(r++)];
                    t3 = Te0[(k3 & 0xFF)] ^ Te1[(k0 >> 8 & 0xFF)] ^ Te2[(k1 >> 16 & 0xFF)] ^ Te3[(k2 >>> 24)] ^ Ke[(r++)];
                    k0 = Te0[(t0 & 0xFF)] ^ Te1[(t1 >> 8 & 0xFF)] ^ Te2[(t2 >> 16 & 0xFF)] ^ Te3[(t3 >>> 24)] ^ Ke[(r++)];
                    k1 = Te0[(t1 & 0xFF)] ^ Te1[(t2 >> 8 & 0xFF)] ^ Te2[(t3 >> 16 & 0xFF)] ^ Te3[(t0 >>> 24)] ^ Ke[(r++)];
                    k2 = Te0[(t2 & 0xFF)] ^ Te1[(t3 >> 8 & 0xFF)] ^ Te2[(t0 >> 16 & 0xFF)] ^ Te3[(t1 >>> 24)] ^ Ke[(r++)];
                    k3 = Te0[(t3 & 0xFF)] ^ Te1[(t0 >> 8 & 0xFF)] ^ Te2[(t1 >> 16 & 0xFF)] ^ Te3[(t2 >>> 24)] ^ Ke[(r++)];
                }
                t0 = Te0[(k0 & 0xFF)] ^ Te1[(k1 >> 8 & 0xFF)] ^ Te2[(k2 >> 16 & 0xFF)] ^ Te3[(k3 >>> 24)] ^ Ke[(r++)];
                t1 = Te0[(k1 & 0xFF)] ^ Te1[(k2 >> 8 & 0xFF)] ^ Te2[(k3 >> 16 & 0xFF)] ^ Te3[(k0 >>> 24)] ^ Ke[(r++)];
                t2 = Te0[(k2 & 0xFF)] ^ Te1[(k3 >> 8 & 0xFF)] ^ Te2[(k0 >> 16 & 0xFF)] ^ Te3[(k1 >>> 24)] ^ Ke[(r++)];
                t3 = Te0[(k3 & 0xFF)] ^ Te1[(k0 >> 8 & 0xFF)] ^ Te2[(k1 >> 16 & 0xFF)] ^ Te3[(k2 >>> 24)] ^ Ke[(r++)];
                // The last round uses plain S-box lookups without column mixing and round keys 40
                // to 43.
                k0 = sbox[(t0 & 0xFF)] & 0xFF ^ (sbox[(t1 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sbox[(t2 >> 16 & 0xFF)] & 0xFF) << 16 ^ sbox[(t3 >>> 24)] << 24 ^ Ke[(r++)];
                k1 = sbox[(t1 & 0xFF)] & 0xFF ^ (sbox[(t2 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sbox[(t3 >> 16 & 0xFF)] & 0xFF) << 16 ^ sbox[(t0 >>> 24)] << 24 ^ Ke[(r++)];
                k2 = sbox[(t2 & 0xFF)] & 0xFF ^ (sbox[(t3 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sbox[(t0 >> 16 & 0xFF)] & 0xFF) << 16 ^ sbox[(t1 >>> 24)] << 24 ^ Ke[(r++)];
                k3 = sbox[(t3 & 0xFF)] & 0xFF ^ (sbox[(t0 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sbox[(t1 >> 16 & 0xFF)] & 0xFF) << 16 ^ sbox[(t2 >>> 24)] << 24 ^ Ke[(r++)];
            }
            // Each word gives two chars, the high 16 bits first; because this is XOR, the same
            // call both encodes and decodes.
            switch (i % 8) {
                case 0:
                    out[i] = ((char) (out[i] ^ (char) (k0 >> 16))); break;
                case 1:
                    out[i] = ((char) (out[i] ^ (char) k0)); break;
                case 2:
                    out[i] = ((char) (out[i] ^ (char) (k1 >> 16))); break;
                case 3:
                    out[i] = ((char) (out[i] ^ (char) k1)); break;
                case 4:
                    out[i] = ((char) (out[i] ^ (char) (k2 >> 16))); break;
                case 5:
                    out[i] = ((char) (out[i] ^ (char) k2)); break;
                case 6:
                    out[i] = ((char) (out[i] ^ (char) (k3 >> 16))); break;
                case 7:
                    out[i] = ((char) (out[i] ^ (char) k3));
            }
        }

        return new String(out);
    }
}
