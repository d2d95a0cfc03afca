package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Strings {
    public static final String TEXT_ONE = print(Sensors.decode(""));
    public static final String TEXT_TWO = print(Sensors.decode(""));
    public static final String TEXT_THREE = print(Sensors.decode(""));
    public static final String TEXT_FOUR = print(Sensors.decode(""));
    public static final String TEXT_FIVE = print(Sensors.decode(""));
    public static final String TEXT_SIX = print(Sensors.decode(""));
    public static final String TEXT_SEVEN = print(Sensors.decode(""));
    public static final String TEXT_EIGHT = print(Sensors.decode(""));

    public static JSONObject mergeJson(JSONObject templateJson, JSONObject valueJson) throws JSONException {
        JSONObject merged = new JSONObject();

        JSONObject[] jsonObjects = new JSONObject[]{templateJson, valueJson};
        for (JSONObject source : jsonObjects) {
            Iterator keys = source.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                merged.put(key, source.get(key));
            }
        }

        return merged;
    }

    public static Integer parseCode(String phrase) {
        if (phrase.equals(print(Sensors.decode("")))) {
            return 0;
        } else if (phrase.equals(print(Sensors.decode(""))))  {
            return 1;
        } else if (phrase.equals(print(Sensors.decode(""))))  {
            return 2;
        } else if (phrase.equals(print(Sensors.decode(""))))  {
            return 8;
        } else if (phrase.equals(print(Sensors.decode(""))))  {
            return 7;
        } else if (phrase.equals(print(Sensors.decode(""))))  {
            return 3;
        } else if (phrase.equals(print(Sensors.decode("")))) {
            return 4;
        } else if (phrase.equals(print(Sensors.decode("")))) {
            return 5;
        }
        return 4;
    }

    public static String codeName(int state) {
        switch(state) {
            case 0:
                return print(Sensors.decode(""));
            case 1:
                return print(Sensors.decode(""));
            case 2:
                return print(Sensors.decode(""));
            case 3:
                return print(Sensors.decode(""));
            case 4:
                return print(Sensors.decode(""));
            case 5:
                return print(Sensors.decode(""));
            case 7:
                return print(Sensors.decode(""));
            case 8:
                return print(Sensors.decode(""));
        }

        return print(Sensors.decode(""));
    }

    private static final int rotateRight(int l, int vr) {
        return (l >>> vr) | (l << -vr);
    }

    // Replaces each byte of the word with its entry in the substitution table.
    private static final int substituteWord(byte key[], int world) {
        return (key[world & 0xff] & 0xff) | ((key[world >> 8 & 0xff] & 0xff) << 8) |
                ((key[world >> 16 & 0xff] & 0xff) << 16) | (key[world >> 24 & 0xff] << 24);
    }

    private static Object[] tables;

    // Builds the cipher tables and the expanded key, then locates the caller frame.
    private static final void initTables() {

        final int[] pow = new int[256];
        final byte[] log = new byte[256];
        final int[] te0 = new int[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        final int[] rcon = new int[30];

        for(int i4 = 0, i5 = 1; i4 < 256; i4++) {
            pow[i4] = i5;
            i5 ^= (i5 << 1) ^ ((i5 >>> 7) * 0x11b);
        }

        log[0] = 0x63;
        for(int i4 = 0; i4 < 255; i4++) {
            int i5 = pow[255 - i4];
            i5 |= i5 << 8;
            log[pow[i4]] = (byte)((i5 ^ (i5 >> 4) ^ (i5 >> 5) ^ (i5 >> 6) ^ (i5 >> 7)) ^ 0x63);
        }

        for(int i4 = 0; i4 < 256; i4++) {
            final int i5 = log[i4] & 0xff;
            final int i6 = (i5 << 1) ^ ((i5 >>> 7) * 0x11b);
            final int i7 = (i5 ^ i6) << 24 | i5 << 16 | i5 << 8 | i6;
            te0[i4] = i7;
            te1[i4] = (i7 << 8) | (i7 >>> 24);
            te2[i4] = (i7 << 16) | (i7 >>> 16);
            te3[i4] = (i7 << 24) | (i7 >>> 8);
        }

        for (int i = 0,i2=1; i < 30; i++) {
            rcon[i] = i2;
            i2 = (i2 << 1) ^ ((i2 >>> 7) * 0x11b);
        }

        final byte[] keyII = new byte[16];

        keyII[0] = 0;
        keyII[1] = 0;
        keyII[2] = 0;
        keyII[3] = 0;
        keyII[4] = 0;
        keyII[5] = 0;
        keyII[6] = 0;
        keyII[7] = 0;
        keyII[8] = 0;
        keyII[9] = 0;
        keyII[10] = 0;
        keyII[11] = 0;
        keyII[12] = 0;
        keyII[13] = 0;
        keyII[14] = 0;
        keyII[15] = 0;

        final int keyWords = 4;
        final int rounds = keyWords + 6;
        final int[] rk = new int[(rounds + 1) * 4];

        for(int i4 = 0, i6 = 0; i6 < keyII.length; i4++) {
            rk[i4] = ((keyII[i6++] & 0xff)) | ((keyII[i6++] & 0xff) << 8) | ((keyII[i6++] & 0xff) << 16) | (keyII[i6++] << 24);
        }

        for(int i4 = keyWords; i4 < rk.length; i4++) {
            int i6 = rk[i4 - 1];
            if(i4 % keyWords == 0) {
                i6 = substituteWord(log, rotateRight(i6, 8));
                i6 ^= rcon[i4 / keyWords - 1];
            } else if(keyWords > 6 && i4 % keyWords == 4) {
                i6 = substituteWord(log, i6);
            }
            rk[i4] = rk[i4 - keyWords] ^ i6;
        }

        tables = new Object[] {log, te0, te1, te2, te3, rk, new int[] {0x00000000, 0x00000000, 0x00000000, 0x00000000}, null};

        checkCaller();
    }


    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void checkCaller() {
        try {
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            for(int i = 1, l = trace.length; i < l; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(trace[i].getClassName()).append(trace[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    if(builder.toString().hashCode() == -336642918) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    // Decrypts a string with a key stream derived from the calling frame's class and method name.
    final static String print(String session) {
        if(tables == null) {
            initTables();
        }
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        final int hash = (trace[(Integer)tables[7]].getClassName() + trace[(Integer)tables[7]].getMethodName()).hashCode();

        final int k1 = hash ^ ((int[])tables[6])[0];
        final int k2 = hash ^ ((int[])tables[6])[1];
        final int k3 = hash ^ ((int[])tables[6])[2];
        final int k4 = hash ^ ((int[])tables[6])[3];

        final int[] rk = (int[])tables[5];

        final int[] te0 = (int[])tables[1];
        final int[] te1 = (int[])tables[2];
        final int[] te2 = (int[])tables[3];
        final int[] te3 = (int[])tables[4];

        final byte[] log = (byte[])tables[0];


        int i5 = k1;
        int i6 = k2;
        int i7 = k3;
        int i8 = k4;

        final char[] chars = session.toCharArray();

        for(int l = chars.length, i = 0; i < l; i++) {
            if((i % 8) == 0) {

                int t1 = 0;
                int t2 = 0;
                int t3 = 0;
                int t4 = 0;

                int i1 = i5 ^ rk[0];
                int i2 = i6 ^ rk[1];
                int i3 = i7 ^ rk[2];
                int i4 = i8 ^ rk[3];

                int offset = 4;
                for (; offset < 36; offset += 8) {
                    t1 = te0[i1 & 0xff] ^ te1[(i2 >> 8) & 0xff] ^ te2[(i3 >> 16) & 0xff] ^ te3[i4 >>> 24] ^ rk[offset];
                    t2 = te0[i2 & 0xff] ^ te1[(i3 >> 8) & 0xff] ^ te2[(i4 >> 16) & 0xff] ^ te3[i1 >>> 24] ^ rk[offset + 1];
                    t3 = te0[i3 & 0xff] ^ te1[(i4 >> 8) & 0xff] ^ te2[(i1 >> 16) & 0xff] ^ te3[i2 >>> 24] ^ rk[offset + 2];
                    t4 = te0[i4 & 0xff] ^ te1[(i1 >> 8) & 0xff] ^ te2[(i2 >> 16) & 0xff] ^ te3[i3 >>> 24] ^ rk[offset + 3];
                    i1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t4 >>> 24] ^ rk[offset + 4];
                    i2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t4 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[offset + 5];
                    i3 = te0[t3 & 0xff] ^ te1[(t4 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[offset + 6];
                    i4 = te0[t4 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[offset + 7];
                }
                t1 = te0[i1 & 0xff] ^ te1[(i2 >> 8) & 0xff] ^ te2[(i3 >> 16) & 0xff] ^ te3[i4 >>> 24] ^ rk[offset];
                t2 = te0[i2 & 0xff] ^ te1[(i3 >> 8) & 0xff] ^ te2[(i4 >> 16) & 0xff] ^ te3[i1 >>> 24] ^ rk[offset + 1];
                t3 = te0[i3 & 0xff] ^ te1[(i4 >> 8) & 0xff] ^ te2[(i1 >> 16) & 0xff] ^ te3[i2 >>> 24] ^ rk[offset + 2];
                t4 = te0[i4 & 0xff] ^ te1[(i1 >> 8) & 0xff] ^ te2[(i2 >> 16) & 0xff] ^ te3[i3 >>> 24] ^ rk[offset + 3];
                i5 = ((log[t1 & 0xff] & 0xff)) ^ ((log[(t2 >> 8) & 0xff] & 0xff) << 8) ^ ((log[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (log[t4 >>> 24] << 24) ^ rk[offset + 4];
                i6 = ((log[t2 & 0xff] & 0xff)) ^ ((log[(t3 >> 8) & 0xff] & 0xff) << 8) ^ ((log[(t4 >> 16) & 0xff] & 0xff) << 16) ^ (log[t1 >>> 24] << 24) ^ rk[offset + 5];
                i7 = ((log[t3 & 0xff] & 0xff)) ^ ((log[(t4 >> 8) & 0xff] & 0xff) << 8) ^ ((log[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (log[t2 >>> 24] << 24) ^ rk[offset + 6];
                i8 = ((log[t4 & 0xff] & 0xff)) ^ ((log[(t1 >> 8) & 0xff] & 0xff) << 8) ^ ((log[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (log[t3 >>> 24] << 24) ^ rk[offset + 7];
            }

            switch(i % 8) {
                case 0:
                    chars[i] = (char)(((chars[i]) ^ (i5 >> 16)));
                    break;
                case 1:
                    chars[i] = (char)(((chars[i]) ^ (i5)));
                    break;
                case 2:
                    chars[i] = (char)(((chars[i]) ^ (i6 >> 16)));
                    break;
                case 3:
                    chars[i] = (char)(((chars[i]) ^ (i6)));
                    break;
                case 4:
                    chars[i] = (char)(((chars[i]) ^ (i7 >> 16)));
                    break;
                case 5:
                    chars[i] = (char)(((chars[i]) ^ (i7)));
                    break;
                case 6:
                    chars[i] = (char)(((chars[i]) ^ (i8 >> 16)));
                    break;
                case 7:
                    chars[i] = (char)(((chars[i]) ^ (i8)));
                    break;
            }
        }

        return new String(chars);
    }
}
