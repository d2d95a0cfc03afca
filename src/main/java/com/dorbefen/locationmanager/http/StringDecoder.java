package com.dorbefen.locationmanager.http;

/**
 * A name the http classes call their strings through; it hands on to the http package's decoder.
 */
public class StringDecoder {
    static final String decode(String s) {
        return HttpStringCipher.decrypt(s);
    }
}
