package app.optional.im;

import android.database.Cursor;

/**
 * A query result of SqlDatabase: the Android Cursor API. The caller closes it.
 */
public interface DbCursor extends Cursor {
}
