package com.dorbefen.locationmanager.settings;

/**
 * A name ThreadDateFormat calls its strings through; it hands on to the settings package's decoder.
 */
class StringDecoder {
    static final String decodeString(String s) {
        return StackKeyedDecryptor.decryptPrimary(s);
    }

    static final String decryptString(String s) {
        return StackKeyedDecryptor.decryptSecondary(s);
    }
}
