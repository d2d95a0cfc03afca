/*
 * Exposes the string decoding in Constants$Constants.p, through decryptString and through the Text
 * constants, which are decoded once when Text is initialized.
 */
package com.dorbefen.locationmanager;

public class Constants {
    /**
     * p hashes the frame of its caller, so every string passed through here is keyed on
     * decryptString rather than on the code calling it.
     */
    static final String decryptString(String s) {
        return Constants$Constants.p(s);
    }

    public static class Text {
        public static final String textFirst = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));
        public static final String textSecond = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));
        public static final String textThird = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));
        public static final String textFourth = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));
    }
}
