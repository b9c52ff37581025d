package com.brarerix.queuedisplay;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brarerix.queuedisplay";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.2.6";
    public static final int VERSION_CODE = 9;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    
    // Custom fields from build config
    public static final String DEFAULT_BASE_URL = "https://display.example";
}
