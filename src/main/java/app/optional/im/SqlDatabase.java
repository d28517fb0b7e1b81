/*
 * Mirrors the method set of Android's SQLiteDatabase, so code written against that API maps one to
 * one onto this interface. Callers see only this type plus DbCursor and SqlStatement. Writes are
 * grouped between a begin and endTransaction, and SQL is run directly, through the table helpers
 * or through compiled statements.
 */
package app.optional.im;

import android.content.ContentValues;
import android.os.CancellationSignal;
import android.util.Pair;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's view of a SQLite database (SQLiteDatabaseWrapper adapts WCDB's). ImDatabase.get()
 * returns the open per-user one. Queries return DbCursors, which the caller closes.
 */
public interface SqlDatabase {
    boolean isOpen();

    void close();

    boolean isInTransaction();

    /**
     * Call endTransaction in a finally block after this; as in SQLiteDatabase, the work commits
     * only if setTransactionSuccessful ran in between, and otherwise it rolls back.
     */
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    void execSql(String sql);

    /**
     * Returns the number of rows removed; whereArgs fill the ? placeholders in order.
     */
    int delete(String table, String whereClause, String[] whereArgs);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    /**
     * As in SQLiteDatabase, returns the new row id, or -1 when the insert failed; insertOrThrow
     * raises the error instead.
     */
    long insert(String table, String nullColumnHack, ContentValues initialValues);

    SqlStatement compileStatement(String sql);

    DbCursor rawQuery(String sql, String[] selectionArgs);

    DbCursor rawQuery(String sql, String[] selectionArgs, CancellationSignal cancellationSignal);

    /**
     * The non-exclusive forms let other connections keep reading while this one writes, when
     * write-ahead logging is on.
     */
    void beginTransactionNonExclusive();

    /**
     * The listener hears onBegin now, then onCommit or onRollback when endTransaction closes the
     * transaction.
     */
    void beginTransactionWithListener(TransactionListener transactionListener);

    void beginTransactionWithListenerNonExclusive(TransactionListener transactionListener);

    void disableWriteAheadLogging();

    boolean enableWriteAheadLogging();

    void execSql(String sql, Object[] bindArgs);

    List<Pair<String, String>> getAttachedDbs();

    long getMaximumSize();

    long getPageSize();

    String getPath();

    Map<String, String> getSyncedTables();

    int getVersion();

    long insertOrThrow(String table, String nullColumnHack, ContentValues values);

    /**
     * conflictAlgorithm takes SQLiteDatabase's CONFLICT_ constants and chooses what happens when a
     * row breaks a unique or primary key constraint.
     */
    long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm);

    boolean isDatabaseIntegrityOk();

    boolean isDbLockedByCurrentThread();

    boolean isDbLockedByOtherThreads();

    boolean isReadOnly();

    boolean isWriteAheadLoggingEnabled();

    void markTableSyncable(String table, String deletedTable);

    void markTableSyncable(String table, String foreignKey, String updateTable);

    boolean needUpgrade(int newVersion);

    /**
     * limit is SQL text: "20" gives 20 rows, and "10,20" skips 10 rows and then gives 20.
     */
    DbCursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                   String groupBy, String having, String orderBy, String limit);

    DbCursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                   String having, String orderBy, String limit);

    DbCursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                   String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal);

    DbCursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                   String having, String orderBy);

    DbCursor queryWithFactory(CursorFactory cursorFactory, boolean distinct, String table, String[] columns,
                              String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
                              String limit, CancellationSignal cancellationSignal);

    DbCursor queryWithFactory(CursorFactory cursorFactory, boolean distinct, String table, String[] columns,
                              String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
                              String limit);

    DbCursor rawQueryWithFactory(CursorFactory cursorFactory, String sql, String[] selectionArgs,
                                 String editTable, CancellationSignal cancellationSignal);

    DbCursor rawQueryWithFactory(CursorFactory cursorFactory, String sql, String[] selectionArgs,
                                 String editTable);

    /**
     * Inserts, or replaces the row that collides on a unique key, and returns the row id or -1;
     * replaceOrThrow raises the error instead.
     */
    long replace(String table, String nullColumnHack, ContentValues initialValues);

    long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues);

    void setForeignKeyConstraintsEnabled(boolean enable);

    void setLocale(Locale locale);

    void setLockingEnabled(boolean lockable);

    void setMaxSqlCacheSize(int cacheSize);

    long setMaximumSize(long numBytes);

    void setPageSize(long numBytes);

    void setVersion(int version);

    int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                             int conflictAlgorithm);

    void cancelOperation(String sql, CancellationSignal cancellationSignal);

    /**
     * As in SQLiteDatabase, these commit the current transaction, let waiting threads run and open
     * a new transaction, and return whether they yielded.
     */
    boolean yieldIfContended();

    boolean yieldIfContendedSafely();

    boolean yieldIfContendedSafelyWithDelay(long sleepAfterYieldDelay);
}
