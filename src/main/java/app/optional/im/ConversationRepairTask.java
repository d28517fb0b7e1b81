/*
 * Re-fetches conversation info for a list of conversations in batches of up to 50 and rebuilds
 * local conversations from it. requestInBatches sends the batch requests. For each returned
 * conversation the user takes part in, handleResponse starts a ConversationMessagesTask for one
 * page of messages. Its callback passes the newest message's create time and the fetched info to
 * ConversationFactory. When the factory reports a change, the conversation is synced to
 * ConversationManager, more participants are loaded if the first participant page says there are
 * more, and repair metrics are sent.
 */
package app.optional.im;

import android.util.Pair;

import com.bytedance.im.core.proto.ConversationCheckInfo;
import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.GetConversationInfoListV2RequestBody;
import com.bytedance.im.core.proto.GetConversationInfoV2RequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationRepairTask extends RequestTask {
    private static final int BATCH_SIZE = 50;
    /**
     * Shared by every batch and conversation handled by this instance, and written from executor
     * threads.
     */
    private boolean repairPerformed = false;

    public ConversationRepairTask() {
        super(IMCMD.GET_CONVERSATION_INFO_LIST_V2.getValue());
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(final ImResponse response, Runnable runnable) {
        // Taken from the originating request and captured by the callbacks below.
        final int inboxType = response.getRequest().inbox_type;
        // Failed or malformed responses are dropped with no callback or retry.
        if (response.isSuccess() && checkResponse(response)) {
            List<ConversationInfoV2> resultList = response.getResponse().body.get_conversation_info_list_v2_body.conversation_info_list;
            if (resultList != null && !resultList.isEmpty()) {
                for (final ConversationInfoV2 info : resultList) {
                    // A missing is_participant flag counts as participating; only an explicit
                    // false skips the conversation.
                    if (info != null && (info.is_participant == null || info.is_participant)) {
                        // The one-argument constructor sets fetchLimit 0 and repair off, so each
                        // task fetches one page and saves it without counting repairs.
                        ConversationMessagesTask task = new ConversationMessagesTask(new Callback<MessageBody>() {
                            @Override
                            public void onSuccess(MessageBody messageBody) {
                                // A null body, sent when the conversation's page was empty, skips
                                // the rebuild entirely.
                                if (messageBody != null) {
                                    // A newest message with status 1 is still used for the rebuild
                                    // but is also reported with its conversation and server
                                    // message ids.
                                    if (messageBody.status != null && messageBody.status == 1) {
                                        Map map = new HashMap();
                                        map.put("conversation_id", messageBody.conversation_id);
                                        map.put("msg_id", String.valueOf(messageBody.server_message_id));

                                        MetricReporter reporter = new MetricReporter();
                                        reporter.reportCount(inboxType, "conversation_repair_last_msg_disable", 1L, map);
                                    }

                                    ExecutorProvider.getExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            Pair<Conversation, Boolean> pair = ConversationFactory.create(inboxType, messageBody.create_time.longValue(), info);

                                            // A null pair, a null conversation or a false flag
                                            // means nothing is synced or reported for this
                                            // conversation.
                                            if (pair != null && pair.first != null && pair.second) {
                                                Conversation conv = pair.first;
                                                ConversationManager.getInstance().syncUpdateConversation(conv);
                                                // Each check guards an absent protobuf field; only
                                                // an explicit has_more of true triggers the
                                                // participant load.
                                                if (info.first_page_participants != null && info.first_page_participants.has_more != null && info.first_page_participants.has_more) {
                                                    new ConversationParticipantsHandler().loadParticipants(conv.getConversationId(), null);
                                                }

                                                Map map = new HashMap();
                                                map.put("conversation_id", conv.getConversationId());

                                                MetricReporter reporter = new MetricReporter();
                                                reporter.reportCount(conv.getInboxType(), "repaired_conversation", 1L, map);
                                                // The "performed" metric is reported only once per task
                                                if (!ConversationRepairTask.this.repairPerformed) {
                                                    reporter = new MetricReporter();
                                                    reporter.reportCount(conv.getInboxType(), "conversation_repair_performed", 1L, null);
                                                    ConversationRepairTask.this.repairPerformed = true;
                                                }
                                            }

                                        }
                                    });
                                }
                            }

                            // A failed fetch for one conversation is ignored, so the other
                            // conversations in the batch still proceed.
                            @Override
                            public void onFailure(ImError error) {
                            }
                        });

                        // Each qualifying conversation gets its own task and request, starting at
                        // anchor 0.
                        task.requestOlderMessages(inboxType, info.conversation_id, info.conversation_short_id.longValue(), info.conversation_type.intValue(), 0L);
                    }
                }

            }
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // A missing list counts as failure here, so handleResponse never sees a null list, though
        // it still checks for an empty one.
        return response.getResponse().body != null && response.getResponse().body.get_conversation_info_list_v2_body != null && response.getResponse().body.get_conversation_info_list_v2_body.conversation_info_list != null;
    }

    /**
     * Null or empty input sends nothing, and null entries are skipped without counting toward a
     * batch. For example, 120 entries produce requests of 50, 50 and 20, and exactly 100 produce
     * two requests with no trailing empty one.
     */
    public void requestInBatches(int inboxType, List<ConversationCheckInfo> infos) {
        if (infos != null && !infos.isEmpty()) {
            List<GetConversationInfoV2RequestBody> batchList = new ArrayList<>();
            Iterator<ConversationCheckInfo> iterator = infos.iterator();

            // The outer loop runs once; the return below exits after the inner loop has drained
            // the iterator.
            while (true) {
                while (iterator.hasNext()) {
                    ConversationCheckInfo info = iterator.next();
                    if (info != null) {
                        GetConversationInfoV2RequestBody req = (new GetConversationInfoV2RequestBody.Builder()).conversation_id(info.conversation_id).conversation_short_id(info.conversation_short_id).conversation_type(info.conversation_type).build();
                        batchList.add(req);
                        // Send a full batch and start a new one
                        if (batchList.size() == BATCH_SIZE) {
                            this.sendRequest(inboxType, (new RequestBody.Builder()).get_conversation_info_list_v2_body(new GetConversationInfoListV2RequestBody(batchList)).build(), null);
                            // A new list starts the next batch instead of clearing the one handed
                            // to the request body.
                            batchList = new ArrayList<>();
                        }
                    }
                }

                // Sends the remainder smaller than a full batch.
                if (!batchList.isEmpty()) {
                    this.sendRequest(inboxType, (new RequestBody.Builder()).get_conversation_info_list_v2_body(new GetConversationInfoListV2RequestBody(batchList)).build(), null);
                }

                return;
            }
        }
    }
}
