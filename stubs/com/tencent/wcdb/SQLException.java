// Stand-in for com.tencent.wcdb.SQLException of the WCDB database library (unchecked). The stand-in
// database throws it for every SQL error Android's SQLite reports.
package com.tencent.wcdb;

/**
 * An SQL error.
 */
public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
