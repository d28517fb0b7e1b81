/*
 * Sends a point-to-point message request through the inherited RequestTask send, but only when the
 * P2P settings flag is on and enough time has passed since the last accepted send. sendMessageTo
 * looks up the Message's conversation and passes its fields to sendP2P, with a single target user
 * as the only visible user. The request goes out with a null callback, handleResponse leaves the
 * response unread, and checkResponse accepts every response. The last-send time is a static field,
 * so all instances share one throttle.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.SendMessageP2PRequestBody;
import com.bytedance.im.core.proto.SendType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class P2PSendHandler extends RequestTask {
    /**
     * Shared by every instance and starts at 0, so the first call passes the interval check unless
     * the configured interval exceeds the current epoch time.
     */
    private static long mLastSendTime;

    public P2PSendHandler() {
        super(IMCMD.SEND_MESSAGE_P2P.getValue());
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return true;
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    /**
     * Returns early, with only a log line and no error callback, when P2P is disabled or the call
     * comes too soon after the last accepted send.
     */
    public void sendP2P(int inboxType, SendType sendType, String conversationId, long conversationShortId, int conversationType, List<Long> visibleUsers, List<Long> invisibleUsers, int sendMsgType, String content,
                        Map<String,String> ext, String clientMessageId) {
        boolean isP2PEnabled = ImSettings.isP2pEnabled();
        if(!isP2PEnabled) {
            ImLogger.e("P2PSendHandler sendP2P, isP2PEnabled=false");
            return;
        }
        long nowMs = System.currentTimeMillis();
        long minInterval = ImSettings.getP2pMinInterval();
        // Example: minInterval 1000, last accepted send at 5000, now 5600 gives 600 < 1000, so the
        // call is dropped. A dropped call leaves mLastSendTime unchanged, so the window is counted
        // from the last accepted send.
        if(nowMs -mLastSendTime< minInterval) {
            ImLogger.e("P2PSendHandler sendP2P, interval less than :" + minInterval);
            return;
        }
        // Set before the request is built and sent, so this call starts a new interval even if the
        // send fails later.
        mLastSendTime = nowMs;
        SendMessageP2PRequestBody.Builder builder = new SendMessageP2PRequestBody.Builder();
        builder.send_type(sendType).conversation_id(conversationId)
                .conversation_short_id(conversationShortId).conversation_type(conversationType)
                .message_type(sendMsgType).content(content)
                .client_message_id(clientMessageId);
        // The optional list and map fields are set on the builder only when non-null.
        if(visibleUsers != null) {
            builder.visible_user(visibleUsers);
        }
        if(invisibleUsers != null) {
            builder.invisible_user(invisibleUsers);
        }
        if(ext != null) {
            builder.ext(ext);
        }
        SendMessageP2PRequestBody p2PRequestBody = builder.build();
        RequestBody body = new RequestBody.Builder().send_message_p2p_body(p2PRequestBody)
                .build();
        send(inboxType, body, null);
    }
    public void sendMessageTo(Message msg, long userId) {
        if (msg == null) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            return;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(msg.getConversationId());
        if (conversation == null) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST));
            return;
        }
        // The target user becomes a one-element visible list, there is no invisible list, and the
        // message's uuid is used as the client message id.
        sendP2P(conversation.getInboxType(), SendType.BY_CONVERSATION,conversation.getConversationId(),conversation.getConversationShortId(),conversation.getConversationType(),Collections.singletonList(userId),null, msg.getMsgType(), msg.getContent(), msg.getExt(),msg.getUuid());
    }
}
