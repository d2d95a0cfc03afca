package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

/**
 * Holds a named, typed value and decodes strings with AES tables keyed by the calling stack frame.
 */
class StackKeyedDecryptor {
    private static Object[] primaryTables;
    private static Object[] secondaryTables;

    /**
     * Type codes for the type field, from 0 to 6.
     */
    public static final int TYPE_NONE      = 0;
    public static final int TYPE_LOCATION  = 1;
    public static final int TYPE_MOTION    = 2;
    public static final int TYPE_ACTIVITY  = 3;
    public static final int TYPE_GEOFENCE  = 4;
    public static final int TYPE_HEARTBEAT = 5;
    public static final int TYPE_WATCHDOG  = 6;


    public String name;
    public int type;
    public String label = null;
    public Boolean enabled = false;
    public Boolean persistent = false;

    public Object value;
    public Object data;
    public Object tag;

    public StackKeyedDecryptor(String name, int type, Object value) {
        initFields(name, type, value);
    }

    public StackKeyedDecryptor(String name, int type, Object value, @Nullable Object data, @Nullable String label, @Nullable Boolean enabled, @Nullable Boolean persistent) {
        initFields(name, type, value);
        this.label = label;
        // A null argument keeps the field default of false; data likewise stays null. The label is
        // assigned even when null.
        if (enabled != null) { this.enabled = enabled; }
        if (persistent != null) { this.persistent = persistent; }
        if (data != null) { this.data = data; }
    }

    private void initFields(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
        // The tag starts as the value until setTag replaces it.
        this.tag = this.value;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    private static final int rotateRight(int val, int shift) {
        // A negative shift is taken mod 32, so val << -8 is val << 24; the result rotates right by
        // 8.
        return (val << -shift) | (val >>> shift);
    }

    // Substitutes each byte of the word with its sbox value
    private static final int substituteWord(byte sbox[], int value) {
        int fallback = sbox[14] << 16;
        try {
            // With a 256-entry sbox, every index here is masked into range; the top byte's sign
            // bits are shifted out.
            return ((sbox[(value >> 24) & 0xff] << 24) | (sbox[(value >> 16) & 0xff] & 0xff) << 16) | (sbox[(value >> 8) & 0xff] & 0xff) << 8 | (sbox[(value) & 0xff] & 0xff);
        } catch (Exception e1) {
            try {
                return sbox[value & 0x7f] >> 8;
            } catch (Exception e) {
                return fallback;
            }
        }
    }

    private static final void initPrimaryTables() {
        int rounds = 10;  // AES 128 = 10 rounds
        int[] sunbox = new int[256];
        int[] limersqr = new int[30];
        int val = 1;
        /* powers of 3 in GF(2^8) */
        for (int i = 0; i < 256; i++) {
            sunbox[i] = val;
            // Multiplies val by 3 in GF(2^8): val ^ 2*val, reduced by 0x11b when bit 7 is set. For
            // example, 1, 3, 5, 15, 17, ...
            val ^= (val << 1) ^ ((val >>> 7) * 0x11b);
        }

        /* basic substitution box */
        final byte[] sbox = new byte[256];
        // Zero has no multiplicative inverse, so its entry is set directly and the loop below
        // covers only the 255 nonzero values.
        sbox[0] = 0x63;


        int mod256 = 0xff;
        int inverse;

        for (int i = 0; i < 255; i++) {
            // The inverse of 3^i is 3^(255-i).
            inverse = sunbox[mod256 - i];
            // Doubling the byte into 16 bits lets the right shifts below act as 8-bit rotations
            // once the result is cast to byte.
            int transbox = inverse | inverse << 8;
            sbox[sunbox[i]] = (byte) (0x63 ^ (transbox ^ (transbox >> 4) ^ (transbox >> 5) ^ (transbox >> 6) ^ (transbox >> 7)));
        }
        int transbox = 0;
        int fourcry = 0;
        int sunval = 0;
        int[] Ttable4 = new int[256];
        int[] Ttable3 = new int[256];
        int[] Ttable2 = new int[256];
        int[] Ttable1 = new int[256];
        for (int i = 0; i < 256; i++) {
            transbox = sbox[i] & 0xff;
            fourcry = (transbox << 1) ^ ((transbox >>> 7) * 0x11b);
            // Packs the mix column (2s, s, s, 3s) for byte value s; the other three tables are
            // byte rotations of it.
            sunval = ((transbox ^ fourcry) << 24) ^ (transbox << 16) ^ (transbox << 8) ^ fourcry;
            sunval &= 0xffffffff;
            Ttable4[i] = sunval;
            // Shift counts use only their low 5 bits, so >>> -8 is >>> 24 and this rotates left by
            // 8.
            Ttable3[i] = (sunval << 8) | (sunval >>> -8);
            Ttable2[i] = (sunval << 16) | (sunval >>> -16);
            Ttable1[i] = (sunval << 24) | (sunval >>> -24);
        }
        /* round constants */
        transbox = 1;
        // AES-128 key expansion reads only the first 10 of these constants (i / 4 - 1 runs from 0
        // to 9).
        for (int i = 0; i < 30; i++) {
            limersqr[i] = transbox;
            transbox = (transbox << 1) ^ ((transbox >>> 7) * 0x11b);
        }
        /* 16-byte AES-128 key (placeholder) */
        final byte[] key =
                {
                (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00
                };

        /* AES-128 key expansion */
        int keySize = 4;
        int[] W = new int[4 * (rounds + 1)];
        int ftCnt = 0;
        int keyPtr = 0;
        while (ftCnt < keySize) {
            // Words are loaded little-endian; the last byte needs no mask since shifting by 24
            // drops its sign extension.
            W[ftCnt++] = (key[keyPtr] & 0xff) | ((key[keyPtr + 1] & 0xff) << 8) | ((key[keyPtr + 2] & 0xff) << 16) | (key[keyPtr + 3] << 24);
            keyPtr += 4;
        }
        for (int i = keySize; i < (4 * (rounds + 1)); i++) {
            // For non-negative i this index is just i - 1; the write below uses i and reads i - 4
            // in the same form.
            transbox = W[((i - 1) >> 2) * 4 + ((i - 1) % 4)];
            if ((i % keySize) == 0) {
                // Rotating right by 8 on a little-endian word moves bytes the same way as the
                // standard left rotation on a big-endian word.
                transbox = substituteWord(sbox, rotateRight(transbox, 8)) ^ limersqr[i / keySize - 1];
            } else if (keySize > 6 && ((i % keySize) == 4)) {
                transbox = substituteWord(sbox, transbox);
            }
            W[(i >> 2) * 4 + (i % 4)] = W[((i - keySize) >> 2) * 4 + ((i - keySize) % 4)] ^ transbox;
        }
        final int[] T = new int[]{1161916189, -1842015145, -1223858671, -680228862};

        // Slot 7 is left for the frame index, filled by captureStackState after this array is
        // published in the static field.
        primaryTables = new Object[7+1];

        primaryTables[0] = sbox;
        primaryTables[1] = Ttable4;
        primaryTables[2] = Ttable3;
        primaryTables[3] = Ttable2;
        primaryTables[4] = Ttable1;
        primaryTables[5] = W;
        primaryTables[6] = T;
        primaryTables[7] = 3;
        captureStackState();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void captureStackState() {
        // Slot 7 is written here only when a frame matches or a stack read fails; if no frame hashes
        // to the expected value it keeps the depth set before the search.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Index 0 is skipped. Indexes are counted from this method's stack, which also holds
            // initPrimaryTables and decryptPrimary above the caller.
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // The loop keeps going after this, so a later matching frame still replaces
                    // the value 4.
                    primaryTables[7] = 4;
                }
                if (builder.toString().hashCode() == 1209096634) {
                    primaryTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            primaryTables[7] = 3;
        }
    }

    // Decrypt with the primary tables
    static final String decryptPrimary(String msg) {
        // Tables and the frame index are built once, from the stack of the first caller; later
        // callers reuse that index unchanged. There is no locking, so concurrent first calls may
        // each build tables.
        if (primaryTables == null) { initPrimaryTables(); }

        // The stored index is read against this method's own stack, which is two frames shorter
        // than the one searched during init, so it names a frame two levels further out than the
        // one that matched.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[((int)primaryTables[7])];
        // The key stream is seeded from the class and method name of that frame, so the same input
        // decodes differently when reached through a different call path or stack depth.
        int dataValue = (ste.getClassName() + ste.getMethodName()).hashCode();
        final int[] td = (int[])primaryTables[6];
        int d1 = dataValue ^ td[0];
        int d2 = dataValue ^ td[1];
        int d3 = dataValue ^ td[2];
        int d4 = dataValue ^ td[3];

        /* get the conversion subtitution array */
        final int[] subArray = (int[])primaryTables[1];
        final int[] subArray2 = (int[])primaryTables[2];
        final int[] subArray3 = (int[])primaryTables[3];
        final int[] subArray4 = (int[])primaryTables[4];
        final byte[] lastSub = (byte[])primaryTables[0];

        char[] arr = msg.toCharArray();

        final int[] keyArray = (int[])primaryTables[5];
        int mask = 0;

        try {
            for (int i = 0, len = arr.length; i < len; i++) {
                int val = i % 8;
                // Output feedback: each block encrypts the previous d1..d4, starting from the
                // frame hash XOR the four T constants.
                if (val == 0) {
                    // next key stream block: AES-128 encryption of the previous block
                    int t1 = d1 ^ keyArray[0];
                    int t2 = d2 ^ keyArray[1];
                    int t3 = d3 ^ keyArray[2];
                    int t4 = d4 ^ keyArray[3];
                    int tt1, tt2, tt3, tt4;
                    int keyIdx;
                    // Two rounds per pass at keyIdx 4, 12, 20, 28 make 8 rounds; the lines below
                    // do round 9 at keyIdx 36, then round 10 at 40 with the plain sbox and no
                    // mixing, using all 44 words of W.
                    for (keyIdx = 4; keyIdx < 36; keyIdx += 8) {
                        tt1 = subArray[(t1) & 0xff] ^ subArray2[(t2 >> 8) & 0xff] ^ subArray3[(t3 >> 16) & 0xff] ^ subArray4[(t4 >>> 24)] ^ keyArray[keyIdx];
                        tt2 = subArray[(t2) & 0xff] ^ subArray2[(t3 >> 8) & 0xff] ^ subArray3[(t4 >> 16) & 0xff] ^ subArray4[(t1 >>> 24)] ^ keyArray[keyIdx + 1];
                        tt3 = subArray[(t3) & 0xff] ^ subArray2[(t4 >> 8) & 0xff] ^ subArray3[(t1 >> 16) & 0xff] ^ subArray4[(t2 >>> 24)] ^ keyArray[keyIdx + 2];
                        tt4 = subArray[(t4) & 0xff] ^ subArray2[(t1 >> 8) & 0xff] ^ subArray3[(t2 >> 16) & 0xff] ^ subArray4[(t3 >>> 24)] ^ keyArray[keyIdx + 3];
                        t1 = subArray[(tt1) & 0xff] ^ subArray2[(tt2 >> 8) & 0xff] ^ subArray3[(tt3 >> 16) & 0xff] ^ subArray4[(tt4 >>> 24)] ^ keyArray[keyIdx + 4];
                        t2 = subArray[(tt2) & 0xff] ^ subArray2[(tt3 >> 8) & 0xff] ^ subArray3[(tt4 >> 16) & 0xff] ^ subArray4[(tt1 >>> 24)] ^ keyArray[keyIdx + 5];
                        t3 = subArray[(tt3) & 0xff] ^ subArray2[(tt4 >> 8) & 0xff] ^ subArray3[(tt1 >> 16) & 0xff] ^ subArray4[(tt2 >>> 24)] ^ keyArray[keyIdx + 6];
                        t4 = subArray[(tt4) & 0xff] ^ subArray2[(tt1 >> 8) & 0xff] ^ subArray3[(tt2 >> 16) & 0xff] ^ subArray4[(tt3 >>> 24)] ^ keyArray[keyIdx + 7];
                    }
                    tt1 = subArray[(t1) & 0xff] ^ subArray2[(t2 >> 8) & 0xff] ^ subArray3[(t3 >> 16) & 0xff] ^ subArray4[(t4 >>> 24)] ^ keyArray[keyIdx];
                    tt2 = subArray[(t2) & 0xff] ^ subArray2[(t3 >> 8) & 0xff] ^ subArray3[(t4 >> 16) & 0xff] ^ subArray4[(t1 >>> 24)] ^ keyArray[keyIdx + 1];
                    tt3 = subArray[(t3) & 0xff] ^ subArray2[(t4 >> 8) & 0xff] ^ subArray3[(t1 >> 16) & 0xff] ^ subArray4[(t2 >>> 24)] ^ keyArray[keyIdx + 2];
                    tt4 = subArray[(t4) & 0xff] ^ subArray2[(t1 >> 8) & 0xff] ^ subArray3[(t2 >> 16) & 0xff] ^ subArray4[(t3 >>> 24)] ^ keyArray[keyIdx + 3];
                    keyIdx += 4;
                    // The top byte is not masked because the shift by 24 pushes any sign bits out.
                    d1 = ((lastSub[(tt1) & 0xff] & 0xff) ^
                                    ((lastSub[(tt2 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((lastSub[(tt3 >> 16) & 0xff] & 0xff) << 16) ^
                                    (lastSub[(tt4 >>> 24)] << 24)) ^ keyArray[keyIdx];
                    d2 = ((lastSub[(tt2) & 0xff] & 0xff) ^
                                    ((lastSub[(tt3 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((lastSub[(tt4 >> 16) & 0xff] & 0xff) << 16) ^
                                    (lastSub[(tt1 >>> 24)] << 24)) ^ keyArray[keyIdx + 1];
                    d3 = ((lastSub[(tt3) & 0xff] & 0xff) ^
                                    ((lastSub[(tt4 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((lastSub[(tt1 >> 16) & 0xff] & 0xff) << 16) ^
                                    (lastSub[(tt2 >>> 24)] << 24)) ^ keyArray[keyIdx + 2];
                    d4 = ((lastSub[(tt4) & 0xff] & 0xff) ^
                                    ((lastSub[(tt1 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((lastSub[(tt2 >> 16) & 0xff] & 0xff) << 16) ^
                                    (lastSub[(tt3 >>> 24)] << 24)) ^ keyArray[keyIdx + 3];
                }
                // Each 32-bit word gives two 16-bit masks: the high half via the shift, the low
                // half via the char cast below. For example, i = 13 gives val 5, the low 16 bits
                // of d3, and every 8 chars use one new block.
                switch(val){
                    case(0):{mask = d1 >> 16;break;} case(1):{mask = d1 ;break;} case(2):{mask = d2 >> 16;break;} case(3):{mask = d2 ;break;}
                    case(4):{mask = d3 >> 16;break;} case(5):{mask = d3 ;break;} case(6):{mask = d4 >> 16;break;} case(7):{mask = d4 ;break;}
                }
                // XOR with the key stream, so the same call both encodes and decodes. An empty
                // string skips the loop and returns empty.
                arr[i] = (char) (mask ^ ((int) arr[i]));
            }
        } catch (Exception e) {
            // on failure the text decoded so far is returned
        }
        return new String(arr);
    }

    // Secondary table

    private static final int rotateRightAlt(int val, int shift) {
        return (val << -shift) | (val >>> shift);
    }

    // Substitutes each byte of the word with its sbox value
    private static final int substituteWordAlt(byte sbox[], int value) {
        int fallback = sbox[14] << 16;
        try {
            return ((sbox[(value >> 24) & 0xff] << 24) | (sbox[(value >> 16) & 0xff] & 0xff) << 16) | (sbox[(value >> 8) & 0xff] & 0xff) << 8 | (sbox[(value) & 0xff] & 0xff);
        } catch (Exception e1) {
            try {
                return sbox[value & 0x7f] >> 8;
            } catch (Exception e) {
                return fallback;
            }
        }
    }

    /**
     * Builds the same tables as initPrimaryTables but with its own T constants and cached
     * separately, so the two decoders do not share a frame index.
     */
    private static final void initSecondaryTables() {
        int rounds = 10;  // AES 128 = 10 rounds
        int[] sunbox = new int[256];
        int[] limersqr = new int[30];
        int val = 1;
        /* powers of 3 in GF(2^8) */
        for (int i = 0; i < 256; i++) {
            sunbox[i] = val;
            val ^= (val << 1) ^ ((val >>> 7) * 0x11b);
        }

        /* basic substitution box */
        final byte[] sbox = new byte[256];
        sbox[0] = 0x63;


        int mod256 = 0xff;
        int inverse;

        for (int i = 0; i < 255; i++) {
            inverse = sunbox[mod256 - i];
            int transbox = inverse | inverse << 8;
            sbox[sunbox[i]] = (byte) (0x63 ^ (transbox ^ (transbox >> 4) ^ (transbox >> 5) ^ (transbox >> 6) ^ (transbox >> 7)));
        }
        int transbox = 0;
        int fourcry = 0;
        int sunval = 0;
        int[] Ttable4 = new int[256];
        int[] Ttable3 = new int[256];
        int[] Ttable2 = new int[256];
        int[] Ttable1 = new int[256];
        for (int i = 0; i < 256; i++) {
            transbox = sbox[i] & 0xff;
            fourcry = (transbox << 1) ^ ((transbox >>> 7) * 0x11b);
            sunval = ((transbox ^ fourcry) << 24) ^ (transbox << 16) ^ (transbox << 8) ^ fourcry;
            sunval &= 0xffffffff;
            Ttable4[i] = sunval;
            Ttable3[i] = (sunval << 8) | (sunval >>> -8);
            Ttable2[i] = (sunval << 16) | (sunval >>> -16);
            Ttable1[i] = (sunval << 24) | (sunval >>> -24);
        }
        /* round constants */
        transbox = 1;
        for (int i = 0; i < 30; i++) {
            limersqr[i] = transbox;
            transbox = (transbox << 1) ^ ((transbox >>> 7) * 0x11b);
        }
        /* 16-byte AES-128 key (placeholder) */
        final byte[] key =
                {
                        (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                        (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00
                };

        /* AES-128 key expansion */
        int keySize = 4;
        int[] W = new int[4 * (rounds + 1)];
        int ftCnt = 0;
        int keyPtr = 0;
        while (ftCnt < keySize) {
            W[ftCnt++] = (key[keyPtr] & 0xff) | ((key[keyPtr + 1] & 0xff) << 8) | ((key[keyPtr + 2] & 0xff) << 16) | (key[keyPtr + 3] << 24);
            keyPtr += 4;
        }
        for (int i = keySize; i < (4 * (rounds + 1)); i++) {
            transbox = W[((i - 1) >> 2) * 4 + ((i - 1) % 4)];
            if ((i % keySize) == 0) {
                transbox = substituteWordAlt(sbox, rotateRightAlt(transbox, 8)) ^ limersqr[i / keySize - 1];
            } else if (keySize > 6 && ((i % keySize) == 4)) {
                transbox = substituteWordAlt(sbox, transbox);
            }
            W[(i >> 2) * 4 + (i % 4)] = W[((i - keySize) >> 2) * 4 + ((i - keySize) % 4)] ^ transbox;
        }
        final int[] T = new int[]{950601205, -593935377, 1674442170, -1001162909};

        secondaryTables = new Object[7+1];

        secondaryTables[0] = sbox;
        secondaryTables[1] = Ttable4;
        secondaryTables[2] = Ttable3;
        secondaryTables[3] = Ttable2;
        secondaryTables[4] = Ttable1;
        secondaryTables[5] = W;
        secondaryTables[6] = T;
        secondaryTables[7] = 3;
        checkStackSignature();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void checkStackSignature() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    secondaryTables[7] = 4;
                }
                // Matches against a different hash than the primary search, so the two decoders
                // may lock onto different frames.
                if (builder.toString().hashCode() == -56762535) {
                    secondaryTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            secondaryTables[7] = 3;
        }
    }

    // Decrypt with the secondary tables
    static final String decryptSecondary(String msg) {
        // Same once-only, unlocked setup as decryptPrimary; the stored index is likewise read
        // against a stack two frames shorter than the one searched.
        if (secondaryTables == null) { initSecondaryTables(); }

        StackTraceElement ste = Thread.currentThread().getStackTrace()[((int)secondaryTables[7])];
        int dataValue = (ste.getClassName() + ste.getMethodName()).hashCode();
        final int[] td = (int[])secondaryTables[6];
        int d1 = dataValue ^ td[0];
        int d2 = dataValue ^ td[1];
        int d3 = dataValue ^ td[2];
        int d4 = dataValue ^ td[3];

        /* get the conversion subtitution array */
        final int[] subArray = (int[])secondaryTables[1];
        final int[] subArray2 = (int[])secondaryTables[2];
        final int[] subArray3 = (int[])secondaryTables[3];
        final int[] subArray4 = (int[])secondaryTables[4];
        final byte[] lastSub = (byte[])secondaryTables[0];

        char[] arr = msg.toCharArray();

        final int[] keyArray = (int[])secondaryTables[5];
        int mask = 0;

        try {
            for (int i = 0, len = arr.length; i < len; i++) {
                int val = i % 8;
                if (val == 0) {
                    // next key stream block: AES-128 encryption of the previous block
                    int t1 = d1 ^ keyArray[0];
                    int t2 = d2 ^ keyArray[1];
                    int t3 = d3 ^ keyArray[2];
                    int t4 = d4 ^ keyArray[3];
                    int tt1, tt2, tt3, tt4;
                    int keyIdx;
                    for (keyIdx = 4; keyIdx < 36; keyIdx += 8) {
                        tt1 = subArray[(t1) & 0xff] ^ subArray2[(t2 >> 8) & 0xff] ^ subArray3[(t3 >> 16) & 0xff] ^ subArray4[(t4 >>> 24)] ^ keyArray[keyIdx];
                        tt2 = subArray[(t2) & 0xff] ^ subArray2[(t3 >> 8) & 0xff] ^ subArray3[(t4 >> 16) & 0xff] ^ subArray4[(t1 >>> 24)] ^ keyArray[keyIdx + 1];
                        tt3 = subArray[(t3) & 0xff] ^ subArray2[(t4 >> 8) & 0xff] ^ subArray3[(t1 >> 16) & 0xff] ^ subArray4[(t2 >>> 24)] ^ keyArray[keyIdx + 2];
                        tt4 = subArray[(t4) & 0xff] ^ subArray2[(t1 >> 8) & 0xff] ^ subArray3[(t2 >> 16) & 0xff] ^ subArray4[(t3 >>> 24)] ^ keyArray[keyIdx + 3];
                        t1 = subArray[(tt1) & 0xff] ^ subArray2[(tt2 >> 8) & 0xff] ^ subArray3[(tt3 >> 16) & 0xff] ^ subArray4[(tt4 >>> 24)] ^ keyArray[keyIdx + 4];
                        t2 = subArray[(tt2) & 0xff] ^ subArray2[(tt3 >> 8) & 0xff] ^ subArray3[(tt4 >> 16) & 0xff] ^ subArray4[(tt1 >>> 24)] ^ keyArray[keyIdx + 5];
                        t3 = subArray[(tt3) & 0xff] ^ subArray2[(tt4 >> 8) & 0xff] ^ subArray3[(tt1 >> 16) & 0xff] ^ subArray4[(tt2 >>> 24)] ^ keyArray[keyIdx + 6];
                        t4 = subArray[(tt4) & 0xff] ^ subArray2[(tt1 >> 8) & 0xff] ^ subArray3[(tt2 >> 16) & 0xff] ^ subArray4[(tt3 >>> 24)] ^ keyArray[keyIdx + 7];
                    }
                    tt1 = subArray[(t1) & 0xff] ^ subArray2[(t2 >> 8) & 0xff] ^ subArray3[(t3 >> 16) & 0xff] ^ subArray4[(t4 >>> 24)] ^ keyArray[keyIdx];
                    tt2 = subArray[(t2) & 0xff] ^ subArray2[(t3 >> 8) & 0xff] ^ subArray3[(t4 >> 16) & 0xff] ^ subArray4[(t1 >>> 24)] ^ keyArray[keyIdx + 1];
                    tt3 = subArray[(t3) & 0xff] ^ subArray2[(t4 >> 8) & 0xff] ^ subArray3[(t1 >> 16) & 0xff] ^ subArray4[(t2 >>> 24)] ^ keyArray[keyIdx + 2];
                    tt4 = subArray[(t4) & 0xff] ^ subArray2[(t1 >> 8) & 0xff] ^ subArray3[(t2 >> 16) & 0xff] ^ subArray4[(t3 >>> 24)] ^ keyArray[keyIdx + 3];
                    keyIdx += 4;
                    d1 = ((lastSub[(tt1) & 0xff] & 0xff) ^
                                    ((lastSub[(tt2 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((lastSub[(tt3 >> 16) & 0xff] & 0xff) << 16) ^
                                    (lastSub[(tt4 >>> 24)] << 24)) ^ keyArray[keyIdx];
                    d2 = ((lastSub[(tt2) & 0xff] & 0xff) ^
                                    ((lastSub[(tt3 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((lastSub[(tt4 >> 16) & 0xff] & 0xff) << 16) ^
                                    (lastSub[(tt1 >>> 24)] << 24)) ^ keyArray[keyIdx + 1];
                    d3 = ((lastSub[(tt3) & 0xff] & 0xff) ^
                                    ((lastSub[(tt4 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((lastSub[(tt1 >> 16) & 0xff] & 0xff) << 16) ^
                                    (lastSub[(tt2 >>> 24)] << 24)) ^ keyArray[keyIdx + 2];
                    d4 = ((lastSub[(tt4) & 0xff] & 0xff) ^
                                    ((lastSub[(tt1 >> 8) & 0xff] & 0xff) << 8) ^
                                    ((lastSub[(tt2 >> 16) & 0xff] & 0xff) << 16) ^
                                    (lastSub[(tt3 >>> 24)] << 24)) ^ keyArray[keyIdx + 3];
                }
                switch(val){
                    case(0):{mask = d1 >> 16;break;} case(1):{mask = d1 ;break;} case(2):{mask = d2 >> 16;break;} case(3):{mask = d2 ;break;}
                    case(4):{mask = d3 >> 16;break;} case(5):{mask = d3 ;break;} case(6):{mask = d4 >> 16;break;} case(7):{mask = d4 ;break;}
                }
                arr[i] = (char) (mask ^ ((int) arr[i]));
            }
        } catch (Exception e) {
            // on failure the text decoded so far is returned
        }
        return new String(arr);
    }
}
