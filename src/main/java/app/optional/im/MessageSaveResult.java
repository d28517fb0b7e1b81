/*
 * Mutable pair returned by MessageSaver.save; isNew is what makes listeners hear onGetMessage
 * rather than a recall or an update.
 */
package app.optional.im;

/**
 * What MessageSaver did with one received message: the stored message, and whether it was stored
 * for the first time.
 */
public class MessageSaveResult {
    public Message message;
    public boolean isNew;

    public MessageSaveResult(Message message, boolean isNew) {
        this.message = message;
        this.isNew = isNew;
    }
}
