// Part of the stand-in for the WCDB database library (com.tencent.wcdb.database): runs a call on
// Android's SQLite and turns its SQL errors into com.tencent.wcdb.SQLException, as WCDB reports them.
package com.tencent.wcdb.database;

import com.tencent.wcdb.SQLException;

import java.util.function.Supplier;

final class Sql {
    private Sql() {
    }

    static <T> T call(Supplier<T> call) {
        try {
            return call.get();
        } catch (android.database.SQLException e) {
            // Every Android subtype becomes a plain SQLException, whereas WCDB throws matching
            // subclasses such as SQLiteConstraintException.
            throw new SQLException(e.getMessage(), e);
        }
    }

    static void run(Runnable call) {
        try {
            call.run();
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
