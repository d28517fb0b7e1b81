package app.optional.im;

/**
 * An entry of a message's extra data, as reported by MessageObserver.onMessageExtraUpdate.
 */
public class MessageExtra {
}
