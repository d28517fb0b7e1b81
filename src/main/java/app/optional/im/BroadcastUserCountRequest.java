/*
 * Sends the short ids of the non-null conversations and keeps those conversation objects as the
 * request argument. On reply it writes each returned count back into the matching objects. The
 * list passed to the callback holds the caller's own instances, changed in place, not copies.
 */
package app.optional.im;

import com.bytedance.im.core.proto.BroadcastUserCount;
import com.bytedance.im.core.proto.BroadcastUserCounterRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the user counts of broadcast conversations. The given conversations (short id and type) come
 * back with the count in their member count; one the server did not count keeps its value.
 */
final class BroadcastUserCountRequest extends RequestTask<List<Conversation>> {

    BroadcastUserCountRequest(ResultCallback<List<Conversation>> callback) {
        super(IMCMD.BROADCAST_USER_COUNTER.getValue(), callback);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleResponse(ImResponse response, Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            List<Conversation> conversations = (List<Conversation>) response.getArgs()[0];
            Map<Long, Long> counts = new HashMap<>();
            // Entries missing a short id or a count are ignored. If the server repeats a short id,
            // the later count wins.
            List<BroadcastUserCount> list = response.getResponse().body.broadcast_user_counter_body.counts;
            if (list != null) {
                for (BroadcastUserCount count : list) {
                    if (count != null && count.conversation_short_id != null && count.user_count != null) {
                        counts.put(count.conversation_short_id, count.user_count);
                    }
                }
            }
            // Matching is by short id, so two asked conversations with the same short id both
            // receive that count.
            for (Conversation conversation : conversations) {
                Long count = counts.get(conversation.getConversationShortId());
                if (count != null) {
                    // Clamped to fit the int field: a count of 3000000000 becomes 2147483647.
                    conversation.setMemberCount((int) Math.min(Integer.MAX_VALUE, count));
                }
            }
            callbackSuccess(conversations);
        } else {
            callbackError(response);
        }
        done.run();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response.getResponse().body != null && response.getResponse().body.broadcast_user_counter_body != null;
    }

    /**
     * Null entries are dropped. An empty list fails with -1015 before anything is sent.
     */
    void count(int inbox, List<Conversation> conversations) {
        // asked and shortIds are built in step, so the list reported back holds exactly the
        // conversations whose ids were sent.
        List<Conversation> asked = new ArrayList<>();
        List<Long> shortIds = new ArrayList<>();
        if (conversations != null) {
            for (Conversation conversation : conversations) {
                if (conversation != null) {
                    asked.add(conversation);
                    shortIds.add(conversation.getConversationShortId());
                }
            }
        }
        if (asked.isEmpty()) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            return;
        }
        BroadcastUserCounterRequestBody body = new BroadcastUserCounterRequestBody.Builder()
                .conversation_short_ids(shortIds)
                .build();
        // asked rides along as args[0], which handleResponse casts back to the conversation list.
        sendRequest(inbox, new RequestBody.Builder().broadcast_user_counter_body(body).build(), null, asked);
    }
}
