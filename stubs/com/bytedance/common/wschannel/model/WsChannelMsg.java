// Stand-in for com.bytedance.common.wschannel.model.WsChannelMsg, the incoming frame of the host's
// WebSocket channel. The stand-in app.main.WsConnectionManager makes one for each received binary
// frame, with payload encoding "pb".
package com.bytedance.common.wschannel.model;

/**
 * One received frame: its payload encoding and the payload bytes.
 */
public class WsChannelMsg {
    private final String payloadEncoding;
    private final byte[] payload;

    public WsChannelMsg(String payloadEncoding, byte[] payload) {
        this.payloadEncoding = payloadEncoding;
        this.payload = payload;
    }

    public String getPayloadEncoding() {
        return payloadEncoding;
    }

    public byte[] getPayload() {
        return payload;
    }
}
