/*
 * Converts between the internal IM models, such as Conversation, Message and AttachmentData, and
 * the public IM* API models, and turns internal error codes into public codes and text. Nested
 * values go through the matching single-item converters, so convertConversation relies on
 * convertMessage, convertMessageList, the core and setting info converters and convertMember.
 * toInternalMessage reverses convertMessage. When ImManager.sSharkEnabled is set, it also adds ext
 * keys built from ImManager's static server and role ids. Several helpers read single string
 * values from a message's localExt map under fixed keys.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMBasicUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationCoreInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversationSettingInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 类型转化类 */
public class IMModelConverter {
    private static final String TAG = IMModelConverter.class.getSimpleName();
    /**
     * Key for the recaller's user id in a message's ext map. getRecallerUid reads it through this
     * constant, while addRecallExt writes the same key as a literal, so both must change together.
     */
    private static final String EXT_RECALLED_UID = "s:recall_uid";

    /**
     * Returns null for null input. Otherwise it copies each scalar field and converts the nested
     * message, member and info objects, any of which may come back null.
     */
    public static IMConversation convertConversation(Conversation conversation) {
        if (null == conversation) {
            return null;
        }
        IMConversation imConversation = new IMConversation();

        imConversation.conversationId = conversation.getConversationId();
        imConversation.conversationShortId = conversation.getConversationShortId();
        imConversation.conversationType = conversation.getConversationType();
        imConversation.isMember = conversation.isMember();
        imConversation.memberCount = conversation.getMemberCount();
        imConversation.unreadCount = conversation.getUnreadCount();
        imConversation.updatedTime = conversation.getUpdatedTime();
        imConversation.minIndex = conversation.getMinIndex();
        imConversation.readIndex = conversation.getReadIndex();
        imConversation.lastMessageIndex = conversation.getLastMessageIndex();
        imConversation.lastMessageOrderIndex = conversation.getLastMessageOrderIndex();
        imConversation.ticket = conversation.getTicket();
        imConversation.inboxType = conversation.getInboxType();
        imConversation.hasMore = conversation.hasMore();
        imConversation.dissolved = conversation.isDissolved();
        imConversation.draftTime = conversation.getDraftTime();
        imConversation.draftContent = conversation.getDraftContent();
        imConversation.memberIds = conversation.getMemberIds();
        imConversation.lastMessage = convertMessage(conversation.getLastMessage());
        imConversation.unreadSelfMentionedMessages = convertMessageList(conversation.getUnreadSelfMentionedMessages());
        imConversation.coreInfo = convertConversationCoreInfo(conversation.getCoreInfo());
        imConversation.settingInfo = convertConversationSettingInfo(conversation.getSettingInfo());
        imConversation.member = convertMember(conversation.getMember());
        return imConversation;
    }

    public static IMConversationSettingInfo convertConversationSettingInfo(ConversationSettingData source) {
        if (source == null) {
            return null;
        }
        IMConversationSettingInfo settingInfo = new IMConversationSettingInfo();
        settingInfo.conversationId = source.getConversationId();
        settingInfo.version = source.getVersion();
        settingInfo.stickTop = source.isStickTop();
        settingInfo.mute = source.isMute();
        settingInfo.favor = source.isFavor();
        settingInfo.ext = source.getExt();
        return settingInfo;
    }

    public static IMConversationCoreInfo convertConversationCoreInfo(ConversationCoreData source) {
        if (source == null) {
            return null;
        }
        IMConversationCoreInfo coreInfo = new IMConversationCoreInfo();
        coreInfo.conversationId = source.getConversationId();
        coreInfo.version = source.getVersion();
        coreInfo.name = source.getName();
        coreInfo.desc = source.getDesc();
        coreInfo.icon = source.getIcon();
        coreInfo.notice = source.getNotice();
        coreInfo.owner = source.getOwner();
        coreInfo.secOwner = source.getSecOwner();
        coreInfo.ext = source.getExt();
        return coreInfo;
    }

    public static IMMessage convertMessage(Message message) {
        if (null == message) {
            return null;
        }
        IMMessage imMessage = new IMMessage();
        imMessage.uuid = message.getUuid();
        imMessage.msgId = message.getMsgId();
        imMessage.msgType = message.getMsgType();
        imMessage.conversationId = message.getConversationId();
        imMessage.conversationShortId = message.getConversationShortId();
        imMessage.conversationType = message.getConversationType();
        imMessage.sender = message.getSender();
        imMessage.secSender = message.getSecSender();
        imMessage.createdAt = message.getCreatedAt();
        imMessage.content = message.getContent();
        imMessage.index = message.getIndex();
        imMessage.orderIndex = message.getOrderIndex();
        imMessage.version = message.getVersion();
        imMessage.deleted = message.isDeleted();
        // svrEnabled is true only for server status 0. toInternalMessage writes false back as 1,
        // so a status of 2 becomes 1 after a round trip.
        imMessage.svrEnabled = message.getSvrStatus() == 0;
        imMessage.msgStatus = message.getMsgStatus();
        // read is true only for read status 1. Any other value, such as 2, turns into false and
        // comes back as 0.
        imMessage.read = message.getReadStatus() == 1;
        imMessage.rowid = message.getRowId();
        imMessage.ext = message.getExt();
        imMessage.localExt = message.getLocalExt();
        imMessage.attachments = convertAttachmentList(message.getAttachments());

        imMessage.recalled = message.isRecalled();
        imMessage.recallerRole = getRecallerRole(message);
        imMessage.recallerUserID = getRecallerUid(message);
        // A recalled message keeps its text in recalledContent and shows empty content.
        // toInternalMessage puts recalledContent back, so the text survives the round trip.
        if (imMessage.recalled) {
            imMessage.recalledContent = imMessage.content;
            imMessage.content = "";
        }

        // Without sender info, mIMBasicUserInfo keeps its default value, and convertBasicUserInfo
        // is never handed null from here.
        if (null != message.getSenderInfo()) {
            imMessage.mIMBasicUserInfo = convertBasicUserInfo(message.getSenderInfo());
        }

        return imMessage;
    }

    /**
     * Parses the ext value stored under EXT_RECALLED_UID. A missing or empty value gives 0. A
     * non-numeric value such as "abc" makes parseLong throw, and the exception is logged before
     * returning 0.
     */
    private static long getRecallerUid(Message message) {
        try {
            String uidStr = message.getExtValue(EXT_RECALLED_UID);
            if (TextUtils.isEmpty(uidStr)) {
                return 0;
            }

            return Long.parseLong(uidStr);
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
            return 0;
        }
    }

    /**
     * Uses the same parsing as getRecallerUid for the "s:recall_role" key that addRecallExt
     * writes, so 0 stands for no role or unreadable text.
     */
    private static long getRecallerRole(Message message) {
        try {
            String roleStr = message.getExtValue("s:recall_role");
            if (TextUtils.isEmpty(roleStr)) {
                return 0;
            }

            return Long.parseLong(roleStr);
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
            return 0;
        }
    }

    /**
     * Rebuilds an internal Message from an IMMessage, mirroring convertMessage field by field, so
     * a field added to one needs adding to the other.
     */
    public static Message toInternalMessage(IMMessage msg) {
        if (null == msg) {
            return null;
        }
        Message message = new Message();
        message.setUuid(msg.uuid);
        message.setMsgId(msg.msgId);
        message.setMsgType(msg.msgType);
        message.setConversationId(msg.conversationId);
        message.setConversationShortId(msg.conversationShortId);
        message.setConversationType(msg.conversationType);
        message.setSender(msg.sender);
        message.setSecSender(msg.secSender);
        message.setCreatedAt(msg.createdAt);
        // Undoes the recall swap from convertMessage: a recalled message sends its saved text, not
        // the emptied content.
        message.setContent(msg.recalled ? msg.recalledContent : msg.content);
        message.setIndex(msg.index);
        message.setOrderIndex(msg.orderIndex);
        message.setVersion(msg.version);
        message.setDeleted(msg.deleted ? 1 : 0);
        message.setSvrStatus(msg.svrEnabled ? 0 : 1);
        message.setMsgStatus(msg.msgStatus);
        message.setReadStatus(msg.read ? 1 : 0);
        message.setRowId(msg.rowid);
        // When msg.ext is non-null, constructSharkExt adds keys to that same map, so the caller's
        // IMMessage.ext also gains the shark keys.
        Map<String, String> ext = constructSharkExt(msg);
        // Recall keys go into the same map after the shark keys.
        addRecallExt(msg, ext);
        message.setExt(ext);
        message.setLocalExt(msg.localExt);
        message.setAttachments(toInternalAttachmentList(msg.attachments));
        if (null != msg.mIMBasicUserInfo) {
            message.setSenderInfo(new BasicUserData(
                    msg.mIMBasicUserInfo.getPortrait(),
                    msg.mIMBasicUserInfo.getNick_name(),
                    msg.mIMBasicUserInfo.getBasic_ext_info()));
        }
        return message;
    }

    /**
     * Returns msg.ext itself, or a new HashMap when it is null, so the result is never null. Each
     * put replaces any earlier value under the same key.
     */
    private static Map<String, String> constructSharkExt(IMMessage msg) {
        Map<String, String> ext = msg.ext == null ? new HashMap<String, String>() : msg.ext;
        // With sharkEnabled false in setConfig, the map comes back without added keys.
        if (!ImManager.sSharkEnabled) {
            return ext;
        }
        // Scene codes by conversation kind: single chat "203", group chat "202", broadcast or
        // live chat "201". Any other kind writes no a:im_shark_msg_type key.
        String scene = null;
        if (msg.conversationType == ImConstants.ConversationKind.ONE_TO_ONE_CHAT) {
            scene = "203";
        } else if (msg.conversationType == ImConstants.ConversationKind.GROUP_CHAT) {
            scene = "202";
        } else if (msg.conversationType == ImConstants.ConversationKind.BROADCAST_CHAT || msg.conversationType == ImConstants.ConversationKind.LIVE_CHAT) {
            scene = "201";
        }
        // Server id and sender role id are read from ImManager's static fields at call time, so
        // they hold whatever was last stored there.
        ext.put("a:im_shark_server_id", ImManager.sServerId);
        ext.put("a:im_shark_sender_open_id", GameSdkConfig.getUniqueId());
        ext.put("a:im_shark_sender_role_id", ImManager.sRoleId);
        ext.put("a:im_shark_recv_role_id", msg.receiverRoleId);
        // The receiver open id key is written only when present, but put is called for the
        // receiver role id whatever its value.
        if (msg.receiverSDKOpenId != null) {
            ext.put("a:im_shark_recv_open_id", msg.receiverSDKOpenId);
        }
        if (scene != null) {
            ext.put("a:im_shark_msg_type", scene);
        }
        return ext;
    }

    /**
     * Writes nothing for messages that are not recalled. A recalled message gets all three recall
     * keys.
     */
    private static void addRecallExt(IMMessage msg, Map<String, String> ext) {
        if (ext == null) {
            return;
        }

        if (msg.recalled) {
            ext.put("s:is_recalled", "true");
            // An unknown recaller stored as 0 is written as "0", which getRecallerUid parses back
            // to 0, so the value stays the same across round trips.
            ext.put("s:recall_uid", String.valueOf(msg.recallerUserID));
            ext.put("s:recall_role", String.valueOf(msg.recallerRole));
        }
    }

    /**
     * Null input gives null. A null element converts to a null entry, which CopyOnWriteArrayList
     * accepts, and order is kept.
     */
    public static List<IMMessage> convertMessageList(List<Message> oldMsgList) {
        if (null == oldMsgList) {
            return null;
        }
        List<IMMessage> newMsgList = new CopyOnWriteArrayList<>();
        for (Message oldMsg : oldMsgList) {
            newMsgList.add(convertMessage(oldMsg));
        }
        return newMsgList;
    }

    public static IMMember convertMember(ConversationMember member) {
        if (null == member) {
            return null;
        }
        IMMember imMember = new IMMember(member.getUid());
        imMember.sortOrder = member.getSortOrder();
        imMember.role = member.getRole();
        imMember.alias = member.getAlias();
        imMember.conversationId = member.getConversationId();
        imMember.secUid = member.getSecUid();
        imMember.conversationType = member.getConversationType();
        return imMember;
    }

    /**
     * Keys are kept as given. ConcurrentHashMap rejects null keys and values, so every entry needs
     * a non-null key and a non-null Conversation.
     */
    public static Map<String, IMConversation> convertConversationMap(Map<String, Conversation> conversationMap) {
        if (null == conversationMap) {
            return null;
        }
        Map<String, IMConversation> imConversationMap = new ConcurrentHashMap<>();
        for (Map.Entry<String, Conversation> entry : conversationMap.entrySet()) {
            imConversationMap.put(entry.getKey(), convertConversation(entry.getValue()));
        }
        return imConversationMap;
    }


    /**
     * Converts members in order, and null elements become null entries.
     */
    public static List<IMMember> convertMemberList(List<ConversationMember> memberList) {
        if (null == memberList) {
            return null;
        }
        List<IMMember> newMemberList = new CopyOnWriteArrayList<>();
        for (ConversationMember member : memberList) {
            newMemberList.add(convertMember(member));
        }
        return newMemberList;
    }

    public static List<IMConversation> convertConversationList(List<Conversation> conversationList) {
        if (null == conversationList) {
            return null;
        }
        List<IMConversation> newConversationList = new CopyOnWriteArrayList<>();
        for (Conversation conversation : conversationList) {
            newConversationList.add(convertConversation(conversation));
        }
        return newConversationList;
    }

    /**
     * code holds the public code from convertCode, while extraInfo keeps the original internal
     * code in its text.
     */
    public static IMErrorInfo convertErrorInfo(ImError error) {
        if (null == error) {
            return null;
        }
        IMErrorInfo errorInfo = new IMErrorInfo();
        errorInfo.code = convertCode(error.getCode());
        errorInfo.status = error.getStatus();
        errorInfo.extraInfo = convertExtInfo(error);
        errorInfo.checkCode = error.getCheckCode();
        errorInfo.checkMsg = error.getCheckMsg();
        return errorInfo;
    }

    /**
     * Builds "origin code = <code>, " followed by a reason. Codes above -1000, such as -500,
     * append error.getMessage(). Codes of -1000 and lower use the fixed texts below, so -1014
     * gives "origin code = -1014, im network not available". A code with no case, such as -1012,
     * keeps only the prefix ending in ", ". error must be non-null.
     */
    public static String convertExtInfo(ImError error) {
        String extInfo = "origin code = " + error.getCode() + ", ";
        final int parentErrorCode = error.getCode();
        if (parentErrorCode > -1000) {
            return extInfo + error.getMessage();
        }

        switch (parentErrorCode) {
            case -1019:
                extInfo += "im invalid http host";
                break;
            case -1018:
                extInfo += "im already getting conversation info";
                break;
            case -1017:
                extInfo += "im local conversation not exist";
                break;
            case -1016:
                extInfo += "im create conversation already exist";
                break;
            case -1015:
                extInfo += "im illegal parameters";
                break;
            case -1014:
                extInfo += "im network not available";
                break;
            case -1013:
                extInfo += "im token is null";
                break;
            case -1011:
                extInfo += "im get uid fail";
                break;
            case -1010:
                extInfo += "im get message fail";
                break;
            case -1009:
                extInfo += "im send message fail";
                break;
            case -1006:
                extInfo += "im ws not connect";
                break;
            case -1003:
                extInfo += "im send request retry fail.";
                break;
            case -1002:
                extInfo += "im send request time out.";
                break;
            case -1001:
                extInfo += "im not online";
                break;
            case -1000:
                extInfo += "im http fail";
                break;
            case -2001:
                extInfo += "im encode request message fail";
                break;
            case -2002:
                extInfo += "im encode request data invalid";
                break;
            case -2003:
                extInfo += "im decore ws message fail";
                break;
            case -2004:
                extInfo += "im encode request message too large";
                break;
            case -3001:
                extInfo += "im db insert fail";
                break;
            default:
                break;
        }
        return extInfo;
    }

    /**
     * Maps an internal IM error code to a public error code.
     */
    private static int convertCode(int code) {
        // Codes with no case, including 0 and positive values, map to -9999. For example, -1013
        // becomes -1003 and -1017 becomes -1001.
        int newCode = -9999;
        switch (code) {
            case -2002:
            case -1019:
            case -1015:
            case -1013:
                newCode = -1003;
                break;
            case -1017:
                newCode = -1001;
                break;
            default:
                break;
        }

        return newCode;
    }

    /**
     * Uses code and msg exactly as given, without convertCode or convertExtInfo, so status and the
     * check fields keep their defaults.
     */
    public static IMErrorInfo createErrorInfo(int code, String msg) {
        IMErrorInfo errorInfo = new IMErrorInfo();
        errorInfo.code = code;
        errorInfo.extraInfo = msg;
        return errorInfo;
    }

    /**
     * Field-by-field copy. toInternalAttachment copies the same fields back, so both must list the
     * same fields.
     */
    public static IMAttachment convertAttachment(AttachmentData attachmentData) {
        if (null == attachmentData) {
            return null;
        }
        IMAttachment attachment = new IMAttachment();
        attachment.msgUuid = attachmentData.getMsgUuid();
        attachment.localPath = attachmentData.getLocalPath();
        attachment.remoteUrl = attachmentData.getRemoteUrl();
        attachment.length = attachmentData.getLength();
        attachment.type = attachmentData.getType();
        attachment.index = attachmentData.getIndex();
        attachment.uploadProgress = attachmentData.getUploadProgress();
        attachment.ext = attachmentData.getExt();
        attachment.status = attachmentData.getStatus();
        attachment.hash = attachmentData.getHash();
        attachment.displayType = attachmentData.getDisplayType();
        attachment.mimeType = attachmentData.getMimeType();
        return attachment;
    }

    /**
     * Unlike the other converters, this one has no null check, so blockList must be non-null. A
     * null userList still gives an empty list.
     */
    public static IMBlockListInfo convertBlockList(BlockListData blockList) {
        IMBlockListInfo blockListInfo = new IMBlockListInfo();
        blockListInfo.hasMore = blockList.hasMore;
        blockListInfo.nextCursor = blockList.nextCursor;
        blockListInfo.userList = convertBlockUserList(blockList.userList);
        return blockListInfo;
    }

    /**
     * Returns a list in every case, empty for null input. Each element must be non-null because
     * its fields are read directly.
     */
    private static List<IMBlockUserInfo> convertBlockUserList(List<BlockUserData> blockUserDataList) {
        List<IMBlockUserInfo> imBlockUserInfoList = new ArrayList<>();
        if (blockUserDataList != null) {
            for (BlockUserData blockUserData : blockUserDataList) {
                IMBlockUserInfo imBlockUserInfo = new IMBlockUserInfo();
                imBlockUserInfo.createTime = blockUserData.createTime;
                imBlockUserInfo.userId = blockUserData.userId;
                imBlockUserInfoList.add(imBlockUserInfo);
            }
        }
        return imBlockUserInfoList;
    }

    /**
     * Null input gives null, and each element goes through convertAttachment, so null elements
     * stay null.
     */
    public static List<IMAttachment> convertAttachmentList(List<AttachmentData> attachmentData) {
        if (null == attachmentData) {
            return null;
        }
        List<IMAttachment> imAttachmentList = new CopyOnWriteArrayList<>();
        for (AttachmentData data : attachmentData) {
            imAttachmentList.add(convertAttachment(data));
        }

        return imAttachmentList;
    }

    /**
     * basicUserData must be non-null. convertMessage checks this before calling.
     */
    public static IMBasicUserInfo convertBasicUserInfo(BasicUserData basicUserData) {
        return new IMBasicUserInfo(basicUserData.getSenderNickName(), basicUserData.getSenderPortrait(), basicUserData.getSenderExtInfo());
    }

    public static AttachmentData toInternalAttachment(IMAttachment attachment) {
        if (null == attachment) {
            return null;
        }
        AttachmentData data = new AttachmentData();
        data.setMsgUuid(attachment.msgUuid);
        data.setLocalPath(attachment.localPath);
        data.setRemoteUrl(attachment.remoteUrl);
        data.setLength(attachment.length);
        data.setType(attachment.type);
        data.setIndex(attachment.index);
        data.setUploadProgress(attachment.uploadProgress);
        data.setExt(attachment.ext);
        data.setStatus(attachment.status);
        data.setHash(attachment.hash);
        data.setDisplayType(attachment.displayType);
        data.setMimeType(attachment.mimeType);
        return data;
    }

    /**
     * Reverses convertAttachmentList, with the same null handling for the list and its elements.
     */
    public static List<AttachmentData> toInternalAttachmentList(List<IMAttachment> attachmentList) {
        if (null == attachmentList) {
            return null;
        }
        List<AttachmentData> attachmentDataList = new CopyOnWriteArrayList<>();
        for (IMAttachment imAttachment : attachmentList) {
            attachmentDataList.add(toInternalAttachment(imAttachment));
        }

        return attachmentDataList;
    }

    /**
     * Changes and returns the same msg. A null or empty list leaves it untouched. Otherwise the
     * ids are joined with "," under "s:mentioned_users", replacing any earlier value.
     */
    public static Message addMentionedUsers(Message msg, List<Long> mentionedUsers) {
        if (mentionedUsers == null || mentionedUsers.isEmpty()) {
            return msg;
        }

        msg.getExt().put("s:mentioned_users", Strings.join(mentionedUsers, ","));
        return msg;
    }

    /**
     * The three explicit cases take priority over convertCode. -1017 gives 3 here but -1001 from
     * convertCode, and -1015 gives 2 instead of -1003. Other codes fall through, so -1013 gives
     * -1003 and -5 gives -9999.
     */
    public static int mapErrorCode(int errorCode) {
        int retCode = -9999;
        switch (errorCode) {
            case -3001:
                retCode = 1;
                break;
            case -1017:
                retCode = 3;
                break;

            case -1015:
                retCode = 2;
                break;

            default:
                retCode = convertCode(errorCode);
                break;
        }
        return retCode;
    }

    /**
     * Negates statuses -1, -2 and -3 into 1, 2 and 3. Every other status, including positive ones,
     * becomes 0.
     */
    public static int mapMsgBlockStatusCode(int msgStatus) {
        int retCode;
        switch (msgStatus) {
            case -3:
                retCode = 3;
                break;
            case -2:
                retCode = 2;
                break;
            case -1:
                retCode = 1;
                break;
            default:
                retCode = 0;
                break;

        }
        return retCode;
    }

    /**
     * Reads the same localExt key as getCheckCode, but as a number. A null message, null localExt,
     * or missing, empty or non-numeric text all give 0, while "123" gives 123.
     */
    public static long getCheckCodeFromMsg(Message msg) {
        if (null == msg || null == msg.getLocalExt()) {
            return 0;
        }
        String checkCodeStr = msg.getLocalExt().get("s:send_response_check_code");
        if (TextUtils.isEmpty(checkCodeStr)) {
            return 0;
        }

        try {
            return Long.parseLong(checkCodeStr);
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        }
        return 0;
    }

    /**
     * Returns the raw text, or null when msg, its localExt or the key is missing.
     */
    public static String getCheckCode(Message msg) {
        String checkCode = null;
        if (msg != null && msg.getLocalExt() != null) {
            checkCode = msg.getLocalExt().get("s:send_response_check_code");
        }
        return checkCode;
    }

    /**
     * Uses the same null-tolerant lookup as getCheckCode, but for the "s:log_id" key.
     */
    public static String getLogId(Message msg) {
        String logId = null;
        if (msg != null && msg.getLocalExt() != null) {
            logId = msg.getLocalExt().get("s:log_id");
        }
        return logId;
    }

    /**
     * Uses the same lookup pattern for the "s:send_response_extra_msg" key, returning null when it
     * is absent.
     */
    public static String getSendResponseExtraMsg(Message msg) {
        String sendResponseExtraMsg = null;
        if (msg != null && msg.getLocalExt() != null) {
            sendResponseExtraMsg = msg.getLocalExt().get("s:send_response_extra_msg");
        }
        return sendResponseExtraMsg;
    }

    /**
     * Uses the same code mapping and ext text as convertErrorInfo, packed into a
     * ConversationOpResult. The error status is not carried over.
     */
    public static ConversationOpResult convertOpResult(final ImError imError) {
        if (null == imError) {
            return null;
        }
        return new ConversationOpResult(convertCode(imError.getCode()), imError.getCheckCode(), imError.getCheckMsg(), convertExtInfo(imError));
    }

    /**
     * Entries with null keys are skipped. The try wraps the whole loop, so an exception from put
     * ends it, and the result holds only the entries put before that point.
     */
    public static JSONObject mapToJson(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry == null || entry.getKey() == null) {
                    continue;
                }
                jsonObject.put(entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        }
        return jsonObject;
    }

    /**
     * Keeps only the short id, type and member count. toInternalConversation sets exactly these
     * three fields back on a new Conversation.
     */
    public static IMConversationUserCount convertToUserCount(Conversation conversation) {
        if (null == conversation) {
            return null;
        }
        IMConversationUserCount userCount = new IMConversationUserCount();
        userCount.conversationShortId = conversation.getConversationShortId();
        userCount.conversationType = conversation.getConversationType();
        userCount.count = conversation.getMemberCount();
        return userCount;
    }

    /**
     * Uses a plain ArrayList, unlike the CopyOnWriteArrayList lists above. Null elements become
     * null entries.
     */
    public static List<IMConversationUserCount> convertUserCountList(List<Conversation> conversationList) {
        if (null == conversationList) {
            return null;
        }
        List<IMConversationUserCount> imConversationUserCountList = new ArrayList<>();
        for (Conversation conversation : conversationList) {
            imConversationUserCountList.add(convertToUserCount(conversation));
        }
        return imConversationUserCountList;
    }


    public static Conversation toInternalConversation(IMConversationUserCount imConversationUserCount) {
        if (null == imConversationUserCount) {
            return null;
        }
        Conversation conversation = new Conversation();

        conversation.setConversationShortId(imConversationUserCount.conversationShortId);
        conversation.setConversationType(imConversationUserCount.conversationType);
        conversation.setMemberCount(imConversationUserCount.count);
        return conversation;
    }

    public static List<Conversation> toInternalConversationList(List<IMConversationUserCount> imConversationUserCountList) {
        if (null == imConversationUserCountList) {
            return null;
        }
        List<Conversation> conversationList = new ArrayList<>();
        for (IMConversationUserCount userCount : imConversationUserCountList) {
            conversationList.add(toInternalConversation(userCount));
        }
        return conversationList;
    }

    /**
     * The message list goes through convertMessageList, so a null list stays null. Both cursors
     * are copied unchanged.
     */
    public static IMMsgPageData convertMsgPage(MessagePage msgPage) {
        if (null == msgPage) {
            return null;
        }
        IMMsgPageData msgPageData = new IMMsgPageData();
        msgPageData.messageList = convertMessageList(msgPage.messageList);
        msgPageData.preCursor = msgPage.preCursor;
        msgPageData.nextCursor = msgPage.nextCursor;
        return msgPageData;
    }
}
