package com.mivilin.agentdepot;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.mivilin.agentdepot";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 10;
    public static final String SITE_URL = "https://app.example";
    public static final String API_BASE_URL = "https://app.example/api/";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "debug";
}
