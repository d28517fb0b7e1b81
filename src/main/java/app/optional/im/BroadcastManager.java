/*
 * Static entry points for broadcast conversations. Each one builds a one-shot request object and
 * gives it the caller's callback. Only send checks the login state first; the fetch methods go
 * straight to their requests.
 */
package app.optional.im;

import java.util.List;

/**
 * Broadcast conversations: send, pull a page of messages, count users. Nothing is stored locally;
 * a broadcast conversation is never put into ConversationManager.
 */
public class BroadcastManager {

    /**
     * Private, so the class is used only through its static methods.
     */
    private BroadcastManager() {
    }

    /**
     * Sends a broadcast message; the callback gets the message with the server's result. Fails
     * with -1001 when not logged in.
     */
    public static void send(int inbox, Message message, final ResultCallback<Message> callback) {
        // When not logged in, the failure is reported at once and no request object is created.
        if (!IMClient.getInstance().isLoggedIn()) {
            if (callback != null) {
                callback.onFailure(ImError.fromResponse(ImResponse.error(ImConstants.ResultCode.ERROR_NOT_ONLINE)));
            }
            return;
        }
        // The wrapper forwards both outcomes and drops them when callback is null, so callers may
        // pass null here.
        new BroadcastSendMessageRequest(new Callback<Message>() {
            @Override
            public void onSuccess(Message result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        }).sendMessage(inbox, message);
    }

    /**
     * One page of a broadcast conversation's messages after the cursor (0 from the start).
     */
    public static void fetchMessages(int inbox, long conversationShortId, long cursor, long limit, ResultCallback<MessagePage> callback) {
        // To continue paging, pass the cursor taken from the previous page; BroadcastRecvRequest
        // fills in the page's own cursors.
        new BroadcastRecvRequest(callback).fetch(inbox, conversationShortId, cursor, limit);
    }

    /**
     * The user counts of broadcast conversations, given by short id: the same conversations come
     * back with the count as their member count.
     */
    public static void fetchUserCount(int inbox, List<Conversation> conversations, ResultCallback<List<Conversation>> callback) {
        new BroadcastUserCountRequest(callback).count(inbox, conversations);
    }
}
