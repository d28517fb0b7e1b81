/*
 * Turns a new-message push into a pull of the inbox the push arrived on. Pushes without the notify
 * body are ignored; the others are logged and passed to IMClient.updateCache with the push reason.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.ResponseBody;

/**
 * A message was stored or changed in one of the user's conversations: the client pulls that inbox
 * (IMClient.updateCache, which does nothing while logged out).
 */
final class NewMessageNotifyHandler extends ImPushHandler {
    /**
     * The pull reason passed on: the pull was started by a WebSocket push.
     */
    static final int REASON_PUSH = ImConstants.TransportType.WS;

    NewMessageNotifyHandler() {
        super(IMCMD.NEW_MESSAGE_NOTIFY.getValue());
    }

    @Override
    protected void onPush(int inboxType, ResponseBody pushBody) {
        // A push for this command whose body lacks the notify part triggers no pull.
        if (pushBody.has_new_message_notify == null) {
            return;
        }
        ImLogger.d("NewMessageNotifyHandler, inbox " + inboxType + ", conversation "
                + pushBody.has_new_message_notify.conversation_id);
        IMClient.getInstance().updateCache(inboxType, REASON_PUSH);
    }
}
