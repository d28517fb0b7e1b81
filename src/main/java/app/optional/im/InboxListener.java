package app.optional.im;

/**
 * Set on and read from IMClient by the host; the IM code calls none of its methods.
 */
public interface InboxListener {
}
