/*
 * Parses a schedule string into a list of day numbers plus a start and an end time, and lets
 * callers move both times onto a given date and test whether a day is in the list. The constructor
 * runs parseSchedule once, and setDate then rewrites the date fields of the two public calendars
 * in place. Every delimiter, format pattern and message comes from decryptString passed through
 * ScheduleEvent.decode. decryptString builds shared static tables in keyTables on its first use,
 * then derives a key stream from the class and method name of one stack frame.
 */
package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Schedule parser.  Parses a pattern of days followed by a start and end time.
 */
public class Schedule {
    /**
     * Integer day numbers in the order parsed. A list that repeats a number keeps the duplicate.
     */
    private List days = new ArrayList();
    /**
     * Reassigned by parseSchedule; setDate then changes both calendars in place rather than
     * replacing them.
     */
    public Calendar startCalendar;
    public Calendar endCalendar;

    /**
     * Built during class initialisation, so this is the first decryptString call; it runs
     * initKeyTables, which fixes the frame index in keyTables[7] from this call's stack.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleEvent.decode(decryptString("")));
    /**
     * Null until the first decryptString call. initKeyTables fills it: 0 sbox, 1 to 4 round
     * tables, 5 expanded key, 6 seed state, 7 stack frame index.
     */
    private static Object[] keyTables;

    public Schedule(String schedule) {
        parseSchedule(schedule);
    }

    /**
     * Copies year and day-of-year onto both calendars and keeps their time of day. If end then
     * falls before start, the window crosses midnight, so end moves to the next day: start 22:00
     * and end 06:00 on day 100 become 22:00 on day 100 to 06:00 on day 101.
     */
    public void setDate(Calendar currentCalendar) {
        startCalendar.set(Calendar.DAY_OF_YEAR, currentCalendar.get(Calendar.DAY_OF_YEAR));
        startCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));

        endCalendar.set(Calendar.DAY_OF_YEAR, currentCalendar.get(Calendar.DAY_OF_YEAR));
        endCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));

        if (endCalendar.before(startCalendar)) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * The first component holds the days and the second the times. A missing component or a
     * non-numeric day escapes the constructor as ArrayIndexOutOfBoundsException or
     * NumberFormatException; only time parse failures are wrapped.
     */
    private void parseSchedule(String scheduleString) {
        String[] components = scheduleString.split(ScheduleEvent.decode(decryptString("")));
        // Parse days.
        if (components[0].contains(ScheduleEvent.decode(decryptString("")))) {
            String[] range = components[0].split(ScheduleEvent.decode(decryptString("")));
            Integer start = Integer.parseInt(range[0]);
            Integer end   = Integer.parseInt(range[1]);
            // Inclusive range: start 1 and end 5 add 1,2,3,4,5, while start greater than end adds
            // nothing.
            for (int i=start; i<=end; i++) {
                days.add(i);
            }
        } else {
            String[] dates = components[0].split(ScheduleEvent.decode(decryptString("")));
            for (int i=0; i<dates.length; i++) {
                days.add(Integer.parseInt(dates[i]));
            }
        }
        // Parse times
        String[] parts = components[1].split(ScheduleEvent.decode(decryptString("")));
        // Each calendar takes the instant parsed by the shared dateFormat, so its date fields are
        // whatever the pattern leaves until setDate overwrites them.
        try {
            startCalendar = Calendar.getInstance(Locale.US);
            startCalendar.setTime(dateFormat.parse(parts[0]));

            endCalendar = Calendar.getInstance(Locale.US);
            endCalendar.setTime(dateFormat.parse(parts[1]));
        } catch (ParseException e) {
            // The bad times text is logged and rethrown as IllegalArgumentException, so no
            // Schedule is built without both calendars.
            TSLog.e(ScheduleEvent.decode(decryptString("")) + components[1]);
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Autoboxes value to Integer so List.contains can match the Integer elements added during
     * parsing.
     */
    public Boolean containsDay(int value) {
        return days.contains(value);
    }

    @Override
    public String toString() {
        // Each literal piece is decrypted again on every call.
        return ScheduleEvent.decode(decryptString("")) + dateFormat.format(startCalendar.getTime()) + ScheduleEvent.decode(decryptString("")) + dateFormat.format(endCalendar.getTime()) + ScheduleEvent.decode(decryptString("")) + days + ScheduleEvent.decode(decryptString(""));
    }


/*------------------------------------- Obfuscator Decryptor ----------------------------------------*/

    static final private int rotateRight(int x, int n) {
        // x << -n works because Java masks int shift distances to 5 bits, so for n = 8 the left
        // shift is by 24.
        return x >>> n | x << -n;
    }

    /**
     * With a 256-entry table every index is 0 to 255, so the first return is taken. The top byte
     * needs no mask because shifting left by 24 discards the sign-extension bits.
     */
    static final private int subWord(byte[] sbox, int x) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[x >> 24 & 0xff] << 24 | (sbox[x >> 16 & 0xff] & 0xff) << 16
                | (sbox[x >> 8 & 0xff] & 0xff) << 8 | sbox[x & 0xff] & 0xff;
        } catch (Exception e) {
        }
        try {
            return sbox[x & 0x7f] >> 8;
        } catch (Exception e) {
        }
        return fallback;
    }

    /**
     * Builds AES-style tables. pow lists successive powers of 3 in GF(2^8) modulo 0x11b, and sbox
     * maps each value through its inverse, pow[255 - i], then an affine step. T0 to T3 fold the
     * substitution and column mixing into single lookups, and rCon holds successive doublings.
     * These feed the key expansion that follows.
     */
    static final private void initKeyTables() {
        int[] pow = new int[256];
        for (int i = 0, x = 1; i < 256; i++, x ^= x << 1 ^ (x >>> 7) * 0x11b) {
            pow[i] = x;
        }

        byte[] sbox = new byte[256];
        // Zero has no inverse and never appears in pow, so its entry is set directly.
        sbox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            int x = pow[255 - i];
            // Duplicating the byte into bits 8 to 15 lets the right shifts by 4 to 7 act as
            // rotations of the low byte, which gives the affine transform.
            x |= x << 8;
            sbox[pow[i]] = (byte) ((x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63);
        }

        int[] T0 = new int[256], T1 = new int[256], T2 = new int[256], T3 = new int[256];
        for (int i = 0; i < 256; i++) {
            int s2 = sbox[i] & 0xff;
            // s3 is 2·s, so T0 packs 3s, s, s and 2s from the top byte down. T1 to T3 are byte
            // rotations of it, so a round indexes four tables instead of rotating words.
            int s3 = s2 << 1 ^ (s2 >>> 7) * 0x11b;
            T0[i] = (s2 ^ s3) << 24 ^ s2 << 16 ^ s2 << 8 ^ s3;
            T1[i] = T0[i] << 8 | T0[i] >>> 24;
            T2[i] = T0[i] << 16 | T0[i] >>> 16;
            T3[i] = T0[i] << 24 | T0[i] >>> 8;
        }

        int[] rCon = new int[30];
        for (int i = 0, x = 1; i < 30; i++, x = x << 1 ^ (x >>> 7) * 0x11b) {
            rCon[i] = x;
        }

        // Cipher key
        byte[] rawKey = new byte[16];
        try {
            rawKey[0] = 0;
            rawKey[1] = 0;
            rawKey[2] = 0;
            rawKey[3] = 0;
            rawKey[4] = 0;
            rawKey[5] = 0;
            rawKey[6] = 0;
            rawKey[7] = 0;
        } finally {
            rawKey[8] = 0;
            rawKey[9] = 0;
            rawKey[10] = 0;
            rawKey[11] = 0;
            rawKey[12] = 0;
            rawKey[13] = 0;
            rawKey[14] = 0;
            rawKey[15] = 0;
        }

        // 16 bytes give keySize 4 and nR 10, so key holds 4 × 11 = 44 words.
        int keySize = rawKey.length / 4;
        int nR = keySize + 6;
        int[] key = new int[4 * (nR + 1)];
        for (int i = 0; i < 4 * keySize; i += 4) {
            // Words are little-endian, with byte i in bits 0 to 7. The top byte needs no mask
            // because the shift by 24 drops its sign bits.
            key[i >> 2] = (rawKey[i] & 0xff) | (rawKey[i + 1] & 0xff) << 8 |
                    (rawKey[i + 2] & 0xff) << 16 | rawKey[i + 3] << 24;
        }

        // Every keySize-th word is rotated, substituted and mixed with rCon; k / keySize − 1 runs
        // from 0 to 9 here. The keySize > 6 branch applies only to keys longer than 24 bytes, so
        // it never runs for this 16-byte key.
        for (int i = keySize, k = i; i < 4 * (nR + 1); i++) {
            int temp = key[i - 1];
            if (k % keySize == 0) {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rCon[k / keySize - 1];
            } else if (keySize > 6 && k % keySize == 4) {
                temp = subWord(sbox, temp);
            }
            key[i] = key[i - keySize] ^ temp;
            k++;
        }

        // Seed values mixed with the caller's hash
        int[] state = {0, 0, 0, 0};

        // Package em up for future use
        keyTables = new Object[8];
        keyTables[0] = sbox;
        keyTables[1] = T0;
        keyTables[2] = T1;
        keyTables[3] = T2;
        keyTables[4] = T3;
        keyTables[5] = key;
        keyTables[6] = state;

        // Obtain stackframe which points at calling package.method
        locateCallerIndex();
    }

    /**
     * Walks the stack from index 1, hashing each frame's class name followed by its method name.
     * The first index whose hash equals id goes into keyTables[7]; exceptions store 4 or 3
     * instead.
     */
    static final private void locateCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int stackLength = stack.length;
            // Hash code of the class and method name of the stack frame to match on.
            int id = 1644020762;
            for (int i = 1; i < stackLength; i++) {  // <-- skip the first frame
                StringBuilder frameName = new StringBuilder();
                try {
                    frameName = frameName.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    keyTables[7] = 4;
                } finally {
                    if (frameName.toString().hashCode() == id) {
                        keyTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            keyTables[7] = 3;
        }
    }

    /**
     * The frame hash at keyTables[7], XORed with the seed words, forms a 128-bit state. At every
     * eighth char the state is encrypted, so each block of 8 chars uses the previous block's
     * output. Each char is XORed with a 16-bit half of that output, which means applying the same
     * key stream twice restores the input.
     */
    static final String decryptString(String strval) {
        if (keyTables == null) {
            initKeyTables();
        }
        // The key stream depends on the class and method name of the caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int calleeHash = new StringBuilder().append(stack[(int) keyTables[7]].getClassName()).append(stack[(int) keyTables[7]].getMethodName()).toString().hashCode();
        int s0, s1, s2, s3;
        int t0, t1, t2, t3;
        int u0, u1, u2, u3;
        int[] state = (int[]) keyTables[6];
        s0 = calleeHash ^ state[0];
        s1 = calleeHash ^ state[1];
        s2 = calleeHash ^ state[2];
        s3 = calleeHash ^ state[3];

        int[] k = (int[]) keyTables[5];
        int[] t0k = (int[]) keyTables[1];
        int[] t1k = (int[]) keyTables[2];
        int[] t2k = (int[]) keyTables[3];
        int[] t3k = (int[]) keyTables[4];
        byte[] s4k = (byte[]) keyTables[0];
        // 44 / 4 − 2 = 9. The paired loop runs r = 4, 12, 20, 28, giving 8 rounds; then come one
        // round with words 36 to 39 and the final substitution with words 40 to 43.
        int nR = k.length / 4 - 2;

        char[] strarr = strval.toCharArray();

        for (int i = 0, len = strarr.length; i < len; i++) {
            if (i % 8 == 0) {

                t0 = s0 ^ k[0];
                t1 = s1 ^ k[1];
                t2 = s2 ^ k[2];
                t3 = s3 ^ k[3];

                for (int r = 4; r < 4 * nR; r += 8) {
                    u0 = t0k[t0 & 0xff] ^ t1k[t1 >> 8 & 0xff] ^ t2k[t2 >> 16 & 0xff] ^ t3k[t3 >>> 24] ^ k[r];
                    u1 = t0k[t1 & 0xff] ^ t1k[t2 >> 8 & 0xff] ^ t2k[t3 >> 16 & 0xff] ^ t3k[t0 >>> 24] ^ k[r + 1];
                    u2 = t0k[t2 & 0xff] ^ t1k[t3 >> 8 & 0xff] ^ t2k[t0 >> 16 & 0xff] ^ t3k[t1 >>> 24] ^ k[r + 2];
                    u3 = t0k[t3 & 0xff] ^ t1k[t0 >> 8 & 0xff] ^ t2k[t1 >> 16 & 0xff] ^ t3k[t2 >>> 24] ^ k[r + 3];

                    t0 = t0k[u0 & 0xff] ^ t1k[u1 >> 8 & 0xff] ^ t2k[u2 >> 16 & 0xff] ^ t3k[u3 >>> 24] ^ k[r + 4];
                    t1 = t0k[u1 & 0xff] ^ t1k[u2 >> 8 & 0xff] ^ t2k[u3 >> 16 & 0xff] ^ t3k[u0 >>> 24] ^ k[r + 5];
                    t2 = t0k[u2 & 0xff] ^ t1k[u3 >> 8 & 0xff] ^ t2k[u0 >> 16 & 0xff] ^ t3k[u1 >>> 24] ^ k[r + 6];
                    t3 = t0k[u3 & 0xff] ^ t1k[u0 >> 8 & 0xff] ^ t2k[u1 >> 16 & 0xff] ^ t3k[u2 >>> 24] ^ k[r + 7];
                }

                u0 = t0k[t0 & 0xff] ^ t1k[t1 >> 8 & 0xff] ^ t2k[t2 >> 16 & 0xff] ^ t3k[t3 >>> 24] ^ k[4 * nR];
                u1 = t0k[t1 & 0xff] ^ t1k[t2 >> 8 & 0xff] ^ t2k[t3 >> 16 & 0xff] ^ t3k[t0 >>> 24] ^ k[4 * nR + 1];
                u2 = t0k[t2 & 0xff] ^ t1k[t3 >> 8 & 0xff] ^ t2k[t0 >> 16 & 0xff] ^ t3k[t1 >>> 24] ^ k[4 * nR + 2];
                u3 = t0k[t3 & 0xff] ^ t1k[t0 >> 8 & 0xff] ^ t2k[t1 >> 16 & 0xff] ^ t3k[t2 >>> 24] ^ k[4 * nR + 3];

                s0 = (s4k[u0 & 0xff] & 0xff) ^ ((s4k[u1 >> 8 & 0xff] & 0xff) << 8) ^
                        ((s4k[u2 >> 16 & 0xff] & 0xff) << 16) ^ (s4k[u3 >>> 24] << 24) ^ k[4 * (nR + 1)];
                s1 = (s4k[u1 & 0xff] & 0xff) ^ ((s4k[u2 >> 8 & 0xff] & 0xff) << 8) ^
                        ((s4k[u3 >> 16 & 0xff] & 0xff) << 16) ^ (s4k[u0 >>> 24] << 24) ^ k[4 * (nR + 1) + 1];
                s2 = (s4k[u2 & 0xff] & 0xff) ^ ((s4k[u3 >> 8 & 0xff] & 0xff) << 8) ^
                        ((s4k[u0 >> 16 & 0xff] & 0xff) << 16) ^ (s4k[u1 >>> 24] << 24) ^ k[4 * (nR + 1) + 2];
                s3 = (s4k[u3 & 0xff] & 0xff) ^ ((s4k[u0 >> 8 & 0xff] & 0xff) << 8) ^
                        ((s4k[u1 >> 16 & 0xff] & 0xff) << 16) ^ (s4k[u2 >>> 24] << 24) ^ k[4 * (nR + 1) + 3];
            }

            // Compound assignment narrows to char and keeps only the low 16 bits. Even cases take
            // the high half of a state word through >> 16, and odd cases take its low half.
            switch (i % 8) {
                case 0:
                    strarr[i] ^= s0 >> 16;
                    break;
                case 1:
                    strarr[i] ^= s0;
                    break;
                case 2:
                    strarr[i] ^= s1 >> 16;
                    break;
                case 3:
                    strarr[i] ^= s1;
                    break;
                case 4:
                    strarr[i] ^= s2 >> 16;
                    break;
                case 5:
                    strarr[i] ^= s2;
                    break;
                case 6:
                    strarr[i] ^= s3 >> 16;
                    break;
                case 7:
                    strarr[i] ^= s3;
                    break;
            }
        }
        return new String(strarr);
    }
}
