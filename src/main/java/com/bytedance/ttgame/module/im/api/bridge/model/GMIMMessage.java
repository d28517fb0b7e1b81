/*
 * Engine-facing message whose content field means different things by msgType: the text for
 * MSG_TYPE_TEXT and the voice id for MSG_TYPE_VOICE. Images travel in oImageInfo instead. The
 * three getters read content or oImageInfo according to msgType, so callers need not branch on the
 * type themselves.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import java.util.Map;

/**
 * A message as the engine sees it, serialized for the engine. messageId is the client uuid and
 * serverMessageId the server id (0 until sent).
 */
public class GMIMMessage {
    public static final int MSG_TYPE_TEXT = 1;
    public static final int MSG_TYPE_IMAGE = 2;
    public static final int MSG_TYPE_VOICE = 3;

    public String messageId;
    public long serverMessageId;
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public long sender;
    public String senderNickName;
    public String senderPortrait;
    public String senderExtInfo;
    public long createdAt;
    public int msgType;
    public String content;
    public Map<String, String> ext;
    public long index;
    public long orderIndex;
    public int msgStatus;
    public boolean isRead;
    public boolean isRecalled;
    public GMIMImage oImageInfo;

    public GMIMMessage() {
    }

    /**
     * The text of a text message, null for other types.
     */
    public String getTextContent() {
        // Any msgType other than 1 gives null even when content is set; for example, msgType 3
        // with content "v1" returns null here but "v1" from getVoiceId.
        return msgType == MSG_TYPE_TEXT ? content : null;
    }

    /**
     * The image of a message with an image attachment, null otherwise.
     */
    public GMIMImage getImage() {
        // Unlike the other two getters, this ignores msgType and returns whatever oImageInfo
        // holds.
        return oImageInfo;
    }

    /**
     * The voice id of a voice message, null for other types.
     */
    public String getVoiceId() {
        // Only msgType 3 returns content; msgType 1 with the same content gives null.
        return msgType == MSG_TYPE_VOICE ? content : null;
    }
}
