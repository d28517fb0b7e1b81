// Part of the stand-in for the WCDB database library: a com.tencent.wcdb.Cursor over the cursor that
// Android's SQLite returned.
package com.tencent.wcdb.database;

import com.tencent.wcdb.Cursor;

/**
 * Android cursor seen as a WCDB cursor.
 */
final class SQLiteCursor extends android.database.CursorWrapper implements Cursor {
    SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }

    static Cursor of(android.database.Cursor cursor) {
        if (cursor == null || cursor instanceof Cursor) {
            return (Cursor) cursor;
        }
        return new SQLiteCursor(cursor);
    }
}
