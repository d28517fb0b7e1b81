// Stand-in for app.main.WsConnectionConfig of the host's WebSocket channel: what
// WsConnectionManager.connect needs. The stand-in connects to urls.get(0) with token, deviceId and
// aid as query parameters.
package app.main;

import java.util.List;

/**
 * Connection settings, filled by the caller.
 */
public class WsConnectionConfig {
    public String installId;
    public String deviceId;
    public int fpid;
    public int aid;
    public String appKey;
    /**
     * WebSocket URLs; the first one is used.
     */
    public List<String> urls;
    /**
     * The user's token; the server refuses a connection with a token it did not give.
     */
    public String token;

    public WsConnectionConfig() {
    }
}
