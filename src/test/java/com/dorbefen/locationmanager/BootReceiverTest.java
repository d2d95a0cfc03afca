/*
 * Sends explicit broadcasts to BootReceiver under Robolectric and checks which service, if any, it
 * asks the application to start. Each test first clears the library's singletons, so
 * TSConfig.getInstance builds a configuration for this test's application. The configuration is
 * edited and enabled before any broadcast is sent, and each broadcast is fully handled before the
 * started-service queue is read.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this, getInstance would hand back the TSConfig built for an earlier test's
        // application, still holding that test's settings.
        Singletons.reset();
    }

    /** The boot actions the receiver compares with are hidden strings: "" is the action it acts on. */
    private void boot(String action) {
        // setClass makes the intent explicit, so only BootReceiver receives it, whatever its
        // action.
        context.sendBroadcast(new Intent(action).setClass(context, BootReceiver.class));
        // Idling the main looper runs the receiver before boot returns, so the assertions that
        // follow see what it did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withStopOnTerminateNothingIsStarted() {
        // Only the enabled flag is set, and stop-on-terminate and start-on-boot keep the values a
        // new config has; with those, no service is started.
        TSConfig.getInstance(context).setEnabled(true);
        boot("");
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void withStartOnBootAnEnabledTrackerIsStartedAgain() {
        TSConfig config = TSConfig.getInstance(context);
        config.updateWithBuilder().setStopOnTerminate(false).setStartOnBoot(true).commit();
        config.setEnabled(true);

        // The platform's ACTION_BOOT_COMPLETED starts nothing even with start-on-boot set; only
        // the action sent at the next step does.
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(context).getNextStartedService());

        boot("");
        // getNextStartedService removes and returns the oldest start request, so this is the start
        // caused by the second broadcast.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(BackgroundGeolocationService.class.getName(), started.getComponent().getClassName());
    }
}
