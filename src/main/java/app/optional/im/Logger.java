/*
 * Forwards info and error lines to ImLogger, so info lines obey its enabled flag.
 */
package app.optional.im;

/**
 * The same log as ImLogger, under the name the conversation model uses.
 */
public final class Logger {
    private Logger() {
    }

    public static void info(String msg) {
        ImLogger.info(msg);
    }

    public static void error(String msg, Throwable t) {
        ImLogger.error(msg, t);
    }
}
