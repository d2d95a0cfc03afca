/*
 * Checks the app's battery-optimization and power-save state, and opens a device settings screen:
 * either the system battery-optimization screen or the first vendor auto-start screen that the
 * package manager can resolve. openSettings picks the intent by comparing the requested name,
 * ignoring case, against two fixed names, then starts it only if an activity resolves. A boolean
 * per key, stored in private SharedPreferences, gates repeat launches: a stored true makes a
 * non-forced call return false without opening anything, and forcing clears that flag first.
 * findAutoStartIntent writes a true flag whenever it finds a resolvable screen.
 */
package com.dorbefen.locationmanager.util;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

public class PowerSettings {
    private static final String prefsName = StringDecryptor.decryptString(Decoder$Util.decrypt(""));
    private static final String autoStartPrefsName = StringDecryptor.decryptString(Decoder$Util.decrypt(""));
    // Vendor-specific settings screens, tried in order until one resolves.
    private static final Intent[] autoStartIntents = new Intent[]{
        new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
        , new Intent().setComponent(new ComponentName(StringDecryptor.decryptString(Decoder$Util.decrypt("")), StringDecryptor.decryptString(Decoder$Util.decrypt(""))))
    };
    /**
     * Returns true below API 23, where PowerManager has no exemption check, so callers treat older
     * devices as already exempt.
     */
    @TargetApi(23)
    public static Boolean isIgnoringBatteryOptimizations2(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return true; }
        PowerManager powerManager = (PowerManager)context.getSystemService(StringDecryptor.decryptString(Decoder$Util.decrypt("")));
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
    /**
     * Returns false below API 21; the && short-circuits, so isPowerSaveMode is never called on
     * versions that lack it.
     */
    @TargetApi(21)
    public static Boolean isPowerSaveMode2(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ((PowerManager)context.getSystemService(StringDecryptor.decryptString(Decoder$Util.decrypt("")))).isPowerSaveMode();
    }

    /**
     * Non-forced form, so a screen whose stored flag is true is not opened again.
     */
    public static boolean openSettings(Context context, String name) {
        return openSettings(context, name, false);
    }

    // A stored flag keeps a screen from being shown again unless forced.
    public static boolean openSettings(Context context, String name, boolean force) {
        Intent intent = null;
        // Forcing writes false under the name before the lookup, so later non-forced calls are not
        // blocked until a true value is stored again. Example: force true with a stored true gives
        // a stored false, and the screen opens if it resolves.
        if (force) {
            saveFlag(context, name, false);
        } else if (readFlag(context, name)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        // A name matching neither constant leaves intent null, and the method returns false.
        if (name.equalsIgnoreCase(StringDecryptor.decryptString(Decoder$Util.decrypt("")))) {
            intent = buildBatteryOptimizationIntent();
        } else if (name.equalsIgnoreCase(StringDecryptor.decryptString(Decoder$Util.decrypt("")))) {
            intent = findAutoStartIntent(context);
        }
        // The resolveActivity check keeps startActivity from throwing ActivityNotFoundException
        // when nothing matches; for auto-start intents it repeats the check made during the
        // search.
        if ((intent != null) && (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null))  {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    @TargetApi(23)
    private static Intent buildBatteryOptimizationIntent() {
        // On older devices this logs the running SDK level and returns null, which makes
        // openSettings return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TSLog.logger.warn(StringDecryptor.decryptString(Decoder$Util.decrypt("")) + Build.VERSION.SDK_INT + StringDecryptor.decryptString(Decoder$Util.decrypt("")));
            return null;
        }

        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets this screen be started from a non-Activity context, such as
        // a service or the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(StringDecryptor.decryptString(Decoder$Util.decrypt("")));
        return intent;
    }

    private static Intent findAutoStartIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = null;

        // Array order sets priority: the first entry that resolves wins, and the entries after it
        // are not checked.
        for (Intent anIntent : autoStartIntents) {
            if (packageManager.resolveActivity(anIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                intent = anIntent;
                break;
            }
        }

        // A found screen stores true under its own fixed key; if no candidate resolves, the method
        // only logs and returns null.
        if (intent != null) {
            saveFlag(context, StringDecryptor.decryptString(Decoder$Util.decrypt("")), true);
        } else {
            TSLog.logger.info(TSLog.info(StringDecryptor.decryptString(Decoder$Util.decrypt(""))));
        }

        return intent;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * readFlag right after this already sees the new value.
     */
    private static void saveFlag(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(StringDecryptor.decryptString(Decoder$Util.decrypt("")), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as false, so each screen may open until a true value is stored for it.
     */
    private static boolean readFlag(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(StringDecryptor.decryptString(Decoder$Util.decrypt("")), Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }
}
