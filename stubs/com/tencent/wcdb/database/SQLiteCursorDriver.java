// Stand-in for com.tencent.wcdb.database.SQLiteCursorDriver of the WCDB database library: the driver
// of a query, handed to a CursorFactory. Nothing is called on it.
package com.tencent.wcdb.database;

/**
 * Driver of one query.
 */
public interface SQLiteCursorDriver {
}
