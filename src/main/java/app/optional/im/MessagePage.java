/*
 * Plain holder for one server page of messages and its two paging cursors; the fields are filled
 * in after construction.
 */
package app.optional.im;

import java.util.List;

/**
 * One page of messages received from the server, with the cursors before and after it.
 */
public class MessagePage {
    public List<Message> messageList;
    public long preCursor;
    public long nextCursor;

    public MessagePage() {
    }
}
