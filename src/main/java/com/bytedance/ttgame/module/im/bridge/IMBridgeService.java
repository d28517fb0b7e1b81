/*
 * Connects a bridge-facing instant-messaging API to the IIMService held by ServiceManager, which
 * each method looks up afresh instead of caching. Incoming bridge models are converted with
 * ModelConverter before the service is called. Service results come back through listeners and are
 * turned into HashMaps for a GMRequestCallback, with nested objects mostly encoded as JSON by
 * MapValues. Rejected arguments stop the call early with code -9999 through the private onFailed
 * helpers. Two places share the static flag ImManager.sReverseMessageOrder to flip message order:
 * the observer wrapper in userWillEnterCurrentConversation and the index mapping in
 * messageAtIndex. Image messages either get an image upload payload built from their image info
 * or, in constructImageMessage, have a content URI copied into the app cache directory first.
 */
package com.bytedance.ttgame.module.im.bridge;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.bridge.GMRequestCallback;
import com.bytedance.ttgame.module.im.api.bridge.IIMBridgeService;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBlockListUser;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMUserProfile;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;

import app.optional.im.AsyncTask;
import app.optional.im.ImManager;
import app.optional.im.MapValues;
import app.optional.im.ModelConverter;
import app.optional.im.TaskCallback;
import app.optional.im.TaskExecutor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * Has no instance fields, so nothing is shared between calls except what the service and the
 * static ImManager flag hold. The service instance used is whatever ServiceManager returns at the
 * moment of each call.
 */
public class IMBridgeService implements IIMBridgeService {

    /**
     * Tag used with Timber when copying an image into the cache fails. The argument-rejection
     * warnings in onFailed use the tag "im-g" instead.
     */
    public static final String TAG = "IMBridgeService";
    @Override
    public void loginIM(final long uid, final String token, final GMRequestCallback callback) {
        // Passes the application context, not any caller context. The Long that the service hands
        // to onSuccess is dropped, and the callback only gets code 0 with an empty message.
        ServiceManager.get().getService(IIMService.class).login(SdkCoreData.getInstance().getAppContext().getApplicationContext(), uid, token, new IMRequestListener<Long>() {
            @Override
            public void onSuccess(Long aLong) {
                HashMap map = getResultMap(0, "");
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                // On failure the callback sees the service's own error code, with extraInfo as the
                // message, so this path never produces -9999.
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public void logoutIM() {
        // Has no callback, so the bridge gets no report of whether the logout finished or failed.
        ServiceManager.get().getService(IIMService.class).logout();
    }

    @Override
    public void refreshIMToken(String token) {
        // Uses the application context in the same way as loginIM. Whatever the service does with
        // the new token is not reported back here.
        ServiceManager.get().getService(IIMService.class).refreshToken(SdkCoreData.getInstance().getAppContext().getApplicationContext(), token);
    }

    @Override
    public void addTokenListener(TokenListener listener) {
        ServiceManager.get().getService(IIMService.class).addTokenListener(listener);
    }

    @Override
    public void removeTokenListener(TokenListener listener) {
        ServiceManager.get().getService(IIMService.class).removeTokenListener(listener);
    }

    @Override
    public void configIM(GMIMConfig config) {
        // The config is read field by field, so it must be non-null. serverID is passed on as its
        // decimal string, so 42 becomes "42". The two message counts are forwarded unchanged.
        ServiceManager.get().getService(IIMService.class).setConfig(config.roleID, String.valueOf(config.serverID), config.isNeedShark, config.initialMessageCount, config.messageCountPerPage);
    }

    @Override
    public String initConversationDataSourceWithInboxes(List<Long> inboxes) {
        // Returns the service's string id unchanged. The dsId parameters of the observer, count
        // and index methods below are passed straight back to the service.
        return ServiceManager.get().getService(IIMService.class).initWithInboxes(inboxes);
    }

    @Override
    public void registerConversationDataSourceObserver(String dsId, IIMSimpleConversationObserver observer) {
        ServiceManager.get().getService(IIMService.class).registerConversationObserver(dsId, observer);
    }

    @Override
    public void unregisterConversationDataSourceObserver(String dsId, IIMSimpleConversationObserver observer) {
        ServiceManager.get().getService(IIMService.class).unregisterConversationObserver(dsId, observer);
    }

    @Override
    public int numberOfConversations(String dsId) {
        return ServiceManager.get().getService(IIMService.class).getConversationCount(dsId);
    }

    @Override
    public GMIMConversation conversationAtIndex(String dsId, int index) {
        // No bounds check happens here. The index goes to the service as given, and its result
        // goes through ModelConverter.
        return ModelConverter.convert(ServiceManager.get().getService(IIMService.class).getConversationByPosition(dsId, index));
    }

    @Override
    public GMIMConversation getConversationWithID(String conversationId) {
        return ModelConverter.convert(ServiceManager.get().getService(IIMService.class).getConversation(conversationId));
    }

    @Override
    public void updateCurrentIfNeeded(String conversationId, GMRequestCallback callback) {
        // A null or empty id fails at once with -9999. Because the id is concatenated into the
        // message, a null id reads "empty conversationId null".
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // The conversation handed back by the listener is ignored. Only opResult.status decides
        // the outcome, 0 meaning success. Unlike setName, this result map has no "ret" key.
        ServiceManager.get().getService(IIMService.class).updateConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                if (opResult.status == 0) {
                    callback.onSuccess(getResultMap(0, opResult.extraInfo));
                } else {
                    callback.onFailed(getResultMap(opResult.status, opResult.extraInfo));
                }
            }
        });
    }

    @Override
    public void setName(String conversationId, String name, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // The name is checked only after the id, so a call where both are empty reports just the
        // id.
        if (TextUtils.isEmpty(name)) {
            onFailed(callback, "empty name " + name);
            return;
        }
        ServiceManager.get().getService(IIMService.class).setConversationName(conversationId, name, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                HashMap map = getResultMap(opResult.status, opResult.extraInfo);
                // The same map, with code, message and "ret" as JSON of the converted op result,
                // is used for both outcomes. Callers can therefore read "ret" whether the callback
                // is onSuccess or onFailed.
                map.put("ret", MapValues.toJson(ModelConverter.convert(opResult)));
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * Null participants fail locally with -9999. "conversationIdentifier" is present only when the
     * service returns a conversation.
     */
    @Override
    public void createConversationWithOtherParticipants(List<Long> participants, int conversationType, int inbox, String uniqueId, final GMRequestCallback callback) {
        if (participants == null) {
            onFailed(callback, "otherParticipants == null");
            return;
        }
        // Arguments are reordered for the service: inbox, then conversationType, participants and
        // uniqueId, with null in the fifth position.
        ServiceManager.get().getService(IIMService.class).createConversation(inbox, conversationType, participants, uniqueId, null, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                HashMap map = getResultMap(opResult.status, opResult.extraInfo);
                map.put("ret", MapValues.toJson(ModelConverter.convert(opResult)));
                if (conversation != null) {
                    map.put("conversationIdentifier", conversation.conversationId);
                }
                // Status 0 is the only success value. Any other status, with or without a returned
                // conversation, goes to onFailed.
                if (opResult.status == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    @Override
    public void deleteWithMode(String conversationId, int mode, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // The int mode is reduced to a boolean. Mode 0 passes true, and mode 1 or any other value
        // passes false.
        ServiceManager.get().getService(IIMService.class).deleteConversation(conversationId, mode == 0, new IMRequestListener<Boolean>() {
            @Override
            public void onSuccess(Boolean b) {
                callback.onSuccess(getResultMap(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public void deleteAllMessages(String conversationId, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // The Boolean the service reports is not inspected. Reaching onSuccess alone makes the
        // bridge report code 0.
        ServiceManager.get().getService(IIMService.class).clearConversationMsg(conversationId, new IMRequestListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                callback.onSuccess(getResultMap(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public void addParticipants(String conversationId, List<Long> participants, Map<String, String> map, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // Null participants are rejected, but an empty list is passed on to the service as it is.
        if (participants == null) {
            onFailed(callback, "participants == null");
            return;
        }
        ServiceManager.get().getService(IIMService.class).addMembers(conversationId, participants, map, new IMRequestListener<List<IMMember>>() {
            @Override
            public void onSuccess(List<IMMember> imMembers) {
                HashMap resultMap = getResultMap(0, "");
                // Collects just the uid of each member the service reports as added, in the
                // service's order. For example, members with uids 7 and 9 give "addedParticipants"
                // as JSON of [7, 9].
                List<Long> uids = new ArrayList<>();
                for (IMMember member : imMembers) {
                    uids.add(member.uid);
                }
                resultMap.put("addedParticipants", MapValues.toJson(uids));
                // The listener provides no op result on success, so a "ret" with status 0 and
                // empty extraInfo is built here to keep the same shape as the failure path.
                GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                ret.status = 0;
                ret.extraInfo = "";
                resultMap.put("ret", MapValues.toJson(ret));
                callback.onSuccess(resultMap);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                // On failure the top-level code and message and the "ret" object both carry the
                // service's code and extraInfo. "ret" also includes checkCode and checkMsg, which
                // appear nowhere else in the map.
                HashMap resultMap = getResultMap(errorInfo.code, errorInfo.extraInfo);
                GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                ret.status = errorInfo.code;
                ret.extraInfo = errorInfo.extraInfo;
                ret.checkCode = errorInfo.checkCode;
                ret.checkMessage = errorInfo.checkMsg;
                resultMap.put("ret", MapValues.toJson(ret));
                callback.onFailed(resultMap);
            }
        });
    }

    @Override
    public void removeParticipants(String conversationId, List<Long> participants, Map<String, String> map, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        if (participants == null) {
            onFailed(callback, "participants == null");
            return;
        }
        ServiceManager.get().getService(IIMService.class).removeMembers(conversationId, participants, map, new IMRequestListener<List<IMMember>>() {
            @Override
            public void onSuccess(List<IMMember> imMembers) {
                HashMap resultMap = getResultMap(0, "");
                List<Long> uids = new ArrayList<>();
                // A null member list from the service is treated as empty, so
                // "removedParticipants" becomes JSON of an empty list instead of being left out.
                for (IMMember member : imMembers == null ? Collections.<IMMember>emptyList() : imMembers) {
                    uids.add(member.uid);
                }
                resultMap.put("removedParticipants", MapValues.toJson(uids));
                GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                ret.status = 0;
                ret.extraInfo = "";
                resultMap.put("ret", MapValues.toJson(ret));
                callback.onSuccess(resultMap);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                HashMap resultMap = getResultMap(errorInfo.code, errorInfo.extraInfo);
                GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
                ret.status = errorInfo.code;
                ret.extraInfo = errorInfo.extraInfo;
                ret.checkCode = errorInfo.checkCode;
                ret.checkMessage = errorInfo.checkMsg;
                resultMap.put("ret", MapValues.toJson(ret));
                callback.onFailed(resultMap);
            }
        });
    }

    @Override
    public void leaveConversation(String conversationId, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        ServiceManager.get().getService(IIMService.class).leaveConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                HashMap resultMap = getResultMap(opResult.status, opResult.extraInfo);
                // Here "ret" holds the converted op result object itself, not its JSON string as
                // in setName.
                resultMap.put("ret", ModelConverter.convert(opResult));
                if (opResult.status == 0) {
                    callback.onSuccess(resultMap);
                } else {
                    callback.onFailed(resultMap);
                }
            }
        });
    }

    @Override
    public void dismissConversation(String conversationId, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // Same argument check and result shape as leaveConversation. Only status 0 counts as
        // success.
        ServiceManager.get().getService(IIMService.class).dissolveConversation(conversationId, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                HashMap resultMap = getResultMap(opResult.status, opResult.extraInfo);
                resultMap.put("ret", ModelConverter.convert(opResult));
                if (opResult.status == 0) {
                    callback.onSuccess(resultMap);
                } else {
                    callback.onFailed(resultMap);
                }
            }
        });
    }

    @Override
    public void setRoleForParticipant(String conversationId, long memberId, int role, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // role is forwarded unchanged with memberId. The service's status alone decides between
        // onSuccess and onFailed.
        ServiceManager.get().getService(IIMService.class).setMemberRole(conversationId, memberId, role, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                HashMap resultMap = getResultMap(opResult.status, opResult.extraInfo);
                resultMap.put("ret", ModelConverter.convert(opResult));
                if (opResult.status == 0) {
                    callback.onSuccess(resultMap);
                } else {
                    callback.onFailed(resultMap);
                }
            }
        });
    }

    @Override
    public void setAliasForParticipant(String conversationId, long memberId, String alias, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // Only the conversation id is checked. The alias, even if null or empty, goes to the
        // service unchanged.
        ServiceManager.get().getService(IIMService.class).setMemberName(conversationId, memberId, alias, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                HashMap resultMap = getResultMap(opResult.status, opResult.extraInfo);
                resultMap.put("ret", ModelConverter.convert(opResult));
                if (opResult.status == 0) {
                    callback.onSuccess(resultMap);
                } else {
                    callback.onFailed(resultMap);
                }
            }
        });
    }

    @Override
    public void setDraft(String conversationId, String draft) {
        // Does no argument checks and gives no callback, so any failure inside the service is not
        // reported to the bridge.
        ServiceManager.get().getService(IIMService.class).saveDraft(conversationId, draft);
    }

    @Override
    public void setMute(String conversationId, boolean isMute, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // The isMute flag is passed through unchanged. Both the mute and unmute directions share
        // one result mapping.
        ServiceManager.get().getService(IIMService.class).setConversationMute(conversationId, isMute, new ConversationOpListener() {
            @Override
            public void onResult(ConversationOpResult opResult, IMConversation conversation) {
                HashMap resultMap = getResultMap(opResult.status, opResult.extraInfo);
                resultMap.put("ret", ModelConverter.convert(opResult));
                if (opResult.status == 0) {
                    callback.onSuccess(resultMap);
                } else {
                    callback.onFailed(resultMap);
                }
            }
        });
    }

    @Override
    public void userWillEnterCurrentConversation(String conversationId, final IIMSimpleMessageObserver observer) {
        // The service gets a wrapper, not the caller's observer, so that message id lists can be
        // reordered before the caller sees them.
        ServiceManager.get().getService(IIMService.class).enterChatRoom(conversationId, new IIMSimpleMessageObserver() {
            // The two-argument form of onMessageListChange stops here. Only the four-argument form
            // and onMessageUpdate reach the caller's observer.
            @Override
            public void onMessageListChange(String conversationId, int changeType) {

            }

            @Override
            public void onMessageListChange(String conversationId, int changeType, @Nullable List<String> oldMsgIds, @Nullable List<String> newMsgIds) {
                // Hand the lists to the observer in the bridge's message order
                if(!ImManager.sReverseMessageOrder) {
                    // The reverse happens in place, so the lists the service handed over are
                    // themselves reordered. This is the same flip that messageAtIndex applies to
                    // single indexes. A null list is passed on as it is.
                    if (oldMsgIds != null) {
                        Collections.reverse(oldMsgIds);
                    }
                    if (newMsgIds != null) {
                        Collections.reverse(newMsgIds);
                    }
                }
                // conversationId and changeType pass through unchanged. Only the order of the two
                // id lists may differ from what the service sent.
                observer.onMessageListChange(conversationId, changeType, oldMsgIds, newMsgIds);
            }

            @Override
            public void onMessageUpdate(String conversationId, String msgId) {
                // A single message id has no order to flip, so updates are forwarded as they are,
                // whatever ImManager.sReverseMessageOrder is set to.
                observer.onMessageUpdate(conversationId, msgId);
            }
        });
    }

    @Override
    public void userWillExitCurrentConversation(String conversationId) {
        // Has no callback. The id is forwarded without the emptiness check that most other
        // conversation methods do.
        ServiceManager.get().getService(IIMService.class).exitChatRoom(conversationId);
    }

    @Override
    public void fetchConversationAllParticipants(String conversationId, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        // Each member is converted one by one, and "participants" is JSON of the converted list in
        // the service's order.
        ServiceManager.get().getService(IIMService.class).getConversationMembers(conversationId, new IMRequestListener<List<IMMember>>() {
            @Override
            public void onSuccess(List<IMMember> imMembers) {
                HashMap resultMap = getResultMap(0, "");
                List members = new ArrayList<>();
                for (IMMember member : imMembers) {
                    members.add(ModelConverter.convert(member));
                }
                resultMap.put("participants", MapValues.toJson(members));
                callback.onSuccess(resultMap);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public int markAllMessagesAsRead(String conversationId) {
        // The conversation is looked up first, so an id the service does not know never reaches
        // markRead.
        IIMService service = ServiceManager.get().getService(IIMService.class);
        if (service.getConversation(conversationId) != null) {
            service.markRead(conversationId);
            // 0 only means markRead was requested. It does not confirm that any message changed
            // state.
            return 0;
        }
        // 3 is returned whenever getConversation gives null, including for a null or empty id. No
        // other value is possible.
        return 3;
    }

    @Override
    public String sendMessage(String conversationId, GMIMSendMessage message, final GMRequestCallback callback) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        // bSkipRealSend is set by skipRealSendAndMarkAsSent. The message must be non-null, since
        // its field is read before anything else.
        if (message.bSkipRealSend) {
            // Returns whatever string the service's addMessage returns. The listener result always
            // goes to onSuccess, in a plain HashMap that has no code or message keys. "messageId"
            // is taken from msgId, and only when the service gives back a message.
            return service.addMessage(conversationId, ModelConverter.convert(message), new MsgOpListener() {
                @Override
                public void onResult(MsgOpResult res, IMMessage message) {
                    HashMap map = new HashMap();
                    if (message != null) {
                        map.put("messageId", message.msgId);
                    }
                    map.put("ret", MapValues.toJson(ModelConverter.convert(res)));
                    callback.onSuccess(map);
                }
            });
        } else {
            // The generic conversion runs first. When the message has image info, its fields feed
            // a separate image payload that replaces data before sending.
            MsgSendData data = ModelConverter.convert(message);
            if (message.oImageInfo != null) {
                MsgSendData.ImgSendData imgSendData = new MsgSendData.ImgSendData();
                // The image path comes from originImageURL. The one mimeType value fills both the
                // mimeType and type fields, and the thumb, preview and real sizes are copied in
                // pairs.
                imgSendData.path = message.oImageInfo.originImageURL;
                imgSendData.mimeType = message.oImageInfo.mimeType;
                imgSendData.type = message.oImageInfo.mimeType;
                imgSendData.thumbWidth = message.oImageInfo.thumbImageWidth;
                imgSendData.thumbHeight = message.oImageInfo.thumbImageHeight;
                imgSendData.previewWidth = message.oImageInfo.previewImageWidth;
                imgSendData.previewHeight = message.oImageInfo.previewImageHeight;
                imgSendData.realWidth = message.oImageInfo.imageWidth;
                imgSendData.realHeight = message.oImageInfo.imageHeight;
                // Only the two failure callbacks report anything. Upload failure gives
                // fileUploadErrorCode 2, and failure to get an upload URL gives 4. Progress and
                // the success callbacks do nothing.
                MsgSendData imgMsgData = MsgSendData.constructSendImgMsgData(imgSendData, new MediaMsgUploadListener() {
                    @Override
                    public void onUploadProgress(String msgId) {

                    }

                    @Override
                    public void onUploadSuccess(String messageId, boolean finished) {

                    }

                    @Override
                    public void onUploadFail(String messageId, boolean finished) {
                        reportFailure(messageId, 2, "upload fail");
                    }

                    @Override
                    public void onGetUrlSuccess(String messageId, boolean finished) {

                    }

                    @Override
                    public void onGetUrlFail(String messageId, boolean finished) {
                        reportFailure(messageId, 4, "get upload url fail");
                    }

                    // Builds a failure map with the messageId and a "ret" that holds only the
                    // upload error code and text. Like the send result map, it has no top-level
                    // code or message.
                    private void reportFailure(String messageId, int resultCode, String errorMsg) {
                        HashMap map = new HashMap();
                        map.put("messageId", messageId);

                        GMIMSendMessageRet ret = new GMIMSendMessageRet();
                        ret.fileUploadErrorCode = resultCode;
                        ret.fileUploadErrorMessage = errorMsg;
                        map.put("ret", MapValues.toJson(ret));
                        callback.onFailed(map);
                    }
                });
                // Copies these five fields from the generic conversion into the image payload so
                // the image message keeps its content, ext, local ext, type and mentions. Fields
                // not listed here are not carried over.
                imgMsgData.localExt = data.localExt;
                imgMsgData.content = data.content;
                imgMsgData.ext = data.ext;
                imgMsgData.msgType = data.msgType;
                imgMsgData.mentionedUsers = data.mentionedUsers;
                data = imgMsgData;
            }
            // Every result is passed to onSuccess, whatever its code, so callers must read "ret"
            // for the outcome. Here "messageId" comes from uuid, unlike the msgId used on the
            // skip-send path.
            return service.sendMessage(conversationId, data, new MsgOpListener() {
                @Override
                public void onResult(MsgOpResult res, IMMessage message) {
                    HashMap map = new HashMap();
                    if (message != null) {
                        map.put("messageId", message.uuid);
                    }
                    map.put("ret", MapValues.toJson(ModelConverter.convert(res)));
                    callback.onSuccess(map);
                }
            });
        }
    }

    @Override
    public void resendMessage(String conversationId, String messageId, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            onFailed(callback, "empty messageId " + messageId);
            return;
        }
        // Unlike sendMessage, the outcome is routed by resultCode: 0 goes to onSuccess, and any
        // other value to onFailed with the same map.
        ServiceManager.get().getService(IIMService.class).resendMessage(conversationId, messageId, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult res, IMMessage message) {
                HashMap map = getResultMap(res.resultCode, res.extraInfo);
                map.put("ret", MapValues.toJson(ModelConverter.convert(res)));
                if (res.resultCode == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    @Override
    public GMIMMessage getMessageWithID(String conversationId, String messageId) {
        // Looks the message up through getLoadMessage and converts the result. The ids are not
        // checked before the lookup.
        return ModelConverter.convert(ServiceManager.get().getService(IIMService.class).getLoadMessage(conversationId, messageId));
    }

    @Override
    public void deleteMessageID(String conversationId, String messageId, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            onFailed(callback, "empty messageId " + messageId);
            return;
        }
        // The result map holds only code and message. No "ret" is added on either outcome.
        ServiceManager.get().getService(IIMService.class).deleteMessage(conversationId, messageId, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult res, IMMessage message) {
                HashMap resultMap = getResultMap(res.resultCode, res.extraInfo);
                if (res.resultCode == 0) {
                    callback.onSuccess(resultMap);
                } else {
                    callback.onFailed(resultMap);
                }
            }
        });
    }

    @Override
    public int numberOfMessages(String conversationId) {
        // Returns the service's count as is, with no conversation existence check of the kind
        // markAllMessagesAsRead does.
        return ServiceManager.get().getService(IIMService.class).getMessageCount(conversationId);
    }

    @Override
    public GMIMMessage messageAtIndex(String conversationId, int index) {
        IIMService service = ServiceManager.get().getService(IIMService.class);
        // Map the index onto the reversed message order
        if (!ImManager.sReverseMessageOrder) {
            // Mirrors the position. With 10 messages, index 0 maps to 9 and index 9 maps to 0. An
            // out-of-range index stays out of range, so -1 maps to 10.
            index = service.getMessageCount(conversationId) - 1 - index;
        }
        return ModelConverter.convert(service.getMessageByPosition(conversationId, index));
    }

    @Override
    public int loadOlderMessages(String conversationId, GMRequestCallback callback) {
        IIMService iimservice = ServiceManager.get().getService(IIMService.class);
        // Same 0 or 3 result as markAllMessagesAsRead. The return value only says whether the
        // conversation was found, not whether the load succeeded.
        if (iimservice.getConversation(conversationId) != null) {
            iimservice.loadOldMessages(conversationId);
            return 0;
        }
        return 3;
    }

    @Override
    public int loadNewerMessages(String conversationId, GMRequestCallback callback) {
        IIMService iimservice = ServiceManager.get().getService(IIMService.class);
        // Same check as loadOlderMessages, but the service call loads newer messages. The return
        // value again reports only the conversation lookup.
        if (iimservice.getConversation(conversationId) != null) {
            iimservice.loadNewMessages(conversationId);
            return 0;
        }
        return 3;
    }

    @Override
    public GMIMSendMessage constructTextMessage(String content) {
        // Delegates to the static factory. No service call is made and nothing is sent.
        return GMIMSendMessage.constructTextMessage(content);
    }

    @Override
    public void constructImageMessage(String localOrAlbumId, final int width, final int height, final String mimeType, final String ext, final int thumbImageWidth, final int thumbImageHeight, final int previewImageWidth, final int previewImageHeight, final GMRequestCallback callback) {
        // The file work runs inside the AsyncTask given to TaskExecutor, and its String result is
        // handed to the TaskCallback below.
        TaskExecutor.execute(new AsyncTask() {
            // Content URIs are copied into the cache dir so the message gets a file path
            public String onRun() {
                String resultFilepath = localOrAlbumId;
                // A string that names an existing file is used directly. Anything else is parsed
                // as a URI and copied through the content resolver.
                if (!new File(localOrAlbumId).exists()) {
                    Context context = SdkCoreData.getInstance().getAppContext().getApplicationContext();
                    final Uri uri = Uri.parse(localOrAlbumId);
                    // The cache file is named after the provider's display name, so a later copy
                    // with the same name replaces the earlier file.
                    String fileName = getFileName(context, uri);
                    // The descriptor and both streams are closed once the copy ends, on success or
                    // error.
                    try (ParcelFileDescriptor parcelFileDescriptor =
                                 context.getContentResolver().openFileDescriptor(uri, "r")) {

                        // A null descriptor skips the copy and leaves resultFilepath as the
                        // original string.
                        if (parcelFileDescriptor != null) {
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            File file = new File(context.getCacheDir(), fileName);
                            try (FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                copy(fileInputStream, fileOutputStream);
                            }
                            // The path is switched to the cache copy only after copy returns
                            // without throwing, so a failed copy keeps the original string.
                            resultFilepath = file.getPath();
                        }
                    } catch (Exception e) {
                        // Any exception from the query, the open or the copy is printed and logged
                        // under TAG, not rethrown. The task then returns the original input
                        // string.
                        e.printStackTrace();
                        Timber.tag(TAG).e(e);
                    }
                }
                return resultFilepath;
            }

            @Override
            public Object run() {
                // run only forwards to onRun, whose String result becomes the value handed to the
                // TaskCallback.
                return onRun();
            }
        }, new TaskCallback<String>() {
            @Override
            public void onResult(String resultFilePath) {
                // resultFilePath may still be the original URI string if the copy did not happen.
                // What happens then is left to GMIMSendMessage.constructImageMessage.
                GMIMSendMessage message = GMIMSendMessage.constructImageMessage(resultFilePath, width, height, mimeType, ext, thumbImageWidth, thumbImageHeight, previewImageWidth, previewImageHeight);
                // A null message is the only failure case, reported as -9999 "message not found".
                // Both outcomes carry a "success" flag alongside code and message.
                if (message != null) {
                    HashMap map = getResultMap(0, "");
                    map.put("sendMessage", MapValues.toJson(message));
                    map.put("success", true);
                    callback.onSuccess(map);
                } else {
                    HashMap map = getResultMap(-9999, "message not found");
                    map.put("success", false);
                    callback.onFailed(map);
                }
            }
        });
    }

    @Override
    public GMIMSendMessage constructImageMessageSync(String localOrAlbumId, int width, int height, String mimeType, String ext, int thumbImageWidth, int thumbImageHeight, int previewImageWidth, int previewImageHeight) {
        // Does no copying. A content URI string goes to the factory exactly as given, unlike in
        // the async variant.
        return GMIMSendMessage.constructImageMessage(localOrAlbumId, width, height, mimeType, ext, thumbImageWidth, thumbImageHeight, previewImageWidth, previewImageHeight);
    }

    @Override
    public GMIMSendMessage constructVoiceMessage(String voiceId) {
        return GMIMSendMessage.constructVoiceMessage(voiceId);
    }

    @Override
    public String getTextContent(GMIMMessage message) {
        // Reads the content straight from the message, which must be non-null. No service call is
        // involved.
        return message.getTextContent();
    }

    @Override
    public GMIMImage getImage(GMIMMessage message) {
        return message.getImage();
    }

    @Override
    public String getVoiceId(GMIMMessage message) {
        return message.getVoiceId();
    }

    @Override
    public GMIMSendMessage skipRealSendAndMarkAsSent(GMIMSendMessage message) {
        // Changes the given message in place and returns the same object. The flag makes
        // sendMessage take the addMessage path instead of a real send.
        message.bSkipRealSend = true;
        return message;
    }

    @Override
    public void recallMessage(String conversationId, String messageId, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationId)) {
            onFailed(callback, "empty conversationId " + conversationId);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            onFailed(callback, "empty messageId " + messageId);
            return;
        }
        // The recalled message the service returns is dropped. The callback gets only code 0 or
        // the service's error code and extraInfo.
        ServiceManager.get().getService(IIMService.class).recallMessage(conversationId, messageId, new IMRequestListener<IMMessage>() {
            @Override
            public void onSuccess(IMMessage o) {
                callback.onSuccess(getResultMap(0, ""));
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    /**
     * Returns null when an argument is rejected, after onFailed has already been called. Otherwise
     * it returns the service's id. conversationShortId must be a decimal long, because
     * Long.parseLong throws NumberFormatException for anything else, and that exception reaches the
     * caller.
     */
    @Override
    public String broadCastSendMessage(GMIMSendMessage sendMessage, int broadcastType, String conversationShortId, final GMRequestCallback callback) {
        if (sendMessage == null) {
            onFailed(callback, "message == null");
            return null;
        }
        if (TextUtils.isEmpty(conversationShortId)) {
            onFailed(callback, "empty conversationId " + conversationShortId);
            return null;
        }
        IIMService service = ServiceManager.get().getService(IIMService.class);
        MsgSendData data = ModelConverter.convert(sendMessage);
        // Builds the same image payload as sendMessage, with the same field copies and upload
        // failure codes 2 and 4. The upload failures call the same callback as the broadcast
        // result.
        if (sendMessage.oImageInfo != null) {
            MsgSendData.ImgSendData imgSendData = new MsgSendData.ImgSendData();
            imgSendData.path = sendMessage.oImageInfo.originImageURL;
            imgSendData.mimeType = sendMessage.oImageInfo.mimeType;
            imgSendData.type = sendMessage.oImageInfo.mimeType;
            imgSendData.thumbWidth = sendMessage.oImageInfo.thumbImageWidth;
            imgSendData.thumbHeight = sendMessage.oImageInfo.thumbImageHeight;
            imgSendData.previewWidth = sendMessage.oImageInfo.previewImageWidth;
            imgSendData.previewHeight = sendMessage.oImageInfo.previewImageHeight;
            imgSendData.realWidth = sendMessage.oImageInfo.imageWidth;
            imgSendData.realHeight = sendMessage.oImageInfo.imageHeight;
            MsgSendData imgMsgData = MsgSendData.constructSendImgMsgData(imgSendData, new MediaMsgUploadListener() {
                @Override
                public void onUploadProgress(String msgId) {

                }

                @Override
                public void onUploadSuccess(String messageId, boolean finished) {

                }

                @Override
                public void onUploadFail(String messageId, boolean finished) {
                    reportFailure(messageId, 2, "upload fail");
                }

                @Override
                public void onGetUrlSuccess(String messageId, boolean finished) {

                }

                @Override
                public void onGetUrlFail(String messageId, boolean finished) {
                    reportFailure(messageId, 4, "get upload url fail");
                }

                private void reportFailure(String messageId, int resultCode, String errorMsg) {
                    HashMap map = new HashMap();
                    map.put("messageId", messageId);

                    GMIMSendMessageRet ret = new GMIMSendMessageRet();
                    ret.fileUploadErrorCode = resultCode;
                    ret.fileUploadErrorMessage = errorMsg;
                    map.put("ret", MapValues.toJson(ret));
                    callback.onFailed(map);
                }
            });
            // Keeps the generic conversion's content, ext, local ext, type and mentions on the
            // image payload, as in sendMessage.
            imgMsgData.localExt = data.localExt;
            imgMsgData.content = data.content;
            imgMsgData.ext = data.ext;
            imgMsgData.msgType = data.msgType;
            imgMsgData.mentionedUsers = data.mentionedUsers;
            data = imgMsgData;
        }
        // The id is parsed only after validation and image setup. "12345" becomes 12345L, but
        // "abc" or " 12" throws NumberFormatException out of this method.
        return service.broadcastSendMessage(broadcastType, Long.parseLong(conversationShortId), data, new MsgOpListener() {
            @Override
            public void onResult(MsgOpResult res, IMMessage message) {
                // Unlike sendMessage, the outcome is routed by resultCode. Both outcomes carry
                // "ret" as JSON of the converted result.
                HashMap map = getResultMap(res.resultCode, res.extraInfo);
                map.put("ret", MapValues.toJson(ModelConverter.convert(res)));
                if (res.resultCode == 0) {
                    callback.onSuccess(map);
                } else {
                    callback.onFailed(map);
                }
            }
        });
    }

    /**
     * conversationShortId is parsed with Long.parseLong just as in broadCastSendMessage.
     * "nextCursor" is always set. "messagesArray" is left out entirely when the page has no message
     * list.
     */
    @Override
    public void loadNewBroadCastMessage(String conversationShortId, int broadcastType, long cursor, long limit, final GMRequestCallback callback) {
        if (TextUtils.isEmpty(conversationShortId)) {
            onFailed(callback, "empty conversationId " + conversationShortId);
            return;
        }
        ServiceManager.get().getService(IIMService.class).broadcastRecvNewMessage(broadcastType, Long.parseLong(conversationShortId), cursor, limit, new IMRequestListener<IMMsgPageData>() {
            @Override
            public void onSuccess(IMMsgPageData data) {
                HashMap map = getResultMap(0, "");
                // nextCursor is stored as a raw value, while the message list is stored as a JSON
                // string.
                map.put("nextCursor", data.nextCursor);
                if (data.messageList != null) {
                    List<GMIMMessage> list = new ArrayList<>();
                    // Messages are converted in page order. An empty page list still produces
                    // "messagesArray", as JSON of an empty list.
                    for (IMMessage m : data.messageList) {
                        list.add(ModelConverter.convert(m));
                    }
                    map.put("messagesArray", MapValues.toJson(list));
                }
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public void broadCastUserCounter(List<GMIMBroadCastRet> broadCastRets, int type, final GMRequestCallback callback) {
        // Only a null list is rejected, reported with the text "conversationsArray == null". An
        // empty list goes on to the service.
        if (broadCastRets == null) {
            onFailed(callback, "conversationsArray == null");
            return;
        }
        // The bridge return values are converted as a whole list before the call. type is
        // forwarded unchanged.
        ServiceManager.get().getService(IIMService.class).getUserCount(type, ModelConverter.convert(broadCastRets), new IMRequestListener<List<IMConversationUserCount>>() {
            @Override
            public void onSuccess(List<IMConversationUserCount> imConversationUserCounts) {
                HashMap map = getResultMap(0, "");
                List list = new ArrayList<>();
                // Each user count is converted in service order, and "infosArray" is JSON of the
                // converted list.
                for (IMConversationUserCount c : imConversationUserCounts) {
                    list.add(ModelConverter.convert(c));
                }
                map.put("infosArray", MapValues.toJson(list));
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public void fetchUserInfoInInbox(int inbox, long uid, final GMRequestCallback callback) {
        // No argument checks are made, so inbox and uid reach the service as given.
        ServiceManager.get().getService(IIMService.class).fetchUserInfoInInbox(inbox, uid, new IMRequestListener<IMDetailUserInfo>() {
            @Override
            public void onSuccess(IMDetailUserInfo o) {
                HashMap map = getResultMap(0, "");
                // The profile holds only the basic and detail ext info, the nickname and the
                // portrait. It is sent as JSON under "profile".
                GMIMUserProfile profile = new GMIMUserProfile();
                profile.basicExtInfo = o.getBasic_ext_info();
                profile.detailExtInfo = o.getDetail_ext_info();
                profile.userNickName =  o.getNick_name();
                profile.userPortrait = o.getPortrait();
                map.put("profile", MapValues.toJson(profile));
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public void modifyUsersBlockList(int inbox, List<Long> arrUserID, boolean doInBlockList, final GMRequestCallback callback) {
        // A null list is rejected, but an empty list is passed on. doInBlockList chooses between
        // adding users to and removing them from the block list.
        if (arrUserID == null) {
            onFailed(callback, "arrUserID == null");
            return;
        }
        ServiceManager.get().getService(IIMService.class).modifyUsersBlockList(inbox, arrUserID, doInBlockList, new IMRequestListener<List<Long>>() {
            @Override
            public void onSuccess(List<Long> list) {
                HashMap map = getResultMap(0, "");
                // "modifiedUsers" is JSON of the id list the service reports, which may differ
                // from the ids that were requested.
                map.put("modifiedUsers", MapValues.toJson(list));
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public void fetchUserBlockStatusInInbox(int inbox, long uid, final GMRequestCallback callback) {
        ServiceManager.get().getService(IIMService.class).fetchUserBlockStatusInInbox(inbox, uid, new IMRequestListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                HashMap map = getResultMap(0, "");
                // The Boolean is stored as a raw value, not JSON, so a null from the service would
                // be stored as null.
                map.put("isInBlockList", aBoolean);
                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @Override
    public void fetchBlockListUsersInInbox(int inbox, long cursor, int limit, final GMRequestCallback callback) {
        ServiceManager.get().getService(IIMService.class).fetchBlockListUsersInInbox(inbox, cursor, limit, new IMRequestListener<IMBlockListInfo>() {
            @Override
            public void onSuccess(IMBlockListInfo imBlockListInfo) {
                HashMap map = getResultMap(0, "");
                // nextCursor and hasMore are raw values. "blockListUsers" is added, as JSON, only
                // when the service returns a user list.
                map.put("nextCursor", imBlockListInfo.nextCursor);
                map.put("hasMore", imBlockListInfo.hasMore);

                if (imBlockListInfo.userList != null) {
                    List<GMIMBlockListUser> list = new ArrayList<>();
                    for (IMBlockUserInfo info: imBlockListInfo.userList) {
                        GMIMBlockListUser user = new GMIMBlockListUser();
                        // Only the creation time and user id of each blocked user are carried
                        // over, with createTime renamed to createAt.
                        user.createAt = info.createTime;
                        user.userID = info.userId;
                        list.add(user);
                    }
                    map.put("blockListUsers", MapValues.toJson(list));
                }

                callback.onSuccess(map);
            }

            @Override
            public void onFailure(IMErrorInfo errorInfo) {
                callback.onFailed(getResultMap(errorInfo.code, errorInfo.extraInfo));
            }
        });
    }

    @NotNull
    private HashMap getResultMap(int code, String message) {
        // Every result map that carries a top-level code and message is built here. The send
        // result and upload failure maps do not use it.
        return MapValues.buildResult(code, message);
    }

    /**
     * Rejections of bridge arguments all use code -9999, which keeps them apart from codes that
     * come from the service.
     */
    private void onFailed(GMRequestCallback requestCallback, String message) {
        onFailed(requestCallback, -9999, message);
    }

    private void onFailed(GMRequestCallback requestCallback, int code, String message) {
        // Logs the rejection as a warning under the tag "im-g" before calling the callback, which
        // must be non-null.
        Timber.tag("im-g").w(message);
        requestCallback.onFailed(getResultMap(code, message));
    }

    /**
     * Picks a cache file name for a content URI. The default is "tmp_" followed by the current
     * time in milliseconds, used when the provider returns no cursor, no row or no display name
     * column, or the name is empty, "." or "..". Any other non-null display name replaces the
     * default.
     */
    private String getFileName(Context context, Uri uri) {
        // The default name is computed before the query, so every fallback below returns the same
        // "tmp_" name.
        String fileName = "tmp_" + System.currentTimeMillis();
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // moveToFirst is called only when the column exists. A cursor with no rows leaves
            // displayName null, and the default name is kept.
            String displayName = nameIndex >= 0 && c.moveToFirst() ? c.getString(nameIndex) : null;
            // The cursor is closed as soon as the name has been read, before the name is checked.
            c.close();
            if (displayName != null) {
                // Keeps only the last path component, so the copy lands directly in the cache
                // directory. For example, "../x.png" becomes "x.png".
                displayName = new File(displayName).getName();
                if (displayName.isEmpty() || ".".equals(displayName) || "..".equals(displayName)) {
                    return fileName;
                }
                fileName = displayName;
            }
        }
        return fileName;
    }

    /**
     * Buffer length used by the two-argument copy.
     */
    private static final int COPY_BUF_SIZE = 8024;

    public static long copy(InputStream is, OutputStream os) throws IOException {
        // Uses the default buffer length. It returns the byte count and throws any IOException
        // from either stream.
        return copy(is, os, COPY_BUF_SIZE);
    }

    public static long copy(InputStream is, OutputStream os, int buffLength) throws IOException {
        long totalRead=0;
        // The buffer is allocated once per call. A negative buffLength throws
        // NegativeArraySizeException before anything is read.
        byte[] bytes = new byte[buffLength];
        int n;
        // Reads until end of stream and writes exactly the bytes each read returns. For example,
        // reads of 8024, 8024 and 3952 bytes write and count 20000. An empty stream returns 0.
        while (-1 !=  (n = is.read(bytes))) {
            os.write(bytes,0,n);
            totalRead += n;
        }
        // Neither stream is closed here. The caller owns both, as the try-with-resources in
        // constructImageMessage does.
        return totalRead;
    }
}
