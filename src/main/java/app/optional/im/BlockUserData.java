/*
 * Public-field record that pairs a blocked user's id with its block time.
 */
package app.optional.im;

/**
 * One blocked user and when it was blocked.
 */
public class BlockUserData {
    public long userId;
    public long createTime;
}
