/*
 * Holds three sizes of one image (origin, preview and thumb), each with a URL and pixel
 * dimensions, plus a MIME type.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * An image of a message, serialized for the engine. originImageURL is the local path of an image
 * to send, and the remote URL once uploaded. Sizes are in pixels.
 */
public class GMIMImage {
    /**
     * GMIMSendMessage.constructImageMessage sets this to the file path it has checked.
     */
    public String originImageURL;
    public String previewImageURL;
    public String thumbImageURL;
    public String mimeType;
    public int imageWidth;
    public int imageHeight;
    public int previewImageWidth;
    public int previewImageHeight;
    public int thumbImageWidth;
    public int thumbImageHeight;

    public GMIMImage() {
    }
}
