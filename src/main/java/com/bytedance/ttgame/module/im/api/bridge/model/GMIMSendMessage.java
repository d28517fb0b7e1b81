/*
 * Builds outgoing messages for the engine through three static factories, one per message type,
 * each setting msgType and content. The image factory first checks that the path names an existing
 * file, then builds a GMIMImage from the given sizes. It also parses the optional ext JSON with
 * Gson into a string map. The text and voice factories do no checking, so null or empty content
 * passes through unchanged.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * A message the engine is about to send, serialized for the engine. msgType is one of the
 * GMIMMessage.MSG_TYPE_* values; an image message carries its file in oImageInfo, a voice message
 * its voice id in content. bSkipRealSend stores the message as sent without sending it.
 */
public class GMIMSendMessage {
    public int msgType;
    public String content;
    public Map<String, String> ext;
    public Map<String, String> localExt;
    public List<Long> mentionedUsers;
    public GMIMImage oImageInfo;
    /**
     * False by default, so every factory here builds a message that is really sent.
     */
    public boolean bSkipRealSend;

    public GMIMSendMessage() {
    }

    public static GMIMSendMessage constructTextMessage(String content) {
        GMIMSendMessage message = new GMIMSendMessage();
        message.msgType = GMIMMessage.MSG_TYPE_TEXT;
        message.content = content;
        return message;
    }

    /**
     * ext is the message ext as a JSON object of strings, or empty. Returns null when no file
     * exists at localOrAlbumId.
     */
    public static GMIMSendMessage constructImageMessage(String localOrAlbumId, int width, int height, String mimeType, String ext, int thumbImageWidth, int thumbImageHeight, int previewImageWidth, int previewImageHeight) {
        // An empty path is rejected before the file system is touched; a directory or a missing
        // path also gives null, since isFile is false for both.
        if (TextUtils.isEmpty(localOrAlbumId) || !new File(localOrAlbumId).isFile()) {
            return null;
        }
        GMIMImage image = new GMIMImage();
        // The local path goes into originImageURL as it is; no upload or copy happens here.
        image.originImageURL = localOrAlbumId;
        image.mimeType = mimeType;
        image.imageWidth = width;
        image.imageHeight = height;
        image.thumbImageWidth = thumbImageWidth;
        image.thumbImageHeight = thumbImageHeight;
        image.previewImageWidth = previewImageWidth;
        image.previewImageHeight = previewImageHeight;

        GMIMSendMessage message = new GMIMSendMessage();
        message.msgType = GMIMMessage.MSG_TYPE_IMAGE;
        message.content = "";
        message.oImageInfo = image;
        // A null or empty ext leaves message.ext null rather than an empty map.
        if (!TextUtils.isEmpty(ext)) {
            try {
                // The anonymous TypeToken subclass keeps the Map<String, String> type at runtime;
                // for example, {"k":"v"} gives a one-entry map.
                message.ext = new Gson().fromJson(ext, new TypeToken<Map<String, String>>() {}.getType());
            } catch (JsonParseException e) {
                // On malformed JSON the message is still returned, only without ext; the warning
                // logs the raw input.
                Timber.tag("im-g").w(e, "image message ext is not a JSON object: " + ext);
            }
        }
        return message;
    }

    public static GMIMSendMessage constructVoiceMessage(String voiceId) {
        GMIMSendMessage message = new GMIMSendMessage();
        message.msgType = GMIMMessage.MSG_TYPE_VOICE;
        // The voice id is stored as content, the field GMIMMessage.getVoiceId reads back for type
        // 3.
        message.content = voiceId;
        return message;
    }
}
