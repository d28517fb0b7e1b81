// Stand-in for com.tencent.wcdb.Cursor of the WCDB database library: the cursor type its queries
// return. The stand-in database (com.tencent.wcdb.database.SQLiteDatabase) returns Android SQLite
// cursors through it.
package com.tencent.wcdb;

/**
 * A query result.
 */
public interface Cursor extends android.database.Cursor {
}
