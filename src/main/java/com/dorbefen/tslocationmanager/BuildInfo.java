/*
 * Exposes fixed build constants: debug off, a release build type, an empty flavor, and both a
 * numeric and a text version.
 */
package com.dorbefen.tslocationmanager;

public final class BuildInfo {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME;
  public static final String BUILD_TYPE;
  public static final String FLAVOR;
  public static final int VERSION_CODE = 290;
  public static final String VERSION_NAME;

  static {
    PACKAGE_NAME = "com.dorbefen.tslocationmanager";
    BUILD_TYPE = "release";
    FLAVOR = "";
    VERSION_NAME = "2.14.9";
  }
}
