/*
 * Adapts a ResultCallback<Conversation> to the API's ConversationOpListener, so one listener
 * method receives both outcomes.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;

/**
 * Turns a conversation operation's outcome into a ConversationOpResult for the listener: status 0
 * with the converted conversation, or the converted error with no conversation.
 */
public class ConversationOpCallback implements ResultCallback<Conversation> {
    private final ConversationOpListener listener;

    public ConversationOpCallback(ConversationOpListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Conversation result) {
        // A null listener makes both outcomes no-ops: nothing is thrown or logged.
        if (listener != null) {
            listener.onResult(new ConversationOpResult(0), IMModelConverter.convertConversation(result));
        }
    }

    @Override
    public void onFailure(ImError error) {
        if (listener != null) {
            // Failure passes a null conversation, so listeners must check the result before
            // reading it.
            listener.onResult(IMModelConverter.convertOpResult(error), null);
        }
    }
}
