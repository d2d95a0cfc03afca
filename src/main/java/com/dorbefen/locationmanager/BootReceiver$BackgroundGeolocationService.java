package com.dorbefen.locationmanager;

/**
 * A name the tracking service and ActivityRecognitionService call their strings through; it hands on to the
 * root package's decoder.
 */
public class BootReceiver$BackgroundGeolocationService {
    static final String lookupString(String s) {
        return Constants$Constants.p(s);
    }

    static final String decode(String s) {
        return Constants$Constants.p(s);
    }
}
