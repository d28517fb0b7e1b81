// Stand-in for g.main.WsMessage, the outgoing frame of the host's WebSocket channel. The stand-in
// app.main.WsConnectionManager.send(WsMessage) sends its payload as one binary frame.
package g.main;

/**
 * One outgoing frame: ids, service and method tags, payload encoding and type, and the payload.
 */
public class WsMessage {
    private final long seqId;
    private final long logId;
    private final int service;
    private final int method;
    private final String payloadEncoding;
    private final String payloadType;
    private final byte[] payload;
    private final int aid;

    public WsMessage(long seqId, long logId, int service, int method, String payloadEncoding,
                     String payloadType, byte[] payload, int aid) {
        this.seqId = seqId;
        this.logId = logId;
        this.service = service;
        this.method = method;
        this.payloadEncoding = payloadEncoding;
        this.payloadType = payloadType;
        this.payload = payload;
        this.aid = aid;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "WsMessage{seqId=" + seqId + ", logId=" + logId + ", service=" + service + ", method=" + method
                + ", payloadEncoding=" + payloadEncoding + ", payloadType=" + payloadType + ", aid=" + aid
                + ", payload=" + (payload == null ? 0 : payload.length) + " bytes}";
    }
}
