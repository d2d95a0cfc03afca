/*
 * Runs one-shot position requests. Each asks the fused location provider for up to maxAttempts
 * high-accuracy fixes and posts every fix on the default EventBus as a SingleLocationResult tagged
 * with the request id, while a main-looper timer limits how long it waits. Fixes come back through
 * addLocation, which can lower the attempt count once a fix is accurate enough. isComplete
 * compares the number of fixes collected with that count. finish stops updates, cancels the timer
 * and, after a timeout, posts the best fix or the request itself. Static helpers build lookup
 * tables once, then transform the strings used as option names, extras keys and log text, using a
 * key taken from the calling stack frame.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleLocationRequest {
    public static final Float GOOD_ACCURACY_THRESHOLD = 10.0f;

    /**
     * Counter shared by every instance. init pre-increments it, so the first request gets id 1001
     * and each later one the next number.
     */
    private static int nextId = 1000;
    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS = 3;

    protected Context context;
    private GoogleApiClient googleApiClient;
    public TSLocationCallback callback;

    /**
     * Assigned by init in every constructor. It tags the events this request posts and the extras
     * of a wrapped location.
     */
    public int id = 0;
    /**
     * Number of fixes after which isComplete is true. addLocation drops it to 0 to force
     * completion, and finish raises it to the collected count after a timeout.
     */
    public int maxAttempts = 3;
    public int action = 0;
    /**
     * In seconds. start multiplies it by 1000 for both the provider expiration and the timer
     * delay.
     */
    private int timeout;
    public JSONObject arguments;
    /**
     * Set only by the timeout runnable. finish reads it to choose between posting a result and
     * cleaning up silently.
     */
    public Boolean timedOut = false;
    /**
     * Guards finish so that a second call, from the timer or a caller, does nothing.
     */
    private boolean finished = false;

    private ArrayList<Location> locations = new ArrayList<>();

    private Handler timerHandler;
    private Runnable timeoutRunnable;
    /**
     * Accuracy limit in metres. When null, addLocation uses the configured stationary radius
     * instead.
     */
    protected Integer desiredAccuracy;
    protected int accuracy;
    protected LocationCallback locationCallback;

    /**
     * Filled once by run7094. Slot 0 is the S-box, slots 1 to 4 are the round tables, slot 5 holds
     * the round keys, slot 6 holds four words XORed with the caller hash, and slot 7 holds the
     * stack depth that toJson reads.
     */
    private static Object[] cipherTables;

    /**
     * Action codes stored in action and passed along with a SecurityExceptionEvent.
     */
    public static final int ACTION_MOTION_CHANGE        = 1;
    public static final int ACTION_GET_CURRENT_POSITION = 2;
    public static final int ACTION_PROVIDER_CHANGE      = 3;
    public static final int ACTION_GET_CURRENT_STATE    = 4;

    /**
     * Creates and starts a motion-change location request.
     */
    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient googleApiClient, @Nullable TSLocationCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_MOTION_CHANGE, null);
        return request;
    }
    /**
     * Options may override attempt count, timeout and desired accuracy; see start.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, JSONObject options, @Nullable TSLocationCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_GET_CURRENT_POSITION, options);
        return request;
    }
    /**
     * Starts with no options, so the configured timeout and the default of three attempts apply.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, int action, @Nullable TSLocationCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(action, null);
        return request;
    }

    // Construct a request without a callback
    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient) {
        // Runs first so the id exists before anything else uses it.
        init();

        // Tied to the main looper, the same looper that start gives the fused client, so the
        // timeout and location callbacks run on one thread.
        timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    // Construct a request that reports to the given callback
    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient, @Nullable TSLocationCallback callback) {
        init();

        timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.callback = callback;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    // Wraps an already-acquired location as a completed request.
    public SingleLocationRequest(Location proxiedLocation) {
        // With maxAttempts at 0 the request counts as complete from the start, so addLocation
        // never sets the pending flag on this location.
        init();
        this.maxAttempts = 0;
        this.action = ACTION_GET_CURRENT_POSITION;
        Bundle extras = proxiedLocation.getExtras();
        if (extras != null) {
            // The id is already assigned by init here, so the extras carry this request's own id.
            extras.putInt(toJson(SingleLocationResult.compare("")), this.id);
        }
        addLocation(proxiedLocation);
    }

    /**
     * The self-referencing type parameter lets a subclass builder's setCallback return that
     * subclass type for chained calls.
     */
    public static class Builder<T extends Builder<T>> {
        protected final Context context;
        protected Integer desiredAccuracy;
        protected TSLocationCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        public T setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return (T) this;
        }

        public SingleLocationRequest build() {
            return new SingleLocationRequest(this);
        }
    }

    /**
     * Nothing here sets googleApiClient, but start reaches the provider through the context alone.
     * desiredAccuracy is copied, though Builder itself never sets it.
     */
    protected SingleLocationRequest(Builder builder) {
        init();
        timerHandler = new Handler(Looper.getMainLooper());
        this.context = builder.context;
        this.callback = builder.callback;
        this.desiredAccuracy = builder.desiredAccuracy;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    private void init() {
        this.id = ++nextId;
    }


    /**
     * Each option present in the JSON overrides its default. If one has the wrong type, a
     * JSONException skips the remaining overrides but keeps those already applied. For example, a
     * timeout option of 30 gives a 30000 ms expiration and a 30000 ms timer.
     */
    public void start(int action, @Nullable JSONObject options) {
        arguments = options;
        this.action = action;

        // Default timeout comes from config, in seconds, and options may replace it below.
        timeout = TSConfig.getInstance(context).getLocationTimeout();

        if (options != null) {
            try {
                if (options.has(toJson(SingleLocationResult.compare("")))) {
                    maxAttempts = options.getInt(toJson(SingleLocationResult.compare("")));
                }
                if (options.has(toJson(SingleLocationResult.compare("")))) {
                    timeout = options.getInt(toJson(SingleLocationResult.compare(""))); // in seconds
                }
                if (options.has(toJson(SingleLocationResult.compare("")))) {
                    desiredAccuracy = options.getInt(toJson(SingleLocationResult.compare("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Zero interval, fastest interval and displacement ask for fixes as fast as the provider
        // can deliver them. The request expires by itself after the timeout even if finish is
        // never called.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(maxAttempts)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        try {
            // the fused client's fixes are posted as this request's results
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    // Does not call addLocation. Each fix goes out only as an event carrying this
                    // id.
                    EventBus.getDefault().post(new SingleLocationResult(id, result.getLastLocation()));
                }
            };
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without location permission the request is never registered. The timer below is
            // still scheduled, so finish later runs the timeout path with no locations and posts
            // the request itself.
            TSLog.logger.error(TSLog.error(toJson(SingleLocationResult.compare("")) + e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, this.action));
        }
        timeoutRunnable = createTimeoutHandler();
        timerHandler.postDelayed(timeoutRunnable, timeout * 1000);

    }

    /** Starts a request built with a Builder, for the action its class gives it. */
    void start() {
        // Passes null options, so the configured timeout and the current maxAttempts apply.
        start(action, null);
    }

    /**
     * Clearing locationCallback makes a repeat call a no-op.
     */
    void stopLocationUpdates() {
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    private Runnable createTimeoutHandler() {
        return new Runnable() {
            @Override
            public void run() {
                // Must be set before finish so that finish takes the timeout branch.
                timedOut = true;
                finish(); // <-- finish with whatever locations have been acquired
            }
        };
    }

    /**
     * Example: with desiredAccuracy 20, a fix of 15 m sets maxAttempts to 0 and completes the
     * request, while a fix of 25 m leaves it unchanged. Without desiredAccuracy the stationary
     * radius is truncated, so 25.9 becomes 25.
     */
    public void addLocation(Location location) {
        locations.add(location);
        if (desiredAccuracy != null) {
            if (location.getAccuracy() <= desiredAccuracy) {
                maxAttempts = 0;      // <-- force completion
            }
        } else if (location.getAccuracy() <= TSConfig.getInstance(context).getStationaryRadius().intValue()) {
            maxAttempts = 0;      // <-- force completion
        }
        Bundle extras = location.getExtras();
        // A Bundle is created when missing so the puts below cannot hit null. It is re-read after
        // setExtras because Location holds its own copy.
        if (extras == null) {
            location.setExtras(new Bundle());
            extras = location.getExtras();
        }
        if (arguments != null) {
            // Attaches the original options, serialized as a JSON string.
            extras.putString(toJson(SingleLocationResult.compare("")), arguments.toString());
        }
        // Only fixes that arrive while more attempts remain get this flag, and the completing fix
        // does not.
        if (!isComplete()) {
            extras.putBoolean(toJson(SingleLocationResult.compare("")), true);
        }
    }

    /**
     * Picks the fix with the smallest accuracy value, keeping the earliest on ties. For accuracies
     * 12, 8 and 8 it returns the first 8. It returns null when nothing was collected.
     */
    public Location getBestLocation() {
        Location location = null;
        for (Location l : locations) {
            if (location == null) {
                location = l;
            }
            if (l.getAccuracy() < location.getAccuracy())
                location = l;
        }
        if (location != null) {
            Bundle extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
                location.setExtras(extras);
                // Location keeps its own copy of the bundle
                extras = location.getExtras();
            }
            // Clears one entry from the chosen fix's extras before it is handed out.
            extras.remove(toJson(SingleLocationResult.compare("")));

            if (arguments != null) {
                try {
                    if (arguments.has(toJson(SingleLocationResult.compare("")))) {
                        // A non-boolean value throws JSONException, which is printed and leaves
                        // that entry out.
                        extras.putBoolean(toJson(SingleLocationResult.compare("")), arguments.getBoolean(toJson(SingleLocationResult.compare(""))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return location;
    }

    /**
     * Without a timeout nothing is posted and only cleanup runs.
     */
    public void finish() {
        if (this.finished) { return; }
        this.finished = true;

        if (timedOut) {
            TSLog.logger.warn(TSLog.warn(toJson(SingleLocationResult.compare("")) + this.id));
            if (!locations.isEmpty()) {
                TSLog.logger.info(TSLog.notice(toJson(SingleLocationResult.compare(""))));
                // Locations available.  Post the best one.
                this.maxAttempts = locations.size();
                timedOut = false;
                SingleLocationResult result = new SingleLocationResult(this.id, getBestLocation());
                EventBus.getDefault().post(result);
            } else {
                // No locations acquired.  Post the request itself.
                EventBus.getDefault().post(this);
            }
        }

        if (timeoutRunnable != null) {
            // Keeps the pending timeout from running later. If it did run, it would only hit the
            // finished guard.
            timerHandler.removeCallbacks(timeoutRunnable);
        }

        stopLocationUpdates();
    }

    public boolean isComplete() {
        // True immediately when maxAttempts is 0, even with no fixes.
        return locations.size() >= maxAttempts;
    }

    // Builds the AES tables and key schedule used by toJson; the method name is matched by hash in locateCallerFrame.
    private static final void run7094() {
        byte sbox[] = new byte[256];
        int t0[] = new int[256];
        int t1[] = new int[256];
        int t2[] = new int[256];
        int t3[] = new int[256];
        int rcon[] = new int[30];
        int byteTable[] = new int[256];
        // Generate table of powers of 3 in GF(2^8)
        int y = 1;
        // Multiplying by 3 is y XOR 2y. The 0x11b term reduces values that overflow eight bits
        // back into the field.
        for (int i = 0; i < 256; i++) {
            byteTable[i] = y;
            y = y ^ (y << 1) ^ ((y >>> 7)*0x11b);
        }
        // Generate SBox
        sbox[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                // Because 3 raised to 255 is 1, byteTable[255 - i] is the inverse of byteTable[i].
                // Copying x0 into the next byte makes the right shifts act as 8-bit rotations for
                // the affine step.
                int x0 = byteTable[(255 - i)];
                x0 |= (x0 << 8);
                x0 ^= (x0 >> 4) ^ (x0 >> 5) ^ (x0 >> 6) ^ (x0 >> 7);
                sbox[byteTable[i]] = (byte)(x0 ^ 0x63);
            }
            // Generate T tables
            for (int i = 0; i < 256; i++) {
                int s = sbox[i] & 0xff;
                // s1 is 2·s in GF(2^8). x packs the column 3s, s, s, 2s from high byte to low. The
                // other tables are the same word rotated by 8, 16 and 24 bits, since a negative
                // shift count acts as 32 minus it.
                int s1 = (s << 1) ^ ((s >>> 7)*0x11b);
                int x = ((s ^ s1) << 24) ^ (s << 16) ^ (s << 8) ^ s1;
                t0[i] = x;
                t1[i] = (x << 8) | (x >>> -8);
                t2[i] = (x << 16) | (x >>> -16);
                t3[i] = (x << 24) | (x >>> -24);
            }
            // Generate Rcon table
            int r = 1;
            // Successive powers of 2 in the field. A four-word key only reads the first ten.
            for (int i = 0; i < 30; i++) {
                rcon[i] = r;
                r = (r << 1) ^ ((r >>> 7)*0x11b);
            }
        } catch (Exception e) {
        }
        // Apply Key Schedule - generate key material only for 128 bit keys
        byte key[] = new byte[16];
        key[0] = 0x00;
        key[1] = 0x00;
        key[2] = 0x00;
        key[3] = 0x00;
        key[4] = 0x00;
        key[5] = 0x00;
        key[6] = 0x00;
        key[7] = 0x00;
        key[8] = 0x00;
        key[9] = 0x00;
        key[10] = 0x00;
        key[11] = 0x00;
        key[12] = 0x00;
        key[13] = 0x00;
        key[14] = 0x00;
        key[15] = 0x00;

        int keywords = 4;  // key length in words
        // A four-word key gives 10 rounds and 44 round-key words.
        int Nr = keywords + 6;
        int[] subkeys = new int[4*(Nr+1)];
        try {
            int j0 = 0;
            // Packs the key bytes little-endian, four per word. i0 advances by 3 in the body plus
            // 1 in the header.
            for (int i0 = 0; j0 < 4*(Nr+1) && i0 < 4*keywords; ++i0,++j0) {
                subkeys[j0] = ((key[i0] & 0xff) | 
                    ((key[i0 + 1] & 0xff) << 8) | 
                    ((key[i0 + 2] & 0xff) << 16) | 
                    (key[i0 + 3] << 24));
                i0+=3;
            }
            for (int i = keywords; i < 4*(Nr+1); i++) {
                int temp = subkeys[4*((i-1)>>2) + ((i-1)&3)];
                if (i % keywords == 0) 
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[(i/keywords - 1)];
                else if (keywords > 6 && i % keywords == 4)
                    temp = subWord(sbox, temp);
                // The index expression 4*(i>>2)+(i&3) equals i, so each word is the one four
                // places back XORed with temp.
                subkeys[4*(i>>2) + (i&3)] = subkeys[4*((i - keywords)>>2) + ((i - keywords)&3)] ^ temp;
            }
        } catch (Exception e) {
        }

        cipherTables = new Object[]{ sbox, t0, t1, t2, t3, subkeys, new int[]{0, 0, 0, 0}, null };
        // Default depth 3 is used if locateCallerFrame finds no match.
        cipherTables[7] = 3;
        locateCallerFrame();
    }

    // Stores the stack depth at which toJson finds its caller.
    private static final void locateCallerFrame() {
        // Hashes each frame's class name plus method name and stores the index of the first frame
        // whose hash matches the constant. If reading a frame throws, the depth becomes 4 unless a
        // later frame matches.
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i = 1, c = stack.length; i < c; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -1708723970) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    private static final int subWord(byte[] sbox, int word) {
        // Index 14 is always within a 256-entry S-box, so building the fallback cannot throw.
        int fallback = sbox[14] << 16;
        try {
            return (sbox[word & 0xff] & 0xff) |
                   ((sbox[(word >> 8) & 0xff] & 0xff) << 8) |
                   ((sbox[(word >> 16) & 0xff] & 0xff) << 16) |
                   (sbox[(word >> 24) & 0xff] << 24);
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final int rotateRight(int val, int x) {
        // With x at 8, -x behaves as 24, giving (val >>> 8) | (val << 24).
        return (val >>> x) | (val << -x);
    }

    static final String finish(String s) {
        // toJson hashes the frame at a fixed stack depth. Calling through this wrapper adds a
        // frame, so the hashed frame, and therefore the output, differs from a direct call.
        return toJson(s);
    }

    static final String toJson(String es) {
        if (cipherTables == null) {
            // Tables are built on first use only.
            run7094();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The key hash depends on the frame at the stored depth. The same input string gives
        // different output when called from a different class or method.
        int keyHash = (stack[(int)cipherTables[7]].getClassName() + stack[(int)cipherTables[7]].getMethodName()).hashCode();
        int[] keyHashTable = (int[])cipherTables[6];
        // initial key
        int k0 = keyHash ^ keyHashTable[0];
        int k1 = keyHash ^ keyHashTable[1];
        int k2 = keyHash ^ keyHashTable[2];
        int k3 = keyHash ^ keyHashTable[3];
        // Decrypt with a key stream produced by repeatedly encrypting the key block with AES
        int[] subkeys = (int[])cipherTables[5];
        int[] t0 = (int[])cipherTables[1];
        int[] t1 = (int[])cipherTables[2];
        int[] t2 = (int[])cipherTables[3];
        int[] t3 = (int[])cipherTables[4];
        byte[] sbox = (byte[])cipherTables[0];
        // Works on a copy of the characters, so the input string is untouched.
        char[] tta = es.toCharArray();
        try {
            for (int i = 0, len = tta.length; i < len; i++) {
                // One 128-bit block yields eight 16-bit values. Each new block encrypts the
                // previous block's output, so a 10-character string uses two blocks: characters 0
                // to 7 from the first and 8 and 9 from the second.
                if (i % 8 == 0) {           // every 8 chars (128 bits)
                    // process a block
                    int st0 = k0 ^ subkeys[0];
                    int st1 = k1 ^ subkeys[1];
                    int st2 = k2 ^ subkeys[2];
                    int st3 = k3 ^ subkeys[3];

                    // rounds
                    int r;
                    // Nine full rounds use round keys 4 to 39. The loop exits with r at 40 for the
                    // final round.
                    for (r = 4; r < 40; r += 4) {
                        int n0 = t0[st0 & 0xff] ^ t1[(st1 >> 8) & 0xff] ^ t2[(st2 >> 16) & 0xff] ^ t3[st3 >>> 24] ^ subkeys[r];
                        int n1 = t0[st1 & 0xff] ^ t1[(st2 >> 8) & 0xff] ^ t2[(st3 >> 16) & 0xff] ^ t3[st0 >>> 24] ^ subkeys[r + 1];
                        int n2 = t0[st2 & 0xff] ^ t1[(st3 >> 8) & 0xff] ^ t2[(st0 >> 16) & 0xff] ^ t3[st1 >>> 24] ^ subkeys[r + 2];
                        int n3 = t0[st3 & 0xff] ^ t1[(st0 >> 8) & 0xff] ^ t2[(st1 >> 16) & 0xff] ^ t3[st2 >>> 24] ^ subkeys[r + 3];
                        st0 = n0;
                        st1 = n1;
                        st2 = n2;
                        st3 = n3;
                    }

                    // final round
                    k0 = ((sbox[st0 & 0xff] & 0xff)) |
                            ((sbox[(st1 >> 8) & 0xff] & 0xff) << 8) |
                            ((sbox[(st2 >> 16) & 0xff] & 0xff) << 16) |
                            (sbox[st3 >>> 24] << 24);
                    k0 ^= subkeys[r];
                    k1 = ((sbox[st1 & 0xff] & 0xff)) |
                            ((sbox[(st2 >> 8) & 0xff] & 0xff) << 8) |
                            ((sbox[(st3 >> 16) & 0xff] & 0xff) << 16) |
                            (sbox[st0 >>> 24] << 24);
                    k1 ^= subkeys[r + 1];
                    k2 = ((sbox[st2 & 0xff] & 0xff)) |
                            ((sbox[(st3 >> 8) & 0xff] & 0xff) << 8) |
                            ((sbox[(st0 >> 16) & 0xff] & 0xff) << 16) |
                            (sbox[st1 >>> 24] << 24);
                    k2 ^= subkeys[r + 2];
                    k3 = ((sbox[st3 & 0xff] & 0xff)) |
                            ((sbox[(st0 >> 8) & 0xff] & 0xff) << 8) |
                            ((sbox[(st1 >> 16) & 0xff] & 0xff) << 16) |
                            (sbox[st2 >>> 24] << 24);
                    k3 ^= subkeys[r + 3];
                }
                switch (i % 8) {
                    case 0:
                        // Each word gives its high then its low 16 bits, and assigning to a char
                        // keeps only 16 bits. Because this is XOR, applying the same keystream
                        // twice restores the input.
                        tta[i] ^= (k0 >> 16);
                        break;
                    case 1:
                        tta[i] ^= (k0);
                        break;
                    case 2:
                        tta[i] ^= (k1 >> 16);
                        break;
                    case 3:
                        tta[i] ^= (k1);
                        break;
                    case 4:
                        tta[i] ^= (k2 >> 16);
                        break;
                    case 5:
                        tta[i] ^= (k2);
                        break;
                    case 6:
                        tta[i] ^= (k3 >> 16);
                        break;
                    case 7:
                        tta[i] ^= (k3);
                        break;
                }
            }
        } catch (Exception e) {
        }
        // If the loop stops early, the characters are returned as far as they were processed.
        return new String(tta);

    }
}
