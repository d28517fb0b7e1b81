/*
 * Obtained from SqlDatabase.compileStatement. Bind the values, run the statement with the execute
 * method that fits the SQL (executeInsert gives a row id, executeUpdateDelete a row count), then
 * clearBindings before reusing it.
 */
package app.optional.im;

import android.os.ParcelFileDescriptor;

/**
 * A compiled SQL statement (SQLiteStatementWrapper adapts WCDB's). Bind indexes are 1-based; the
 * caller closes it.
 */
public interface SqlStatement {
    void execute();

    int executeUpdateDelete();

    long executeInsert();

    long simpleQueryForLong();

    String simpleQueryForString();

    ParcelFileDescriptor getParcelFileDescriptor();

    void close();

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);

    void clearBindings();

    void bindAllArgsAsStrings(String[] bindArgs);
}
