/*
 * Adapts a WCDB SQLiteDatabase to the SqlDatabase interface so the rest of the code works against
 * one database type. Nearly every call forwards straight to the wrapped instance; cursor results
 * come back wrapped in CursorWrapper and compiled statements in SQLiteStatementWrapper.
 * Interface-level transaction listeners and cursor factories are turned into their Android or WCDB
 * counterparts by anonymous adapters, and no Android CancellationSignal argument is passed on,
 * since the WCDB methods take their own signal type. The target can be swapped with setDataBase,
 * and the static helpers call WCDB's static methods without needing an instance.
 */
package app.optional.im;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.util.Pair;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;
import com.tencent.wcdb.database.SQLiteCursorDriver;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteProgram;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SQLiteDatabaseWrapper implements SqlDatabase {

    /**
     * The single instance every method forwards to; it is not final because setDataBase replaces
     * it.
     */
    private SQLiteDatabase database;

    public SQLiteDatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Redirects every later call on this wrapper to db and returns this, so it can be chained.
     */
    public SQLiteDatabaseWrapper setDataBase(SQLiteDatabase db) {
        this.database = db;
        return this;
    }

    /**
     * Returns the WCDB instance itself, giving direct access to calls the interface lacks.
     */
    public SQLiteDatabase getDataBase() {
        return database;
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public boolean isInTransaction() {
        // The interface name maps onto WCDB's inTransaction.
        return database.inTransaction();
    }

    @Override
    public void beginTransaction() {
        // Must be paired with endTransaction; without setTransactionSuccessful in between, the
        // work is rolled back.
        database.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        // Commits only when setTransactionSuccessful was called since the matching begin,
        // otherwise rolls back.
        database.endTransaction();
    }

    @Override
    public void execSql(String sql) throws SQLException {
        // Runs one statement that returns no rows; errors surface as SQLException.
        database.execSQL(sql);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of rows deleted; a null whereClause deletes every row.
        return database.delete(table, whereClause, whereArgs);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed.
        return database.update(table, values, whereClause, whereArgs);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues initialValues) {
        // Returns the new row id, or -1 when the insert fails instead of throwing; insertOrThrow
        // raises the error.
        return database.insert(table, nullColumnHack, initialValues);
    }

    @Override
    public SqlStatement compileStatement(String sql) throws SQLException {
        // Each call compiles a new WCDB statement in a new wrapper, which the caller owns and must
        // close.
        return new SQLiteStatementWrapper(database.compileStatement(sql));
    }

    @Override
    public DbCursor rawQuery(String sql, String[] selectionArgs) {
        // The caller owns the returned cursor and must close it.
        return new CursorWrapper(database.rawQuery(sql, selectionArgs));
    }

    @TargetApi(16)
    @Override
    public DbCursor rawQuery(String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
        // The Android signal is a different type from WCDB's, so null is passed and cancelling the
        // signal does not affect this query.
        return new CursorWrapper(database.rawQuery(sql, selectionArgs, null));
    }

    @Override
    public void beginTransactionNonExclusive() {
        // Begins in IMMEDIATE mode, so with write-ahead logging other connections can keep reading
        // during the transaction.
        database.beginTransactionNonExclusive();
    }

    @Override
    public void beginTransactionWithListener(TransactionListener transactionListener) {
        // A null listener returns at once and no transaction is begun.
        if (transactionListener == null) {
            return;
        }

        // Forwards each Android transaction event unchanged to the interface listener.
        SQLiteTransactionListener listener = new SQLiteTransactionListener() {
            @Override
            public void onBegin() {
                transactionListener.onBegin();
            }

            @Override
            public void onCommit() {
                transactionListener.onCommit();
            }

            @Override
            public void onRollback() {
                transactionListener.onRollback();
            }
        };
        database.beginTransactionWithListener(listener);
    }

    @Override
    public void beginTransactionWithListenerNonExclusive(TransactionListener transactionListener) {
        // As above, a null listener returns before any transaction is begun.
        if (transactionListener == null) {
            return;
        }

        SQLiteTransactionListener listener = new SQLiteTransactionListener() {
            @Override
            public void onBegin() {
                transactionListener.onBegin();
            }

            @Override
            public void onCommit() {
                transactionListener.onCommit();
            }

            @Override
            public void onRollback() {
                transactionListener.onRollback();
            }
        };
        database.beginTransactionWithListenerNonExclusive(listener);
    }

    @TargetApi(16)
    @Override
    public void disableWriteAheadLogging() {
        database.disableWriteAheadLogging();
    }

    @Override
    public boolean enableWriteAheadLogging() {
        // Returns whether write-ahead logging is on after the call.
        return database.enableWriteAheadLogging();
    }

    @Override
    public void execSql(String sql, Object[] bindArgs) throws SQLException {
        database.execSQL(sql, bindArgs);
    }

    @Override
    public List<Pair<String, String>> getAttachedDbs() {
        // Each pair holds a database name and its file path.
        return database.getAttachedDbs();
    }

    @Override
    public long getMaximumSize() {
        // Size in bytes.
        return database.getMaximumSize();
    }

    @Override
    public long getPageSize() {
        return database.getPageSize();
    }

    @Override
    public String getPath() {
        return database.getPath();
    }

    @Override
    public Map<String, String> getSyncedTables() {
        return database.getSyncedTables();
    }

    @Override
    public int getVersion() {
        // Reads the schema version stored in the file; setVersion writes it.
        return database.getVersion();
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return database.insertOrThrow(table, nullColumnHack, values);
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues,
                                     int conflictAlgorithm) {
        // conflictAlgorithm takes one of WCDB SQLiteDatabase's CONFLICT_ constants.
        return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    @Override
    public boolean isDatabaseIntegrityOk() {
        return database.isDatabaseIntegrityOk();
    }

    @Override
    public boolean isDbLockedByCurrentThread() {
        return database.isDbLockedByCurrentThread();
    }

    @Override
    public boolean isDbLockedByOtherThreads() {
        return database.isDbLockedByOtherThreads();
    }

    @Override
    public boolean isReadOnly() {
        return database.isReadOnly();
    }

    @TargetApi(16)
    @Override
    public boolean isWriteAheadLoggingEnabled() {
        return database.isWriteAheadLoggingEnabled();
    }


    @Override
    public void markTableSyncable(String table, String deletedTable) {
        database.markTableSyncable(table, deletedTable);
    }

    @Override
    public void markTableSyncable(String table, String foreignKey, String updateTable) {
        database.markTableSyncable(table, foreignKey, updateTable);
    }

    @Override
    public boolean needUpgrade(int newVersion) {
        // True when newVersion is greater than the stored version.
        return database.needUpgrade(newVersion);
    }

    @Override
    public DbCursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                          String groupBy, String having, String orderBy, String limit) {
        return new CursorWrapper(database.query(distinct, table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit));
    }

    @Override
    public DbCursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                          String having, String orderBy, String limit) {
        return new CursorWrapper(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit));
    }

    @Override
    public DbCursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                          String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        // The cancellation signal is not used; this reaches the same WCDB query as the overload
        // without it.
        return new CursorWrapper(database.query(distinct, table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit));
    }

    @Override
    public DbCursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                          String having, String orderBy) {
        return new CursorWrapper(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    @Override
    public DbCursor queryWithFactory(CursorFactory cursorFactory, boolean distinct, String table, String[] columns,
                                     String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
                                     String limit, CancellationSignal cancellationSignal) {
        // Stays null when the caller supplies no factory, and that null is passed to WCDB
        // unchanged.
        SQLiteDatabase.CursorFactory factory = null;
        if (cursorFactory != null) {
            // Each time WCDB creates a cursor, the adapter wraps the WCDB database, driver and
            // program in interface wrappers and asks the caller's factory for the cursor.
            factory = new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase sqLiteDatabase, SQLiteCursorDriver sqLiteCursorDriver,
                                        String editTable, SQLiteProgram sqLiteQuery) {
                    SQLiteDatabaseWrapper db = new SQLiteDatabaseWrapper(sqLiteDatabase);
                    CursorDriverWrapper driver = new CursorDriverWrapper(sqLiteCursorDriver);
                    QueryProgramWrapper query = new QueryProgramWrapper(sqLiteQuery);
                    DbCursor cursor = cursorFactory.newCursor(db, driver, editTable, query);
                    // A non-null cursor from the caller's factory must also be a WCDB Cursor,
                    // otherwise this cast throws ClassCastException.
                    return cursor == null ? null : (Cursor) cursor;
                }

                // null leaves creation of the query program to WCDB
                @Override
                public SQLiteProgram newQuery(SQLiteDatabase sqLiteDatabase, String sql, Object[] bindArgs,
                                              com.tencent.wcdb.support.CancellationSignal cancellationSignal) {
                    return null;
                }
            };
        }
        // The cancellation signal goes no further than this method.
        return new CursorWrapper(database.queryWithFactory(factory, distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit));
    }

    @Override
    public DbCursor queryWithFactory(CursorFactory cursorFactory, boolean distinct, String table, String[] columns,
                                     String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
                                     String limit) {
        SQLiteDatabase.CursorFactory factory = null;
        if (cursorFactory != null) {
            // Same adapter as the overload above, for calls without a signal.
            factory = new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase sqLiteDatabase, SQLiteCursorDriver sqLiteCursorDriver,
                                        String editTable, SQLiteProgram sqLiteQuery) {
                    SQLiteDatabaseWrapper db = new SQLiteDatabaseWrapper(sqLiteDatabase);
                    CursorDriverWrapper driver = new CursorDriverWrapper(sqLiteCursorDriver);
                    QueryProgramWrapper query = new QueryProgramWrapper(sqLiteQuery);
                    DbCursor cursor = cursorFactory.newCursor(db, driver, editTable, query);
                    return cursor == null ? null : (Cursor) cursor;
                }

                @Override
                public SQLiteProgram newQuery(SQLiteDatabase sqLiteDatabase, String sql, Object[] bindArgs,
                                              com.tencent.wcdb.support.CancellationSignal cancellationSignal) {
                    return null;
                }
            };
        }
        return new CursorWrapper(database.queryWithFactory(factory, distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit));
    }

    @TargetApi(16)
    @Override
    public DbCursor rawQueryWithFactory(CursorFactory cursorFactory, String sql, String[] selectionArgs,
                                        String editTable, CancellationSignal cancellationSignal) {
        SQLiteDatabase.CursorFactory factory = null;
        if (cursorFactory != null) {
            // Same adapter as in queryWithFactory, here for a raw SQL query.
            factory = new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase sqLiteDatabase, SQLiteCursorDriver sqLiteCursorDriver,
                                        String editTable, SQLiteProgram sqLiteQuery) {
                    SQLiteDatabaseWrapper db = new SQLiteDatabaseWrapper(sqLiteDatabase);
                    CursorDriverWrapper driver = new CursorDriverWrapper(sqLiteCursorDriver);
                    QueryProgramWrapper query = new QueryProgramWrapper(sqLiteQuery);
                    DbCursor cursor = cursorFactory.newCursor(db, driver, editTable, query);
                    return cursor == null ? null : (Cursor) cursor;
                }

                @Override
                public SQLiteProgram newQuery(SQLiteDatabase sqLiteDatabase, String sql, Object[] bindArgs,
                                              com.tencent.wcdb.support.CancellationSignal cancellationSignal) {
                    return null;
                }
            };
        }
        // WCDB's own signal parameter receives null.
        return new CursorWrapper(database.rawQueryWithFactory(factory, sql, selectionArgs, editTable, null));
    }

    @Override
    public DbCursor rawQueryWithFactory(CursorFactory cursorFactory, String sql, String[] selectionArgs,
                                        String editTable) {
        SQLiteDatabase.CursorFactory factory = null;
        if (cursorFactory != null) {
            factory = new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase sqLiteDatabase, SQLiteCursorDriver sqLiteCursorDriver,
                                        String editTable, SQLiteProgram sqLiteQuery) {
                    SQLiteDatabaseWrapper db = new SQLiteDatabaseWrapper(sqLiteDatabase);
                    CursorDriverWrapper driver = new CursorDriverWrapper(sqLiteCursorDriver);
                    QueryProgramWrapper query = new QueryProgramWrapper(sqLiteQuery);
                    DbCursor cursor = cursorFactory.newCursor(db, driver, editTable, query);
                    return cursor == null ? null : (Cursor) cursor;
                }

                @Override
                public SQLiteProgram newQuery(SQLiteDatabase sqLiteDatabase, String sql, Object[] bindArgs,
                                              com.tencent.wcdb.support.CancellationSignal cancellationSignal) {
                    return null;
                }
            };
        }
        return new CursorWrapper(database.rawQueryWithFactory(factory, sql, selectionArgs, editTable));
    }

    @Override
    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        // Inserts a row, or replaces the row that conflicts with it; returns the row id, or -1 on
        // failure.
        return database.replace(table, nullColumnHack, initialValues);
    }

    @Override
    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) throws SQLException {
        // As replace, but a failure throws SQLException instead of returning -1.
        return database.replaceOrThrow(table, nullColumnHack, initialValues);
    }

    @TargetApi(16)
    @Override
    public void setForeignKeyConstraintsEnabled(boolean enable) {
        database.setForeignKeyConstraintsEnabled(enable);
    }

    @Override
    public void setLocale(Locale locale) {
        database.setLocale(locale);
    }

    @Override
    public void setLockingEnabled(boolean lockable) {
        database.setLockingEnabled(lockable);
    }

    @Override
    public void setMaxSqlCacheSize(int cacheSize) {
        // Sets how many compiled statements WCDB keeps cached for reuse.
        database.setMaxSqlCacheSize(cacheSize);
    }

    @Override
    public long setMaximumSize(long numBytes) {
        // Returns the maximum size that was actually set.
        return database.setMaximumSize(numBytes);
    }

    @Override
    public void setPageSize(long numBytes) {
        database.setPageSize(numBytes);
    }

    @Override
    public void setVersion(int version) {
        database.setVersion(version);
    }

    @Override
    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                                    int conflictAlgorithm) {
        return database.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    @TargetApi(24)
    @Override
    public void cancelOperation(String sql, CancellationSignal cancellationSignal) {
    }

    @Override
    public boolean yieldIfContended() {
        // Ends the current transaction so other threads can run, then starts a new one; returns
        // whether it yielded.
        return database.yieldIfContended();
    }

    @Override
    public boolean yieldIfContendedSafely() {
        return database.yieldIfContendedSafely();
    }

    @Override
    public boolean yieldIfContendedSafelyWithDelay(long sleepAfterYieldDelay) {
        // The interface's delay variant maps onto the WCDB yieldIfContendedSafely overload that
        // sleeps for the given milliseconds after yielding.
        return database.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    @TargetApi(16)
    public static boolean deleteDatabase(File file) {
        // Deletes the database file together with its journal and other side files; returns
        // whether anything was deleted.
        return SQLiteDatabase.deleteDatabase(file);
    }

    public static String findEditTable(String tables) {
        // Returns the name of the first table in a table list such as a join.
        return SQLiteDatabase.findEditTable(tables);
    }

    public static int releaseMemory() {
        // Returns the number of bytes SQLite released.
        return SQLiteDatabase.releaseMemory();
    }
}
