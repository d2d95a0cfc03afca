package com.dorbefen.locationmanager.location;

/**
 * A name TSWatchPositionRequest calls its strings through; it hands on to the location package's decoder.
 */
public class StringDecoder {
    static final String decode(String s) {
        return StringDecryptor.decrypt(s);
    }
}
