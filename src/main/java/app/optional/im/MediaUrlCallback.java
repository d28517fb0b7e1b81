package app.optional.im;

/**
 * Receives attachment progress. Success callbacks carry the whole attachment, failure callbacks
 * only the slice, with a flag telling whether a retry is wanted.
 */
public interface MediaUrlCallback {

    /**
     * 附件准备就绪
     *
     * @param attachment 附件
     */
    void onAttachmentReady(MediaAttachment attachment);

    /**
     * 附件准备就绪
     *
     * @param attachment 附件
     * @param cached     是否为缓存
     */
    void onAttachmentReady(MediaAttachment attachment, boolean cached);

    /**
     * 附件出错
     *
     * @param attachment 附件分片
     * @param retry      是否需要重试
     */
    void onAttachmentFailed(MediaSlice attachment, boolean retry);

    /**
     * 附件获取url成功
     *
     * @param attachment 附件
     * @param cached     是否为缓存
     */
    void onGetUrlSuccess(MediaAttachment attachment, boolean cached);


    /**
     * 附件获取url失败
     *
     * @param attachment 附件分片
     * @param retry      是否需要重试
     */
    void onGetUrlFail(MediaSlice attachment, boolean retry);
}
