/*
 * A lazily built process-wide singleton that keeps the application context, the options, the
 * listeners and a host callback bridge, and gates message work on a loggedIn flag. Call init
 * before login. login clears any previous session state and then starts ConversationManager and
 * ConversationOperator, and logout stops the operator and clears the same state. While logged out,
 * receiveData, updateCache and syncMsgByUser return without doing anything. recover reports a
 * monitor event and, once the operator finishes init, runs logout, a SnapshotStorage reset and
 * login in that order.
 */
package app.optional.im;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class IMClient {
    /**
     * The lint check is silenced because the static singleton reaches a Context; init stores only
     * the application context.
     */
    @SuppressLint("CI_StaticFieldLeak")
    private static volatile IMClient instance = null;



    private Context mAppContext;
    private InboxListener inboxListener;
    private Comparator<Conversation> conversationComparator;
    private MessageInterceptor interceptor;
    private ClientOptions options;
    /**
     * Volatile because receiveData and isLoggedIn read it without the lock that login and logout
     * hold while writing it.
     */
    private volatile boolean loggedIn;
    private StatusListener statusListener;
    /**
     * Starts as EmptyBridge, so getBridge never returns null; setBridge(null) keeps the current
     * bridge.
     */
    private ImCallbacks bridge = new EmptyBridge();

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see either null or
     * a fully built instance, and the locked second check stops two threads from each creating
     * one.
     */
    public static IMClient getInstance() {
        if (instance == null) {
            synchronized (IMClient.class) {
                if (instance == null) {
                    instance = new IMClient();
                }
            }
        }
        return instance;
    }

    private IMClient() {
        ImBootstrap.init();
    }

    public void init(Context context, ClientOptions options) {
        this.mAppContext = context == null ? null : context.getApplicationContext();
        // The caller's options object is stored as is, so later writes to its fields, including
        // those from setHttpHost, change what getOptions returns.
        this.options = options != null ? options : new ClientOptions();
        ImLogger.setEnabled(this.options.isUseRealTime);
        ImLogger.d("IMClient init");
    }

    public void setBridge(ImCallbacks bridge) {
        ImLogger.d("IMClient setBridge");
        this.bridge = bridge != null ? bridge : this.bridge;
    }

    public Context getContext() {
        return mAppContext;
    }

    public ClientOptions getOptions() {
        // Before init this returns a new default instance on every call, so settings written into
        // it are lost.
        return options != null ? options : ClientOptions.defaultOptions();
    }

    public ImCallbacks getBridge() {
        return bridge;
    }

    public boolean isImInit(int inbox) {
        return SnapshotStorage.getInstance().isImInit(inbox);
    }

    /**
     * Order matters: resetState clears whatever a previous session left before ConversationManager
     * and ConversationOperator start again, so calling login twice starts from empty state both
     * times.
     */
    public synchronized void login() {
        ImLogger.d("IMClient login");
        loggedIn = true;
        resetState();
        ConversationManager.getInstance().init();
        ConversationOperator.getInstance().start();
    }

    /**
     * The flag is cleared first, so unsynchronized receiveData stops forwarding data, and the
     * operator is stopped before the shared state is cleared.
     */
    public synchronized void logout() {
        ImLogger.d("IMClient logout");
        loggedIn = false;
        ConversationOperator.getInstance().stop();
        resetState();
    }

    /**
     * Shuts down the executors and empties the conversation, notification, cache and sender state
     * plus the per-inbox init markers. It leaves loggedIn unchanged, so calling it alone while
     * logged in keeps accepting data into emptied state.
     */
    public synchronized void resetState() {
        ExecutorProvider.shutdown();
        ConversationCache.clearAll();
        ConversationManager.getInstance().reset();
        NotifyManager.getInstance().reset();
        CacheManager.getInstance().clear();
        DataSender.getInstance().clear();
        ConversationCache.initEndIds.clear();
        ConversationCache.sInitEndInboxSet.clear();
        if (MonitorHub.enabled) {
            MonitorHub.getInstance().stop();
        }
        MessageListenerHub.enabled = false;
        ResourceReleaser.release();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setInboxListener(InboxListener inboxListener) {
        this.inboxListener = inboxListener;
    }

    public InboxListener getInboxListener() {
        return inboxListener;
    }

    public void setInterceptor(MessageInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public MessageInterceptor getInterceptor() {
        return interceptor;
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setConversationComparator(Comparator<Conversation> conversationComparator) {
        this.conversationComparator = conversationComparator;
    }

    public Comparator<Conversation> getConversationComparator() {
        return conversationComparator;
    }

    public synchronized void syncMsgByUser6() {
        syncMsgByUser(6);
    }

    /**
     * Not synchronized; data that arrives while logged out is dropped, not queued.
     */
    public void receiveData(String payloadEncoding, byte[] data) {
        if (loggedIn) {
            DataSender.getInstance().receive(payloadEncoding, data);
        }
    }

    public synchronized void updateCache(int inboxType, int reason) {
        if (loggedIn) {
            ConversationOperator.getInstance().updateConversation(inboxType, reason);
        }
    }

    /**
     * Returns early when logged out or when Strings has no index list. With polling enabled it
     * first syncs the indexes through syncMsgByIds; otherwise it updates each index at once. For
     * example, useCache false with indexes {0, 1} gives updateConversation(0, reason) and
     * updateConversation(1, reason).
     */
    public synchronized void syncMsgByUser(int reason) {
        if (!loggedIn) {
            return;
        }
        int[] ids = Strings.getSyncIndexes();
        if (ids == null) {
            return;
        }
        ClientOptions options = IMClient.getInstance().getOptions();
        if (options.isPollingEnabled()) {
            syncMsgByIds(ids, reason);
        } else {
            getMsgByUser(ids, reason);
        }
    }

    /**
     * Every outcome ends in getMsgByUser: a non-empty success result replaces the requested
     * indexes, while a null or empty result or a failure falls back to them. The callback does not
     * check loggedIn again.
     */
    private void syncMsgByIds(int[] indexes, int reason) {
        ConversationOperator.getInstance().syncConversations(indexes, new ResultCallback<int[]>() {
            @Override
            public void onSuccess(int[] result) {
                int[] realIds = (result == null || result.length == 0) ? indexes : result;
                getMsgByUser(realIds, reason);
            }

            @Override
            public void onFailure(ImError error) {
                getMsgByUser(indexes, reason);
            }
        });
    }

    /**
     * Entries equal to -1 are skipped, so {0, -1, 2} updates 0 and 2 only.
     */
    private void getMsgByUser(int[] ids, int reason) {
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            if (id != -1) {
                ConversationOperator.getInstance().updateConversation(id, reason);
            }
        }
    }


    public synchronized void retryInit(int i) {
        ImLogger.d("IMClient retryInit:" + i);
        ConversationOperator.getInstance().retryInitIM(i);
    }

    /**
     * Not synchronized itself; the monitor event carries the last reset time and reset count, read
     * before the reset. The reset goes through runAfterInit so it waits for the operator's init.
     * SnapshotStorage is reset between logout and login, so the new session starts on the cleared
     * storage.
     */
    public void recover() {
        ImLogger.d("IMClient recover");
        EventBuilder.create().setModule(MonitorConstants.CORE).name(MonitorConstants.DB_CRASH)
                .addTag(MonitorConstants.LAST_RESET_TIME, SnapshotStorage.getInstance().getLastResetTime())
                .addTag(MonitorConstants.RESET_COUNT, SnapshotStorage.getInstance().getResetCount())
                .monitor();
        ConversationOperator.getInstance().runAfterInit(new Runnable() {
            @Override
            public void run() {
                logout();
                SnapshotStorage.getInstance().reset();
                login();
            }
        });
    }

    public void addMessageObserver(MessageObserver messageObserver) {
        MessageListenerHub.getInstance().register(messageObserver);
    }

    public void addListener(ConversationListener conversationListener) {
        MessageListenerHub.getInstance().register(conversationListener);
    }

    public void notifyListeners(boolean flag, Object payload) {
        NotifyManager.getInstance().dispatch(flag, payload);
    }

    /**
     * Has no effect before init, because options is still null; afterwards it writes into the
     * object that was passed to init.
     */
    public void setHttpHost(String httpHost) {
        if (options != null) {
            options.httpHost = httpHost;
        }
    }

    /**
     * Default bridge used until setBridge. It reports logged out, user id -1, empty strings and
     * app id -1, and accepts every conversation as valid.
     */
    static class EmptyBridge implements ImCallbacks {
        private EmptyBridge() {
        }

        @Override
        public long getUserId() {
            return MonitorConstants.DEFAULT_LONG;
        }

        @Override
        public String getToken() {
            return MonitorConstants.EMPTY_STRING;
        }

        @Override
        public String getDeviceId() {
            return MonitorConstants.EMPTY_STRING;
        }

        @Override
        public boolean isLoggedIn() {
            return false;
        }

        @Override
        public void sendWsMessage(int aid, long seq, String payloadEncoding, byte[] payload) {
        }

        @Override
        public void onIMInitResult(int inboxType, int result) {
        }

        @Override
        public void onIMInitPageResult(int inboxType, long cursor, long baseCursor) {
        }

        @Override
        public void onPullMsg(int inboxType, int reason) {
        }

        @Override
        public void onGlobalPulling(int inboxType, int result) {
        }

        @Override
        public void onTokenInvalid(int statusCode) {
        }

        @Override
        public void onLocalPush(List<Message> messages) {
        }

        /**
         * The callback is never invoked, so a request made through this bridge gets neither
         * success nor failure.
         */
        @Override
        public void sendHttpRequest(SendRequest request, SendCallback callback) {
        }

        /**
         * getMessageProcessor, getExtraParams and getTokenizer return null here, so callers of getBridge
         * must handle null.
         */
        @Override
        public MessageProcessor getMessageProcessor() {
            return null;
        }

        @Override
        public Map<String, String> getExtraParams() {
            return null;
        }

        @Override
        public boolean isConversationValid(Conversation conversation) {
            return true;
        }

        @Override
        public IMTokenizer getTokenizer() {
            return null;
        }

        @Override
        public void clearCache() {
        }

        @Override
        public String getSessionId() {
            return MonitorConstants.EMPTY_STRING;
        }

        @Override
        public int getAppId() {
            return -1;
        }
    }
}
