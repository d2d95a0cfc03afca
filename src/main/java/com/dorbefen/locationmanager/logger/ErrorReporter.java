/*
 * Plays short tones on the notification audio stream from any thread by posting each request to
 * the main looper. The handler and a single ToneGenerator live in static fields and are created on
 * first use, so every tone shares one generator. Each tone lasts 1000 ms. If starting a tone
 * throws a RuntimeException, the generator is discarded and the error is logged. playToneIf
 * forwards the call only when its condition holds.
 */
package com.dorbefen.locationmanager.logger;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class ErrorReporter {

    /**
     * Values meant for playTone, which passes them unchanged to ToneGenerator.startTone as the
     * tone type.
     */
    public static final int TONE_A       = 24;
    public static final int TONE_B       = 35;
    public static final int TONE_C       = 43;
    public static final int TONE_D       = 41;

    public static final int TONE_E       = 97;
    public static final int TONE_F       = 86;



    public static final int TONE_G      = 93;

    public static final int TONE_H      = 23;
    public static final int TONE_I      = 30;
    public static final int TONE_J      = 25;
    public static final int TONE_K      = 33;
    public static final int TONE_L      = 34;
    public static final int TONE_M      = 68;


    private static Handler handler;
    private static ToneGenerator toneGenerator;

    private static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            // Only called from the posted Runnable, so the generator is built on the main thread;
            // 100 is the top of the ToneGenerator volume range.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        return toneGenerator;
    }

    public static void playTone(final int tone) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                ToneGenerator toneGenerator = getToneGenerator();
                try {
                    toneGenerator.startTone(tone, 1000);
                } catch (RuntimeException e) {
                    // Drop the shared generator so the next tone creates a fresh one.
                    ErrorReporter.toneGenerator = null;
                    TSLog.logger.error(TSLog.error(TSLog$TSLog.decode(TSLog$TSLog$Encoded.of("")) + e.getMessage()));
                }
            }
        });
    }

    public static void playToneIf(int tone, boolean condition) {
        if (condition) {
            playTone(tone);
        }
    }
}
