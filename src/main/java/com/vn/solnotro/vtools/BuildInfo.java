package com.vn.solnotro.vtools;

/**
 * Compile-time constants that describe the build: debug flag, application id, build type, flavor,
 * version code and name, and two string values. The application id also names the preferences file
 * and the notification channel.
 */
public final class BuildInfo {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vn.solnotro.vtools.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "4.0.6";
  public static final String SIGNATURE_KEY = "YOUR_KEY_HASH";
  public static final String PARTNER_LABEL = "YOUR_SECRET";
}
