package com.obnomex.swmh;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.newsapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ExampleNewspaper";
  public static final int VERSION_CODE = 2000172;
  public static final String VERSION_NAME = "4.8.2";
}
