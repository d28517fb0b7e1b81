/*
 * Public message model. It carries identity (uuid, msgId and rowid) and place (conversation ids,
 * index and orderIndex). It also holds content with its ext and localExt maps, attachments, recall
 * details, the sender profile in mIMBasicUserInfo and the receiver fields.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;
import java.util.Map;

/**
 * Public copy of a message, filled by IMModelConverter. uuid is the client id, msgId the server id
 * (0 until sent). A recalled message has empty content and its text in recalledContent.
 */
public class IMMessage {
    public String uuid;
    public long msgId;
    public int msgType;
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public long sender;
    public String secSender;
    public long createdAt;
    public String content;
    public long index;
    public long orderIndex;
    public long version;
    public boolean deleted;
    public boolean svrEnabled;
    public int msgStatus;
    public boolean read;
    public long rowid;
    public Map<String, String> ext;
    /**
     * A second string map beside ext; GMIMSendMessage carries the same pair.
     */
    public Map<String, String> localExt;
    public List<IMAttachment> attachments;
    public boolean recalled;
    /**
     * Read recallerRole and recallerUserID together with recalled, since both stay 0 on a message
     * that was never recalled.
     */
    public long recallerRole;
    public long recallerUserID;
    public String recalledContent;
    public IMBasicUserInfo mIMBasicUserInfo;
    /**
     * Receiver role and SDK open id, written into the shark ext when the message is sent.
     */
    public String receiverRoleId;
    public String receiverSDKOpenId;

    public IMMessage() {
    }
}
