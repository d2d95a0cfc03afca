/*
 * Transforms a string into one of the same length by XOR with a keystream from a table-driven
 * AES-128 block cipher, so running the result through again with the same keystream gives back the
 * input. initTables builds the S-box, four round tables and 44 round-key words once, and stores
 * them with an initial block in the shared cipherTables array. findCallerIndex then fills in a
 * stack depth. Each decrypt call hashes the class and method name of the stack frame at that depth
 * into the initial block, so the keystream depends on the call site. The tables are built on the
 * first call and reused after that.
 */
package com.dorbefen.locationmanager.adapter;

/**
 * All state is static and lives in cipherTables, which stays null until the first decrypt call
 * builds it.
 */
public class TSCallback$BackgroundGeolocation$StringDecryptor {

    /**
     * Slots: 0 the S-box, 1 to 4 the round tables, 5 the expanded key words, 6 the four-word
     * initial block, 7 the boxed stack depth. decrypt casts each slot back, so this layout must
     * match what initTables stores.
     */
    private static Object[] cipherTables;

    private static final int rotateRight(int i, int n) {
        // The condition is a constant true, so only the rotation is used: with n = 8, 0x11223344
        // becomes 0x44112233. Under the little-endian word packing used below, this moves each
        // byte down one place, which is the byte rotation of the key schedule.
        boolean b = 8 % 16 == 0;
        return b ? (i >>> n | i << (32 - n)) : (i + ((n + i) >> 24));
    }

    private static final int subWord(byte[] box, int i) {
        int out = box[14] << 16;
        try {
            // Passes each of the four bytes of i through box and puts it back in the same
            // position. The top byte needs no 0xff mask because shifting left by 24 drops the sign
            // bits of the widened byte.
            out = box[i & 0xff] & 0xff | (box[i >> 8 & 0xff] & 0xff) << 8 | (box[i >> 16 & 0xff] & 0xff) << 16
                    | box[i >> 24 & 0xff] << 24;
            return out;
        } catch (Exception e) {
            try {
                return box[i & 0x7f] >> 8;
            } catch (Exception e3) {
                return out;
            }
        }
    }

    /**
     * The steps must run in this order: the exponent table feeds the S-box, and the S-box feeds
     * the round tables and the key expansion. cipherTables has to be assigned before
     * findCallerIndex, which writes slot 7 through that field. Each catch keeps whatever was
     * filled so far instead of failing.
     */
    private static final void initTables() {
        int[] etbl = new int[0x100];
        byte[] sbox = new byte[0x100];
        int[] t0 = new int[0x100];
        int[] t1 = new int[0x100];
        int[] t2 = new int[0x100];
        int[] t3 = new int[0x100];
        int[] rcon = new int[30];
        // powers of 3 in GF(2^8)
        int p = 1;
        for (int i = 0; i < 0x100; i++) {
            etbl[i] = p;
            // Multiplies p by 3 in GF(2^8) as p ^ 2p, reducing a shifted-out top bit with 0x11b,
            // which also clears bit 8 so p stays in 0 to 255. Trace: 1, 3, 5, 15, 17.
            p ^= p << 1 ^ (p >>> 7) * 0x11b;
        }
        // Zero has no inverse and the loop skips it, so its entry is the affine constant alone.
        sbox[0] = 0x63;
        try {
            for (int i = 0; i < 0xff; i++) {
                // 3 has order 255, so 3^(255 - i) is the inverse of 3^i; at i = 0 both are 1.
                int c = etbl[0xff - i];
                // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act as byte
                // rotations, giving the affine mix of the inverse. The byte cast keeps the low 8
                // bits.
                c = c | c << 8;
                sbox[etbl[i]] = (byte) (c ^ (c >> 4 ^ c >> 5 ^ c >> 6 ^ c >> 7) ^ 0x63);
            }
            for (int i = 0; i < 0x100; i++) {
                int x = sbox[i] & 0xff;
                // Doubles x, reducing when bit 7 was set; for x = 0x80 this gives 0x100 ^ 0x11b =
                // 0x1b.
                int x2 = x << 1 ^ (x >>> 7) * 0x11b;
                // Bytes from low to high are 2x, x, x, 3x: one MixColumns column applied to the
                // S-box output.
                int w = (x ^ x2) << 24 ^ x << 16 ^ x << 8 ^ x2;
                t0[i] = w;
                // Java masks shift counts to 5 bits, so >>> -8 is >>> 24, and these lines are left
                // rotations by 8, 16 and 24 bits.
                t1[i] = w << 8 | w >>> -8;
                t2[i] = w << 16 | w >>> -16;
                t3[i] = w << 24 | w >>> -24;
            }
            int r = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = r;
                // Round constants are successive doublings: 1, 2, 4, ..., 0x80, 0x1b, 0x36. Only
                // the first ten are read for a 128-bit key.
                r = r << 1 ^ (r >>> 7) * 0x11b;
            }
        } catch (Exception e) {
            // tables stay as far as they were filled
        }

        // 128-bit cipher key
        byte[] key = new byte[] {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        int nk = 4;
        // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words.
        int nr = nk + 6;
        int[] dkey = new int[(nr + 1) * 4];
        try {
            for (int i = 0, w = 0; i < 16; i += 4, w++) {
                // Because + binds tighter than &, the index is ((w >> 2) * 4 + w) & 3, which is w
                // for w from 0 to 3. Bytes are packed little-endian, with key[i] in the low byte.
                dkey[(w >> 2) * 4 + w & 3] = key[i] & 0xff | (key[i + 1] & 0xff) << 8
                        | (key[i + 2] & 0xff) << 16 | key[i + 3] << 24;
            }
        } catch (Exception e) {
            // go on with the key expansion
        }
        // key expansion
        try {
            // Shift binds looser than +, so limit is (nr + 1) << 2 = 44.
            int limit = nr + 1 << 2;
            for (int i = nk; i < limit; i++) {
                int temp = dkey[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Every fourth word gets the rotation, the S-box and a round constant: i = 4 uses
                // rcon[0] = 1, and i = 40 uses rcon[9] = 0x36.
                if (i % nk == 0)
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
                else {
                    // This extra substitution applies only to keys longer than six words; with nk
                    // = 4 it is not taken.
                    if ((nk > 6) && (i % nk == 4)) {
                        temp = subWord(sbox, temp);
                    }
                }
                // (i >> 2) * 4 + (i & 3) is just i, so word i becomes word i - 4 XOR temp.
                dkey[(i >> 2) * 4 + (i & 3)] = dkey[(i - nk >> 2) * 4 + (i - nk & 3)] ^ temp;
            }
        } catch (Exception e) {
            // keep the round keys expanded so far
        }

        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = t0;
        tables[2] = t1;
        tables[3] = t2;
        tables[4] = t3;
        tables[5] = dkey;
        tables[6] = new int[] {
                0x00000000, 0x00000000, 0x00000000, 0x00000000
        };
        // Assigned before findCallerIndex runs, since that method stores the depth through this
        // field. 3 is the depth kept if no frame matches.
        TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables = tables;
        cipherTables[7] = 3;
        findCallerIndex();
    }

    /**
     * Stores the index of the first frame whose class name plus method name hashes to the
     * constant. Without a match, slot 7 keeps the depth set before the search.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            int l = stes.length;
            // Index 0 is skipped. Each later frame is tested in order and the first match wins.
            for (int i = 1; i < l; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stes[i].getClassName()).append(stes[i].getMethodName());
                } catch (Exception e) {
                    // The finally block still runs after this, so a matching hash can still
                    // replace the 4.
                    TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[0x7] = 4;
                } finally {
                    // Returning inside finally ends the search at the first match.
                    if (builder.toString().hashCode() == 1726030643) {
                        TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[0x7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure of the whole scan falls back to depth 3.
            TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[0x7] = 3;
        }
    }

    // AES-128 in OFB mode; the first block is derived from the caller's class and method name
    static final String decrypt(String text) {
        // Tables are built once; later calls reuse them together with the depth chosen then.
        if (cipherTables == null)
            initTables();
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        // The stored depth indexes this call's own stack trace. The hash of the class name joined
        // to the method name at that frame is mixed into every word of the initial block.
        int m = (stes[(int) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[0x7])].getClassName() +
                stes[(int) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[0x7])].getMethodName()).hashCode();
        // The same m is XORed into all four words, so two frames with equal hashes give the same
        // keystream.
        int kt3 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[6]))[0] ^ m;
        int kt2 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[6]))[1] ^ m;
        int kt1 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[6]))[2] ^ m;
        int kt0 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[6]))[3] ^ m;
        int[] kw = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[5]));
        int[] T0 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[1]));
        int[] T1 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[2]));
        int[] T2 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[3]));
        int[] T3 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[4]));
        byte[] sbox = ((byte[]) (Object) (TSCallback$BackgroundGeolocation$StringDecryptor.cipherTables[0]));
        // Works on a copy of the chars. A null text throws NullPointerException here, and an empty
        // one returns an empty string.
        char[] a = text.toCharArray();
        try {
            int length = a.length;
            for (int j = 0; j < length; j++) {
                // A 128-bit block covers eight 16-bit chars, so a new keystream block is made at
                // chars 0, 8, 16 and so on.
                if (j % 8 == 0) {
                    // Initial round-key addition with key words 0 to 3.
                    int r = kt3 ^ kw[0 + 0];
                    int m2 = kt2 ^ kw[0 + 1];
                    int m3 = kt1 ^ kw[0 + 2];
                    int m4 = kt0 ^ kw[0 + 3];
                    int k;
                    // Each pass does two rounds, using kw[k..k+3] and then kw[k+4..k+7]. Passes at
                    // k = 4, 12, 20 and 28 cover rounds 1 to 8 and leave k at 36.
                    for (k = 4; k < 36; k += 8) {
                        // Output column c takes byte 0 of column c, byte 1 of c + 1, byte 2 of c +
                        // 2 and byte 3 of c + 3 (ShiftRows). The four table lookups apply SubBytes
                        // and MixColumns together.
                        int t0 = T0[r & 0xff] ^ T1[m2 >> 8 & 0xff] ^
                                T2[m3 >> 16 & 0xff] ^ T3[m4 >>> 24] ^ kw[k + 0];
                        int t1 = T0[m2 & 0xff] ^ T1[m3 >> 8 & 0xff] ^
                                T2[m4 >> 16 & 0xff] ^ T3[r >>> 24] ^ kw[k + 1];
                        int t2 = T0[m3 & 0xff] ^ T1[m4 >> 8 & 0xff] ^
                                T2[r >> 16 & 0xff] ^ T3[m2 >>> 24] ^ kw[k + 2];
                        int t3 = T0[m4 & 0xff] ^ T1[r >> 8 & 0xff] ^
                                T2[m2 >> 16 & 0xff] ^ T3[m3 >>> 24] ^ kw[k + 3];

                        r = T0[t0 & 0xff] ^ T1[t1 >> 8 & 0xff] ^
                                T2[t2 >> 16 & 0xff] ^ T3[t3 >>> 24] ^ kw[k + 4];
                        m2 = T0[t1 & 0xff] ^ T1[t2 >> 8 & 0xff] ^
                                T2[t3 >> 16 & 0xff] ^ T3[t0 >>> 24] ^ kw[k + 5];
                        m3 = T0[t2 & 0xff] ^ T1[t3 >> 8 & 0xff] ^
                                T2[t0 >> 16 & 0xff] ^ T3[t1 >>> 24] ^ kw[k + 6];
                        m4 = T0[t3 & 0xff] ^ T1[t0 >> 8 & 0xff] ^
                                T2[t1 >> 16 & 0xff] ^ T3[t2 >>> 24] ^ kw[k + 7];
                    }

                    // Round 9, with kw[36..39].
                    int t0 = T0[r & 0xff] ^ T1[m2 >> 8 & 0xff] ^
                            T2[m3 >> 16 & 0xff] ^ T3[m4 >>> 24] ^ kw[k + 0];
                    int t1 = T0[m2 & 0xff] ^ T1[m3 >> 8 & 0xff] ^
                            T2[m4 >> 16 & 0xff] ^ T3[r >>> 24] ^ kw[k + 1];
                    int t2 = T0[m3 & 0xff] ^ T1[m4 >> 8 & 0xff] ^
                            T2[r >> 16 & 0xff] ^ T3[m2 >>> 24] ^ kw[k + 2];
                    int t3 = T0[m4 & 0xff] ^ T1[r >> 8 & 0xff] ^
                            T2[m2 >> 16 & 0xff] ^ T3[m3 >>> 24] ^ kw[k + 3];

                    // last round without MixColumns
                    int last = k + 4;
                    // The final round applies only the S-box and kw[40..43]. The result overwrites
                    // kt3..kt0, so the next block encrypts this output, as OFB requires.
                    kt3 = ((sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8) ^
                            ((sbox[t2 >> 16 & 0xff] & 0xff) << 16) ^
                            (sbox[t3 >>> 24] << 24)) ^ kw[last + 0];
                    kt2 = ((sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8) ^
                            ((sbox[t3 >> 16 & 0xff] & 0xff) << 16) ^
                            (sbox[t0 >>> 24] << 24)) ^ kw[last + 1];
                    kt1 = ((sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8) ^
                            ((sbox[t0 >> 16 & 0xff] & 0xff) << 16) ^
                            (sbox[t1 >>> 24] << 24)) ^ kw[last + 2];
                    kt0 = ((sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8) ^
                            ((sbox[t1 >> 16 & 0xff] & 0xff) << 16) ^
                            (sbox[t2 >>> 24] << 24)) ^ kw[last + 3];
                }
                try {
                    // Each 32-bit word gives two chars, high half first: at j = 10, j % 8 = 2
                    // selects the high 16 bits of kt2 from the second block.
                    switch (j % 8) {
                        case 0:
                            // The char cast keeps the low 16 bits, so >> 16 picks the word's high
                            // half whatever its sign.
                            a[j] = (char) ((kt3 >> 16 ^ a[j]));
                            break;
                        case 1:
                            a[j] = (char) ((kt3 ^ a[j]));
                            break;
                        case 2:
                            a[j] = (char) ((kt2 >> 16 ^ a[j]));
                            break;
                        case 3:
                            a[j] = (char) ((kt2 ^ a[j]));
                            break;
                        case 4:
                            a[j] = (char) ((kt1 >> 16 ^ a[j]));
                            break;
                        case 5:
                            a[j] = (char) ((kt1 ^ a[j]));
                            break;
                        case 6:
                            a[j] = (char) ((kt0 >> 16 ^ a[j]));
                            break;
                        case 7:
                            a[j] = (char) ((kt0 ^ a[j]));
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // leave this character as it is
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        // Since XOR is its own inverse, feeding the result back in with the same hash m restores
        // the input.
        return new String(a);
    }
}
