/*
 * Applies a read-position push from the server to local storage. onPush takes the conversation id
 * and read index from the notify. A background task advances the stored read index, lowers the
 * unread count by the unread messages passed over, and rebuilds or clears mentions. The callback
 * notifies listeners with the saved conversation. Unlike the local mark-read calls, it sends
 * nothing back and does not update message read state.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MarkConversationReadNotify;
import com.bytedance.im.core.proto.ResponseBody;

final class MarkReadNotifyHandler extends ImPushHandler {

    MarkReadNotifyHandler() {
        super(IMCMD.MARK_READ_NOTIFY.getValue());
    }

    @Override
    protected void onPush(int inboxType, ResponseBody pushBody) {

        final MarkConversationReadNotify readNotify = pushBody.mark_conversation_read_notify;
        AsyncTask<Conversation> task = new AsyncTask<Conversation>() {
            @Override
            public Conversation run() {
                Conversation conversation = ConversationDao.getConversation(readNotify.conversation_id);
                if (conversation == null) {
                    return null;
                }
                // A push at or behind the stored read index is dropped, so a stale or repeated
                // push changes nothing.
                if (readNotify.read_index <= conversation.getReadIndex()) {
                    return null;
                }
                // For example unread 4 with 4 counted gives 0, so mentions are cleared; with 1
                // counted, 3 stay unread and mentions are rebuilt from the pushed index.
                long unreadCount = conversation.getUnreadCount()
                        - MessageDao.countUnreadBetween(
                        conversation.getConversationId(),
                        conversation.getReadIndex(), readNotify.read_index,
                        IMClient.getInstance().getBridge().getUserId());
                conversation.setUnreadCount(unreadCount >= 0 ? unreadCount : 0);

                conversation.setReadIndex(readNotify.read_index);
                if (unreadCount <= 0) {
                    MentionChecker.deleteAll(readNotify.conversation_id);
                    conversation.setUnreadSelfMentionedMessages(null);
                } else {
                    conversation.setUnreadSelfMentionedMessages(
                            MentionChecker.getUnreadSelfMentions(readNotify.conversation_id,
                                    readNotify.read_index));
                }
                boolean updated = ConversationDao.updateConversation(conversation);
                // Listeners are notified only when the row was saved.
                return updated ? conversation : null;
            }
        };

        TaskCallback<Conversation> callback = new TaskCallback<Conversation>() {
            @Override
            public void onResult(Conversation result) {
                if (result != null) {
                    ConversationManager.getInstance().notifyChanged(result, 3);
                }
            }
        };
        TaskExecutor.execute(task, callback);
    }
}
