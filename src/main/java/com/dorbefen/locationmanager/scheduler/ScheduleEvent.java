/*
 * Carries the on/off flag and state JSON that the scheduler job posts to EventBus subscribers. It
 * also holds a static string decoder shared by the scheduler classes. On first use, decryptString
 * builds AES tables and a 44-word key schedule into cipherTables, then records which stack frame
 * identifies the caller. Each later call hashes that frame's class and method names into a
 * four-word state. It expands the state into keystream by repeated block encryption and XORs the
 * keystream into the characters, so applying it twice from the same caller restores the input.
 */
package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

public class ScheduleEvent {
    private JSONObject mState;
    private Boolean mEnabled;

    public ScheduleEvent(Boolean enabled, JSONObject state) {
        mState = state;
        mEnabled = enabled;
    }

    public Boolean getEnabled() { return mEnabled; }
    public JSONObject getState() { return mState; }

    // [0] S-box, [1..4] T-tables, [5] round keys, [6] counter seed words, [7] caller stack index
    private static Object []  cipherTables;

    /**
     * Runs only while cipherTables is null, which decryptString checks on every call. With
     * keyBytes 16, keyInts is 4 and rounds is 10, so roundKeyLen is (10 + 1) * 4 = 44 words.
     */
    private static final void initCipherTables() {
        // Builds the AES S-box, T-tables and expanded round keys
        int []  expTable = new int[256];
        int []  table0 = new int[256];
        byte []  sbox = new byte[256];
        int []  table1 = new int[256];
        int []  table2 = new int[256];
        int []  table3 = new int[256];
        int []  roundConstants = new int[30];
        // All-zero key placeholder
        byte []    key     = new byte[16];

        int len = 1,i = 0;
        // Each step computes len ^ (len * 2) in GF(2^8) modulo 0x11B, which multiplies by 3, so
        // expTable[i] holds 3^i.
        while (i < 256) {
            expTable[i] = len;
            len ^= (len << 1) ^ ((len >>> 7) * 0x011B);
            i++;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly. For the others,
        // expTable[255 - i] inverts expTable[i], and the doubled word x lets the shifts act as
        // byte rotations for the affine step.
        sbox[0] = 0x63;
        i = 0;
        while (i < 255) {
            int x = expTable[255 - i] | (expTable[255 - i] << 8);
            sbox[expTable[i]] = (byte) ((x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7))) ^ 0x63);
            i++;
        }
        i = 0;
        while (i < 256) {
            len = sbox[i] & 0xFF;
            int x2 = (len << 1) ^ ((len >>> 7) * 0x011B);
            // Packs the column coefficients 2, 1, 1, 3 for one S-box output. The other three
            // tables are byte rotations of it, and Java masks the shift -8 to 24, -0x10 to 16 and
            // -0x18 to 8.
            int x4 = ((len ^ x2) << 0x18) ^ (len << 0x10) ^ (len << 0x08) ^ x2;
            table0[i] = x4;
            table1[i] = ((x4) << 8) | ((x4 >>> (-8)) );
            table2[i] = ((x4) << 0x10) | ((x4 >>> (-0x10)) );
            table3[i] = ((x4) << 0x18) | ((x4 >>> (-0x18)) );
            i++;
        }
        len = 1;
        int count = 0;
        // Holds 30 successive powers of 2. With a 4-word key, the index (len / keyInts) - 1 only
        // reaches 0 through 9.
        while (count < 30) {
            roundConstants[count] = len;
            len = ((len << 1) ^ ((len >>> 7) * 0x011B));
            count++;
        }
        int keyBytes = 16;
        int keyInts = (keyBytes >> 0x02);
        int rounds = (keyInts + 6);
        int roundKeyLen = ((rounds + 1) << 0x02);
        int startInt = 0;
        int startIdx = 0;
        int[] roundKeys = new int[roundKeyLen];
        while (startInt < keyInts) {
            // Words are packed little-endian. The top byte needs no mask because shifting by 24
            // discards its sign-extended bits.
            roundKeys[startInt] = (key[startIdx] & 0xFF) | ((key[startIdx + 1] & 0xFF) << 0x08) | ((key[startIdx + 2] & 0xFF) << 0x10) | (key[startIdx + 3] << 0x18);
            startIdx += 4;
            startInt++;
        }
        len = keyInts;
        while (len < roundKeyLen) {
            int t = roundKeys[(len - 1)];
            if (len % keyInts == 0) {
                t = subWord(sbox, (rotateRight(t, 8))) ^ roundConstants[(len / keyInts) - 1];
            } else if (keyInts > 6 && len % keyInts == 4) {
                t = subWord(sbox, t);
            }
            roundKeys[len] = roundKeys[(len - keyInts)] ^ t;
            len++;
        }
        cipherTables = new Object[]{
                sbox,
                table0,
                table1,
                table2,
                table3,
                roundKeys,
                new int[]{0, 0, 0, 0},
                null
        };
        // Frame index 3 is the default and stays in place if the scan below finds no matching
        // frame.
        cipherTables[7] = 3;
        onStopJob();
    }

    // Finds the stack frame index whose class and method name match the expected hash
    private static final void onStopJob() {
        int targetHash = -940852415;
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int stackTraceLen = stackTrace.length;
            for (int i = 1; i < stackTraceLen;++i) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stackTrace[i].getClassName());
                    sb.append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // A frame whose names cannot be read sets index 4, but the finally block still
                    // compares whatever was appended and can overwrite it.
                    cipherTables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == targetHash) {
                        cipherTables[7]=i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7]=3;
        }
    }

    /**
     * Output length always equals input length. The result depends on the calling method, because
     * that method's names seed the keystream.
     */
    static final String decryptString(String strParam) {
        if (cipherTables == null) {
            initCipherTables();
        }
        // The keystream is seeded with the hash of the calling class and method
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Reads the frame at the index recorded during setup, so the same text passed from two
        // different methods decodes differently.
        int hash = (stackTrace[((Integer) cipherTables[7])].getClassName() + stackTrace[(Integer)cipherTables[7]].getMethodName()).hashCode();
        int s0 = hash ^ ((int[]) cipherTables[6])[0];
        int s1 = hash ^ ((int[]) cipherTables[6])[1];
        int s2 = hash ^ ((int[]) cipherTables[6])[2];
        int s3 = hash ^ ((int[]) cipherTables[6])[3];

        int[] lookup = (int[]) cipherTables[5];

        int[] table0 = (int[]) cipherTables[1];

        int[] table1 = (int[]) cipherTables[2];

        int[] table2 = (int[]) cipherTables[3];

        int[] table3 = (int[]) cipherTables[4];

        byte[] sbox = (byte[]) cipherTables[0];

        char[] chars = strParam.toCharArray();

        try {
            int nChars = chars.length;
            // One 128-bit block, four ints, covers eight characters, with each int supplying two
            // 16-bit values.
            for (int i = 0; i < nChars; i++) {
                // Every 8 chars the state block is encrypted again to produce new keystream
                if (i % 8 == 0) {
                    // Words 0 to 3 form the initial key addition. The loop runs lix = 4, 12, 20
                    // and 28, two rounds each, for 8 rounds. Round 9 then uses words 36 to 39, and
                    // the S-box-only final round uses 40 to 43, giving 10 rounds. The output
                    // replaces s0 to s3, so each new block encrypts the previous block's output.
                    int t0 = s0 ^ lookup[0];
                    int t1 = s1 ^ lookup[1];
                    int t2 = s2 ^ lookup[2];
                    int t3 = s3 ^ lookup[3];
                    int lix;
                    for (lix = 4; lix < 36; lix += 8) {
                        int u0 = table0[t0 & 0xFF] ^ table1[(t1 >> (8)) & 0xFF] ^ table2[(t2 >> (0x10)) & 0xFF] ^ table3[t3 >>> (0x18)] ^ lookup[lix + 0];
                        int u1 = table0[t1 & 0xFF] ^ table1[(t2 >> (8)) & 0xFF] ^ table2[(t3 >> (0x10)) & 0xFF] ^ table3[t0 >>> (0x18)] ^ lookup[lix + 1];
                        int u2 = table0[t2 & 0xFF] ^ table1[(t3 >> (8)) & 0xFF] ^ table2[(t0 >> (0x10)) & 0xFF] ^ table3[t1 >>> (0x18)] ^ lookup[lix + 2];
                        int u3 = table0[t3 & 0xFF] ^ table1[(t0 >> (8)) & 0xFF] ^ table2[(t1 >> (0x10)) & 0xFF] ^ table3[t2 >>> (0x18)] ^ lookup[lix + 3];
                        t0 = table0[u0 & 0xFF] ^ table1[(u1 >> (8)) & 0xFF] ^ table2[(u2 >> (0x10)) & 0xFF] ^ table3[u3 >>> (0x18)] ^ lookup[lix + 4];
                        t1 = table0[u1 & 0xFF] ^ table1[(u2 >> (8)) & 0xFF] ^ table2[(u3 >> (0x10)) & 0xFF] ^ table3[u0 >>> (0x18)] ^ lookup[lix + 5];
                        t2 = table0[u2 & 0xFF] ^ table1[(u3 >> (8)) & 0xFF] ^ table2[(u0 >> (0x10)) & 0xFF] ^ table3[u1 >>> (0x18)] ^ lookup[lix + 6];
                        t3 = table0[u3 & 0xFF] ^ table1[(u0 >> (8)) & 0xFF] ^ table2[(u1 >> (0x10)) & 0xFF] ^ table3[u2 >>> (0x18)] ^ lookup[lix + 7];
                    }
                    int u0 = table0[t0 & 0xFF] ^ table1[(t1 >> (8)) & 0xFF] ^ table2[(t2 >> (0x10)) & 0xFF] ^ table3[t3 >>> (0x18)] ^ lookup[lix + 0];
                    int u1 = table0[t1 & 0xFF] ^ table1[(t2 >> (8)) & 0xFF] ^ table2[(t3 >> (0x10)) & 0xFF] ^ table3[t0 >>> (0x18)] ^ lookup[lix + 1];
                    int u2 = table0[t2 & 0xFF] ^ table1[(t3 >> (8)) & 0xFF] ^ table2[(t0 >> (0x10)) & 0xFF] ^ table3[t1 >>> (0x18)] ^ lookup[lix + 2];
                    int u3 = table0[t3 & 0xFF] ^ table1[(t0 >> (8)) & 0xFF] ^ table2[(t1 >> (0x10)) & 0xFF] ^ table3[t2 >>> (0x18)] ^ lookup[lix + 3];
                    int last = lix + 4;

                    // The final round substitutes bytes without column mixing, matching the last
                    // AES round.
                    s0 = (sbox[u0 & 0xFF] & 0xFF) ^ ((sbox[(u1 >> (8)) & 0xFF] & 0xFF) << 8) ^ ((sbox[(u2 >> (0x10)) & 0xFF] & 0xFF) << 0x10) ^ (sbox[u3 >>> (0x18)] << 0x18) ^ lookup[last + 0];
                    s1 = (sbox[u1 & 0xFF] & 0xFF) ^ ((sbox[(u2 >> (8)) & 0xFF] & 0xFF) << 8) ^ ((sbox[(u3 >> (0x10)) & 0xFF] & 0xFF) << 0x10) ^ (sbox[u0 >>> (0x18)] << 0x18) ^ lookup[last + 1];
                    s2 = (sbox[u2 & 0xFF] & 0xFF) ^ ((sbox[(u3 >> (8)) & 0xFF] & 0xFF) << 8) ^ ((sbox[(u0 >> (0x10)) & 0xFF] & 0xFF) << 0x10) ^ (sbox[u1 >>> (0x18)] << 0x18) ^ lookup[last + 2];
                    s3 = (sbox[u3 & 0xFF] & 0xFF) ^ ((sbox[(u0 >> (8)) & 0xFF] & 0xFF) << 8) ^ ((sbox[(u1 >> (0x10)) & 0xFF] & 0xFF) << 0x10) ^ (sbox[u2 >>> (0x18)] << 0x18) ^ lookup[last + 3];
                }

                // Even positions take the high 16 bits and odd positions the low 16 bits of a
                // word. For example, i = 9 falls in the second block, and case 1 XORs the low half
                // of its s0.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) ((s0 >> 0x10) ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (s0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) ((s1 >> 0x10) ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (s1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) ((s2 >> 0x10) ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (s2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) ((s3 >> 0x10) ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (s3 ^ chars[i]);
                        break;
                }
            }
        } catch (Exception e) {
            // Return whatever has been decoded so far
        }
        return new String(chars);
    }

    private static final int subWord(byte[] sbox, int word) {
        // Substitutes each byte of the word through the S-box
        return (sbox[word & 0xFF] & 0xFF) | ((sbox[(word >> 8) & 0xFF] & 0xFF) << 8) | ((sbox[(word >> 0x10) & 0xFF] & 0xFF) << 0x10) | (sbox[(word >> 0x18) & 0xFF] << 0x18);
    }

    /**
     * Java masks the negative distance to 32 - distance. rotateRight(0x11223344, 8) gives
     * 0x44112233, which rotates the little-endian key word during expansion.
     */
    private static final int rotateRight(int value, int distance) {
        return (value >>> distance) | (value << (-distance));
    }

}
