package com.fenvelio.westickers;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenvelio.westickers";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "0.0.31";
  public static final String CONTENT_PROVIDER_AUTHORITY = "com.fenvelio.westickers.stickercontentprovider";
}
