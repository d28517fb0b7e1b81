/*
 * Clears unread state for every stored conversation, then reports the read positions to the
 * server. markAll loads all conversations on the send-message executor. It zeroes unread counts
 * and moves read indexes to the last message where anything is unread, writes the whole list back
 * and clears message unread flags. Its callback notifies listeners, sends batched read marks
 * through doRequest and resets the cursor. Responses are ignored: handleResponse does nothing and
 * the requests carry no callback.
 */
package app.optional.im;

import com.bytedance.im.core.proto.BatchMarkConversationReadRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MarkConversationReadRequestBody;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks all conversations read locally, then sends the read marks to the server in slices.
 */
final class MarkAllReadHandler extends RequestTask {

    /**
     * Most conversations in one batch request; doRequest cuts the list into sublists of at most
     * this size.
     */
    private static final int UNREAD_CONVERSATION_REQUEST_SLICE = 50;

    MarkAllReadHandler() {
        super(IMCMD.BATCH_MARK_CONVERSATION_READ.getValue());
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {

    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    //by db
    public void markAll() {
        AsyncTask<List<Conversation>> task = new AsyncTask<List<Conversation>>() {
            @Override
            public List<Conversation> run() {
                // run returns this whole list, including conversations skipped as already read, so
                // every stored conversation is notified and sent to the server.
                List<Conversation> updatedList = ConversationDao.getAllConversations();
                if (updatedList == null || updatedList.isEmpty()) {
                    return null;
                }

                try {
                    ImTrace.beginTransaction("MarkAllConversationReadHandler.markAll");
                    List<String> unReadConversationIds = new ArrayList<>();

                    // For example last index 10, read index 10 and unread 0 is skipped, while last
                    // index 10 with read index 8 is moved to read index 10.
                    for (Conversation conversation : updatedList) {
                        if (conversation == null
                                || (conversation.getLastMessageIndex() <= conversation.getReadIndex()
                                && conversation.getUnreadCount() == 0)) {
                            continue;
                        }

                        conversation.setUnreadCount(0);
                        conversation.setReadIndex(conversation.getLastMessageIndex());
                        conversation.setUnreadSelfMentionedMessages(null);
                        unReadConversationIds.add(conversation.getConversationId());
                    }

                    //update
                    MentionChecker.clearUnreadSelfMentions(unReadConversationIds);
                    // The full list is written, changed or not.
                    boolean updated = ConversationDao.updateConversations(updatedList);
                    if (updated) {
                        //clear unread after update conversation success.
                        MessageDao.clearUnread(unReadConversationIds);
                    }
                    ImTrace.endTransaction("MarkAllConversationReadHandler.markAll");
                } catch (Exception e) {
                    // Even after an exception run returns the list, so the callback still notifies
                    // and sends whatever state the objects had reached.
                    ImLogger.error("MarkAllConversationReadHandler markAll", e);
                    ImTrace.endTransaction("MarkAllConversationReadHandler.markAll", false);
                }
                return updatedList;
            }
        };

        TaskCallback<List<Conversation>> callback = new TaskCallback<List<Conversation>>() {
            @Override
            public void onResult(List<Conversation> conversations) {
                // null here means storage held no conversations.
                if (conversations == null || conversations.isEmpty()) {
                    return;
                }

                Conversation[] convArray = new Conversation[conversations.size()];
                convArray = conversations.toArray(convArray);
                ConversationManager.getInstance().notifyChanged(3, convArray);
                doRequest(conversations);

                ConversationOperator.getInstance().updateCursor(0, 0);
            }
        };

        TaskExecutor.execute(task, callback, ExecutorProvider.getSendMsgExecutor());
    }

    /**
     * Builds one batch body with a read mark for each non-null conversation, carrying its current
     * read index, and sends it with inbox type 0 and no callback.
     */
    private void sendReadRequests(List<Conversation> conversations) {
        if (conversations == null || conversations.isEmpty()) {
            return;
        }

        List<MarkConversationReadRequestBody> requestList = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation == null) {
                continue;
            }

            MarkConversationReadRequestBody request = new MarkConversationReadRequestBody.Builder()
                    .conversation_id(conversation.getConversationId())
                    .conversation_short_id(conversation.getConversationShortId())
                    .conversation_type(conversation.getConversationType())
                    .read_message_index(conversation.getReadIndex())
                    .build();
            requestList.add(request);
        }

        BatchMarkConversationReadRequestBody tempRequest = new BatchMarkConversationReadRequestBody.Builder().mark_read_requests(requestList).build();
        RequestBody requestBody = new RequestBody.Builder().batch_mark_read_body(tempRequest).build();
        sendRequest(0, requestBody, null);
    }

    private void doRequest(List<Conversation> allConv) {
        if (allConv == null || allConv.isEmpty()) {
            return;
        }
        int totalSize = allConv.size();

        for (int begin = 0; begin < totalSize; begin += UNREAD_CONVERSATION_REQUEST_SLICE) {
            // For example, with totalSize 120 and begin 100 the length becomes 20, giving
            // subList(100, 120).
            int length = UNREAD_CONVERSATION_REQUEST_SLICE;
            if (begin + length > totalSize) {
                length = totalSize - begin;
            }
            // subList is a view of allConv; sendReadRequests copies what it needs into request
            // bodies before the next slice is taken.
            sendReadRequests(allConv.subList(begin, begin + length));
        }
    }
}
