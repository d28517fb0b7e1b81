/*
 * Tracks one attachment of a message. Its identity is fixed at construction: id, media type, uuid,
 * position and the total attachment count. It also holds a mutable progress value and a string
 * map. The uri, vid and cover-uri setters put upload keys into that map, while applyMediaUrls adds
 * resolved URLs and sets mediaUrl.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.MediaType;

import java.util.HashMap;
import java.util.Map;

public class MediaAttachment {

    private int attachmentId;
    private MediaType mediaType;
    private String uuid;
    private int position;
    private int attachmentCount;

    private int progress;

    private String mediaUrl;
    /**
     * Stays null until the first setter or applyMediaUrls call creates it.
     */
    private Map<String, String> ext;

    /**
     * Package-private, so attachments are created only within this package.
     */
    MediaAttachment(int attachmentId, MediaType mediaType, String uuid, int position, int attachmentCount) {
        this.attachmentId = attachmentId;
        this.mediaType = mediaType;
        this.uuid = uuid;
        this.position = position;
        this.attachmentCount = attachmentCount;
    }

    /**
     * A null info changes nothing. Entries already in ext, such as the uri, are kept; only this
     * media type's keys are overwritten. Every type records the bridge's getAppId() as the
     * source app id.
     */
    public void applyMediaUrls(MediaUrlInfo info) {
        if (null != info) {
            mediaUrl = info.getMediaUrl();

            if (null == ext) {
                ext = new HashMap<>();
            }
            // For any media type other than IMG, VIDEO and AUDIO, nothing is put into ext, though
            // mediaUrl and the map are still set above.
            switch (mediaType) {
                case IMG:
                    ext.put("s:file_ext_key_source_app_id",
                            String.valueOf(IMClient.getInstance().getBridge().getAppId()));
                    ext.put("s:file_ext_key_thumb_url", info.getThumbUrl());
                    ext.put("s:file_ext_key_preview_url", info.getPreviewUrl());
                    break;
                case VIDEO:
                    ext.put("s:file_ext_key_source_app_id",
                            String.valueOf(IMClient.getInstance().getBridge().getAppId()));
                    // The server's vid may be null when the reply's first video option lacks one;
                    // getVid then returns that null rather than "".
                    ext.put("s:file_ext_key_vid", info.getVid());
                    ext.put("s:file_ext_key_video_cover_url", info.getVideoCoverUrl());
                    ext.put("s:file_ext_key_video_cover_uri", info.getVideoCoverUri());
                    break;
                case AUDIO:
                    ext.put("s:file_ext_key_source_app_id",
                            String.valueOf(IMClient.getInstance().getBridge().getAppId()));
                    break;
            }
        }
    }

    /**
     * The map is created even for an empty uri, but an empty or null value is not stored, so an
     * existing uri is never cleared here.
     */
    void setUri(String uri) {
        if (null == ext) {
            ext = new HashMap<>();
        }
        if (!TextUtils.isEmpty(uri)) {
            ext.put("s:file_ext_key_uri", uri);
        }
    }

    /**
     * Returns "" when the map or key is missing; a key present with a null value returns null.
     */
    public String getUri() {
        String value = "";
        if (null != ext) {
            if (ext.containsKey("s:file_ext_key_uri")) {
                value = ext.get("s:file_ext_key_uri");
            }
        }
        return value;
    }

    /**
     * Same rule as setUri: empty values are ignored and never overwrite a stored one.
     */
    void setVid(String vid) {
        if (null == ext) {
            ext = new HashMap<>();
        }
        if (!TextUtils.isEmpty(vid)) {
            ext.put("s:file_ext_key_vid", vid);
        }
    }

    public String getVid() {
        String value = "";
        if (null != ext) {
            if (ext.containsKey("s:file_ext_key_vid")) {
                value = ext.get("s:file_ext_key_vid");
            }
        }
        return value;
    }

    void setVideoCoverUri(String coverUri) {
        if (null == ext) {
            ext = new HashMap<>();
        }
        if (!TextUtils.isEmpty(coverUri)) {
            ext.put("s:file_ext_key_video_cover_uri", coverUri);
        }
    }

    public String getVideoCoverUri() {
        String value = "";
        if (null != ext) {
            if (ext.containsKey("s:file_ext_key_video_cover_uri")) {
                value = ext.get("s:file_ext_key_video_cover_uri");
            }
        }
        return value;
    }

    /**
     * No range check; any int is stored as given.
     */
    void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public String getUuid() {
        return uuid;
    }

    public int getPosition() {
        return position;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers show up in the getters;
     * null until something creates it.
     */
    public Map<String, String> getExt() {
        return ext;
    }

    int getId() {
        return attachmentId;
    }

    MediaType getMediaType() {
        return mediaType;
    }
}
