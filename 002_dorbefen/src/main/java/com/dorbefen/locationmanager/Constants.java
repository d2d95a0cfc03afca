/*
 * Holds four string constants whose values are computed once, when the nested Text class is first
 * initialized, by decoding an encoded literal and passing it through the decrypt routine of the
 * location service class.
 */
package com.dorbefen.locationmanager;

public class Constants {

    public static class Text {

        public static final String textFirst = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.decode(""));
        public static final String textSecond = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.decode(""));
        public static final String textThird = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.decode(""));
        public static final String textFourth = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.decode(""));
    }
}
