/*
 * Field-by-field copies between the public IM models and the GMIM bridge models, all through
 * overloads of one static convert method chosen by argument type. Nested objects are either
 * flattened (conversation core, setting and member info) or converted recursively (last message),
 * while lists and maps are mostly passed by reference rather than copied. Image data travels both
 * ways: a send request builds an image send payload, and a received message's attachments yield
 * its first image.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMParticipant;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between the public IM models and the GMIM models of the engine bridge. A null input
 * gives null.
 */
public class ModelConverter {

    /**
     * Flattens coreInfo, settingInfo and member into flat fields; when any of them is null, its
     * fields keep the GMIM defaults. memberIds, coreExt and settingExt are shared references, not
     * copies.
     */
    public static GMIMConversation convert(IMConversation conversation) {
        if (conversation == null) {
            return null;
        }
        GMIMConversation gmConversation = new GMIMConversation();
        gmConversation.conversationId = conversation.conversationId;
        gmConversation.conversationShortId = conversation.conversationShortId;
        gmConversation.conversationType = conversation.conversationType;
        gmConversation.inboxType = conversation.inboxType;
        gmConversation.isMember = conversation.isMember;
        gmConversation.isDissolved = conversation.dissolved;
        gmConversation.memberCount = conversation.memberCount;
        gmConversation.memberIds = conversation.memberIds;
        gmConversation.unreadCount = conversation.unreadCount;
        gmConversation.updatedTime = conversation.updatedTime;
        gmConversation.readIndex = conversation.readIndex;
        gmConversation.lastMessageIndex = conversation.lastMessageIndex;
        // Resolves to the IMMessage overload, so a null last message gives null.
        gmConversation.lastMessage = convert(conversation.lastMessage);
        gmConversation.draftContent = conversation.draftContent;
        gmConversation.draftTime = conversation.draftTime;
        if (conversation.coreInfo != null) {
            gmConversation.name = conversation.coreInfo.name;
            gmConversation.desc = conversation.coreInfo.desc;
            gmConversation.icon = conversation.coreInfo.icon;
            gmConversation.notice = conversation.coreInfo.notice;
            gmConversation.owner = conversation.coreInfo.owner;
            gmConversation.coreExt = conversation.coreInfo.ext;
        }
        if (conversation.settingInfo != null) {
            gmConversation.isMute = conversation.settingInfo.mute;
            gmConversation.isStickTop = conversation.settingInfo.stickTop;
            gmConversation.settingExt = conversation.settingInfo.ext;
        }
        if (conversation.member != null) {
            gmConversation.role = conversation.member.role;
            gmConversation.alias = conversation.member.alias;
        }
        return gmConversation;
    }

    /**
     * Copies the status and check results one to one; only the message field is renamed, from
     * checkMsg to checkMessage.
     */
    public static GMIMConversationOperationRet convert(ConversationOpResult opResult) {
        if (opResult == null) {
            return null;
        }
        GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
        ret.status = opResult.status;
        ret.extraInfo = opResult.extraInfo;
        ret.checkCode = opResult.checkCode;
        ret.checkMessage = opResult.checkMsg;
        return ret;
    }

    /**
     * member.uid becomes participant.userID; role, alias and sort order copy across unchanged.
     */
    public static GMIMParticipant convert(IMMember member) {
        if (member == null) {
            return null;
        }
        GMIMParticipant participant = new GMIMParticipant();
        participant.userID = member.uid;
        participant.role = member.role;
        participant.alias = member.alias;
        participant.sortOrder = member.sortOrder;
        return participant;
    }

    /**
     * Copies text, type, ext (into a new map, so the service's added keys stay out of the
     * engine's message), local ext, mentions and the skip flag. An image message also gets its
     * image attachment, with no upload listener.
     */
    public static MsgSendData convert(GMIMSendMessage message) {
        if (message == null) {
            return null;
        }
        MsgSendData data;
        // The presence of oImageInfo, not msgType, picks the image branch. The origin URL becomes
        // the path to send, and mimeType fills both mimeType and type.
        GMIMImage image = message.oImageInfo;
        if (image != null) {
            MsgSendData.ImgSendData imgSendData = new MsgSendData.ImgSendData();
            imgSendData.path = image.originImageURL;
            imgSendData.mimeType = image.mimeType;
            imgSendData.type = image.mimeType;
            imgSendData.thumbWidth = image.thumbImageWidth;
            imgSendData.thumbHeight = image.thumbImageHeight;
            imgSendData.previewWidth = image.previewImageWidth;
            imgSendData.previewHeight = image.previewImageHeight;
            imgSendData.realWidth = image.imageWidth;
            imgSendData.realHeight = image.imageHeight;
            data = MsgSendData.constructSendImgMsgData(imgSendData, null);
        } else {
            data = new MsgSendData();
        }
        // These fields are set after either branch, so they override whatever the image
        // constructor may have set and apply equally to plain messages.
        data.msgType = message.msgType;
        data.content = message.content;
        data.ext = message.ext == null ? null : new HashMap<>(message.ext);
        data.localExt = message.localExt;
        data.mentionedUsers = message.mentionedUsers;
        data.setSkipRealSend(message.bSkipRealSend);
        return data;
    }

    /**
     * Follows the same pattern as the conversation result: checkMsg becomes checkMessage, and
     * blockListStatus is carried through as well.
     */
    public static GMIMSendMessageRet convert(MsgOpResult result) {
        if (result == null) {
            return null;
        }
        GMIMSendMessageRet ret = new GMIMSendMessageRet();
        ret.resultCode = result.resultCode;
        ret.extraInfo = result.extraInfo;
        ret.checkCode = result.checkCode;
        ret.checkMessage = result.checkMsg;
        ret.blockListStatus = result.blockListStatus;
        return ret;
    }

    /**
     * The client uuid becomes messageId and the server msgId becomes serverMessageId. Sender
     * nickname, portrait and ext info come from mIMBasicUserInfo and stay unset when it is null;
     * ext is shared, not copied.
     */
    public static GMIMMessage convert(IMMessage message) {
        if (message == null) {
            return null;
        }
        GMIMMessage gmMessage = new GMIMMessage();
        gmMessage.messageId = message.uuid;
        gmMessage.serverMessageId = message.msgId;
        gmMessage.conversationId = message.conversationId;
        gmMessage.conversationShortId = message.conversationShortId;
        gmMessage.conversationType = message.conversationType;
        gmMessage.sender = message.sender;
        if (message.mIMBasicUserInfo != null) {
            gmMessage.senderNickName = message.mIMBasicUserInfo.getNick_name();
            gmMessage.senderPortrait = message.mIMBasicUserInfo.getPortrait();
            gmMessage.senderExtInfo = message.mIMBasicUserInfo.getBasic_ext_info();
        }
        gmMessage.createdAt = message.createdAt;
        gmMessage.msgType = message.msgType;
        gmMessage.content = message.content;
        gmMessage.ext = message.ext;
        gmMessage.index = message.index;
        gmMessage.orderIndex = message.orderIndex;
        gmMessage.msgStatus = message.msgStatus;
        gmMessage.isRead = message.read;
        gmMessage.isRecalled = message.recalled;
        // Only the first image attachment is exposed; other attachment kinds are dropped.
        gmMessage.oImageInfo = convertImage(message.attachments);
        return gmMessage;
    }

    /**
     * The first image attachment, with the remote URL once uploaded and the local path before.
     */
    private static GMIMImage convertImage(List<IMAttachment> attachments) {
        // A null list gives null, and so does a list with no image attachment.
        if (attachments == null) {
            return null;
        }
        for (IMAttachment attachment : attachments) {
            // Null entries, entries without ext, and entries whose file type key is missing or not
            // the image value are skipped; calling equals on the constant makes a missing key
            // harmless.
            if (attachment == null || attachment.ext == null
                    || !MsgSendData.EXT_VALUE_TYPE_IMAGE.equals(attachment.ext.get(MsgSendData.EXT_KEY_FILE_TYPE))) {
                continue;
            }
            Map<String, String> ext = attachment.ext;
            GMIMImage image = new GMIMImage();
            // Example: remoteUrl "" with localPath "/a.jpg" gives "/a.jpg"; a non-empty remoteUrl
            // wins over any local path.
            image.originImageURL = TextUtils.isEmpty(attachment.remoteUrl) ? attachment.localPath : attachment.remoteUrl;
            // Preview and thumb URLs come from fixed ext keys and stay null when absent, unlike
            // the sizes, which default to 0.
            image.previewImageURL = ext.get("s:file_ext_key_preview_url");
            image.thumbImageURL = ext.get("s:file_ext_key_thumb_url");
            image.mimeType = attachment.mimeType;
            image.imageWidth = parseInt(ext.get(MsgSendData.EXT_KEY_IMAGE_WIDTH));
            image.imageHeight = parseInt(ext.get(MsgSendData.EXT_KEY_IMAGE_HEIGHT));
            image.previewImageWidth = parseInt(ext.get(MsgSendData.EXT_KEY_PREVIEW_WIDTH));
            image.previewImageHeight = parseInt(ext.get(MsgSendData.EXT_KEY_PREVIEW_HEIGHT));
            image.thumbImageWidth = parseInt(ext.get(MsgSendData.EXT_KEY_THUMB_WIDTH));
            image.thumbImageHeight = parseInt(ext.get(MsgSendData.EXT_KEY_THUMB_HEIGHT));
            return image;
        }
        return null;
    }

    /**
     * A missing or unparsable size gives 0.
     */
    private static int parseInt(String value) {
        // Examples: "640" gives 640; null or "" gives 0; "12px" gives 0; and "3000000000"
        // overflows int and also gives 0.
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Produces one output entry per input in the same order. A null input entry stays null in
     * place, so positions still line up with the source list, and an empty list gives an empty
     * list.
     */
    public static List<IMConversationUserCount> convert(List<GMIMBroadCastRet> broadCastRets) {
        if (broadCastRets == null) {
            return null;
        }
        List<IMConversationUserCount> userCounts = new ArrayList<>();
        for (GMIMBroadCastRet broadCastRet : broadCastRets) {
            if (broadCastRet == null) {
                userCounts.add(null);
                continue;
            }
            IMConversationUserCount userCount = new IMConversationUserCount();
            userCount.conversationShortId = broadCastRet.conversationShortId;
            userCount.conversationType = broadCastRet.conversationType;
            // userCount is renamed to count; short id and type copy directly.
            userCount.count = broadCastRet.userCount;
            userCounts.add(userCount);
        }
        return userCounts;
    }

    /**
     * Reverse of the list conversion for a single count: count goes back into userCount.
     */
    public static GMIMBroadCastRet convert(IMConversationUserCount userCount) {
        if (userCount == null) {
            return null;
        }
        GMIMBroadCastRet broadCastRet = new GMIMBroadCastRet();
        broadCastRet.conversationShortId = userCount.conversationShortId;
        broadCastRet.conversationType = userCount.conversationType;
        broadCastRet.userCount = userCount.count;
        return broadCastRet;
    }
}
