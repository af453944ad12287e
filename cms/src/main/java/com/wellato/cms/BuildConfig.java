package com.wellato.cms;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.wellato.cms";
  public static final String BUILD_TYPE = "release";
}
