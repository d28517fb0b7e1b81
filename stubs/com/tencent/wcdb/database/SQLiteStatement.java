// Stand-in for com.tencent.wcdb.database.SQLiteStatement of the WCDB database library: a compiled
// statement. It hands on to android.database.sqlite.SQLiteStatement; SQL errors come out as
// com.tencent.wcdb.SQLException.
package com.tencent.wcdb.database;

/**
 * A compiled statement, made by SQLiteDatabase.compileStatement.
 */
public final class SQLiteStatement extends SQLiteProgram {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    public void execute() {
        Sql.run(statement::execute);
    }

    /**
     * Returns the number of rows changed.
     */
    public int executeUpdateDelete() {
        return Sql.call(statement::executeUpdateDelete);
    }

    /**
     * Returns the new row id, or -1.
     */
    public long executeInsert() {
        return Sql.call(statement::executeInsert);
    }

    public long simpleQueryForLong() {
        // With no row this gives a plain SQLException, whereas WCDB throws its
        // SQLiteDoneException, as Android does.
        return Sql.call(statement::simpleQueryForLong);
    }

    public String simpleQueryForString() {
        return Sql.call(statement::simpleQueryForString);
    }
}
