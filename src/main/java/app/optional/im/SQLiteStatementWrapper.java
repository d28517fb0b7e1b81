/*
 * Adapts a WCDB SQLiteStatement to the SqlStatement interface, forwarding execution, binding and
 * closing to the wrapped statement.
 */
package app.optional.im;

import android.os.ParcelFileDescriptor;

import com.tencent.wcdb.database.SQLiteStatement;

public class SQLiteStatementWrapper implements SqlStatement {

    private SQLiteStatement statement;

    public SQLiteStatementWrapper(SQLiteStatement statement) {
        this.statement = statement;
    }

    @Override
    public void execute() {
        statement.execute();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        // Returns the row id of the inserted row, or -1 when none was inserted.
        return statement.executeInsert();
    }

    @Override
    public long simpleQueryForLong() {
        // Returns the first column of the first result row.
        return statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }

    @Override
    public ParcelFileDescriptor getParcelFileDescriptor() {
        return null;
    }

    @Override
    public void close() {
        // Releases the wrapped statement; it must not be used afterwards.
        statement.close();
    }

    @Override
    public void bindLong(int index, long value) {
        // Bind indexes start at 1, as in SQLite.
        statement.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    @Override
    public void clearBindings() {
        // Clears every bound value so the statement can be bound again and reused.
        statement.clearBindings();
    }

    @Override
    public void bindAllArgsAsStrings(String[] bindArgs) {
        statement.bindAllArgsAsStrings(bindArgs);
    }
}
