package veg.mediacapture.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "veg.mediacapture.sdk";
  public static final String BUILD_TYPE = "debug";
}
