// Stand-in for the host SDK framework's analytics identity holder
// (com.bytedance.ttgame.framework.module.applog.AppLogContext). The host's analytics layer gives the
// ids through the setters; both stay null until it does.
package com.bytedance.ttgame.framework.module.applog;

/**
 * The device id assigned by the server and the install id of this app.
 */
public class AppLogContext {
    private static final AppLogContext INSTANCE = new AppLogContext();

    private volatile String serverDeviceId;
    private volatile String installId;

    private AppLogContext() {
    }

    public static AppLogContext getInstance() {
        return INSTANCE;
    }

    /**
     * Null until the host sets it.
     */
    public String getServerDeviceId() {
        return serverDeviceId;
    }

    public void setServerDeviceId(String serverDeviceId) {
        this.serverDeviceId = serverDeviceId;
    }

    /**
     * Null until the host sets it.
     */
    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }
}
