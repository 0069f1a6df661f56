/*
 * Two distinct int request codes shared across the app, 1000 and 1001.
 */
package com.gallerex.movipdriver.lib;

public class AppConstants {
    public static final int LOCATION_REQUEST = 1000;
    public static final int GPS_REQUEST = 1001;
}
