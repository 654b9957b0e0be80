package com.telradex.cleoandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telradex.cleoandroid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.8";
  // A run or test points the app at another backend with -Dcleo.api.base.url=http://127.0.0.1:PORT
  public static final String API_BASE_URL = System.getProperty("cleo.api.base.url", "https://api.notes.example");
}
