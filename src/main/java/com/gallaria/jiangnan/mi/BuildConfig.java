package com.gallaria.jiangnan.mi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gallaria.jiangnan.mi";
  public static final String BUILD_TYPE = "release";
  public static final String CIS_BUILD_UUID = "32b97d37-a538-4854-bf41-5edb4a574d15";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "4.4.0";
}
