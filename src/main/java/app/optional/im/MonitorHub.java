/*
 * Holds the single metrics hub and the volatile flag that decides whether the login and logout
 * reset calls stop on it.
 */
package app.optional.im;

/**
 * The client metrics hub. IMClient stops it on the login and logout reset, only while enabled.
 * Nothing collects metrics into it, so stopping has nothing to send.
 */
public final class MonitorHub {
    public static volatile boolean enabled = false;

    private static final MonitorHub INSTANCE = new MonitorHub();

    private MonitorHub() {
    }

    public static MonitorHub getInstance() {
        return INSTANCE;
    }

    public void stop() {
    }
}
