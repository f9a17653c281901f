package com.dorravio.otto;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
    public final static String APPLICATION_ID = "com.dorravio.otto";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "otto";
    public final static int VERSION_CODE = 9;
    public final static String VERSION_NAME = "";
}
