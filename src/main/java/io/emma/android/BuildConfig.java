package io.emma.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "io.emma.android";
  public static final String BUILD_TYPE = "release";
  public static final String EMMA_VERSION = "4.9.6";
  public static final int EMMA_BUILD = 136;
}
