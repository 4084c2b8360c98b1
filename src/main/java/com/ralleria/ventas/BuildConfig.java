package com.ralleria.ventas;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ralleria.ventas";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LICENSE_BASE_URL = "https://license.example/";
  public static final String UPDATE_BASE_URL = "http://203.0.113.10:8080";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4";
}
