/*
 * Passed to SqlDatabase's listener-taking begin methods, exclusive or not.
 */
package app.optional.im;

/**
 * Told when a transaction begun with SqlDatabase.beginTransactionWithListener begins, commits or
 * rolls back.
 */
public interface TransactionListener {
    void onBegin();

    void onCommit();

    void onRollback();
}
