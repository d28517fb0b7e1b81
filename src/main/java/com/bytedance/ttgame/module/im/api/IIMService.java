/*
 * Contract of the module's IM API, covering session setup (config, login, tokens, socket), the
 * conversation list and its observers, per-conversation settings and members, chat room message
 * paging and sending, broadcast inboxes, and user and block list lookups. Many calls come in pairs
 * in which one overload adds a listener or a dataSourceId. Methods with a return type answer
 * synchronously; server outcomes go to the listener passed to the call.
 */
package com.bytedance.ttgame.module.im.api;

import android.content.Context;

import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.List;
import java.util.Map;

/**
 * Public IM service of the module, fetched from ServiceManager by this interface. Asynchronous
 * results arrive through the listener given to each call.
 */
public interface IIMService {

    void setConfig(String roleId, String serverId, boolean sharkEnabled);

    /**
     * Adds to the three-argument form the message count for the first load and the count for each
     * later page.
     */
    void setConfig(String roleId, String serverId, boolean sharkEnabled, int initialMessageCount, int messageCountPerPage);

    void addTokenListener(TokenListener listener);

    void removeTokenListener(TokenListener listener);

    void login(Context context, long uid, String token);

    /**
     * The listener receives a Long on success.
     */
    void login(Context context, long uid, String token, IMRequestListener<Long> listener);

    void logout();

    void setLogOpen(boolean open);

    void setIMBehavior(IMBehavior behavior);

    long getCurrentUid();

    int getAppId();

    void refreshToken(Context context, String token);

    void connectWebSocket(Context context);

    void disconnectWebSocket();

    void setReverseMessagerOrder(boolean reverse);

    /**
     * Each register overload has an unregister taking the same observer type; the dataSourceId
     * forms take the same id as their matching register call.
     */
    void registerConversationObserver(IIMConversationObserver observer);

    void unregisterConversationObserver(IIMConversationObserver observer);

    void registerConversationObserver(IIMSimpleConversationObserver observer);

    void unregisterConversationObserver(IIMSimpleConversationObserver observer);

    void registerConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer);

    void unregisterConversationObserver(String dataSourceId, IIMSimpleConversationObserver observer);

    void syncConversationList();

    /**
     * Takes inbox ids as Long, while every other inbox parameter in this interface is an int, and
     * returns a String.
     */
    String initWithInboxes(List<Long> inboxes);

    List<IMConversation> getConversationList(boolean sort);

    List<IMConversation> getConversationList(String dataSourceId);

    IMConversation getConversation(String conversationId);

    int getConversationCount();

    int getConversationCount(String dataSourceId);

    /**
     * Positional reads pair with the getConversationCount of the same form, with or without a
     * dataSourceId.
     */
    IMConversation getConversationByPosition(int position);

    IMConversation getConversationByPosition(String dataSourceId, int position);

    void saveDraft(String conversationId, String draft);

    void markRead(String conversationId);

    void updateConversation(String conversationId, ConversationOpListener listener);

    void setConversationName(String conversationId, String name, ConversationOpListener listener);

    void setConversationDesc(String conversationId, String desc, ConversationOpListener listener);

    void setConversationIcon(String conversationId, String icon, ConversationOpListener listener);

    void setConversationNotice(String conversationId, String notice, ConversationOpListener listener);

    void createConversation(int inbox, int conversationType, List<Long> memberIds, String uniqueId, Map<String, String> ext, ConversationOpListener listener);

    void deleteConversation(String conversationId, boolean localOnly, IMRequestListener<Boolean> listener);

    void clearConversationMsg(String conversationId, IMRequestListener<Boolean> listener);

    void addMembers(String conversationId, List<Long> memberIds, Map<String, String> ext, IMRequestListener<List<IMMember>> listener);

    void removeMembers(String conversationId, List<Long> memberIds, Map<String, String> ext, IMRequestListener<List<IMMember>> listener);

    void leaveConversation(String conversationId, ConversationOpListener listener);

    void dissolveConversation(String conversationId, ConversationOpListener listener);

    void setMemberRole(String conversationId, long memberId, int role, ConversationOpListener listener);

    void setMemberName(String conversationId, long memberId, String name, ConversationOpListener listener);

    void setConversationMute(String conversationId, boolean mute, ConversationOpListener listener);

    void getConversationMembers(String conversationId, IMRequestListener<List<IMMember>> listener);

    void setConversationRead(String conversationId);

    /**
     * Accepts either observer kind, while exitChatRoom, resumeChatRoom and stopChatRoom take only
     * the conversation id.
     */
    void enterChatRoom(String conversationId, IIMMessageObserver observer);

    void enterChatRoom(String conversationId, IIMSimpleMessageObserver observer);

    void exitChatRoom(String conversationId);

    void resumeChatRoom(String conversationId);

    void stopChatRoom(String conversationId);

    List<IMMessage> getMessageList(String conversationId);

    void loadOldMessages(String conversationId);

    void loadOldMessages(String conversationId, IMRequestListener<Boolean> listener);

    void loadNewMessages(String conversationId);

    void loadNewMessages(String conversationId, IMRequestListener<Boolean> listener);

    void getMessage(String conversationId, String uuid, IMRequestListener<IMMessage> listener);

    IMMessage getLoadMessage(String conversationId, String uuid);

    /**
     * The returned String is the only synchronous result; the MsgOpListener receives the outcome.
     */
    String sendMessage(String conversationId, MsgSendData data, MsgOpListener listener);

    String sendMessage(String conversationId, IMMessage imMessage, MediaMsgUploadListener uploadListener, MsgOpListener listener);

    String addMessage(String conversationId, MsgSendData data, MsgOpListener listener);

    void resendMessage(String conversationId, String uuid, MsgOpListener listener);

    void recallMessage(String conversationId, String uuid, IMRequestListener<IMMessage> listener);

    void deleteMessage(String conversationId, String uuid, MsgOpListener listener);

    int getMessageCount(String conversationId);

    IMMessage getMessageByPosition(String conversationId, int position);

    int getMessagePosition(String conversationId, String msgId);

    void initMessageList(String conversationId);

    /**
     * Broadcast calls address a conversation by inbox plus a long short id, not by the String
     * conversationId used elsewhere.
     */
    String broadcastSendMessage(int inbox, long conversationShortId, MsgSendData data, MsgOpListener listener);

    String broadcastSendMessage(int inbox, IMMessage imMessage, MediaMsgUploadListener uploadListener, MsgOpListener listener);

    /**
     * cursor and limit are both long here, whereas fetchBlockListUsersInInbox takes an int limit.
     */
    void broadcastRecvNewMessage(int inbox, long conversationShortId, long cursor, long limit, IMRequestListener<IMMsgPageData> listener);

    void getUserCount(int inbox, List<IMConversationUserCount> userCounts, IMRequestListener<List<IMConversationUserCount>> listener);

    /**
     * Takes no inbox, unlike fetchUserInfoInInbox, which names one.
     */
    void getUserInfo(long uid, IMRequestListener<IMDetailUserInfo> listener);

    void fetchUserInfoInInbox(int inbox, long uid, IMRequestListener<IMDetailUserInfo> listener);

    /**
     * One boolean covers both directions: toBlockList chooses whether the uids are added or
     * removed.
     */
    void modifyUsersBlockList(int inbox, List<Long> uids, boolean toBlockList, IMRequestListener<List<Long>> listener);

    void fetchUserBlockStatusInInbox(int inbox, long uid, IMRequestListener<Boolean> listener);

    void fetchBlockListUsersInInbox(int inbox, long cursor, int limit, IMRequestListener<IMBlockListInfo> listener);
}
