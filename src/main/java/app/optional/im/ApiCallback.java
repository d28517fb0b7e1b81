package app.optional.im;

/**
 * Per-request callback of the conversation model's calls that return a request id. It is a
 * ParticipantCallback, so the request handlers take it as their per-request callback.
 */
public interface ApiCallback extends ParticipantCallback {
}
