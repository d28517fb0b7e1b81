/*
 * Exposes the game-facing IM interface as a thin layer over singletons and static registries. It
 * covers setup, login and socket lifecycle, conversation queries and edits, per-conversation
 * message lists, sending, broadcast inboxes, and user and block-list lookups. onInit must run
 * first: it installs ImManager as the IMClient bridge, which isInited checks, and it registers the
 * socket listener that feeds incoming payloads to IMClient.receiveData. setConfig and login store
 * role, server, uid and token in ImManager statics, which connectWebSocket, constructSharkExt and
 * getCurrentUid read back later. Most methods log, delegate, and adapt internal callbacks and
 * models to the public listeners through IMModelConverter. Messages with attachments go through
 * UploadManager before the real send.
 */
package com.bytedance.ttgame.module.im;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.core.im.IMConfig;
import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;
import com.bytedance.ttgame.sdk.module.core.internal.InitHook;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;

import app.main.WsConnectionListener;
import app.main.WsConnectionConfig;
import app.main.WsConnectionManager;
import app.main.WsConnectEvent;
import app.optional.im.BroadcastManager;
import app.optional.im.ConversationMemberDao;
import app.optional.im.ConversationOperator;
import app.optional.im.TaskCallback;
import app.optional.im.AsyncTask;
import app.optional.im.TaskExecutor;
import app.optional.im.JsonUtils;
import app.optional.im.ImLogger;
import app.optional.im.ImMonitor;
import app.optional.im.BlockListData;
import app.optional.im.Conversation;
import app.optional.im.ConversationManager;
import app.optional.im.ConversationModel;
import app.optional.im.ConversationRequest;
import app.optional.im.ImError;
import app.optional.im.ConversationMember;
import app.optional.im.Message;
import app.optional.im.MessageModel;
import app.optional.im.MessagePage;
import app.optional.im.UserInfo;
import app.optional.im.UserRepository;
import app.optional.im.UploadManager;
import app.optional.im.ImManager;
import app.optional.im.MonitorReporter;
import app.optional.im.DataSourceManager;
import app.optional.im.ConversationOpCallback;
import app.optional.im.ConversationObservers;
import app.optional.im.MessageUploadObserver;
import app.optional.im.MessageModelRegistry;
import app.optional.im.MessageEventForwarder;
import app.optional.im.MsgOpCallback;
import app.optional.im.IMModelConverter;
import app.optional.im.IMClient;
import app.optional.im.ImConstants;
import app.optional.im.ClientOptions;
import app.optional.im.ResultCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds no instance state besides the constant log tag. Everything it reads or writes lives in
 * ImManager static fields and the singletons it delegates to, so separate instances share the same
 * login and configuration.
 */
public class IMService implements IIMService, InitHook {
    /**
     * Tag passed to Timber for each debug and error line here; ImLogger lines carry the "im-g"
     * prefix instead.
     */
    private static final String TAG = IMService.class.getSimpleName();

    /**
     * Builds client options from the SDK config. A null config or a null imConfig leaves the HTTP host
     * and sync indexes at their ClientOptions defaults.
     */
    public void onInit(Context context, @Nullable SdkConfig config) {
        ClientOptions options = new ClientOptions();
        if (config != null && config.imConfig != null) {
            options.httpHost = config.imConfig.httpHost;
            // A null inbox list keeps the default sync indexes even when imConfig is present.
            if (config.imConfig.inboxes != null) {
                options.syncIndexes = config.imConfig.inboxes;
            }
        }

        // Real-time mode starts off here; setLogOpen later turns it and enableLog on or off
        // together.
        options.isUseRealTime = false;
        options.logMode = 2;
        options.enableWebSocket = true;
        IMClient.getInstance().init(context, options);
        // Installing ImManager as the bridge is what isInited tests. Until this line runs, login
        // and refreshToken refuse to proceed.
        IMClient.getInstance().setBridge(ImManager.getInstance());
        ImMonitor.register(new MonitorReporter());
        ImLogger.info("im-g, onInit");
        // The socket manager needs an Application. With any other Context the socket listener is
        // never registered, and this class passes no incoming socket messages to IMClient.
        if (context instanceof Application) {
            Timber.tag(TAG).d("WSMessageManager init");
            WsConnectionManager.getInstance().init((Application) context, new WsConnectionListener() {
                public void onReceiveConnectEvent(WsConnectEvent connectEvent, JSONObject connectJson) {
                    Timber.tag(TAG).d("onReceiveConnectEvent, connectEvent:" + connectEvent + ", connectJson:" + connectJson);
                }

                // Null messages are dropped; otherwise the payload and its encoding are handed
                // unchanged to IMClient.
                public void onReceiveMsg(WsChannelMsg msg) {
                    if (msg != null) {
                        IMClient.getInstance().receiveData(msg.getPayloadEncoding(), msg.getPayload());
                    }

                }
            });
        }

    }

    /**
     * The short form keeps 20 messages for the first load and ImManager.DEFAULT_BATCH_SIZE per
     * later page.
     */
    @Override
    public void setConfig(String roleId, String serverId, boolean sharkEnabled) {
        this.setConfig(roleId, serverId, sharkEnabled, 20, ImManager.DEFAULT_BATCH_SIZE);
    }

    /**
     * Only stores values in ImManager statics; nothing is checked. The role id, server id and
     * shark flag feed constructSharkExt on each later send. The initial count is read by
     * innerInitMessageList when a chat room is entered or initMessageList runs, so a change here
     * affects only later loads.
     */
    @Override
    public void setConfig(String roleId, String serverId, boolean sharkEnabled, int initialMessageCount, int messageCountPerPage) {
        ImLogger.info("im-g, setConfig, initialMessageCount:" + initialMessageCount + ", messageCountPerPage:" + messageCountPerPage);
        ImManager.sRoleId = roleId;
        ImManager.sServerId = serverId;
        ImManager.sSharkEnabled = sharkEnabled;
        ImManager.sInitialMessageCount = initialMessageCount;
        ImManager.sMessageCountPerPage = messageCountPerPage;
    }

    /**
     * Listeners are kept in the shared ImManager.sTokenListeners collection; this class never
     * calls them itself.
     */
    @Override
    public void addTokenListener(TokenListener listener) {
        ImManager.sTokenListeners.add(listener);
    }

    @Override
    public void removeTokenListener(TokenListener listener) {
        ImManager.sTokenListeners.remove(listener);
    }

    /**
     * Same as the four-argument login with no listener, so failures are reported only through
     * ImManager.notifyLogin and the log.
     */
    @Override
    public void login(Context context, long uid, String token) {
        this.login(context, uid, token, null);
    }

    /**
     * Checks run in a fixed order and the first match wins: not inited gives -9999, uid 0 gives
     * -1003, an empty or null token gives -1003, and an existing login gives -9999. The first
     * three also call notifyLogin(false, uid); the already-logged-in case does not. A negative uid
     * passes these checks, but connectWebSocket later returns without connecting because it needs
     * uid > 0.
     */
    @Override
    public void login(Context context, long uid, String token, IMRequestListener<Long> listener) {
        if (!this.isInited()) {
            Timber.tag(TAG).e("login failed, not inited yet");
            ImManager.notifyLogin(false, uid);
            if (listener != null) {
                listener.onFailure(IMModelConverter.createErrorInfo(-9999, "login failed, not inited yet"));
            }

        } else if (uid == 0L) {
            Timber.tag(TAG).e("login failed, uid=0");
            ImManager.notifyLogin(false, uid);
            if (listener != null) {
                listener.onFailure(IMModelConverter.createErrorInfo(-1003, "login failed, uid=0"));
            }

        } else if (TextUtils.isEmpty(token)) {
            Timber.tag(TAG).e("login failed, token empty");
            ImManager.notifyLogin(false, uid);
            if (listener != null) {
                listener.onFailure(IMModelConverter.createErrorInfo(-1003, "login failed, token empty"));
            }

        } else if (IMClient.getInstance().isLoggedIn()) {
            Timber.tag(TAG).d("login abort, already login");
            if (listener != null) {
                listener.onFailure(IMModelConverter.createErrorInfo(-9999, "login abort, already login"));
            }

        } else {
            // uid and token are written before IMClient.login and connectWebSocket because both
            // are read back from ImManager rather than passed as arguments. Success is reported
            // right after these calls return, with no result taken from IMClient.login.
            ImLogger.info("im-g, login, uid:" + uid);
            Timber.tag(TAG).d("login, uid:" + uid);
            ImManager.sUid = uid;
            ImManager.sToken = token;
            IMClient.getInstance().login();
            this.connectWebSocket(context);
            ImManager.notifyLogin(true, uid);
            if (listener != null) {
                listener.onSuccess(uid);
            }

        }
    }

    /**
     * Client logout and data-source clearing happen only when logged in. The socket is asked to
     * disconnect in every case, which does nothing when it is not connected.
     */
    @Override
    public void logout() {
        if (IMClient.getInstance().isLoggedIn()) {
            ImLogger.info("im-g, logout");
            Timber.tag(TAG).d("logout");
            IMClient.getInstance().logout();
            DataSourceManager.getInstance().clear();
        }

        this.disconnectWebSocket();
    }

    /**
     * A null options object, as before onInit, leaves the client untouched and only toggles
     * ImLogger.
     */
    @Override
    public void setLogOpen(boolean open) {
        ClientOptions options = IMClient.getInstance().getOptions();
        if (options != null) {
            options.isUseRealTime = open;
            options.enableLog = open;
        }

        ImLogger.setEnabled(open);
    }

    @Override
    public void setIMBehavior(IMBehavior behavior) {
        ImManager.setBehavior(behavior);
    }

    /**
     * Returns the uid stored by the last successful login path; logout here does not touch it.
     */
    @Override
    public long getCurrentUid() {
        return ImManager.sUid;
    }

    @Override
    public int getAppId() {
        // The app id is taken from ImManager's getAppId().
        return ImManager.getInstance().getAppId();
    }

    /**
     * Requires onInit but not login. If uid is still 0, connectWebSocket's uid check skips the
     * reconnect, but the sync through syncMsgByUser6 is still requested.
     */
    @Override
    public void refreshToken(Context context, String token) {
        if (!this.isInited()) {
            Timber.tag(TAG).e("refreshToken, not inited yet");
        } else {
            ImLogger.info("im-g, refreshToken");
            Timber.tag(TAG).d("refreshToken");
            // The new token is stored first because connectWebSocket reads ImManager.sToken.
            ImManager.sToken = token;
            // Disconnecting before connecting makes the socket reopen with the new token instead
            // of keeping the existing connection.
            this.disconnectWebSocket();
            this.connectWebSocket(context);
            IMClient.getInstance().syncMsgByUser6();
        }
    }

    /**
     * Needs both the SDK's imConfig and a positive uid. If either is missing, it logs and returns
     * without connecting or reporting to the caller.
     */
    @Override
    public void connectWebSocket(Context context) {
        ImLogger.info("im-g, connectWebSocket");
        Timber.tag(TAG).d("connectWebSocket");
        IMConfig imConfig = getImConfig();
        if (imConfig == null) {
            Timber.tag(TAG).e("connectWebSocket, imConfig is null");
        } else {
            if (ImManager.sUid <= 0L) {
                Timber.tag(TAG).e("connectWebSocket, uid <= 0");
                return;
            }

            // A non-null imConfig from getImConfig means getConfig() returned a config. That
            // config is read again here to choose wsHostBoe when mIsBoe is set and wsHost
            // otherwise. Exactly one URL is given to the socket config.
            String wsUrl = SdkCoreData.getInstance().getConfig().mIsBoe ? imConfig.wsHostBoe : imConfig.wsHost;
            WsConnectionConfig wsConfig = new WsConnectionConfig();
            // Install and device ids pass through safeString, so an empty or null value is sent as
            // "unknown" instead of blank.
            wsConfig.installId = this.safeString(AppLogContext.getInstance().getInstallId());
            wsConfig.fpid = imConfig.fpid;
            wsConfig.aid = imConfig.aid;
            wsConfig.appKey = imConfig.appKey;
            wsConfig.urls = Collections.singletonList(wsUrl);
            wsConfig.deviceId = this.safeString(AppLogContext.getInstance().getServerDeviceId());
            // The token comes from ImManager, so the one stored by login or refreshToken is used.
            // imConfig.aid is passed both in the config and as the connect key.
            wsConfig.token = ImManager.sToken;
            WsConnectionManager.getInstance().connect(context, imConfig.aid, wsConfig);
        }
    }

    /**
     * Maps null and the empty string to "unknown" using TextUtils.isEmpty. Any other value,
     * including whitespace, is returned as is.
     */
    private String safeString(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }

    /**
     * Guarded by isConnected, so calling it twice, or before any connect, does nothing beyond
     * logging.
     */
    @Override
    public void disconnectWebSocket() {
        ImLogger.info("im-g, disconnectWebSocket");
        Timber.tag(TAG).d("disconnectWebSocket");
        if (WsConnectionManager.getInstance().isConnected()) {
            WsConnectionManager.getInstance().disconnect();
        }

    }

    /**
     * Only sets ImManager.sReverseMessageOrder; this class does not read it.
     */
    @Override
    public void setReverseMessagerOrder(boolean reverse) {
        ImLogger.info("im-g, setReverseMessagerOrder:" + reverse);
        ImManager.sReverseMessageOrder = reverse;
    }

    /**
     * Full observers go to ConversationObservers, while the simple overloads below register with
     * DataSourceManager. The two lists are separate, so an observer must be removed through the
     * matching unregister overload.
     */
    @Override
    public void registerConversationObserver(IIMConversationObserver observer) {
        ImLogger.info("im-g, registerConversationObserver");
        ConversationObservers.registerObserver(observer);
    }

    @Override
    public void unregisterConversationObserver(IIMConversationObserver observer) {
        ImLogger.info("im-g, unregisterConversationObserver");
        ConversationObservers.unregisterObserver(observer);
    }

    @Override
    public void registerConversationObserver(IIMSimpleConversationObserver observer) {
        ImLogger.info("im-g, registerConversationObserver simple");
        DataSourceManager.getInstance().registerObserver(observer);
    }

    @Override
    public void unregisterConversationObserver(IIMSimpleConversationObserver observer) {
        ImLogger.info("im-g, unregisterConversationObserver simple");
        DataSourceManager.getInstance().unregisterObserver(observer);
    }

    /**
     * Scopes a simple observer to one data source, such as an id returned by initWithInboxes.
     */
    @Override
    public void registerConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        ImLogger.info("im-g, registerConversationObserver simple with " + dataSourceId);
        DataSourceManager.getInstance().registerObserver(dataSourceId, observer);
    }

    @Override
    public void unregisterConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer) {
        ImLogger.info("im-g, unregisterConversationObserver simple with " + dataSourceId);
        DataSourceManager.getInstance().unregisterObserver(dataSourceId, observer);
    }

    /**
     * Starts a fetch of all conversations through ConversationManager; nothing is returned to the
     * caller.
     */
    @Override
    public void syncConversationList() {
        ImLogger.info("im-g, syncConversationList");
        ConversationManager.getInstance().getAllConversation();
    }

    /**
     * Returns the data source id that the dataSourceId overloads of the observer, list, count and
     * position methods take.
     */
    @Override
    public String initWithInboxes(List<Long> inboxes) {
        return DataSourceManager.getInstance().createDataSource(inboxes);
    }

    /**
     * The raw list from DataSourceManager is returned as is and may be null; the log records null
     * or its size.
     */
    @Override
    public List<IMConversation> getConversationList(boolean sort) {
        // ALL_DATA_SOURCE_ID is the data source used by every overload that takes no dataSourceId.
        List conversations = DataSourceManager.getInstance().getConversationList(DataSourceManager.ALL_DATA_SOURCE_ID, sort);
        ImLogger.info("im-g, getConversationList, dataSourceAll sort:" + sort + ", result:" + (conversations == null ? null : conversations.size()));
        return conversations;
    }

    /**
     * Always asks for a sorted list, unlike the overload that takes a sort flag.
     */
    @Override
    public List<IMConversation> getConversationList(String dataSourceId) {
        List conversations = DataSourceManager.getInstance().getConversationList(dataSourceId, true);
        ImLogger.info("im-g, getConversationList, dataSourceId:" + dataSourceId + ", result:" + (conversations == null ? null : conversations.size()));
        return conversations;
    }

    /**
     * Looks up the conversation through ConversationManager and converts it to the public model.
     */
    @Override
    public IMConversation getConversation(String conversationId) {
        ImLogger.info("im-g, getConversation:" + conversationId);
        return IMModelConverter.convertConversation(ConversationManager.getInstance().getConversation(conversationId));
    }

    @Override
    public int getConversationCount() {
        return this.getConversationCount(DataSourceManager.ALL_DATA_SOURCE_ID);
    }

    @Override
    public int getConversationCount(String dataSourceId) {
        int count = DataSourceManager.getInstance().getConversationCount(dataSourceId);
        ImLogger.info("im-g, getConversationCount:" + count + " in " + dataSourceId);
        return count;
    }

    @Override
    public IMConversation getConversationByPosition(int position) {
        return this.getConversationByPosition(DataSourceManager.ALL_DATA_SOURCE_ID, position);
    }

    /**
     * Out-of-range positions are clamped instead of rejected: with 3 ids, position -1 reads index
     * 0 and position 5 reads index 2. A null or empty id list returns null without any lookup.
     */
    @Override
    public IMConversation getConversationByPosition(String dataSourceId, int position) {
        List<String> conversationIds = DataSourceManager.getInstance().getConversationIds(dataSourceId);
        if (conversationIds != null && !conversationIds.isEmpty()) {
            if (position < 0) {
                position = 0;
            }

            if (position >= conversationIds.size()) {
                position = conversationIds.size() - 1;
            }

            IMConversation conversation = this.getConversation(conversationIds.get(position));
            ImLogger.info("im-g, getConversationByPosition, pos:" + position + ", conversation:" + (conversation == null ? null : conversation.conversationId));
            return conversation;
        } else {
            ImLogger.info("im-g, getConversationByPosition, pos:" + position + ", dataSourceId:" + dataSourceId);
            return null;
        }
    }

    /**
     * The draft is stored through ConversationModel with the draft first and the conversation id
     * second, the reverse of this method's parameter order.
     */
    @Override
    public void saveDraft(String conversationId, String draft) {
        ImLogger.info("im-g, saveDraft:" + conversationId);
        ConversationModel.saveDraftTo(draft, conversationId);
    }

    /**
     * Goes through ConversationManager, whereas setConversationRead uses ConversationOperator.
     * Both take only the conversation id and report no result.
     */
    @Override
    public void markRead(String conversationId) {
        ImLogger.info("im-g, markRead:" + conversationId);
        ConversationManager.getInstance().markRead(conversationId);
    }

    /**
     * ConversationOpCallback adapts the internal result to the listener. The same wrapper serves
     * the name, description, icon and notice setters below, which do not log, and the mute setter.
     */
    @Override
    public void updateConversation(String conversationId, ConversationOpListener listener) {
        ImLogger.info("im-g, updateConversation:" + conversationId);
        ConversationOperator.getInstance().updateConversation(conversationId, new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationName(String conversationId, String name, ConversationOpListener listener) {
        ConversationOperator.getInstance().updateName(conversationId, name, new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationDesc(String conversationId, String desc, ConversationOpListener listener) {
        ConversationOperator.getInstance().updateDesc(conversationId, desc, new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationIcon(String conversationId, String icon, ConversationOpListener listener) {
        ConversationOperator.getInstance().updateIcon(conversationId, icon, new ConversationOpCallback(listener));
    }

    @Override
    public void setConversationNotice(String conversationId, String notice, ConversationOpListener listener) {
        ConversationOperator.getInstance().updateNotice(conversationId, notice, new ConversationOpCallback(listener));
    }

    /**
     * The current uid is added to memberIds when missing, so the creator is a member of the
     * request. The caller's list itself is changed, so it must support add; a null list skips this
     * and is sent as null. The log line shows the list before the uid is added, and uniqueId
     * becomes the request's idempotentId.
     */
    @Override
    public void createConversation(int inbox, int conversationType, List<Long> memberIds, String uniqueId, Map<String, String> ext, ConversationOpListener listener) {
        ImLogger.info("im-g, createConversation, inbox:" + inbox + ", convType:" + conversationType + ", ids:" + JsonUtils.GSON.toJson(memberIds) + ", uniqueId:" + uniqueId + ", map:" + JsonUtils.GSON.toJson(ext));
        if (memberIds != null && !memberIds.contains(this.getCurrentUid())) {
            memberIds.add(this.getCurrentUid());
        }

        ConversationRequest request = new ConversationRequest();
        request.inboxType = inbox;
        request.conversationType = conversationType;
        request.memberIds = memberIds;
        request.idempotentId = uniqueId;
        request.ext = ext;
        ConversationOperator.getInstance().createConversation(request, new ConversationOpCallback(listener));
    }

    /**
     * On success the listener receives true whatever string the operator returns, and failures are
     * converted with convertErrorInfo. localOnly is forwarded unchanged.
     */
    @Override
    public void deleteConversation(String conversationId, boolean localOnly, IMRequestListener<Boolean> listener) {
        ImLogger.info("im-g, deleteConversation:" + conversationId + ", localOnly:" + localOnly);
        ConversationOperator.getInstance().deleteConversation(conversationId, localOnly, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    listener.onSuccess(true);
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(IMModelConverter.convertErrorInfo(error));
                }

            }
        });
    }

    /**
     * Unlike deleteConversation, the Boolean from clearMessages is passed through as is.
     */
    @Override
    public void clearConversationMsg(String conversationId, IMRequestListener<Boolean> listener) {
        ImLogger.info("im-g, clearConversationMsg:" + conversationId);
        ConversationManager.getInstance().clearMessages(conversationId, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(IMModelConverter.convertErrorInfo(error));
                }

            }
        });
    }

    /**
     * The members reported on success are the operator's converted list, not the requested ids.
     */
    @Override
    public void addMembers(String conversationId, List<Long> memberIds, Map<String, String> ext, IMRequestListener<List<IMMember>> listener) {
        ImLogger.info("im-g, addMembers, conversationId:" + conversationId + ", ids:" + JsonUtils.GSON.toJson(memberIds) + ", map:" + JsonUtils.GSON.toJson(ext));
        ConversationOperator.getInstance().addMembers(conversationId, memberIds, ext, new ResultCallback<List<ConversationMember>>() {
            @Override
            public void onSuccess(List<ConversationMember> members) {
                if (listener != null) {
                    listener.onSuccess(IMModelConverter.convertMemberList(members));
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(IMModelConverter.convertErrorInfo(error));
                }

            }
        });
    }

    /**
     * Calls the operator's removeMember with the whole id list and ext, mirroring addMembers.
     */
    @Override
    public void removeMembers(String conversationId, List<Long> memberIds, Map<String, String> ext, IMRequestListener<List<IMMember>> listener) {
        ImLogger.info("im-g, removeMembers, conversationId:" + conversationId + ", ids:" + JsonUtils.GSON.toJson(memberIds) + ", map:" + JsonUtils.GSON.toJson(ext));
        ConversationOperator.getInstance().removeMember(conversationId, memberIds, ext, new ResultCallback<List<ConversationMember>>() {
            @Override
            public void onSuccess(List<ConversationMember> members) {
                if (listener != null) {
                    listener.onSuccess(IMModelConverter.convertMemberList(members));
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(IMModelConverter.convertErrorInfo(error));
                }

            }
        });
    }

    /**
     * No success payload is passed: success is reported as ConversationOpResult(0) with a null
     * second argument, and failure as convertOpResult(error), also with null.
     */
    @Override
    public void leaveConversation(String conversationId, ConversationOpListener listener) {
        ImLogger.info("im-g, leaveConversation, conversationId:" + conversationId);
        ConversationOperator.getInstance().leaveConversation(conversationId, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), null);
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onResult(IMModelConverter.convertOpResult(error), null);
                }

            }
        });
    }

    /**
     * Reports results the same way as leaveConversation; the operator is called with a fixed true
     * flag.
     */
    @Override
    public void dissolveConversation(String conversationId, ConversationOpListener listener) {
        ImLogger.info("im-g, dissolveConversation, conversationId:" + conversationId);
        ConversationOperator.getInstance().dissolveConversation(conversationId, true, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), null);
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onResult(IMModelConverter.convertOpResult(error), null);
                }

            }
        });
    }

    /**
     * The updated member from the operator is not passed on, so the listener learns only success
     * or the converted error. null is passed as the operator's fourth argument.
     */
    @Override
    public void setMemberRole(String conversationId, long memberId, int role, ConversationOpListener listener) {
        ImLogger.info("im-g, setMemberRole, conversationId:" + conversationId + ", id:" + memberId + ", role:" + role);
        ConversationOperator.getInstance().updateMemberRole(conversationId, memberId, role, null, new ResultCallback<ConversationMember>() {
            @Override
            public void onSuccess(ConversationMember member) {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), null);
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onResult(IMModelConverter.convertOpResult(error), null);
                }

            }
        });
    }

    /**
     * Same reporting as setMemberRole, with the new name in place of the role.
     */
    @Override
    public void setMemberName(String conversationId, long memberId, String name, ConversationOpListener listener) {
        ImLogger.info("im-g, setMemberName, conversationId:" + conversationId + ", id:" + memberId + ", name:" + name);
        ConversationOperator.getInstance().updateMemberName(conversationId, memberId, name, null, new ResultCallback<ConversationMember>() {
            @Override
            public void onSuccess(ConversationMember member) {
                if (listener != null) {
                    listener.onResult(new ConversationOpResult(0), null);
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onResult(IMModelConverter.convertOpResult(error), null);
                }

            }
        });
    }

    @Override
    public void setConversationMute(String conversationId, boolean mute, ConversationOpListener listener) {
        ImLogger.info("im-g, setConversationMute, conversationId:" + conversationId + ", mute:" + mute);
        ConversationOperator.getInstance().setMute(conversationId, mute, new ConversationOpCallback(listener));
    }

    /**
     * Reads members from ConversationMemberDao on TaskExecutor. The task callback has only
     * onResult, so the listener's onFailure is never invoked here, and whatever list the DAO
     * returns goes to convertMemberList.
     */
    @Override
    public void getConversationMembers(final String conversationId, final IMRequestListener<List<IMMember>> listener) {
        ImLogger.info("im-g, getConversationMembers, conversationId:" + conversationId);
        TaskExecutor.execute(new AsyncTask<List<ConversationMember>>() {
            public List<ConversationMember> run() {
                return ConversationMemberDao.getMemberList(conversationId);
            }
        }, new TaskCallback<List<ConversationMember>>() {
            @Override
            public void onResult(List<ConversationMember> members) {
                if (listener != null) {
                    listener.onSuccess(IMModelConverter.convertMemberList(members));
                }

            }
        });
    }

    /**
     * Uses ConversationOperator's markConversationRead and ignores any result.
     */
    @Override
    public void setConversationRead(String conversationId) {
        ImLogger.info("im-g, setConversationRead, conversationId:" + conversationId);
        ConversationOperator.getInstance().markConversationRead(conversationId);
    }

    /**
     * If MessageModelRegistry has no model for the id, no observer is attached, no list is loaded,
     * and the caller is not told. Otherwise the observer is wrapped in a MessageEventForwarder and
     * attached before the list is initialised.
     */
    @Override
    public void enterChatRoom(String conversationId, IIMMessageObserver observer) {
        ImLogger.info("im-g, enterChatRoom, conversationId:" + conversationId);
        MessageModel messageModel = MessageModelRegistry.getMessageModel(conversationId);
        if (messageModel != null) {
            messageModel.setObserver(new MessageEventForwarder(observer));
            this.innerInitMessageList(messageModel);
        }
    }

    /**
     * The first page size is ImManager.sInitialMessageCount, the initialMessageCount given to setConfig.
     */
    private void innerInitMessageList(@NonNull MessageModel messageModel) {
        // init receives the count before loadInitialMessages runs, so the size from setConfig is
        // in place when the first page is requested.
        messageModel.init(ImManager.sInitialMessageCount);
        messageModel.loadInitialMessages();
    }

    /**
     * Same flow as the other enterChatRoom, for the simple observer type.
     */
    @Override
    public void enterChatRoom(String conversationId, IIMSimpleMessageObserver observer) {
        ImLogger.info("im-g, enterChatRoom simple, conversationId:" + conversationId);
        MessageModel messageModel = MessageModelRegistry.getMessageModel(conversationId);
        if (messageModel != null) {
            messageModel.setObserver(new MessageEventForwarder(observer));
            this.innerInitMessageList(messageModel);
        }
    }

    /**
     * Destroys the registry's model for this conversation, whereas stopChatRoom and resumeChatRoom
     * pause and resume it.
     */
    @Override
    public void exitChatRoom(String conversationId) {
        ImLogger.info("im-g, exitChatRoom, conversationId:" + conversationId);
        MessageModelRegistry.destroyMessageModel(conversationId);
    }

    @Override
    public void resumeChatRoom(String conversationId) {
        ImLogger.info("im-g, resumeChatRoom, conversationId:" + conversationId);
        MessageModelRegistry.resumeMessageModel(conversationId);
    }

    @Override
    public void stopChatRoom(String conversationId) {
        ImLogger.info("im-g, stopChatRoom, conversationId:" + conversationId);
        MessageModelRegistry.pauseMessageModel(conversationId);
    }

    /**
     * Returns the registry's list as is, possibly null, with its size logged.
     */
    @Override
    public List<IMMessage> getMessageList(String conversationId) {
        List messages = MessageModelRegistry.getIMMessages(conversationId);
        ImLogger.info("im-g, getMessageList, conversationId:" + conversationId + ", messages:" + (messages == null ? null : messages.size()));
        return messages;
    }

    /**
     * This overload drops the status code from the registry.
     */
    @Override
    public void loadOldMessages(String conversationId) {
        ImLogger.info("im-g, loadOldMessages, conversationId:" + conversationId);
        MessageModelRegistry.loadOlderMessages(conversationId);
    }

    /**
     * A code of 0 means success and reports true. Any other code becomes an error with that code
     * and an empty message, and a null listener leaves the code unused.
     */
    @Override
    public void loadOldMessages(String conversationId, IMRequestListener<Boolean> listener) {
        ImLogger.info("im-g, loadOldMessages, conversationId:" + conversationId);
        int code = MessageModelRegistry.loadOlderMessages(conversationId);
        if (listener != null) {
            if (code == 0) {
                listener.onSuccess(true);
            } else {
                listener.onFailure(IMModelConverter.createErrorInfo(code, ""));
            }
        }

    }

    @Override
    public void loadNewMessages(String conversationId) {
        ImLogger.info("im-g, loadNewMessages, conversationId:" + conversationId);
        MessageModelRegistry.loadNewMessages(conversationId);
    }

    /**
     * Same code handling as the loadOldMessages overload with a listener, applied to newer
     * messages.
     */
    @Override
    public void loadNewMessages(String conversationId, IMRequestListener<Boolean> listener) {
        ImLogger.info("im-g, loadNewMessages, conversationId:" + conversationId);
        int code = MessageModelRegistry.loadNewMessages(conversationId);
        if (listener != null) {
            if (code == 0) {
                listener.onSuccess(true);
            } else {
                listener.onFailure(IMModelConverter.createErrorInfo(code, ""));
            }
        }

    }

    /**
     * Resolves the uuid through the registry's requestMessage callback and converts either the
     * found Message or the error for the listener.
     */
    @Override
    public void getMessage(String conversationId, String uuid, IMRequestListener<IMMessage> listener) {
        ImLogger.info("im-g, getMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelRegistry.requestMessage(conversationId, uuid, new ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                if (listener != null) {
                    listener.onSuccess(IMModelConverter.convertMessage(message));
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(IMModelConverter.convertErrorInfo(error));
                }
            }
        });
    }

    /**
     * Synchronous lookup in the registry's loaded messages, converted for the caller.
     */
    @Override
    public IMMessage getLoadMessage(String conversationId, String uuid) {
        return IMModelConverter.convertMessage(MessageModelRegistry.getLoadedMessage(conversationId, uuid));
    }

    /**
     * Returns the uuid of the message handed on, or null when construction fails; in that case
     * constructMessage has already told the listener. With isSkipRealSend set, addMessage builds a
     * second Message from the same data. The returned uuid is then the second message's, the
     * attachments are stamped again with it, and the first message goes unused.
     */
    @Override
    public String sendMessage(String conversationId, MsgSendData data, MsgOpListener listener) {
        Message message = this.constructMessage(conversationId, data, listener);
        if (message == null) {
            ImLogger.info("im-g, sendMessage construct get msg == null, conversationId:" + conversationId);
            return null;
        } else {
            return data.isSkipRealSend() ? this.addMessage(conversationId, data, listener) : this.sendMessage(conversationId, message, data.mediaMsgUploadListener, listener);
        }
    }

    /**
     * For a prebuilt public message. A null conversion returns null without calling the listener.
     */
    @Override
    public String sendMessage(String conversationId, IMMessage imMessage, MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        Message message = IMModelConverter.toInternalMessage(imMessage);
        if (message == null) {
            ImLogger.info("im-g, sendMessage convert get msg == null, conversationId:" + conversationId);
            return null;
        } else {
            return this.sendMessage(conversationId, message, uploadListener, listener);
        }
    }

    /**
     * Returns the uuid at once, before any store, upload or send completes. Results reach the
     * listener through msgOpCallback or the add-failure branch.
     */
    private String sendMessage(String conversationId, Message message, MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        if (message == null) {
            return null;
        } else {
            ImLogger.info("im-g, sendMessage, conversationId:" + conversationId + ", uuid:" + message.getUuid());
            final MsgOpCallback msgOpCallback = new MsgOpCallback(message, listener);
            // Messages without attachments skip local storage here and go straight to
            // MessageModel.sendMessage.
            List attachments = message.getAttachments();
            if (attachments != null && !attachments.isEmpty()) {
                // Store the message locally first, then upload its attachments before the real send
                MessageModel.addMessage(message, new ResultCallback<Message>() {
                    @Override
                    public void onSuccess(Message addedMessage) {
                        // The conversation is looked up again to get the inbox type for the
                        // upload. If it is gone, nothing is uploaded or sent and the listener
                        // hears nothing more.
                        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
                        if (conversation != null) {
                            // The observer is registered before uploadAttachments starts, so it is
                            // in place for the upload's events. Its handler updates the stored
                            // message on upload completion and sends it through msgOpCallback when
                            // asked.
                            UploadManager.getInstance().addListener(new MessageUploadObserver(uploadListener, message, new MessageUploadObserver.UploadCompletionHandler() {
                                @Override
                                public void onUploadComplete(Message uploadedMessage) {
                                    MessageModel.updateAfterUpload(uploadedMessage);
                                }

                                @Override
                                public void sendMessage(Message uploadedMessage) {
                                    MessageModel.sendMessage(uploadedMessage, msgOpCallback);
                                }
                            }));
                            UploadManager.getInstance().uploadAttachments(conversation.getInboxType(), message);
                        }

                    }

                    @Override
                    public void onFailure(ImError error) {
                        if (listener != null) {
                            // A failed local add is reported with code 1, and the unsent message
                            // is converted for the listener.
                            MsgOpResult result = new MsgOpResult(1, 0L, "add message failed");
                            listener.onResult(result, IMModelConverter.convertMessage(message));
                        }

                    }
                });
            } else {
                MessageModel.sendMessage(message, msgOpCallback);
            }

            return message.getUuid();
        }
    }

    /**
     * Stores the message locally through MessageModel.addMessage with no network send. A null
     * return means construction failed and the listener, if given, has already been called.
     */
    @Override
    public String addMessage(String conversationId, MsgSendData data, MsgOpListener listener) {
        Message message = this.constructMessage(conversationId, data, listener);
        if (message == null) {
            ImLogger.info("im-g, addMessage construct get msg == null, conversationId:" + conversationId);
            return null;
        } else {
            ImLogger.info("im-g, addMessage, conversationId:" + conversationId + ", uuid:" + message.getUuid());
            MessageModel.addMessage(message, new MsgOpCallback(message, listener));
            return message.getUuid();
        }
    }

    /**
     * A null data gives MsgOpResult code 2 and an unknown conversation code 3, each with a null
     * message; the listener is optional. Otherwise the result is the message returned by
     * addMentionedUsers.
     */
    private Message constructMessage(String conversationId, MsgSendData data, MsgOpListener listener) {
        if (data == null) {
            if (listener != null) {
                listener.onResult(new MsgOpResult(2, 0L, "msgSendData is null"), null);
            }

            return null;
        } else {
            Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
            if (conversation == null) {
                if (listener != null) {
                    listener.onResult(new MsgOpResult(3, 0L, "conversation is null"), null);
                }

                return null;
            } else {
                // The uuid exists once build returns and is reused below for the attachments.
                Message message = (new Message.Builder()).setConversation(conversation).setMsgType(data.msgType).setContent(data.content).build();
                // The ext map may be data.ext itself, so shark keys are also written into the
                // caller's map.
                message.setExt(this.constructSharkExt(conversation, data));
                if (data.localExt != null) {
                    message.putLocalExt(data.localExt);
                }

                List<IMAttachment> imAttachments = data.imAttachments;
                if (imAttachments != null && !imAttachments.isEmpty()) {
                    Iterator<IMAttachment> iterator = imAttachments.iterator();

                    // Each public attachment is stamped in place with the new message's uuid. This
                    // happens before toInternalAttachmentList reads the same list.
                    while(iterator.hasNext()) {
                        IMAttachment attachment = iterator.next();
                        attachment.msgUuid = message.getUuid();
                    }
                }

                // A null attachment list from data is passed to the converter as is.
                message.setAttachments(IMModelConverter.toInternalAttachmentList(data.imAttachments));
                return IMModelConverter.addMentionedUsers(message, data.mentionedUsers);
            }
        }
    }

    /**
     * Adds routing keys to the ext only when sharkEnabled was set. The conversation kind picks the
     * msg type string: one-to-one gives "203", group "202", broadcast and live both "201", and any
     * other kind adds no type key. For example, a group message with shark enabled and no receiver
     * ids gets server id, sender open id, sender role id and msg type "202".
     */
    private Map<String, String> constructSharkExt(Conversation conversation, MsgSendData data) {
        // The caller's map is reused when present, so its entries are kept, but any key of the
        // same name is overwritten below.
        Map<String, String> ext = data.ext;
        if (ext == null) {
            ext = new HashMap<>();
        }

        // With sharkEnabled false in setConfig, the ext is returned with
        // nothing added.
        if (!ImManager.sSharkEnabled) {
            return ext;
        } else {
            String msgType = null;
            if (conversation.getConversationType() == ImConstants.ConversationKind.ONE_TO_ONE_CHAT) {
                msgType = "203";
            } else if (conversation.getConversationType() == ImConstants.ConversationKind.GROUP_CHAT) {
                msgType = "202";
            } else if (conversation.getConversationType() == ImConstants.ConversationKind.BROADCAST_CHAT || conversation.getConversationType() == ImConstants.ConversationKind.LIVE_CHAT) {
                msgType = "201";
            }

            // Server and role ids come from setConfig and the sender open id from GameSdkConfig;
            // these three keys are put even when the values are null.
            ext.put("a:im_shark_server_id", ImManager.sServerId);
            ext.put("a:im_shark_sender_open_id", GameSdkConfig.getUniqueId());
            ext.put("a:im_shark_sender_role_id", ImManager.sRoleId);
            // Receiver keys are optional and are added only when set in data.
            if (data.receiverRoleId != null) {
                ext.put("a:im_shark_recv_role_id", data.receiverRoleId);
            }

            if (data.receiverSDKOpenId != null) {
                ext.put("a:im_shark_recv_open_id", data.receiverSDKOpenId);
            }

            if (msgType != null) {
                ext.put("a:im_shark_msg_type", msgType);
            }

            return ext;
        }
    }

    /**
     * Sends an already stored message again by uuid. If the lookup fails, a MsgOpCallback with a
     * null message passes the error to the listener.
     */
    @Override
    public void resendMessage(String conversationId, String uuid, MsgOpListener listener) {
        ImLogger.info("im-g, resendMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelRegistry.requestMessage(conversationId, uuid, new ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                MessageModel.sendMessage(message, new MsgOpCallback(message, listener));
            }

            @Override
            public void onFailure(ImError error) {
                new MsgOpCallback(null, listener).onFailure(error);
            }
        });
    }

    /**
     * Runs two asynchronous steps: the message is found by uuid, then recalled. An error from
     * either step reaches the listener through convertErrorInfo, and success returns the recalled
     * message, not the original.
     */
    @Override
    public void recallMessage(String conversationId, String uuid, IMRequestListener<IMMessage> listener) {
        ImLogger.info("im-g, recallMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelRegistry.requestMessage(conversationId, uuid, new ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                MessageModel.recallMessage(message, new ResultCallback<Message>() {
                    @Override
                    public void onSuccess(Message recalledMessage) {
                        if (listener != null) {
                            listener.onSuccess(IMModelConverter.convertMessage(recalledMessage));
                        }

                    }

                    @Override
                    public void onFailure(ImError error) {
                        if (listener != null) {
                            listener.onFailure(IMModelConverter.convertErrorInfo(error));
                        }

                    }
                });
            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(IMModelConverter.convertErrorInfo(error));
                }
            }
        });
    }

    /**
     * Looks up the message, then deletes it with a fixed false flag. Lookup failures use a
     * MsgOpCallback with no message, as resendMessage does.
     */
    @Override
    public void deleteMessage(String conversationId, String uuid, MsgOpListener listener) {
        ImLogger.info("im-g, deleteMessage, conversationId:" + conversationId + ", uuid:" + uuid);
        MessageModelRegistry.requestMessage(conversationId, uuid, new ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                MessageModel.deleteMessage(message, false, new MsgOpCallback(message, listener));
            }

            @Override
            public void onFailure(ImError error) {
                new MsgOpCallback(null, listener).onFailure(error);
            }
        });
    }

    /**
     * A null uuid list counts as 0, so the result is never negative.
     */
    @Override
    public int getMessageCount(String conversationId) {
        List uuids = MessageModelRegistry.getMessageUuids(conversationId);
        int count = uuids == null ? 0 : uuids.size();
        ImLogger.info("im-g, getMessageCount, conversationId:" + conversationId + ", count:" + count);
        return count;
    }

    /**
     * No clamping here, unlike getConversationByPosition: with 3 uuids, positions 0 to 2 return
     * the loaded message and -1 or 3 return null, as does a null or empty list.
     */
    @Override
    public IMMessage getMessageByPosition(String conversationId, int position) {
        ImLogger.info("im-g, getMessageCount, conversationId:" + conversationId + ", position:" + position);
        List<String> uuids = MessageModelRegistry.getMessageUuids(conversationId);
        return uuids != null && !uuids.isEmpty() && position >= 0 && position <= uuids.size() - 1 ? IMModelConverter.convertMessage(MessageModelRegistry.getLoadedMessage(conversationId, uuids.get(position))) : null;
    }

    /**
     * Returns the registry's index unchanged, including whatever value it uses for a missing
     * message.
     */
    @Override
    public int getMessagePosition(String conversationId, String msgId) {
        int position = MessageModelRegistry.indexOfMessage(conversationId, msgId);
        ImLogger.info("im-g, getMessagePosition, conversationId:" + conversationId + ", msgId:" + msgId + ", pos:" + position);
        return position;
    }

    /**
     * Reloads the first page with the current sInitialMessageCount without touching the observer;
     * an unknown conversation is ignored.
     */
    @Override
    public void initMessageList(String conversationId) {
        ImLogger.info("im-g, initMessageList, conversationId:" + conversationId);
        MessageModel messageModel = MessageModelRegistry.getMessageModel(conversationId);
        if (messageModel != null) {
            this.innerInitMessageList(messageModel);
        }

    }

    /**
     * Sends to a broadcast conversation known only by its short id. No ConversationManager lookup
     * is done; a temporary BROADCAST_CHAT Conversation is built whose id is the short id as a
     * string, so 42 becomes "42". With shark enabled this gives msg type "201". data.localExt is
     * not applied, unlike constructMessage.
     */
    @Override
    public String broadcastSendMessage(final int inbox, long conversationShortId, MsgSendData data, MsgOpListener listener) {
        ImLogger.info("im-g, broadcastSendMessage, inbox:" + inbox + ", conversationShortId:" + conversationShortId);
        // A null data is reported with code 2, the same as in constructMessage.
        if (data == null) {
            if (listener != null) {
                listener.onResult(new MsgOpResult(2, 0L, "msgSendData is null"), null);
            }

            return null;
        } else {
            Conversation conversation = new Conversation();
            conversation.setConversationId(String.valueOf(conversationShortId));
            conversation.setConversationShortId(conversationShortId);
            conversation.setConversationType(ImConstants.ConversationKind.BROADCAST_CHAT);
            Message message = (new Message.Builder()).setConversation(conversation).setMsgType(data.msgType).setContent(data.content).build();
            message.setExt(this.constructSharkExt(conversation, data));
            List<IMAttachment> imAttachments = data.imAttachments;
            if (imAttachments != null && !imAttachments.isEmpty()) {
                Iterator<IMAttachment> iterator = imAttachments.iterator();

                // Stamps the attachments with the uuid before conversion, as constructMessage
                // does.
                while(iterator.hasNext()) {
                    IMAttachment attachment = iterator.next();
                    attachment.msgUuid = message.getUuid();
                }
            }

            message.setAttachments(IMModelConverter.toInternalAttachmentList(data.imAttachments));
            IMModelConverter.addMentionedUsers(message, data.mentionedUsers);
            return this.broadcastSendMessage(inbox, message, data.mediaMsgUploadListener, listener);
        }
    }

    /**
     * Converts a prebuilt public message. A null conversion returns null without calling the
     * listener.
     */
    @Override
    public String broadcastSendMessage(int inbox, IMMessage imMessage, MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        Message message = IMModelConverter.toInternalMessage(imMessage);
        if (message == null) {
            ImLogger.info("im-g, broadcastSendMessage convert get msg == null");
            return null;
        } else {
            return this.broadcastSendMessage(inbox, message, uploadListener, listener);
        }
    }

    /**
     * Unlike the private sendMessage, nothing is stored locally. Attachments are uploaded to the
     * given inbox and the message is then sent through BroadcastManager; without attachments it is
     * sent at once. The uuid returns before any result.
     */
    private String broadcastSendMessage(final int inbox, Message message, MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        if (message == null) {
            return null;
        } else {
            final MsgOpCallback msgOpCallback = new MsgOpCallback(message, listener);
            List attachments = message.getAttachments();
            if (attachments != null && !attachments.isEmpty()) {
                UploadManager.getInstance().addListener(new MessageUploadObserver(uploadListener, message, new MessageUploadObserver.UploadCompletionHandler() {
                    // Nothing to update after upload, because this message was never stored
                    // through MessageModel.
                    @Override
                    public void onUploadComplete(Message uploadedMessage) {
                    }

                    @Override
                    public void sendMessage(Message uploadedMessage) {
                        BroadcastManager.send(inbox, uploadedMessage, msgOpCallback);
                    }
                }));
                UploadManager.getInstance().uploadAttachments(inbox, message);
            } else {
                BroadcastManager.send(inbox, message, msgOpCallback);
            }

            return message.getUuid();
        }
    }

    /**
     * cursor and limit are forwarded unchanged, and the page is converted with convertMsgPage.
     * This method and the user count and user info methods below call the listener directly, so
     * callers pass a non-null one.
     */
    @Override
    public void broadcastRecvNewMessage(int inbox, long conversationShortId, long cursor, long limit, final IMRequestListener<IMMsgPageData> listener) {
        ImLogger.info("im-g, broadcastRecvNewMessage, inbox:" + inbox + ", conversationShortId:" + conversationShortId + ", cursor:" + cursor + ", limit:" + limit);
        BroadcastManager.fetchMessages(inbox, conversationShortId, cursor, limit, new ResultCallback<MessagePage>() {
            @Override
            public void onSuccess(MessagePage page) {
                listener.onSuccess(IMModelConverter.convertMsgPage(page));
            }

            @Override
            public void onFailure(ImError error) {
                listener.onFailure(IMModelConverter.convertErrorInfo(error));
            }
        });
    }

    /**
     * The public counts are converted to internal conversations for the request, and the returned
     * conversations are converted back.
     */
    @Override
    public void getUserCount(int inbox, List<IMConversationUserCount> userCounts, final IMRequestListener<List<IMConversationUserCount>> listener) {
        ImLogger.info("im-g, getUserCount, inbox:" + inbox);
        BroadcastManager.fetchUserCount(inbox, IMModelConverter.toInternalConversationList(userCounts), new ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                listener.onSuccess(IMModelConverter.convertUserCountList(conversations));
            }

            @Override
            public void onFailure(ImError error) {
                listener.onFailure(IMModelConverter.convertErrorInfo(error));
            }
        });
    }

    /**
     * Copies id, portrait, name and description from the returned UserInfo into a new
     * IMDetailUserInfo.
     */
    @Override
    public void getUserInfo(long uid, final IMRequestListener<IMDetailUserInfo> listener) {
        ImLogger.info("im-g, getUserInfo");
        UserRepository.getUserInfo(uid, new ResultCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                IMDetailUserInfo info = new IMDetailUserInfo(userInfo.getUserId(), userInfo.getPortrait(), userInfo.getName(), userInfo.getDescription());
                listener.onSuccess(info);
            }

            @Override
            public void onFailure(ImError error) {
                listener.onFailure(IMModelConverter.convertErrorInfo(error));
            }
        });
    }

    /**
     * Same as getUserInfo, scoped to one inbox.
     */
    @Override
    public void fetchUserInfoInInbox(int inbox, long uid, final IMRequestListener<IMDetailUserInfo> listener) {
        ImLogger.info("im-g, fetchUserInfoInInbox");
        UserRepository.getUserInfoInInbox(inbox, uid, new ResultCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                IMDetailUserInfo info = new IMDetailUserInfo(userInfo.getUserId(), userInfo.getPortrait(), userInfo.getName(), userInfo.getDescription());
                listener.onSuccess(info);
            }

            @Override
            public void onFailure(ImError error) {
                listener.onFailure(IMModelConverter.convertErrorInfo(error));
            }
        });
    }

    /**
     * toBlockList picks addBlockList or removeBlockList. Both report the id list the repository
     * returns, and a null listener is allowed.
     */
    @Override
    public void modifyUsersBlockList(int inbox, List<Long> uids, boolean toBlockList, IMRequestListener<List<Long>> listener) {
        ImLogger.info("im-g, modifyUsersBlockList inbox=" + inbox + ", toBlockList=" + toBlockList);
        if (toBlockList) {
            UserRepository.addBlockList(inbox, uids, new ResultCallback<List<Long>>() {
                @Override
                public void onSuccess(List<Long> result) {
                    if (listener != null) {
                        listener.onSuccess(result);
                    }

                }

                @Override
                public void onFailure(ImError error) {
                    if (listener != null) {
                        listener.onFailure(IMModelConverter.convertErrorInfo(error));
                    }

                }
            });
        } else {
            UserRepository.removeBlockList(inbox, uids, new ResultCallback<List<Long>>() {
                @Override
                public void onSuccess(List<Long> result) {
                    if (listener != null) {
                        listener.onSuccess(result);
                    }

                }

                @Override
                public void onFailure(ImError error) {
                    if (listener != null) {
                        listener.onFailure(IMModelConverter.convertErrorInfo(error));
                    }

                }
            });
        }

    }

    /**
     * Passes the Boolean block state through unchanged.
     */
    @Override
    public void fetchUserBlockStatusInInbox(int inbox, long uid, IMRequestListener<Boolean> listener) {
        ImLogger.info("im-g, fetchUserBlockStatusInInbox, inbox=" + inbox);
        UserRepository.queryBlockState(inbox, uid, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean blocked) {
                if (listener != null) {
                    listener.onSuccess(blocked);
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(IMModelConverter.convertErrorInfo(error));
                }

            }
        });
    }

    /**
     * Pages through the block list by cursor and limit, converting each page with
     * convertBlockList.
     */
    @Override
    public void fetchBlockListUsersInInbox(int inbox, long cursor, int limit, IMRequestListener<IMBlockListInfo> listener) {
        ImLogger.info("im-g, fetchBlockListUsersInInbox inbox=" + inbox + ", cursor=" + cursor + ", limit=" + limit);
        UserRepository.fetchBlockList(inbox, cursor, limit, new ResultCallback<BlockListData>() {
            @Override
            public void onSuccess(BlockListData blockList) {
                if (listener != null) {
                    listener.onSuccess(IMModelConverter.convertBlockList(blockList));
                }

            }

            @Override
            public void onFailure(ImError error) {
                if (listener != null) {
                    listener.onFailure(IMModelConverter.convertErrorInfo(error));
                }

            }
        });
    }

    /**
     * Returns null when the SDK has no config or the config has no imConfig; connectWebSocket uses
     * that null to skip connecting.
     */
    public static IMConfig getImConfig() {
        SdkConfig config = SdkCoreData.getInstance().getConfig();
        return config == null ? null : config.imConfig;
    }

    /**
     * True only after onInit has installed ImManager as IMClient's bridge; the comparison is by
     * identity.
     */
    private boolean isInited() {
        return IMClient.getInstance().getBridge() == ImManager.getInstance();
    }
}
