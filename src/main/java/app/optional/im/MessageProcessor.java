/*
 * Hooks a processor supplies per message: whether to handle it, a server status for it, and body
 * conversion and preparation.
 */
package app.optional.im;

import com.bytedance.im.core.proto.MessageBody;

public interface MessageProcessor {
    boolean shouldProcess(Message message);
    int genMsgSvrStatus(Message message);
    MessageBody convertBody(MessageBody body, int category);
    void prepareBody(MessageBody body);
}
