/*
 * Stores the conversation list as JSON in ImPreferences and reads it back, keeping writes at least
 * snapshotInterval apart. scheduleWrite either writes at once on the calling thread or posts one
 * delayed message to a dedicated handler thread, whose handleMessage callback then writes. The
 * lastWriteTime field, set on every write, links these two paths.
 */
package app.optional.im;

import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

/**
 * 会话列表缓存
 * 缓存策略:两次写入之间至少间隔预设的时间,间隔过近时延迟写
 */
public class SnapshotManager implements SnapshotHandler.Callback {
    private static final int WHAT_WRITE = 1001;

    private static SnapshotManager sInstance;
    private SnapshotHandler handler;
    private long lastWriteTime;

    /**
     * The instance is created lazily, and the second null check inside the lock stops two racing
     * callers from each building one.
     */
    public static SnapshotManager getInstance() {
        if (null == sInstance) {
            synchronized (SnapshotManager.class) {
                if (null == sInstance) {
                    sInstance = new SnapshotManager();
                }
            }
        }
        return sInstance;
    }

    private SnapshotManager() {
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive.
        HandlerThread handlerThread = new HandlerThread("IM-CORE-SNAPSHOT");
        handlerThread.start();
        handler = new SnapshotHandler(handlerThread.getLooper(), this);
    }

    /**
     * 读取快照
     */
    public List<Conversation> readSnapshot() {
        String json = ImPreferences.getInstance().getSnapshot();
        try {
            // Any read or parse failure returns null, and a successful result is a fixed-size list
            // backed by the array.
            List<Conversation> conversationList = Arrays.asList(JsonUtils.GSON.fromJson(json, Conversation[].class));
            return conversationList;
        } catch (Exception e) {
            //捕获的异常,暂时不处理
            return null;
        }
    }

    /**
     * 延迟写
     */
    public void scheduleWrite() {
        // A pending delayed write already covers this request, so at most one write message is
        // queued.
        if (handler.hasMessages(WHAT_WRITE)) {
            return;
        }
        // With an interval of 2000, a last write at 10000 and now at 10500, the delay is
        // 10000+2000-10500=1500, so the write lands at 12000.
        if (SystemClock.uptimeMillis() - lastWriteTime <= IMClient.getInstance().getOptions().snapshotInterval) {
            //间隔比较近
            handler.sendEmptyMessageDelayed(WHAT_WRITE, lastWriteTime + IMClient.getInstance()
                    .getOptions().snapshotInterval - SystemClock.uptimeMillis());
        } else {
            doRealWrite();
        }
    }

    /**
     * It is synchronized because it runs on both the caller's thread and the handler thread.
     */
    private synchronized void doRealWrite() {
        // The time is stamped before saving, so a write that fails still restarts the interval.
        lastWriteTime = SystemClock.uptimeMillis();

        List<Conversation> list = ConversationListModel.getInstance().getConversations();
        // Only the first snapshotMaxCount conversations are kept, taken as a view of the model's
        // list.
        if (list.size() > IMClient.getInstance().getOptions().snapshotMaxCount) {
            list = list.subList(0, IMClient.getInstance().getOptions().snapshotMaxCount);
        }

        try {
            String json = JsonUtils.GSON.toJson(list.toArray(new Conversation[0]));
            ImPreferences.getInstance().setSnapshot(json);
        } catch (Exception e) {
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages other than WHAT_WRITE are ignored.
        switch (msg.what) {
            case WHAT_WRITE: {
                doRealWrite();
                break;
            }
        }
    }
}
