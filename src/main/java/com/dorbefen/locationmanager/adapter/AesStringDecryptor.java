/*
 * Maps a string to another by XOR with a keystream, the same scheme TSLog.decodeText uses but with
 * its own expected caller hash and with failures caught. On the first decrypt call, initTables
 * builds the S-box, four round tables and a 44-word key schedule and stores them in tables.
 * locateCallerFrame then records in slot 7 the stack depth to hash. Each call seeds four state
 * words from the class and method name at that depth, runs them through ten rounds every eight
 * characters, and XORs 16-bit halves of the result into the characters.
 */
package com.dorbefen.locationmanager.adapter;

public class AesStringDecryptor {

    /**
     * Slot 0 is the S-box, slots 1 to 4 the round tables, 5 the key schedule, 6 the seed words and
     * 7 the caller depth as an Integer.
     */
    private static Object[] tables;

    /**
     * Builds the S-box, round tables and key schedule, then locates the caller frame.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] rcon = new int[30];
        int s;
        int x = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            // Multiplies x by 3 in GF(2^8), with 283 being 0x11b. The first entries are 1, 3, 5
            // and 15.
            x = x ^ (x << 1) ^ (283 * (x >>> 7));
        }
        sbox[0] = (byte) 0x63;
        for (int i = 0; i < 255; i++) {
            s = powers[255 - i];/* S = Rj^-1 */
            // Duplicating the byte lets the right shifts act as 8-bit rotations. The (byte) cast
            // below keeps only the low 8 bits.
            s |= s << 8;
            s ^= (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63;
            sbox[powers[i]] = (byte) s;
        }
        for (int i = 0; i < 256; i++) {
            s = sbox[i] & 0xFF;
            x = (s << 1) ^ (283 * (s >>> 7));
            // The & 0xFFFFFFFF leaves an int unchanged. From the high byte down, the column holds
            // 3s, s, s and 2s.
            s = (((s ^ x) << 24) ^ (s << 16) ^ (s << 8) ^ x) & 0xFFFFFFFF;

            Te0[i] = s;
            // These are the same column rotated left by 8, 16 and 24 bits.
            Te1[i] = (s << 8) | (s >>> 24);
            Te2[i] = (s << 16) | (s >>> 16);
            Te3[i] = (s << 24) | (s >>> 8);
        }
        x = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = x;
            x = (x << 1) ^ (283 * (x >>> 7));
        }

        byte [] key = new byte[]{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        // 16 key bytes give Nk = 4 words and therefore 10 rounds.
        int Nk = key.length >> 2; // 4
        int rounds = Nk + 6;
        // (10 + 1) << 2 gives 44 words.
        int[] W = new int[(rounds + 1) << 2];
        int temp;
        // Copy key into starting portion of W.
        for (int i = 0, idx = 0; i < Nk; i++, idx += 4) {
            W[i] = (key[idx] & 0xFF) | ((key[idx + 1] & 0xFF) << 8) | ((key[idx + 2] & 0xFF) << 16) | ((key[idx + 3]) << 24);
        }
        // Expand the rest of W.
        for (int i = Nk, sz = (rounds + 1) << 2; i < sz; i++) {
            // For n >= 0, (n >> 2) * 4 + (n & 3) equals n, so this reads W[i - 1]. With i = 5, (4
            // >> 2) * 4 + (4 & 3) is 4. The store below likewise reduces to W[i] = W[i - Nk] ^
            // temp.
            temp = W[((i - 1) >> 2) * 4 + ((i - 1) & 0x3)];
            if ((i % Nk) == 0) {
                // Every fourth word is rotated right by 8, substituted and XORed with rcon[i / 4 -
                // 1]. For i = 40 that is rcon[9], the last entry read.
                temp = (subWord(sbox, rotateRight(temp, 8))) ^ rcon[(i / Nk) - 1];
            } else if ((Nk > 6) && ((i % Nk) == 4)) {
                temp = subWord(sbox, temp);
            }
            W[(i >> 2) * 4 + (i & 0x3)] = W[((i - Nk) >> 2) * 4 + (i - Nk & 0x3)] ^ temp;
        }

        int [] key2 = new int[ ]{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
        // Slot 7 receives the caller frame index.
        Object [] data = new Object[]{ sbox, Te0, Te1, Te2, Te3, W, key2, null };
        tables = data;

        // Default depth, set before the search and kept if no frame matches or the stack cannot be
        // read.
        tables[7] = 3;
        locateCallerFrame();
    }

    /**
     * Stores the index of the stack frame whose class and method name hash to the expected caller.
     */
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] stackTraceEls = Thread.currentThread().getStackTrace();
            int l = stackTraceEls.length;
            for (int m = 1; m < l; m++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTraceEls[m].getClassName()).append(stackTraceEls[m].getMethodName());
                } catch (Exception ignore) {
                    tables[7] = 4;
                } finally {
                    // The check sits in finally, so it also runs after a failed append. The first
                    // matching frame is the one stored.
                    if (builder.toString().hashCode() == 2095720399) {
                        tables[7] = m;
                        return;
                    }
                }
            }
        } catch (Exception ignore) {
            tables[7] = 3;
        }
    }

    /**
     * Substitutes each byte of word through the S-box. All indices are masked to 0..255, so with
     * the 256-entry table the first return is the one reached.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[word & 0xFF] & 0xFF) | ((sbox[(word >> 8) & 0xFF] & 0xFF) << 8) | ((sbox[(word >> 16) & 0xFF] & 0xFF) << 16) | (sbox[(word >> 24) & 0xFF] << 24);
        } catch (Exception ignore) {
        }
        try {
            return sbox[word & 0x7F] >> 8;
        } catch (Exception ignore) {
        }
        return fallback;
    }

    private static final int rotateRight(int word, int shift) {
        // << -shift equals << (32 - shift), because only the low five bits of the count are used.
        // For example, rotateRight(0x12345678, 8) is 0x78123456.
        return (word >>> shift) | (word << -shift);
    }

    static final String decrypt(String s) {
        if (tables == null)
            initTables();
        StackTraceElement[] stackTraceEls = Thread.currentThread().getStackTrace();
        // The (Integer) cast unboxes slot 7. This lookup sits outside the try below, so an
        // exception here reaches the caller.
        int sv0 = (stackTraceEls[(Integer) tables[7]].getClassName() + stackTraceEls[(Integer) tables[7]].getMethodName()).hashCode();
        int [] key = (int[]) tables[6];
        int k0 = sv0 ^ key[0];
        int k1 = sv0 ^ key[1];
        int k2 = sv0 ^ key[2];
        int k3 = sv0 ^ key[3];
        int[] WrVs = (int[]) tables[5];
        int[] Td0rVs = (int[]) tables[1];
        int[] Td1rVs = (int[]) tables[2];
        int[] Td2rVs = (int[]) tables[3];
        int[] Td3rVs = (int[]) tables[4];
        byte[] ibox = (byte[]) tables[0];
        char [] ciphertext = s.toCharArray();
        try {
            for (int K = 0, N = ciphertext.length; K < N; K++) {
                // Every 8 characters the counter block is encrypted into a fresh keystream block.
                if (K % 8 == 0) {
                    int u, a1, a2, a3;
                    int t2, t3, t0, t1;
                    int r;
                    a1 = k0 ^ WrVs[0];
                    a2 = k1 ^ WrVs[1];
                    a3 = k2 ^ WrVs[2];
                    u = k3 ^ WrVs[3];
                    // The loop header and the body each add 4, so r takes 4, 12, 20 and 28: eight
                    // rounds using words 4 to 35. The round after the loop uses words 36 to 39,
                    // and the last round uses 40 to 43.
                    for (r = 4; r < 36; r += 4) {
                        t0 = Td0rVs[a1 & 0xFF] ^ Td1rVs[(a2 >> 8) & 0xFF] ^ Td2rVs[(a3 >> 16) & 0xFF] ^ Td3rVs[u >>> 24] ^ WrVs[r];
                        t1 = Td0rVs[a2 & 0xFF] ^ Td1rVs[(a3 >> 8) & 0xFF] ^ Td2rVs[(u >> 16) & 0xFF] ^ Td3rVs[a1 >>> 24] ^ WrVs[r + 1];
                        t2 = Td0rVs[a3 & 0xFF] ^ Td1rVs[(u >> 8) & 0xFF] ^ Td2rVs[(a1 >> 16) & 0xFF] ^ Td3rVs[a2 >>> 24] ^ WrVs[r + 2];
                        t3 = Td0rVs[u & 0xFF] ^ Td1rVs[(a1 >> 8) & 0xFF] ^ Td2rVs[(a2 >> 16) & 0xFF] ^ Td3rVs[a3 >>> 24] ^ WrVs[r + 3];
                        r += 4;
                        a1 = Td0rVs[t0 & 0xFF] ^ Td1rVs[(t1 >> 8) & 0xFF] ^ Td2rVs[(t2 >> 16) & 0xFF] ^ Td3rVs[t3 >>> 24] ^ WrVs[r];
                        a2 = Td0rVs[t1 & 0xFF] ^ Td1rVs[(t2 >> 8) & 0xFF] ^ Td2rVs[(t3 >> 16) & 0xFF] ^ Td3rVs[t0 >>> 24] ^ WrVs[r + 1];
                        a3 = Td0rVs[t2 & 0xFF] ^ Td1rVs[(t3 >> 8) & 0xFF] ^ Td2rVs[(t0 >> 16) & 0xFF] ^ Td3rVs[t1 >>> 24] ^ WrVs[r + 2];
                        u = Td0rVs[t3 & 0xFF] ^ Td1rVs[(t0 >> 8) & 0xFF] ^ Td2rVs[(t1 >> 16) & 0xFF] ^ Td3rVs[t2 >>> 24] ^ WrVs[r + 3];
                    }

                    t0 = Td0rVs[a1 & 0xFF] ^ Td1rVs[(a2 >> 8) & 0xFF]  ^ Td2rVs[(a3 >> 16) & 0xFF] ^ Td3rVs[u >>> 24] ^ WrVs[r];
                    t1 = Td0rVs[a2 & 0xFF] ^ Td1rVs[(a3 >> 8) & 0xFF]  ^ Td2rVs[(u >> 16) & 0xFF] ^ Td3rVs[a1 >>> 24] ^ WrVs[r + 1];
                    t2 = Td0rVs[a3 & 0xFF] ^ Td1rVs[(u >> 8) & 0xFF]   ^ Td2rVs[(a1 >> 16) & 0xFF]  ^ Td3rVs[a2 >>> 24] ^ WrVs[r + 2];
                    t3 = Td0rVs[u & 0xFF] ^ Td1rVs[(a1 >> 8) & 0xFF] ^ Td2rVs[(a2 >> 16) & 0xFF] ^ Td3rVs[a3 >>> 24] ^ WrVs[r + 3];
                    r += 4;

                    // The last round uses only the S-box. Its results replace k0 to k3, so the
                    // next eight characters are keyed by this output.
                    k0 = ((ibox[t0 & 0xFF] & 0xFF) ^ ((ibox[(t1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((ibox[(t2 >> 16) & 0xFF] & 0xFF) << 16) ^ (ibox[t3 >>> 24] << 24) ^ WrVs[r + 0]);
                    k1 = ((ibox[t1 & 0xFF] & 0xFF) ^ ((ibox[(t2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((ibox[(t3 >> 16) & 0xFF] & 0xFF) << 16) ^ (ibox[t0 >>> 24] << 24) ^ WrVs[r + 1]);
                    k2 = ((ibox[t2 & 0xFF] & 0xFF) ^ ((ibox[(t3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((ibox[(t0 >> 16) & 0xFF] & 0xFF) << 16) ^ (ibox[t1 >>> 24] << 24) ^ WrVs[r + 2]);
                    k3 = ((ibox[t3 & 0xFF] & 0xFF) ^ ((ibox[(t0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((ibox[(t1 >> 16) & 0xFF] & 0xFF) << 16) ^ (ibox[t2 >>> 24] << 24) ^ WrVs[r + 3]);

                }
                // Even positions take the high 16 bits of a word through >> 16, and odd positions
                // take the low 16 bits through the (char) cast.
                switch (K % 8) {
                    case 0: ciphertext[K] = (char)(ciphertext[K] ^ (k0 >> 16)); break;
                    case 1: ciphertext[K] = (char)(ciphertext[K] ^ k0); break;
                    case 2: ciphertext[K] = (char)(ciphertext[K] ^ (k1 >> 16)); break;
                    case 3: ciphertext[K] = (char)(ciphertext[K] ^ k1); break;
                    case 4: ciphertext[K] = (char)(ciphertext[K] ^ (k2 >> 16)); break;
                    case 5: ciphertext[K] = (char)(ciphertext[K] ^ k2); break;
                    case 6: ciphertext[K] = (char)(ciphertext[K] ^ (k3 >> 16)); break;
                    case 7: ciphertext[K] = (char)(ciphertext[K] ^ k3); break;
                }
            }
        } catch (Exception ignore) {
            // Characters not yet processed are returned unchanged.
        }

        // The new String is built from the updated copy, so the argument is left as it was.
        return new String(ciphertext);
    }

}
