/*
 * Requests download URLs for an uploaded attachment and returns them through the task's callback.
 * requestByAttachment reads the attachment's ext map and checks it. It then builds an image, video
 * or audio request and sends it with a MediaType value as a trailing argument. handleResponse
 * wraps the reply body in a MediaUrlInfo or reports the error, then logs a monitor event tagged
 * with that type. Every failed check reports ERROR_ILLEGAL_PARAMS through callbackError and sends
 * nothing.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.AudioOption;
import com.bytedance.im.core.proto.GetMediaUrlsRequestBody;
import com.bytedance.im.core.proto.GetMediaUrlsResponseBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.ImgOption;
import com.bytedance.im.core.proto.MediaType;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.VideoOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Both constructors bind the task to the GET_MEDIA_URLS command; the second also passes a
 * ResultCallback to the superclass.
 */
public class GetMediaUrlHandler extends RequestTask<MediaUrlInfo> {

    public GetMediaUrlHandler() {
        super(IMCMD.GET_MEDIA_URLS.getValue());
    }

    public GetMediaUrlHandler(ResultCallback<MediaUrlInfo> resultCallback) {
        super(IMCMD.GET_MEDIA_URLS.getValue(), resultCallback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable runnable) {
        // Success needs both the full body chain checked by checkResponse and the server's success
        // flag, so a successful status with no media-URL body still takes the error path.
        boolean success = checkResponse(response) && response.isSuccess();
        // The first request argument is cast to int; each sendRequest call below passes a
        // MediaType value as its trailing argument, which this cast expects to find here.
        final int type = ((int) response.getRequestArgs()[0]);
        if (success) {
            GetMediaUrlsResponseBody body = response.getResponse().body.get_media_urls_body;
            callbackResult(new MediaUrlInfo(body));
        } else {
            callbackError(response);
        }
        // 监控
        ImMonitor.create(response, success)
                .putParam("get_media_url_type", type).monitor();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        // True only when the response, its payload, the payload body and the media-URL body are
        // all non-null, tested left to right so no step dereferences null.
        return null != response
                && null != response.getResponse()
                && null != response.getResponse().body
                && null != response.getResponse().body.get_media_urls_body;
    }

    /**
     * Checks run in order: attachment, ext map, uri, then file type. The first missing piece stops
     * the request; inboxType is only forwarded to sendRequest.
     */
    public void requestByAttachment(int inboxType, AttachmentData attachment) {
        if (null == attachment) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            ImLogger.e("GetMediaUrlHandler get attachment is null");
            return;
        }
        Map<String, String> ext = attachment.getExt();
        if (null == ext || ext.isEmpty()) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            ImLogger.e("GetMediaUrlHandler get ext is null or empty");
            return;
        }
        // 内嵌上传信息为：uri,file_type,vid/vuri
        String uri = ext.get("s:file_ext_key_uri");
        // TextUtils.isEmpty treats a missing key (null) and an empty value alike.
        if (TextUtils.isEmpty(uri)) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            ImLogger.e("GetMediaUrlHandler get ext uri is null or empty");
            return;
        }
        // 未指定类型时按文件类型处理
        String fileType = ext.get("s:file_ext_key_type");
        // Because the fallback is the file type, which the first branch rejects, an ext without a
        // type key always ends in ERROR_ILLEGAL_PARAMS.
        if (TextUtils.isEmpty(fileType)) {
            fileType = "file_ext_value_type_file";
        }
        // 加密标记被读取但不使用，请求始终不加密
        "1".equalsIgnoreCase(ext.get("s:file_ext_key_need_encrypt"));
        boolean isEncrypt = false;
        // Type names are compared ignoring case.
        if ("file_ext_value_type_file".equalsIgnoreCase(fileType)) {
            // 暂不支持文件类型
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            ImLogger.e("GetMediaUrlHandler get fileType file not support yet");
            return;
        } else if ("file_ext_value_type_image".equalsIgnoreCase(fileType)) {
            ImLogger.d("GetMediaUrlHandler get fileType image");
            // The three options are added in a fixed order: original at index 0, preview at 1,
            // thumbnail at 2. MediaUrlInfo.getImgUrl, getPreviewUrl and getThumbUrl read the
            // reply's img options by exactly those indices, so reordering here shifts which URL
            // each getter returns.
            List<ImgOption> imgOptions = new ArrayList<>();

            // 原图
            ImgOption originalOption = new ImgOption.Builder()
                    .tplv("tplv-obj").format("image").build();
            imgOptions.add(originalOption);

            // 预览图
            List<String> previewParams = new ArrayList<>();
            // Missing sizes become "0", so each resize option always carries two params, width
            // then height; a preview height of "480" with no width sends ["0", "480"].
            String pWidth = ext.get("s:file_ext_key_preview_width");
            if (TextUtils.isEmpty(pWidth)) {
                pWidth = "0";
            }
            String pHeight = ext.get("s:file_ext_key_preview_height");
            if (TextUtils.isEmpty(pHeight)) {
                pHeight = "0";
            }
            previewParams.add(pWidth);
            previewParams.add(pHeight);
            ImgOption previewOption = new ImgOption.Builder()
                    .tplv("tplv-resize").params(previewParams).format("image").build();
            imgOptions.add(previewOption);

            // 缩略图
            List<String> thumbParams = new ArrayList<>();
            String thWidth = ext.get("s:file_ext_key_thumb_width");
            if (TextUtils.isEmpty(thWidth)) {
                thWidth = "0";
            }
            String thHeight = ext.get("s:file_ext_key_thumb_height");
            if (TextUtils.isEmpty(thHeight)) {
                thHeight = "0";
            }
            thumbParams.add(thWidth);
            thumbParams.add(thHeight);
            ImgOption thumbOption = new ImgOption.Builder()
                    .tplv("tplv-resize").params(thumbParams).format("image").build();
            imgOptions.add(thumbOption);

            // Every branch sends the bridge's app id as source app id, the attachment uri and its
            // media type; only the options list differs.
            GetMediaUrlsRequestBody body = new GetMediaUrlsRequestBody.Builder()
                    .source_appid(IMClient.getInstance().getBridge().getAppId())
                    .uri(uri)
                    .media_type(MediaType.IMG.getValue())
                    .encrypted(isEncrypt).img_options(imgOptions).build();
            RequestBody requestBody = new RequestBody.Builder().get_media_urls_body(body).build();
            // 需要关联类型进行监控
            sendRequest(inboxType, requestBody, null, MediaType.IMG.getValue());
        } else if ("file_ext_value_type_video".equalsIgnoreCase(fileType)) {
            ImLogger.d("GetMediaUrlHandler get fileType video");
            // Video needs both vid and cover uri from ext; if either is empty, the request stops
            // with ERROR_ILLEGAL_PARAMS.
            String vid = ext.get("s:file_ext_key_vid");
            String coverUri = ext.get("s:file_ext_key_video_cover_uri");
            if (TextUtils.isEmpty(vid)) {
                callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
                ImLogger.d("GetMediaUrlHandler video vid is null or empty");
                return;
            }
            if (TextUtils.isEmpty(coverUri)) {
                callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
                ImLogger.d("GetMediaUrlHandler video coverUri is null or empty");
                return;
            }
            List<VideoOption> videoOptions = new ArrayList<>();
            // One option ties the vid to its cover uri; MediaUrlInfo reads only the first video
            // option of the reply.
            VideoOption option = new VideoOption.Builder()
                    .vid(vid)
                    .cover_uri(coverUri).build();
            videoOptions.add(option);

            GetMediaUrlsRequestBody body = new GetMediaUrlsRequestBody.Builder()
                    .source_appid(IMClient.getInstance().getBridge().getAppId())
                    .uri(uri)
                    .media_type(MediaType.VIDEO.getValue())
                    .encrypted(isEncrypt).video_options(videoOptions).build();
            RequestBody requestBody = new RequestBody.Builder().get_media_urls_body(body).build();
            // 需要关联类型进行监控
            sendRequest(inboxType, requestBody, null, MediaType.VIDEO.getValue());
        } else if ("file_ext_value_type_audio".equalsIgnoreCase(fileType)) {
            ImLogger.d("GetMediaUrlHandler get fileType audio");
            List<AudioOption> audioOptions = new ArrayList<>();
            // Audio needs no further ext keys: the option's vid is the attachment uri itself.
            AudioOption audioOption = new AudioOption.Builder().vid(uri).build();
            audioOptions.add(audioOption);

            GetMediaUrlsRequestBody body = new GetMediaUrlsRequestBody.Builder()
                    .source_appid(IMClient.getInstance().getBridge().getAppId())
                    .uri(uri)
                    .media_type(MediaType.AUDIO.getValue())
                    .encrypted(isEncrypt).audio_options(audioOptions).build();
            RequestBody requestBody = new RequestBody.Builder().get_media_urls_body(body).build();
            // 需要关联类型进行监控
            sendRequest(inboxType, requestBody, null, MediaType.AUDIO.getValue());
        }
    }
}
