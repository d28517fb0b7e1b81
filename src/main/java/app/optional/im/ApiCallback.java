package app.optional.im;

/**
 * Per-request callback of the conversation model's calls that return a request id. It is a
 * RequestCallback, so the request handlers take it as their per-request callback.
 */
public interface ApiCallback extends RequestCallback {
}
