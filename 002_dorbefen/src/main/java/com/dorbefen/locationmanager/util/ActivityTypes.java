/*
 * Converts between activity names and integer activity codes, and merges two JSON objects key by
 * key. Each name is produced by StringDecryptor.decode over a SensorsKeys.createKeys result. The
 * two conversion methods decode again on every call. The codes used are 0 to 5, 7 and 8; code 6
 * has no case of its own in either method.
 */
package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONObject;

public class ActivityTypes {
    /**
     * The eight constants are computed once, when the class is first loaded.
     */
    public static final String ACTIVITY_KEY_0     = StringDecryptor.decode(SensorsKeys.createKeys(""));
    public static final String ACTIVITY_KEY_1     = StringDecryptor.decode(SensorsKeys.createKeys(""));
    public static final String ACTIVITY_KEY_2     = StringDecryptor.decode(SensorsKeys.createKeys(""));
    public static final String ACTIVITY_KEY_3     = StringDecryptor.decode(SensorsKeys.createKeys(""));
    public static final String ACTIVITY_KEY_4     = StringDecryptor.decode(SensorsKeys.createKeys(""));
    public static final String ACTIVITY_KEY_5     = StringDecryptor.decode(SensorsKeys.createKeys(""));
    public static final String ACTIVITY_KEY_6     = StringDecryptor.decode(SensorsKeys.createKeys(""));
    public static final String ACTIVITY_KEY_7     = StringDecryptor.decode(SensorsKeys.createKeys(""));

    /**
     * Copies every key of a into a fresh object, then every key of b. For a key present in both,
     * put overwrites, so b's value wins. A null argument fails with a NullPointerException at
     * keys().
     */
    public static JSONObject mergeJson(JSONObject a, JSONObject b) {
        JSONObject merged = new JSONObject();
        for(JSONObject object : new JSONObject[] {a, b}) {
            Iterator it = object.keys();
            while(it.hasNext()) {
                // The cast is needed because keys() is used through a raw Iterator.
                String key = (String) it.next();
                merged.put(key, object.get(key));
            }
        }
        return merged;
    }

    /**
     * Convert the activity-key -> activity-code
     */
    public static Integer activityNameToCode(String str) {
        // Branches are tested in order and the first match returns. A null str throws at equals.
        // Note that the mapping is not sequential: the fourth branch gives 8 and the fifth gives
        // 7.
        if (str.equals(StringDecryptor.decode(SensorsKeys.createKeys("")))) {
            return 0;
        } else if (str.equals(StringDecryptor.decode(SensorsKeys.createKeys("")))) {
            return 1;
        } else if (str.equals(StringDecryptor.decode(SensorsKeys.createKeys("")))) {
            return 2;
        } else if (str.equals(StringDecryptor.decode(SensorsKeys.createKeys("")))) {
            return 8;
        } else if (str.equals(StringDecryptor.decode(SensorsKeys.createKeys("")))) {
            return 7;
        } else if (str.equals(StringDecryptor.decode(SensorsKeys.createKeys("")))) {
            return 3;
        } else if (str.equals(StringDecryptor.decode(SensorsKeys.createKeys("")))) {
            return 4;
        } else if (str.equals(StringDecryptor.decode(SensorsKeys.createKeys("")))) {
            return 5;
        } else {
            // Any unmatched name yields 4, the same code as the seventh branch, so 4 cannot be
            // told apart from an unknown name.
            return 4;
        }
    }

    /**
     * Convert activity code -> activity-key
     */
    public static String codeToActivityName(int code) {
        String activityName;
        // A code with no case of its own, such as 6 or -1, falls to the default branch.
        switch (code) {
            case 0:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
                break;
            case 1:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
                break;
            case 2:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
                break;
            case 3:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
                break;
            case 4:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
                break;
            case 5:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
                break;
            case 7:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
                break;
            case 8:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
                break;
            default:
                activityName = StringDecryptor.decode(SensorsKeys.createKeys(""));
        }
        return activityName;
    }
}
