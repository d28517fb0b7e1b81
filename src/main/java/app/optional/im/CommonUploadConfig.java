package app.optional.im;

/**
 * Upload settings shared by every media type (UploadManager.setCommonUploadConfig).
 */
public class CommonUploadConfig {
}
