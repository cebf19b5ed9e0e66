package com.melteno.pvops.agent;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.melteno.pvops.agent";

  public static final String BUILD_TYPE = "official";

  public static final int VERSION_CODE = 664;

  public static final String VERSION_NAME = "1.664.0";

  public static final String HUB_URL = "https://hub.example";
}
