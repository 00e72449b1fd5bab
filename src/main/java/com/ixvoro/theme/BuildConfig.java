package com.ixvoro.theme;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixvoro.dragon.theme";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Dragon";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "2.1";
}
