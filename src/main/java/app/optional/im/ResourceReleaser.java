/*
 * Closes the shared database and logs any Exception instead of throwing it, so a failed close
 * cannot interrupt the reset that calls it.
 */
package app.optional.im;

/**
 * Last step of the login and logout reset: closes the per-user database, so the next use opens
 * the one of the user then current. Safe to call any number of times, also before init.
 */
final class ResourceReleaser {
    private ResourceReleaser() {
    }

    static void release() {
        try {
            ImDatabase.close();
        } catch (Exception e) {
            ImLogger.error("ResourceReleaser, closing the database failed", e);
        }
    }
}
