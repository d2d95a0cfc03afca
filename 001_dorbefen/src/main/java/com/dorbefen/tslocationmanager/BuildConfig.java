package com.dorbefen.tslocationmanager;

/**
 * Build metadata for this library.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorbefen.tslocationmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 275;
  public static final String VERSION_NAME = "2.12.19";
}
