package com.dorbefen.locationmanager.config;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorbefen.tslocationmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v21";
  public static final int VERSION_CODE = 20251105;
  public static final String KEY_ID = "ed25519-main-v1";
  public static final String SIGNING_PUBLIC_KEY = "MCowBQYDK2VwAyEAJVzgU8eYwlY1GQeVyeOroGQpFwzkAMS81jqvakA3GHc=";
  public static final boolean ENABLE_TESTING = false;
  public static final String BUILD_NUMBER = "445";
  public static final String VERSION_NAME = "4.0.0";
}
