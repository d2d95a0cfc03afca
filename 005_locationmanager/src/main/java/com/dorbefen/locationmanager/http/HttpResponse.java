/*
 * Wraps an HTTP status code and its body text, and reports 200, 201 and 204 as success. It also
 * holds a static string decoder. On the first call, decrypt makes initTables build an S-box, four
 * round tables and a 44-word key schedule into the shared tables array. initTables then calls
 * findCallerIndex, which records a stack depth. Each call to decrypt seeds a 128-bit state from
 * the class and method name found at that depth. It re-encrypts the state every 8 characters and
 * XORs its 16-bit halves into the characters in place.
 */
package com.dorbefen.locationmanager.http;

import java.net.HttpURLConnection;

public class HttpResponse {

    /**
     * Raw status code as given; isSuccess compares it with the standard HttpURLConnection
     * constants.
     */
    public int status;
    /**
     * Starts as an empty string, so a null body leaves responseText empty rather than null.
     */
    public String responseText = "";

    public HttpResponse(int status, byte[] responseData) {
        this.status = status;
        if (responseData != null) {
            // The bytes are decoded with the platform default charset.
            this.responseText = new String(responseData);
        }
    }

    public Boolean isSuccess() {
        // Only these three codes count as success, so a 202 or 206 returns false.
        switch(status) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                return true;
            default:
                return false;
        }
    }


    /**
     * Built once on the first decrypt call and shared by every later call: [0] S-box bytes,
     * [1]-[4] round tables, [5] key schedule, [6] four state-mask words, [7] Integer stack depth
     * set by findCallerIndex.
     */
    private static Object[] tables = null;

    private static final int rotateRight(int i, int i2) {
        // A Java int shift uses only the low 5 bits of its count, so -i2 acts as 32 - i2; for
        // example, rotateRight(x, 24) equals (x >>> 24) | (x << 8).
        return (i >>> i2) | (i << -i2);
    }

    private static final int subWord(byte[] bArr, int i) {
        int fallback = bArr[14] << 16;
        try {
            // Substitutes each byte of the word through the table and reassembles the bytes in
            // their original positions; the top byte needs no mask because the shift by 24 drops
            // its sign-extension bits.
            return ((bArr[(i >> 8) & 255] & 255) << 8) | (bArr[i & 255] & 255) | ((bArr[(i >> 16) & 255] & 255) << 16) | (bArr[(i >> (8 * 3)) & 255] << (8 * 3));
        } catch (Exception ce) {
        }
        try {
            return bArr[i & 127] >> 8;
        } catch (Exception ce) {
        }
        return fallback;
    }

    private static final void initTables() {
        int[] iArr = new int[256];
        byte[] bArr = new byte[256];
        int[] iArr2 = new int[256];
        int[] iArr3 = new int[256];
        int[] iArr4 = new int[256];
        int[] iArr5 = new int[256];
        int[] iArr6 = new int[30];
        // i walks through successive powers of a generator; the update folds the carry out of bit
        // 8 back in with the constant, so every entry stays within 0..255.
        int i = 1;
        int i2 = 0;
        int i3 = 0;
        while (true) {
            if (i3 >= 256) {
                break;
            }
            iArr[i3] = i;
            i ^= (i << 1) ^ ((i >>> 7) * 283);
            i3++;
        }
        // Zero has no entry in the powers table, so its S-box value is set directly.
        bArr[0] = 99;
        for (int i4 = 0; i4 < 255; i4++) {
            // Powers repeat with period 255, so iArr[255 - i4] is the multiplicative inverse of
            // iArr[i4]; the rotated XORs then apply the affine step to that inverse.
            int i5 = iArr[255 - i4];
            int i6 = i5 | (i5 << 8);
            bArr[iArr[i4]] = (byte) ((i6 ^ ((((i6 >> 4) ^ (i6 >> 5)) ^ (i6 >> 6)) ^ (i6 >> 7))) ^ 99);
        }
        for (int i7 = 0; i7 < 256; i7++) {
            int i8 = bArr[i7] & 255;
            int i9 = (i8 << 1) ^ ((i8 >>> 7) * 283);
            // i9 is i8 doubled in the byte field, and i8 ^ i9 is i8 tripled; these are packed into
            // one round-table column word.
            int i10 = (((i8 ^ i9) << (8 * 3)) ^ (i8 << 16) ^ (i8 << 8) ^ i9) & -1;
            iArr2[i7] = i10;
            // Each further table is the previous one rotated left by 8 bits, so a single column
            // lookup serves all four byte positions.
            iArr3[i7] = rotateRight(i10, 24);
            iArr4[i7] = rotateRight(iArr3[i7], 24);
            iArr5[i7] = rotateRight(iArr4[i7], 24);
        }
        int i11 = 1;
        // Round constants are obtained by repeated doubling; the key expansion below reads only
        // the first 10 of them.
        for (int i12 = 0; i12 < 30; i12++) {
            iArr6[i12] = i11;
            i11 = (i11 << 1) ^ ((i11 >>> 7) * 283);
        }
        // 128-bit cipher key
        byte[] bArr2 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int i14 = 4;
        // (4 + 6 + 1) * 4 = 44 words: one initial whitening key plus 10 round keys, four words
        // each.
        int[] iArr7 = new int[(i14 + 6 + 1) * 4];
        int i16 = 0;
        while (i2 < bArr2.length) {
            // Key bytes are packed little-endian, four per word; the index expression reduces to
            // i16.
            iArr7[(i16 >> 2) * 4 + (i16 & 3)] = (bArr2[i2] & 255) | ((bArr2[i2 + 1] & 255) << 8) | ((bArr2[i2 + 2] & 255) << 16) | (bArr2[i2 + 3] << (8 * 3));
            i2 += 4;
            i16++;
        }
        int i17 = 4 + 6;
        int i18 = (i17 + 1) * 4;
        for (int i19 = i14; i19 < i18; i19++) {
            int i20 = iArr7[(((i19 - 1) >> 2) * 4) + ((i19 - 1) & 3)];
            if (i19 % i14 == 0) {
                // Every fourth word is rotated, substituted and XORed with the next round
                // constant; for example, word 8 uses iArr6[1].
                i20 = subWord(bArr, rotateRight(i20, 8)) ^ iArr6[(i19 / i14) - 1];
            } else if (i14 > 6 && i19 % i14 == 4) {
                i20 = subWord(bArr, i20);
            }
            iArr7[(i19 >> 2) * 4 + (i19 & 3)] = iArr7[(((i19 - i14) >> 2) * 4) + ((i19 - i14) & 3)] ^ i20;
        }
        tables = new Object[]{bArr, iArr2, iArr3, iArr4, iArr5, iArr7, new int[]{0, 0, 0, 0}, null};
        // Must run after tables is assigned, because findCallerIndex writes its result into
        // tables[7].
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name seed the keystream.
    private static final void findCallerIndex() {
        try {
            StackTraceElement stacks[] = Thread.currentThread().getStackTrace();
            for(int i = 1, len = stacks.length; i < len; i++ ) {
                StringBuilder m = new StringBuilder();
                try {
                    m.append(stacks[i].getClassName()).append(stacks[i].getMethodName());
                } catch (Exception e) {
                    // On a failed name lookup a fallback depth is stored, but the loop still
                    // continues, so a later match overwrites it.
                    tables[7] = 4;
                } finally {
                    // The check sits in finally so it runs even after a frame's name lookup
                    // throws; the first matching depth is stored and the scan stops.
                    if (m.toString().hashCode() == -863401000) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * Because the routine only XORs a keystream into the characters, applying it to its own output
     * with the same seed frame restores the input.
     */
    static final String decrypt(String str) {
        int s0 = 0, s1 = 0, s2 = 0, s3 = 0, t0 = 0, t1 = 0, t2 = 0, t3 = 0, u0 = 0, u1 = 0, u2 = 0, u3 = 0, tt = 0;

        if (tables == null) {
            initTables();
        }

        // The calling class and method name seed the keystream.
        StackTraceElement stacks[] = Thread.currentThread().getStackTrace();
        // tables[7] is a fixed depth, so the seed comes from whichever class and method sit at
        // that depth of the current call chain.
        int hashCode = (stacks[(Integer)tables[7]].getClassName() + stacks[(Integer)tables[7]].getMethodName()).hashCode();
        int hash [] = (int[])tables[6];
        s0 = hashCode ^ hash[0];
        s1 = hashCode ^ hash[1];
        s2 = hashCode ^ hash[2];
        s3 = hashCode ^ hash[3];

        int[] init6 = (int[])tables[5];
        int[] TI0 = (int[])tables[1];
        int[] TI1 = (int[])tables[2];
        int[] TI2 = (int[])tables[3];
        int[] TI3 = (int[])tables[4];
        byte[] SI = (byte[])tables[0];

        // The work is done on a char copy, so str itself is never modified.
        char xd[] = str.toCharArray();
        try {
            for (int xi = 0, xdLen = xd.length; xi < xdLen; xi++) {
                // Every 8 chars the state block is encrypted again to produce fresh keystream.
                if (xi % 8 == 0) {
                    // Initial whitening with round-key words 0..3 before the table rounds.
                    t0 = s0 ^ init6[0];
                    t1 = s1 ^ init6[1];
                    t2 = s2 ^ init6[2];
                    t3 = s3 ^ init6[3];
                    int k;
                    // Four passes of two rounds each use key words 4..35, and the loop leaves k at
                    // 36 for the last two rounds.
                    for (k = 4; k < 36; k += 8) {
                        u0 = TI0[t0 & 255] ^ TI1[(t1 >> 8) & 255] ^ TI2[(t2 >> 16) & 255] ^ TI3[t3 >>> 24] ^ init6[k];
                        u1 = TI0[t1 & 255] ^ TI1[(t2 >> 8) & 255] ^ TI2[(t3 >> 16) & 255] ^ TI3[t0 >>> 24] ^ init6[k + 1];
                        u2 = TI0[t2 & 255] ^ TI1[(t3 >> 8) & 255] ^ TI2[(t0 >> 16) & 255] ^ TI3[t1 >>> 24] ^ init6[k + 2];
                        u3 = TI0[t3 & 255] ^ TI1[(t0 >> 8) & 255] ^ TI2[(t1 >> 16) & 255] ^ TI3[t2 >>> 24] ^ init6[k + 3];
                        t0 = TI0[u0 & 255] ^ TI1[(u1 >> 8) & 255] ^ TI2[(u2 >> 16) & 255] ^ TI3[u3 >>> 24] ^ init6[k + 4];
                        t1 = TI0[u1 & 255] ^ TI1[(u2 >> 8) & 255] ^ TI2[(u3 >> 16) & 255] ^ TI3[u0 >>> 24] ^ init6[k + 5];
                        t2 = TI0[u2 & 255] ^ TI1[(u3 >> 8) & 255] ^ TI2[(u0 >> 16) & 255] ^ TI3[u1 >>> 24] ^ init6[k + 6];
                        t3 = TI0[u3 & 255] ^ TI1[(u0 >> 8) & 255] ^ TI2[(u1 >> 16) & 255] ^ TI3[u2 >>> 24] ^ init6[k + 7];
                    }
                    u0 = TI0[t0 & 255] ^ TI1[(t1 >> 8) & 255] ^ TI2[(t2 >> 16) & 255] ^ TI3[t3 >>> 24] ^ init6[k];
                    u1 = TI0[t1 & 255] ^ TI1[(t2 >> 8) & 255] ^ TI2[(t3 >> 16) & 255] ^ TI3[t0 >>> 24] ^ init6[k + 1];
                    u2 = TI0[t2 & 255] ^ TI1[(t3 >> 8) & 255] ^ TI2[(t0 >> 16) & 255] ^ TI3[t1 >>> 24] ^ init6[k + 2];
                    u3 = TI0[t3 & 255] ^ TI1[(t0 >> 8) & 255] ^ TI2[(t1 >> 16) & 255] ^ TI3[t2 >>> 24] ^ init6[k + 3];
                    // The last round substitutes through the S-box without column mixing and uses
                    // key words 40..43; its output replaces s0..s3, so each 8-character block's
                    // keystream feeds the next.
                    s0 = (SI[u0 & 255] & 255) ^ ((SI[(u1 >> 8) & 255] & 255) << 8) ^ ((SI[(u2 >> 16) & 255] & 255) << 16) ^ (SI[u3 >>> 24] << (8 * 3)) ^ init6[k + 4];
                    s1 = (SI[u1 & 255] & 255) ^ ((SI[(u2 >> 8) & 255] & 255) << 8) ^ ((SI[(u3 >> 16) & 255] & 255) << 16) ^ (SI[u0 >>> 24] << (8 * 3)) ^ init6[k + 5];
                    s2 = (SI[u2 & 255] & 255) ^ ((SI[(u3 >> 8) & 255] & 255) << 8) ^ ((SI[(u0 >> 16) & 255] & 255) << 16) ^ (SI[u1 >>> 24] << (8 * 3)) ^ init6[k + 6];
                    s3 = (SI[u3 & 255] & 255) ^ ((SI[(u0 >> 8) & 255] & 255) << 8) ^ ((SI[(u1 >> 16) & 255] & 255) << 16) ^ (SI[u2 >>> 24] << (8 * 3)) ^ init6[k + 7];
                }
                tt = xd[xi];
                // Characters pair up with state halves in order, high half first: xi = 5 takes the
                // low 16 bits of s2, and xi = 8 starts a freshly encrypted block with the high
                // half of s0.
                switch (xi % 8) {
                    case 0:
                        xd[xi] = (char) (tt ^ (s0 >> 16));
                        break;

                    case 1:
                        xd[xi] = (char) (tt ^ s0);
                        break;

                    case 2:
                        xd[xi] = (char) (tt ^ (s1 >> 16));
                        break;

                    case 3:
                        xd[xi] = (char) (tt ^ s1);
                        break;

                    case 4:
                        xd[xi] = (char) (tt ^ (s2 >> 16));
                        break;

                    case 5:
                        xd[xi] = (char) (tt ^ s2);
                        break;

                    case 6:
                        xd[xi] = (char) (tt ^ (s3 >> 16));
                        break;

                    case 7:
                        xd[xi] = (char) (tt ^ s3);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Return whatever was decoded so far.
        }
        // If an exception stops the loop, characters not yet reached are returned unchanged.
        return new String(xd);
    }
}
