/*
 * Checks that ErrorReporter.playToneIf plays a tone only when its flag is true, reading what was
 * played from Robolectric's ToneGenerator shadow.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    @Test
    public void playToneIfPlaysOnlyWhenItsFlagIsSet() {
        ErrorReporter.playToneIf(ErrorReporter.TONE_A, false);
        // Idling the main looper runs anything playToneIf posted there before the played-tone list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

        ErrorReporter.playToneIf(ErrorReporter.TONE_B, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // The one tone played is TONE_B, the tone passed with true.
        assertEquals(ErrorReporter.TONE_B, ShadowToneGenerator.getPlayedTones().get(0).type());
    }
}
