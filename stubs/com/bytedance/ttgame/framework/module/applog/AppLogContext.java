// Stand-in for the host SDK framework's analytics identity holder
// (com.bytedance.ttgame.framework.module.applog.AppLogContext). There is no analytics layer here to
// assign the ids, so both are null (as they are in the host before its analytics layer has them).
package com.bytedance.ttgame.framework.module.applog;

/**
 * The device id assigned by the server and the install id of this app.
 */
public class AppLogContext {
    private static final AppLogContext INSTANCE = new AppLogContext();

    private AppLogContext() {
    }

    public static AppLogContext getInstance() {
        return INSTANCE;
    }

    public String getServerDeviceId() {
        return null;
    }

    public String getInstallId() {
        return null;
    }
}
