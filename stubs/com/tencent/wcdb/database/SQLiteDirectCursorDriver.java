// Part of the stand-in for the WCDB database library: the query driver handed to a CursorFactory.
// Android's SQLite drives the query itself; the IM module only passes this object on.
package com.tencent.wcdb.database;

/**
 * Driver of a query made through a CursorFactory.
 */
final class SQLiteDirectCursorDriver implements SQLiteCursorDriver {
    SQLiteDirectCursorDriver() {
    }
}
