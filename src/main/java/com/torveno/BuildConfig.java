package com.torveno;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.torveno";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 42;
    public static final String VERSION_NAME = "1.16.2";
    public static final String API_BASE_URL = "https://chat.example/api/";
}
