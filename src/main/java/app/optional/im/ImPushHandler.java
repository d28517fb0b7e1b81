/*
 * Base of the push handlers: each subclass fixes its cmd in the constructor, and getCmd gives the
 * value the handler is registered under.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ResponseBody;

/**
 * Handles one kind of server push (a WebSocket frame with sequence id 0), chosen by cmd.
 * ImBootstrap registers the handlers with DataSender; onPush runs on the "im-response" thread.
 */
abstract class ImPushHandler {
    private final int cmd;

    ImPushHandler(int cmd) {
        this.cmd = cmd;
    }

    int getCmd() {
        return cmd;
    }

    /**
     * inboxType is the push's inbox_type (0 when absent); pushBody is never null.
     */
    protected abstract void onPush(int inboxType, ResponseBody pushBody);
}
