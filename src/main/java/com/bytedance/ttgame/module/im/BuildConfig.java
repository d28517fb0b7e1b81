package com.bytedance.ttgame.module.im;

/**
 * 构建参数
 */
public final class BuildConfig {

    /**
     * Fixed release build constants; DEBUG is always false.
     */
    public final static boolean DEBUG = false;

    public final static String APPLICATION_ID = "com.bytedance.ttgame.module.im";

    public final static String BUILD_TYPE = "release";

    public final static String CHANNEL = "i18n";

    public final static int VERSION_CODE = 1;

    public final static String VERSION_NAME = "2.7.0-alpha99";

    public final static String SDK_VERSION_NAME = "2.7.0-alpha99";
}
