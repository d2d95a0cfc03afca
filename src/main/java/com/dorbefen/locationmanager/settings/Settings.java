package com.dorbefen.locationmanager.settings;

import android.content.Context;

import com.dorbefen.locationmanager.verification.PluginVerifier;

/**
 * What is left of the old static settings store: the settings themselves are TSConfig's.
 */
public class Settings {
    /**
     * TSConfig calls this before it loads its own settings; the settings that this class once read
     * from the preferences are now TSConfig's, so there is nothing left here to read.
     */
    public static void load(Context context) {
    }

    /** Whether the library may run: the licence check. */
    public static boolean isValid(Context context) {
        return PluginVerifier.getInstance().isPluginValid(context);
    }
}
