/*
 * Writes tagged lines to Android's Log, adding prefix and suffix texts that each method gets by
 * passing Constants.decryptString output through decodeText. decodeText XORs its input with a
 * keystream: four words seeded from the hash of one stack frame's class and method name go through
 * ten AES-128-style rounds, and each result supplies eight characters and becomes the next input.
 * The S-box, round tables and key schedule are built on the first decodeText call and kept in the
 * static tables array. Slot 7 of that array holds the stack depth chosen by checkCallerStack.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

public class TSLog {
    /**
     * Assigned last in the static block; every log method passes it as the Log tag.
     */
    private static String TAG;
    public static final String BOX_HEADER_TOP;
    public static final String BOX_HEADER_BOTTOM;
    public static final String BOX_BOTTOM;
    /**
     * Fields with initializers are assigned in textual order before the static block runs, so this
     * is the first decodeText call in class initialization and it builds the tables.
     */
    public static final String SECTION_HEADER       = decodeText(Constants.decryptString(""));
    public static final String SECTION_LEFT         = decodeText(Constants.decryptString(""));
    public static final String BOX_HEADER_MIDDLE;
    public static final String HR;
    public static final String BOX_ROW              = decodeText(Constants.decryptString(""));
    public static final String CRLF;
    public static final String ICON_CHECK           = decodeText(Constants.decryptString(""));
    public static final String ICON_WARN;
    public static final String ICON_ERROR;
    public static final String ICON_DEBUG;

    static {
        // Every call in this block comes from the same static initializer at the same call depth,
        // so each one is keyed by the same frame hash.
        HR = decodeText(Constants.decryptString(""));
        ICON_ERROR = decodeText(Constants.decryptString(""));
        BOX_HEADER_MIDDLE = decodeText(Constants.decryptString(""));
        BOX_HEADER_BOTTOM = decodeText(Constants.decryptString(""));
        ICON_DEBUG = decodeText(Constants.decryptString(""));
        CRLF = decodeText(Constants.decryptString(""));
        ICON_WARN = decodeText(Constants.decryptString(""));
        BOX_BOTTOM = decodeText(Constants.decryptString(""));
        BOX_HEADER_TOP = decodeText(Constants.decryptString(""));
        TAG = decodeText(Constants.decryptString(""));
    }

    /**
     * Logs one line made of a prefix, the text and two suffixes, each produced by its own
     * decodeText call.
     */
    public static void box(String text) {
        Log.i(TAG,
                decodeText(Constants.decryptString(""))
                + text + decodeText(Constants.decryptString(""))
                + decodeText(Constants.decryptString("")));
    }

    public static void section(String title) {
        Log.i(TAG, decodeText(Constants.decryptString("")) + title);
    }
    public static void boxRow(String message) {
        Log.i(TAG, decodeText(Constants.decryptString("")) + message);
    }
    public static void unbox() {
        Log.i(TAG, decodeText(Constants.decryptString("")));
    }
    public static void hr(String message) {
        Log.i(TAG,
                decodeText(Constants.decryptString(""))
                + message + decodeText(Constants.decryptString("")) + decodeText(Constants.decryptString("")));
    }
    /**
     * Each level method logs at its own Android priority, with the prefix computed again on every
     * call rather than cached in a field.
     */
    public static void d(String message) {
        Log.d(TAG, decodeText(Constants.decryptString("")) + message);
    }
    public static void i(String message) {
        Log.i(TAG, decodeText(Constants.decryptString("")) + message);
    }
    public static void w(String message) {
        Log.w(TAG, decodeText(Constants.decryptString("")) + message);
    }
    public static void e(String message) {
        Log.e(TAG, decodeText(Constants.decryptString("")) + message);
    }
    /**
     * Passes the message as it is, with no prefix and no decodeText call.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }
    public static void notice(String message) {
        Log.i(TAG, decodeText(Constants.decryptString("")) + message);
    }

    /**
     * A Java int shift uses only the low five bits of its count, so a count of 0 gives value |
     * value, which is value. For example, rotateRight(0x12345678, 8) is 0x78123456.
     */
    private static final int rotateRight(int value, int count) {
        return value >>> count | value << 32 - count;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry. Every index is masked to
     * 0..255, so with the 256-entry table from initTables the first return is the one reached. The
     * top byte needs no & 0xff because << 24 shifts its sign bits out.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /**
     * Holds the S-box, Te0 to Te3, the key schedule, the seed words and the caller depth. It has
     * no initializer, so the array built by the earlier field initializers is kept when class
     * initialization reaches this line; adding one would reset it and force a rebuild on the next
     * decodeText call.
     */
    private static Object[] tables;

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] Rcon = new int[30];

        // powers of 3 in GF(2^8)
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            // Multiplies value by 3 in GF(2^8), reducing the doubled value by 0x11b when bit 7 was
            // set. The sequence runs 1, 3, 5, 15, covers all 255 nonzero bytes and returns to 1 at
            // index 255.
            value ^= value << 1 ^ (value >>> 7) * 0x11b;
        }

        // generate sbox
        sbox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            // powers[255 - i] is the inverse of powers[i], because 3^255 is 1. Zero has no
            // inverse, which is why sbox[0] is set before the loop.
            int inverse = powers[255 - i];
            // Copying the byte into bits 8 to 15 makes each right shift act as an 8-bit rotation.
            // The (byte) cast then keeps only the low 8 bits.
            int q = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (q ^ (q >> 4 ^ q >> 5 ^ q >> 6 ^ q >> 7) ^ 0x63);
        }

        // generate tables
        for (int i = 0; i < 256; i++) {
            int sValue = sbox[i] & 0xff;
            int sValue2 = sValue << 1 ^ (sValue >>> 7) * 0x11b;
            // From the high byte down, the column holds 3s, s, s and 2s, where sValue2 is 2s
            // reduced by 0x11b. Te1 to Te3 are this column rotated left by 8, 16 and 24 bits, so
            // one lookup per byte covers a whole column.
            int ti = ((sValue2 ^ sValue) << 24) ^ (sValue << 16) ^ (sValue << 8) ^ sValue2;

            Te0[i] = ti;
            Te1[i] = Integer.rotateLeft(ti, 8);
            Te2[i] = Integer.rotateLeft(ti, 16);
            Te3[i] = Integer.rotateLeft(ti, 24);
        }

        // generate rcons
        int rconValue = 1;
        // Doubles in GF(2^8): 1, 2, 4, ..., 0x80, 0x1b, 0x36. Only the first ten are read, because
        // i / 4 - 1 stays at or below 9 for i under 44.
        for (int i = 0; i < 30; i++) {
            Rcon[i] = rconValue;
            rconValue = rconValue << 1 ^ ((rconValue >>> 7) * 0x11b);
        }

        // cipher key (placeholder)
        byte[] key = new byte[16];

        // generate roundKeys
        int keyWords = 4;
        // Ten rounds need eleven round keys of four words each, 44 words in all.
        int rounds = keyWords + 6;
        int[] keySchedule = new int[(rounds + 1) * 4];
        for (int i = 0, si = 0; si < 16; i++, si += 4) {
            // Key bytes are packed little-endian into each word. The top byte is not masked
            // because << 24 discards its sign bits.
            keySchedule[i] = key[si] & 0xff | (key[si + 1] & 0xff) << 8
                    | (key[si + 2] & 0xff) << 16 | key[si + 3] << 24;
        }

        // + binds tighter than <<, so this is (10 + 1) << 2, which is 44.
        int scheduleLen = rounds + 1 << 2;
        for (int i = keyWords; i < scheduleLen; i++) {
            int temp = keySchedule[i - 1];

            // Every fourth word is rotated, substituted and XORed with a round constant; for i = 4
            // that is Rcon[0], which is 1. Rotating right by 8 moves little-endian byte 0 to the
            // top, which matches the standard word rotation. The keyWords > 6 branch does not run
            // when keyWords is 4.
            if (i % keyWords == 0) {
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ Rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = substituteWord(sbox, temp);
            }

            // Each new word is the word four places back XORed with temp.
            keySchedule[i] = keySchedule[i - keyWords] ^ temp;
        }

        // counter seed, mixed with the caller's hash (placeholder)
        int[] counterSeed = new int[4];

        // slot 7 holds the stack index of the caller, set by checkCallerStack()
        tables = new Object[]{sbox, Te0, Te1, Te2, Te3, keySchedule, counterSeed, null};

        // Default depth, kept if no frame matches or the stack cannot be read. It must be written
        // after tables is assigned, because checkCallerStack writes the same slot.
        tables[7] = 3;
        checkCallerStack();
    }

    // Finds the stack frame whose class and method name hash to the expected value.
    private static final void checkCallerStack() {
        // Index 0 is skipped, and only the first frame whose combined name hashes to this value is
        // stored.
        int callerHash = -826873589;
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1, len = stackTrace.length; i < len; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName())
                            .append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // A failed append leaves a partial builder. The check in finally still runs on
                    // it, and the loop goes on.
                    tables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == callerHash) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    static final String decodeText(String text) {
        if (tables == null) initTables();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The stored depth is applied to this method's own stack, which is shorter than the one
        // checkCallerStack scanned. The frame hashed therefore depends on the call depth here, and
        // a different caller at that depth gives a different keystream.
        int hashCode = (stackTrace[(int) tables[7]].getClassName() + stackTrace[(int) tables[7]].getMethodName()).hashCode();

        int[] seed = (int[]) tables[6];
        // All four state words start from the same hash, each XORed with its own seed word.
        int block0 = hashCode ^ seed[0];
        int block1 = hashCode ^ seed[1];
        int block2 = hashCode ^ seed[2];
        int block3 = hashCode ^ seed[3];

        int[] keySchedule = (int[]) tables[5];
        int[] Te0 = (int[]) tables[1];
        int[] Te1 = (int[]) tables[2];
        int[] Te2 = (int[]) tables[3];
        int[] Te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] plaintext = text.toCharArray();

        for (int i = 0, plainTextLen = plaintext.length; i < plainTextLen; i++) {
            // A new block is computed at i = 0, 8, 16 and so on. For a 10-character input, blocks
            // are made at i = 0 and i = 8, and characters 8 and 9 use the two halves of the new
            // block0.
            if (i % 8 == 0) {
                // encrypt the block to get the next 128 bits of keystream
                int s0 = block0 ^ keySchedule[0];
                int s1 = block1 ^ keySchedule[1];
                int s2 = block2 ^ keySchedule[2];
                int s3 = block3 ^ keySchedule[3];
                int p;
                // p takes 4, 12, 20 and 28, and each pass applies two rounds, so eight rounds use
                // words 4 to 35. One more full round at p = 36 and the last round at 40 make ten.
                for (p = 4; p < 36; p = p + 8) {
                    // Each t word takes its bytes from four different state words, which combines
                    // the row shift with the Te lookups. s3 >>> 24 needs no mask because the
                    // unsigned shift already gives 0 to 255.
                    int t0 = Te0[s0&0xff] ^ Te1[(s1>>8)&0xff] ^ Te2[(s2>>16)&0xff] ^ Te3[s3>>>24] ^ keySchedule[p];
                    int t1 = Te0[s1&0xff] ^ Te1[(s2>>8)&0xff] ^ Te2[(s3>>16)&0xff] ^ Te3[s0>>>24] ^ keySchedule[p+1];
                    int t2 = Te0[s2&0xff] ^ Te1[(s3>>8)&0xff] ^ Te2[(s0>>16)&0xff] ^ Te3[s1>>>24] ^ keySchedule[p+2];
                    int t3 = Te0[s3&0xff] ^ Te1[(s0>>8)&0xff] ^ Te2[(s1>>16)&0xff] ^ Te3[s2>>>24] ^ keySchedule[p+3];
                    s0 = Te0[t0&0xff] ^ Te1[(t1>>8)&0xff] ^ Te2[(t2>>16)&0xff] ^ Te3[t3>>>24] ^ keySchedule[p+4];
                    s1 = Te0[t1&0xff] ^ Te1[(t2>>8)&0xff] ^ Te2[(t3>>16)&0xff] ^ Te3[t0>>>24] ^ keySchedule[p+5];
                    s2 = Te0[t2&0xff] ^ Te1[(t3>>8)&0xff] ^ Te2[(t0>>16)&0xff] ^ Te3[t1>>>24] ^ keySchedule[p+6];
                    s3 = Te0[t3&0xff] ^ Te1[(t0>>8)&0xff] ^ Te2[(t1>>16)&0xff] ^ Te3[t2>>>24] ^ keySchedule[p+7];
                }
                int t0 = Te0[s0&0xff] ^ Te1[(s1>>8)&0xff] ^ Te2[(s2>>16)&0xff] ^ Te3[s3>>>24] ^ keySchedule[p];
                int t1 = Te0[s1&0xff] ^ Te1[(s2>>8)&0xff] ^ Te2[(s3>>16)&0xff] ^ Te3[s0>>>24] ^ keySchedule[p+1];
                int t2 = Te0[s2&0xff] ^ Te1[(s3>>8)&0xff] ^ Te2[(s0>>16)&0xff] ^ Te3[s1>>>24] ^ keySchedule[p+2];
                int t3 = Te0[s3&0xff] ^ Te1[(s0>>8)&0xff] ^ Te2[(s1>>16)&0xff] ^ Te3[s2>>>24] ^ keySchedule[p+3];
                // The last round uses words 40 to 43 and writes its output back into block0 to
                // block3. Each keystream block is therefore the encryption of the block before it.
                int last = p + 4;
                /*
                 * last round: shiftrows and sbox, without mixcolumns
                 */
                block0 = sbox[t0 & 0xFF] & 0xFF ^ (sbox[t1 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sbox[t2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t3 >>> 24] << 24 ^ keySchedule[last];
                block1 = sbox[t1 & 0xFF] & 0xFF ^ (sbox[t2 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sbox[t3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t0 >>> 24] << 24 ^ keySchedule[last + 1];
                block2 = sbox[t2 & 0xFF] & 0xFF ^ (sbox[t3 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sbox[t0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t1 >>> 24] << 24 ^ keySchedule[last + 2];
                block3 = sbox[t3 & 0xFF] & 0xFF ^ (sbox[t0 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sbox[t1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t2 >>> 24] << 24 ^ keySchedule[last + 3];
            }

            // The (char) cast keeps the low 16 bits, so >> 16 supplies the high half of a word and
            // the plain word supplies the low half, and eight characters use all 128 bits. XOR
            // undoes itself, so the same routine maps text in both directions.
            switch (i % 8) {
                case 0:
                    plaintext[i] = (char) ((block0 >> 16) ^ plaintext[i]);
                    break;
                case 1:
                    plaintext[i] = (char) (block0 ^ plaintext[i]);
                    break;
                case 2:
                    plaintext[i] = (char) ((block1 >> 16) ^ plaintext[i]);
                    break;
                case 3:
                    plaintext[i] = (char) (block1 ^ plaintext[i]);
                    break;
                case 4:
                    plaintext[i] = (char) ((block2 >> 16) ^ plaintext[i]);
                    break;
                case 5:
                    plaintext[i] = (char) (block2 ^ plaintext[i]);
                    break;
                case 6:
                    plaintext[i] = (char) ((block3 >> 16) ^ plaintext[i]);
                    break;
                case 7:
                    plaintext[i] = (char) (block3 ^ plaintext[i]);
                    break;
                default:
                    break;
            }
        }

        // toCharArray gave a separate array that was updated in place, so the argument string is
        // left as it was.
        return new String(plaintext);
    }
}
