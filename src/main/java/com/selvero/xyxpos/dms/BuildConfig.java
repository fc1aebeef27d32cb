package com.selvero.xyxpos.dms;

/** Build constants of the app. */
public final class BuildConfig {

    /** Defines the application ID. */
    public static final String APPLICATION_ID = "com.selvero.xyxpos.dms";

    /** Defines the type of build. */
    public static final String BUILD_TYPE = "release";

    /** Defines the value of ENV. */
    public static final String ENV = "PROD";

    /** Defines the value of COUNTRYCODE. */
    public static final String COUNTRYCODE = "OUV";

    /** Indicates whether it is a debug version. */
    public static final boolean DEBUG = false;

    /** Defines the version code of the build. */
    public static final int VERSION_CODE = 2;

    /** Defines the version name of the build. */
    public static final String VERSION_NAME = "1.0.1";

    public static final String OSS_ACCESS_KEY_ID = "YOUR_OSS_ACCESS_KEY_ID";
    public static final String OSS_ACCESS_KEY_SECRET = "YOUR_OSS_ACCESS_KEY_SECRET";
    public static final String OSS_END_POINT_ID = "https://oss-ap-southeast-1.aliyuncs.com";
    public static final String OSS_FILE_BASE_URL = "https://oss-xjp.oss-ap-southeast-1.aliyuncs.com/";
    public static final String OSS_BUCKET_NAME = "oss-xjp";
    public static final String OSS_SECURITY_TOKEN = "";
}
