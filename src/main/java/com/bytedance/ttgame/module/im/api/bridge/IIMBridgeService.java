/*
 * IM calls for a game engine, where every argument and result is a primitive, a string, a list, a
 * map or a public-field GMIM* model. A caller logs in with loginIM and can tune settings with
 * configIM. It then builds a conversation data source from inbox ids and reads that source by
 * index through the returned dsId. Messages are read the same way, keyed by conversationId, with
 * userWillEnterCurrentConversation and userWillExitCurrentConversation forming a pair on that id.
 * Asynchronous operations answer through GMRequestCallback, while the count and lookup calls
 * return ints or models directly.
 */
package com.bytedance.ttgame.module.im.api.bridge;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.List;
import java.util.Map;

/**
 * The IM calls for a game engine. Results go back through GMRequestCallback as maps holding "code",
 * "message" and, per call, values or JSON strings of the GMIM* models.
 */
public interface IIMBridgeService {

    /**
     * Of the session calls, only login reports an outcome; logoutIM and refreshIMToken return
     * nothing and take no callback.
     */
    void loginIM(long uid, String token, GMRequestCallback callback);

    void logoutIM();

    /**
     * Takes only the new token string; TokenListener.onTokenInvalid is the signal to call it.
     */
    void refreshIMToken(String token);

    /**
     * Keep the same listener instance to pass to removeTokenListener later.
     */
    void addTokenListener(TokenListener listener);

    void removeTokenListener(TokenListener listener);

    void configIM(GMIMConfig config);

    /**
     * The returned String is the dsId that the observer, count and index calls below take.
     */
    String initConversationDataSourceWithInboxes(List<Long> inboxes);

    /**
     * Registration is per dsId; unregister with the same dsId and the same observer instance.
     */
    void registerConversationDataSourceObserver(String dsId, IIMSimpleConversationObserver observer);

    void unregisterConversationDataSourceObserver(String dsId, IIMSimpleConversationObserver observer);

    /**
     * numberOfConversations and conversationAtIndex read the same data source, so read an index
     * against the count for that dsId.
     */
    int numberOfConversations(String dsId);

    GMIMConversation conversationAtIndex(String dsId, int index);

    /**
     * Takes no dsId, unlike conversationAtIndex; the conversation is named by its id alone.
     */
    GMIMConversation getConversationWithID(String conversationId);

    void updateCurrentIfNeeded(String conversationId, GMRequestCallback callback);

    void setName(String conversationId, String name, GMRequestCallback callback);

    void createConversationWithOtherParticipants(List<Long> participants, int conversationType, int inbox, String uniqueId, GMRequestCallback callback);

    void deleteWithMode(String conversationId, int mode, GMRequestCallback callback);

    void deleteAllMessages(String conversationId, GMRequestCallback callback);

    /**
     * The String map travels alongside the participant list; removeParticipants takes the same
     * three arguments.
     */
    void addParticipants(String conversationId, List<Long> participants, Map<String, String> map, GMRequestCallback callback);

    void removeParticipants(String conversationId, List<Long> participants, Map<String, String> map, GMRequestCallback callback);

    void leaveConversation(String conversationId, GMRequestCallback callback);

    void dismissConversation(String conversationId, GMRequestCallback callback);

    void setRoleForParticipant(String conversationId, long memberId, int role, GMRequestCallback callback);

    void setAliasForParticipant(String conversationId, long memberId, String alias, GMRequestCallback callback);

    /**
     * A write with no callback; GMIMConversation's draftContent and draftTime hold the draft on
     * the read side.
     */
    void setDraft(String conversationId, String draft);

    void setMute(String conversationId, boolean isMute, GMRequestCallback callback);

    /**
     * Takes the message observer for the conversation; the matching exit call takes only the
     * conversationId.
     */
    void userWillEnterCurrentConversation(String conversationId, IIMSimpleMessageObserver observer);

    void userWillExitCurrentConversation(String conversationId);

    void fetchConversationAllParticipants(String conversationId, GMRequestCallback callback);

    /**
     * Returns an int at once instead of calling back.
     */
    int markAllMessagesAsRead(String conversationId);

    /**
     * Returns a String at once and also reports through callback; the message comes from one of
     * the construct calls or from GMIMSendMessage's static factories.
     */
    String sendMessage(String conversationId, GMIMSendMessage message, GMRequestCallback callback);

    void resendMessage(String conversationId, String messageId, GMRequestCallback callback);

    /**
     * Messages are addressed two ways: by messageId, or by an index read against numberOfMessages
     * for the same conversation.
     */
    GMIMMessage getMessageWithID(String conversationId, String messageId);

    void deleteMessageID(String conversationId, String messageId, GMRequestCallback callback);

    int numberOfMessages(String conversationId);

    GMIMMessage messageAtIndex(String conversationId, int index);

    /**
     * Both load calls return an int synchronously and finish through callback.
     */
    int loadOlderMessages(String conversationId, GMRequestCallback callback);

    int loadNewerMessages(String conversationId, GMRequestCallback callback);

    GMIMSendMessage constructTextMessage(String content);

    /**
     * Callback form of constructImageMessageSync, with the same parameters as
     * GMIMSendMessage.constructImageMessage.
     */
    void constructImageMessage(String localOrAlbumId, int width, int height, String mimeType, String ext, int thumbImageWidth, int thumbImageHeight, int previewImageWidth, int previewImageHeight, GMRequestCallback callback);

    GMIMSendMessage constructImageMessageSync(String localOrAlbumId, int width, int height, String mimeType, String ext, int thumbImageWidth, int thumbImageHeight, int previewImageWidth, int previewImageHeight);

    GMIMSendMessage constructVoiceMessage(String voiceId);

    /**
     * These three share their names with GMIMMessage's instance getters, which choose what to
     * return by msgType.
     */
    String getTextContent(GMIMMessage message);

    GMIMImage getImage(GMIMMessage message);

    String getVoiceId(GMIMMessage message);

    /**
     * Takes and returns a GMIMSendMessage; bSkipRealSend is the model's field for a message stored
     * as sent.
     */
    GMIMSendMessage skipRealSendAndMarkAsSent(GMIMSendMessage message);

    void recallMessage(String conversationId, String messageId, GMRequestCallback callback);

    /**
     * broadcastType and conversationShortId name the broadcast conversation; like sendMessage, it
     * returns a String at once.
     */
    String broadCastSendMessage(GMIMSendMessage sendMessage, int broadcastType, String conversationShortId, GMRequestCallback callback);

    void loadNewBroadCastMessage(String conversationShortId, int broadcastType, long cursor, long limit, GMRequestCallback callback);

    /**
     * Takes GMIMBroadCastRet entries that name the conversations to count.
     */
    void broadCastUserCounter(List<GMIMBroadCastRet> broadCastRets, int type, GMRequestCallback callback);

    void fetchUserInfoInInbox(int inbox, long uid, GMRequestCallback callback);

    void modifyUsersBlockList(int inbox, List<Long> arrUserID, boolean doInBlockList, GMRequestCallback callback);

    void fetchUserBlockStatusInInbox(int inbox, long uid, GMRequestCallback callback);

    /**
     * cursor and limit page through the block list, in the way IMBlockListInfo's nextCursor and
     * hasMore describe a page.
     */
    void fetchBlockListUsersInInbox(int inbox, long cursor, int limit, GMRequestCallback callback);
}
