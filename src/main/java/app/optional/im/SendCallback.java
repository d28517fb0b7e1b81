/*
 * Two-way outcome of an HTTP send: a SendResponse on success or the Exception on failure, each
 * with an int status.
 */
package app.optional.im;

/**
 * Outcome of one HTTP request started through ImCallbacks.sendHttpRequest. Called on the HTTP
 * client's thread; the two strings are unused ("").
 */
public interface SendCallback {
    void onSuccess(SendResponse response, String s1, String s2, int status);

    void onFailure(Exception e, String s1, String s2, int status);
}
