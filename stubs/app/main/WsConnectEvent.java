// Stand-in for app.main.WsConnectEvent of the host's WebSocket channel: the kinds of connection
// change the stand-in WsConnectionManager reports.
package app.main;

/**
 * Connection changes.
 */
public enum WsConnectEvent {
    /** The socket opened. */
    CONNECTED,
    /** Opening or using the socket failed. */
    CONNECT_FAILED,
    /** The socket closed (by either side). */
    CONNECTION_CLOSED
}
