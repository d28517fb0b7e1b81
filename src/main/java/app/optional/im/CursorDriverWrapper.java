/*
 * Carries one SQLiteCursorDriver from construction to getDriver, unchanged, and holds no other
 * state.
 */
package app.optional.im;

import com.tencent.wcdb.database.SQLiteCursorDriver;

/**
 * Hands WCDB's cursor driver of a factory query to the app's CursorFactory.
 */
public class CursorDriverWrapper {
    private final SQLiteCursorDriver driver;

    public CursorDriverWrapper(SQLiteCursorDriver driver) {
        this.driver = driver;
    }

    public SQLiteCursorDriver getDriver() {
        return driver;
    }
}
