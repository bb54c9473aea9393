package com.miverel.esafemepro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miverel.esafemepro.crosscall";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "crosscall";
  public static final int VERSION_CODE = 141;
  public static final String VERSION_NAME = "9.8.4";
}
