package app.optional.im;

/**
 * Image upload settings on top of RetryConfig, read when each image uploader is built.
 */
public class ImageUploadConfig extends RetryConfig {
}
