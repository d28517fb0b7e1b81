/*
 * Has one method, which turns the driver, edit table and compiled query of a factory query into
 * the DbCursor the query returns.
 */
package app.optional.im;

/**
 * Builds the cursor of a factory query (SqlDatabase.queryWithFactory, rawQueryWithFactory). The
 * cursor it returns must also be a com.tencent.wcdb.Cursor, such as a CursorWrapper.
 */
public interface CursorFactory {
    DbCursor newCursor(SqlDatabase db, CursorDriverWrapper driver, String editTable, QueryProgramWrapper query);
}
