/*
 * Registers the two server-push handlers with DataSender, so pushes of their commands reach a
 * handler from the first frame on.
 */
package app.optional.im;

/**
 * Static wiring done once, from the IMClient constructor. It runs before IMClient.getInstance can
 * return, so nothing here may reach IMClient.
 */
final class ImBootstrap {
    private ImBootstrap() {
    }

    static void init() {
        DataSender.getInstance().registerPushHandler(new MarkReadNotifyHandler());
        DataSender.getInstance().registerPushHandler(new NewMessageNotifyHandler());
    }
}
