package com.dorbefen.locationmanager.util;

/**
 * A name the util classes call their strings through; it hands on to the util package's decoder.
 */
public class Decoder$Util {
    static final String decrypt(String s) {
        return HeadlessScheduler$Util.decrypt(s);
    }
}
