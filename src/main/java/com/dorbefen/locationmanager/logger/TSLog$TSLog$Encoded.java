package com.dorbefen.locationmanager.logger;

/**
 * The name the logger classes call their strings through; it hands on to the logger package's decoder.
 */
public class TSLog$TSLog$Encoded {
    static final String of(String s) {
        return TSLog$TSLog.decode(s);
    }
}
