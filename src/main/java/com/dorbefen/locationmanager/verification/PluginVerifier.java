/*
 * Decides whether the app may use the plugin by reading a token from TSConfig, picking a meta-data
 * name for it, and comparing that manifest meta-data value with a digest built from the name and
 * the package name. A debuggable package is accepted even without a matching key. One shared
 * instance keeps two cached results: pluginVerified, which stays true once set, and
 * debuggableCache. activatePlugin stores the token first and then calls isPluginValid. Every
 * string literal passes through CipherTables.decrypt and then StringDecryptor.decrypt, whose key
 * streams come from the hash of a caller frame's class and method names.
 */
package com.dorbefen.locationmanager.verification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * PluginVerifier
 *
 * Checks a plugin key kept in the application's manifest meta-data against a digest
 * built from the package name. Debuggable builds are always accepted.
 */
public class PluginVerifier {
    // Plugin Event IDs
    public static final int PLUGIN_EVENT_ID = 1;

    private static PluginVerifier instance;

    private static final String TOKEN_FIRST = StringDecryptor.decrypt(CipherTables.decrypt(""));
    private static final String TOKEN_SECOND = StringDecryptor.decrypt(CipherTables.decrypt(""));
    private static final String TOKEN_THIRD = StringDecryptor.decrypt(CipherTables.decrypt(""));

    /**
     * Once true, isPluginValid returns early on every later call, so a changed token or meta-data
     * value is not seen again until the instance is recreated.
     */
    private Boolean pluginVerified = false;
    private Boolean debuggableCache = null;

    /**
     * The unlocked check skips the lock after the first call, and createInstance repeats the check
     * under the class lock so two concurrent first callers still share one object.
     */
    public static PluginVerifier getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private static synchronized PluginVerifier createInstance() {
        if (instance == null) {
            instance = new PluginVerifier();
        }
        return instance;
    }

    /**
     * Only PLUGIN_EVENT_ID is handled. Any other id returns without touching TSConfig or the
     * cached result.
     */
    public void activatePlugin(Context context, int eventId) {
        switch(eventId) {
            case PLUGIN_EVENT_ID:
                TSConfig.getInstance(context)
                        .setPluginForEvent(PLUGIN_EVENT_ID, StringDecryptor.decrypt(CipherTables.decrypt("")));
                this.isPluginValid(context);
                break;
            default:
                return;
        }
    }

    public boolean isPluginValid(Context context) {
        if (pluginVerified) {
            return pluginVerified;
        }
        // A token of 1 selects the meta-data name to check. Zero, negative, or any other positive
        // token leaves digest null and falls through to the debuggable check.
        int token = TSConfig.getInstance(context).getPluginForEvent(StringDecryptor.decrypt(CipherTables.decrypt("")));
        if (token > 0) {
            String digest = null;
            switch(token) {
                case PLUGIN_EVENT_ID:
                    digest = StringDecryptor.decrypt(CipherTables.decrypt(""));
                    break;
            }
            if (digest != null) {
                pluginVerified = verifyDigest(context, digest);
            }
        }
        //if the plugin is not verified and the app is in debug mode, allow the plugin to be enabled
        if (!pluginVerified && isDebuggable(context)) {
            // A debuggable build passes even with a missing or mismatched key, and that true value
            // is then cached like a real match.
            pluginVerified = true;
        }
        return pluginVerified;
    }

    private boolean verifyDigest(Context context, String digest) {
        String packageName = context.getPackageName();

        // A missing meta-data entry fails before any hashing is done.
        String storedValue = readMetaData(context, digest);
        if (storedValue == null) {
            logWarning(StringDecryptor.decrypt(CipherTables.decrypt("")) + digest, StringDecryptor.decrypt(CipherTables.decrypt(""))+ digest +  StringDecryptor.decrypt(CipherTables.decrypt("")));
            return false;
        }

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(StringDecryptor.decrypt(CipherTables.decrypt("")));
        } catch (Exception e) {
            logWarning(StringDecryptor.decrypt(CipherTables.decrypt("")) + digest, packageName);
            return false;
        }

        try {
            String key = digest  + StringDecryptor.decrypt(CipherTables.decrypt("")) + packageName + StringDecryptor.decrypt(CipherTables.decrypt("")) + StringDecryptor.decrypt(CipherTables.decrypt(""));
            byte[] digestBytes = messageDigest.digest(key.getBytes(StringDecryptor.decrypt(CipherTables.decrypt(""))));
            // The digest bytes are read as a non-negative BigInteger (signum 1). The format string
            // is built around digestBytes.length * 2, for example 64 for a 32-byte digest.
            String expectedValue = String.format(StringDecryptor.decrypt(CipherTables.decrypt("")) + digestBytes.length * 2 +  StringDecryptor.decrypt(CipherTables.decrypt("")), new BigInteger(1, digestBytes));
            // The comparison ignores case, so upper- and lower-case stored values are treated
            // alike.
            if (expectedValue.equalsIgnoreCase(storedValue)) {
                return true;
            }
        } catch (Exception e) {
            // An encoding or formatting failure is logged and then falls through to the same
            // warning and false result as a mismatch.
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(CipherTables.decrypt(""))));
        }
        logWarning(StringDecryptor.decrypt(CipherTables.decrypt(""))+digest, packageName);
        return false;
    }

    private String readMetaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            // getString gives null both when the key is absent and when its value is not a string,
            // and both cases reach the null return.
            Object value = ai.metaData.getString(name);
            if (value != null) {
                return (String) value;
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Check if the package is built debuggable. The result is cached.
     * @param context
     * @return Boolean
     */
    private boolean isDebuggable(Context context) {
        // Both true and false are cached, so the package lookup and reflection run at most once
        // per instance.
        if (debuggableCache != null) {
            return debuggableCache;
        }
        Boolean result = false;

        String packageName = context.getPackageName();
        try {
            Class clazz = ApplicationInfo.class;
            Field field = clazz.getDeclaredField(StringDecryptor.decrypt(CipherTables.decrypt("")));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            // The looked-up field is read as a static int. For a static field the object argument
            // is ignored, so the mask is then applied to the package flags.
            int DEBUGGABLE = field.getInt(field);
            result = (flags & DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            result = false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            result = false;
        }
        // Cache the result.
        debuggableCache = result;
        return result;
    }

    /**
     * The prefix and suffix are joined with a separator string and logged at warn level.
     */
    private void logWarning(String prefix, String suffix) {
        String msg = prefix + StringDecryptor.decrypt(CipherTables.decrypt("")) + suffix;
        TSLog.logger.warn(TSLog.error(msg));
    }
}
