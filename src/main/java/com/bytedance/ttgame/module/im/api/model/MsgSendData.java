/*
 * Carries what a caller fills in to send a message: type, content, the two ext maps, attachments,
 * mentions, receiver ids and an upload listener, all as public fields. constructSendImgMsgData is
 * the one builder here. It turns an ImgSendData into a single attachment whose ext map records the
 * image kind and its three width and height pairs as strings. skipRealSend is the only private
 * field, read and written through its accessor pair.
 */
package com.bytedance.ttgame.module.im.api.model;

import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the caller gives to send or store a message. Attachments are uploaded before the message
 * is sent, with progress going to mediaMsgUploadListener.
 */
public class MsgSendData {
    /**
     * Attachment ext keys and the image type value that the uploader reads.
     */
    public static final String EXT_KEY_FILE_TYPE = "s:file_ext_key_type";
    /**
     * Stored under EXT_KEY_FILE_TYPE to mark an attachment as an image.
     */
    public static final String EXT_VALUE_TYPE_IMAGE = "file_ext_value_type_image";
    public static final String EXT_KEY_PREVIEW_WIDTH = "s:file_ext_key_preview_width";
    public static final String EXT_KEY_PREVIEW_HEIGHT = "s:file_ext_key_preview_height";
    public static final String EXT_KEY_THUMB_WIDTH = "s:file_ext_key_thumb_width";
    public static final String EXT_KEY_THUMB_HEIGHT = "s:file_ext_key_thumb_height";
    public static final String EXT_KEY_IMAGE_WIDTH = "s:file_ext_key_image_width";
    public static final String EXT_KEY_IMAGE_HEIGHT = "s:file_ext_key_image_height";

    public int msgType;
    public String content;
    public Map<String, String> ext;
    public Map<String, String> localExt;
    public List<IMAttachment> imAttachments;
    public List<Long> mentionedUsers;
    public MediaMsgUploadListener mediaMsgUploadListener;
    public String receiverRoleId;
    public String receiverSDKOpenId;
    /**
     * Defaults to false, so a new instance goes to the server unless setSkipRealSend(true) is
     * called.
     */
    private boolean skipRealSend;

    public MsgSendData() {
    }

    /**
     * True when the message is only stored locally, as if sent, and never goes to the server.
     */
    public boolean isSkipRealSend() {
        return skipRealSend;
    }

    public void setSkipRealSend(boolean skipRealSend) {
        this.skipRealSend = skipRealSend;
    }

    /**
     * Builds send data holding one image attachment for the file at imgData.path. The sizes go
     * into the attachment ext, where the media URL request reads the preview and thumbnail sizes.
     * msgType, content and the other fields are left for the caller.
     */
    public static MsgSendData constructSendImgMsgData(MsgSendData.ImgSendData imgData, MediaMsgUploadListener listener) {
        MsgSendData data = new MsgSendData();
        // The listener is stored as given and is not checked, so null is accepted.
        data.mediaMsgUploadListener = listener;

        // Each size is stored as its decimal string because the ext map holds only strings. For
        // example, previewWidth 320 becomes "320", and a size left unset in ImgSendData becomes
        // "0".
        Map<String, String> ext = new HashMap<>();
        ext.put(EXT_KEY_FILE_TYPE, EXT_VALUE_TYPE_IMAGE);
        ext.put(EXT_KEY_PREVIEW_WIDTH, String.valueOf(imgData.previewWidth));
        ext.put(EXT_KEY_PREVIEW_HEIGHT, String.valueOf(imgData.previewHeight));
        ext.put(EXT_KEY_THUMB_WIDTH, String.valueOf(imgData.thumbWidth));
        ext.put(EXT_KEY_THUMB_HEIGHT, String.valueOf(imgData.thumbHeight));
        ext.put(EXT_KEY_IMAGE_WIDTH, String.valueOf(imgData.realWidth));
        ext.put(EXT_KEY_IMAGE_HEIGHT, String.valueOf(imgData.realHeight));

        IMAttachment attachment = new IMAttachment();
        attachment.localPath = imgData.path;
        attachment.type = imgData.type;
        attachment.mimeType = imgData.mimeType;
        // The lone attachment is always at index 0.
        attachment.index = 0;
        // length is the file size in bytes. A null path gives 0 without touching File, and
        // File.length() also returns 0 for a path that does not exist.
        attachment.length = imgData.path == null ? 0 : new File(imgData.path).length();
        attachment.ext = ext;

        List<IMAttachment> attachments = new ArrayList<>();
        attachments.add(attachment);
        // The list is created per call, so more attachments can be added without affecting other
        // instances. ext, localExt and mentionedUsers stay null for the caller to set.
        data.imAttachments = attachments;
        return data;
    }

    /**
     * A local image file and its sizes, for constructSendImgMsgData.
     */
    public static class ImgSendData {
        /**
         * May be null; the builder then copies a null localPath and records length 0.
         */
        public String path;
        public String mimeType;
        public String type;
        public int thumbWidth;
        public int thumbHeight;
        public int previewWidth;
        public int previewHeight;
        public int realWidth;
        public int realHeight;

        public ImgSendData() {
        }
    }
}
