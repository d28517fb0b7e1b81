/*
 * Turns a media-URL response body into fields and picks single URLs out of it. The constructor
 * copies the uri, the media type and each non-empty options list. The getters then read fixed
 * positions: image, preview and thumbnail from img options 0, 1 and 2, matching the order
 * GetMediaUrlHandler requests them. Video and audio data come from the first option only. Each URL
 * getter returns the first entry of that option's URL list, or "" when any link in the chain is
 * missing.
 */
package app.optional.im;

import com.bytedance.im.core.proto.AudioOption;
import com.bytedance.im.core.proto.GetMediaUrlsResponseBody;
import com.bytedance.im.core.proto.ImgOption;
import com.bytedance.im.core.proto.MediaType;
import com.bytedance.im.core.proto.VideoOption;

import java.util.ArrayList;
import java.util.List;

public class MediaUrlInfo {

    private String uri;
    private MediaType mediaType;
    private List<ImgOption> imgOptions;
    private List<VideoOption> videoOptions;
    private List<AudioOption> audioOptions;

    public MediaUrlInfo(GetMediaUrlsResponseBody body) {
        // A null body leaves every field null, so all URL, vid and cover-uri getters return "".
        if (null != body) {
            uri = body.uri;
            mediaType = MediaType.fromValue(body.media_type);
            // Null and empty lists both leave the field null, so the list getters return either
            // null or a non-empty list, never an empty one.
            if (null != body.img_options && !body.img_options.isEmpty()) {
                // A copy, so later changes to the body's list do not reach this object.
                imgOptions = new ArrayList<>(body.img_options);
            }

            if (null != body.video_options && !body.video_options.isEmpty()) {
                videoOptions = new ArrayList<>(body.video_options);
            }

            if (null != body.audio_options && !body.audio_options.isEmpty()) {
                audioOptions = new ArrayList<>(body.audio_options);
            }
        }
    }

    public String getUri() {
        return uri;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public List<ImgOption> getImgOptions() {
        return imgOptions;
    }

    public List<VideoOption> getVideoOptions() {
        return videoOptions;
    }

    public List<AudioOption> getAudioOptions() {
        return audioOptions;
    }

    /**
     * Returns "" with no video option, but the first option's vid as it is, which can be null.
     */
    public String getVid() {
        String vid = "";
        if (null != videoOptions && !videoOptions.isEmpty()) {
            VideoOption videoOption = videoOptions.get(0);
            if (null != videoOption) {
                vid = videoOption.vid;
            }
        }
        return vid;
    }

    public String getThumbUrl() {
        String url = "";
        // Needs at least three img options; with only two, the thumb URL is "" while getPreviewUrl
        // still reads index 1.
        if (null != imgOptions && imgOptions.size() >= 3) {
            ImgOption imgOption = imgOptions.get(2);
            if (null != imgOption && null != imgOption.urls && !imgOption.urls.isEmpty()) {
                url = imgOption.urls.get(0);
            }
        }
        return url;
    }

    public String getPreviewUrl() {
        String url = "";
        if (null != imgOptions && imgOptions.size() >= 2) {
            ImgOption imgOption = imgOptions.get(1);
            if (null != imgOption && null != imgOption.urls && !imgOption.urls.isEmpty()) {
                url = imgOption.urls.get(0);
            }
        }
        return url;
    }

    public String getImgUrl() {
        String url = "";
        if (null != imgOptions && imgOptions.size() >= 1) {
            ImgOption imgOption = imgOptions.get(0);
            if (null != imgOption && null != imgOption.urls && !imgOption.urls.isEmpty()) {
                url = imgOption.urls.get(0);
            }
        }
        return url;
    }

    public String getVideoCoverUrl() {
        String url = "";
        if (null != videoOptions && !videoOptions.isEmpty()) {
            VideoOption videoOption = videoOptions.get(0);
            if (null != videoOption && null != videoOption.cover_urls && !videoOption.cover_urls.isEmpty()) {
                url = videoOption.cover_urls.get(0);
            }
        }
        return url;
    }

    /**
     * Like getVid, this returns null if the first video option has no cover_uri.
     */
    public String getVideoCoverUri() {
        String uri = "";
        if (null != videoOptions && !videoOptions.isEmpty()) {
            VideoOption videoOption = videoOptions.get(0);
            if (null != videoOption) {
                uri = videoOption.cover_uri;
            }
        }
        return uri;
    }

    public String getVideoUrl() {
        String url = "";
        if (null != videoOptions && !videoOptions.isEmpty()) {
            VideoOption videoOption = videoOptions.get(0);
            if (null != videoOption && null != videoOption.urls && !videoOption.urls.isEmpty()) {
                url = videoOption.urls.get(0);
            }
        }
        return url;
    }

    public String getAudioUrl() {
        String url = "";
        if (null != audioOptions && !audioOptions.isEmpty()) {
            AudioOption audioOption = audioOptions.get(0);
            if (null != audioOption && null != audioOption.urls && !audioOption.urls.isEmpty()) {
                url = audioOption.urls.get(0);
            }
        }
        return url;
    }

    /**
     * Only IMG, VIDEO and AUDIO yield a URL; any other type, or none, returns "".
     */
    public String getMediaUrl() {
        String url = "";
        if (null == mediaType) {
            return url;
        }
        switch (mediaType) {
            case IMG:
                url = getImgUrl();
                break;
            case VIDEO:
                url = getVideoUrl();
                break;
            case AUDIO:
                url = getAudioUrl();
                break;
        }

        return url;
    }
}
