/*
 * Adds no behaviour of its own: the Android CursorWrapper base forwards every Cursor call to the
 * wrapped WCDB cursor.
 */
package app.optional.im;

import com.tencent.wcdb.Cursor;

/**
 * Hands a WCDB cursor to the app as a DbCursor, forwarding every call. It is also a WCDB Cursor,
 * so an app CursorFactory may return it.
 */
public class CursorWrapper extends android.database.CursorWrapper implements DbCursor, Cursor {

    public CursorWrapper(Cursor cursor) {
        super(cursor);
    }
}
