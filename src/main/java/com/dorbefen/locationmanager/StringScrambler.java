package com.dorbefen.locationmanager;

/**
 * A name LocationService calls its strings through; it hands on to the root package's decoder.
 */
public class StringScrambler {
    static final String unscramble(String s) {
        return ActivityRecognitionService$Constants.decryptString(s);
    }
}
