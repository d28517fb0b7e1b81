/*
 * Mutable pair of member id and silent time; both read 0 until their setters run.
 */
package app.optional.im;

/**
 * A member to silence or unsilence, with the silent time to set (0 when unsilencing).
 */
public class SilentMember {
    private long memberId;
    private long silentTime;

    public SilentMember() {
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getSilentTime() {
        return silentTime;
    }

    public void setSilentTime(long silentTime) {
        this.silentTime = silentTime;
    }
}
