package com.caltavia.fashion.squad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltavia.fashion.squad";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9.6";
  public static final int VERSION_CODE = 96;
}
