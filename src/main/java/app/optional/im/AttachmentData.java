/*
 * Holds one attachment's local and remote state while it is uploaded and resolved. Most fields are
 * plain values set and read through accessors. The ext map is the part with rules: it is never
 * left null, setExt stores a copy of the given map, and getExt hands out the live map. The uri,
 * vid and cover helpers write into ext only when given a non-empty value.
 */
package app.optional.im;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A media file of a message (UploadManager calls it Attachment). ext holds the
 * "s:file_ext_key_*" values: the file type and sizes that drive the upload, and the uploaded uri,
 * vid and cover uri that GetMediaUrlHandler reads. status: 0 uploading, 1 uploaded, 2 upload
 * failed, 3 URL obtained, 4 URL failed.
 */
public class AttachmentData {
    private String msgUuid;
    private String localPath;
    private String remoteUrl;
    private long length;
    private String type;
    private int index;
    private int uploadProgress;
    /**
     * Starts as an empty HashMap, and setExt only ever replaces it with a fresh copy, so every
     * helper below can write through getExt.
     */
    private Map<String, String> ext = new HashMap<>();
    private int status;
    private String hash;
    private String displayType;
    private String mimeType;

    public AttachmentData() {
    }

    public String getMsgUuid() {
        return msgUuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    /**
     * The live, mutable map (never null).
     */
    public Map<String, String> getExt() {
        // Kept as a guard so that putIfNotEmpty and updateExt never write into a null map.
        if (ext == null) {
            ext = new HashMap<>();
        }
        return ext;
    }

    /**
     * Keeps a mutable copy; null gives an empty map.
     */
    public void setExt(Map<String, String> ext) {
        // Because this is a copy, later changes to the caller's map do not reach this attachment,
        // while changes made through getExt do.
        this.ext = ext == null ? new HashMap<>() : new HashMap<>(ext);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Stores the uploaded uri in ext "s:file_ext_key_uri", where GetMediaUrlHandler reads it. An
     * empty value keeps the earlier one.
     */
    public void setUri(String uri) {
        putIfNotEmpty("s:file_ext_key_uri", uri);
    }

    /**
     * Stores the video id in ext "s:file_ext_key_vid". An empty value keeps the earlier one.
     */
    public void setVid(String vid) {
        putIfNotEmpty("s:file_ext_key_vid", vid);
    }

    /**
     * Stores the video cover uri in ext "s:file_ext_key_video_cover_uri". An empty value keeps the
     * earlier one.
     */
    public void setCoverUri(String coverUri) {
        putIfNotEmpty("s:file_ext_key_video_cover_uri", coverUri);
    }

    /**
     * Merges the given entries into ext; null does nothing.
     */
    public void updateExt(Map<String, String> ext) {
        // Merging the live map into itself would do nothing, so the identity check returns early.
        // For keys that already exist, putAll overwrites the old values.
        if (ext == null || ext == this.ext) {
            return;
        }
        getExt().putAll(ext);
    }

    private void putIfNotEmpty(String key, String value) {
        // TextUtils.isEmpty treats null and a zero-length string alike, so after setUri with a
        // value, a later setUri(null) leaves that value in place.
        if (!TextUtils.isEmpty(value)) {
            getExt().put(key, value);
        }
    }
}
