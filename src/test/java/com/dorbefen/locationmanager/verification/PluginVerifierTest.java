/*
 * Robolectric tests that PluginVerifier turns down the test application when its manifest metadata
 * gives no usable key. Each test clears the singleton state first, runs the activation for the
 * plugin event, and then checks that neither PluginVerifier nor Settings reports the app as valid.
 */
package com.dorbefen.locationmanager.verification;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // This runs before each test, so state kept in Singletons by an earlier test does not
        // carry over into the next verdict.
        Singletons.reset();
    }

    private void assertRefused() {
        PluginVerifier.getInstance().activatePlugin(context, PluginVerifier.PLUGIN_EVENT_ID);
        assertFalse(PluginVerifier.getInstance().isPluginValid(context));
        assertFalse(Settings.isValid(context));
    }

    @Test
    public void refusesAnAppWithoutMetaData() {
        assertRefused();
    }

    @Test
    public void refusesAnAppWithAWrongKey() {
        Bundle metaData = new Bundle();
        // the key's name is hidden and decodes to ""
        metaData.putString("", "0123456789abcdef0123456789abcdef");
        // Robolectric's shadow package manager gives the app's own mutable ApplicationInfo, so any
        // code that later reads this package's metadata through the package manager sees this
        // bundle.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        assertRefused();
    }
}
