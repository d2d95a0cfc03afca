package com.dorbefen.locationmanager.http;

/**
 * A name the http classes call their strings through; it hands on to the http package's decoder.
 */
public class HttpServiceStrings {
    static final String decode(String s) {
        return StringDecryptor.decrypt(s);
    }
}
