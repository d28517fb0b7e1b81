/*
 * Plain record of one attachment: where it lives locally and remotely, its length, type and MIME
 * type, and its upload progress and status.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

/**
 * A media file of a message. ext holds the "s:file_ext_key_*" values (type, sizes, uploaded uri
 * and urls).
 */
public class IMAttachment {
    public String msgUuid;
    public String localPath;
    public String remoteUrl;
    public long length;
    public String type;
    public int index;
    public int uploadProgress;
    /**
     * A string map kept apart from remoteUrl, so uploaded locations can be present in both places.
     */
    public Map<String, String> ext;
    public int status;
    public String hash;
    public String displayType;
    public String mimeType;

    public IMAttachment() {
    }
}
