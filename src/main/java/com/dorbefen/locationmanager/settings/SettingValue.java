/*
 * Holds one setting record (key, kind code, initial value, replaceable payload and two flags) and
 * offers two string transforms, applyCipher and applyUrlCipher, that each XOR a string with a
 * keystream. Each transform builds its own static table array on first use. That array holds an
 * AES S-box, four round tables, a 44-word key schedule, four seed words and a stack depth. The
 * depth is 3 by default and is replaced by the depth of the first frame whose class-plus-method
 * hash equals a fixed constant. On each call the class and method at that depth are hashed into k,
 * and the 128-bit state starts as k XOR the seeds. The state is encrypted again with 10 AES rounds
 * every 8 chars, giving 16 bits of keystream per char, so the output depends on the call chain as
 * well as the input.
 */
package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

/**
 * Holds one setting: its key, kind, initial value and current payload.
 * Also decodes strings with a key derived from the calling class and method.
 */
class SettingValue {
    /**
     * Codes for the kind field; nothing in this class checks them against the runtime type of
     * value.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_BOOLEAN = 1;
    public static final int KIND_INT = 2;
    public static final int KIND_LONG = 3;
    public static final int KIND_FLOAT = 4;
    public static final int KIND_DOUBLE = 5;
    public static final int KIND_OBJECT = 6;

    public String key;
    /**
     * Stays null unless the long constructor supplies a tag; that constructor copies its tag
     * argument as given, null included.
     */
    public String tag = null;
    public int kind;
    /**
     * value keeps the object given at construction. payload starts as the same reference and is
     * replaced only through setPayload, so the two can differ afterwards.
     */
    public Object value;
    public Object options;
    public Object payload;
    /**
     * Boxed flags start false; the long constructor overwrites them only with non-null arguments,
     * so passing null means "keep false".
     */
    public Boolean visible = false;
    public Boolean cached = false;

    public SettingValue(String key, int kind, Object value) {
        setup(key, kind, value);
    }
    /**
     * Null for options, visible or cached leaves that field at its default. The order matters:
     * setup runs first, so these assignments are not undone.
     */
    public SettingValue(String key, int kind, Object value, @Nullable Object options, @Nullable String tag, @Nullable Boolean visible, @Nullable Boolean cached) {
        setup(key, kind, value);
        this.tag = tag;
        if (visible != null) {
            this.visible = visible;
        }
        if (cached != null) {
            this.cached = cached;
        }
        if (options != null) {
            this.options = options;
        }
    }
    /**
     * Shared by both constructors so that key, kind, value and payload are always set the same
     * way.
     */
    private void setup(String key, int kind, Object value) {
        this.key = key;
        this.kind = kind;
        this.value = value;
        // payload starts equal to value, so getPayload returns the initial value until setPayload
        // is called.
        this.payload = value;
    }
    public void setPayload(Object payload) {
        this.payload = payload;
    }
    public Object getPayload() { return this.payload; }

    // Tables and key schedule used by applyCipher; slot 7 holds the caller's stack depth.
    private static Object[] urlTable;

    // Tables and key schedule used by applyUrlCipher; slot 7 holds the caller's stack depth.
    private static Object[] tagTable;

    /**
     * Rotates right given word value (num) by given bits (shift)
     */
    private static final int rotateRightWord(int num, int shift) {
        // Java masks int shift counts to five bits. With shift 0 the left part is num << 32, which
        // equals num, so the result is num unchanged. The key expansion passes 8.
        return (num >>> shift) | (num << (32 - shift));
    }

    /**
     * Substitutes given word wrt substitution table
     */
    private static final int substituteWord(byte[] table, int word) {
        // Each byte of word indexes the table. The low three results are masked to 0..255 before
        // shifting, while the top one needs no mask: shifting a sign-extended byte left by 24
        // pushes the extra ones out of the int. For example, a table byte 0x8c read as 0xffffff8c
        // gives 0x8c000000.
        return table[word & 0xff] & 0xff | (table[(word >> 8) & 0xff] & 0xff) << 8 | (table[(word >> 16) & 0xff] & 0xff) << 16 | table[(word >> 24) & 0xff] << 24;
    }

    /**
     * Builds the AES tables and key schedule used by applyCipher
     */
    private static final void initTables() {
        // Powers of 3 in GF(2^8)
        int[] logTable = new int[256];
        // logTable[i] holds 3^i in GF(2^8) with reduction polynomial 0x11b. The loop multiplies
        // temp by 3 as temp ^ 2·temp and XORs poly when bit 7 was set, which also clears bit 8.
        // Trace: 1, 3, 5, 15, 17, 51.
        int temp = 1;
        int poly = 0x11b;
        for (int i=0; i<256; i++) {
            logTable[i] = temp;
            // Since 3 generates the field's multiplicative group, entries 0..254 cover all 255
            // nonzero bytes and logTable[255] wraps back to 1.
            temp ^= (temp << 1) ^ (((temp >>> 7) & 0x01) * poly);
        }

        // Calculate substitution table from the multiplicative inverses
        byte[] substitutionTable = new byte[256];
        // Zero has no inverse, so its entry is set directly. The loop never writes index 0 because
        // every power of 3 is nonzero.
        substitutionTable[0] = 0x63;
        for (int i=0; i<255; i++) {
            // logTable[i]·logTable[255-i] = 3^255 = 1, so this is the inverse of logTable[i]. At i
            // = 0 it pairs 1 with logTable[255], which is also 1.
            int inverse = logTable[255 - i];
            // Copying the byte into bits 8..15 makes x >> 4 through x >> 7 act as left rotations
            // of the low byte by 4, 3, 2 and 1 once the (byte) cast drops the upper bits.
            int x = inverse | (inverse << 8);
            substitutionTable[logTable[i]] = (byte) (x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63); // affine transformation
        }

        // Calculate round tables and round constants
        int[] encryptionTable0 = new int[256];
        int[] encryptionTable1 = new int[256];
        int[] encryptionTable2 = new int[256];
        int[] encryptionTable3 = new int[256];
        int[] keyBox = new int[30];
        for (int i = 0; i < 256; i++) {
            int s = substitutionTable[i] & 0xff;
            // s2 is 2·s in GF(2^8). s >>> 7 is 0 or 1, so poly is XORed only when the shift
            // carried into bit 8, which keeps s2 below 256.
            int s2 = (s << 1) ^ ((s >>> 7) * poly);
            // Packs the MixColumns column for s with byte 0 = 2s, bytes 1 and 2 = s, and byte 3 =
            // 3s (s ^ s2). Example: s = 1 gives 0x03010102.
            int word = ((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2;
            encryptionTable0[i] = word;
            // Tables 1 to 3 hold the same word rotated left by 8, 16 and 24 bits, so a round reads
            // each byte position from its own table instead of rotating at run time.
            encryptionTable1[i] = (word << 8) | (word >>> 24);
            encryptionTable2[i] = (word << 16) | (word >>> 16);
            encryptionTable3[i] = (word << 24) | (word >>> 8);
        }
        // keyBox gets successive doublings in GF(2^8): 1, 2, 4, ..., 0x80, then 0x80·2 = 0x100 ^
        // 0x11b = 0x1b, then 0x36. Only the first ten are read by the expansion.
        int rcon = 1;
        for (int i = 0; i < 30; i++) {
            keyBox[i] = rcon;
            rcon = (rcon << 1) ^ ((rcon >>> 7) * poly);
        }

        // Key bytes
        byte[] randomKey = new byte[16];

        randomKey[0] = 0;
        randomKey[1] = 0;
        randomKey[2] = 0;
        randomKey[3] = 0;
        randomKey[4] = 0;
        randomKey[5] = 0;
        randomKey[6] = 0;
        randomKey[7] = 0;
        randomKey[8] = 0;
        randomKey[9] = 0;
        randomKey[10] = 0;
        randomKey[11] = 0;
        randomKey[12] = 0;
        randomKey[13] = 0;
        randomKey[14] = 0;
        randomKey[15] = 0;

        // A four-word block with ten rounds needs eleven round keys, that is 4 × 11 = 44 schedule
        // words.
        int _Nb = 4;
        int _Nr = _Nb + 6;

        int[] keyWords = new int[_Nb * (_Nr + 1)];

        // Packs the 16 key bytes little-endian, byte 0 lowest. i advances four times per pass, so
        // words 0..3 are filled and iWords ends at 4.
        for (int i = 0, iWords = 0; i < 16; iWords++) {
            keyWords[iWords] = randomKey[i++] & 0xff |
                    (randomKey[i++] & 0xff) << 8 |
                    (randomKey[i++] & 0xff) << 16 |
                    randomKey[i++] << 24;
        }

        // Each new word is the word four positions back XORed with the previous word, which is
        // transformed first at every fourth index.
        for (int i = _Nb, max = _Nb * (_Nr + 1); i < max; i++) {
            int temp2 = keyWords[i - 1];
            // At i = 4, 8, ..., 40 the previous word is rotated right by 8, which moves the lowest
            // stored byte to the top, then substituted and XORed with keyBox[i/4 - 1]. At i = 40
            // that reads keyBox[9].
            if ((i % _Nb) == 0)
                temp2 = substituteWord(substitutionTable, rotateRightWord(temp2, 8)) ^ keyBox[(i / _Nb) - 1];
            else if ((_Nb > 6) && ((i % _Nb) == 4))
                temp2 = substituteWord(substitutionTable, temp2);
            // Writing in increasing i keeps keyWords[i - 1] and keyWords[i - 4] already computed
            // when they are read.
            keyWords[i] = keyWords[i - _Nb] ^ temp2;
        }

        // Seed words mixed with the caller's hash
        int[] identifierTag = new int[4];
        identifierTag[0] = 0;
        identifierTag[1] = 0;
        identifierTag[2] = 0;
        identifierTag[3] = 0;

        // Slot order is read by fixed index in applyCipher: 0 S-box, 1 to 4 round tables, 5
        // schedule, 6 seed words. Once this assignment runs, applyCipher no longer sees null and
        // never rebuilds.
        urlTable = new Object[]{substitutionTable, encryptionTable0, encryptionTable1, encryptionTable2, encryptionTable3, keyWords, identifierTag, null};

        // Autoboxed to Integer, which the (int) cast in applyCipher needs. The search below may
        // overwrite it.
        urlTable[7] = 3;
        // Runs after urlTable exists, since locateCaller writes into its slot 7 and would
        // otherwise dereference null.
        locateCaller();
    }

    /**
     * Stores the stack depth of the frame whose class and method name hash to a known value
     */
    private static final void locateCaller() {
        // Any exception from getStackTrace or from the loop outside the per-frame try lands in the
        // outer catch.
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();

            int length = trace.length;
            // Compared with String.hashCode of the class name followed by the method name, so any
            // frame whose concatenation has that hash matches, including a different name with a
            // colliding hash.
            int md5Val = -892058008;

            // Starts at index 1, skipping trace[0], and returns at the first match, so the
            // shallowest matching frame wins.
            for (int i = 1; i < length; i++) {
                StringBuilder traceTag = new StringBuilder();
                try {
                    // append changes the builder in place. If getMethodName throws, the class name
                    // has already been appended and stays there.
                    traceTag = traceTag.append(trace[i].getClassName()).append(trace[i].getMethodName());
                } catch (Exception e) {
                    // A failed frame records depth 4 but does not stop the loop. The finally block
                    // still tests the partial text, and a later match overwrites the 4.
                    urlTable[7] = 4;
                } finally {
                    // Returning from inside finally ends the search at the first match and also
                    // drops any Error still propagating from this frame.
                    if (traceTag.toString().hashCode() == md5Val) {
                        urlTable[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A failure outside the per-frame steps, such as in getStackTrace, records depth 3. If
            // no frame matches and nothing throws, slot 7 keeps the depth set before the search.
            urlTable[7] = 3;
        }
    }

    static final String applyCipher(String s) {

        // Tables, and with them the depth in slot 7, are built once on the first call and reused
        // afterwards. The depth is therefore taken from whichever call path reaches here first.
        if (urlTable == null) {
            initTables();
        }

        // Slots in urlTable
        final int KEY_POS = 7;
        final int SEED_POS = 6;
        final int SBOX_POS = 0;
        final int T1_POS = 1;
        final int T2_POS = 2;
        final int T3_POS = 3;
        final int T4_POS = 4;
        final int KEY_MATRIX_POS = 5;

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // k hashes the class and method name of the frame at the depth stored in slot 7. That
        // depth was measured on a trace taken inside locateCaller and is reused on this trace,
        // which has fewer frames. Adding or removing a call between the caller and this method
        // therefore changes k and the output. If no frame matched, slot 7 holds the depth set
        // before the search. A depth past the trace length throws
        // ArrayIndexOutOfBoundsException.
        final int k = (trace[(int) urlTable[KEY_POS]].getClassName() + trace[(int) urlTable[KEY_POS]].getMethodName()).hashCode();

        // Seed the state from the caller's hash
        int c1 = k ^ ((int[])urlTable[SEED_POS])[0];
        // With each state word set to k XOR its seed word, the 128-bit state, and so the whole
        // keystream, depends only on k and the fixed tables, not on s.
        int c2 = k ^ ((int[])urlTable[SEED_POS])[1];
        int c3 = k ^ ((int[])urlTable[SEED_POS])[2];
        int c4 = k ^ ((int[])urlTable[SEED_POS])[3];

        int[] keyMatrix = (int[])urlTable[KEY_MATRIX_POS];

        int[] t1 = (int[])urlTable[T1_POS];
        int[] t2 = (int[])urlTable[T2_POS];
        int[] t3 = (int[])urlTable[T3_POS];
        int[] t4 = (int[])urlTable[T4_POS];

        byte[] sbox = (byte[])urlTable[SBOX_POS];

        // toCharArray throws NullPointerException for a null s. An empty s skips the loop and
        // returns an empty string, after the trace lookup for k has already run.
        char[] data = s.toCharArray();
        int blockSize = 8;
        // Because the keystream does not depend on the data, the method is its own inverse:
        // calling it twice from a frame that yields the same k returns the original text.
        for (int i = 0, max = data.length; i < max; i++) {
            // Encrypt the state again every 8 chars
            if ((i % blockSize) == 0) {
                // The previous c1..c4 are encrypted to form the next 128 bits, which covers 8
                // chars at 16 bits each. A 10-char string encrypts at i = 0 and i = 8, and chars 8
                // and 9 use only the two halves of the new c1.
                int rnf = 4;
                int Nr = rnf + 6;
                // Initial AddRoundKey with schedule words 0..3; i2 then walks the remaining 40
                // words.
                int e1 = c1 ^ keyMatrix[0];
                int e2 = c2 ^ keyMatrix[1];
                int e3 = c3 ^ keyMatrix[2];
                int e4 = c4 ^ keyMatrix[3];
                int i2 = 4;
                int e5, e6, e7, e8;
                // Two rounds per pass
                for (int rnd = 1; rnd < Nr - 1; rnd += 2) {
                    // The enclosing loop runs for rnd = 1, 3, 5 and 7: four passes of 8 table
                    // lookups each, using 8 rounds × 4 words = 32 schedule words, so i2 is 36
                    // afterwards. Each output word takes one byte from each of four input words,
                    // so ShiftRows, SubBytes and MixColumns are done in a single lookup.
                    e5 = t1[(e1) & 0xff] ^
                            t2[(e2 >> 8) & 0xff] ^
                            t3[(e3 >> 16) & 0xff] ^
                            t4[(e4 >>> 24)] ^
                            keyMatrix[i2++];
                    e6 = t1[(e2) & 0xff] ^
                            t2[(e3 >> 8) & 0xff] ^
                            t3[(e4 >> 16) & 0xff] ^
                            t4[(e1 >>> 24)] ^
                            keyMatrix[i2++];
                    e7 = t1[(e3) & 0xff] ^
                            t2[(e4 >> 8) & 0xff] ^
                            t3[(e1 >> 16) & 0xff] ^
                            t4[(e2 >>> 24)] ^
                            keyMatrix[i2++];
                    e8 = t1[(e4) & 0xff] ^
                            t2[(e1 >> 8) & 0xff] ^
                            t3[(e2 >> 16) & 0xff] ^
                            t4[(e3 >>> 24)] ^
                            keyMatrix[i2++];
                    e1 = t1[e5 & 0xff] ^
                            t2[(e6 >> 8) & 0xff] ^
                            t3[(e7 >> 16) & 0xff] ^
                            t4[(e8 >>> 24)] ^
                            keyMatrix[i2++];
                    e2 = t1[(e6) & 0xff] ^
                            t2[(e7 >> 8) & 0xff] ^
                            t3[(e8 >> 16) & 0xff] ^
                            t4[(e5 >>> 24)] ^
                            keyMatrix[i2++];
                    e3 = t1[(e7) & 0xff] ^
                            t2[(e8 >> 8) & 0xff] ^
                            t3[(e5 >> 16) & 0xff] ^
                            t4[(e6 >>> 24)] ^
                            keyMatrix[i2++];
                    e4 = t1[(e8) & 0xff] ^
                            t2[(e5 >> 8) & 0xff] ^
                            t3[(e6 >> 16) & 0xff] ^
                            t4[(e7 >>> 24)] ^
                            keyMatrix[i2++];
                }
                // Ninth full round, using schedule words 36..39 and leaving i2 at 40.
                e5 = t1[(e1) & 0xff] ^
                        t2[(e2 >> 8) & 0xff] ^
                        t3[(e3 >> 16) & 0xff] ^
                        t4[(e4 >>> 24)] ^
                        keyMatrix[i2++];
                e6 = t1[(e2) & 0xff] ^
                        t2[(e3 >> 8) & 0xff] ^
                        t3[(e4 >> 16) & 0xff] ^
                        t4[(e1 >>> 24)] ^
                        keyMatrix[i2++];
                e7 = t1[(e3) & 0xff] ^
                        t2[(e4 >> 8) & 0xff] ^
                        t3[(e1 >> 16) & 0xff] ^
                        t4[(e2 >>> 24)] ^
                        keyMatrix[i2++];
                e8 = t1[(e4) & 0xff] ^
                        t2[(e1 >> 8) & 0xff] ^
                        t3[(e2 >> 16) & 0xff] ^
                        t4[(e3 >>> 24)] ^
                        keyMatrix[i2++];
                // The last round has no MixColumns, so it uses the plain S-box and words 40..43,
                // ending exactly at the 44th schedule word. The top byte is left unmasked for the
                // same reason as in substituteWord.
                c1 = (sbox[(e5) & 0xff] & 0xff) ^
                        ((sbox[(e6 >> 8) & 0xff] & 0xff) << 8) ^
                        ((sbox[(e7 >> 16) & 0xff] & 0xff) << 16) ^
                        (sbox[(e8 >>> 24)] << 24) ^
                        keyMatrix[i2++];
                c2 = (sbox[(e6) & 0xff] & 0xff) ^
                        ((sbox[(e7 >> 8) & 0xff] & 0xff) << 8) ^
                        ((sbox[(e8 >> 16) & 0xff] & 0xff) << 16) ^
                        (sbox[(e5 >>> 24)] << 24) ^
                        keyMatrix[i2++];
                c3 = (sbox[(e7) & 0xff] & 0xff) ^
                        ((sbox[(e8 >> 8) & 0xff] & 0xff) << 8) ^
                        ((sbox[(e5 >> 16) & 0xff] & 0xff) << 16) ^
                        (sbox[(e6 >>> 24)] << 24) ^
                        keyMatrix[i2++];
                c4 = (sbox[(e8) & 0xff] & 0xff) ^
                        ((sbox[(e5 >> 8) & 0xff] & 0xff) << 8) ^
                        ((sbox[(e6 >> 16) & 0xff] & 0xff) << 16) ^
                        (sbox[(e7 >>> 24)] << 24) ^
                        keyMatrix[i2++];
            }
            // i % 8 picks which 16-bit half of which state word masks this char: even positions
            // take the high half through >> 16, odd positions take the low half.
            switch (i % blockSize) {
                case 0:
                    // The compound ^= narrows the int result to char and keeps only its low 16
                    // bits, so the sign-extended bits from >> 16 are dropped.
                    data[i] ^= c1 >> 16;
                    break;
                case 1:
                    data[i] ^= c1;
                    break;
                case 2:
                    data[i] ^= c2 >> 16;
                    break;
                case 3:
                    data[i] ^= c2;
                    break;
                case 4:
                    data[i] ^= c3 >> 16;
                    break;
                case 5:
                    data[i] ^= c3;
                    break;
                case 6:
                    data[i] ^= c4 >> 16;
                    break;
                case 7:
                    data[i] ^= c4;
                    break;
                default:
                    break;
            }
        }
        // The XOR can produce any 16-bit value, including unpaired surrogates, and new
        // String(char[]) keeps those chars as they are.
        return new String(data);
    }

    /**
     * Rotates right given word value (num) by given bits (shift)
     */
    private static final int rotateRightBits(int num, int shift) {
        // Same rotation as rotateRightWord, called only from initTagTables' key expansion.
        return (num >>> shift) | (num << (32 - shift));
    }

    /**
     * Substitutes given word wrt substitution table
     */
    private static final int substituteBits(byte[] table, int word) {
        // Same substitution as substituteWord, called only from initTagTables.
        return table[word & 0xff] & 0xff | (table[(word >> 8) & 0xff] & 0xff) << 8 | (table[(word >> 16) & 0xff] & 0xff) << 16 | table[(word >> 24) & 0xff] << 24;
    }

    /**
     * Builds the AES tables and key schedule used by applyUrlCipher
     */
    private static final void initTagTables() {
        // Powers of 3 in GF(2^8)
        int[] logTable = new int[256];
        // Repeats initTables step for step with key bytes and seed words set the same way. The two
        // builds differ in the target hash used by the depth search and in the static array they
        // fill.
        int temp = 1;
        int poly = 0x11b;
        for (int i=0; i<256; i++) {
            logTable[i] = temp;
            temp ^= (temp << 1) ^ (((temp >>> 7) & 0x01) * poly);
        }

        // Calculate substitution table from the multiplicative inverses
        byte[] substitutionTable = new byte[256];
        // As in initTables, index 0 is set directly because zero has no inverse and the loop never
        // reaches it.
        substitutionTable[0] = 0x63;
        for (int i=0; i<255; i++) {
            int inverse = logTable[255 - i];
            int x = inverse | (inverse << 8);
            substitutionTable[logTable[i]] = (byte) (x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63); // affine transformation
        }

        // Calculate round tables and round constants
        int[] encryptionTable0 = new int[256];
        int[] encryptionTable1 = new int[256];
        int[] encryptionTable2 = new int[256];
        int[] encryptionTable3 = new int[256];
        int[] keyBox = new int[30];
        // Same packing as in initTables: byte 0 = 2s, bytes 1 and 2 = s, byte 3 = 3s, with tables
        // 1 to 3 rotated left by 8, 16 and 24.
        for (int i = 0; i < 256; i++) {
            int s = substitutionTable[i] & 0xff;
            int s2 = (s << 1) ^ ((s >>> 7) * poly);
            int word = ((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2;
            encryptionTable0[i] = word;
            encryptionTable1[i] = (word << 8) | (word >>> 24);
            encryptionTable2[i] = (word << 16) | (word >>> 16);
            encryptionTable3[i] = (word << 24) | (word >>> 8);
        }
        int rcon = 1;
        for (int i = 0; i < 30; i++) {
            keyBox[i] = rcon;
            rcon = (rcon << 1) ^ ((rcon >>> 7) * poly);
        }

        // Key bytes
        byte[] randomKey = new byte[16];

        randomKey[0] = 0;
        randomKey[1] = 0;
        randomKey[2] = 0;
        randomKey[3] = 0;
        randomKey[4] = 0;
        randomKey[5] = 0;
        randomKey[6] = 0;
        randomKey[7] = 0;
        randomKey[8] = 0;
        randomKey[9] = 0;
        randomKey[10] = 0;
        randomKey[11] = 0;
        randomKey[12] = 0;
        randomKey[13] = 0;
        randomKey[14] = 0;
        randomKey[15] = 0;

        int _Nb = 4;
        int _Nr = _Nb + 6;

        int[] keyWords = new int[_Nb * (_Nr + 1)];

        for (int i = 0, iWords = 0; i < 16; iWords++) {
            keyWords[iWords] = randomKey[i++] & 0xff |
                    (randomKey[i++] & 0xff) << 8 |
                    (randomKey[i++] & 0xff) << 16 |
                    randomKey[i++] << 24;
        }

        // Expands to 44 words. At each multiple of four, the rotate, substitute and keyBox step
        // uses keyBox[0] through keyBox[9].
        for (int i = _Nb, max = _Nb * (_Nr + 1); i < max; i++) {
            int temp2 = keyWords[i - 1];
            if ((i % _Nb) == 0)
                temp2 = substituteBits(substitutionTable, rotateRightBits(temp2, 8)) ^ keyBox[(i / _Nb) - 1];
            else if ((_Nb > 6) && ((i % _Nb) == 4))
                temp2 = substituteBits(substitutionTable, temp2);
            keyWords[i] = keyWords[i - _Nb] ^ temp2;
        }

        // Seed words mixed with the caller's hash
        int[] identifierTag = new int[4];
        identifierTag[0] = 0;
        identifierTag[1] = 0;
        identifierTag[2] = 0;
        identifierTag[3] = 0;

        // Same slot layout as urlTable. Once non-null, applyUrlCipher stops calling initTagTables.
        tagTable = new Object[]{substitutionTable, encryptionTable0, encryptionTable1, encryptionTable2, encryptionTable3, keyWords, identifierTag, null};

        // Boxed default depth, kept when the search finds no match and nothing throws.
        tagTable[7] = 3;
        locateTagCaller();
    }

    /**
     * Stores the stack depth of the frame whose class and method name hash to a known value
     */
    private static final void locateTagCaller() {
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();

            int length = trace.length;
            // A different target hash from locateCaller's, so tagTable and urlTable can record
            // different depths.
            int md5Val = -1116491268;

            // Same first-match search from index 1 as locateCaller; returning from finally stops
            // at the shallowest match.
            for (int i = 1; i < length; i++) {
                StringBuilder traceTag = new StringBuilder();
                try {
                    traceTag = traceTag.append(trace[i].getClassName()).append(trace[i].getMethodName());
                } catch (Exception e) {
                    // A failed frame records 4, and the search goes on; a later match replaces it.
                    tagTable[7] = 4;
                } finally {
                    if (traceTag.toString().hashCode() == md5Val) {
                        tagTable[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the per-frame steps record depth 3. With no match and no failure,
            // slot 7 keeps the depth set before the search.
            tagTable[7] = 3;
        }
    }

    // Decodes a string with the tables of tagTable
    static final String applyUrlCipher(String s) {

        // Built once, independently of urlTable, so applyCipher and applyUrlCipher never share a
        // depth or a table array.
        if (tagTable == null) {
            initTagTables();
        }

        // Slots in tagTable
        final int TAG_POSITION = 7;
        final int TAG_OFFSET = 6;
        final int SUB_TABLE_POSITION = 0;
        final int SUB_TABLE_1_POSITION = 1;
        final int SUB_TABLE_2_POSITION = 2;
        final int SUB_TABLE_3_POSITION = 3;
        final int SUB_TABLE_4_POSITION = 4;
        final int KEY_SCHEDULE_POSITION = 5;

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // k comes from slot 7 of tagTable. That depth was measured on the deeper trace inside
        // locateTagCaller, so a depth past this trace's length throws
        // ArrayIndexOutOfBoundsException, and a changed call chain changes k.
        final int k = (trace[(int) tagTable[TAG_POSITION]].getClassName() + trace[(int) tagTable[TAG_POSITION]].getMethodName()).hashCode();

        // Seed the state from the caller's hash
        int c1 = k ^ ((int[])tagTable[TAG_OFFSET])[0];
        // The four state words start as k XOR the seed words, so the keystream depends only on k
        // and the tables.
        int c2 = k ^ ((int[])tagTable[TAG_OFFSET])[1];
        int c3 = k ^ ((int[])tagTable[TAG_OFFSET])[2];
        int c4 = k ^ ((int[])tagTable[TAG_OFFSET])[3];

        int[] keySchedule = (int[])tagTable[KEY_SCHEDULE_POSITION];

        int[] substitutionTable1 = (int[])tagTable[SUB_TABLE_1_POSITION];
        int[] substitutionTable2 = (int[])tagTable[SUB_TABLE_2_POSITION];
        int[] substitutionTable3 = (int[])tagTable[SUB_TABLE_3_POSITION];
        int[] substitutionTable4 = (int[])tagTable[SUB_TABLE_4_POSITION];

        byte[] substitutionTable = (byte[])tagTable[SUB_TABLE_POSITION];

        // A null s throws NullPointerException here; an empty s returns an empty string.
        char[] data = s.toCharArray();
        int blockSize = 8;

        // The keystream ignores the data, so two calls from frames that give the same k restore
        // the input.
        for (int i = 0, max = data.length; i < max; i++) {
            // Encrypt the state again every 8 chars
            if ((i % blockSize) == 0) {
                // Every 8 chars the state is encrypted again, feeding back its own output, and
                // gives 128 fresh bits.
                int rnf = 4;
                int Nr = rnf + 6;
                int e1 = c1 ^ keySchedule[0];
                int e2 = c2 ^ keySchedule[1];
                int e3 = c3 ^ keySchedule[2];
                int e4 = c4 ^ keySchedule[3];
                // i2 walks schedule words 4..43: eight rounds in the loop reach 36, the ninth
                // reaches 40, and the final S-box round reaches 44.
                int i2 = 4;
                int e5, e6, e7, e8;
                // Two rounds per pass
                for (int rnd = 1; rnd < Nr - 1; rnd += 2) {
                    e5 = substitutionTable1[(e1) & 0xff] ^
                            substitutionTable2[(e2 >> 8) & 0xff] ^
                            substitutionTable3[(e3 >> 16) & 0xff] ^
                            substitutionTable4[(e4 >>> 24)] ^
                            keySchedule[i2++];
                    e6 = substitutionTable1[(e2) & 0xff] ^
                            substitutionTable2[(e3 >> 8) & 0xff] ^
                            substitutionTable3[(e4 >> 16) & 0xff] ^
                            substitutionTable4[(e1 >>> 24)] ^
                            keySchedule[i2++];
                    e7 = substitutionTable1[(e3) & 0xff] ^
                            substitutionTable2[(e4 >> 8) & 0xff] ^
                            substitutionTable3[(e1 >> 16) & 0xff] ^
                            substitutionTable4[(e2 >>> 24)] ^
                            keySchedule[i2++];
                    e8 = substitutionTable1[(e4) & 0xff] ^
                            substitutionTable2[(e1 >> 8) & 0xff] ^
                            substitutionTable3[(e2 >> 16) & 0xff] ^
                            substitutionTable4[(e3 >>> 24)] ^
                            keySchedule[i2++];
                    e1 = substitutionTable1[e5 & 0xff] ^
                            substitutionTable2[(e6 >> 8) & 0xff] ^
                            substitutionTable3[(e7 >> 16) & 0xff] ^
                            substitutionTable4[(e8 >>> 24)] ^
                            keySchedule[i2++];
                    e2 = substitutionTable1[(e6) & 0xff] ^
                            substitutionTable2[(e7 >> 8) & 0xff] ^
                            substitutionTable3[(e8 >> 16) & 0xff] ^
                            substitutionTable4[(e5 >>> 24)] ^
                            keySchedule[i2++];
                    e3 = substitutionTable1[(e7) & 0xff] ^
                            substitutionTable2[(e8 >> 8) & 0xff] ^
                            substitutionTable3[(e5 >> 16) & 0xff] ^
                            substitutionTable4[(e6 >>> 24)] ^
                            keySchedule[i2++];
                    e4 = substitutionTable1[(e8) & 0xff] ^
                            substitutionTable2[(e5 >> 8) & 0xff] ^
                            substitutionTable3[(e6 >> 16) & 0xff] ^
                            substitutionTable4[(e7 >>> 24)] ^
                            keySchedule[i2++];
                }
                // Ninth full round, using words 36..39.
                e5 = substitutionTable1[(e1) & 0xff] ^
                        substitutionTable2[(e2 >> 8) & 0xff] ^
                        substitutionTable3[(e3 >> 16) & 0xff] ^
                        substitutionTable4[(e4 >>> 24)] ^
                        keySchedule[i2++];
                e6 = substitutionTable1[(e2) & 0xff] ^
                        substitutionTable2[(e3 >> 8) & 0xff] ^
                        substitutionTable3[(e4 >> 16) & 0xff] ^
                        substitutionTable4[(e1 >>> 24)] ^
                        keySchedule[i2++];
                e7 = substitutionTable1[(e3) & 0xff] ^
                        substitutionTable2[(e4 >> 8) & 0xff] ^
                        substitutionTable3[(e1 >> 16) & 0xff] ^
                        substitutionTable4[(e2 >>> 24)] ^
                        keySchedule[i2++];
                e8 = substitutionTable1[(e4) & 0xff] ^
                        substitutionTable2[(e1 >> 8) & 0xff] ^
                        substitutionTable3[(e2 >> 16) & 0xff] ^
                        substitutionTable4[(e3 >>> 24)] ^
                        keySchedule[i2++];
                // Final round with the plain S-box and words 40..43. The results become both the
                // keystream for this block and the input to the next encryption.
                c1 = (substitutionTable[(e5) & 0xff] & 0xff) ^
                        ((substitutionTable[(e6 >> 8) & 0xff] & 0xff) << 8) ^
                        ((substitutionTable[(e7 >> 16) & 0xff] & 0xff) << 16) ^
                        (substitutionTable[(e8 >>> 24)] << 24) ^
                        keySchedule[i2++];
                c2 = (substitutionTable[(e6) & 0xff] & 0xff) ^
                        ((substitutionTable[(e7 >> 8) & 0xff] & 0xff) << 8) ^
                        ((substitutionTable[(e8 >> 16) & 0xff] & 0xff) << 16) ^
                        (substitutionTable[(e5 >>> 24)] << 24) ^
                        keySchedule[i2++];
                c3 = (substitutionTable[(e7) & 0xff] & 0xff) ^
                        ((substitutionTable[(e8 >> 8) & 0xff] & 0xff) << 8) ^
                        ((substitutionTable[(e5 >> 16) & 0xff] & 0xff) << 16) ^
                        (substitutionTable[(e6 >>> 24)] << 24) ^
                        keySchedule[i2++];
                c4 = (substitutionTable[(e8) & 0xff] & 0xff) ^
                        ((substitutionTable[(e5 >> 8) & 0xff] & 0xff) << 8) ^
                        ((substitutionTable[(e6 >> 16) & 0xff] & 0xff) << 16) ^
                        (substitutionTable[(e7 >>> 24)] << 24) ^
                        keySchedule[i2++];
            }
            // Even positions XOR the high 16 bits of a state word, odd positions the low 16; ^=
            // keeps only the low 16 bits of the int.
            switch (i % blockSize) {
                case 0:
                    data[i] ^= c1 >> 16;
                    break;
                case 1:
                    data[i] ^= c1;
                    break;
                case 2:
                    data[i] ^= c2 >> 16;
                    break;
                case 3:
                    data[i] ^= c2;
                    break;
                case 4:
                    data[i] ^= c3 >> 16;
                    break;
                case 5:
                    data[i] ^= c3;
                    break;
                case 6:
                    data[i] ^= c4 >> 16;
                    break;
                case 7:
                    data[i] ^= c4;
                    break;
                default:
                    break;
            }
        }
        // Each char has been changed only by XOR, so the result has the same length as s.
        return new String(data);
    }


}
