package app.optional.im;

/**
 * A message status event, as reported by MessageObserver.onMessageEvent.
 */
public class MessageStatusEvent {
}
