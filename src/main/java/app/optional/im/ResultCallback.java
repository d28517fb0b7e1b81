/*
 * Typed outcome listener: onSuccess receives the operation's result, and onFailure an ImError
 * describing why it failed.
 */
package app.optional.im;

/**
 * Outcome of an IM operation: exactly one of the two methods is called, once. RequestTask calls it
 * on the thread that delivers the reply (see RequestTask), never on the main thread by itself.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(ImError error);
}
