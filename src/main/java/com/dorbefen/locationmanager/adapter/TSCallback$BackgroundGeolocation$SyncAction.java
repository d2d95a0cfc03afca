/*
 * Maps a string to one of equal length by XORing each char with a keystream from a table-driven
 * AES-128 block cipher, so a second pass with the same keystream undoes the first. On the first
 * call, initTables computes the S-box, four round tables and the 44-word key schedule and
 * publishes them with an initial block in cipherTables. It then calls findCallerIndex to store a
 * stack depth in slot 7. start hashes the class and method name found at that depth into the
 * initial block, so the keystream depends on the calling frame. Later calls reuse the same tables
 * and depth.
 */
package com.dorbefen.locationmanager.adapter;

/**
 * Holds only static members; cipherTables is null until the first start call fills it.
 */
public class TSCallback$BackgroundGeolocation$SyncAction {

    /**
     * Slot 0 is the S-box, 1 to 4 the round tables, 5 the 44 key words, 6 the initial block and 7
     * the boxed stack depth. start casts every slot back to these types.
     */
    private static Object[] cipherTables;

    private static final int rotateRight(int i, int n) {
        // 8 % 16 == 0 is constant, so the rotation branch is the one taken: rotating 0xAABBCCDD
        // right by 8 yields 0xDDAABBCC. For little-endian packed words this is the key schedule's
        // one-byte rotation.
        boolean b = 8 % 16 == 0;
        return b ? (i >>> n | i << (32 - n)) : (i + ((n + i) >> 24));
    }

    private static final int subWord(byte[] box, int i) {
        int out = box[14] << 16;
        try {
            // Substitutes each byte of i through box in place. The top byte is left unmasked
            // because the left shift by 24 pushes the sign-extension bits out of the int.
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
     * The order matters: powers of 3 give the S-box, and the S-box gives the round tables and the
     * key words. The field is then published before findCallerIndex writes slot 7 through it. Each
     * catch keeps the partly filled tables rather than throwing.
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
            // p times 3 in GF(2^8): p ^ 2p, with 0x11b folding back a carried-out bit and keeping
            // p below 256. The sequence runs 1, 3, 5, 15, 17.
            p ^= p << 1 ^ (p >>> 7) * 0x11b;
        }
        // Zero is not reached by the loop because it has no multiplicative inverse.
        sbox[0] = 0x63;
        try {
            for (int i = 0; i < 0xff; i++) {
                // Since 3 generates all 255 nonzero bytes, 3^(255 - i) inverts 3^i.
                int c = etbl[0xff - i];
                // With the byte repeated in bits 8 to 15, shifting right by 4 to 7 rotates it,
                // forming the affine transform of the inverse. The cast to byte drops the high
                // bits.
                c = c | c << 8;
                sbox[etbl[i]] = (byte) (c ^ (c >> 4 ^ c >> 5 ^ c >> 6 ^ c >> 7) ^ 0x63);
            }
            for (int i = 0; i < 0x100; i++) {
                int x = sbox[i] & 0xff;
                // Doubling in GF(2^8): 0x80 becomes 0x100 ^ 0x11b = 0x1b, while 0x40 simply
                // becomes 0x80.
                int x2 = x << 1 ^ (x >>> 7) * 0x11b;
                // Low to high bytes are 2x, x, x, 3x, the MixColumns coefficients applied to S-box
                // output x.
                int w = (x ^ x2) << 24 ^ x << 16 ^ x << 8 ^ x2;
                t0[i] = w;
                // A shift of -8 is taken mod 32 as 24, so t1, t2 and t3 are t0 rotated left by 8,
                // 16 and 24 bits.
                t1[i] = w << 8 | w >>> -8;
                t2[i] = w << 16 | w >>> -16;
                t3[i] = w << 24 | w >>> -24;
            }
            int r = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = r;
                // Doubling yields 1, 2, 4, 8, 16, 32, 64, 0x80, 0x1b, 0x36. Of the 30 entries, key
                // expansion reads rcon[0] to rcon[9].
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
        // nr = 10 rounds need 11 round keys, so dkey holds 44 words.
        int nr = nk + 6;
        int[] dkey = new int[(nr + 1) * 4];
        try {
            for (int i = 0, w = 0; i < 16; i += 4, w++) {
                // Operator precedence makes the index ((w >> 2) * 4 + w) & 3, equal to w for w = 0
                // to 3. Each word takes four key bytes with the first in the low byte.
                dkey[(w >> 2) * 4 + w & 3] = key[i] & 0xff | (key[i + 1] & 0xff) << 8
                        | (key[i + 2] & 0xff) << 16 | key[i + 3] << 24;
            }
        } catch (Exception e) {
            // go on with the key expansion
        }
        // key expansion
        try {
            // Parsed as (nr + 1) << 2, giving 44.
            int limit = nr + 1 << 2;
            for (int i = nk; i < limit; i++) {
                int temp = dkey[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // At i = 4, 8, ..., 40 the previous word is rotated, substituted and XORed with
                // rcon[i / 4 - 1]; at i = 8 that is rcon[1] = 2.
                if (i % nk == 0)
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
                else {
                    // Only for keys of more than six words, so never with nk = 4.
                    if ((nk > 6) && (i % nk == 4)) {
                        temp = subWord(sbox, temp);
                    }
                }
                // The index expressions reduce to i and i - 4.
                dkey[(i >> 2) * 4 + (i & 3)] = dkey[(i - nk >> 2) * 4 + (i - nk & 3)] ^ temp;
            }
        } catch (Exception e) {
            // keep the round keys expanded so far
        }

        // Slot 7 gets a default depth before findCallerIndex looks for a matching frame.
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
        // Must be assigned before findCallerIndex, which writes slot 7 through this static field.
        TSCallback$BackgroundGeolocation$SyncAction.cipherTables = tables;
        cipherTables[7] = 3;
        findCallerIndex();
    }

    /**
     * Records the stack depth of the first frame whose class name plus method name hashes to the
     * constant. If no frame matches, slot 7 keeps the depth set before the search.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            int l = stes.length;
            // The scan begins at index 1 and stops at the first frame whose hash matches.
            for (int i = 1; i < l; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stes[i].getClassName()).append(stes[i].getMethodName());
                } catch (Exception e) {
                    // finally still compares the partial builder, so a later match can override
                    // this 4.
                    TSCallback$BackgroundGeolocation$SyncAction.cipherTables[0x7] = 4;
                } finally {
                    // The return in finally stops the loop at the first matching frame.
                    if (builder.toString().hashCode() == 856949827) {
                        TSCallback$BackgroundGeolocation$SyncAction.cipherTables[0x7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // If the scan itself throws, the depth falls back to 3.
            TSCallback$BackgroundGeolocation$SyncAction.cipherTables[0x7] = 3;
        }
    }

    // AES-128 in OFB mode; the first block is derived from the caller's class and method name
    static final String start(String text) {
        // Initialization happens once; the depth found then is used for every later call.
        if (cipherTables == null)
            initTables();
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        // Reads the frame at the stored depth from the current stack trace and hashes its class
        // name followed by its method name.
        int m = (stes[(int) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[0x7])].getClassName() +
                stes[(int) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[0x7])].getMethodName()).hashCode();
        // m is XORed into all four words of the initial block, so the keystream changes with the
        // calling frame.
        int kt3 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[6]))[0] ^ m;
        int kt2 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[6]))[1] ^ m;
        int kt1 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[6]))[2] ^ m;
        int kt0 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[6]))[3] ^ m;
        int[] kw = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[5]));
        int[] T0 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[1]));
        int[] T1 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[2]));
        int[] T2 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[3]));
        int[] T3 = ((int[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[4]));
        byte[] sbox = ((byte[]) (Object) (TSCallback$BackgroundGeolocation$SyncAction.cipherTables[0]));
        // text must not be null; toCharArray would throw NullPointerException. An empty text skips
        // the loop and returns an empty string.
        char[] a = text.toCharArray();
        try {
            int length = a.length;
            for (int j = 0; j < length; j++) {
                // Eight chars of 16 bits use one 128-bit block, so j = 0, 8, 16, ... start a new
                // block.
                if (j % 8 == 0) {
                    // Adds round-key words 0 to 3 before the first round.
                    int r = kt3 ^ kw[0 + 0];
                    int m2 = kt2 ^ kw[0 + 1];
                    int m3 = kt1 ^ kw[0 + 2];
                    int m4 = kt0 ^ kw[0 + 3];
                    int k;
                    // Two rounds per pass at k = 4, 12, 20, 28, eight rounds in all; the loop
                    // exits with k = 36.
                    for (k = 4; k < 36; k += 8) {
                        // Taking bytes 0 to 3 from consecutive columns performs ShiftRows. The T
                        // tables then combine SubBytes and MixColumns, and kw adds the round key.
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

                    // Ninth full round using kw[36..39].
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
                    // Tenth round: plain S-box bytes and kw[40..43]. Writing the result back into
                    // kt3..kt0 makes the next block encrypt this one, giving OFB.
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
                    // High half before low half of each word: j = 7 takes the low 16 bits of kt0,
                    // and j = 8 starts the next block.
                    switch (j % 8) {
                        case 0:
                            // The cast to char keeps 16 bits, so the arithmetic shift's sign bits
                            // do not matter.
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
        // Running the result through start again with the same hash m gives the original text
        // back, because XOR undoes itself.
        return new String(a);
    }
}
