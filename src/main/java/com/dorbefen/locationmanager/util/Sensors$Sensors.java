package com.dorbefen.locationmanager.util;

/**
 * A name the util classes call their strings through; it hands on to the util package's decoder.
 */
public class Sensors$Sensors {
    static final String print(String s) {
        return StringDecryptor.decryptString(s);
    }
}
