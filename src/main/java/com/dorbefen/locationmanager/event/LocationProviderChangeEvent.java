/*
 * Reports whether two location providers are enabled and whether location permission is held, and
 * turns the provider flags into JSON. Every string literal goes through decrypt(). On first use,
 * decrypt() builds AES tables and round keys into the shared static cipherState. It then XORs the
 * string with a keystream made by encrypting a block derived from the hash of the calling frame's
 * class and method name. Because the key depends on the caller, a literal only decodes correctly
 * inside the method that holds it, so renaming or moving such a method changes every string it
 * decrypts.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LocationPermissions;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderChangeEvent {
    /**
     * The flags are fixed once construction ends. permissionGranted stays false when the
     * LocationManager constructor is called directly, because only the Context constructor sets
     * it.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private boolean permissionGranted = false;

    // String-decryption state: S-box, four T-tables, round keys, block seed and, at index 7,
    // the stack depth of the frame whose class and method name key the decryption.
    private static Object[] cipherState = null;

    public LocationProviderChangeEvent(LocationManager lm) {
        // Both nested decrypt() calls run inside this constructor, so both are keyed by the same
        // class and method frame.
        gpsEnabled = lm.isProviderEnabled(decrypt(decrypt("")));
        networkEnabled = lm.isProviderEnabled(decrypt(decrypt("")));
    }
    public LocationProviderChangeEvent(Context context) {
        this((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        permissionGranted = LocationPermissions.hasLocationPermission(context);
    }

    public boolean getGpsEnabled() { return gpsEnabled; }

    public boolean getNetworkEnabled() { return networkEnabled; }

    /**
     * Returns the same value as isAnyProviderEnabled().
     */
    public boolean isEnabled() { return isAnyProviderEnabled(); }
    public boolean isPermissionGranted() { return permissionGranted; }
    /**
     * True when at least one of the two providers is on. Permission is not taken into account.
     */
    public boolean isAnyProviderEnabled() {
        return (gpsEnabled || networkEnabled);
    }

    // The caller's class and method name feed the string-decryption key, so this name must stay.
    public JSONObject d() {
        JSONObject json = new JSONObject();
        try {
            // The keys are decrypted here, so they are keyed by d() itself, which is why the
            // method's name matters.
            json.put(decrypt(decrypt("")), networkEnabled);
            json.put(decrypt(decrypt("")), gpsEnabled);
            json.put(decrypt(decrypt("")), isAnyProviderEnabled());
        } catch (JSONException e) {
            // On a JSONException the error is logged and the object is still returned, holding
            // only the keys put before the failure.
            TSLog.logger.error(TSLog.error(decrypt(decrypt(""))));
        }
        return json;
    }

    /**
     * Java uses only the low five bits of a shift distance, so value << -distance equals value <<
     * (32 - distance). For example, distance 8 moves the low byte to the top.
     */
    private static final int rotateRight(final int value, final int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Passes each of the four bytes through the S-box. The top byte needs no mask because shifting
     * a sign-extended byte left by 24 drops the extension bits.
     */
    private static final int subWord(final byte[] sbox, final int word) {
        return (sbox[word & 0xFF] & 0xFF) | (sbox[word >> 8 & 0xFF] & 0xFF) << 8
                | (sbox[word >> 16 & 0xFF] & 0xFF) << 16 | sbox[word >> 24 & 0xFF] << 24;
    }

    // Builds the AES tables and round keys. Its name is matched by hash in findCallerIndex().
    private static final void d7700() {
        // Each step computes x*2 reduced by 283 (0x11B) and XORs it with x, giving x*3 in GF(2^8).
        // So powers[i] is 3^i, for example 1, 3, 5, 15.
        final int[] powers = new int[256];
        final byte[] sbox = new byte[256];
        final int[] table0 = new int[256];
        final int[] table1 = new int[256];
        final int[] table2 = new int[256];
        final int[] table3 = new int[256];
        final int[] rcon = new int[30];
        int x = 1;
        for (int i = 0; i < 256; ++i) {
            powers[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        sbox[0] = 99;
        // Because 3^255 equals 1, powers[255 - i] is the multiplicative inverse of powers[i]. Zero
        // has no inverse, which is why sbox[0] is set to 99 directly.
        for (int i = 0; i < 255; ++i) {
            final int inverse = powers[255 - i];
            // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act as left
            // rotations of the low byte by 4 to 1, which is the affine step. The cast to byte
            // keeps only the low 8 bits.
            final int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; ++i) {
            final int s = sbox[i] & 0xFF;
            // s2 is 2*s in the field. t packs the bytes 3s, s, s, 2s from high to low. table1 to
            // table3 are t rotated left by 8, 16 and 24 bits, since a shift by -8 is a shift by
            // 24.
            final int s2 = s << 1 ^ (s >>> 7) * 283;
            final int t = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            table0[i] = t;
            table1[i] = t << 8 | t >>> -8;
            table2[i] = t << 16 | t >>> -16;
            table3[i] = t << 24 | t >>> -24;
        }
        // Gives 1, 2, 4 up to 128, then 27 and 54. Only the first ten entries are read, because i
        // / keyWords - 1 reaches at most 9.
        int r = 1;
        for (int i = 0; i < 30; ++i) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 283;
        }
        // AES-128 key (placeholder)
        final byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Four key words mean 10 rounds, so there are 44 round-key words.
        final int keyWords = 4;
        final int rounds = keyWords + 6;
        final int[] roundKeys = new int[(rounds + 1) * 4];
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            // The index expression reduces to word. Each key word is read little-endian from four
            // bytes.
            roundKeys[(word >> 2) * 4 + (word & 3)] = (key[offset] & 0xFF) | (key[offset + 1] & 0xFF) << 8
                    | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
        }
        // The shift binds looser than the addition, so this is (rounds + 1) << 2, which is 44.
        final int totalWords = rounds + 1 << 2;
        for (int i = keyWords; i < totalWords; ++i) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            // Every fourth word is rotated, substituted and XORed with a round constant. A right
            // rotation by 8 on a little-endian word is the standard RotWord. The keyWords > 6
            // branch can only be taken for longer keys, never with 4.
            if (i % keyWords == 0) {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }
        // Block seed (placeholder)
        final int[] seed = new int[] { 0, 0, 0, 0 };
        // Slot layout: 0 is the S-box, 1 to 4 are the T-tables, 5 is the round keys, 6 is the seed
        // and 7 is the caller depth.
        final Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = seed;
        cipherState = state;
        // Depth 3 is the default, kept if the search finds no frame or throws.
        cipherState[7] = 3;
        // Must run after cipherState is assigned, because findCallerIndex() writes into slot 7.
        findCallerIndex();
    }

    // Finds the depth of the d7700() frame; decrypt() reads its caller at that same depth.
    private static final void findCallerIndex() {
        try {
            // Here the stack holds the getStackTrace frames, then findCallerIndex, then d7700. In
            // decrypt() it holds the same getStackTrace frames, then decrypt, then its caller. So
            // the depth found for d7700 is the depth of decrypt()'s caller.
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final int length = stackTrace.length;
            final int targetHash = 276909340;
            // The first frame whose hash matches wins.
            for (int depth = 1; depth < length; depth++) {
                final String frame = stackTrace[depth].getClassName() + stackTrace[depth].getMethodName();
                if (frame.hashCode() == targetHash) {
                    cipherState[7] = depth;
                    return;
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    // Decrypts a string with an AES keystream keyed by the calling class and method name.
    static final String decrypt(final String s) {
        if (cipherState == null) {
            d7700();
        }
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // This depth points at whoever called decrypt(), so the same literal called from two
        // different methods yields different output.
        final int callerIndex = ((Integer) cipherState[7]).intValue();
        final int callerHash = (stackTrace[callerIndex].getClassName()
                + stackTrace[callerIndex].getMethodName()).hashCode();
        final int[] seed = (int[]) cipherState[6];
        // The same caller always gives the same starting block, so the keystream can be repeated
        // for that method.
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        final int[] roundKeys = (int[]) cipherState[5];
        final int[] table0 = (int[]) cipherState[1];
        final int[] table1 = (int[]) cipherState[2];
        final int[] table2 = (int[]) cipherState[3];
        final int[] table3 = (int[]) cipherState[4];
        final byte[] sbox = (byte[]) cipherState[0];
        final char[] chars = s.toCharArray();
        try {
            for (int i = 0; i < chars.length; i++) {
                // Each encrypted block supplies eight 16-bit keystream chars. The output becomes
                // the next input block, so the blocks chain.
                if (i % 8 == 0) {
                    // Encrypt the running block to get the next 8 keystream chars
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = block3 ^ roundKeys[3];
                    int round;
                    int next;
                    // round takes the values 4, 12, 20 and 28, with two rounds each, for eight
                    // rounds. After the last pass round is 36, which serves the ninth full round
                    // below.
                    for (round = 4; round < 36; round = next + 4) {
                        final int t0 = table0[s0 & 0xFF] ^ table1[s1 >> 8 & 0xFF] ^ table2[s2 >> 16 & 0xFF]
                                ^ table3[s3 >>> 24] ^ roundKeys[round];
                        final int t1 = table0[s1 & 0xFF] ^ table1[s2 >> 8 & 0xFF] ^ table2[s3 >> 16 & 0xFF]
                                ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        final int t2 = table0[s2 & 0xFF] ^ table1[s3 >> 8 & 0xFF] ^ table2[s0 >> 16 & 0xFF]
                                ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        final int t3 = table0[s3 & 0xFF] ^ table1[s0 >> 8 & 0xFF] ^ table2[s1 >> 16 & 0xFF]
                                ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        next = round + 4;
                        s0 = table0[t0 & 0xFF] ^ table1[t1 >> 8 & 0xFF] ^ table2[t2 >> 16 & 0xFF] ^ table3[t3 >>> 24]
                                ^ roundKeys[next];
                        s1 = table0[t1 & 0xFF] ^ table1[t2 >> 8 & 0xFF] ^ table2[t3 >> 16 & 0xFF] ^ table3[t0 >>> 24]
                                ^ roundKeys[next + 1];
                        s2 = table0[t2 & 0xFF] ^ table1[t3 >> 8 & 0xFF] ^ table2[t0 >> 16 & 0xFF] ^ table3[t1 >>> 24]
                                ^ roundKeys[next + 2];
                        s3 = table0[t3 & 0xFF] ^ table1[t0 >> 8 & 0xFF] ^ table2[t1 >> 16 & 0xFF] ^ table3[t2 >>> 24]
                                ^ roundKeys[next + 3];
                    }
                    final int t0 = table0[s0 & 0xFF] ^ table1[s1 >> 8 & 0xFF] ^ table2[s2 >> 16 & 0xFF] ^ table3[s3 >>> 24]
                            ^ roundKeys[round];
                    final int t1 = table0[s1 & 0xFF] ^ table1[s2 >> 8 & 0xFF] ^ table2[s3 >> 16 & 0xFF] ^ table3[s0 >>> 24]
                            ^ roundKeys[round + 1];
                    final int t2 = table0[s2 & 0xFF] ^ table1[s3 >> 8 & 0xFF] ^ table2[s0 >> 16 & 0xFF] ^ table3[s1 >>> 24]
                            ^ roundKeys[round + 2];
                    final int t3 = table0[s3 & 0xFF] ^ table1[s0 >> 8 & 0xFF] ^ table2[s1 >> 16 & 0xFF] ^ table3[s2 >>> 24]
                            ^ roundKeys[round + 3];
                    // last is 40, so the final round reads key words 40 to 43, the end of the
                    // 44-word schedule.
                    final int last = round + 4;
                    // The final round uses only the S-box, with no mixing. The & 0xFF masks stop
                    // sign extension from spreading into the higher bytes.
                    block0 = sbox[t0 & 0xFF] & 0xFF ^ (sbox[t1 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[t2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                    block1 = sbox[t1 & 0xFF] & 0xFF ^ (sbox[t2 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[t3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                    block2 = sbox[t2 & 0xFF] & 0xFF ^ (sbox[t3 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[t0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                    block3 = sbox[t3 & 0xFF] & 0xFF ^ (sbox[t0 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[t1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Even positions take the high 16 bits of a word and odd positions the low 16
                // bits. For example, i = 5 uses the low half of block2, and i = 8 starts a fresh
                // block. The cast to char keeps 16 bits, and the default branch cannot be reached.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (block0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (block0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (block1 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (block1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (block2 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (block2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (block3 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (block3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // falls through and returns what has been decoded so far
        }
        // chars was decoded in place, so the result has the same length as the input.
        return new String(chars);
    }
}
