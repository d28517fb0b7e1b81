/*
 * Uploads message attachments (images, videos and audio) through the TT uploader classes, then
 * asks the server for each uploaded file's address and reports every stage to registered listeners
 * on the main thread. uploadAttachments checks the message and fetches an upload token when the
 * cached one is incomplete. It then builds one uploader per attachment, registers a
 * MediaAttachment in uploadTasks under that uploader's hashCode, and starts the uploader on
 * TaskExecutor. Uploader callbacks find the task by that key to post progress, upload success or
 * failure. A completed upload starts requestFileUrl, and its result removes the task and posts the
 * address outcome. These outcomes pass through MessageHandler to the MediaUrlCallback listeners,
 * while uploadMessageAttachment instead answers its own callback directly.
 */
package app.optional.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.im.core.proto.MediaType;
import com.ss.ttuploader.TTImageInfo;
import com.ss.ttuploader.TTImageUploader;
import com.ss.ttuploader.TTImageUploaderListener;
import com.ss.ttuploader.TTVideoInfo;
import com.ss.ttuploader.TTVideoUploader;
import com.ss.ttuploader.TTVideoUploaderListener;
import com.ss.ttuploader.UploadEventManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadManager {
    /**
     * Cached token shared by all uploads. It is replaced whenever a token request made here
     * succeeds, including the refresh after a token check failure. uploadAttachment treats it as
     * usable only when it has at least one host, a non-empty token and a non-empty access key.
     */
    private UploadToken uploadTokenInfo;
    // 视频配置
    private PlayerConfig mVideoUploadConfig = new PlayerConfig();
    // 图片的配置
    private ImageUploadConfig imageUploadConfig = new ImageUploadConfig();
    // 音频的配置
    private AudioUploadConfig audioUploadConfig = new AudioUploadConfig();
    // 通用的配置信息
    private CommonUploadConfig commonUploadConfig = new CommonUploadConfig();
    // 各个消息类型
    private final static int MSG_PROGRESS = 1;
    /**
     * MSG_PROGRESS and MSG_UPLOAD_SUCCESS carry the live MediaAttachment taken from uploadTasks,
     * and MSG_UPLOAD_FAIL carries a newly built MediaSlice.
     */
    private final static int MSG_UPLOAD_SUCCESS = 2;
    private final static int MSG_UPLOAD_FAIL = 3;
    /**
     * The address codes follow the same split: MSG_GET_URL_SUCCESS carries a MediaAttachment with
     * its URLs applied, and MSG_GET_URL_FAIL carries a MediaSlice.
     */
    private final static int MSG_GET_URL_SUCCESS = 4;
    private final static int MSG_GET_URL_FAIL = 5;

    /**
     * Tasks in flight, keyed by the hashCode of the uploader that drives them, so an uploader
     * listener can find its task from that key alone. Every read or write holds this map's own
     * lock because uploader callbacks and executor tasks can arrive from other threads. An entry
     * lives from startUploadTask until an upload failure or an address outcome removes it. An
     * upload success keeps the entry so the later address step can still find it.
     */
    private Map<Integer, MediaAttachment> uploadTasks = new LinkedHashMap<>();
    /**
     * Copy-on-write, so the handler can iterate on the main thread while other threads add or
     * remove listeners without a ConcurrentModificationException.
     */
    private List<MediaUrlCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * posts. It holds the same list object, so listeners added later are seen.
     */
    private Handler handler = new MessageHandler(Looper.getMainLooper(), listeners);

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private UploadManager() {
    }

    /**
     * 单例模式
     *
     * @return 返回单例对象
     */
    public static UploadManager getInstance() {
        return SingletonHolder.getInstance();
    }


    /**
     * Holder idiom: INSTANCE is created when this class is first initialized, which is on the
     * first getInstance call. JVM class initialization makes that creation happen once even if
     * several threads call at the same time.
     */
    final static class SingletonHolder {
        private static final UploadManager INSTANCE = new UploadManager();

        private SingletonHolder() {
        }

        static UploadManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 获取上传TOKEN
     *
     * @param inboxType 收件箱类型
     * @param callback  回调
     */
    public void requestUploadToken(int inboxType, ResultCallback<UploadToken> callback) {
        // A new GetUploadTokenHandler is made for each request and nothing is cached here. Callers
        // that want the token reused must pass it to setUploadTokenInfo, as every internal token
        // request in this class does.
        new GetUploadTokenHandler(callback).requestUploadToken(inboxType);
    }

    /**
     * 获取附件的地址
     *
     * @param inboxType  收件箱类型
     * @param attachment 附件
     * @param callback   回调
     */
    public void requestFileUrl(int inboxType, AttachmentData attachment, ResultCallback<MediaUrlInfo> callback) {
        // A new GetMediaUrlHandler is made for each request. The upload listeners set the
        // attachment's uri (and for video its vid and cover uri) just before calling this.
        new GetMediaUrlHandler(callback).requestByAttachment(inboxType, attachment);
    }

    /**
     * 设置上传TOKEN信息
     */
    public void setUploadTokenInfo(UploadToken token) {
        // No null check: storing null makes the next uploadAttachment see no usable token and
        // request a new one.
        this.uploadTokenInfo = token;
    }

    /**
     * 上传消息附件
     *
     * @param inboxType
     * @param msg
     * @param callback
     */
    public void uploadMessageAttachment(int inboxType, Message msg, ResultCallback<MediaUrlInfo> callback) {
        // Precondition: the message has at least one attachment. Only the first one is used.
        AttachmentData attachment = msg.getAttachments().get(0);
        // The address lookup comes first. The edits and database insert below start only after it
        // succeeds, and a failure goes straight to the caller with nothing written.
        requestFileUrl(inboxType, attachment, new ResultCallback<MediaUrlInfo>() {
            @Override
            public void onSuccess(MediaUrlInfo mediaUrlInfo) {
                // 处理附件
                TaskExecutor.execute(new AsyncTask<MediaUrlInfo>() {
                    @Override
                    public MediaUrlInfo run() {
                        attachment.setRemoteUrl(mediaUrlInfo.getMediaUrl());
                        Map<String, String> ext = attachment.getExt();
                        // Images store preview and thumbnail URLs in ext, and video stores its
                        // cover URL. Any other media type gets only the remote URL set above.
                        if (mediaUrlInfo.getMediaType() == MediaType.IMG) {
                            ext.put("s:file_ext_key_preview_url", mediaUrlInfo.getPreviewUrl());
                            ext.put("s:file_ext_key_thumb_url", mediaUrlInfo.getThumbUrl());
                        } else if (mediaUrlInfo.getMediaType() == MediaType.VIDEO) {
                            ext.put("s:file_ext_key_video_cover_url", mediaUrlInfo.getVideoCoverUrl());
                        }
                        // Conversion happens only after the remote URL and ext entries have been
                        // written.
                        Message newMsg = MessageConverter.convert(msg);
                        MessageDao.inst().insert(newMsg);
                        return mediaUrlInfo;
                    }
                }, new TaskCallback<MediaUrlInfo>() {
                    @Override
                    public void onResult(MediaUrlInfo result) {
                        callback.onSuccess(result);
                    }
                });

            }

            @Override
            public void onFailure(ImError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * 设置图片上传配置
     *
     * @param config 配置对象
     */
    public void setImageUploadConfig(ImageUploadConfig config) {
        // A null config is ignored and the previous one is kept. A new config only affects
        // uploaders built afterwards, because createImageUploader copies its values once when it
        // builds an uploader.
        if (null == config) {
            return;
        }
        this.imageUploadConfig = config;
    }

    /**
     * 设置视频上传配置
     *
     * @param playerConfig 配置对象
     */
    public void setVideoUploadConfig(PlayerConfig playerConfig) {
        // Same rule as the image setter: null is ignored, and the config is only read when
        // createVideoUploader builds an uploader.
        if (null == playerConfig) {
            return;
        }
        this.mVideoUploadConfig = playerConfig;
    }

    /**
     * 设置音频上传配置
     *
     * @param audioUploadConfig 配置对象
     */
    public void setAudioUploadConfig(AudioUploadConfig audioUploadConfig) {
        // Null is ignored. The audio config is read only when createAudioUploader builds an
        // uploader, so running uploads keep their old settings.
        if (null == audioUploadConfig) {
            return;
        }
        this.audioUploadConfig = audioUploadConfig;
    }

    /**
     * 设置通用配置
     *
     * @param commonUploadConfig 配置对象
     */
    public void setCommonUploadConfig(CommonUploadConfig commonUploadConfig) {
        // Null is ignored and the current common config is kept.
        if (null == commonUploadConfig) {
            return;
        }
        this.commonUploadConfig = commonUploadConfig;
    }


    /**
     * 添加监听
     *
     * @param callback 监听
     */
    public void addListener(MediaUrlCallback callback) {
        // Null listeners are dropped here. Adding the same listener twice registers it twice, and
        // it is then called twice for each event.
        if (callback == null) {
            return;
        }
        listeners.add(callback);
    }

    /**
     * 取消注册监听
     *
     * @param callback 监听
     */
    public void unregisterListener(MediaUrlCallback callback) {
        if (null == callback) {
            return;
        }
        // List.remove drops only the first match, so a listener added twice stays registered once.
        listeners.remove(callback);
    }

    /**
     * 创建图片上传器
     *
     * @param inboxType       收件箱类型
     * @param position        当前位置
     * @param attachment      附件
     * @param attachmentCount 附件个数
     * @return 返回图片上传器
     */
    private TTImageUploader createImageUploader(int inboxType, int position, AttachmentData attachment, int attachmentCount) {
        // Any Throwable while building or configuring the uploader is logged and turned into a
        // null return. doRealUploadAttachment then reports that as an image upload failure.
        try {
            TTImageUploader uploader = new TTImageUploader();
            // The listener captures uploader, so each event is keyed by uploader.hashCode().
            // startUploadTask registers the task under that same key.
            uploader.setListener(new TTImageUploaderListener() {
                @Override
                public void onNotify(int what, long code, TTImageInfo info) {
                    // what == 3 is handled as completion. The task is marked uploaded, the image
                    // URI is stored on the attachment, and the address lookup starts. The lookup's
                    // result ends the task through handleGetUrlSuccess or handleGetUrlFail.
                    if (3 == what) {
                        ImLogger.debug(String.format("getImageUploader complete parameter=%s, index=%s, uri=%s",
                                String.valueOf(code), String.valueOf(position), null != info ? info.mImageUri : "null"));
                        // A null info still counts as success, with an empty URI. Images have no
                        // video id or cover, so both are passed as empty strings.
                        onUploadSuccess(uploader.hashCode(), null != info ? info.mImageUri : "", "", "");
                        // Set before requestFileUrl, which receives this attachment.
                        attachment.setUri(null != info ? info.mImageUri : "");
                        requestFileUrl(inboxType, attachment, new ResultCallback<MediaUrlInfo>() {
                            @Override
                            public void onSuccess(MediaUrlInfo mediaUrlInfo) {
                                handleGetUrlSuccess(uploader.hashCode(), mediaUrlInfo);
                            }

                            @Override
                            public void onFailure(ImError error) {
                                handleGetUrlFail(uploader.hashCode(), String.format("checkMsg=%s, statusMsg=%s",
                                        error.getCheckMsg(), error.getStatusMsg()));
                            }
                        });
                    } else if (4 == what) {
                        // what == 4 is handled as failure. The library's image events are added to
                        // the log line, and the task ends through handleUploadFail with the error
                        // code as its status, or "null" when info is missing.
                        String errorLog = UploadEventManager.instance.popAllImageEvents().toString();
                        ImLogger.debug(String.format("getImageUploader fail parameter=%s, index=%s, " +
                                        "errorCode=%s, errorLog=%s", String.valueOf(code), String.valueOf(position),
                                null != info ? String.valueOf(info.mErrcode) : "null", errorLog));
                        handleUploadFail(uploader.hashCode(), null != info ? String.valueOf(info.mErrcode) : "null");
                        // On TOKEN_CHECK_FAILED a new token is fetched and cached for later
                        // uploads. This attachment is not retried, because its task was already
                        // failed and removed just above.
                        if (null != info && info.mErrcode == ImErrorCodes.TOKEN_CHECK_FAILED) {
                            requestUploadToken(inboxType, new ResultCallback<UploadToken>() {
                                @Override
                                public void onSuccess(UploadToken uploadToken) {
                                    setUploadTokenInfo(uploadToken);
                                    ImLogger.debug(String.format("getImageUploader onNotify getToken result=%s",
                                            null != uploadToken ? uploadToken.getHosts() : null));
                                }

                                @Override
                                public void onFailure(ImError error) {
                                    ImLogger.error(String.format("getImageUploader onNotify getToken error=%s",
                                            JsonUtils.GSON.toJson(error)));
                                }
                            });
                        }
                    } else if (1 == what) {
                        // what == 1 is progress. mProgress is cast to int, and a missing info
                        // reports 0.
                        ImLogger.debug(String.format("getImageUploader progress=%s, index=%s",
                                null != info ? String.valueOf(info.mProgress) : "null", String.valueOf(position)));
                        updateProgress(uploader.hashCode(), null != info ? (int) info.mProgress : 0);
                    }
                }
            });

            // Settings are copied from imageUploadConfig when the uploader is created, so a later
            // setImageUploadConfig does not change an uploader that already exists.
            uploader.setSliceReTryCount(imageUploadConfig.getSliceRetryCount());
            uploader.setFileRetryCount(imageUploadConfig.getFileRetryCount());
            uploader.setSocketNum(imageUploadConfig.getThreadCount());
            uploader.setSliceTimeout(imageUploadConfig.getTimeoutSeconds());
            uploader.setUploadCookie(imageUploadConfig.getUploadCookie());
            uploader.setMaxFailTime(imageUploadConfig.getMaxFailTime());
            uploader.setSliceSize(imageUploadConfig.getChunkSize());
            uploader.setEnableHttps(imageUploadConfig.isEnableHttps());
            uploader.setOpenBoe(imageUploadConfig.isOpenBoe());
            return uploader;
        } catch (Throwable th) {
            ImLogger.error("getImageUploader error", th);
        }
        return null;
    }

    /**
     * 获取视频上传器
     *
     * @param inboxType       收件箱类型
     * @param position        当前位置
     * @param attachment      附件对象
     * @param attachmentCount 附件个数
     * @return 返回上传器
     */
    private TTVideoUploader createVideoUploader(int inboxType, int position, AttachmentData attachment, int attachmentCount) {
        // Any Throwable while building or configuring is logged and becomes null, which
        // doRealUploadAttachment reports as a video failure.
        try {
            TTVideoUploader uploader = new TTVideoUploader();
            // The video listener also implements network-check, external-string, log and stage
            // callbacks. Here the network check always returns 1, external strings are null, and
            // stage events are ignored.
            uploader.setListener(new TTVideoUploaderListener() {

                @Override
                public int videoUploadCheckNetState(int stateType, int stateCode) {
                    return 1;
                }

                @Override
                public String getStringFromExtern(int key) {
                    return null;
                }

                @Override
                public void onNotify(int what, long code, TTVideoInfo info) {
                    // For video, what == 0 is handled as completion and carries three results:
                    // mTosKey as the URI, the video id and the cover URI. All three go to the task
                    // and onto the attachment before the address lookup starts, with empty strings
                    // when info is null.
                    if (0 == what) {
                        ImLogger.debug(String.format("getVideoUploader complete parameter=%s, index=%s, uri=%s" +
                                        ", coverUri=%s, coverUrl=%s, vid=%s", String.valueOf(code),
                                String.valueOf(position), null != info ? info.mTosKey : "null",
                                null != info ? info.mCoverUri : "null",
                                null != info ? info.mCoverUrl : "null",
                                null != info ? info.mVideoId : "null"));
                        onUploadSuccess(uploader.hashCode(), null != info ? info.mTosKey : "",
                                null != info ? info.mVideoId : "", null != info ? info.mCoverUri : "");
                        attachment.setUri(null != info ? info.mTosKey : "");
                        attachment.setVid(null != info ? info.mVideoId : "");
                        attachment.setCoverUri(null != info ? info.mCoverUri : "");
                        requestFileUrl(inboxType, attachment, new ResultCallback<MediaUrlInfo>() {
                            @Override
                            public void onSuccess(MediaUrlInfo mediaUrlInfo) {
                                handleGetUrlSuccess(uploader.hashCode(), mediaUrlInfo);
                            }

                            @Override
                            public void onFailure(ImError error) {
                                handleGetUrlFail(uploader.hashCode(), String.format("checkMsg=%s, statusMsg=%s",
                                        error.getCheckMsg(), error.getStatusMsg()));
                            }
                        });
                    } else if (1 == what) {
                        // what == 1 is progress, as on the image path, with 0 when info is
                        // missing.
                        ImLogger.debug(String.format("getVideoUploader progress parameter=%s, index=%s, progress=%s",
                                String.valueOf(code), String.valueOf(position),
                                null != info ? String.valueOf(info.mProgress) : "0"));
                        updateProgress(uploader.hashCode(), null != info ? (int) info.mProgress : 0);
                    } else if (2 == what) {
                        // what == 2 is failure for video. The general event log from popAllEvents
                        // is used rather than the image one, and the failure is logged at error
                        // level.
                        String errorLog = UploadEventManager.instance.popAllEvents().toString();
                        ImLogger.error(String.format("getVideoUploader fail parameter=%s, index=%s, " +
                                        "errorCode=%s, errorLog=%s", String.valueOf(code), String.valueOf(position),
                                null != info ? String.valueOf(info.mErrcode) : "null", errorLog));
                        handleUploadFail(uploader.hashCode(), null != info ? String.valueOf(info.mErrcode) : "null");
                        // Same refresh as the image path: the new token only serves later uploads,
                        // and this task stays failed.
                        if (null != info && info.mErrcode == ImErrorCodes.TOKEN_CHECK_FAILED) {
                            requestUploadToken(inboxType, new ResultCallback<UploadToken>() {
                                @Override
                                public void onSuccess(UploadToken uploadToken) {
                                    setUploadTokenInfo(uploadToken);
                                    ImLogger.debug(String.format("getVideoUploader onNotify getToken result=%s",
                                            null != uploadToken ? uploadToken.getHosts() : null));
                                }

                                @Override
                                public void onFailure(ImError error) {
                                    ImLogger.error(String.format("getVideoUploader onNotify getToken error=%s",
                                            JsonUtils.GSON.toJson(error)));
                                }
                            });
                        }
                    }
                }

                @Override
                public void onLog(int what, int code, String info) {
                    // Library log lines are forwarded to the debug log, tagged with the attachment
                    // position.
                    ImLogger.debug(String.format("getVideoUploader onLog index=%s, what=%s, code=%s, info=%s",
                            String.valueOf(position), String.valueOf(what), String.valueOf(code), info));
                }

                @Override
                public void onUploadVideoStage(int stage, long code) {
                }
            });

            // All video settings are read from mVideoUploadConfig once, when the uploader is
            // built.
            uploader.setFileRetryCount(mVideoUploadConfig.getFileRetryCount());
            uploader.setSliceReTryCount(mVideoUploadConfig.getSliceRetryCount());
            uploader.setSliceSize(mVideoUploadConfig.getChunkSize());
            uploader.setSocketNum(mVideoUploadConfig.getThreadCount());
            uploader.setSliceTimeout(mVideoUploadConfig.getTimeoutSeconds());
            uploader.setUploadCookie(mVideoUploadConfig.getUploadCookie());
            uploader.setPoster(mVideoUploadConfig.getPoster());
            uploader.setMaxFailTime(mVideoUploadConfig.getMaxFailTime());
            uploader.setEnableQuic(mVideoUploadConfig.getEnableQuic());
            uploader.setEnableExternNet(mVideoUploadConfig.getPrepareCount());
            uploader.setEnablePostMethod(mVideoUploadConfig.getMaxRetry());
            uploader.setTcpOpenTimeOutMilliSec(mVideoUploadConfig.getTimeoutMs());
            uploader.setEnableFiletryHttps(mVideoUploadConfig.getCacheMode());
            uploader.setEnableHttps(mVideoUploadConfig.isEnableHttps());
            uploader.setEnableExternDNS(mVideoUploadConfig.getBufferMs());
            uploader.setOpenBoe(mVideoUploadConfig.isOpenBoe());
            return uploader;
        } catch (Throwable th) {
            ImLogger.error("getVideoUploader error", th);
        }
        return null;
    }

    /**
     * 创建音频上传器
     *
     * @param inboxType       收件箱类型
     * @param position        当前位置
     * @param attachment      附件
     * @param attachmentCount 附件个数
     * @return 返回上传器
     */
    private TTImageUploader createAudioUploader(int inboxType, int position, AttachmentData attachment, int attachmentCount) {
        // Audio files also use TTImageUploader, with audioUploadConfig supplying the settings.
        // Otherwise the flow matches the image path.
        try {
            TTImageUploader uploader = new TTImageUploader();
            // Same event codes as the image listener: 3 is completion, 4 is failure and 1 is
            // progress. Only the log tags and the config differ.
            uploader.setListener(new TTImageUploaderListener() {
                @Override
                public void onNotify(int what, long code, TTImageInfo info) {
                    if (3 == what) {
                        ImLogger.debug(String.format("getAudioUploader complete parameter=%s, index=%s, uri=%s",
                                String.valueOf(code), String.valueOf(position), null != info ? info.mImageUri : "null"));
                        onUploadSuccess(uploader.hashCode(), null != info ? info.mImageUri : "", "", "");
                        attachment.setUri(null != info ? info.mImageUri : "");
                        requestFileUrl(inboxType, attachment, new ResultCallback<MediaUrlInfo>() {
                            @Override
                            public void onSuccess(MediaUrlInfo mediaUrlInfo) {
                                handleGetUrlSuccess(uploader.hashCode(), mediaUrlInfo);
                            }

                            @Override
                            public void onFailure(ImError error) {
                                handleGetUrlFail(uploader.hashCode(), String.format("checkMsg=%s, statusMsg=%s",
                                        error.getCheckMsg(), error.getStatusMsg()));
                            }
                        });
                    } else if (4 == what) {
                        String errorLog = UploadEventManager.instance.popAllImageEvents().toString();
                        ImLogger.debug(String.format("getAudioUploader fail parameter=%s, index=%s, " +
                                        "errorCode=%s, errorLog=%s", String.valueOf(code), String.valueOf(position),
                                null != info ? String.valueOf(info.mErrcode) : "null", errorLog));
                        handleUploadFail(uploader.hashCode(), null != info ? String.valueOf(info.mErrcode) : "null");
                        if (null != info && info.mErrcode == ImErrorCodes.TOKEN_CHECK_FAILED) {
                            // Fetches and caches a new token for later uploads. This audio task
                            // has already been removed as failed.
                            requestUploadToken(inboxType, new ResultCallback<UploadToken>() {
                                @Override
                                public void onSuccess(UploadToken uploadToken) {
                                    setUploadTokenInfo(uploadToken);
                                    ImLogger.debug(String.format("getAudioUploader onNotify getToken result=%s",
                                            null != uploadToken ? uploadToken.getHosts() : null));
                                }

                                @Override
                                public void onFailure(ImError error) {
                                    ImLogger.error(String.format("getAudioUploader onNotify getToken error=%s",
                                            JsonUtils.GSON.toJson(error)));
                                }
                            });
                        }
                    } else if (1 == what) {
                        ImLogger.debug(String.format("getAudioUploader progress=%s, index=%s",
                                null != info ? String.valueOf(info.mProgress) : "null", String.valueOf(position)));
                        updateProgress(uploader.hashCode(), null != info ? (int) info.mProgress : 0);
                    }
                }
            });

            // Copied from audioUploadConfig when the uploader is created.
            uploader.setSliceReTryCount(audioUploadConfig.getSliceRetryCount());
            uploader.setFileRetryCount(audioUploadConfig.getFileRetryCount());
            uploader.setSocketNum(audioUploadConfig.getThreadCount());
            uploader.setSliceTimeout(audioUploadConfig.getTimeoutSeconds());
            uploader.setUploadCookie(audioUploadConfig.getUploadCookie());
            uploader.setMaxFailTime(audioUploadConfig.getMaxFailTime());
            uploader.setSliceSize(audioUploadConfig.getChunkSize());
            uploader.setEnableHttps(audioUploadConfig.isEnableHttps());
            uploader.setOpenBoe(audioUploadConfig.isOpenBoe());
            return uploader;
        } catch (Throwable th) {
            ImLogger.error("getImageUploader error", th);
        }
        return null;
    }

    /**
     * 上传附件
     *
     * @param inboxType 收件箱类型
     * @param msg       消息对象
     */
    public void uploadAttachments(int inboxType, Message msg) {
        // Early exits here post MSG_UPLOAD_FAIL with position -1 and attachmentCount -1, since no
        // single attachment is involved. A null message also uses uuid "-1".
        if (null == msg) {
            ImLogger.error("uploadAttachments msg is null");
            handleUploadFail("-1", MediaType.OTHER, -1, "uploadAttachments msg is null", -1);
            return;
        }
        String msgId = msg.getUuid();
        if (TextUtils.isEmpty(msgId)) {
            ImLogger.error("uploadAttachments msg uuid is null or empty");
            handleUploadFail("-1", MediaType.OTHER, -1, "uploadAttachments msg uuid is null or empty", -1);
            return;
        }
        List<AttachmentData> attachmentList = msg.getAttachments();
        if (null == attachmentList || attachmentList.isEmpty()) {
            ImLogger.error("uploadAttachments attachmentList is null or empty");
            handleUploadFail(msg.getUuid(), MediaType.OTHER, -1, "uploadAttachments attachmentList is null or empty", -1);
            return;
        }
        // Each attachment becomes its own task with its index as position. Listeners spot the last
        // one by position + 1 >= attachmentCount: with three attachments, only index 2 gives 3 >=
        // 3. That flag marks the highest index, not the last upload to finish.
        int attachmentCount = attachmentList.size();
        for (int i = 0; i < attachmentCount; i++) {
            uploadAttachment(inboxType, msgId, i, attachmentList.get(i), attachmentCount);
        }
    }

    /**
     * 上传附件
     *
     * @param inboxType       收件箱类型
     * @param uuid            消息的UUID
     * @param position        当前的索引
     * @param attachment      附件对象
     * @param attachmentCount 附件的个数
     */
    private void uploadAttachment(int inboxType, String uuid, int position, AttachmentData attachment, int attachmentCount) {
        // The same checks run again in doRealUploadAttachment, which can also be reached later
        // from the token callback.
        if (TextUtils.isEmpty(uuid)) {
            ImLogger.error("uploadAttachment uuid is null or empty");
            handleUploadFail("-1", MediaType.OTHER, position, "uploadAttachment uuid is null or empty", attachmentCount);
            return;
        }
        if (null == attachment) {
            ImLogger.error("uploadAttachment attachment is null");
            handleUploadFail(uuid, MediaType.OTHER, position, "uploadAttachment attachment is null", attachmentCount);
            return;
        }
        Map<String, String> extensionInfo = attachment.getExt();
        if (null == extensionInfo || extensionInfo.isEmpty()) {
            ImLogger.error("uploadAttachment attachment ext is null or empty");
            handleUploadFail(uuid, MediaType.OTHER, position, "uploadAttachment attachment ext is null or empty", attachmentCount);
            return;
        }
        if (TextUtils.isEmpty(attachment.getLocalPath())) {
            ImLogger.error("uploadAttachment path is null or empty");
            handleUploadFail(uuid, MediaType.OTHER, position, "uploadAttachment path is null or empty", attachmentCount);
            return;
        }
        // The type comes from the ext key s:file_ext_key_type. The comparisons below ignore case.
        String fileType = extensionInfo.get("s:file_ext_key_type");
        if (TextUtils.isEmpty(fileType)) {
            ImLogger.error("uploadAttachment fileType is null or empty ");
            handleUploadFail(uuid, MediaType.OTHER, position, "uploadAttachment fileType is null or empty", attachmentCount);
            return;
        }
        // The generic file type is rejected before any token work is done.
        if ("file_ext_value_type_file".equalsIgnoreCase(fileType)) {
            ImLogger.error("uploadAttachment fileType file_ext_value_type_file is not support yet");
            handleUploadFail(uuid, MediaType.OTHER, position, "uploadAttachment fileType file_ext_value_type_file is not support yet", attachmentCount);
            return;
        }
        // The cached token is usable only with a non-empty host list, token and access key.
        // Otherwise a token is fetched first and the upload resumes from its callback.
        if (null == uploadTokenInfo || null == uploadTokenInfo.getHosts()
                || uploadTokenInfo.getHosts().isEmpty()
                || TextUtils.isEmpty(uploadTokenInfo.getToken())
                || TextUtils.isEmpty(uploadTokenInfo.getAccessKey())) {
            ImLogger.error("uploadAttachment uploadTokenInfo need request");
            requestUploadToken(inboxType, new ResultCallback<UploadToken>() {
                @Override
                public void onSuccess(UploadToken uploadToken) {
                    setUploadTokenInfo(uploadToken);
                    ImLogger.debug(String.format("uploadAttachment getUploadToken result=%s", null != uploadToken ? uploadToken.getHosts() : null));
                    // Passes the field rather than the callback argument; after setUploadTokenInfo
                    // they are the same object, and doRealUploadAttachment checks it again. When
                    // several attachments arrive without a token, each one can make its own token
                    // request.
                    doRealUploadAttachment(inboxType, uuid, position, attachment, attachmentCount, uploadTokenInfo);
                }

                @Override
                public void onFailure(ImError error) {
                    String errorMessage = String.format("uploadFiles getUploadToken error=%s", JsonUtils.GSON.toJson(error));
                    ImLogger.error(errorMessage);
                    // A token failure is posted as MSG_GET_URL_FAIL with MediaType.OTHER, so
                    // listeners get it through onGetUrlFail rather than onAttachmentFailed.
                    sendGetUrlFailMessage(uuid, MediaType.OTHER, position, errorMessage, attachmentCount);
                }
            });
            return;
        }
        // With a usable cached token the upload starts without waiting for a token request.
        doRealUploadAttachment(inboxType, uuid, position, attachment, attachmentCount, uploadTokenInfo);
    }

    /**
     * 处理附件的上传
     *
     * @param inboxType       收件箱类型
     * @param uuid            消息的UUID
     * @param position        当前的位置
     * @param attachment      附件的类型
     * @param attachmentCount 附件的个数
     * @param uploadToken     附件的token
     */
    private void doRealUploadAttachment(int inboxType, String uuid, int position, AttachmentData attachment, int attachmentCount, UploadToken uploadToken) {
        // These checks also guard the path that arrives from the token callback, where the token
        // has just been replaced.
        if (TextUtils.isEmpty(uuid)) {
            ImLogger.error("doRealUploadAttachment uuid is null or empty");
            handleUploadFail("-1", MediaType.OTHER, position, "doRealUploadAttachment uuid is null or empty position=" + position, attachmentCount);
            return;
        }
        if (null == attachment) {
            ImLogger.error("doRealUploadAttachment attachment is null position=" + position);
            handleUploadFail("-1", MediaType.OTHER, position, "doRealUploadAttachment attachment is null position=" + position, attachmentCount);
            return;
        }
        Map<String, String> extensionInfo = attachment.getExt();
        if (null == extensionInfo || extensionInfo.isEmpty()) {
            ImLogger.error("doRealUploadAttachment attachment ext is null or empty position=" + position);
            handleUploadFail(uuid, MediaType.OTHER, position, "doRealUploadAttachment attachment ext is null or empty position=" + position, attachmentCount);
            return;
        }
        final String localPath = attachment.getLocalPath();
        if (TextUtils.isEmpty(localPath)) {
            ImLogger.error("doRealUploadAttachment localPath is null or empty position=" + position);
            handleUploadFail(uuid, MediaType.OTHER, position, "doRealUploadAttachment localPath is null or empty position=" + position, attachmentCount);
            return;
        }
        String fileType = extensionInfo.get("s:file_ext_key_type");
        if (TextUtils.isEmpty(fileType)) {
            ImLogger.error("doRealUploadAttachment fileType is null or empty position=" + position);
            handleUploadFail(uuid, MediaType.OTHER, position, "doRealUploadAttachment fileType is null or empty position=" + position, attachmentCount);
            return;
        }
        if ("file_ext_value_type_file".equalsIgnoreCase(fileType)) {
            ImLogger.error("doRealUploadAttachment fileType file_ext_value_type_file is not support yet position=" + position);
            handleUploadFail(uuid, MediaType.OTHER, position, "doRealUploadAttachment fileType file_ext_value_type_file is not support yet position=" + position, attachmentCount);
            return;
        }
        // An unusable token at this point means the fetched one was incomplete. The failure
        // carries the media type taken from fileType; for example "FILE_EXT_VALUE_TYPE_VIDEO" maps
        // to VIDEO because the matching ignores case.
        if (null == uploadToken || null == uploadToken.getHosts()
                || uploadToken.getHosts().isEmpty()
                || TextUtils.isEmpty(uploadToken.getToken())
                || TextUtils.isEmpty(uploadToken.getAccessKey())) {
            ImLogger.error("doRealUploadAttachment uploadTokenInfo invalid position=" + position);
            MediaType mediaType = getMediaType(fileType);
            handleUploadFail(uuid, mediaType, position, "doRealUploadAttachment uploadTokenInfo invalid position=" + position, attachmentCount);
            return;
        }
        // Only image, video and audio start an upload. Any other non-empty type that is not the
        // file type is reported as a failure.
        if ("file_ext_value_type_image".equalsIgnoreCase(fileType)) {
            final TTImageUploader uploader = createImageUploader(inboxType, position, attachment, attachmentCount);
            if (uploader == null) {
                ImLogger.error("doRealUploadAttachment upload image failed to instance TTImageUploader position=" + position);
                handleUploadFail(uuid, MediaType.IMG, position, "doRealUploadAttachment upload image failed to instance TTImageUploader position=" + position, attachmentCount);
                return;
            }
            // The task id is the uploader's hashCode, the key that every event from its listener
            // uses.
            final MediaAttachment mediaAttachment = new MediaAttachment(uploader.hashCode(), MediaType.IMG,
                    uuid, position, attachmentCount);
            // The task is put in uploadTasks before the runnable is queued, so events from start()
            // find it.
            startUploadTask(new Runnable() {
                @Override
                public void run() {
                    ImLogger.debug("doRealUploadAttachment upload image localPath=" + localPath + " position=" + position);
                    // Token and access key are checked again on the executor thread. If either is
                    // empty, the hash-keyed handleUploadFail removes the task just registered and
                    // reports it.
                    if (TextUtils.isEmpty(uploadToken.getToken())
                            || TextUtils.isEmpty(uploadToken.getAccessKey())) {
                        ImLogger.debug("doRealUploadAttachment upload image uploadTokenInfo invalid position=" + position);
                        handleUploadFail(uploader.hashCode(), "doRealUploadAttachment upload image uploadTokenInfo invalid position=" + position);
                    } else {
                        // Only the first host is used. The local path is passed as a one-element
                        // array with a count of 1.
                        uploader.setImageUploadDomain(uploadToken.getHosts().get(0));
                        uploader.setFilePath(1, new String[]{localPath});
                        uploader.setAuthorization(uploadToken.getToken());
                        uploader.setUserKey(uploadToken.getAccessKey());
                        uploader.start();
                    }
                }
            }, mediaAttachment);
        } else if ("file_ext_value_type_video".equalsIgnoreCase(fileType)) {
            final TTVideoUploader videoUploader = createVideoUploader(inboxType, position, attachment, attachmentCount);
            if (videoUploader == null) {
                ImLogger.error("doRealUploadAttachment upload video failed to instance TTVideoUploader position=" + position);
                handleUploadFail(uuid, MediaType.VIDEO, position, "doRealUploadAttachment upload video failed to instance TTVideoUploader position=" + position, attachmentCount);
                return;
            }
            // Keyed by videoUploader.hashCode(), which is the key its listener reports under.
            final MediaAttachment mediaAttachment = new MediaAttachment(videoUploader.hashCode(), MediaType.VIDEO,
                    uuid, position, attachmentCount);
            startUploadTask(new Runnable() {
                @Override
                public void run() {
                    ImLogger.debug("doRealUploadAttachment upload video localPath=" + localPath + " position=" + position);
                    if (TextUtils.isEmpty(uploadToken.getToken())
                            || TextUtils.isEmpty(uploadToken.getAccessKey())) {
                        ImLogger.debug("doRealUploadAttachment upload video uploadTokenInfo invalid position=" + position);
                        handleUploadFail(videoUploader.hashCode(), "doRealUploadAttachment upload video uploadTokenInfo invalid position=" + position);
                    } else {
                        // Video takes the path through setPathName rather than an array, and the
                        // host through setVideoUploadDomain.
                        videoUploader.setVideoUploadDomain(uploadToken.getHosts().get(0));
                        videoUploader.setPathName(localPath);
                        videoUploader.setAuthorization(uploadToken.getToken());
                        videoUploader.setUserKey(uploadToken.getAccessKey());
                        videoUploader.start();
                    }
                }
            }, mediaAttachment);
        } else if ("file_ext_value_type_audio".equalsIgnoreCase(fileType)) {
            // Audio uses the image uploader class, built with the audio config.
            final TTImageUploader uploader = createAudioUploader(inboxType, position, attachment, attachmentCount);
            if (uploader == null) {
                ImLogger.error("doRealUploadAttachment upload audio failed to instance TTImageUploader position=" + position);
                handleUploadFail(uuid, MediaType.AUDIO, position, "doRealUploadAttachment upload audio failed to instance TTImageUploader position=" + position, attachmentCount);
                return;
            }
            final MediaAttachment mediaAttachment = new MediaAttachment(uploader.hashCode(), MediaType.AUDIO,
                    uuid, position, attachmentCount);
            startUploadTask(new Runnable() {
                @Override
                public void run() {
                    ImLogger.debug("doRealUploadAttachment upload audio localPath=" + localPath + " position=" + position);
                    if (TextUtils.isEmpty(uploadToken.getToken())
                            || TextUtils.isEmpty(uploadToken.getAccessKey())) {
                        ImLogger.debug("doRealUploadAttachment upload audio uploadTokenInfo invalid position=" + position);
                        handleUploadFail(uploader.hashCode(), "doRealUploadAttachment upload audio uploadTokenInfo invalid position=" + position);
                    } else {
                        // Same calls as the image path: first host, one-element path array, then
                        // token and access key before start.
                        uploader.setImageUploadDomain(uploadToken.getHosts().get(0));
                        uploader.setFilePath(1, new String[]{localPath});
                        uploader.setAuthorization(uploadToken.getToken());
                        uploader.setUserKey(uploadToken.getAccessKey());
                        uploader.start();
                    }
                }
            }, mediaAttachment);
        } else {
            ImLogger.error("doRealUploadAttachment fileType " + fileType + " is not supported position=" + position);
            handleUploadFail(uuid, MediaType.OTHER, position, "doRealUploadAttachment fileType " + fileType + " is not supported position=" + position, attachmentCount);
        }
    }

    /**
     * 获取多媒体类型
     *
     * @param fileType 文件类型
     * @return 返回媒体类型的枚举
     */
    private MediaType getMediaType(String fileType) {
        // A null or unknown fileType gives OTHER. Calling equalsIgnoreCase on the constant returns
        // false for null instead of throwing.
        MediaType mediaType = MediaType.OTHER;
        if ("file_ext_value_type_image".equalsIgnoreCase(fileType)) {
            mediaType = MediaType.IMG;
        } else if ("file_ext_value_type_video".equalsIgnoreCase(fileType)) {
            mediaType = MediaType.VIDEO;
        } else if ("file_ext_value_type_audio".equalsIgnoreCase(fileType)) {
            mediaType = MediaType.AUDIO;
        }
        return mediaType;
    }

    /**
     * 地址获取成功的回调处理
     *
     * @param hashCode     id
     * @param mediaUrlInfo 地址信息
     */
    private void handleGetUrlSuccess(int hashCode, MediaUrlInfo mediaUrlInfo) {
        // Address success ends the task, so its entry is removed as on the failure paths.
        synchronized (uploadTasks) {
            // A missing entry means the task has already ended, so a late result is dropped
            // without notifying anyone.
            MediaAttachment mediaAttachment = uploadTasks.get(hashCode);
            if (null == mediaAttachment) {
                return;
            }
            uploadTasks.remove(hashCode);
            // URLs are applied to the stored MediaAttachment, which is then posted. It is no
            // longer in the map, so no later event changes it.
            mediaAttachment.applyMediaUrls(mediaUrlInfo);
            // Posting inside the lock only queues the message. Listeners run later on the main
            // thread.
            handler.sendMessage(handler.obtainMessage(MSG_GET_URL_SUCCESS, mediaAttachment));
        }
    }

    /**
     * 通知获取地址失败
     *
     * @param hashCode 任务ID
     * @param errorMsg 错误的描述
     */
    private void handleGetUrlFail(int hashCode, String errorMsg) {
        synchronized (uploadTasks) {
            MediaAttachment mediaAttachment = uploadTasks.get(hashCode);
            if (mediaAttachment == null) {
                return;
            }
            uploadTasks.remove(hashCode);
            // The task's uuid, type, position and count are copied into a new MediaSlice, which is
            // what listeners receive instead of the MediaAttachment.
            sendGetUrlFailMessage(mediaAttachment.getUuid(),
                    mediaAttachment.getMediaType(),
                    mediaAttachment.getPosition(),
                    errorMsg,
                    mediaAttachment.getAttachmentCount());
        }
    }

    /**
     * 发送获取地址失败的消息
     *
     * @param uuid            消息ID
     * @param mediaType       媒体类型
     * @param position        当前的位置
     * @param errorMsg        错误的信息
     * @param attachmentCount 附件的个数
     */
    private void sendGetUrlFailMessage(String uuid, MediaType mediaType, int position, String errorMsg, int attachmentCount) {
        // Posts a new MediaSlice and needs no task entry, so it also serves the token failure that
        // happens before any task exists.
        handler.sendMessage(handler.obtainMessage(MSG_GET_URL_FAIL, new MediaSlice(uuid,
                mediaType, position, errorMsg, attachmentCount)));
    }

    /**
     * 文件上传成功的回调
     *
     * @param hashCode     任务ID
     * @param uri          文件的URI
     * @param vid          视频的ID(仅用于视频)
     * @param coverUri     视频封面的URI(仅用于视频)
     */
    private void onUploadSuccess(int hashCode, String uri, String vid, String coverUri) {
        // The entry stays in the map after success, and is removed only once the address lookup
        // finishes.
        synchronized (uploadTasks) {
            MediaAttachment attachment = uploadTasks.get(hashCode);
            if (null != attachment) {
                attachment.setUri(uri);
                attachment.setVid(vid);
                attachment.setVideoCoverUri(coverUri);
                // The same mutable object is posted. A listener may therefore see fields changed
                // by later events for this task, such as the URLs applied on address success.
                handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_SUCCESS, attachment));
            }
        }
    }

    /**
     * 更新进度
     *
     * @param taskId   任务ID
     * @param progress 当前的进度
     */
    private void updateProgress(int taskId, int progress) {
        // Only the lookup holds the lock. setProgress and the post happen outside it.
        MediaAttachment attachment;
        synchronized (uploadTasks) {
            attachment = uploadTasks.get(taskId);
        }
        if (attachment != null) {
            // Progress is stored on the shared MediaAttachment. A listener reads the value present
            // when the message is handled, which can be newer than the one that caused this post.
            attachment.setProgress(progress);
            handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, attachment));
        }
    }

    /**
     * 上传失败的处理
     *
     * @param hashCode 任务ID
     * @param status   错误的状态
     */
    final void handleUploadFail(int hashCode, String status) {
        // Hash-keyed failure: finds the task, removes it and passes its details to the
        // String-keyed overload. Nothing is posted when the task is unknown.
        synchronized (uploadTasks) {
            MediaAttachment attachment = uploadTasks.get(hashCode);
            if (attachment == null) {
                return;
            }
            uploadTasks.remove(hashCode);
            // The entry is removed before this, so later events from the same
            // uploader find nothing and are dropped, and each task reports failure once.
            handleUploadFail(attachment.getUuid(), attachment.getMediaType(),
                    attachment.getPosition(), status, attachment.getAttachmentCount());
        }
    }

    /**
     * 处理上传失败的回调
     *
     * @param uuid            消息的UUID
     * @param type            文件类型
     * @param index           位置
     * @param status          状态
     * @param attachmentCount 附件的个数
     */
    private void handleUploadFail(String uuid, MediaType type, int index, String status, int attachmentCount) {
        // Every upload failure, hash-keyed or not, ends here as a MSG_UPLOAD_FAIL carrying a new
        // MediaSlice.
        handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_FAIL, new MediaSlice(uuid,
                type, index, status, attachmentCount)));
    }

    /**
     * 登记并启动上传任务
     */
    private void startUploadTask(final Runnable runnable, final MediaAttachment attachment) {
        // Registration must come before execution. If the runnable ran first, early listener
        // events would find no task and be dropped.
        synchronized (uploadTasks) {
            uploadTasks.put(attachment.getId(), attachment);
        }
        // The runnable is wrapped in an AsyncTask with no callback, and its Boolean result is
        // discarded.
        TaskExecutor.execute(new AsyncTask<Boolean>() {
            @Override
            public Boolean run() {
                runnable.run();
                return true;
            }
        }, null);
    }

    /**
     * 更新状态的回调
     */
    static class MessageHandler extends Handler {
        /**
         * The same list object as UploadManager.listeners, shared by reference.
         */
        private List<MediaUrlCallback> listeners;

        public MessageHandler(Looper mainLooper, List<MediaUrlCallback> handlerList) {
            super(mainLooper);
            listeners = handlerList;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Codes not listed fall out of the switch and are ignored. Each case casts obj to the
            // type its sender posted.
            switch (msg.what) {
                case MSG_PROGRESS: {
                    MediaAttachment attachment = (MediaAttachment) msg.obj;
                    if (attachment != null) {
                        notifyProgress(attachment);
                    }
                }
                break;
                case MSG_UPLOAD_SUCCESS: {
                    MediaAttachment attachment = (MediaAttachment) msg.obj;
                    if (null != attachment) {
                        notifyUploadSuccess(attachment);
                    }
                }
                break;
                case MSG_UPLOAD_FAIL: {
                    MediaSlice mediaSlice = (MediaSlice) msg.obj;
                    if (mediaSlice != null) {
                        notifyUploadFail(mediaSlice);
                    }
                }
                break;
                case MSG_GET_URL_SUCCESS: {
                    MediaAttachment attachment = (MediaAttachment) msg.obj;
                    if (null != attachment) {
                        notifyGetUrlSuccess(attachment);
                    }
                }
                break;
                case MSG_GET_URL_FAIL: {
                    MediaSlice mediaSlice = (MediaSlice) msg.obj;
                    if (null != mediaSlice) {
                        notifyGetUrlFail(mediaSlice);
                    }
                }
                break;
            }
        }

        /**
         * 处理进度的更新
         *
         * @param attachment
         */
        private void notifyProgress(MediaAttachment attachment) {
            // Progress uses the single-argument onAttachmentReady, with no last-item flag.
            if (listeners == null) {
                return;
            }
            for (MediaUrlCallback callback : listeners) {
                if (callback != null) {
                    callback.onAttachmentReady(attachment);
                }
            }
        }

        /**
         * 通知上传成功
         *
         * @param mediaAttachment
         */
        private void notifyUploadSuccess(MediaAttachment mediaAttachment) {
            if (listeners == null) {
                return;
            }
            for (MediaUrlCallback callback : listeners) {
                if (callback != null) {
                    // The flag is true only for the last attachment of the message: position plus
                    // one reaches the attachment count, so the third of three gives 2 + 1 >= 3.
                    callback.onAttachmentReady(mediaAttachment, (mediaAttachment.getPosition() + 1) >= mediaAttachment.getAttachmentCount());
                }
            }
        }

        /**
         * 通知上传失败
         *
         * @param mediaSlice
         */
        private void notifyUploadFail(MediaSlice mediaSlice) {
            // Every registered listener gets the failure; a null entry in the list is skipped.
            if (listeners == null) {
                return;
            }
            for (MediaUrlCallback callback : listeners) {
                if (callback != null) {
                    // The last-item flag for failures comes from isLastAttachment, not from the
                    // position arithmetic used on success.
                    callback.onAttachmentFailed(mediaSlice, mediaSlice.isLastAttachment());
                }
            }
        }

        /**
         * 处理获取下载地址成功的逻辑
         *
         * @param info 下载信息
         */
        private void notifyGetUrlSuccess(MediaAttachment info) {
            if (listeners == null) {
                return;
            }
            for (MediaUrlCallback callback : listeners) {
                if (callback != null) {
                    // Same position rule as upload success: position + 1 >= count, so position 1
                    // of 2 gives true.
                    callback.onGetUrlSuccess(info, (info.getPosition() + 1) >= info.getAttachmentCount());
                }
            }
        }

        /**
         * 处理获取下载地址失败的逻辑
         *
         * @param mediaSlice 媒体分片
         */
        private void notifyGetUrlFail(MediaSlice mediaSlice) {
            if (listeners == null) {
                return;
            }
            for (MediaUrlCallback callback : listeners) {
                if (callback != null) {
                    // As with upload failures, the last-item flag comes from the MediaSlice.
                    callback.onGetUrlFail(mediaSlice, mediaSlice.isLastAttachment());
                }
            }
        }
    }
}
