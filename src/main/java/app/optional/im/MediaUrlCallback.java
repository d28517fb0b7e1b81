package app.optional.im;

/**
 * Receives attachment progress. Success callbacks carry the whole attachment, failure callbacks
 * only the slice, with a flag telling whether it was the message's last attachment.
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
     * @param finished   是否为最后一个附件
     */
    void onAttachmentReady(MediaAttachment attachment, boolean finished);

    /**
     * 附件出错
     *
     * @param attachment 附件分片
     * @param finished   是否为最后一个附件
     */
    void onAttachmentFailed(MediaSlice attachment, boolean finished);

    /**
     * 附件获取url成功
     *
     * @param attachment 附件
     * @param finished   是否为最后一个附件
     */
    void onGetUrlSuccess(MediaAttachment attachment, boolean finished);


    /**
     * 附件获取url失败
     *
     * @param attachment 附件分片
     * @param finished   是否为最后一个附件
     */
    void onGetUrlFail(MediaSlice attachment, boolean finished);
}
