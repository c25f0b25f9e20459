package com.zenvitec.noteanytime;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvitec.share_classroom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "share_classroom";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "3.12.4.0";
  public static final String BUILD_PRODUCT_NAME = "Android-Share-G-ClassRoom";

  public static final String MMJ_SERVER_URL_BASE = "https://main-service.example/";
  public static final String CDN_SERVER_URL_BASE = "http://content-delivery.example/";
  public static final String DOWNLOAD_SERVER_URL_BASE = "http://files-service.example/";

  public static final String MMJ_SERVER_URL_BASE_BIZ = "https://business-service.example/";

  public static final boolean FREE = false;
  public static final boolean EVAL_EDITION = false;

  public static final boolean FOR_SEMINAR = false;
  public static final boolean FOR_BIZ = false;
  public static final boolean FOR_KIGYO = false;
  public static final boolean FOR_CLASSROOM = true;
  public static final boolean SHARE = true;

  public static final boolean EMBEDDING_MAZEC = true;
  public static final boolean PURCHASED_MAZEC = true;

  public static final boolean VOICE_ENABLED = true;
  public static final boolean VOICE_PLAY_ONLY = false;
}
