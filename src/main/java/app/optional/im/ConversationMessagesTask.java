/*
 * Pages backward through one conversation's messages from the server and saves each non-null
 * message whose status is not 1 locally, optionally counting how many saves were new. A caller
 * starts with loadOlderMessages or requestOlderMessages, which store the conversation fields on
 * the task. handleResponse gives the first page's newest message to the callback. While fewer than
 * fetchLimit messages have arrived and the server reports more, it sends requestOlderMessages
 * again, anchored at the page's oldest index. Saving runs on the IO executor, and after the last
 * page is saved a repair metric is sent if any save was new.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.MessageDirection;
import com.bytedance.im.core.proto.MessagesInConversationRequestBody;
import com.bytedance.im.core.proto.MessagesInConversationResponseBody;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ConversationMessagesTask extends RequestTask<MessageBody> {
    private String mConversationId;
    private long conversationShortId;
    private int conversationType;
    private int inboxType;
    /**
     * Upper bound on messages to page through; with 0, as the one-argument constructor sets, only
     * the first page is fetched because fetchedCount < 0 is never true.
     */
    private int fetchLimit;
    /**
     * Running total across pages; 0 also marks that the first page has not been handled yet.
     */
    private int fetchedCount;
    private boolean repairEnabled;
    /**
     * Count of saves that produced a new message across all pages; it keeps growing past the 50
     * ids kept in repairedMsgIds, so the reported count can exceed the id list length.
     */
    private int repairedCount;
    /**
     * Created on the first new save, so it stays null when nothing was repaired.
     */
    private List<Long> repairedMsgIds;

    ConversationMessagesTask(int fetchLimit, boolean repairEnabled, Callback<MessageBody> callback) {
        super(IMCMD.GET_MESSAGES_BY_CONVERSATION.getValue(), callback);
        this.fetchLimit = fetchLimit;
        this.repairEnabled = repairEnabled;
    }

    ConversationMessagesTask(Callback<MessageBody> callback) {
        this(0, false, callback);
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(final ImResponse response, Runnable callback) {
        // A failed response and a success without messages_in_conversation_body both go to
        // callbackError.
        if (response.isSuccess() && checkResponse(response)) {
            MessagesInConversationResponseBody body = response.getResponse().body.messages_in_conversation_body;
            final List<MessageBody> messages = body.messages;
            if (messages != null && !messages.isEmpty()) {
                // Only the first page reports its last (newest) message to the callback; a page
                // comes in index order, oldest first
                if (this.fetchedCount == 0) {
                    onSuccess(messages.get(messages.size() - 1));
                }

                this.fetchedCount += messages.size();
                boolean lastPage = true;
                // With fetchLimit 100 and pages of 40, fetchedCount is 80 after page two, so a
                // third request goes out; after page three it is 120 and paging stops even if
                // has_more is true.
                if (this.fetchedCount < this.fetchLimit && body.has_more) {
                    // Anchoring at the page's oldest index asks for the messages before it,
                    // reusing the fields stored by the previous requestOlderMessages call on this
                    // same task.
                    this.requestOlderMessages(this.inboxType, this.mConversationId, this.conversationShortId, this.conversationType, messages.get(0).index_in_conversation.longValue());
                    lastPage = false;
                }

                // Copied into a final local so the Runnable can read it; only the last page sends
                // the repair metric.
                final boolean finished = lastPage;

                // The next page request has already been sent above, so saving a page on the IO
                // executor can overlap with fetching later pages.
                ExecutorProvider.getIoExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<MessageBody> it = messages.iterator();

                        while (true) {
                            MessageBody msg;
                            // Null messages and those with status 1 are skipped; once the iterator
                            // is exhausted the repair report runs and the Runnable returns.
                            do {
                                if (!it.hasNext()) {
                                    if (finished && ConversationMessagesTask.this.repairEnabled && ConversationMessagesTask.this.repairedCount > 0) {
                                        Map map = new HashMap();
                                        map.put("conversation_id", ConversationMessagesTask.this.mConversationId);
                                        map.put("repaired_msg_count", String.valueOf(ConversationMessagesTask.this.repairedCount));
                                        if (ConversationMessagesTask.this.repairedMsgIds != null) {
                                            try {
                                                map.put("repaired_msg_ids", JsonUtils.GSON.toJson(ConversationMessagesTask.this.repairedMsgIds));
                                            } catch (Throwable e) {
                                                Logger.error("report repaired_msg_count", e);
                                            }
                                        }

                                        MetricReporter reporter = new MetricReporter();
                                        reporter.reportCount(ConversationMessagesTask.this.inboxType, "msg_repair_performed", 1L, map);
                                    }

                                    return;
                                }

                                msg = it.next();
                            } while (msg == null || msg.status != null && msg.status == 1);

                            MessageSaveResult result = MessageSaver.save(msg, true, 1);
                            // A save counts as a repair only when repair is enabled and the result
                            // holds a message marked new.
                            if (ConversationMessagesTask.this.repairEnabled && result != null && result.message != null && result.isNew) {
                                ConversationMessagesTask.this.repairedCount++;
                                if (ConversationMessagesTask.this.repairedMsgIds == null) {
                                    ConversationMessagesTask.this.repairedMsgIds = new ArrayList();
                                }

                                // At most 50 ids are kept for the report
                                if (ConversationMessagesTask.this.repairedCount <= 50) {
                                    ConversationMessagesTask.this.repairedMsgIds.add(result.message.getMsgId());
                                }
                            }
                        }
                    }
                });
            } else {
                // An empty or missing page passes null to onSuccess and ends paging, even on a
                // later page after the first page already reported a message.
                onSuccess(null);
            }
        } else {
            callbackError(response);
        }

    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response.getResponse().body != null && response.getResponse().body.messages_in_conversation_body != null;
    }

    public void loadOlderMessages(Conversation conversation, long anchorIndex) {
        if (conversation == null) {
            this.onFailure(ImError.fromResponse(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS)));
        } else {
            this.requestOlderMessages(conversation.getInboxType(), conversation.getConversationId(), conversation.getConversationShortId(), conversation.getConversationType(), anchorIndex);
        }

    }

    public void requestOlderMessages(int inboxType, String conversationId, long conversationShortId, int conversationType, long anchorIndex) {
        // An empty conversation id fails with ERROR_ILLEGAL_PARAMS and no request is sent.
        if (TextUtils.isEmpty(conversationId)) {
            this.onFailure(ImError.fromResponse(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS)));
        } else {
            // Negative anchors are clamped to 0.
            if (anchorIndex < 0L) {
                anchorIndex = 0L;
            }

            // Stored so handleResponse can request the next page with the same conversation
            // values.
            this.mConversationId = conversationId;
            this.conversationShortId = conversationShortId;
            this.conversationType = conversationType;
            this.inboxType = inboxType;

            MessagesInConversationRequestBody body = (new MessagesInConversationRequestBody.Builder()).conversation_id(this.mConversationId).conversation_short_id(this.conversationShortId).conversation_type(this.conversationType).direction(MessageDirection.OLDER).anchor_index(anchorIndex).build();

            this.sendRequest(inboxType, (new RequestBody.Builder()).messages_in_conversation_body(body).build(), null);
        }

    }
}
