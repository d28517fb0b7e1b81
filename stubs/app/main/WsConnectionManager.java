// Stand-in for app.main.WsConnectionManager, the host's shared WebSocket connection. A real client
// over Java-WebSocket: connect opens <urls[0]>?token=..&device_id=..&aid=.., send writes a
// WsMessage's payload as one binary frame, and every received binary frame goes to the listener as
// a WsChannelMsg with payload encoding "pb".
package app.main;

import android.app.Application;
import android.content.Context;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import g.main.WsMessage;
import timber.log.Timber;

/**
 * The shared WebSocket connection. Listener calls come on the socket's own thread.
 */
public class WsConnectionManager {
    private static final String TAG = "WsConnectionManager";
    private static final WsConnectionManager INSTANCE = new WsConnectionManager();

    private volatile WsConnectionListener listener;
    private WebSocketClient client;

    private WsConnectionManager() {
    }

    public static WsConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the listener that receives connection changes and frames.
     */
    public synchronized void init(Application app, WsConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the connection in the background, closing any earlier one first. Connection changes
     * reach the listener; isConnected turns true once the socket is open.
     */
    public synchronized void connect(Context context, int aid, WsConnectionConfig config) {
        closeClient();
        String url = config == null || config.urls == null || config.urls.isEmpty() ? null : config.urls.get(0);
        if (url == null || url.isEmpty()) {
            report(WsConnectEvent.CONNECT_FAILED, url, 0, "no url");
            return;
        }
        String full = url + (url.contains("?") ? "&" : "?")
                + "token=" + encode(config.token)
                + "&device_id=" + encode(config.deviceId)
                + "&aid=" + aid;
        URI uri;
        try {
            uri = URI.create(full);
        } catch (IllegalArgumentException e) {
            report(WsConnectEvent.CONNECT_FAILED, url, 0, e.getMessage());
            return;
        }
        client = new Client(uri, url);
        client.setDaemon(true);
        client.connect();
    }

    /**
     * True only while the socket is open.
     */
    public synchronized boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * Closes the connection; isConnected is false from now on.
     */
    public synchronized void disconnect() {
        closeClient();
    }

    /**
     * Sends the message's payload as one binary frame. Dropped (and logged) when not connected.
     */
    public synchronized void send(WsMessage message) {
        if (message == null || message.getPayload() == null) {
            return;
        }
        if (client == null || !client.isOpen()) {
            Timber.tag(TAG).e("send while not connected, dropped: %s", message);
            return;
        }
        client.send(message.getPayload());
    }

    private void closeClient() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    private void report(WsConnectEvent event, String url, int code, String reason) {
        WsConnectionListener current = listener;
        if (current == null) {
            Timber.tag(TAG).d("%s %s (no listener)", event, url);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("code", code);
            json.put("reason", reason);
        } catch (JSONException e) {
            // Plain string and int values; put cannot fail for them.
        }
        current.onReceiveConnectEvent(event, json);
    }

    /**
     * Percent-encodes a query value (a space as %20, which every decoder reads as a space).
     */
    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private final class Client extends WebSocketClient {
        private final String url;

        Client(URI uri, String url) {
            super(uri);
            this.url = url;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            report(WsConnectEvent.CONNECTED, url, handshake.getHttpStatus(), handshake.getHttpStatusMessage());
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            WsConnectionListener current = listener;
            if (current != null) {
                current.onReceiveMsg(new WsChannelMsg("pb", payload));
            }
        }

        @Override
        public void onMessage(String message) {
            // Frames are binary by contract; a text frame is not IM data.
            Timber.tag(TAG).e("text frame ignored: %s", message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            report(WsConnectEvent.CONNECTION_CLOSED, url, code, reason);
        }

        @Override
        public void onError(Exception ex) {
            report(WsConnectEvent.CONNECT_FAILED, url, 0, String.valueOf(ex));
        }
    }
}
