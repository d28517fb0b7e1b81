/*
 * Keeps process-wide IM session state in static fields and supplies the single ImCallbacks object
 * that the IM core calls into. getInstance builds that object lazily. Its methods read sUid,
 * sToken and the behavior at call time, so values set after creation are still seen. Outgoing
 * traffic goes over the shared websocket connection or IMHttpSender. Events are logged and, once
 * setBehavior has supplied a behavior, forwarded to it; token failures also reach each registered
 * TokenListener.
 */
package app.optional.im;

import com.bytedance.ttgame.core.im.IMConfig;
import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.im.IMService;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;

import app.main.WsConnectionManager;
import g.main.WsMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import timber.log.Timber;

public class ImManager {
    private static final String TAG = ImManager.class.getSimpleName();
    /**
     * getUserId and getToken return these fields live, so updating them affects the next call
     * without rebuilding the instance.
     */
    public static String sToken;
    public static String sServerId;
    public static long sUid;
    public static String sRoleId;

    public static int sInitialMessageCount = 20;
    /**
     * DEFAULT_BATCH_SIZE is a compile-time constant, so this reads 20 even though the constant is
     * declared on a later line.
     */
    public static int sMessageCountPerPage = ImManager.DEFAULT_BATCH_SIZE;
    public static final int DEFAULT_BATCH_SIZE = 20;
    public static boolean sReverseMessageOrder;


    /**
     * Assigned only inside getInstance while still null, so it is never replaced once built.
     */
    private static ImCallbacks sInstance;

    public static boolean sSharkEnabled;

    /**
     * May be null; every callback that forwards to it, and notifyLogin, checks for null first and
     * otherwise does nothing.
     */
    private static IMBehavior sBehavior;

    /**
     * The copy-on-write set lets listeners be added or removed while onTokenInvalid iterates
     * over them. Adding a listener twice has no effect.
     */
    public static Set<TokenListener> sTokenListeners = new CopyOnWriteArraySet<>();


    /**
     * The outer null check skips locking once the instance exists. The inner check, made while
     * holding the class lock, stops a thread that waited on the lock from building a second
     * instance.
     */
    public static ImCallbacks getInstance() {
        if (sInstance == null) {
            synchronized (ImManager.class) {
                if (sInstance == null) {
                    sInstance = new ImCallbacks() {
                        @Override
                        public long getUserId() {
                            return sUid;
                        }

                        @Override
                        public String getToken() {
                            return sToken;
                        }

                        @Override
                        public String getDeviceId() {
                            return AppLogContext.getInstance().getServerDeviceId();
                        }

                        @Override
                        public boolean isLoggedIn() {
                            // Reports whether the websocket connection is up, not whether a user
                            // has logged in.
                            return WsConnectionManager.getInstance().isConnected();
                        }

                        @Override
                        public void sendWsMessage(int aid, long seq, String payloadEncoding, byte[] payload) {
                            // Without an IM config the message is dropped with only an error log,
                            // and the caller gets no failure signal, since the method returns
                            // nothing.
                            IMConfig config = IMService.getImConfig();
                            if (config == null) {
                                Timber.tag(TAG).e("send msg, imConfig is null");
                                return;
                            }
                            // Service and method are read from the config on each send, so a
                            // config replaced later applies to the next message.
                            WsMessage message = new WsMessage(seq, 0L, config.service, config.method,
                                    payloadEncoding, payloadEncoding, payload, aid);
                            WsConnectionManager.getInstance().send(message);
                        }

                        @Override
                        public void onIMInitResult(int inbox, int result) {
                            Timber.tag(TAG).d("onIMInitResult, inbox:" + inbox + ", result:" + result);
                            if (getBehavior() != null) {
                                getBehavior().onIMInitResult(inbox, result);
                            }
                        }

                        @Override
                        public void onIMInitPageResult(int inbox, long minCursor, long maxCursor) {
                            Timber.tag(TAG).d("onIMInitPageResult");
                            if (getBehavior() != null) {
                                getBehavior().onIMInitPageResult(inbox, minCursor, maxCursor);
                            }
                        }

                        @Override
                        public void onPullMsg(int inbox, int reason) {
                            Timber.tag(TAG).d("onPullMsg, inbox:" + inbox + ", reason:" + reason);
                            if (getBehavior() != null) {
                                getBehavior().onPullMsg(inbox, reason);
                            }
                        }

                        @Override
                        public void onGlobalPulling(int inbox, int result) {
                            Timber.tag(TAG).d("onGlobalPulling, inbox:" + inbox + ", result:" + result);
                            if (getBehavior() != null) {
                                getBehavior().onGlobalPulling(inbox, result);
                            }
                        }

                        // Whatever the status code, it is passed on first to the behavior and then
                        // to every token listener.
                        @Override
                        public void onTokenInvalid(int result) {
                            Timber.tag(TAG).e("onTokenInvalid, code:" + result);
                            if (getBehavior() != null) {
                                getBehavior().onTokenInvalid();
                            }
                            for (TokenListener tokenListener : sTokenListeners) {
                                tokenListener.onTokenInvalid();
                            }
                        }

                        @Override
                        public void onLocalPush(List<Message> messages) {
                            // Pushed messages are only logged; nothing reaches the behavior.
                            Timber.tag(TAG).d("onLocalPush, msg:" + messages);
                        }

                        @Override
                        public void sendHttpRequest(SendRequest sendRequest, SendCallback sendCallback) {
                            IMHttpSender.sendRequest(sendRequest, sendCallback);
                        }

                        @Override
                        public MessageProcessor getMessageProcessor() {
                            // This object supplies no message processor; getTokenizer likewise
                            // returns null.
                            return null;
                        }

                        @Override
                        public Map<String, String> getExtraParams() {
                            // Common request headers come from the behavior; with none set, the
                            // caller receives null rather than an empty map.
                            return getBehavior() == null ? null : getBehavior().getRequestCommonHeader();
                        }

                        @Override
                        public boolean isConversationValid(Conversation conversation) {
                            // Accepts every conversation without inspecting it.
                            return true;
                        }

                        @Override
                        public IMTokenizer getTokenizer() {
                            return null;
                        }

                        @Override
                        public void clearCache() {
                            if (getBehavior() != null) {
                                // Cache clearing is delegated entirely to the behavior's
                                // doDBProxy; nothing happens when no behavior is set.
                                getBehavior().doDBProxy();
                            }
                        }

                        @Override
                        public String getSessionId() {
                            // Returns the behavior's getSecUid value, or null when there is no
                            // behavior.
                            return getBehavior() != null ?
                                    getBehavior().getSecUid() : null;
                        }

                        @Override
                        public int getAppId() {
                            // Falls back to 0 when no IM config is loaded, the same case in which
                            // sendWsMessage drops messages.
                            IMConfig config = IMService.getImConfig();
                            if (config == null) {
                                Timber.tag(TAG).e("getAppId, imConfig is null");
                                return 0;
                            }
                            return config.aid;
                        }
                    };
                }
            }
        }
        return sInstance;
    }

    /**
     * Works before or after getInstance, because the callbacks look the behavior up on every call;
     * passing null stops all forwarding.
     */
    public static void setBehavior(IMBehavior behavior) {
        ImManager.sBehavior = behavior;
    }


    /**
     * Forwards the login outcome and uid to the behavior, and is ignored when none is set.
     */
    public static void notifyLogin(boolean success, long uid) {
        if (sBehavior != null) {
            sBehavior.onLogin(success, uid);
        }
    }

    /**
     * Package-private, so only classes in this package read the behavior through it.
     */
    static IMBehavior getBehavior() {
        return sBehavior;
    }
}
