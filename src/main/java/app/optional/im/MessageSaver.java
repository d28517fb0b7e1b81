/*
 * Finds the stored copy of an incoming server message and inserts or merges it under one static
 * lock, then notifies listeners and runs pending after-save work outside that lock. A change is
 * detected by comparing the stored message's JSON before and after merging, so only a real
 * difference is written and reported. runAfterSaved takes the same lock, so work registered for a
 * server id either runs at once or is picked up by the save that stores that id.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.MessageBody;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores messages received from the server (inbox pulls, history pages). A message is matched to
 * the stored one by uuid (client message id), else by server id: a new one is inserted, a stored
 * one takes the server's fields. Open MessageModels and registered observers hear new messages
 * (onGetMessage), recalls (onRecallMessage) and other changes (onUpdateMessage). Runs on the
 * caller's (background) thread.
 */
public class MessageSaver {
    /**
     * Guards both the lookup-then-write in save and the pending-work map, so the check in
     * runAfterSaved cannot fall between a store and the removal of its pending work.
     */
    private static final Object LOCK = new Object();
    /**
     * Work to run once the message with that server id is stored, see runAfterSaved.
     */
    private static final Map<Long, Runnable> sAfterSave = new HashMap<>();

    private MessageSaver() {
    }

    /**
     * Stores one message. With notifyListeners the listeners hear what changed; source is passed
     * on to onGetMessage. Returns null when the body names no conversation or nothing could be
     * stored; isNew is true only for a message stored for the first time.
     */
    public static MessageSaveResult save(MessageBody body, boolean notifyListeners, int source) {
        if (body == null || TextUtils.isEmpty(body.conversation_id)) {
            return null;
        }
        Message incoming = MessageConverter.fromBody(body);
        long selfUid = IMClient.getInstance().getBridge().getUserId();
        MessageSaveResult result;
        boolean changed = false;
        boolean recalled = false;
        Runnable afterSave;
        synchronized (LOCK) {
            // The uuid lookup comes first, so a stored copy is matched even when its server id is
            // still missing or differs; merge then gives it the server id.
            Message stored = TextUtils.isEmpty(body.client_message_id) ? null
                    : MessageDao.getMessageByUuid(body.client_message_id);
            if (stored == null) {
                stored = MessageDao.getMessageByServerId(incoming.getMsgId());
            }
            if (stored == null) {
                // A message from the current user starts as read (1); anyone else's starts as
                // unread (0).
                incoming.setReadStatus(incoming.getSender() == selfUid ? 1 : 0);
                if (!MessageDao.inst().insert(incoming)) {
                    return null;
                }
                MentionChecker.addIfMention(incoming);
                result = new MessageSaveResult(incoming, true);
            } else {
                // An incoming message that leaves the stored copy's serialised form unchanged is
                // neither written nor reported.
                String before = JsonUtils.GSON.toJson(stored);
                boolean wasRecalled = stored.isRecalled();
                merge(stored, incoming);
                if (!before.equals(JsonUtils.GSON.toJson(stored))) {
                    // The merged message is written back through the same insert call used for new
                    // ones. If that fails, any pending after-save work stays in the map.
                    if (!MessageDao.inst().insert(stored)) {
                        return null;
                    }
                    // A deleted message stays out of sight.
                    changed = !stored.isDeleted();
                    // A recall is reported only on the change from not recalled to recalled; an
                    // already recalled message that changes again goes out as an update.
                    recalled = changed && !wasRecalled && stored.isRecalled();
                }
                result = new MessageSaveResult(stored, false);
            }
            // The work is removed under the lock, so it runs at most once, after the first save of
            // that server id, whether that save inserted or merged.
            afterSave = sAfterSave.remove(incoming.getMsgId());
        }
        // Listeners are called after the lock is released, and at most one of the three callbacks
        // fires per save.
        if (notifyListeners) {
            MessageListenerHub hub = MessageListenerHub.getInstance();
            if (result.isNew) {
                hub.onGetMessage(Collections.singletonList(result.message), source);
            } else if (recalled) {
                hub.onRecallMessage(result.message);
            } else if (changed) {
                hub.onUpdateMessage(result.message);
            }
        }
        if (afterSave != null) {
            afterSave.run();
        }
        return result;
    }

    /**
     * Runs the work once the message with this server id is stored: at once when it is stored
     * already, otherwise on the thread that stores it.
     */
    static void runAfterSaved(long msgId, Runnable work) {
        synchronized (LOCK) {
            if (MessageDao.getMessageByServerId(msgId) == null) {
                // A later call for the same id replaces any work still waiting for it.
                sAfterSave.put(msgId, work);
                return;
            }
        }
        work.run();
    }

    /**
     * The server's fields replace the stored ones; the stored uuid, local ext, read state and
     * deleted flag stay, and so do the stored attachments (they carry the local files).
     */
    private static void merge(Message stored, Message incoming) {
        stored.setMsgId(incoming.getMsgId());
        stored.setConversationShortId(incoming.getConversationShortId());
        stored.setConversationType(incoming.getConversationType());
        stored.setMsgType(incoming.getMsgType());
        stored.setSender(incoming.getSender());
        stored.setSecSender(incoming.getSecSender());
        // A zero or negative incoming value keeps the stored creation time; index and order index
        // below follow the same rule.
        if (incoming.getCreatedAt() > 0) {
            stored.setCreatedAt(incoming.getCreatedAt());
        }
        stored.setContent(incoming.getContent());
        if (incoming.getIndex() > 0) {
            stored.setIndex(incoming.getIndex());
        }
        if (incoming.getOrderIndex() > 0) {
            stored.setOrderIndex(incoming.getOrderIndex());
        }
        stored.setVersion(incoming.getVersion());
        stored.setSvrStatus(incoming.getSvrStatus());
        // Any local send status is overwritten, since the server already holds the message.
        stored.setMsgStatus(ImConstants.SendStatus.SEND_SUCCESS);
        stored.putExt(incoming.getExt());
        // Incoming attachments are taken only when the stored copy has a null or empty list.
        if (stored.getAttachments() == null || stored.getAttachments().isEmpty()) {
            stored.setAttachments(incoming.getAttachments());
        }
    }
}
