/*
 * Keeps a static, per-conversation registry of MessageModel objects alongside a map of uuid lists
 * that mirrors each model's loaded messages. getMessageModel is the only place that creates the
 * model map and the models, under a lock; every other method reads without locking and treats a
 * missing map or model as nothing to do, returning null, -1 or an error code. getIMMessages
 * rewrites a conversation's uuid list in place, and indexOfMessage and MessageEventForwarder read
 * that list, so their results follow the order of the last rebuild. Loading is delegated to the
 * model with the current page size.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageModelRegistry {
    private static Map<String, MessageModel> sMessageModelMap;
    /**
     * Filled eagerly at class load, unlike sMessageModelMap; an entry is added with each new
     * model, dropped on destroy, and recreated by getIMMessages if missing.
     */
    static Map<String, List<String>> messageUuids = new ConcurrentHashMap<>();

    // 会话对应的消息列表管理
    public static synchronized MessageModel getMessageModel(String conversationId) {
        // Empty or null ids return null and create nothing. The whole method is synchronized so
        // two first calls for one id cannot each create and store a model.
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }
        if (sMessageModelMap == null) {
            sMessageModelMap = new ConcurrentHashMap<>();
        }
        MessageModel model = sMessageModelMap.get(conversationId);
        if (model == null) {
            ImLogger.info("im-g, initMessageModel, new MessageModel:" + conversationId);
            model = new MessageModel(conversationId);
            sMessageModelMap.put(conversationId, model);
            // Each new model starts with an empty uuid list, replacing any list left under that
            // id.
            messageUuids.put(conversationId, new CopyOnWriteArrayList<>());
        }
        return model;
    }

    public static void destroyMessageModel(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || sMessageModelMap == null) {
            return;
        }
        MessageModel model = sMessageModelMap.get(conversationId);
        if (model == null) {
            return;
        }
        // Removal from both maps lets a later getMessageModel call build a fresh model and an
        // empty uuid list for the id.
        model.destroy();
        sMessageModelMap.remove(conversationId);
        messageUuids.remove(conversationId);
    }

    public static void resumeMessageModel(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || sMessageModelMap == null) {
            return;
        }
        MessageModel model = sMessageModelMap.get(conversationId);
        if (model == null) {
            return;
        }
        model.resume();
    }

    public static void pauseMessageModel(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || sMessageModelMap == null) {
            return;
        }
        MessageModel model = sMessageModelMap.get(conversationId);
        if (model == null) {
            return;
        }
        model.pause();
    }

    /**
     * When ImManager.sReverseMessageOrder is set, the list from getLoadedMessages is reversed in place
     * before it is returned.
     */
    public static List<Message> getMessages(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || sMessageModelMap == null) {
            return null;
        }
        MessageModel model = sMessageModelMap.get(conversationId);
        if (model == null) {
            return null;
        }
        List<Message> messages = model.getLoadedMessages();
        if (ImManager.sReverseMessageOrder) {
            Collections.reverse(messages);
        }
        return messages;
    }

    /**
     * Linear scan of the uuid list as last rebuilt by getIMMessages, skipping null entries; for
     * [a, null, b] and uuid b the result is 2. An empty uuid, an unknown conversation or no match
     * gives -1.
     */
    public static int indexOfMessage(String conversationId, String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return -1;
        }
        List<String> uuids = getMessageUuids(conversationId);
        if (uuids == null) {
            return -1;
        }
        for (int i = 0, size = uuids.size(); i < size; i++) {
            String curUuid = uuids.get(i);
            if (curUuid == null) {
                continue;
            }
            if (uuid.equals(curUuid)) {
                return i;
            }
        }
        return -1;
    }

    public static List<String> getMessageUuids(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }
        return messageUuids.get(conversationId);
    }

    public static List<IMMessage> getIMMessages(String conversationId) {
        List<Message> messages = getMessages(conversationId);
        if (messages == null) {
            return null;
        }
        // The uuid list is reused and rewritten in place rather than replaced, so anyone already
        // holding it sees the new content; positions in result and uuids match one to one.
        List<IMMessage> result = new CopyOnWriteArrayList<>();
        List<String> uuids = messageUuids.get(conversationId);
        if (uuids == null) {
            uuids = new CopyOnWriteArrayList<>();
            messageUuids.put(conversationId, uuids);
        }
        uuids.clear();
        for (Message message : messages) {
            result.add(IMModelConverter.convertMessage(message));
            uuids.add(message.getUuid());
        }

        return result;
    }

    /**
     * Returns -1003 for an empty id or before any model exists, -9999 when the id has no model,
     * -1001 when the model has no conversation, and 0 once the load is requested; the outcome of
     * the load itself is not reported here.
     */
    public static int loadNewMessages(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || sMessageModelMap == null) {
            return -1003;
        }
        MessageModel model = sMessageModelMap.get(conversationId);
        if (model == null) {
            return -9999;
        }
        if (model.getConversation() == null) {
            return -1001;
        }

        // The batch size is read on every call, so a new sMessageCountPerPage applies to the next load.
        model.setBatchSize(ImManager.sMessageCountPerPage);
        model.loadNewer();
        return 0;
    }

    /**
     * Same checks and return codes as loadNewMessages, but asks the model for older messages.
     */
    public static int loadOlderMessages(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || sMessageModelMap == null) {
            return -1003;
        }
        MessageModel model = sMessageModelMap.get(conversationId);
        if (model == null) {
            return -9999;
        }
        if (model.getConversation() == null) {
            return -1001;
        }

        model.setBatchSize(ImManager.sMessageCountPerPage);
        model.loadOlder();
        return 0;
    }

    /**
     * Scans the model's loaded messages directly, without the reversal done in getMessages and
     * without touching the uuid list; TextUtils.equals also matches a null uuid against a message
     * whose uuid is null.
     */
    public static Message getLoadedMessage(String conversationId, String uuid) {
        if (TextUtils.isEmpty(conversationId) || sMessageModelMap == null) {
            return null;
        }
        MessageModel model = sMessageModelMap.get(conversationId);
        if (model == null) {
            return null;
        }
        List<Message> messages = model.getLoadedMessages();
        for (Message msg : messages) {
            if (msg == null) {
                continue;
            }
            if (TextUtils.equals(msg.getUuid(), uuid)) {
                return msg;
            }
        }
        return null;
    }

    public static void requestMessage(final String conversationId, final String uuid, final ResultCallback<Message> callback) {
        // A message already in memory goes to the callback at once, on the calling thread;
        // otherwise the DAO lookup runs through TaskExecutor and its result is passed on. Only
        // onSuccess is ever called here.
        Message loadedMessage = MessageModelRegistry.getLoadedMessage(conversationId, uuid);
        if (loadedMessage != null) {
            if (callback != null) {
                callback.onSuccess(loadedMessage);
            }
            return;
        }

        // Not loaded in memory yet: query it in the background
        class QueryMessageTask extends AsyncTask {
            final String uuid;

            public QueryMessageTask(String uuid) {
                this.uuid = uuid;
            }

            public Message onRun() {
                return MessageDao.getMessageByUuid(uuid);
            }

            @Override
            public Object run() {
                return onRun();
            }
        }
        TaskExecutor.execute(new QueryMessageTask(uuid), new TaskCallback<Message>() {
            @Override
            public void onResult(Message result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
