/*
 * Decodes character strings by XORing them with a keystream from a 128-bit block cipher built on
 * AES-style lookup tables. On first use it builds the S-box, four round tables and the round keys
 * once into the static tables array, and records which stack frame to read. Each decode XORs the
 * hash of that frame's class and method name into the initial block, re-encrypts the block every
 * eight characters, and XORs each character with 16 bits of the block. The same input therefore
 * decodes differently depending on the calling method.
 */
package com.dorbefen.locationmanager;

public class Constants {

    // [0] S-box, [1..4] round tables, [5] round keys, [6] initial block, [7] caller frame index
    private static Object[] tables;

    /**
     * A negative shift works because Java masks int shift counts to five bits, so -8 acts as 24
     * and the two halves form a 32-bit right rotation.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Each byte of the word goes through the S-box in place. The top byte is left unmasked because
     * shifting it left by 24 discards its sign-extended bits.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                | sbox[word >> 24 & 0xff] << 24;
    }

    // The name stays as generated: findCallerIndex matches stack frames by the hash of class and method name.
    private static final void a30619() {
        int[] l = new int[256];
        byte[] s = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        // Powers of the generator in GF(2^8)
        int power = 1;
        // Fills l with successive powers of 3 in GF(2^8): power ^ (power << 1) multiplies by 3,
        // and XOR with 283 (0x11B) reduces any carry out of bit 7. Starting from 1, this gives 1,
        // 3, 5, 15, 17.
        for (int index = 0; index < 256; index++) {
            l[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }

        // Zero has no inverse, so its S-box entry is set directly and the loop covers only the 255
        // nonzero values.
        s[0] = 99;
        for (int index = 0; index < 255; index++) {
            // Since 3^255 = 1, l[255 - index] is the inverse of l[index]. Duplicating the byte
            // into bits 8 to 15 turns the right shifts by 4 to 7 into byte rotations for the
            // affine step, and the cast keeps the low 8 bits.
            int inverse = l[255 - index];
            int doubled = inverse | inverse << 8;
            s[l[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }

        // The column word holds 2v in the low byte, v in the next two bytes and 3v in the top
        // byte. te1 to te3 are that word rotated left by 8, 16 and 24 bits.
        for (int index = 0; index < 256; index++) {
            int value = s[index] & 0xff;
            int doubled = value << 1 ^ (value >>> 7) * 283;
            int word = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
            te0[index] = word;
            te1[index] = word << 8 | word >>> -8;
            te2[index] = word << 16 | word >>> -16;
            te3[index] = word << 24 | word >>> -24;
        }

        // Round constants are successive doublings in the field: 1, 2, 4, and so on up to 128,
        // then 27 and 54. Key expansion reads only indices 0 to 9, because the largest index it
        // uses is 40 / 4 - 1.
        int constant = 1;
        for (int index = 0; index < rcon.length; index++) {
            rcon[index] = constant;
            constant = constant << 1 ^ (constant >>> 7) * 283;
        }

        // Cipher key bytes
        byte[] buff = new byte[16];

        // Four key words give 10 rounds and 44 round-key words, which is 11 blocks of four.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] rk = new int[(rounds + 1) * 4];

        for (int word = 0, offset = 0; offset < 16; word++, offset += 4) {
            rk[(word >> 2) * 4 + word & 3] = buff[offset] & 0xff | (buff[offset + 1] & 0xff) << 8
                    | (buff[offset + 2] & 0xff) << 16 | buff[offset + 3] << 24;
        }

        int total = rounds + 1 << 2;
        // Each new word is the word four positions back XORed with the previous word. At every
        // multiple of four, the previous word is first rotated, substituted and XORed with a round
        // constant.
        for (int index = keyWords; index < total; index++) {
            int temp = rk[(index - 1 >> 2) * 4 + (index - 1 & 3)];
            if (index % keyWords == 0) {
                temp = substituteWord(s, rotateRight(temp, 8)) ^ rcon[index / keyWords - 1];
            } else if (keyWords > 6 && index % keyWords == 4) {
                temp = substituteWord(s, temp);
            }
            rk[(index >> 2) * 4 + (index & 3)] = rk[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
        }

        // Initial block, mixed with the caller's hash before use
        int[] key = new int[4];

        Object[] args = new Object[8];
        args[0] = s;
        args[1] = te0;
        args[2] = te1;
        args[3] = te2;
        args[4] = te3;
        args[5] = rk;
        args[6] = key;
        // tables is assigned before findCallerIndex runs, so its writes to slot 7 land in this
        // array.
        tables = args;
        findCallerIndex();
    }

    /**
     * Walks the current stack from frame 1 and stores in slot 7 the index of the first frame whose
     * class name plus method name hashes to the fixed constant. If building a frame's name or
     * reading the stack throws, slot 7 takes the fallback 4 or 3.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int desiredHashcode = -656086521;

            for (int index = 1; index < stackTrace.length; index++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    // The check sits in finally so that it still runs after a failed append, and a
                    // later match overwrites the fallback.
                    if (stringBuilder.toString().hashCode() == desiredHashcode) {
                        tables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    static final String decryptString(String ciphertext) {
        if (tables == null) {
            a30619();
        }
        // The keystream depends on the class and method name of the calling frame
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = ((Integer) tables[7]).intValue();
        // The keystream depends on the frame at the stored index, so renaming or moving the
        // calling method, or reaching this method through a different call path, changes every
        // decoded character.
        int callerHash = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] key = (int[]) tables[6];
        int final0123 = callerHash ^ key[0];
        int final1232 = callerHash ^ key[1];
        int final2323 = callerHash ^ key[2];
        int final3330 = callerHash ^ key[3];
        int[] rk = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        char[] ciph = ciphertext.toCharArray();

        try {
            int intCount = ciph.length;
            for (int i = 0; i < intCount; i++) {
                // Encrypt the running block again every 8 characters
                if (i % 8 == 0) {
                    // The initial round-key addition uses rk[0..3].
                    int s0 = final0123 ^ rk[0];
                    int s1 = final1232 ^ rk[1];
                    int s2 = final2323 ^ rk[2];
                    int s3 = final3330 ^ rk[3];

                    int count;
                    // Each pass does two rounds. Passes start at 4, 12, 20 and 28, giving eight
                    // rounds and leaving count at 36. The round below and the final S-box round
                    // bring the total to ten, with round keys up to rk[43].
                    for (count = 4; count < 36; count += 8) {
                        int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ rk[count];
                        int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ rk[count + 1];
                        int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ rk[count + 2];
                        int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ rk[count + 3];
                        s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ rk[count + 4];
                        s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ rk[count + 5];
                        s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ rk[count + 6];
                        s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ rk[count + 7];
                    }

                    int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ rk[count];
                    int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ rk[count + 1];
                    int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ rk[count + 2];
                    int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ rk[count + 3];
                    int last = count + 4;

                    // The last round uses the S-box alone without the mixing tables, with round
                    // keys rk[40..43].
                    final0123 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ rk[last];
                    final1232 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ rk[last + 1];
                    final2323 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ rk[last + 2];
                    final3330 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ rk[last + 3];
                }

                // Even positions take the high 16 bits of a block word and odd positions take the
                // low 16 bits, and the char cast keeps only those 16 bits. For example, i = 10
                // falls in the second block with 10 % 8 = 2, so it uses final1232 >> 16.
                switch (i % 8) {
                    case 0:
                        ciph[i] = (char) (final0123 >> 16 ^ ciph[i]);
                        break;
                    case 1:
                        ciph[i] = (char) (final0123 ^ ciph[i]);
                        break;
                    case 2:
                        ciph[i] = (char) (final1232 >> 16 ^ ciph[i]);
                        break;
                    case 3:
                        ciph[i] = (char) (final1232 ^ ciph[i]);
                        break;
                    case 4:
                        ciph[i] = (char) (final2323 >> 16 ^ ciph[i]);
                        break;
                    case 5:
                        ciph[i] = (char) (final2323 ^ ciph[i]);
                        break;
                    case 6:
                        ciph[i] = (char) (final3330 >> 16 ^ ciph[i]);
                        break;
                    case 7:
                        ciph[i] = (char) (final3330 ^ ciph[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Returns what was decoded so far
        }
        return new String(ciph);
    }
}
