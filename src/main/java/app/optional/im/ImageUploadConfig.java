package app.optional.im;

/**
 * Image upload settings on top of UploadConfig, read when each image uploader is built.
 */
public class ImageUploadConfig extends UploadConfig {
}
