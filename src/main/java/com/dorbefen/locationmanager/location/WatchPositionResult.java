/*
 * Wraps an android Location given at construction, and offers two static string transforms, finish
 * and destroy, that XOR each char with a keystream from an AES-style block cipher. Each transform
 * builds its own S-box, lookup tables, expanded key and four-word start value on first use. It
 * keeps them in a static Object array and records a stack-frame index in slot 7. Each call hashes
 * the class plus method name at that frame index, XORs the hash into the start value and encrypts
 * repeatedly. A string passed through the same transform twice from the same frame therefore comes
 * back unchanged.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class WatchPositionResult {

    /**
     * Assigned only by the constructor and never changed afterwards; getLocation returns this same
     * reference.
     */
    private Location location;

    // Lazily built cipher tables, round keys, nonce and caller frame index used by finish(String).
    private static Object[] firstCipherState;
    // Lazily built cipher tables, round keys, nonce and caller frame index used by destroy(String).
    private static Object[] secondCipherState;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Negative shift counts work because Java masks int shift distances to five bits, so value <<
     * -8 shifts left by 24 and the pair forms a 32-bit right rotation.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of a word.
    private static final int subWord(byte[] sbox, int word) {
        try {
            // Builds the word from four S-box lookups with byte 0 in the low bits; the top byte
            // needs no 0xff mask because shifting it left by 24 drops any sign-extended bits.
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            return sbox[word & 0x7f] >> 8;
        }
    }

    /**
     * Builds the tables for finish and must run before firstCipherState is read; it ends by
     * publishing the state and calling getUUID, which fills slot 7.
     */
    private static final void init2105() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        // Powers of 3 in GF(2^8)
        int x = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            // Multiplies x by 3 in GF(2^8): x << 1 doubles it, the (x >>> 7) * 283 term reduces by
            // 0x11B when bit 7 was set, and the XOR with x adds the original. Example: 1 becomes
            // 3, then 3 becomes 5.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // powers[255 - i] is the multiplicative inverse of powers[i] because the powers of 3
            // repeat with period 255; zero has no inverse, which is why sbox[0] is set on its own
            // just above.
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            // Copying the byte into bits 8 to 15 lets the right shifts by 4 to 7 act as 8-bit left
            // rotations; the byte cast keeps only the low eight bits of the affine result.
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        // Combined SubBytes/MixColumns lookup tables
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            // Each entry packs 2s in the low byte, s in the two middle bytes and 3s in the top
            // byte, where s2 is s doubled in GF(2^8) and stays below 256; the & ~0 mask leaves the
            // value unchanged.
            int entry = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            table0[i] = entry;
            // table1 to table3 are table0 rotated left by 8, 16 and 24 bits, so a round can index
            // a different table per input byte instead of rotating at run time.
            table1[i] = entry << 8 | entry >>> -8;
            table2[i] = entry << 16 | entry >>> -16;
            table3[i] = entry << 24 | entry >>> -24;
        }
        // rcon holds successive doublings of 1 in GF(2^8); with 4 key words only rcon[0] to
        // rcon[9] are read, for i = 4, 8, ..., 40.
        int r = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 283;
        }
        // Placeholder key bytes
        byte[] key = new byte[16];
        // With 4 key words the cipher runs 10 rounds and needs 44 round-key words, which matches
        // the round-key indices read in finish.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        // Packs each group of four key bytes little-endian into one word, filling roundKeys[0] to
        // roundKeys[3].
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        // Key expansion
        int total = rounds + 1 << 2;
        for (int i = keyWords; i < total; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            // Every fourth word gets RotWord, done as a right rotation by 8 because bytes are
            // stored little-endian, followed by SubWord and the round constant.
            if (i % keyWords == 0) {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            // Each new word is the word four positions back XORed with temp; the (i >> 2) * 4 + (i
            // & 3) index equals i.
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }
        // Fixed start value; finish XORs the caller hash into each of these four words to form the
        // first block it encrypts.
        int[] nonce = new int[]{-388440870, 2055512368, 1804716846, -1494101023};
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = nonce;
        // The state is stored before slot 7 is set and before getUUID runs, because getUUID writes
        // into firstCipherState and needs it to be non-null.
        firstCipherState = state;
        // Default frame index, kept when getUUID finds no matching frame.
        firstCipherState[7] = 3;
        getUUID();
    }

    // Finds the stack depth of the frame used to derive the keystream.
    private static final void getUUID() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Starts at element 1, skipping the first entry, and stops at the first frame whose
            // class name plus method name hashes to the fixed value, so the shallowest match wins.
            for (int index = 1; index < stackTrace.length; index++) {
                String frame = stackTrace[index].getClassName() + stackTrace[index].getMethodName();
                if (frame.hashCode() == 1862805400) {
                    firstCipherState[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            // A failure while reading the stack falls back to the same default depth that init2105
            // set.
            firstCipherState[7] = 3;
        }
    }

    /**
     * Transforms s with the finish keystream, and calling it on its own result from the same frame
     * restores s because each char is only XORed. An empty string yields an empty string, while a
     * null s makes toCharArray throw.
     */
    static final String finish(String s) {
        // Lazy setup on the first call; later calls reuse the shared tables.
        if (firstCipherState == null) {
            init2105();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Hashes the class plus method name of the frame at the stored depth, so the keystream
        // depends on the calling code, and the same input can give different output from different
        // callers.
        int hashCode = (stackTrace[((Integer) firstCipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) firstCipherState[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) firstCipherState[6];
        // The same hash is XORed into all four words, giving the 128-bit block that the first
        // encryption at index 0 turns into keystream.
        int c0 = hashCode ^ nonce[0];
        int c1 = hashCode ^ nonce[1];
        int c2 = hashCode ^ nonce[2];
        int c3 = hashCode ^ nonce[3];
        int[] rk = (int[]) firstCipherState[5];
        int[] te0 = (int[]) firstCipherState[1];
        int[] te1 = (int[]) firstCipherState[2];
        int[] te2 = (int[]) firstCipherState[3];
        int[] te3 = (int[]) firstCipherState[4];
        byte[] sbox = (byte[]) firstCipherState[0];
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            // Every 8 chars the keystream block is encrypted again
            if (index % 8 == 0) {
                // Runs one full block encryption over c0 to c3 and writes the result back into
                // them, so each block is the encryption of the previous one and every 8 chars
                // consume one 128-bit block.
                int s0 = c0 ^ rk[0];
                int s1 = c1 ^ rk[1];
                int s2 = c2 ^ rk[2];
                int s3 = c3 ^ rk[3];
                int round;
                // Each pass does two table rounds, using rk[round..round+3] and then
                // rk[round+4..round+7]; the four passes cover round keys 4 to 35.
                for (round = 4; round < 36; round += 8) {
                    int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ rk[round];
                    int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ rk[round + 1];
                    int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ rk[round + 2];
                    int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ rk[round + 3];
                    int next = round + 4;
                    s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ rk[next];
                    s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ rk[next + 1];
                    s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ rk[next + 2];
                    s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ rk[next + 3];
                }
                // After the loop, round is 36, so this ninth round uses rk[36..39] and the final
                // round uses rk[40..43], the last words of the 44-word schedule.
                int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ rk[round];
                int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ rk[round + 1];
                int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ rk[round + 2];
                int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ rk[round + 3];
                int last = round + 4;
                // The last round skips the mixing tables and uses the plain S-box, with bytes
                // gathered from the columns in the same rotated order as the table rounds.
                c0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ rk[last + 0];
                c1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ rk[last + 1];
                c2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ rk[last + 2];
                c3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ rk[last + 3];
            }
            // Each 32-bit word supplies two chars, high half first; for example, index 10 gives 10
            // % 8 = 2 and uses the top 16 bits of c1 from the block built at index 8.
            switch (index % 8) {
                case 0:
                    // The char cast keeps only the low 16 bits, so the sign bits that >> 16 copies
                    // into the upper half are dropped.
                    chars[index] = (char) (c0 >> 16 ^ chars[index]);
                    break;
                case 1:
                    chars[index] = (char) (c0 ^ chars[index]);
                    break;
                case 2:
                    chars[index] = (char) (c1 >> 16 ^ chars[index]);
                    break;
                case 3:
                    chars[index] = (char) (c1 ^ chars[index]);
                    break;
                case 4:
                    chars[index] = (char) (c2 >> 16 ^ chars[index]);
                    break;
                case 5:
                    chars[index] = (char) (c2 ^ chars[index]);
                    break;
                case 6:
                    chars[index] = (char) (c3 >> 16 ^ chars[index]);
                    break;
                case 7:
                    chars[index] = (char) (c3 ^ chars[index]);
                    break;
                // index is never negative, so index % 8 is always 0 to 7 and this case never runs.
                default:
                    break;
            }
        }
        return new String(chars);
    }

    /**
     * Same 32-bit right rotation as rotateRight, used by the key schedule for destroy.
     */
    private static final int rotateWordRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of a word.
    private static final int substituteWord(byte[] sbox, int word) {
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            return sbox[word & 0x7f] >> 8;
        }
    }

    /**
     * Builds the table set for destroy in the same steps as init2105, differing only in the start
     * value; it stores the result in secondCipherState and then calls init to choose the frame
     * depth.
     */
    private static final void setEvent15511() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        // Powers of 3 in GF(2^8)
        int x = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        // Combined SubBytes/MixColumns lookup tables
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int entry = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            table0[i] = entry;
            table1[i] = entry << 8 | entry >>> -8;
            table2[i] = entry << 16 | entry >>> -16;
            table3[i] = entry << 24 | entry >>> -24;
        }
        int r = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 283;
        }
        // Placeholder key bytes
        byte[] key = new byte[16];
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        // Key expansion
        int total = rounds + 1 << 2;
        for (int i = keyWords; i < total; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % keyWords == 0) {
                temp = substituteWord(sbox, rotateWordRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = substituteWord(sbox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }
        // Start value for destroy; because it differs from the one for finish, the first encrypted
        // block, and thus the keystream, differs between the two transforms for the same caller
        // hash.
        int[] nonce = new int[]{-934054747, 166080844, -1397718481, -1521246023};
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = nonce;
        // Must be assigned before init runs, since init writes slot 7 of this array.
        secondCipherState = state;
        secondCipherState[7] = 3;
        init();
    }

    // Finds the stack depth of the frame used to derive the keystream.
    private static final void init() {
        // Same stack search as getUUID, but it matches a different hash and writes its result into
        // secondCipherState.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int index = 1; index < stackTrace.length; index++) {
                String frame = stackTrace[index].getClassName() + stackTrace[index].getMethodName();
                if (frame.hashCode() == -1735796587) {
                    secondCipherState[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            secondCipherState[7] = 3;
        }
    }

    /**
     * Counterpart of finish driven by secondCipherState; it follows the same steps, so a string
     * run through destroy twice from the same frame is returned unchanged.
     */
    static final String destroy(String s) {
        if (secondCipherState == null) {
            setEvent15511();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Reads the frame at the depth that init stored, which relies on setEvent15511 having run,
        // as the null check above ensures.
        int hashCode = (stackTrace[((Integer) secondCipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) secondCipherState[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) secondCipherState[6];
        int c0 = hashCode ^ nonce[0];
        int c1 = hashCode ^ nonce[1];
        int c2 = hashCode ^ nonce[2];
        int c3 = hashCode ^ nonce[3];
        int[] rk = (int[]) secondCipherState[5];
        int[] te0 = (int[]) secondCipherState[1];
        int[] te1 = (int[]) secondCipherState[2];
        int[] te2 = (int[]) secondCipherState[3];
        int[] te3 = (int[]) secondCipherState[4];
        byte[] sbox = (byte[]) secondCipherState[0];
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            // Every 8 chars the keystream block is encrypted again
            if (index % 8 == 0) {
                // Same ten-round encryption as in finish, using the round keys and tables from
                // secondCipherState.
                int s0 = c0 ^ rk[0];
                int s1 = c1 ^ rk[1];
                int s2 = c2 ^ rk[2];
                int s3 = c3 ^ rk[3];
                int round;
                for (round = 4; round < 36; round += 8) {
                    int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ rk[round];
                    int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ rk[round + 1];
                    int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ rk[round + 2];
                    int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ rk[round + 3];
                    int next = round + 4;
                    s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ rk[next];
                    s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ rk[next + 1];
                    s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ rk[next + 2];
                    s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ rk[next + 3];
                }
                int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ rk[round];
                int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ rk[round + 1];
                int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ rk[round + 2];
                int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ rk[round + 3];
                int last = round + 4;
                c0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ rk[last + 0];
                c1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ rk[last + 1];
                c2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ rk[last + 2];
                c3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ rk[last + 3];
            }
            // Same char layout as finish: chars 2k and 2k+1 of each 8-char group take the high and
            // low halves of word k.
            switch (index % 8) {
                case 0:
                    chars[index] = (char) (c0 >> 16 ^ chars[index]);
                    break;
                case 1:
                    chars[index] = (char) (c0 ^ chars[index]);
                    break;
                case 2:
                    chars[index] = (char) (c1 >> 16 ^ chars[index]);
                    break;
                case 3:
                    chars[index] = (char) (c1 ^ chars[index]);
                    break;
                case 4:
                    chars[index] = (char) (c2 >> 16 ^ chars[index]);
                    break;
                case 5:
                    chars[index] = (char) (c2 ^ chars[index]);
                    break;
                case 6:
                    chars[index] = (char) (c3 >> 16 ^ chars[index]);
                    break;
                case 7:
                    chars[index] = (char) (c3 ^ chars[index]);
                    break;
                default:
                    break;
            }
        }
        // Returns a new String built from the array that toCharArray returned, so the input string
        // is left as it was.
        return new String(chars);
    }
}
