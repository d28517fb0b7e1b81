package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * Hooks the IM code calls into the host app. None has a default, so an implementer must supply
 * every method.
 */
public interface ImCallbacks {
    boolean isLoggedIn();

    long getUserId();

    String getToken();

    String getAppKey();

    void onReceiveData(int inboxType, long id, String key, byte[] data);

    void onSyncResult(int inboxType, int result);

    void onCursorUpdated(int inboxType, long cursor, long baseCursor);

    void onPullMsg(int inboxType, int reason);

    void onConversationChanged(int inboxType, int type);

    void onConnectionChanged(int state);

    void onConversationsUpdated(List<Message> messages);

    void onRequestCompleted(SendRequest request, SendCallback callback);

    MessageProcessor getSettings();

    Map<String, String> getExtraParams();

    boolean isConversationValid(Conversation conversation);

    IMTokenizer getDatabase();

    void clearCache();

    String getSessionId();

    int getVersion();
}
