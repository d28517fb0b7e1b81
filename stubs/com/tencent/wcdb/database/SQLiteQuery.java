// Part of the stand-in for the WCDB database library: the query program handed to a CursorFactory,
// over Android's android.database.sqlite.SQLiteQuery.
package com.tencent.wcdb.database;

/**
 * The program of a query made through a CursorFactory.
 */
public final class SQLiteQuery extends SQLiteProgram {
    SQLiteQuery(android.database.sqlite.SQLiteQuery query) {
        super(query);
    }
}
