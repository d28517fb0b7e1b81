// Stand-in for com.tencent.wcdb.database.SQLiteDatabase of the WCDB database library (whose classes
// need an Android-only native library). Every member hands on to android.database.sqlite.SQLiteDatabase,
// which also works under Robolectric; SQL errors come out as com.tencent.wcdb.SQLException and
// cursors as com.tencent.wcdb.Cursor.
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteTransactionListener;
import android.util.Pair;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;
import com.tencent.wcdb.support.CancellationSignal;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An open SQLite database file.
 */
public final class SQLiteDatabase {

    /**
     * Makes the cursors of a query. newCursor is called for each query given this factory (or, with
     * none given, the factory the database was opened with). Android's SQLite compiles the query
     * program itself, so newQuery is never called.
     */
    public interface CursorFactory {
        Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteProgram query);

        SQLiteProgram newQuery(SQLiteDatabase db, String sql, Object[] bindArgs, CancellationSignal signal);
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private final CursorFactory defaultFactory;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, CursorFactory defaultFactory) {
        this.db = db;
        this.defaultFactory = defaultFactory;
    }

    /**
     * Opens the database file, creating it (not its parent directory) when missing. factory may be
     * null; otherwise it makes the cursors of queries given no factory.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, CursorFactory factory) {
        return new SQLiteDatabase(Sql.call(() -> android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)),
                factory);
    }

    private android.database.sqlite.SQLiteDatabase.CursorFactory bridge(CursorFactory factory) {
        CursorFactory chosen = factory != null ? factory : defaultFactory;
        if (chosen == null) {
            return null;
        }
        // newCursor gets a new empty driver object here on every query, where WCDB hands over the
        // driver that ran the query and that its own cursors later report to.
        return (androidDb, driver, editTable, query) ->
                chosen.newCursor(this, new SQLiteCursorDriver() { }, editTable, new SQLiteQuery(query));
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void beginTransaction() {
        Sql.run(db::beginTransaction);
    }

    public void beginTransactionNonExclusive() {
        Sql.run(db::beginTransactionNonExclusive);
    }

    public void beginTransactionWithListener(SQLiteTransactionListener listener) {
        Sql.run(() -> db.beginTransactionWithListener(listener));
    }

    public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener listener) {
        Sql.run(() -> db.beginTransactionWithListenerNonExclusive(listener));
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        Sql.run(db::endTransaction);
    }

    public void execSQL(String sql) throws SQLException {
        Sql.run(() -> db.execSQL(sql));
    }

    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        Sql.run(() -> db.execSQL(sql, bindArgs));
    }

    public SQLiteStatement compileStatement(String sql) throws SQLException {
        return new SQLiteStatement(Sql.call(() -> db.compileStatement(sql)));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return Sql.call(() -> db.delete(table, whereClause, whereArgs));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return Sql.call(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                                    int conflictAlgorithm) {
        return Sql.call(() -> db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm));
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return Sql.call(() -> db.insert(table, nullColumnHack, values));
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return Sql.call(() -> db.insertOrThrow(table, nullColumnHack, values));
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return Sql.call(() -> db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm));
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return Sql.call(() -> db.replace(table, nullColumnHack, values));
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return Sql.call(() -> db.replaceOrThrow(table, nullColumnHack, values));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return rawQueryWithFactory(null, sql, selectionArgs, null);
    }

    /**
     * The signal is not acted on.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs, CancellationSignal signal) {
        return rawQueryWithFactory(null, sql, selectionArgs, null);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return queryWithFactory(null, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        return queryWithFactory(null, false, table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        return queryWithFactory(null, false, table, columns, selection, selectionArgs, groupBy, having, orderBy,
                null);
    }

    public Cursor queryWithFactory(CursorFactory factory, boolean distinct, String table, String[] columns,
                                   String selection, String[] selectionArgs, String groupBy, String having,
                                   String orderBy, String limit) {
        return SQLiteCursor.of(Sql.call(() -> db.queryWithFactory(bridge(factory), distinct, table, columns, selection,
                selectionArgs, groupBy, having, orderBy, limit)));
    }

    public Cursor rawQueryWithFactory(CursorFactory factory, String sql, String[] selectionArgs, String editTable) {
        return SQLiteCursor.of(Sql.call(() -> db.rawQueryWithFactory(bridge(factory), sql, selectionArgs, editTable)));
    }

    /**
     * The signal is not acted on.
     */
    public Cursor rawQueryWithFactory(CursorFactory factory, String sql, String[] selectionArgs, String editTable,
                                      CancellationSignal signal) {
        return rawQueryWithFactory(factory, sql, selectionArgs, editTable);
    }

    public void disableWriteAheadLogging() {
        db.disableWriteAheadLogging();
    }

    public boolean enableWriteAheadLogging() {
        return db.enableWriteAheadLogging();
    }

    public boolean isWriteAheadLoggingEnabled() {
        return db.isWriteAheadLoggingEnabled();
    }

    public List<Pair<String, String>> getAttachedDbs() {
        return db.getAttachedDbs();
    }

    @SuppressWarnings("deprecation")
    public Map<String, String> getSyncedTables() {
        return db.getSyncedTables();
    }

    public long getMaximumSize() {
        return db.getMaximumSize();
    }

    public long setMaximumSize(long numBytes) {
        return db.setMaximumSize(numBytes);
    }

    public long getPageSize() {
        return db.getPageSize();
    }

    public void setPageSize(long numBytes) {
        db.setPageSize(numBytes);
    }

    public String getPath() {
        return db.getPath();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean needUpgrade(int newVersion) {
        return db.needUpgrade(newVersion);
    }

    public boolean isDatabaseIntegrityOk() {
        return db.isDatabaseIntegrityOk();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public boolean isDbLockedByCurrentThread() {
        return db.isDbLockedByCurrentThread();
    }

    @SuppressWarnings("deprecation")
    public boolean isDbLockedByOtherThreads() {
        return db.isDbLockedByOtherThreads();
    }

    @SuppressWarnings("deprecation")
    public void markTableSyncable(String table, String deletedTable) {
        db.markTableSyncable(table, deletedTable);
    }

    @SuppressWarnings("deprecation")
    public void markTableSyncable(String table, String foreignKey, String updateTable) {
        db.markTableSyncable(table, foreignKey, updateTable);
    }

    public void setForeignKeyConstraintsEnabled(boolean enable) {
        db.setForeignKeyConstraintsEnabled(enable);
    }

    public void setLocale(Locale locale) {
        db.setLocale(locale);
    }

    @SuppressWarnings("deprecation")
    public void setLockingEnabled(boolean lockingEnabled) {
        db.setLockingEnabled(lockingEnabled);
    }

    public void setMaxSqlCacheSize(int cacheSize) {
        db.setMaxSqlCacheSize(cacheSize);
    }

    @SuppressWarnings("deprecation")
    public boolean yieldIfContended() {
        return db.yieldIfContended();
    }

    public boolean yieldIfContendedSafely() {
        return db.yieldIfContendedSafely();
    }

    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
        return db.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    public static String findEditTable(String tables) {
        return android.database.sqlite.SQLiteDatabase.findEditTable(tables);
    }

    public static int releaseMemory() {
        return android.database.sqlite.SQLiteDatabase.releaseMemory();
    }
}
