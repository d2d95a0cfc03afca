/*
 * Runs one high-accuracy fused-location request for a single position fix, gathers the candidate
 * fixes and reports the most accurate one. A static factory builds the request and calls start,
 * which reads limits from the options and asks the fused provider to send up to maxAttempts fixes
 * to LocationService through a PendingIntent whose action carries the request id; start also arms
 * a main-thread timeout. Each delivered fix goes through addLocation, which can mark the request
 * complete early when a fix is accurate enough. isComplete compares the collected count with
 * maxAttempts, and finish cancels the timer and the updates; if the request timed out, finish
 * first posts the best fix, or the request itself, on the EventBus. Option keys, extras keys and
 * log text are produced at run time by decodeString, which builds static tables once and XORs each
 * character with a generated keystream.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is identified by id, which is reused as the PendingIntent request code, as the
 * suffix of the intent action and in the result posted on timeout.
 */
public class SingleLocationRequest {
    /**
     * Action codes kept in action and passed to SecurityExceptionEvent when the location request
     * is refused.
     */
    public static final int ACTION_MOTION_CHANGE = 1;
    public static final int ACTION_GET_CURRENT_POSITION = 2;
    public static final int ACTION_PROVIDER_CHANGE = 3;
    
    /**
     * Number of fixes requested when the options give no attempt count; both context constructors
     * apply it.
     */
    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS = 3;
    public static final Float GOOD_ACCURACY_THRESHOLD = 10.0f;

    /**
     * Shared counter behind id; the static block starts it at 1000 and init pre-increments it, so
     * the first request gets 1001.
     */
    private static int nextId;
    
    public int id = 0;
    /**
     * Fixes needed before isComplete returns true; setting it to 0 makes any request count as
     * complete, because size >= 0 always holds.
     */
    public int maxAttempts = 3;
    public int action = 0;
    /**
     * Read by finish; finish clears it only when fixes were collected, so a request posted with no
     * fixes still shows true.
     */
    public Boolean timedOut = false;

    public TSCallback callback;

    /**
     * Seconds, multiplied by 1000 wherever a millisecond value is needed.
     */
    private int timeout;
    /**
     * Guards finish so the timer removal, update removal and event posting happen at most once.
     */
    private boolean finished = false;
    private Handler timerHandler;
    private Runnable timeoutRunnable;
    private PendingIntent pendingIntent;
    private GoogleApiClient googleApiClient;
    private Context context;
    /**
     * Null means addLocation judges accuracy against the stationary radius from Settings.
     */
    private Integer desiredAccuracy;

    private ArrayList locations = new ArrayList();
    /** Arguments passed to #getCurrentPosition */
    public JSONObject arguments;

    /**
     * Filled lazily by initCipherTables: slots 0 to 6 hold tables and slot 7 holds a stack depth
     * as an Integer.
     */
    private static Object[] cipherTables;

    static {
        nextId = 1000;
    }

    /**
     * Get Current Position for a motion change
     * @param context Context
     * @param googleApiClient GoogleApiClient
     * @param callback Callback
     * @return SingleLocationRequest
     */
    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        // Null options mean the Settings timeout and the default attempt count apply.
        SingleLocationRequest request =  new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_MOTION_CHANGE, null);
        return request;
    }

    /**
     * Get Current Position with 1-time location request
     * @param context Context
     * @param googleApiClient GoogleApiClient
     * @param options Request options
     * @param callback Callback
     * @return SingleLocationRequest
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, JSONObject options, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_GET_CURRENT_POSITION, options);
        return request;
    }

    /**
     * Same as the options overload but with a caller-chosen action code and no options.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, int action, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(action, null);
        return request;
    }

    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient) {
        init();
        // Posting the timeout to the main looper makes it run on the main thread whichever thread
        // calls start.
        this.timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        init();
        this.timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.callback = callback;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    /**
     * Wraps a fix that is already known: with maxAttempts 0, addLocation leaves the request
     * complete at once. timerHandler, googleApiClient and context stay null here.
     */
    public SingleLocationRequest(Location location) {
        init();
        this.maxAttempts = 0;
        this.action = ACTION_GET_CURRENT_POSITION;
        Bundle extras = location.getExtras();
        if (extras != null) {
            // The id tag is written only when the fix already carries extras; addLocation creates
            // a Bundle afterwards, so a fix without extras gets no id tag.
            extras.putInt(decodeString(EncodedStrings.get("")), id);
        }
        addLocation(location);
    }

    private void init() {
        // Pre-increment, so ids start at 1001 and each call moves the shared counter by one.
        this.id = ++SingleLocationRequest.nextId;
    }

    public void start(int action, @Nullable  JSONObject options) {
        // Kept so addLocation and getBestLocation can copy the options onto each fix's extras.
        this.arguments = options;
        this.action = action;

        // Settings supplies the default; a matching option below replaces it.
        timeout = Settings.getLocationTimeout();

        if (options != null) {
            // Each present value must parse as an int; getInt accepts numeric strings but throws
            // on text, and the catch then skips the fields not yet read, so they keep their
            // defaults.
            try {
                if (options.has(decodeString(EncodedStrings.get("")))) {
                    this.maxAttempts = options.getInt(decodeString(EncodedStrings.get("")));
                }
                if (options.has(decodeString(EncodedStrings.get("")))) {
                    this.timeout = options.getInt(decodeString(EncodedStrings.get("")));
                }
                // Desired accuracy
                if (options.has(decodeString(EncodedStrings.get("")))) {
                    this.desiredAccuracy = options.getInt(decodeString(EncodedStrings.get("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // numUpdates caps the deliveries at maxAttempts and expiration stops them after the
        // timeout, e.g. 30 s becomes 30000 ms; zero intervals ask for fixes as fast as the
        // provider can give them.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(this.maxAttempts)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        Intent locationIntent = new Intent(context, LocationService.class);

        // Appending the id makes the action distinct per request, e.g. id 1001 ends the action
        // with "1001", so LocationService can tell the requests apart.
        locationIntent.setAction(decodeString(EncodedStrings.get("")) + Integer.toString(id));
        // Using id as the request code together with FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same action and code.
        pendingIntent = PendingIntent.getService(context, id, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        try {
            // A missing location permission surfaces as SecurityException; it is logged and posted
            // with the action, and the timer below is armed anyway, so finish still runs later.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
        } catch (SecurityException e) {
            TSLog.e(decodeString(EncodedStrings.get("")) + e.getMessage());
            EventBus.getDefault().post(new SecurityExceptionEvent(e, action));
        }

        timeoutRunnable = createTimeoutHandler();
        // Fires after timeout seconds unless finish removes it first.
        timerHandler.postDelayed(timeoutRunnable, (timeout * 1000));
    }
    /**
     * Create the runnable that fires when this request times out.
     */
    private Runnable createTimeoutHandler() {
        return new TimeoutRunnable(this);
    }

    /**
     * Add a Location candidate to Request
     * @param location Location
     */
    public void addLocation(Location location) {
        // The fix is stored before the accuracy check, so it counts toward isComplete even when it
        // ends the request.
        locations.add(location);

        // If the location has an accuracy under requested desiredAccuracy, clear out maxAttempts so that the request counts as complete.
        if (desiredAccuracy != null) {
            // Example: desiredAccuracy 20 and a fix with accuracy 15 set maxAttempts to 0, so
            // isComplete turns true on this fix.
            if (location.getAccuracy() <= desiredAccuracy) {
                maxAttempts = 0;
            }
        } else {
            // If no specific desiredAccuracy is requested, use Settings.stationaryRadius as desiredAccuracy
            if (location.getAccuracy() <= Settings.getStationaryRadius().intValue()) {
                maxAttempts = 0;
            }
        }

        Bundle extras = location.getExtras();
        // Extras are created when absent so the keys below can always be written.
        if (extras == null) {
            location.setExtras(new Bundle());
            extras = location.getExtras();
        }
        if (this.arguments != null) {
            // The full options object is copied as a JSON string onto every fix.
            extras.putString(decodeString(EncodedStrings.get("")), this.arguments.toString());
        }
        // Only fixes that arrive while the request is still incomplete get this flag; the fix that
        // completes it does not.
        if (!isComplete()) {
            extras.putBoolean(decodeString(EncodedStrings.get("")), true);
        }
    }

    /**
     * Get the best Location that was recorded in list of attempts.
     *
     * @return Location with highest accuracy from list of attempts.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        // Linear scan for the lowest accuracy value; the first fix is compared with itself, and
        // the strict less-than keeps the earliest on ties, e.g. accuracies 12, 8, 8 choose the
        // second.
        for (Object aLocation : locations) {
            Location location = (Location) aLocation;
            if (bestLocation == null) {
                bestLocation = location;
            }
            if (location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        // An empty list returns null and touches no extras.
        if (bestLocation != null) {
            Bundle extras = bestLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
                bestLocation.setExtras(extras);
            }

            // One key is dropped from the chosen fix before it is returned.
            extras.remove(decodeString(EncodedStrings.get("")));
            // Copy a request option onto the location's extras.
            if (arguments != null) {
                // Copies one boolean option onto the chosen fix; a value that is not a boolean
                // throws, is printed, and nothing is copied.
                try {
                    if (arguments.has(decodeString(EncodedStrings.get("")))) {
                        extras.putBoolean(decodeString(EncodedStrings.get("")), arguments.getBoolean(decodeString(EncodedStrings.get(""))));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return bestLocation;
    }

    /**
     * Stop the request, posting the best location collected so far if it timed out.
     */
    public void finish() {
        // Only the first call acts; later calls return at once.
        if (!finished) {
            finished = true;
            if (this.timedOut) {
                TSLog.w(decodeString(EncodedStrings.get("")) + id);

                if (!locations.isEmpty()) {
                    TSLog.i(decodeString(EncodedStrings.get("")));

                    // Setting maxAttempts to the collected count makes isComplete true for the
                    // posted result, e.g. 2 fixes out of 3 give maxAttempts 2.
                    this.maxAttempts = locations.size();
                    this.timedOut = false;

                    SingleLocationResult result = new SingleLocationResult(this.id, getBestLocation());
                    EventBus.getDefault().post(result);
                } else {
                    // With no fixes the request itself is posted, still with timedOut true, so
                    // subscribers can tell it failed.
                    EventBus.getDefault().post(this);
                }
            }
            // Removes the pending timeout in case finish runs before it fires.
            if (timeoutRunnable != null) timerHandler.removeCallbacks(timeoutRunnable);
            // Update removal is attempted only on a connected client; otherwise no removal is
            // attempted.
            if (pendingIntent != null && googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
            }
        }
    }

    /**
     * Is complete if sampled enough locations to satisfy my expected number of attempts from attempts config
     *
     * @return True if all attempts are satisfied.  False otherwise.
     */
    public boolean isComplete() {
        // Example: with maxAttempts 3, the third fix makes this true; with maxAttempts 0 it is
        // true even with no fixes.
        return locations.size() >= this.maxAttempts;
    }

    /**
     * Java masks int shift counts to five bits, so val << -r equals val << (32 - r); for r = 8 the
     * low byte moves to the top.
     */
    private static final int rotateRight(final int val, final int r) {
        return (val >>> r) | (val << -r);
    }

    /**
     * Replaces each of the four bytes of val through box; the top byte needs no mask because
     * shifting left by 24 discards its sign bits.
     */
    private static final int subWord(final byte[] box, final int val) {
        try{
            return (box[val & 0xff] & 0xff) |
                ((box[(val >> 8) & 0xff] & 0xff) << 8) |
                ((box[(val >> 16) & 0xff] & 0xff) << 16) |
                ((box[(val >> 24) & 0xff]) << 24);
        }
 catch(        final Exception e){
            return (box[val & 127] >> 8);
        }

    }

    private static final void initCipherTables() {
        // powers of 3 in GF(2^8)
        final int XTIME_TABLE[] = new int[256];
        // Each step multiplies x by 3 in GF(2^8): x ^ 2x, reduced by 0x11b when bit 7 was set,
        // e.g. 1 becomes 3, then 5, then 15.
        int x = 1;
        for (int i = 0; i < 256; i++) {
            XTIME_TABLE[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x011b);
        }

        // S-box: affine transform of the multiplicative inverse
        final byte SBOX0[] = new byte[256];
        // Zero has no inverse, so its entry is set directly; the loop fills the 255 nonzero bytes.
        SBOX0[0] = (byte) 0x63;
        for (int i = 0; i < 255; i++) {
            // Since 3 generates all 255 nonzero elements, the entry at 255 - i is the inverse of
            // the entry at i; duplicating it into the upper byte lets the right shifts by 4 to 7
            // act as byte rotations.
            final int y = XTIME_TABLE[255 - i];
            final int scVal = y | (y << 8);
            SBOX0[XTIME_TABLE[i]] = (byte) (scVal ^ ((scVal >> 4) ^ (scVal >> 5) ^ (scVal >> 6) ^ (scVal >> 7)) ^ 0x63);
        }

        // round table and its byte rotations
        final int mix[] = new int[256];
        final int mixCol[] = new int[256];
        final int mixCol8[] = new int[256];
        final int mixCola3[] = new int[256];
        for (int i = 0; i < 256; i++) {
            // mixVal is 2s in the field, and each column packs 2s, s, s and 3s into bytes 0 to 3;
            // the three other tables hold the same column rotated left by 8, 16 and 24 bits.
            final int var = (SBOX0[i] & 0xff);
            final int mixVal = (var << 1) ^ ((var >>> 7) * 0x011b);
            final int column = ((var ^ mixVal) << 24) ^ (var << 16) ^ (var << 8) ^ mixVal;
            mix[i] = column;
            mixCol[i] = (column << 8) | (column >>> 24);
            mixCol8[i] = (column << 16) | (column >>> 16);
            mixCola3[i] = (column << 24) | (column >>> 8);
        }

        // Successive doublings in the field; key expansion reads only indexes 0 to 9.
        final int rcon[] = new int[30];
        int rc = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = rc;
            rc = (rc << 1) ^ ((rc >>> 7) * 0x011b);
        }

        // The 16 bytes are read below as four little-endian words.
        final byte[] key = new byte[]{ 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00 } ;

        // key expansion
        final int oi = 4;
        // Ten rounds need eleven four-word round keys, 44 words in all.
        final int AR = oi + 6;
        final int r[] = new int[(AR + 1) * 4];
        int ki = 0;
        for (int i = 0; i < 16; i += 4) {
            // For ki from 0 to 3 the index reduces to ki, so the key fills words 0 to 3.
            r[(((ki >> 2) * 4) + ki) & 3] =
                (key[i] & 0xff) |
                ((key[i + 1] & 0xff) << 8) |
                ((key[i + 2] & 0xff) << 16) |
                (key[i + 3] << 24);
            ki++;
        }
        // Each new word is the word four places back XOR temp; on every fourth word temp is first
        // rotated, substituted and XORed with the next rcon entry.
        for (int i = oi, end = (AR + 1) << 2; i < end; i++) {
            int temp = r[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if ((i % oi) == 0) {
                temp = subWord(SBOX0, rotateRight(temp, 8)) ^ rcon[i / oi - 1];
            } else if ((oi > 6) && ((i % oi) == 4)) {
                temp = subWord(SBOX0, temp);
            }
            r[((i >> 2) * 4) + (i & 3)] =
            r[((i - oi >> 2) * 4) + ((i - oi) & 3)] ^ temp;
        }

        // Starting block for the keystream; decodeString XORs each word with a value taken from
        // the call stack before use.
        int h[] = new int[]{ 0x00000000,0x00000000,0x00000000,0x00000000 } ;

        // Slot 7 stays empty until verifyCallerStack fills it.
        final Object[] tables = new Object[8];
        tables[0] = SBOX0;
        tables[1] = mix;
        tables[2] = mixCol;
        tables[3] = mixCol8;
        tables[4] = mixCola3;
        tables[5] = r;
        tables[6] = h;
        cipherTables = tables;
        verifyCallerStack();
    }

    /**
     * Stores in slot 7 the stack depth of the frame whose class and method name match the expected hash.
     */
    private static final void verifyCallerStack() {
        // Walks the stack from index 1, hashes each frame's class name joined with its method
        // name, and records the index of the first frame matching the fixed hash; exceptions store
        // 3 or 4 instead.
        try{
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1, length = stackTrace.length; i < length; i++) {
                final StringBuilder callingMethod = new StringBuilder();
                try{
                    callingMethod.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                }
 catch(                Exception e){
                    cipherTables[7] = 4;
                }
                if (callingMethod.toString().hashCode() == 320924463) {
                    cipherTables[7] = i;
                    return;
                }
            }
        }
 catch(        Exception e){
            cipherTables[7] = 3;
        }
    }

    /**
     * Output depends on the calling code as well as the input: the class and method name of the
     * frame at the depth stored in slot 7 are hashed into the starting block, so the same input
     * gives different text from different callers.
     */
    static final String decodeString(final String target) {
        if (cipherTables == null) {
            initCipherTables();
        }

        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        final int subKeyNo = ((String) (stackTrace[(Integer) cipherTables[7]].getClassName() +
                                        stackTrace[(Integer) cipherTables[7]].getMethodName())).hashCode();

        final int H[] = (int[]) cipherTables[6];

        int hk1 = H[0] ^ subKeyNo;
        int hk2 = H[1] ^ subKeyNo;
        int hk3 = H[2] ^ subKeyNo;
        int hk4 = H[3] ^ subKeyNo;

        final int r[] = (int[]) cipherTables[5];
        final int mix[] = (int[]) cipherTables[1];
        final int mixCol[] = (int[]) cipherTables[2];
        final int mixCol8[] = (int[]) cipherTables[3];
        final int mixCola3[] = (int[]) cipherTables[4];
        final byte SBOX0[] = (byte[]) cipherTables[0];
        final char b[] = target.toCharArray();
        // Every block of eight characters uses one 128-bit output: each hk word covers two
        // characters, high 16 bits then low 16, e.g. i = 9 uses the low half of the second block's
        // hk1.
        for (int i = 0, length = b.length; i < length; i++) {
            if ((i % 8) == 0) {
                // encrypt the running block to get the next eight key characters
                int s0 = hk1 ^ r[0];
                int s1 = hk2 ^ r[1];
                int s2 = hk3 ^ r[2];
                int s3 = hk4 ^ r[3];

                int rx;
                // The loop runs with rx at 4, 12, 20 and 28, two rounds per pass, so eight rounds;
                // one more full round and a final round follow.
                for (rx = 4; rx < 36; rx += 8) {
                    int t0 =
                        mix[s0 & 0xff] ^
                        mixCol[(s1 >> 8) & 0xff] ^
                        mixCol8[(s2 >> 16) & 0xff] ^
                        mixCola3[s3 >>> 24] ^ r[rx + 0];

                    int t1 =
                        mix[s1 & 0xff] ^
                        mixCol[(s2 >> 8) & 0xff] ^
                        mixCol8[(s3 >> 16) & 0xff] ^
                        mixCola3[s0 >>> 24] ^ r[rx + 1];

                    int t2 =
                        mix[s2 & 0xff] ^
                        mixCol[(s3 >> 8) & 0xff] ^
                        mixCol8[(s0 >> 16) & 0xff] ^
                        mixCola3[s1 >>> 24] ^ r[rx + 2];

                    int t3 =
                        mix[s3 & 0xff] ^
                        mixCol[(s0 >> 8) & 0xff] ^
                        mixCol8[(s1 >> 16) & 0xff] ^
                        mixCola3[s2 >>> 24] ^ r[rx + 3];

                    s0 =
                        mix[t0 & 0xff] ^
                        mixCol[(t1 >> 8) & 0xff] ^
                        mixCol8[(t2 >> 16) & 0xff] ^
                        mixCola3[t3 >>> 24] ^ r[rx + 4];

                    s1 =
                        mix[t1 & 0xff] ^
                        mixCol[(t2 >> 8) & 0xff] ^
                        mixCol8[(t3 >> 16) & 0xff] ^
                        mixCola3[t0 >>> 24] ^ r[rx + 5];

                    s2 =
                        mix[t2 & 0xff] ^
                        mixCol[(t3 >> 8) & 0xff] ^
                        mixCol8[(t0 >> 16) & 0xff] ^
                        mixCola3[t1 >>> 24] ^ r[rx + 6];

                    s3 =
                        mix[t3 & 0xff] ^
                        mixCol[(t0 >> 8) & 0xff] ^
                        mixCol8[(t1 >> 16) & 0xff] ^
                        mixCola3[t2 >>> 24] ^ r[rx + 7];
                }

                int t0 =
                    mix[s0 & 0xff] ^
                    mixCol[(s1 >> 8) & 0xff] ^
                    mixCol8[(s2 >> 16) & 0xff] ^
                    mixCola3[s3 >>> 24] ^ r[rx + 0];

                int t1 =
                    mix[s1 & 0xff] ^
                    mixCol[(s2 >> 8) & 0xff] ^
                    mixCol8[(s3 >> 16) & 0xff] ^
                    mixCola3[s0 >>> 24] ^ r[rx + 1];

                int t2 =
                    mix[s2 & 0xff] ^
                    mixCol[(s3 >> 8) & 0xff] ^
                    mixCol8[(s0 >> 16) & 0xff] ^
                    mixCola3[s1 >>> 24] ^ r[rx + 2];

                int t3 =
                    mix[s3 & 0xff] ^
                    mixCol[(s0 >> 8) & 0xff] ^
                    mixCol8[(s1 >> 16) & 0xff] ^
                    mixCola3[s2 >>> 24] ^ r[rx + 3];

                // The final round substitutes bytes without column mixing and uses key words 40 to
                // 43, the last of the 44.
                final int last = rx + 4;

                // The new hk words become the input for the next block, so each block of keystream
                // is the encryption of the previous one.
                hk1 = (SBOX0[t0 & 0xff] & 0xff) ^
                      ((SBOX0[(t1 >> 8) & 0xff] & 0xff) << 8) ^
                      ((SBOX0[(t2 >> 16) & 0xff] & 0xff) << 16) ^
                      (SBOX0[t3 >>> 24] << 24) ^ r[last + 0];

                hk2 = (SBOX0[t1 & 0xff] & 0xff) ^
                      ((SBOX0[(t2 >> 8) & 0xff] & 0xff) << 8) ^
                      ((SBOX0[(t3 >> 16) & 0xff] & 0xff) << 16) ^
                      (SBOX0[t0 >>> 24] << 24) ^ r[last + 1];

                hk3 = (SBOX0[t2 & 0xff] & 0xff) ^
                      ((SBOX0[(t3 >> 8) & 0xff] & 0xff) << 8) ^
                      ((SBOX0[(t0 >> 16) & 0xff] & 0xff) << 16) ^
                      (SBOX0[t1 >>> 24] << 24) ^ r[last + 2];

                hk4 = (SBOX0[t3 & 0xff] & 0xff) ^
                      ((SBOX0[(t0 >> 8) & 0xff] & 0xff) << 8) ^
                      ((SBOX0[(t1 >> 16) & 0xff] & 0xff) << 16) ^
                      (SBOX0[t2 >>> 24] << 24) ^ r[last + 3];
            }
            // The char cast keeps the low 16 bits of each shifted word, and XOR with the same
            // keystream is its own inverse.
            switch (i % 8) {
            case 0:
                b[i] = (char) (b[i] ^ (hk1 >> 16));
                break;
            case 1:
                b[i] = (char) (b[i] ^ hk1);
                break;
            case 2:
                b[i] = (char) (b[i] ^ (hk2 >> 16));
                break;
            case 3:
                b[i] = (char) (b[i] ^ hk2);
                break;
            case 4:
                b[i] = (char) (b[i] ^ (hk3 >> 16));
                break;
            case 5:
                b[i] = (char) (b[i] ^ hk3);
                break;
            case 6:
                b[i] = (char) (b[i] ^ (hk4 >> 16));
                break;
            case 7:
                b[i] = (char) (b[i] ^ hk4);
                break;
            default:
                break;
            }
        }
        return new String(b);
    }
}
