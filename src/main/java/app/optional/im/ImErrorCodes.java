/*
 * Holds numeric constants for the IM module: a default timeout in milliseconds, plus error codes.
 * Token failures run from 10401 to 10407, and upload, download and server-busy failures from 10501
 * to 10503. All are long, the timeout included, so comparing one with an int widens the int.
 */
package app.optional.im;

public class ImErrorCodes {
    /**
     * 默认超时时间，毫秒
     */
    public final static long TIMEOUT_MS = 2000;
    /**
     * token检测错误
     */
    public final static long TOKEN_CHECK_FAILED = 10401;
    /**
     * token过期
     */
    public final static long TOKEN_EXPIRED = 10402;
    /**
     * token未找到
     */
    public final static long TOKEN_NOT_FOUND = 10403;
    /**
     * token刷新失败
     */
    public final static long TOKEN_REFRESH_FAILED = 10404;

    /**
     * token非法签名
     */
    public final static long TOKEN_INVALID_SIGN = 10405;

    /**
     * token设备不匹配
     */
    public final static long TOKEN_DEVICE_MISMATCH = 10406;

    /**
     * token用户不匹配
     */
    public final static long TOKEN_USER_MISMATCH = 10407;

    /**
     * 上传失败
     */
    public final static long ERROR_UPLOAD_FAILED = 10501;
    /**
     * 下载失败
     */
    public final static long ERROR_DOWNLOAD_FAILED = 10502;
    /**
     * 服务器繁忙
     */
    public final static long ERROR_SERVER_BUSY = 10503;
}
