/*
 * Builds AES-128 lookup tables and a round-key schedule once, lazily, into the shared static array
 * tables, then uses them to turn an encoded string into plain text by XOR with a keystream. The
 * keystream is AES-128 in output-feedback form. The start block is the hash of one stack frame's
 * class and method name, XORed with a four-word vector. Each block is then encrypted in turn, and
 * every encryption yields eight more 16-bit characters. The frame index used for that hash is
 * chosen while the tables are built, so the output depends on the call stack at decode time. XOR
 * undoes itself, so the same routine both encodes and decodes.
 */
package com.dorbefen.locationmanager;

public class ActivityRecognitionService$Constants {

    /**
     * Null until the first decryptString call. Slot 0 holds the S-box, slots 1 to 4 the round
     * tables, slot 5 the 44 round-key words, slot 6 the four-word start vector, and slot 7 the
     * boxed stack-frame index.
     */
    private static Object[] tables;

    /**
     * Java masks shift counts to five bits, so val << -amt shifts left by 32 - amt. For example,
     * rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int val, int amt) {
        return (val >>> amt) | (val << -amt);
    }

    /**
     * Passes each of the four bytes of the word through the S-box in place, keeping each byte's
     * position.
     */
    private static final int subWord(byte[] sbox, int b) {
        try {
            return ((sbox[(b >> 16) & 0xFF] & 0xFF) << 16) | ((sbox[(b >> 24) & 0xFF] & 0xFF) << 24) | ((sbox[b & 0xFF] & 0xFF)) | ((sbox[(b >> 8) & 0xFF] & 0xFF) << 8);
        } catch (Exception e) {
            return sbox[b & 0x7F] >> 8;
        }
    }

    private static final void initTables() {
        int[] Te0 = new int[256];
        byte[] sbox = new byte[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] Te4 = new int[256];
        int[] rcon = new int[30];
        long k = 9223372036854775807L;
        int tt;

        // powers of 3 in GF(2^8)
        int k1 = 1;
        for (int i = 0; i < 256; i++) {
            Te0[i] = k1;
            // Adds xtime(k1) to k1, which multiplies it by 3. Multiplying 283 (0x11B) by the old
            // top bit clears bit 8 and reduces the value, so the sequence runs 1, 3, 5, 15 and so
            // on.
            k1 ^= (k1 << 1) ^ ((k1 >>> 7) * 283);
        }
        // Zero has no inverse, so the loop below never writes sbox[0] and it is set here directly.
        sbox[0] = 99;

        // AES S-box from the inverse of each field element
        for (int i = 0; i < 255; i++) {
            // 3 generates all 255 nonzero elements, so Te0[255 - i] is the inverse of Te0[i]. For
            // i = 0 both are 1, because Te0[255] wraps back to 1.
            int k2 = Te0[255 - i];
            // Doubling the byte into 16 bits makes each right shift by 4 to 7 act as a rotation of
            // the low eight bits, which gives the affine step; the byte cast keeps the low eight.
            k2 = k2 | (k2 << 8);
            sbox[Te0[i]] = (byte) (k2 ^ ((k2 >> 4) ^ (k2 >> 5) ^ (k2 >> 6) ^ (k2 >> 7)) ^ 0x63);
        }

        // round lookup tables, each one the previous rotated by a byte
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xFF;
            // s2 is s times 2 in the field, reduced the same way as above.
            int s2 = (s << 1) ^ ((s >>> 7) * 283);
            // Packs the bytes 3s, s, s, 2s from high to low, one mixed column for a single S-box
            // output.
            tt = (((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2) & ~0;
            Te1[i] = tt;
            // A shift of -8 is a shift of 24, so Te2, Te3 and Te4 are tt rotated left by 8, 16 and
            // 24 bits. One lookup per byte position then covers both the S-box and column mixing.
            Te2[i] = (tt << 8) | (tt >>> -8);
            Te3[i] = (tt << 16) | (tt >>> -16);
            Te4[i] = (tt << 24) | (tt >>> -24);
        }

        int rc = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = rc;
            // Doubling in the field gives 1, 2, 4 … 0x80, 0x1B, 0x36; the key schedule reads only
            // the first ten.
            rc = (rc << 1) ^ ((rc >>> 7) * 283);
        }

        byte[] key_head = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
        int size = 4;
        // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words.
        int rounds = size + 6;
        int[] AESKey = new int[(rounds + 1) << 2];
        for (int i = 0, j = 0; j < 16; j += 4, i++) {
            // Words are little-endian, with byte j in the lowest bits; the unmasked top byte's
            // sign extension is shifted out.
            AESKey[i] = (key_head[j] & 0xFF) | ((key_head[j + 1] & 0xFF) << 8) | ((key_head[j + 2] & 0xFF) << 16) | (key_head[j + 3] << 24);
        }
        // key schedule
        for (int i = size; i < (rounds + 1) << 2; i++) {
            tt = AESKey[i - 1];
            if (i % size == 0) {
                // In this little-endian layout a right rotation by 8 is the word rotation, and
                // rcon index i / 4 - 1 runs from 0 to 9.
                tt = subWord(sbox, rotateRight(tt, 8)) ^ rcon[i / size - 1];
            } else if (size > 6 && i % size == 4) {
                tt = subWord(sbox, tt);
            }
            AESKey[i] = AESKey[i - size] ^ tt;
        }
        int[] iv = new int[] { 0, 0, 0, 0 };
        tables = new Object[] { sbox, Te1, Te2, Te3, Te4, AESKey, iv, null };
        // Default frame index, kept when findCallerIndex finds no match.
        tables[7] = 3;
        findCallerIndex();
    }

    /**
     * Stores the stack depth of the frame whose class and method name hash matches the expected caller.
     */
    private static final void findCallerIndex() {
        int callerHash = 1386513621;
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Takes the first matching frame from index 1 upward and stops there.
            for (int i = 1, len = stack.length; i < len; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stack[i].getClassName());
                    sb.append(stack[i].getMethodName());
                } catch (Exception e) {
                    // The finally block still tests the partial name, so a later match can
                    // overwrite this 4.
                    tables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == callerHash) {
                        tables[7] = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    static final String onReceive(String s) {
        return decryptString(s);
    }

    static final String decryptString(String _toD) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Hashes the frame at the stored index in this call's own stack, so a different call path
        // gives a different keystream.
        int hash = (stack[(int) tables[7]].getClassName() + stack[(int) tables[7]].getMethodName()).hashCode();
        int k1 = hash ^ ((int[]) tables[6])[0];
        int k2 = hash ^ ((int[]) tables[6])[1];
        int k3 = hash ^ ((int[]) tables[6])[2];
        int k4 = hash ^ ((int[]) tables[6])[3];
        int[] ROUNDS = ((int[]) tables[5]);
        int[] Te1E = ((int[]) tables[1]);
        int[] Te2E = ((int[]) tables[2]);
        int[] Te3E = ((int[]) tables[3]);
        int[] Te4E = ((int[]) tables[4]);
        byte[] sBox = ((byte[]) tables[0]);
        char[] chars = _toD.toCharArray();
        try {
            for (int i = 0, len = chars.length; i < len; i++) {
                // The first character already triggers an encryption, so the raw start block is
                // never used as keystream.
                if (i % 8 == 0) {
                    // encrypt the current block to get the next 8 characters of keystream
                    int t1 = k1 ^ ROUNDS[0];
                    int t2 = k2 ^ ROUNDS[1];
                    int t3 = k3 ^ ROUNDS[2];
                    int t4 = k4 ^ ROUNDS[3];
                    int t5 = 0, t6 = 0, t7 = 0, t8 = 0;
                    int ROUND = 4;
                    // Four passes of two rounds each use round-key words 4 to 35.
                    for (; ROUND < 36; ROUND += 8) {
                        t5 = Te1E[t1 & 0xFF] ^ Te2E[(t2 >> 8) & 0xFF] ^ Te3E[(t3 >> 16) & 0xFF] ^ Te4E[t4 >>> 24] ^ ROUNDS[ROUND];
                        t6 = Te1E[t2 & 0xFF] ^ Te2E[(t3 >> 8) & 0xFF] ^ Te3E[(t4 >> 16) & 0xFF] ^ Te4E[t1 >>> 24] ^ ROUNDS[ROUND + 1];
                        t7 = Te1E[t3 & 0xFF] ^ Te2E[(t4 >> 8) & 0xFF] ^ Te3E[(t1 >> 16) & 0xFF] ^ Te4E[t2 >>> 24] ^ ROUNDS[ROUND + 2];
                        t8 = Te1E[t4 & 0xFF] ^ Te2E[(t1 >> 8) & 0xFF] ^ Te3E[(t2 >> 16) & 0xFF] ^ Te4E[t3 >>> 24] ^ ROUNDS[ROUND + 3];
                        t1 = Te1E[t5 & 0xFF] ^ Te2E[(t6 >> 8) & 0xFF] ^ Te3E[(t7 >> 16) & 0xFF] ^ Te4E[t8 >>> 24] ^ ROUNDS[ROUND + 4];
                        t2 = Te1E[t6 & 0xFF] ^ Te2E[(t7 >> 8) & 0xFF] ^ Te3E[(t8 >> 16) & 0xFF] ^ Te4E[t5 >>> 24] ^ ROUNDS[ROUND + 5];
                        t3 = Te1E[t7 & 0xFF] ^ Te2E[(t8 >> 8) & 0xFF] ^ Te3E[(t5 >> 16) & 0xFF] ^ Te4E[t6 >>> 24] ^ ROUNDS[ROUND + 6];
                        t4 = Te1E[t8 & 0xFF] ^ Te2E[(t5 >> 8) & 0xFF] ^ Te3E[(t6 >> 16) & 0xFF] ^ Te4E[t7 >>> 24] ^ ROUNDS[ROUND + 7];
                    }
                    // Round nine uses words 36 to 39.
                    t5 = Te1E[t1 & 0xFF] ^ Te2E[(t2 >> 8) & 0xFF] ^ Te3E[(t3 >> 16) & 0xFF] ^ Te4E[t4 >>> 24] ^ ROUNDS[ROUND];
                    t6 = Te1E[t2 & 0xFF] ^ Te2E[(t3 >> 8) & 0xFF] ^ Te3E[(t4 >> 16) & 0xFF] ^ Te4E[t1 >>> 24] ^ ROUNDS[ROUND + 1];
                    t7 = Te1E[t3 & 0xFF] ^ Te2E[(t4 >> 8) & 0xFF] ^ Te3E[(t1 >> 16) & 0xFF] ^ Te4E[t2 >>> 24] ^ ROUNDS[ROUND + 2];
                    t8 = Te1E[t4 & 0xFF] ^ Te2E[(t1 >> 8) & 0xFF] ^ Te3E[(t2 >> 16) & 0xFF] ^ Te4E[t3 >>> 24] ^ ROUNDS[ROUND + 3];
                    // The final round uses the S-box alone, without column mixing, and words 40 to
                    // 43. Its output becomes both the keystream and the next block to encrypt.
                    k1 = (sBox[t5 & 0xFF] & 0xFF) ^ ((sBox[(t6 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(t7 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[t8 >>> 24] << 24) ^ ROUNDS[ROUND + 4];
                    k2 = (sBox[t6 & 0xFF] & 0xFF) ^ ((sBox[(t7 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(t8 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[t5 >>> 24] << 24) ^ ROUNDS[ROUND + 5];
                    k3 = (sBox[t7 & 0xFF] & 0xFF) ^ ((sBox[(t8 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(t5 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[t6 >>> 24] << 24) ^ ROUNDS[ROUND + 6];
                    k4 = (sBox[t8 & 0xFF] & 0xFF) ^ ((sBox[(t5 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(t6 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[t7 >>> 24] << 24) ^ ROUNDS[ROUND + 7];
                }
                // Each 128-bit block covers eight characters, high half of each word first. The
                // char cast keeps only the low 16 bits, so for example i = 5 uses the low half of
                // k3.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ (k1 >> 16));
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ k1);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ (k2 >> 16));
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ k2);
                        break;
                    case 4:
                        chars[i] = (char) (chars[i] ^ (k3 >> 16));
                        break;
                    case 5:
                        chars[i] = (char) (chars[i] ^ k3);
                        break;
                    case 6:
                        chars[i] = (char) (chars[i] ^ (k4 >> 16));
                        break;
                    case 7:
                        chars[i] = (char) (chars[i] ^ k4);
                        break;
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        // Empty input returns an empty string without running any block.
        return new String(chars);
    }
}
