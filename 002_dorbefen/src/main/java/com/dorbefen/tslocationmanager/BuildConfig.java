package com.dorbefen.tslocationmanager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorbefen.tslocationmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 267;
  public static final String VERSION_NAME = "2.12.11";
}
