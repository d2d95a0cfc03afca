/*
 * Holds four string constants, each set at class initialization from decryptString's output passed
 * through TSLog.notice_2.
 */
package com.dorbefen.locationmanager;

public class Constants$Text {
    public static final String text1 = TSLog.notice_2(Constants.decryptString(""));
    public static final String text2 = TSLog.notice_2(Constants.decryptString(""));
    public static final String text3 = TSLog.notice_2(Constants.decryptString(""));
    public static final String text4 = TSLog.notice_2(Constants.decryptString(""));
}
