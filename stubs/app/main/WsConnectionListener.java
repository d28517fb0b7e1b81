// Stand-in for app.main.WsConnectionListener of the host's WebSocket channel: what the stand-in
// WsConnectionManager reports to. Calls come on the socket's own thread.
package app.main;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import org.json.JSONObject;

/**
 * Receives connection changes and frames.
 */
public interface WsConnectionListener {
    /**
     * A connection change; connectJson holds "url" and, where known, "code" and "reason".
     */
    void onReceiveConnectEvent(WsConnectEvent event, JSONObject connectJson);

    /**
     * One received binary frame.
     */
    void onReceiveMsg(WsChannelMsg msg);
}
