package app.optional.im;

/**
 * Audio upload settings on top of UploadConfig, read when each audio uploader is built.
 */
public class AudioUploadConfig extends UploadConfig {
}
