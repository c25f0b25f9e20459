package com.zenvitec.mazec;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenvitec.mazec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ja";
  public static final String BASE_PACKAGE = "com.zenvitec.noteanytime";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "2.0.0";
  public static final boolean FOR_SCHOOL = Boolean.parseBoolean("true");
  public static final boolean DEVELOP_MODE = Boolean.parseBoolean("false");
  public static final boolean GLOBAL_MODE = Boolean.parseBoolean("false");
  public static final String PRODUCT_NAME = "Android-Share-G-ClassRoom";
  public static final String APP_ID = "com.zenvitec.mazec";
  public static final String APP_ID_PRODUCT = "com.zenvitec.mazec";
  public static final String APP_ID_BETA = "com.zenvitec.mazecbeta";
  public static final String APP_ID_TRIAL = "com.zenvitec.mazectrial";
  public static final String APP_ID_7NOTES = "com.velrelor.sevennotesproduct";
  public static final int PRODUCT_VERSION_CODE = 18;
  public static final String PRODUCT_VERSION_NAME = "2.0.0";
  public static final boolean SUPPORT_MULTI_LANGUAGE = Boolean.parseBoolean("false");
  public static final boolean ENGLISH_AVAILABLE = Boolean.parseBoolean("false");
  public static final boolean JAPANESE_AVAILABLE = Boolean.parseBoolean("true");
  public static final boolean EMBEDDED_MAZEC = Boolean.parseBoolean("true");
  public static final boolean EMBEDDED_LANG_PACK = Boolean.parseBoolean("false");
  public static final boolean SUPPORT_IN_APP_BILLING = Boolean.parseBoolean("false");
  // Fields from default config.
  public static final BuildOption.DeviceName DEVICE_NAME = BuildOption.DeviceName.NONE;
  public static final BuildOption.DeviceVendor DEVICE_VENDOR = BuildOption.DeviceVendor.NONE;
  public static final BuildOption.ProductType PRODUCT_TYPE = BuildOption.ProductType.PREMIUM;
  public static final boolean EXPIRE_BY_DATE = Boolean.parseBoolean("false");
  public static final boolean EXPIRE_BY_PERIOD = Boolean.parseBoolean("false");
  public static final String EXPIRE_DATE_STR = "";
  public static final String EXPIRE_DATE_FORMAT = "";
  public static final int EXPIRE_DAYS = 0;
  public static final boolean SHOW_TESTMENU = Boolean.parseBoolean("false");
  public static final String HELP_URI = "https://help.vendor.example/android_top/mazec3/support/help/";
  public static final String CDN_SERVER_HOST = "https://cdn.vendor.example/";
  public static final String STORE_SERVER_HOST = "https://store.vendor.example/";
}
