/*
 * Parses a schedule string into either a set of weekdays or an explicit start date with an
 * optional end date, plus a daily start and end time, and answers whether a Calendar falls inside
 * it. The constructor runs parse, which fills startTime, endTime, days and dateRangeSet. For
 * weekly schedules, isActiveAt calls alignToDate first, which moves both times onto the tested
 * date. The static half of the class builds lookup tables and an expanded key once, on the first
 * decryptString call. decryptString then XORs each char with a key stream whose starting state
 * comes from the hash of a caller's class and method name, taken at a stack depth that
 * locateCaller records.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Schedule {


    /**
     * Holds day numbers exactly as parsed, and isActiveAt compares them with Calendar.DAY_OF_WEEK
     * (Sunday is 1, Saturday is 7), so parsed values only match if they use that numbering. It
     * stays empty when an explicit date range is parsed.
     */
    private List<Integer> days = new ArrayList<>();

    /**
     * Set only when the first field matches datePattern; the weekday check and the date shift in
     * alignToDate are then skipped.
     */
    private boolean dateRangeSet = false;
    /**
     * Public and mutated in place by alignToDate and parse, so anyone holding these references
     * sees the shifted dates.
     */
    public Calendar startTime;
    public Calendar endTime;


    /**
     * Used only by toString to print the two times.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat(decryptString(ScheduleEvent.decryptString("")));
    /**
     * Decides in parse whether the first field is an explicit date or a range of days.
     */
    private static Pattern datePattern = Pattern.compile(decryptString(ScheduleEvent.decryptString("")));

    /**
     * Malformed input makes parse throw (NumberFormatException or ArrayIndexOutOfBoundsException),
     * so no Schedule is returned.
     */
    public Schedule(String schedule) {
        parse(schedule);
    }

    /**
     * Returns whether the given time falls inside this schedule. With an explicit date range
     * the days of the week are not checked.
     */
    public boolean isActiveAt(Calendar test) {

        if (!dateRangeSet) {
            // This mutates startTime and endTime, so the result of a later isExpired call depends
            // on the last date tested here.
            alignToDate(test);
            // Does the schedule happen on this day?
            int today = test.get(Calendar.DAY_OF_WEEK);

            if (!containsDay(today)) {
                return false;
            }
        }

        // The comparison is strict, so a test time equal to endTime gives false.
        return test.before(endTime);
    }

    public boolean hasDateRange() {
        return dateRangeSet;
    }

    public boolean isExpired() {
        // For a weekly schedule, endTime carries the date from parse (the day of construction) or
        // from the last alignToDate call.
        return Calendar.getInstance(Locale.US).after(endTime);
    }

    /**
     * The schedule contains only the time range, not the date. Shift it onto relativeTo's date.
     */
    public void alignToDate(Calendar relativeTo) {
        // With a date range, the fields already hold real dates and are left alone.
        if (!dateRangeSet) {
            // set to the given date
            startTime.set(Calendar.DAY_OF_YEAR, relativeTo.get(Calendar.DAY_OF_YEAR));
            startTime.set(Calendar.YEAR, relativeTo.get(Calendar.YEAR));

            // end date should start the same date, or the next day if the time is before startTime
            // i.e. when "11:00-08:00", the 11am must be the 10th, and the 8am the 11th
            endTime.set(Calendar.DAY_OF_YEAR, relativeTo.get(Calendar.DAY_OF_YEAR));
            endTime.set(Calendar.YEAR, relativeTo.get(Calendar.YEAR));
            // Example: relativeTo is day 100, start is 11:00 and end is 08:00. End at 08:00 on day
            // 100 is before start, so it moves to day 101. Equal times stay on the same day, which
            // gives an empty window.
            if (endTime.before(startTime)) {
                endTime.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    private void parse(String schedule) {

        // Field 0 holds the days or the start date, and field 1 holds the time range. Input with
        // fewer than two fields fails when field 1 is read.
        String[] userSchedule = schedule.split(decryptString(ScheduleEvent.decryptString("")));

        // getInstance gives the current date and time. In weekly mode the date parts stay at today
        // until alignToDate replaces them.
        startTime = Calendar.getInstance(Locale.US);
        endTime = Calendar.getInstance(Locale.US);

        if (userSchedule[0].contains(decryptString(ScheduleEvent.decryptString(""))) ) {
            // a range: either an explicit date range or a range of days
            if (datePattern.matcher(userSchedule[0]).matches()) {
                // explicit date: set the date portion of the timestamps
                dateRangeSet = true;
                String[] startDate = userSchedule[0].split(decryptString(ScheduleEvent.decryptString("")));
                startTime.set(Calendar.YEAR, Integer.parseInt(startDate[0]));
                // Calendar.MONTH counts from zero, so a parsed 3 becomes 2, which is March.
                startTime.set(Calendar.MONTH, Integer.parseInt(startDate[1]) - 1);
                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(startDate[2]));

                // the end may carry a date too
                if (datePattern.matcher(userSchedule[1]).matches()) {
                    String[] endDate = userSchedule[1].split(decryptString(ScheduleEvent.decryptString("")));
                    endTime.set(Calendar.YEAR, Integer.parseInt(endDate[0]));
                    endTime.set(Calendar.MONTH, Integer.parseInt(endDate[1]) - 1);
                    endTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDate[2]));
                    // Field 1 is rebuilt from the time parts of both dates, so the time parsing
                    // below sees the same shape as in the weekly form.
                    userSchedule[1] = startDate[3] + decryptString(ScheduleEvent.decryptString("")) + endDate[3];
                } else {
                    // no end date, so the schedule covers only the start date
                    endTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
                    endTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                String[] weekRange = userSchedule[0].split(decryptString(ScheduleEvent.decryptString("")));
                Integer startDay = Integer.parseInt(weekRange[0]);
                Integer endDay = Integer.parseInt(weekRange[1]);
                // The range is inclusive: 2 and 6 add 2, 3, 4, 5 and 6. If the start day is
                // greater than the end day, nothing is added and containsDay is always false.
                for (int rangeDay = startDay; rangeDay <= endDay; rangeDay++) {
                    days.add(rangeDay);
                }
            }
        } else {
            // a list of days
            String[] userDays = userSchedule[0].split(decryptString(ScheduleEvent.decryptString("")));
            // Duplicates are kept; they do not change the result of contains.
            for (int i = 0; i < userDays.length; i++) {
                days.add(Integer.parseInt(userDays[i]));
            }
        }

        // The time range splits into a start and an end, and each of those splits into an hour and
        // a minute.
        String[] start_end = userSchedule[1].split(decryptString(ScheduleEvent.decryptString("")));
        String[] start = start_end[0].split(decryptString(ScheduleEvent.decryptString("")));
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(start[1]));
        // Clearing seconds and milliseconds removes the leftovers from getInstance, so before()
        // compares to the minute.
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        String[] end = start_end[1].split(decryptString(ScheduleEvent.decryptString("")));
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(end[1]));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // An overnight date-range window, such as 22:00 to 06:00, moves its end to the next day
        // here. Weekly windows get the same shift in alignToDate.
        if (dateRangeSet && endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    public Boolean containsDay(int day) {
        // The int is boxed to Integer, and contains matches by equals.
        return days.contains(day);
    }

    @Override
    public String toString() {
        // In date-range mode, days prints as an empty list.
        return decryptString(ScheduleEvent.decryptString("")) +
                timeFormat.format(startTime.getTime()) +
                decryptString(ScheduleEvent.decryptString("")) +
                timeFormat.format(endTime.getTime()) + decryptString(ScheduleEvent.decryptString("")) + days + decryptString(ScheduleEvent.decryptString(""));
    }


    /**
     * Built lazily by initKeyTables. Slot 0 is the substitution table, 1 to 4 are the round
     * tables, 5 is the expanded key, 6 is the state mask and 7 is the stack depth.
     */
    private static Object[] keyTables;

    private static final int rotateRight(int value, int places) {
        // Java masks shift counts to five bits, so -places acts as 32 - places.
        // rotateRight(0x11223344, 8) gives 0x44112233.
        return value >>> places | value << (-places);
    }

    private static final int subWord(byte[] box, int value) {
        // Each of the four bytes is replaced through box. The top byte needs no mask because
        // shifting by 24 drops its sign-extended bits.
        return (((box[value >> 24 & 0xFF] << 24) | (box[value >> 16 & 0xFF] & 0xFF) << 16) | (box[value >>  8 & 0xFF] & 0xFF) <<  8) | (box[value        & 0xFF] & 0xFF);
    }

    private static final void initKeyTables() {
        int[] ff = new int[256];

        byte[] sBox = new byte[256];

        int[] iT1 = new int[256];

        int[] iT2 = new int[256];

        int[] iT3 = new int[256];
        int[] iT4 = new int[256];
        int[] ffm = new int[30];

        byte[] keyBytes = {
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00, 
            (byte)0x00 
        };

        int pe = 0x00000001;

        for (int i = 0; i < 256; i++)
        {
            // ff[i] holds the i-th power produced by the shift-and-reduce step below, so ff also
            // maps exponents back to byte values.
            ff[i] = pe;

            pe ^= (pe << 1) ^ ((pe >>> 7) * 283);
        }

        // Byte 0 has no power in ff, so its entry is set directly.
        sBox[0] = 0x63;

        try
        {
            for (int i = 0; i < 0x000000FF; i++)
            {
                // Index 255 - i gives the inverse power. OR-ing with itself shifted by 8 lets the
                // right shifts below act as byte rotations.
                int me = ff[0x000000FF - i];
                me = me |  me << 8;
                sBox[ff[i]] = (byte) (me ^ (me >> 4) ^ (me >> 5) ^ (me >> 6) ^ (me >> 7) ^ 0x63);
            }

            for (int i = 0; i < 256; i++)
            {
                pe = sBox[i] & 0x000000FF;

                // q is pe doubled by the same shift-and-reduce step used for ff.
                int q = (pe << 1) ^ ((pe >>> 7) * 283);

                iT1[i] = (int)(((pe ^ q) << 24) ^ (pe << 16) ^ (pe << 8) ^ (q));

                // The negative shift counts make these rotations by 8, 16 and 24 bits, so each
                // table is iT1 rotated.
                iT2[i] = iT1[i] << 8 | iT1[i] >>> (-8);
                iT3[i] = iT1[i] << 16 | iT1[i] >>> (-16);
                iT4[i] = iT1[i] << 24 | iT1[i] >>> (-24);
            }

            pe = 0x00000001;

            for (int i = 0; i < 30; i++)
            {
                ffm[i] = pe;

                pe = pe << 1 ^ (pe >>> 7) * 283;
            }
        }
        catch (Exception ex)
        {

        }

        byte[] key = new byte[16];

        try
        {
            for (int i = 0; i < 8; i++)
            {
                key[i] = keyBytes[i];
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {
            // Running in finally copies the upper eight bytes even if the first loop threw.
            for (int i = 8; i < 16; i++)
            {
                key[i] = keyBytes[i];
            }
        }

        // With 16 key bytes, kc is 4 words, roundKeys is 10 and keyMatrix has 44 words.
        int kc = keyBytes.length / 4;
        int roundKeys = kc + 6;
        int[] keyMatrix = new int[(roundKeys + 1) * 4];

        try
        {

            int i = 0;

            int ii = 0;

            while (ii<key.length)
            {
                // Since + binds tighter than &, the index is ((i >> 2) * 4 + i) & 3, which equals
                // i for i from 0 to 3. Bytes are packed low byte first.
                keyMatrix[(i >> 2) * 4 + i & 3] = (int) ((key[ii] & 0xFF) | (key[ii + 1] & 0xFF) <<  8 | (key[ii + 2] & 0xFF) << 16 | key[ii + 3] << 24);
                ii += 4;
                i++;
            }
        }
        catch (Exception ex)
        {

        }

        int w = 0;
        try
        {
            // Each new word XORs the word kc places back with the previous word. Every kc-th word
            // is first rotated, substituted and XORed with ffm.
            for (int i = kc; i < ((roundKeys + 1) << 2); i++)
            {
                w = keyMatrix[(i - 1 >> 2) * 4 + (i - 1 & 3)];

                if (((i % kc) == 0))
                {
                    w = subWord(sBox, rotateRight(w, 8)) ^ ffm[i / kc - 1];
                }
                else
                {
                    if ((kc > 6) && ((i % kc) == 4))
                    {
                        w = subWord(sBox, w);
                    }
                }

                keyMatrix[(i >> 2) * 4 + (i & 3)] = (int) (keyMatrix[(i - kc >> 2) * 4 + (i - kc & 3)] ^ w);
            }
        }
        catch (Exception ex)
        {

        }

        int[] keyMask = {
                0x00000000, 
                0x00000000, 
                0x00000000, 
                0x00000000 
        };

        // slot 7 holds the stack depth of the calling method, set by locateCaller()
        keyTables = new Object[] {
            sBox,
            iT1,
            iT2,
            iT3,
            iT4,
            keyMatrix,
            keyMask,
            null
        };

        // Must run after keyTables is assigned, because it writes slot 7.
        locateCaller();
    }

    private static final void locateCaller() {
        try {
            StackTraceElement[] trace =
                Thread.currentThread().getStackTrace();
            int nSize = trace.length;
            int callerHash = 1812975847;
            // Records the first frame from index 1 whose class plus method name hashes to
            // callerHash. If no frame matches, slot 7 stays null, and the Integer cast in
            // decryptString then throws.
            for (int i = 1; i < nSize; i++) {
                StringBuilder sb = new StringBuilder();

                try {
                    try {
                        sb = sb.append(trace[i].getClassName())
                          .append(trace[i].getMethodName());
                    } catch (Exception e) {
                        keyTables[7] = 4;
                    }
                } finally {
                    // Checking in finally means the match test runs even when reading a frame
                    // threw.
                    if (sb.toString().hashCode() == callerHash) {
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
     * Decrypts an obfuscated string. The key stream is seeded from the class and method name
     * of the caller found at the recorded stack depth.
     */
    static final String decryptString(String encrypted) {
        // The tables are built on the first call, and every later call reuses them.
        if (keyTables == null) {
            initKeyTables();
        }

        StackTraceElement[] trace =
            Thread.currentThread().getStackTrace();

        // The key stream depends on the frame at the recorded depth, so the same input gives
        // different output when that frame is a different class or method.
        int callerHash = (trace[(Integer) keyTables[7]].getClassName() +
                  trace[(Integer) keyTables[7]].getMethodName()).hashCode();

        int[] keyMask = (int[]) keyTables[6];

        int s0 = callerHash ^ keyMask[0];
        int s1 = callerHash ^ keyMask[1];
        int s2 = callerHash ^ keyMask[2];
        int s3 = callerHash ^ keyMask[3];

        int[] keyMatrix = (int[]) keyTables[5];

        int[] iT1 = (int[]) keyTables[1];

        int[] iT2 = (int[]) keyTables[2];

        int[] iT3 = (int[]) keyTables[3];

        int[] iT4 = (int[]) keyTables[4];
        byte[] sBox = (byte[]) keyTables[0];

        // toCharArray gives a separate array to change. The output has the same length, and empty
        // input returns an empty string.
        char[] encChars = encrypted.toCharArray();

        try {
            for (int me = 0, mi = encChars.length; me < mi; me++) {
                // Each block of eight chars uses one new 128-bit block. The state is transformed
                // in place, so each block comes from the previous block's output.
                if ((me % 8) == 0) {
                    // encrypt the previous state block to get the key stream for the next 8 chars
                    int r0 = s0 ^ keyMatrix[0];
                    int r1 = s1 ^ keyMatrix[1];
                    int r2 = s2 ^ keyMatrix[2];
                    int r3 = s3 ^ keyMatrix[3];

                    int k;
                    // k takes the values 4, 12, 20 and 28, which is two rounds per pass. After one
                    // more round at 418, k is 36, so the last step reads words 40 to 43.
                    for (k = 4; k < 36; k += 8) {
                        int t0 = iT1[r0 & 0xFF] ^ iT2[r1 >> 8 & 0xFF] ^ iT3[r2 >> 16 & 0xFF] ^ iT4[r3 >>> 24] ^ keyMatrix[k];
                        int t1 = iT1[r1 & 0xFF] ^ iT2[r2 >> 8 & 0xFF] ^ iT3[r3 >> 16 & 0xFF] ^ iT4[r0 >>> 24] ^ keyMatrix[k + 1];
                        int t2 = iT1[r2 & 0xFF] ^ iT2[r3 >> 8 & 0xFF] ^ iT3[r0 >> 16 & 0xFF] ^ iT4[r1 >>> 24] ^ keyMatrix[k + 2];
                        int t3 = iT1[r3 & 0xFF] ^ iT2[r0 >> 8 & 0xFF] ^ iT3[r1 >> 16 & 0xFF] ^ iT4[r2 >>> 24] ^ keyMatrix[k + 3];

                        r0 = iT1[t0 & 0xFF] ^ iT2[t1 >> 8 & 0xFF] ^ iT3[t2 >> 16 & 0xFF] ^ iT4[t3 >>> 24] ^ keyMatrix[k + 4];
                        r1 = iT1[t1 & 0xFF] ^ iT2[t2 >> 8 & 0xFF] ^ iT3[t3 >> 16 & 0xFF] ^ iT4[t0 >>> 24] ^ keyMatrix[k + 5];
                        r2 = iT1[t2 & 0xFF] ^ iT2[t3 >> 8 & 0xFF] ^ iT3[t0 >> 16 & 0xFF] ^ iT4[t1 >>> 24] ^ keyMatrix[k + 6];
                        r3 = iT1[t3 & 0xFF] ^ iT2[t0 >> 8 & 0xFF] ^ iT3[t1 >> 16 & 0xFF] ^ iT4[t2 >>> 24] ^ keyMatrix[k + 7];
                    }

                    int t0 = iT1[r0 & 0xFF] ^ iT2[r1 >> 8 & 0xFF] ^ iT3[r2 >> 16 & 0xFF] ^ iT4[r3 >>> 24] ^ keyMatrix[k];
                    int t1 = iT1[r1 & 0xFF] ^ iT2[r2 >> 8 & 0xFF] ^ iT3[r3 >> 16 & 0xFF] ^ iT4[r0 >>> 24] ^ keyMatrix[k + 1];
                    int t2 = iT1[r2 & 0xFF] ^ iT2[r3 >> 8 & 0xFF] ^ iT3[r0 >> 16 & 0xFF] ^ iT4[r1 >>> 24] ^ keyMatrix[k + 2];
                    int t3 = iT1[r3 & 0xFF] ^ iT2[r0 >> 8 & 0xFF] ^ iT3[r1 >> 16 & 0xFF] ^ iT4[r2 >>> 24] ^ keyMatrix[k + 3];
                    int kOff = k + 4;

                    // The final round uses only sBox and skips the mixing tables.
                    s0 = (sBox[t0 & 0xFF] & 0xFF ^ (sBox[t1 >>  8 & 0xFF] & 0xFF) <<  8 ^ (sBox[t2 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[t3 >>> 24] << 24 ^ keyMatrix[kOff]);
                    s1 = (sBox[t1 & 0xFF] & 0xFF ^ (sBox[t2 >>  8 & 0xFF] & 0xFF) <<  8 ^ (sBox[t3 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[t0 >>> 24] << 24 ^ keyMatrix[kOff + 1]);
                    s2 = (sBox[t2 & 0xFF] & 0xFF ^ (sBox[t3 >>  8 & 0xFF] & 0xFF) <<  8 ^ (sBox[t0 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[t1 >>> 24] << 24 ^ keyMatrix[kOff + 2]);
                    s3 = (sBox[t3 & 0xFF] & 0xFF ^ (sBox[t0 >>  8 & 0xFF] & 0xFF) <<  8 ^ (sBox[t1 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[t2 >>> 24] << 24 ^ keyMatrix[kOff + 3]);
                }

                // Each char is XORed with 16 state bits: the high half of a word at even
                // positions, the low half at odd ones. For example, position 5 uses the low half
                // of s2. XOR undoes itself, so the same stream applied twice gives back the input.
                switch(me % 8) {
                    case 0: {
                        encChars[me] ^= (char)(s0 >> 16);
                        break;
                    }

                    case 1: {
                        encChars[me] ^= (char) s0;
                        break;
                    }

                    case 2: {
                        encChars[me] ^= (char)(s1 >> 16);
                        break;
                    }

                    case 3: {
                        encChars[me] ^= (char) s1;
                        break;
                    }

                    case 4: {
                        encChars[me] ^= (char)(s2 >> 16);
                        break;
                    }

                    case 5: {
                        encChars[me] ^= (char) s2;
                        break;
                    }

                    case 6: {
                        encChars[me] ^= (char)(s3 >> 16);
                        break;
                    }

                    case 7: {
                        encChars[me] ^= (char) s3;
                        break;
                    }
                }
            }
        } catch (Exception ex) {

        }

        // A new String is built from the changed array, so the argument is left unchanged.
        return new String(encChars);

    }

}
