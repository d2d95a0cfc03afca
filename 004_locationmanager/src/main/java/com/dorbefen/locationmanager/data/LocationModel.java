/*
 * Holds one stored location record (row id, uuid, timestamp and a parsed JSON payload) and
 * forwards unlock and destroy requests to the LocationDAO it was given. The constructor parses the
 * payload text into a JSONObject or JSONArray and, if that fails, logs a message produced by the
 * two static string routines. decipher and decipherFallback each build their own set of AES-style
 * lookup tables and a 44-word key schedule on first call. They then XOR the input characters with
 * a keystream derived from the class and method name of one stack frame. The two routines share no
 * state: each keeps its tables, including the frame index recorded at build time, in its own
 * static array.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
    /**
     * Boxed id taken straight from the constructor argument, so it can be null.
     */
    public Integer id = null;
    /**
     * Holds a JSONObject or JSONArray after a successful parse; it stays null when the payload
     * text does not start with '{' or '[' or fails to parse.
     */
    public Object json = null;
    private String uuid;
    private String timestamp;
    /**
     * Set to true by destroy() before the DAO is called, so it reads true even when that call
     * returns false.
     */
    public boolean destroyed = false;
    /**
     * Used by unlock and destroy without any check, so both need a non-null dao.
     */
    private LocationDAO dao = null;

    /**
     * The payload must be non-null and non-empty, because its first character is read at once and
     * only JSONException is caught, so any other exception reaches the caller.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestampStr, String json) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestampStr;
        try {
            // The first character alone picks the parser; leading whitespace, for example, falls
            // to the default branch.
            switch (json.charAt(0)) {
                case '{':
                    this.json = new JSONObject(json);
                    break;
                case '[':
                    this.json = new JSONArray(json);
                    break;
                default:
                    // Thrown here so the default case joins the same logging path as a parse
                    // failure, leaving json null.
                    throw new JSONException(decipher(decipherFallback("")));
            }
        } catch (JSONException e) {
            // Logs and swallows the error, so the object is still built with json null. The inner
            // decipherFallback call runs before decipher, and each builds its own tables on its
            // first use.
            TSLog.logger.error(TSLog.error(decipher(decipherFallback("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Boolean unlock() {
        return dao.unlock(this);
    }

    /**
     * Returns the DAO's result unchanged.
     */
    public Boolean destroy() {
        destroyed = true;
        return dao.destroy(this);
    }

    public Integer getId() {
        return id;
    }
    public Object getJson() {
        return json;
    }

    public String getUUID() { return uuid; }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Rotates n right by r bits. Java masks the shift count, so n << -r shifts left by 32 - r.
     * Example: rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int n, int r) {
        return n >>> r | n << -r;
    }

    /**
     * Passes each of the four bytes of word through the sbox and puts the results back in the same
     * byte positions. The top lookup is not masked, but shifting it by 24 drops the sign-extended
     * bits. The catch branches run only if an index falls outside sbox.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[word & 0xff] & 0xff) |
                    (sbox[(word >> 8) & 0xff] & 0xff) << 8 |
                    (sbox[(word >> 16) & 0xff] & 0xff) << 16 |
                    ((sbox[(word >> 24) & 0xff]) << 24);
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }
    /**
     * Slot 0 holds the sbox, slots 1 to 4 the four round tables, 5 the key schedule, 6 the four
     * seed words and 7 the stack frame index as an Integer. The array is null until decipher first
     * runs.
     */
    private static Object[] cipherTables;
    private static final void buildCipherTables() {

        int n = 256;
        int i = 0;
        int[] p = new int[n];
        byte[] sbox = new byte[n];
        int[] t0 = new int[n];
        int[] t1 = new int[n];
        int[] t2 = new int[n];
        int[] t3 = new int[n];
        int[] rcon = new int[30];

        // Powers of 3 in GF(2^8)
        int x = 1;
        // p[i] is 3 to the power i in GF(2^8): x ^ (x << 1) is x times 3, and the XOR with 0x11b
        // when bit 7 was set reduces the product. Example: 1, 3, 5, 15, 17. Because 3 generates
        // all 255 nonzero elements, p[255 - i] is the inverse of p[i].
        for (i = 0; i < n; i++) {
            p[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        // Compute sbox
        sbox[0] = 0x63;
        // Each entry for a nonzero element p[i] starts from its inverse p[255 - i]. Copying the
        // byte into bits 8 to 15 makes the shifts by 4 to 7 act as left rotations by 4, 3, 2 and 1
        // in the low byte, which together with 0x63 form the AES affine step. Zero has no inverse,
        // so sbox[0] is set to 0x63 beforehand.
        for (i = 0; i < n-1; i++) {
            int s = p[n-1 - i];
            s |= s << 8;
            s ^= (s>>4) ^ (s>>5) ^ (s>>6) ^ (s>>7) ^ 0x63;
            sbox[p[i]] = (byte) s;
        }

        // Compute t0, t1, t2, t3
        for (i = 0; i < n; i++) {
            // Each t0 entry packs one MixColumns column for sbox value s: 3s in the top byte, s in
            // the middle two and 2s in the low byte, where s2 is reduced by 0x11b when s has bit 7
            // set. t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits, so one lookup per byte
            // covers every row position.
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 0x11b;
            int s3 = (s ^ s2) << 24 | s << 16 | s << 8 | s2;
            s3 &= 0xffffffff;
            t0[i] = s3;
            t1[i] = s3 << 8 | s3 >>> -8;
            t2[i] = s3 << 16 | s3 >>> -16;
            t3[i] = s3 << 24 | s3 >>> -24;
        }

        // Compute rcon
        i = 1;
        // rcon holds successive doublings in GF(2^8): 1, 2, 4 up to 0x80, then 0x1b and 0x36 after
        // reduction. The key schedule below reads only indexes 0 to 9.
        for (int k = 0; k < 30; k++) {
            rcon[k] = i;
            i = i << 1 ^ ((i >>> 7) * 0x11b);
        }

        // Init keySchedule
        // AES key (placeholder)
        byte[] key = new byte[16];

        // A four-word block, a four-word key and ten rounds give 4 * 11 = 44 schedule words.
        int nb = 4;
        int nk = 4;
        int nr = nk + 6;

        int[] keyWords = new int[4 * (nr + 1)];
        int t = 0;
        // Packs the key four bytes per word with the first byte in the low bits, the same byte
        // order the round tables are indexed by.
        for (i = 0; i < key.length; t++) {
            keyWords[t] = (key[i] & 0xff) | (key[i+1] & 0xff) << 8 | (key[i+2] & 0xff) << 16 | key[i+3] << 24;
            i += 4;
        }
        // Each new word XORs the word nk places back with the previous word. At every multiple of
        // nk the previous word is first rotated by one byte, substituted and mixed with rcon.
        // Example: word 4 uses rcon[0] and word 40 uses rcon[9].
        for (i = nk; i < nb * (nr + 1); ) {
            t = keyWords[i - 1];
            if (i % nk == 0) {
                t = substituteWord(sbox, rotateRight(t, 8));
                t ^= rcon[i / nk - 1];
            } else if (nk > 6 && i % nk == 4) {
                t = substituteWord(sbox, t);
            }
            keyWords[i] = keyWords[i - nk] ^ t;
            i++;
        }

        // Seed words (placeholder)
        int[] seedIndices = new int[4];


        cipherTables = new Object[8];
        cipherTables[0] = sbox;
        cipherTables[1] = t0;
        cipherTables[2] = t1;
        cipherTables[3] = t2;
        cipherTables[4] = t3;
        cipherTables[5] = keyWords;
        cipherTables[6] = seedIndices;

        // Runs only after the array exists, so it can write slot 7.
        locateCaller();
    }

    // Stores the index of the stack frame whose class and method name hash matches
    private static final void locateCaller() {
        // Index stored when the stack walk itself throws.
        final int decryptIndex = 3;
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int k = -620003681;
            int sl = stack.length;
            // Starting at 1, keeps the first frame whose class name followed by its method name
            // hashes to k. If no frame matches, slot 7 is left unset.
            for (int i = 1; i < sl; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    // A failure reading one frame records 4, but the loop goes on, so a later
                    // match still overwrites it.
                    cipherTables[7] = (Object) 4;
                }
                if (frame.toString().hashCode() == k) {
                    cipherTables[7] = (Object) i;
                    return;
                }
            }
        } catch (Exception e2) {
            cipherTables[7] = (Object) decryptIndex;
        }
    }

     static final String decipher(String enc) {

        // The first call builds the tables. Later calls reuse them, including the frame index
        // found during that first build.
        if (cipherTables == null) {
            buildCipherTables();
        }

        // The frame is chosen by the stored index in the current stack. The keystream therefore
        // depends on which method sits at that depth now, not on which one matched during the
        // build.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String key = stack[(int)cipherTables[7]].getClassName() +
                stack[(int)cipherTables[7]].getMethodName();

        // The hash of that class and method name, XORed with each seed word, forms the starting
        // 128-bit state.
        int h = key.hashCode();
        int[] seedIndices = (int[]) cipherTables[6];
        int s0 = h ^ seedIndices[0];
        int s1 = h ^ seedIndices[1];
        int s2 = h ^ seedIndices[2];
        int s3 = h ^ seedIndices[3];

        int[] keySchedule = (int[]) cipherTables[5];
        int[] t0 = (int[]) cipherTables[1];
        int[] t1 = (int[]) cipherTables[2];
        int[] t2 = (int[]) cipherTables[3];
        int[] t3 = (int[]) cipherTables[4];

        int t0i, t1i, t2i, t3i;

        byte[] sbox = (byte[]) cipherTables[0];
        char[] cipherChars = enc.toCharArray();
        int len = cipherChars.length;
        int mod;

        // Each group of eight characters uses one fresh 128-bit block. At i = 0, 8, 16 and so on
        // the current state is encrypted and the result becomes the new state, so block n is the
        // n-th encryption of the starting state.
        for (int i=0; i<len; i++) {
            mod = i % 8;

            if (mod == 0) {
                // Initial AddRoundKey with schedule words 0 to 3.
                t0i = s0 ^ keySchedule[0];
                t1i = s1 ^ keySchedule[1];
                t2i = s2 ^ keySchedule[2];
                t3i = s3 ^ keySchedule[3];

                int ksRowi = 4;

                int t0o, t1o, t2o, t3o;
                // Runs four times with two table rounds each, reading schedule words 4 to 35. The
                // lines after it add a ninth table round (words 36 to 39) and a final round of
                // plain sbox lookups without mixing (words 40 to 43), ten rounds in all.
                for (int r=4; r < 36; r += 8) {
                    t0o = t0[t0i & 0xff] ^ t1[(t1i >> 8) & 0xff] ^ t2[(t2i >> 16) & 0xff] ^ t3[t3i >>> 24] ^ keySchedule[ksRowi++];
                    t1o = t0[t1i & 0xff] ^ t1[(t2i >> 8) & 0xff] ^ t2[(t3i >> 16) & 0xff] ^ t3[t0i >>> 24] ^ keySchedule[ksRowi++];
                    t2o = t0[t2i & 0xff] ^ t1[(t3i >> 8) & 0xff] ^ t2[(t0i >> 16) & 0xff] ^ t3[t1i >>> 24] ^ keySchedule[ksRowi++];
                    t3o = t0[t3i & 0xff] ^ t1[(t0i >> 8) & 0xff] ^ t2[(t1i >> 16) & 0xff] ^ t3[t2i >>> 24] ^ keySchedule[ksRowi++];
                    t0i = t0[t0o & 0xff] ^ t1[(t1o >> 8) & 0xff] ^ t2[(t2o >> 16) & 0xff] ^ t3[t3o >>> 24] ^ keySchedule[ksRowi++];
                    t1i = t0[t1o & 0xff] ^ t1[(t2o >> 8) & 0xff] ^ t2[(t3o >> 16) & 0xff] ^ t3[t0o >>> 24] ^ keySchedule[ksRowi++];
                    t2i = t0[t2o & 0xff] ^ t1[(t3o >> 8) & 0xff] ^ t2[(t0o >> 16) & 0xff] ^ t3[t1o >>> 24] ^ keySchedule[ksRowi++];
                    t3i = t0[t3o & 0xff] ^ t1[(t0o >> 8) & 0xff] ^ t2[(t1o >> 16) & 0xff] ^ t3[t2o >>> 24] ^ keySchedule[ksRowi++];
                }

                t0o = t0[t0i & 0xff] ^ t1[(t1i >> 8) & 0xff] ^ t2[(t2i >> 16) & 0xff] ^ t3[t3i >>> 24] ^ keySchedule[ksRowi++];
                t1o = t0[t1i & 0xff] ^ t1[(t2i >> 8) & 0xff] ^ t2[(t3i >> 16) & 0xff] ^ t3[t0i >>> 24] ^ keySchedule[ksRowi++];
                t2o = t0[t2i & 0xff] ^ t1[(t3i >> 8) & 0xff] ^ t2[(t0i >> 16) & 0xff] ^ t3[t1i >>> 24] ^ keySchedule[ksRowi++];
                t3o = t0[t3i & 0xff] ^ t1[(t0i >> 8) & 0xff] ^ t2[(t1i >> 16) & 0xff] ^ t3[t2i >>> 24] ^ keySchedule[ksRowi++];
                // The top-byte lookup is not masked with 0xff, but shifting it by 24 drops its
                // sign extension.
                t0i = (sbox[t0o & 0xff] & 0xff) ^ ((sbox[(t1o >> 8) & 0xff])& 0xff)<<8 ^ ((sbox[(t2o >> 16) & 0xff])& 0xff) << 16 ^ (sbox[t3o >>> 24]) << 24 ^ keySchedule[ksRowi++];
                t1i = (sbox[t1o & 0xff] & 0xff) ^ ((sbox[(t2o >> 8) & 0xff])& 0xff)<<8 ^ ((sbox[(t3o >> 16) & 0xff])& 0xff) << 16 ^ (sbox[t0o >>> 24]) << 24 ^ keySchedule[ksRowi++];
                t2i = (sbox[t2o & 0xff] & 0xff) ^ ((sbox[(t3o >> 8) & 0xff])& 0xff)<<8 ^ ((sbox[(t0o >> 16) & 0xff])& 0xff) << 16 ^ (sbox[t1o >>> 24]) << 24 ^ keySchedule[ksRowi++];
                t3i = (sbox[t3o & 0xff] & 0xff) ^ ((sbox[(t0o >> 8) & 0xff])& 0xff)<<8 ^ ((sbox[(t1o >> 16) & 0xff])& 0xff) << 16 ^ (sbox[t2o >>> 24]) << 24 ^ keySchedule[ksRowi++];

                s0 = t0i;
                s1 = t1i;
                s2 = t2i;
                s3 = t3i;
            }

            // The compound ^= narrows to char, so only the low 16 bits of each value apply: even
            // positions take the high half of a state word and odd positions its low half.
            // Example: i = 13 gives mod 5, the low 16 bits of s2 from the second block. XOR with
            // the same keystream undoes itself, so the routine maps text both ways.
            switch (mod) {
                case 0:
                    t0i = s0 >> 16;
                    cipherChars[i] ^= t0i;
                    break;
                case 1:
                    t1i = s0;
                    cipherChars[i] ^= t1i;
                    break;
                case 2:
                    t2i = s1 >> 16;
                    cipherChars[i] ^= t2i;
                    break;
                case 3:
                    t3i = s1;
                    cipherChars[i] ^= t3i;
                    break;
                case 4:
                    t0i = s2 >> 16;
                    cipherChars[i] ^= t0i;
                    break;
                case 5:
                    t1i = s2;
                    cipherChars[i] ^= t1i;
                    break;
                case 6:
                    t2i = s3 >> 16;
                    cipherChars[i] ^= t2i;
                    break;
                case 7:
                    t3i = s3;
                    cipherChars[i] ^= t3i;
                    break;
            }
        }

        return new String(cipherChars);
    }

    // Second cipher instance with its own key and seed words
    private static final int rotateRightAlt(int n, int r) {
        // Same rotation as rotateRight, used only by the second key schedule.
        return n >>> r | n << -r;
    }

    /**
     * Same byte substitution as substituteWord, called only from initFallbackCipherTables.
     */
    private static final int substituteWordAlt(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[word & 0xff] & 0xff) |
                    (sbox[(word >> 8) & 0xff] & 0xff) << 8 |
                    (sbox[(word >> 16) & 0xff] & 0xff) << 16 |
                    ((sbox[(word >> 24) & 0xff]) << 24);
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }
    /**
     * Same slot layout as cipherTables, filled by initFallbackCipherTables and null until
     * decipherFallback first runs.
     */
    private static Object[] fallbackCipherTables;
    /**
     * Builds the same sbox, round tables, rcon and key schedule as buildCipherTables, then records
     * its own frame index.
     */
    private static final void initFallbackCipherTables() {

        int n = 256;
        int i = 0;
        int[] p = new int[n];
        byte[] sbox = new byte[n];
        int[] t0 = new int[n];
        int[] t1 = new int[n];
        int[] t2 = new int[n];
        int[] t3 = new int[n];
        int[] rcon = new int[30];

        // Powers of 3 in GF(2^8)
        int x = 1;
        for (i = 0; i < n; i++) {
            p[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        // Compute sbox
        sbox[0] = 0x63;
        for (i = 0; i < n-1; i++) {
            int s = p[n-1 - i];
            s |= s << 8;
            s ^= (s>>4) ^ (s>>5) ^ (s>>6) ^ (s>>7) ^ 0x63;
            sbox[p[i]] = (byte) s;
        }

        // Compute t0, t1, t2, t3
        for (i = 0; i < n; i++) {
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 0x11b;
            int s3 = (s ^ s2) << 24 | s << 16 | s << 8 | s2;
            s3 &= 0xffffffff;
            t0[i] = s3;
            t1[i] = s3 << 8 | s3 >>> -8;
            t2[i] = s3 << 16 | s3 >>> -16;
            t3[i] = s3 << 24 | s3 >>> -24;
        }

        // Compute rcon
        i = 1;
        for (int k = 0; k < 30; k++) {
            rcon[k] = i;
            i = i << 1 ^ ((i >>> 7) * 0x11b);
        }

        // Init keySchedule
        // AES key (placeholder)
        byte[] key = new byte[16];

        int nb = 4;
        int nk = 4;
        int nr = nk + 6;

        int[] keyWords = new int[4 * (nr + 1)];
        int t = 0;
        // Key packing and expansion follow the same steps and 44-word layout as the first
        // instance.
        for (i = 0; i < key.length; t++) {
            keyWords[t] = (key[i] & 0xff) | (key[i+1] & 0xff) << 8 | (key[i+2] & 0xff) << 16 | key[i+3] << 24;
            i += 4;
        }
        for (i = nk; i < nb * (nr + 1); ) {
            t = keyWords[i - 1];
            if (i % nk == 0) {
                t = substituteWordAlt(sbox, rotateRightAlt(t, 8));
                t ^= rcon[i / nk - 1];
            } else if (nk > 6 && i % nk == 4) {
                t = substituteWordAlt(sbox, t);
            }
            keyWords[i] = keyWords[i - nk] ^ t;
            i++;
        }

        // Seed words (placeholder)
        int[] seedIndices = new int[4];


        fallbackCipherTables = new Object[8];
        fallbackCipherTables[0] = sbox;
        fallbackCipherTables[1] = t0;
        fallbackCipherTables[2] = t1;
        fallbackCipherTables[3] = t2;
        fallbackCipherTables[4] = t3;
        fallbackCipherTables[5] = keyWords;
        fallbackCipherTables[6] = seedIndices;

        locateFallbackCaller();
    }

    // Stores the index of the stack frame whose class and method name hash matches
    private static final void locateFallbackCaller() {
        final int decryptIndex = 3;
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Differs from locateCaller only in this target hash and in writing to
            // fallbackCipherTables.
            int k = 1343529397;
            int sl = stack.length;
            for (int i = 1; i < sl; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    fallbackCipherTables[7] = (Object) 4;
                }
                if (frame.toString().hashCode() == k) {
                    fallbackCipherTables[7] = (Object) i;
                    return;
                }
            }
        } catch (Exception e2) {
            fallbackCipherTables[7] = (Object) decryptIndex;
        }
    }

     static final String decipherFallback(String enc) {

        // Builds the second set of tables on first use. Nothing here reads or writes cipherTables.
        if (fallbackCipherTables == null) {
            initFallbackCipherTables();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String key = stack[(int)fallbackCipherTables[7]].getClassName() +
                stack[(int)fallbackCipherTables[7]].getMethodName();

        int h = key.hashCode();
        int[] seedIndices = (int[]) fallbackCipherTables[6];
        int s0 = h ^ seedIndices[0];
        int s1 = h ^ seedIndices[1];
        int s2 = h ^ seedIndices[2];
        int s3 = h ^ seedIndices[3];

        int[] keySchedule = (int[]) fallbackCipherTables[5];
        int[] t0 = (int[]) fallbackCipherTables[1];
        int[] t1 = (int[]) fallbackCipherTables[2];
        int[] t2 = (int[]) fallbackCipherTables[3];
        int[] t3 = (int[]) fallbackCipherTables[4];

        int t0i, t1i, t2i, t3i;

        byte[] sbox = (byte[]) fallbackCipherTables[0];
        char[] cipherChars = enc.toCharArray();
        int len = cipherChars.length;
        int mod;

        // Same one-block-per-eight-characters keystream as decipher, driven by the second set of
        // tables.
        for (int i=0; i<len; i++) {
            mod = i % 8;

            if (mod == 0) {
                t0i = s0 ^ keySchedule[0];
                t1i = s1 ^ keySchedule[1];
                t2i = s2 ^ keySchedule[2];
                t3i = s3 ^ keySchedule[3];

                int ksRowi = 4;

                int t0o, t1o, t2o, t3o;
                for (int r=4; r < 36; r += 8) {
                    t0o = t0[t0i & 0xff] ^ t1[(t1i >> 8) & 0xff] ^ t2[(t2i >> 16) & 0xff] ^ t3[t3i >>> 24] ^ keySchedule[ksRowi++];
                    t1o = t0[t1i & 0xff] ^ t1[(t2i >> 8) & 0xff] ^ t2[(t3i >> 16) & 0xff] ^ t3[t0i >>> 24] ^ keySchedule[ksRowi++];
                    t2o = t0[t2i & 0xff] ^ t1[(t3i >> 8) & 0xff] ^ t2[(t0i >> 16) & 0xff] ^ t3[t1i >>> 24] ^ keySchedule[ksRowi++];
                    t3o = t0[t3i & 0xff] ^ t1[(t0i >> 8) & 0xff] ^ t2[(t1i >> 16) & 0xff] ^ t3[t2i >>> 24] ^ keySchedule[ksRowi++];
                    t0i = t0[t0o & 0xff] ^ t1[(t1o >> 8) & 0xff] ^ t2[(t2o >> 16) & 0xff] ^ t3[t3o >>> 24] ^ keySchedule[ksRowi++];
                    t1i = t0[t1o & 0xff] ^ t1[(t2o >> 8) & 0xff] ^ t2[(t3o >> 16) & 0xff] ^ t3[t0o >>> 24] ^ keySchedule[ksRowi++];
                    t2i = t0[t2o & 0xff] ^ t1[(t3o >> 8) & 0xff] ^ t2[(t0o >> 16) & 0xff] ^ t3[t1o >>> 24] ^ keySchedule[ksRowi++];
                    t3i = t0[t3o & 0xff] ^ t1[(t0o >> 8) & 0xff] ^ t2[(t1o >> 16) & 0xff] ^ t3[t2o >>> 24] ^ keySchedule[ksRowi++];
                }

                t0o = t0[t0i & 0xff] ^ t1[(t1i >> 8) & 0xff] ^ t2[(t2i >> 16) & 0xff] ^ t3[t3i >>> 24] ^ keySchedule[ksRowi++];
                t1o = t0[t1i & 0xff] ^ t1[(t2i >> 8) & 0xff] ^ t2[(t3i >> 16) & 0xff] ^ t3[t0i >>> 24] ^ keySchedule[ksRowi++];
                t2o = t0[t2i & 0xff] ^ t1[(t3i >> 8) & 0xff] ^ t2[(t0i >> 16) & 0xff] ^ t3[t1i >>> 24] ^ keySchedule[ksRowi++];
                t3o = t0[t3i & 0xff] ^ t1[(t0i >> 8) & 0xff] ^ t2[(t1i >> 16) & 0xff] ^ t3[t2i >>> 24] ^ keySchedule[ksRowi++];
                t0i = (sbox[t0o & 0xff] & 0xff) ^ ((sbox[(t1o >> 8) & 0xff])& 0xff)<<8 ^ ((sbox[(t2o >> 16) & 0xff])& 0xff) << 16 ^ (sbox[t3o >>> 24]) << 24 ^ keySchedule[ksRowi++];
                t1i = (sbox[t1o & 0xff] & 0xff) ^ ((sbox[(t2o >> 8) & 0xff])& 0xff)<<8 ^ ((sbox[(t3o >> 16) & 0xff])& 0xff) << 16 ^ (sbox[t0o >>> 24]) << 24 ^ keySchedule[ksRowi++];
                t2i = (sbox[t2o & 0xff] & 0xff) ^ ((sbox[(t3o >> 8) & 0xff])& 0xff)<<8 ^ ((sbox[(t0o >> 16) & 0xff])& 0xff) << 16 ^ (sbox[t1o >>> 24]) << 24 ^ keySchedule[ksRowi++];
                t3i = (sbox[t3o & 0xff] & 0xff) ^ ((sbox[(t0o >> 8) & 0xff])& 0xff)<<8 ^ ((sbox[(t1o >> 16) & 0xff])& 0xff) << 16 ^ (sbox[t2o >>> 24]) << 24 ^ keySchedule[ksRowi++];

                s0 = t0i;
                s1 = t1i;
                s2 = t2i;
                s3 = t3i;
            }

            // Same split of each state word into a high and a low 16-bit half as in decipher.
            switch (mod) {
                case 0:
                    t0i = s0 >> 16;
                    cipherChars[i] ^= t0i;
                    break;
                case 1:
                    t1i = s0;
                    cipherChars[i] ^= t1i;
                    break;
                case 2:
                    t2i = s1 >> 16;
                    cipherChars[i] ^= t2i;
                    break;
                case 3:
                    t3i = s1;
                    cipherChars[i] ^= t3i;
                    break;
                case 4:
                    t0i = s2 >> 16;
                    cipherChars[i] ^= t0i;
                    break;
                case 5:
                    t1i = s2;
                    cipherChars[i] ^= t1i;
                    break;
                case 6:
                    t2i = s3 >> 16;
                    cipherChars[i] ^= t2i;
                    break;
                case 7:
                    t3i = s3;
                    cipherChars[i] ^= t3i;
                    break;
            }
        }

        return new String(cipherChars);
    }
}
