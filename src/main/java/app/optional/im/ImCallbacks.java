/*
 * Declares the hooks the IM code calls on its host: login state, user id, token, device and
 * session ids and app id, sending websocket and HTTP traffic, init, pull and token-invalid
 * notifications, and supplying a message processor, tokenizer, extra params and conversation
 * validity checks.
 */
package app.optional.im;

import java.util.List;
import java.util.Map;

public interface ImCallbacks {
    boolean isLoggedIn();

    long getUserId();

    String getToken();

    String getDeviceId();

    void sendWsMessage(int aid, long seq, String payloadEncoding, byte[] payload);

    void onIMInitResult(int inboxType, int result);

    void onIMInitPageResult(int inboxType, long cursor, long baseCursor);

    void onPullMsg(int inboxType, int reason);

    void onGlobalPulling(int inboxType, int result);

    void onTokenInvalid(int statusCode);

    void onLocalPush(List<Message> messages);

    void sendHttpRequest(SendRequest request, SendCallback callback);

    MessageProcessor getMessageProcessor();

    Map<String, String> getExtraParams();

    boolean isConversationValid(Conversation conversation);

    IMTokenizer getTokenizer();

    void clearCache();

    String getSessionId();

    int getAppId();
}
