/*
 * Holds one compiled SQLite program from the WCDB library, fixed at construction, so a cursor
 * factory can read it through getProgram.
 */
package app.optional.im;

import com.tencent.wcdb.database.SQLiteProgram;

/**
 * Hands WCDB's compiled query of a factory query to the app's CursorFactory.
 */
public class QueryProgramWrapper {
    private final SQLiteProgram program;

    public QueryProgramWrapper(SQLiteProgram program) {
        this.program = program;
    }

    public SQLiteProgram getProgram() {
        return program;
    }
}
