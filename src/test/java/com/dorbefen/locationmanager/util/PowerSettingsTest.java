/*
 * Checks PowerSettings' two queries and its settings launcher against Robolectric shadows. The
 * queries read the PowerManager found under the name the code looks up. One test registers the
 * shadowed PowerManager under that name and flips its flags; another leaves the name unregistered
 * and expects the calls to throw. openSettings starts a settings activity only when the package
 * manager resolves its intent, and returns whether it did.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class PowerSettingsTest {
    // the service name and the settings names are hidden strings: they decode to ""
    private static final String HIDDEN_NAME = "";

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theQueriesFollowThePowerManagerShadowWhenItAnswersToTheNameTheCodeAsksFor() {
        // The platform's PowerManager, whose shadow flags the queries then read.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ((ShadowContextImpl) Shadow.extract(context.getBaseContext())).setSystemService(HIDDEN_NAME, powerManager);

        // Battery optimisation is set per package, so the app's own package name is used.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        shadowOf(powerManager).setIsPowerSaveMode(true);
        // Both queries follow the shadow's flags: true here, and false once the flags are cleared
        // below.
        assertTrue(PowerSettings.isIgnoringBatteryOptimizations2(context));
        assertTrue(PowerSettings.isPowerSaveMode2(context));

        shadowOf(powerManager).setIgnoringBatteryOptimizations(context.getPackageName(), false);
        shadowOf(powerManager).setIsPowerSaveMode(false);
        assertFalse(PowerSettings.isIgnoringBatteryOptimizations2(context));
        assertFalse(PowerSettings.isPowerSaveMode2(context));
    }

    @Test
    public void withNoServiceUnderTheHiddenNameTheQueriesThrowToTheirCaller() {
        // Nothing is registered under the name the code looks up, so both queries throw to their
        // caller instead of returning a default.
        assertThrows(NullPointerException.class, () -> PowerSettings.isIgnoringBatteryOptimizations2(context));
        assertThrows(NullPointerException.class, () -> PowerSettings.isPowerSaveMode2(context));
    }

    @Test
    public void openSettingsStartsTheBatteryScreenOnlyWhenAnActivityResolvesIt() {
        // Neither name has a resolving activity yet, so both calls return false and start nothing.
        assertFalse(PowerSettings.openSettings(context, "autoStart"));
        assertFalse(PowerSettings.openSettings(context, HIDDEN_NAME));
        assertNull(shadowOf(context).getNextStartedActivity());

        // A ResolveInfo registered for the intent's action lets the package manager resolve it,
        // which is what openSettings checks before starting anything.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.settings";
        info.activityInfo.name = "com.example.settings.BatteryScreen";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(HIDDEN_NAME), info);

        // The intent now resolves, so the activity is started and true is returned.
        assertTrue(PowerSettings.openSettings(context, HIDDEN_NAME));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(HIDDEN_NAME, started.getAction());
        // FLAG_ACTIVITY_NEW_TASK is the only flag set, and it is required when starting an
        // activity from an application context rather than an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // this screen stores no "shown" flag: it opens again
        assertTrue(PowerSettings.openSettings(context, HIDDEN_NAME));
    }
}
