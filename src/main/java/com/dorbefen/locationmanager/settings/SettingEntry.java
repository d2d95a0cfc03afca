/*
 * Holds one typed setting: a key, a type code, a label, secure and cached flags, an initial value,
 * a current value and an extra object. The current value starts equal to the initial value and
 * changes only through setValue or direct field writes. Two independent string transforms,
 * decryptA and decryptB, sit beside it, and each builds AES-128 tables and round keys on its first
 * call into its own static Object[] state. Each transform XORs a string's chars with an AES
 * output-feedback keystream whose first block mixes four fixed words with the hash of a stack
 * frame's class and method name. Because XOR undoes itself, applying a transform twice with the
 * same frame hash returns the original string.
 */
package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

class SettingEntry {
    /**
     * The type codes run consecutively from 0 to 6; nothing in this class checks the stored code
     * against the runtime class of value.
     */
    public static final int TYPE_STRING     = 0;      // 0
    public static final int TYPE_BOOLEAN    = TYPE_STRING + 1;   // 1
    public static final int TYPE_INTEGER    = TYPE_BOOLEAN + 1;  // 2
    public static final int TYPE_LONG       = TYPE_INTEGER + 1;  // 3
    public static final int TYPE_FLOAT      = TYPE_LONG + 1;     // 4
    public static final int TYPE_DOUBLE     = TYPE_FLOAT + 1;    // 5
    public static final int TYPE_OBJECT     = TYPE_DOUBLE + 1;   // 6

    public String key;
    public int type;
    public String label = null;
    /**
     * secure and cached are boxed Booleans defaulting to false, and the long constructor replaces
     * them only with non-null arguments, so neither constructor leaves them null.
     */
    public Boolean secure = false;
    public Boolean cached = false;
    /**
     * value starts as the same reference as initialValue, and the two differ only after setValue
     * assigns something else.
     */
    public Object initialValue;
    public Object value;
    public Object extra;

    public SettingEntry(String key, int type, Object initialValue) {
        init(key, type, initialValue);
    }

    /**
     * A null for secure, cached or extra keeps that field's default (false, false, null), but
     * label is copied as given, so a null label stays null.
     */
    public SettingEntry(String key, int type, Object initialValue, @Nullable Object extra, @Nullable String label, @Nullable Boolean secure, @Nullable Boolean cached) {
        init(key, type, initialValue);
        this.label = label;
        if (secure != null) {
            this.secure = secure;
        }
        if (cached != null) {
            this.cached = cached;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }

    /**
     * Shared by both constructors; copying initialValue into value lets a new entry read back its
     * initial value through getValue.
     */
    private void init(String key, int type, Object initialValue) {
        this.key = key;
        this.type = type;
        this.initialValue = initialValue;
        this.value = this.initialValue;
    }
    public void setValue(Object value) {
        this.value = value;
    }
    public Object getValue() {
        return value;
    }

    /**
     * Java masks int shift counts to five bits, so value << -distance shifts left by 32 -
     * distance. For distance 8 that is a left shift of 24, making the call a one-byte right
     * rotation.
     */
    private static final int rotateRight(int value, int distance) {return (value >>> distance) | (value << -distance);};
    /**
     * Runs each of the four bytes of word through sBox and puts them back in place. The top byte
     * needs no & 0xff because shifting it left by 24 drops its sign-extension bits.
     */
    private static final int substituteWordA(byte[] sBox, int word) {return (sBox[word & 0xff] & 0xff) |((sBox[(word >> 8) & 0xff] & 0xff) << 8) |((sBox[(word >> 16) & 0xff] & 0xff) << 16) |(sBox[(word >> 24) & 0xff] << 24);};

    /**
     * Filled on first use by initCipherA: slot 0 holds the S-box, slots 1 to 4 the four rotated
     * lookup tables, slot 5 the 44 round-key words, slot 6 four seed words, and slot 7 the stack
     * depth that decryptA reads.
     */
    private static Object[] cipherStateA;
    private static final void initCipherA() {
        int i = 0;
        int j = 0;

        int[] powersOfThree = new int[256]; int num = 1;
        // Each step multiplies num by 3 in GF(2^8) modulo 283 (0x11b), where num ^ (num << 1) is
        // the multiply and the 283 term clears bit 8 when bit 7 was set. Example: 0x80 becomes
        // 0x80 ^ 0x100 ^ 0x11b = 0x9b.
        for (i = 0; i < 256; i++) {powersOfThree[i] = num;num^=(num << 1)^((num >>> 7) * 283);}
        byte[] sBox = new byte[256];
        sBox[0] = 0x63;
        // Since 3 generates all 255 nonzero field elements, powersOfThree[255 - i] is the inverse
        // of powersOfThree[i]. Doubling it into 16 bits lets the shifts by 4 to 7 act as byte
        // rotations, and the byte cast keeps the low eight bits. Zero has no inverse, so sBox[0]
        // is set beforehand.
        for (i = 0; i < 255; i++) {int j2 = powersOfThree[255 - i]; j2 |= (j2 << 8); sBox[powersOfThree[i]] = (byte) ((j2 ^ (j2 >> 4) ^ (j2 >> 5) ^ (j2 >> 6) ^ (j2 >> 7)) ^ 0x63);}

        int[] te0 = new int[256]; int[] te1 = new int[256]; int[] te2 = new int[256]; int[] te3 = new int[256];
        // For each S-box output j, i2 is 2·j in the field and j ^ i2 is 3·j. word packs 3j, j, j,
        // 2j from the top byte down, and te1 to te3 are that word rotated left by 8, 16 and 24
        // bits, so one lookup per byte does both substitution and column mixing.
        for (i = 0; i < 256; i++) {j = sBox[i] & 0xff; int i2 = j << 1; i2 ^= (j >>> 7) * 283;
                                   int word = (j ^ i2) << 24 | (j << 16) | (j << 8) | (i2); word &= 0xFFFFFFFF;
                                   te0[i] = word; te1[i] = word << 8 | word >>> 32 - 8; te2[i] = word << 16 | word >>> 32 - 16;te3[i] = word << 24 | word >>> 32 - 24;}

        int rcon[] = new int[30]; int exp = 0x01;
        // rcon[n] is 2 to the power n in the same field; the key expansion below reads it at index
        // i / 4 - 1.
        for (i = 0; i < 30; i++) {rcon[i] = exp;exp = exp << 1 ^ (exp >>> 7) * 283;}

        byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // keyLength counts 32-bit key words, so four words give l = 10 rounds and m = 44 round-key
        // words: four per round plus four for the initial key addition.
        i = 4; int keyLength = i; int l = keyLength + 6; int m = 4 * (l + 1);
        int w[] = new int[m];
        int index = 0;
        // (i >> 2) * 4 + i % 4 equals i for any non-negative i, so this stores word i. Key bytes
        // are packed little-endian, with the first byte in the low eight bits.
        for (i = 0; i < keyLength; i++) {w[(i >> 2) * 4 + (i) % 4] = (key[index] & 0xff) |
            (key[index + 1] & 0xff) << 8 |
            (key[index + 2] & 0xff) << 16 |
            key[index + 3] << 24;index+=4;}

        // Each word whose index is a multiple of four takes the previous word rotated one byte,
        // substituted and XORed with rcon[i / 4 - 1]. Other words take the previous word as is.
        // Either result is then XORed with the word four places back, for example w[4] = w[0] ^
        // (substituted rotated w[3] ^ rcon[0]).
        for (i = keyLength; i < m; i++) {int temp = w[(i - 1 >> 2) * 4 + (i - 1) % 4];
        if (i % keyLength == 0) {temp = substituteWordA(sBox, rotateRight(temp, 8)) ^ rcon[((i / keyLength) | 0) - 1];}
        else if (keyLength > 6 && i % keyLength == 4) {{temp = substituteWordA(sBox, temp);}}
        w[(i >> 2) * 4 + (i) % 4] = w[(i - keyLength >> 2) * 4 + (i - keyLength) % 4] ^ temp;}

        // Slot 6 is never modified afterwards, so every decryptA call starts its feedback from the
        // same four words XORed with that call's frame hash.
        cipherStateA = new Object[] {sBox, te0, te1, te2, te3, w, new int[] {1650880544, 626007139, -305924490, 1687538380}, null};
        // This must run after cipherStateA is assigned, because it writes slot 7. If no frame
        // matches the target hash, slot 7 keeps the depth set before the search.
        cipherStateA[7] = 3;
        // Runs only on this first build; later decryptA calls find cipherStateA set and reuse the
        // stored depth without searching again.
        verifyStackA();
    }

    // Stores the stack depth of the first frame whose class and method name hash to the target
    private static final void verifyStackA() {String line; final int target = -81972994;int len; StackTraceElement[] el;try {el = Thread.currentThread().getStackTrace();len = el.length;for (int i = 1; i < len; i++) {line = "";try {line = el[i].getClassName() + el[i].getMethodName();} catch (Exception e) {cipherStateA[7] = 4;}if (line.hashCode() == target) {cipherStateA[7] = i;return;}}} catch (Exception e) {cipherStateA[7] = 3;}}

    // XORs the string with an AES output-feedback keystream seeded by the hash of a stack frame's name
    static final String decryptA(String input) {int i; int j; int k; int aKey; int f0, f1, f2, f3;
        // Works on a char array copy of input and XORs each char in place. An empty input skips
        // the loop and returns an empty string, though the tables are still built and the stack
        // still read.
        int g0, g1, g2, g3; int temp; int b0, b1, b2, b3; char[] c; int r = 0;
        // Builds every table on the first call only.
        if (cipherStateA == null) {initCipherA();}
        // The hash of the class name joined to the method name of the frame at depth
        // cipherStateA[7] is the varying part of the first block, so the same input gives a
        // different keystream when that frame's names differ.
        final StackTraceElement[] el = Thread.currentThread().getStackTrace();final int a = (el[(int) cipherStateA[7]].getClassName() + el[(int) cipherStateA[7]].getMethodName()).hashCode();
        int[] keyTemp = (int[]) cipherStateA[6];
        // One hash is XORed into all four seed words to form the 128-bit block that the first
        // encryption takes as input.
        f0 = a ^ keyTemp[0]; f1 = a ^ keyTemp[1]; f2 = a ^ keyTemp[2]; f3 = a ^ keyTemp[3];
        int[] w = (int[]) cipherStateA[5]; int[] te0 = (int[]) cipherStateA[1]; int[] te1 = (int[]) cipherStateA[2];int[] te2 = (int[]) cipherStateA[3]; int[] te3 = (int[]) cipherStateA[4];
        byte[] sBox = (byte[]) cipherStateA[0];
        c = input.toCharArray();
        for (k = 0;k < c.length;k++) {
            // Each char uses 16 bits, so one 128-bit block covers eight chars. At k = 0, 8, 16 and
            // so on, the current block is encrypted again, so each block is the encryption of the
            // one before it.
            if (k % 8 == 0) {
                aKey = 0;
                // The initial round-key addition uses w[0] to w[3].
                f0 ^= w[aKey++];f1 ^= w[aKey++];f2 ^= w[aKey++];f3 ^= w[aKey++];
                // r only counts passes: four passes of two rounds each give rounds 1 to 8 and use
                // w[4] to w[35], with g holding the state between each pair of rounds.
                for (r = 4; r < 36; r+=8) {
                    g0 = te0[f0 & 0xff] ^ te1[(f1 >> 8) & 0xff] ^ te2[(f2 >> 16) & 0xff] ^ te3[f3 >>> 24] ^ w[aKey++];
                    g1 = te0[f1 & 0xff] ^ te1[(f2 >> 8) & 0xff] ^ te2[(f3 >> 16) & 0xff] ^ te3[f0 >>> 24] ^ w[aKey++];
                    g2 = te0[f2 & 0xff] ^ te1[(f3 >> 8) & 0xff] ^ te2[(f0 >> 16) & 0xff] ^ te3[f1 >>> 24] ^ w[aKey++];
                    g3 = te0[f3 & 0xff] ^ te1[(f0 >> 8) & 0xff] ^ te2[(f1 >> 16) & 0xff] ^ te3[f2 >>> 24] ^ w[aKey++];
                    f0 = te0[g0 & 0xff] ^ te1[(g1 >> 8) & 0xff] ^ te2[(g2 >> 16) & 0xff] ^ te3[g3 >>> 24] ^ w[aKey++];
                    f1 = te0[g1 & 0xff] ^ te1[(g2 >> 8) & 0xff] ^ te2[(g3 >> 16) & 0xff] ^ te3[g0 >>> 24] ^ w[aKey++];
                    f2 = te0[g2 & 0xff] ^ te1[(g3 >> 8) & 0xff] ^ te2[(g0 >> 16) & 0xff] ^ te3[g1 >>> 24] ^ w[aKey++];
                    f3 = te0[g3 & 0xff] ^ te1[(g0 >> 8) & 0xff] ^ te2[(g1 >> 16) & 0xff] ^ te3[g2 >>> 24] ^ w[aKey++];
                }

                // Round 9 uses w[36] to w[39] and leaves aKey at 40.
                b0 = te0[f0 & 0xff] ^ te1[(f1 >> 8) & 0xff] ^ te2[(f2 >> 16) & 0xff] ^ te3[f3 >>> 24] ^ w[aKey++];
                b1 = te0[f1 & 0xff] ^ te1[(f2 >> 8) & 0xff] ^ te2[(f3 >> 16) & 0xff] ^ te3[f0 >>> 24] ^ w[aKey++];
                b2 = te0[f2 & 0xff] ^ te1[(f3 >> 8) & 0xff] ^ te2[(f0 >> 16) & 0xff] ^ te3[f1 >>> 24] ^ w[aKey++];
                b3 = te0[f3 & 0xff] ^ te1[(f0 >> 8) & 0xff] ^ te2[(f1 >> 16) & 0xff] ^ te3[f2 >>> 24] ^ w[aKey++];
                temp = aKey;
                // The last round uses the plain S-box without the mixing tables, plus w[40] to
                // w[43]. Its output overwrites f0 to f3, which both feeds the switch below and
                // becomes the input for the next block.
                f0 = (sBox[b0 & 0xff] & 0xff) ^ (sBox[(b1 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(b2 >> 16) & 0xff] & 0xff) << 16 ^ sBox[b3 >>> 24] << 24 ^ w[temp++] ;
                f1 = (sBox[b1 & 0xff] & 0xff) ^ (sBox[(b2 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(b3 >> 16) & 0xff] & 0xff) << 16 ^ sBox[b0 >>> 24] << 24 ^ w[temp++] ;
                f2 = (sBox[b2 & 0xff] & 0xff) ^ (sBox[(b3 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(b0 >> 16) & 0xff] & 0xff) << 16 ^ sBox[b1 >>> 24] << 24 ^ w[temp++] ;
                f3 = (sBox[b3 & 0xff] & 0xff) ^ (sBox[(b0 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(b1 >> 16) & 0xff] & 0xff) << 16 ^ sBox[b2 >>> 24] << 24 ^ w[temp++] ;

            }
            // Even k takes the high 16 bits of a word and odd k the low 16 bits. The char cast
            // keeps only the low 16 bits, so f0 >> 16 yields bits 16 to 31 whatever the sign.
            // Example: k = 5 uses the low half of f2, and k = 6 the high half of f3.
            switch (k % 8) {
                case 0: c[k] = (char) (c[k] ^ (char) (f0 >> 16));break;
                case 1: c[k] = (char) (c[k] ^ (char) (f0));break;
                case 2: c[k] = (char) (c[k] ^ (char) (f1 >> 16));break;
                case 3: c[k] = (char) (c[k] ^ (char) (f1));break;
                case 4: c[k] = (char) (c[k] ^ (char) (f2 >> 16));break;
                case 5: c[k] = (char) (c[k] ^ (char) (f2));break;
                case 6: c[k] = (char) (c[k] ^ (char) (f3 >> 16));break;
                case 7: c[k] = (char) (c[k] ^ (char) (f3));break;
            }
        }

        return new String(c);
    }

    /**
     * Built and read only by initCipherB, verifyStackB and decryptB, so the two transforms never
     * share tables, seed words or depth.
     */
    private static Object[] cipherStateB;
    /**
     * Performs the same byte rotation and per-byte S-box substitution as the A helpers, but is
     * used only by initCipherB.
     */
    private static final int rotateRightB(int value, int distance) {return (value >>> distance) | (value << -distance);};
    private static final int substituteWordB(byte[] sBox, int word) {return (sBox[word & 0xff] & 0xff) |((sBox[(word >> 8) & 0xff] & 0xff) << 8) |((sBox[(word >> 16) & 0xff] & 0xff) << 16) |(sBox[(word >> 24) & 0xff] << 24);};

    /**
     * Builds the same kind of AES-128 tables and round keys as initCipherA under other local
     * names; its slot 6 words and the hash that verifyStackB searches for are its own.
     */
    private static final void initCipherB() {
        int x = 0;
        int d = 0;

        int[] divider =  new int[256]; int counter =  1;
        // divider receives successive powers of 3 in the field, computed as in initCipherA.
        for (x = 0; x < 256; x++) {divider[x] = counter;counter^=(counter << 1)^((counter >>> 7) * 283);}
        byte[] sBox =  new byte[256];
        sBox[0] =  0x63;
        for (x = 0; x < 255; x++) {int j2 = divider[255 - x]; j2 |= (j2 << 8); sBox[divider[x]] = (byte) ((j2 ^ (j2 >> 4) ^ (j2 >> 5) ^ (j2 >> 6) ^ (j2 >> 7)) ^ 0x63);}

        int[] te0 =new int[256]; int[] te1 =new int[256]; int[] te2 =new int[256]; int[] te3 =new int[256];
        for (x = 0; x < 256; x++) {d = sBox[x] & 0xff; int i2 = d << 1; i2 ^= (d >>> 7) * 283;
            int word = (d ^ i2) << 24 | (d << 16) | (d << 8) | (i2); word &= 0xFFFFFFFF;
            te0[x] = word; te1[x] = word << 8 | word >>> 32 - 8; te2[x] = word << 16 | word >>> 32 - 16;te3[x] = word << 24 | word >>> 32 - 24;}

        int factor[] = new int[30]; int modulus = 0x01;
        for (x = 0; x < 30; x++) {factor[x] = modulus;modulus = modulus << 1 ^ (modulus >>> 7) * 283;}

        byte[] numberList = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // loop is four key words, e is 10 rounds and f is 44 round-key words.
        x = 4; int loop = x; int e = loop + 6; int f = 4 * (e + 1);
        int g[] = new int[f];
        int temp = 0;
        for (x = 0; x < loop; x++) {g[(x >> 2) * 4 + (x) % 4] = (numberList[temp] & 0xff) |
            (numberList[temp + 1] & 0xff) << 8 |
            (numberList[temp + 2] & 0xff) << 16 |
            numberList[temp + 3] << 24;temp+=4;}

        // Follows the same expansion rule as initCipherA: each index that is a multiple of four
        // gets rotation, substitution and factor[x / 4 - 1].
        for (x = loop; x < f; x++) {int temp2 = g[(x - 1 >> 2) * 4 + (x - 1) % 4];
            if (x % loop == 0) {temp2 = substituteWordB(sBox, rotateRightB(temp2, 8)) ^ factor[((x / loop) | 0) - 1];}
            else if (loop > 6 && x % loop == 4) {{temp2 = substituteWordB(sBox, temp2);}}
            g[(x >> 2) * 4 + (x) % 4] = g[(x - loop >> 2) * 4 + (x - loop) % 4] ^ temp2;}

        cipherStateB =new Object[] {sBox, te0, te1, te2, te3, g, new int[] {679092650, -1023158730, 1371657985, -829501215}, null};
        // This default depth stays in place if verifyStackB finds no matching frame.
        cipherStateB[7] = 3;
        verifyStackB();
    }

    // Stores the stack depth of the first frame whose class and method name hash to the target
    private static final void verifyStackB() {String line; final int target = -1886790834;int len; StackTraceElement[] el;try {el = Thread.currentThread().getStackTrace();len = el.length;for (int i = 1; i < len; i++) {line = "";try {line = el[i].getClassName() + el[i].getMethodName();} catch (Exception e) {cipherStateB[7] = 4;}if (line.hashCode() == target) {cipherStateB[7] = i;return;}}} catch (Exception e) {cipherStateB[7] = 3;}}

    // XORs the string with an AES output-feedback keystream seeded by the hash of a stack frame's name
    static final String decryptB(String input) {int i; int j; int k; int aKey; int f0, f1, f2, f3;
        int g0, g1, g2, g3; int temp; int b0, b1, b2, b3; char[] c; int r = 0;
        // Builds cipherStateB on the first call only.
        if (cipherStateB == null) {initCipherB();}
        // The frame at depth cipherStateB[7] supplies the hash mixed into this transform's seed
        // words.
        final StackTraceElement[] el = Thread.currentThread().getStackTrace();final int a = (el[(int) cipherStateB[7]].getClassName() + el[(int) cipherStateB[7]].getMethodName()).hashCode();
        int[] keyTemp = (int[]) cipherStateB[6];
        f0 = a ^ keyTemp[0]; f1 = a ^ keyTemp[1]; f2 = a ^ keyTemp[2]; f3 = a ^ keyTemp[3];
        int[] w = (int[]) cipherStateB[5]; int[] te0 = (int[]) cipherStateB[1]; int[] te1 = (int[]) cipherStateB[2];int[] te2 = (int[]) cipherStateB[3]; int[] te3 = (int[]) cipherStateB[4];
        byte[] sBox = (byte[]) cipherStateB[0];
        c = input.toCharArray();
        // Runs the same per-block loop as decryptA: every eight chars, one ten-round encryption of
        // the feedback block using round keys w[0] to w[43].
        for (k = 0;k < c.length;k++) {
            if (k % 8 == 0) {
                aKey = 0;
                f0 ^= w[aKey++];f1 ^= w[aKey++];f2 ^= w[aKey++];f3 ^= w[aKey++];
                for (r = 4; r < 36; r+=8) {
                    g0 = te0[f0 & 0xff] ^ te1[(f1 >> 8) & 0xff] ^ te2[(f2 >> 16) & 0xff] ^ te3[f3 >>> 24] ^ w[aKey++];
                    g1 = te0[f1 & 0xff] ^ te1[(f2 >> 8) & 0xff] ^ te2[(f3 >> 16) & 0xff] ^ te3[f0 >>> 24] ^ w[aKey++];
                    g2 = te0[f2 & 0xff] ^ te1[(f3 >> 8) & 0xff] ^ te2[(f0 >> 16) & 0xff] ^ te3[f1 >>> 24] ^ w[aKey++];
                    g3 = te0[f3 & 0xff] ^ te1[(f0 >> 8) & 0xff] ^ te2[(f1 >> 16) & 0xff] ^ te3[f2 >>> 24] ^ w[aKey++];
                    f0 = te0[g0 & 0xff] ^ te1[(g1 >> 8) & 0xff] ^ te2[(g2 >> 16) & 0xff] ^ te3[g3 >>> 24] ^ w[aKey++];
                    f1 = te0[g1 & 0xff] ^ te1[(g2 >> 8) & 0xff] ^ te2[(g3 >> 16) & 0xff] ^ te3[g0 >>> 24] ^ w[aKey++];
                    f2 = te0[g2 & 0xff] ^ te1[(g3 >> 8) & 0xff] ^ te2[(g0 >> 16) & 0xff] ^ te3[g1 >>> 24] ^ w[aKey++];
                    f3 = te0[g3 & 0xff] ^ te1[(g0 >> 8) & 0xff] ^ te2[(g1 >> 16) & 0xff] ^ te3[g2 >>> 24] ^ w[aKey++];
                }

                b0 = te0[f0 & 0xff] ^ te1[(f1 >> 8) & 0xff] ^ te2[(f2 >> 16) & 0xff] ^ te3[f3 >>> 24] ^ w[aKey++];
                b1 = te0[f1 & 0xff] ^ te1[(f2 >> 8) & 0xff] ^ te2[(f3 >> 16) & 0xff] ^ te3[f0 >>> 24] ^ w[aKey++];
                b2 = te0[f2 & 0xff] ^ te1[(f3 >> 8) & 0xff] ^ te2[(f0 >> 16) & 0xff] ^ te3[f1 >>> 24] ^ w[aKey++];
                b3 = te0[f3 & 0xff] ^ te1[(f0 >> 8) & 0xff] ^ te2[(f1 >> 16) & 0xff] ^ te3[f2 >>> 24] ^ w[aKey++];
                temp = aKey;
                f0 = (sBox[b0 & 0xff] & 0xff) ^ (sBox[(b1 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(b2 >> 16) & 0xff] & 0xff) << 16 ^ sBox[b3 >>> 24] << 24 ^ w[temp++] ;
                f1 = (sBox[b1 & 0xff] & 0xff) ^ (sBox[(b2 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(b3 >> 16) & 0xff] & 0xff) << 16 ^ sBox[b0 >>> 24] << 24 ^ w[temp++] ;
                f2 = (sBox[b2 & 0xff] & 0xff) ^ (sBox[(b3 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(b0 >> 16) & 0xff] & 0xff) << 16 ^ sBox[b1 >>> 24] << 24 ^ w[temp++] ;
                f3 = (sBox[b3 & 0xff] & 0xff) ^ (sBox[(b0 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(b1 >> 16) & 0xff] & 0xff) << 16 ^ sBox[b2 >>> 24] << 24 ^ w[temp++] ;

            }
            // Maps each char to the same half-word positions as in decryptA.
            switch (k % 8) {
                case 0: c[k] = (char) (c[k] ^ (char) (f0 >> 16));break;
                case 1: c[k] = (char) (c[k] ^ (char) (f0));break;
                case 2: c[k] = (char) (c[k] ^ (char) (f1 >> 16));break;
                case 3: c[k] = (char) (c[k] ^ (char) (f1));break;
                case 4: c[k] = (char) (c[k] ^ (char) (f2 >> 16));break;
                case 5: c[k] = (char) (c[k] ^ (char) (f2));break;
                case 6: c[k] = (char) (c[k] ^ (char) (f3 >> 16));break;
                case 7: c[k] = (char) (c[k] ^ (char) (f3));break;
            }
        }

        return new String(c);
    }

}
