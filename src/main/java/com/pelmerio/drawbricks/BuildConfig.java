package com.pelmerio.drawbricks;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelmerio.drawbricks";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "44";
}
