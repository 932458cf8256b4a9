package com.draretra.frytally;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean PLAY_LEGACY_TEST_CACHE = false;
  public static final String APPLICATION_ID = "com.draretra.echotally";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "1.0.15";
  public static final String BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final String PLAY_PURCHASE_ENVIRONMENT = "real";
}
