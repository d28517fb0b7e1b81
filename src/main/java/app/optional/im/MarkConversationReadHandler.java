/*
 * Moves a conversation's read position forward in local storage, then tells the server.
 * markConversationRead reads up to the last message; markConversationReadIndex reads up to a given
 * index and recomputes the unread count and mentions. Both do the storage work in a background
 * task that returns the updated conversation with an optional inbox-wide unread total. Their
 * callbacks notify listeners and call sendMarkRead. Server responses are ignored.
 */
package app.optional.im;

import android.util.Pair;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MarkConversationReadRequestBody;
import com.bytedance.im.core.proto.RequestBody;

final class MarkConversationReadHandler extends RequestTask {

    MarkConversationReadHandler() {
        super(IMCMD.MARK_CONVERSATION_READ_V3.getValue());
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        //null callback. do nothing.
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    //make conversation read by conversationId. by db
    public void markConversationRead(String conversationId) {
        AsyncTask<Pair<Conversation, Long>> task = new AsyncTask<Pair<Conversation, Long>>() {
            @Override
            public Pair<Conversation, Long> run() {
                Conversation conversation = ConversationDao.getConversation(conversationId);
                // Stored mentions are deleted before the null check, so they go even when the
                // conversation is not found.
                MentionChecker.deleteAll(conversationId);
                if (conversation == null) {
                    return null;
                }
                // Already read: nothing is updated, notified or sent.
                if (conversation.getLastMessageIndex() <= conversation.getReadIndex() && conversation.getUnreadCount() == 0) {
                    return null;
                }

                conversation.setUnreadCount(0);
                conversation.setReadIndex(conversation.getLastMessageIndex());
                conversation.setUnreadSelfMentionedMessages(null);
                boolean updated = ConversationDao.updateConversation(conversation);
                if (updated) {
                    //clear unread after update conversation success.
                    MessageDao.clearUnread(conversationId);
                    // -1 means the total was not computed; sendMarkRead then leaves
                    // total_unread_count out.
                    long totalUnreadCount = -1;
                    if (IMClient.getInstance().getOptions().reportTotalUnreadCount) {
                        totalUnreadCount = ConversationDao.getTotalUnreadCount(conversation.getInboxType());
                    }
                    return new Pair<>(conversation, totalUnreadCount);
                }
                // A failed update returns null, so no notification or request follows.
                return null;
            }
        };

        TaskCallback<Pair<Conversation, Long>> callback = new TaskCallback<Pair<Conversation, Long>>() {
            @Override
            public void onResult(Pair<Conversation, Long> result) {
                if (result != null && result.first != null) {
                    ConversationManager.getInstance().notifyChanged(result.first, 3);
                    sendMarkRead(result.first, result.second);
                }
            }
        };
        TaskExecutor.execute(task, callback);
    }

    //make conversation read to specified readIndex
    public void markConversationReadIndex(final String conversationId, final long readIndex) {
        AsyncTask<Pair<Conversation, Long>> task = new AsyncTask<Pair<Conversation, Long>>() {
            @Override
            public Pair<Conversation, Long> run() {
                Conversation conversation = ConversationDao.getConversation(conversationId);
                if (conversation == null) {
                    return null;
                }
                // An index at or below the current read index is ignored, so the read position
                // only moves forward.
                if (readIndex <= conversation.getReadIndex()) {
                    return null;
                }
                // Unread messages between the old and new read index are subtracted. For example
                // unread 5 with 3 counted gives 2, so mentions are rebuilt from readIndex on. With
                // 7 counted the result is -2, stored as 0, and mentions are cleared.
                long unreadCount = conversation.getUnreadCount() - MessageDao
                        .countUnreadBetween(conversationId, conversation.getReadIndex(), readIndex,
                                IMClient.getInstance().getBridge().getUserId());
                conversation.setUnreadCount(unreadCount >= 0 ? unreadCount : 0);
                conversation.setReadIndex(readIndex);
                if (unreadCount <= 0) {
                    MentionChecker.deleteAll(conversationId);
                    conversation.setUnreadSelfMentionedMessages(null);
                } else {
                    conversation.setUnreadSelfMentionedMessages(
                            MentionChecker.getUnreadSelfMentions(conversationId, readIndex));
                }
                boolean updated = ConversationDao.updateConversation(conversation);
                if (updated) {
                    // Message rows get the new read index only after the conversation row has been
                    // saved.
                    MessageDao.updateReadIndex(conversationId, readIndex);
                    long totalUnreadCount = -1;
                    if (IMClient.getInstance().getOptions().reportTotalUnreadCount) {
                        totalUnreadCount = ConversationDao.getTotalUnreadCount(conversation.getInboxType());
                    }
                    return new Pair<>(conversation, totalUnreadCount);
                }
                return null;
            }
        };

        TaskCallback<Pair<Conversation, Long>> callback = new TaskCallback<Pair<Conversation, Long>>() {
            @Override
            public void onResult(Pair<Conversation, Long> result) {
                if (result != null && result.first != null) {
                    ConversationManager.getInstance().notifyChanged(result.first, 3);
                    sendMarkRead(result.first, result.second);
                }
            }
        };
        TaskExecutor.execute(task, callback);

    }

    /**
     * Uses the conversation's state after the update, so the server gets the new read index and
     * unread count.
     */
    private void sendMarkRead(Conversation conversation, Long totalUnreadCount) {
        MarkConversationReadRequestBody.Builder requestBuilder
                = new MarkConversationReadRequestBody.Builder()
                .conversation_id(conversation.getConversationId())
                .conversation_short_id(conversation.getConversationShortId())
                .conversation_type(conversation.getConversationType())
                .read_message_index(conversation.getReadIndex())
                .conv_unread_count(conversation.getUnreadCount());
        // Both null and -1 leave the total out of the request.
        if (totalUnreadCount != null && totalUnreadCount != -1) {
            requestBuilder.total_unread_count(totalUnreadCount);
        }
        MarkConversationReadRequestBody request = requestBuilder.build();

        RequestBody requestBody = new RequestBody.Builder().mark_conversation_read_body(request).build();
        // No callback is passed, in line with handleResponse doing nothing.
        sendRequest(conversation.getInboxType(), requestBody, null);
    }
}
