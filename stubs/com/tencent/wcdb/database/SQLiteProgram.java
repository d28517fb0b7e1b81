// Stand-in for com.tencent.wcdb.database.SQLiteProgram of the WCDB database library: a compiled SQL
// program with bind arguments. It hands on to android.database.sqlite.SQLiteProgram.
package com.tencent.wcdb.database;

/**
 * A compiled program; bind indexes are 1-based.
 */
public abstract class SQLiteProgram {
    final android.database.sqlite.SQLiteProgram program;

    SQLiteProgram(android.database.sqlite.SQLiteProgram program) {
        this.program = program;
    }

    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    public void clearBindings() {
        program.clearBindings();
    }

    /**
     * Binds bindArgs[i] to parameter i + 1 as text.
     */
    public void bindAllArgsAsStrings(String[] bindArgs) {
        program.bindAllArgsAsStrings(bindArgs);
    }

    public void close() {
        program.close();
    }
}
