package com.dorbefen.locationmanager;

/**
 * A name LocationService calls its strings through; it hands on to the root package's decoder.
 */
public class StringDecryptor {
    static final String decrypt(String s) {
        return ActivityRecognitionService$Constants.decryptString(s);
    }
}
