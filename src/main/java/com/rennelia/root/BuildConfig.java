package com.rennelia.root;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telvito.sjgwb";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "banshuApk";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  // Fields from product flavor: banshu
  public static final String FLAVOR_brand = "banshu";
  // Fields from product flavor: apk
  public static final String FLAVOR_type = "apk";
}
