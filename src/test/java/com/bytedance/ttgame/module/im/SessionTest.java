/*
 * Runs a logged-in IM session from start to finish against the test server from ImTestBase. Each
 * test talks through im, bridge or IMClient and then waits on effects it can see: stored
 * conversations, socket state, captured log lines or host callbacks. Rec turns any callback
 * interface into a proxy that records each call as a "name arg arg" string, so host behaviour is
 * checked by matching strings. Everything a test registers with the managers reached through
 * getInstance goes into added, and resetHost undoes it after each test so no registration reaches
 * the next test.
 */
package com.bytedance.ttgame.module.im;

import com.bytedance.im.core.proto.GetMessagesByUserRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.main.WsConnectionManager;
import app.optional.im.ConversationListener;
import app.optional.im.EventBus;
import app.optional.im.IMClient;
import app.optional.im.ImManager;
import app.optional.im.MessageObserver;
import app.optional.im.NotifyManager;
import app.optional.im.SnapshotStorage;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Calls of the session: start, configure, log in and out, socket and token, host notifications,
 * switches, inbox sync and IMClient's host hooks; then the rules they rest on.
 */
public class SessionTest extends ImTestBase {
    /**
     * One recorder for the whole test; it is proxied as IMBehavior, IIMSimpleMessageObserver or
     * IIMSimpleConversationObserver as needed, and every proxy writes into the same calls list.
     * JUnit creates a fresh test instance per test, so the recorded calls never carry over between
     * tests.
     */
    private final Rec host = new Rec();
    /**
     * Registrations to undo after the test; resetHost picks the undo step by each entry's runtime
     * type.
     */
    private final List<Object> added = new ArrayList<>();

    @After
    public void resetHost() {
        // Clears the behavior first so a host proxy from this test is not called by anything still
        // running in the SDK.
        im.setIMBehavior(null);
        // A TokenListener is removed and a ConversationListener is unregistered from the EventBus;
        // a Rec cannot be unhooked, so it is made deaf instead.
        for (Object o : added) {
            if (o instanceof TokenListener) {
                im.removeTokenListener((TokenListener) o);
            } else if (o instanceof ConversationListener) {
                EventBus.getInstance().unregister((ConversationListener) o);
            } else if (o instanceof Rec) {
                ((Rec) o).deaf = true;
            } else {
                // Any other entry is taken to be a Timber tree planted by logs(); another type
                // would throw ClassCastException here.
                Timber.uproot((Timber.Tree) o);
            }
        }
        // Restores the switches that tests flip: the log flag, the conversation comparator and the
        // unique id that setConfig reads.
        im.setLogOpen(false);
        IMClient.getInstance().setConversationComparator(null);
        GameSdkConfig.setUniqueId(null);
    }

    // ---- calls ----

    @Test
    public void startJoinsClientMonitorAndSocket() throws Exception {
        // Planted before login so that the lines written at start-up are captured too.
        List<String> logs = logs();
        assertSame(ImManager.getInstance(), IMClient.getInstance().getBridge());
        login(ME);
        // The peer creates the chat only after login, so it can reach this device only by being
        // pushed over the socket.
        IMConversation chat = peerChat(BOB, 1, "pushed", ME);
        waitFor("the pushed chat", () -> im.getConversation(chat.conversationId) != null);
        assertEquals("pushed", im.getConversation(chat.conversationId).lastMessage.content);
        assertTrue(logs.stream().anyMatch(c -> c.startsWith("MonitorManager ")));
    }

    @Test
    public void setConfigStampsSharkExtAndSizesPages() throws Exception {
        // The message sent before any config carries no shark ext keys. The one sent after
        // setConfig("role-3", "33", true) carries server 33, role role-3 and the open id taken
        // from GameSdkConfig. The three sent after configIM carry 77 and role-7.
        login(ME);
        IMConversation chat = createConversation(1, BOB);
        send(chat.conversationId, "plain");
        GameSdkConfig.setUniqueId("open-1");
        im.setConfig("role-3", "33", true);
        send(chat.conversationId, "shark");
        GMIMConfig cfg = new GMIMConfig();
        cfg.roleID = "role-7";
        cfg.serverID = 77;
        cfg.isNeedShark = true;
        // With 5 messages stored, entering the room loads 3. One loadOldMessages call asks for a
        // page of 2 and so reaches all 5; its listener reports true.
        cfg.initialMessageCount = 3;
        cfg.messageCountPerPage = 2;
        bridge.configIM(cfg);
        for (int i = 0; i < 3; i++) {
            send(chat.conversationId, "m" + i);
        }
        // Reads back what the server stored for the peer, starting at cursor 0 with a limit of 50.
        // That gives 1 plain + 1 shark + 3 = 5 messages, in the order they were sent.
        List<MessageBody> stored = peerRequest(BOB, IMCMD.GET_MESSAGES_BY_USER, new RequestBody.Builder()
                .get_messages_by_user_body(new GetMessagesByUserRequestBody(0L, 50)).build()).body.get_messages_by_user_body.messages;
        assertEquals(5, stored.size());
        assertFalse(stored.get(0).ext.containsKey("a:im_shark_server_id"));
        assertEquals("33", stored.get(1).ext.get("a:im_shark_server_id"));
        assertEquals("role-3", stored.get(1).ext.get("a:im_shark_sender_role_id"));
        assertEquals("open-1", stored.get(1).ext.get("a:im_shark_sender_open_id"));
        assertEquals("77", stored.get(4).ext.get("a:im_shark_server_id"));
        assertEquals("role-7", stored.get(4).ext.get("a:im_shark_sender_role_id"));
        assertEquals("203", stored.get(4).ext.get("a:im_shark_msg_type"));

        im.enterChatRoom(chat.conversationId, host.as(IIMSimpleMessageObserver.class));
        waitFor("first page of 3", () -> im.getMessageList(chat.conversationId).size() == 3);
        Result<Boolean> more = new Result<>();
        im.loadOldMessages(chat.conversationId, more.listener());
        assertTrue(more.get());
        waitFor("next page of 2", () -> im.getMessageList(chat.conversationId).size() == 5);
        im.exitChatRoom(chat.conversationId);
    }

    @Test
    public void loginThroughBridgeStartsSession() throws Exception {
        // Set before the login so that the onLogin call is recorded.
        im.setIMBehavior(host.as(IMBehavior.class));
        Result<Map<String, Object>> r = new Result<>();
        bridge.loginIM(ME, token(ME), r.bridgeCallback());
        // The bridge callback gets a map, and code 0 is success.
        assertEquals(0, r.get().get("code"));
        assertTrue(IMClient.getInstance().isLoggedIn());
        assertEquals(ME, im.getCurrentUid());
        assertTrue(host.saw("onLogin true 1"));
        waitFor("socket", () -> WsConnectionManager.getInstance().isConnected());
        // The first sync of inbox 0 reaches the host as onIMInitResult with both arguments 0.
        waitFor("first sync", () -> host.saw("onIMInitResult 0 0"));
    }

    @Test
    public void logoutClearsSessionAndClosesSocket() throws Exception {
        login(ME);
        IMConversation chat = createConversation(1, BOB);
        // Returns a source key, and getConversationList(source) reads its list. After logout the
        // list is null, not empty.
        String source = im.initWithInboxes(Arrays.asList(0L));
        assertEquals(1, im.getConversationList(true).size());
        bridge.logoutIM();
        assertFalse(IMClient.getInstance().isLoggedIn());
        assertFalse(WsConnectionManager.getInstance().isConnected());
        assertTrue(im.getConversationList(true).isEmpty());
        assertNull(im.getConversationList(source));
        assertNull(im.getConversation(chat.conversationId));
    }

    @Test
    public void refusedTokenReachesHostWhichRefreshesIt() throws Exception {
        // This listener is removed before the token is refused, so it must record nothing.
        Rec removed = new Rec();
        im.setIMBehavior(host.as(IMBehavior.class));
        // When the token is reported invalid, this listener hands the bridge a valid token. The
        // pull, socket connect and chat fetch that follow all depend on that refresh.
        TokenListener refresher = () -> bridge.refreshIMToken(token(ME));
        TokenListener removedListener = removed.as(TokenListener.class);
        added.add(refresher);
        added.add(removedListener);
        bridge.addTokenListener(refresher);
        bridge.addTokenListener(removedListener);
        bridge.removeTokenListener(removedListener);
        IMConversation chat = peerChat(BOB, 1, "hello", ME);
        Result<Long> r = new Result<>();
        // The login callback still yields the uid with the "stale" token; the refusal arrives
        // afterwards and goes to both the behavior and the remaining listener.
        im.login(app, ME, "stale", r.listener());
        assertEquals(Long.valueOf(ME), r.get());
        waitFor("behavior told", () -> host.saw("onTokenInvalid"));
        waitFor("pull after refresh", () -> host.saw("onPullMsg 0 6"));
        waitFor("socket", () -> WsConnectionManager.getInstance().isConnected());
        waitFor("chat pulled", () -> im.getConversation(chat.conversationId) != null);
        assertTrue(removed.calls.isEmpty());
    }

    @Test
    public void logSwitch() throws Exception {
        login(ME);
        List<String> logs = logs();
        // The same call is logged or not depending only on the switch, and switching it on also
        // sets the client's enableLog option.
        im.setLogOpen(false);
        im.syncConversationList();
        assertFalse(logs.stream().anyMatch(c -> c.contains("syncConversationList")));
        im.setLogOpen(true);
        assertTrue(IMClient.getInstance().getOptions().enableLog);
        im.syncConversationList();
        assertTrue(logs.stream().anyMatch(c -> c.contains("syncConversationList")));
    }

    @Test
    public void loginSyncsEveryInboxWithConversationsAndMembers() throws Exception {
        // The group is created before login, so the first sync has to fetch both the conversation
        // and its three members (BOB, ME, CAROL).
        IMConversation group = peerChat(BOB, 2, "before login", ME, CAROL);
        // Configures inboxes 0 and 5 through onInit before login. Inbox 5 holds nothing and
        // reports a page of 0 conversations. Inbox 0's page count must match a positive number.
        config.imConfig.inboxes = new int[]{0, 5};
        im.onInit(app, config);
        im.setIMBehavior(host.as(IMBehavior.class));
        login(ME);
        waitFor("inbox 5 synced", () -> host.saw("onIMInitResult 5 0"));
        assertTrue(host.saw("onPullMsg 5 0"));
        assertTrue(host.saw("onGlobalPulling 5 1"));
        assertTrue(host.saw("onIMInitPageResult 5 0 0"));
        waitFor("inbox 0 synced", () -> host.saw("onIMInitResult 0 0"));
        assertTrue(host.calls.stream().anyMatch(c -> c.matches("onIMInitPageResult 0 0 [1-9]\\d*")));
        waitFor("group loaded", () -> im.getConversation(group.conversationId) != null);
        IMConversation loaded = im.getConversation(group.conversationId);
        assertEquals("before login", loaded.lastMessage.content);
        waitFor("members", () -> im.getConversation(group.conversationId).memberIds.size() == 3);
    }

    @Test
    public void pullsOnRequest() throws Exception {
        login(ME);
        IMConversation chat = peerChat(BOB, 1, "one", ME);
        waitFor("chat", () -> im.getConversation(chat.conversationId) != null);
        // With the socket down nothing is pushed, so "two" arrives only through syncMsgByUser(3)
        // and "three" only through updateCache(0, 3).
        im.disconnectWebSocket();
        peerSend(BOB, chat, "two");
        IMClient.getInstance().syncMsgByUser(3);
        waitFor("two", () -> "two".equals(im.getConversation(chat.conversationId).lastMessage.content));
        peerSend(BOB, chat, "three");
        IMClient.getInstance().updateCache(0, 3);
        waitFor("three", () -> "three".equals(im.getConversation(chat.conversationId).lastMessage.content));
        IIMSimpleConversationObserver observer = host.as(IIMSimpleConversationObserver.class);
        im.registerConversationObserver(observer);
        im.syncConversationList();
        waitFor("list event", () -> host.saw("onConversationListChange"));
        im.unregisterConversationObserver(observer);
    }

    @Test
    public void clientHostHooks() throws Exception {
        login(ME);
        Rec events = new Rec();
        MessageObserver filter = events.as(MessageObserver.class);
        ConversationListener listener = events.as(ConversationListener.class);
        added.add(listener);
        added.add(events);   // IMClient has no removeFilter: the filter stays in the hub, deaf after the test
        IMClient.getInstance().addMessageObserver(filter);
        IMClient.getInstance().addListener(listener);
        IMConversation a = createConversation(1, BOB);
        IMConversation b = createConversation(1, CAROL);
        send(a.conversationId, "newest in a");
        waitFor("filter", () -> events.calls.stream().anyMatch(c -> c.startsWith("onSendMessage")));
        waitFor("listener", () -> events.calls.stream().anyMatch(c -> c.startsWith("onConversationChanged")));
        // By default the conversation with the newest message comes first, which is a.
        assertEquals(a.conversationId, im.getConversationList(true).get(0).conversationId);
        // Orders by descending conversationId; the test expects this ordering to put b first once
        // the list is re-synced.
        IMClient.getInstance().setConversationComparator((x, y) -> y.getConversationId().compareTo(x.getConversationId()));
        im.syncConversationList();
        waitFor("comparator order", () -> b.conversationId.equals(im.getConversationList(true).get(0).conversationId));

        // Not put in added; it belongs to the same Rec as events, which resetHost already makes
        // deaf.
        NotifyManager.getInstance().addListener(events.as(NotifyManager.Listener.class));
        IMClient.getInstance().notifyListeners(true, "x");
        assertTrue(events.saw("onNotify true x"));

        IMConversation peer = peerChat(BOB, 2, "unread", ME);
        waitFor("peer chat", () -> im.getConversation(peer.conversationId) != null);
        // recover must reset SnapshotStorage exactly once and then sync again without a new login.
        // After that the inbox 0 cursor is non-zero and the peer chat's unread count of 1 is
        // rebuilt.
        int resets = SnapshotStorage.getInstance().getResetCount();
        IMClient.getInstance().recover();
        waitFor("reset", () -> SnapshotStorage.getInstance().getResetCount() == resets + 1);
        assertTrue(IMClient.getInstance().isLoggedIn());
        waitFor("re-synced", () -> IMClient.getInstance().isImInit(0));
        assertNotEquals(0, SnapshotStorage.getInstance().getCursor(ME, 0));
        assertEquals(1, im.getConversation(peer.conversationId).unreadCount);
    }

    // ---- rules ----

    @Test
    public void loginRefusals() throws Exception {
        im.setIMBehavior(host.as(IMBehavior.class));
        // Uid 0 and an empty token are both refused before any request with code -1003. The host
        // hears onLogin false, with a last argument of 0 for the first refusal and 1 for the
        // second.
        assertEquals(-1003, refusedLogin(0, token(ME)).get("code"));
        assertEquals(-1003, refusedLogin(ME, "").get("code"));
        assertTrue(host.saw("onLogin false 0"));
        assertTrue(host.saw("onLogin false 1"));
        login(ME);
        // A second login while logged in is refused with this exact map and leaves the current uid
        // unchanged; the host is not told of it.
        assertEquals(Map.of("code", -9999, "message", "login abort, already login"), refusedLogin(BOB, token(BOB)));
        assertEquals(ME, im.getCurrentUid());
        assertFalse(host.saw("onLogin false 2"));
        im.logout();

        // Nulls the static instance so the bridge behaves as if the client were never set up. The
        // finally block puts it back so the remaining tests still have the client.
        Field field = IMClient.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object inited = field.get(null);
        field.set(null, null);
        try {
            assertEquals("login failed, not inited yet", refusedLogin(ME, token(ME)).get("message"));
            assertFalse(IMClient.getInstance().isLoggedIn());
        } finally {
            field.set(null, inited);
        }
    }

    @Test
    public void transportFollowsSocket() throws Exception {
        login(ME);
        // Points HTTP at port 1, where nothing listens. While the socket is up, the create still
        // succeeds, so requests go over the socket. Once it is down, the same call goes over HTTP
        // and fails with origin code -1000.
        IMClient.getInstance().setHttpHost("http://127.0.0.1:1");
        createConversation(1, BOB);
        im.disconnectWebSocket();
        Result<IMConversation> overHttp = new Result<>();
        im.createConversation(0, 1, ids(CAROL), null, null, overHttp.opListener());
        assertTrue(((ConversationOpResult) overHttp.error()).extraInfo.startsWith("origin code = -1000,"));
        im.connectWebSocket(app);
        waitFor("socket", () -> WsConnectionManager.getInstance().isConnected());
        createConversation(1, CAROL);
    }

    @Test
    public void unansweredRequestTimesOutOrIsDroppedByLogout() throws Exception {
        login(ME);
        // Listens on a free loopback port with a backlog of 50 but never reads or answers, so
        // requests hang until they time out or are dropped.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            im.disconnectWebSocket();
            IMClient.getInstance().setHttpHost("http://127.0.0.1:" + silent.getLocalPort());
            // With a 300 ms timeout the request ends with origin code -1002. With 60000 ms it is
            // still pending at logout, and logout ends it with -1001.
            IMClient.getInstance().getOptions().timeout = 300;
            Result<IMDetailUserInfo> late = new Result<>();
            im.getUserInfo(BOB, late.listener());
            assertTrue(((IMErrorInfo) late.error()).extraInfo.startsWith("origin code = -1002,"));
            IMClient.getInstance().getOptions().timeout = 60000;
            Result<IMDetailUserInfo> dropped = new Result<>();
            im.getUserInfo(BOB, dropped.listener());
            im.logout();
            assertTrue(((IMErrorInfo) dropped.error()).extraInfo.startsWith("origin code = -1001,"));
        }
    }

    @Test
    public void syncPagesThroughInboxConversationsAndMembers() throws Exception {
        // 70 members including ME; BOB creates the group and is added, giving the 71 members
        // expected later.
        Long[] members = new Long[70];
        for (int i = 0; i < members.length; i++) {
            members[i] = i == 0 ? ME : 100L + i;
        }
        IMConversation big = peerChat(BOB, 2, "big", members);
        // With the first message that makes 50 messages in the big group; the last is "big49".
        for (int i = 1; i < 50; i++) {
            peerSend(BOB, big, "big" + i);
        }
        // 55 groups from CAROL plus the big one give the 56 conversations expected.
        for (int i = 0; i < 55; i++) {
            peerChat(CAROL, 2, "g" + i, ME);
        }
        login(ME);
        waitFor("every conversation", () -> im.getConversationList(true).size() == 56);
        waitFor("every member", () -> im.getConversation(big.conversationId).memberIds.size() == 71);
        assertEquals("big49", im.getConversation(big.conversationId).lastMessage.content);
    }

    @Test
    public void failedInitialSyncIsRetried() throws Exception {
        im.setIMBehavior(host.as(IMBehavior.class));
        // The initial sync fails with -1000 while the login itself succeeds. retryInit(0), run
        // after the real host is restored, completes the sync for inbox 0.
        IMClient.getInstance().setHttpHost("http://127.0.0.1:1");
        im.login(app, ME, token(ME));
        waitFor("failed init", () -> host.saw("onIMInitResult 0 -1000"));
        assertTrue(host.saw("onLogin true 1"));
        assertFalse(IMClient.getInstance().isImInit(0));
        IMClient.getInstance().setHttpHost(server.getHttpBaseUrl());
        IMClient.getInstance().retryInit(0);
        waitFor("init after retry", () -> host.saw("onIMInitResult 0 0"));
        assertTrue(IMClient.getInstance().isImInit(0));
    }

    // ---- helpers ----

    /** Every log line from now on, as "tag message". */
    private List<String> logs() {
        // CopyOnWriteArrayList because SDK threads log into it while the test thread streams over
        // it.
        List<String> lines = new CopyOnWriteArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                lines.add(tag + " " + message);
            }
        };
        Timber.plant(tree);
        // Recorded so that resetHost uproots the tree.
        added.add(tree);
        return lines;
    }

    private Map<String, Object> refusedLogin(long uid, String token) throws Exception {
        Result<Map<String, Object>> r = new Result<>();
        bridge.loginIM(uid, token, r.bridgeCallback());
        // error() gives the failure detail as an Object; the bridge reports failures as a map,
        // hence the unchecked cast.
        @SuppressWarnings("unchecked")
        Map<String, Object> failure = (Map<String, Object>) r.error();
        return failure;
    }

    /** uid's own device creates a conversation of the type with the members and sends text in it. */
    private IMConversation peerChat(long uid, int type, String text, Long... members) {
        IMConversation c = peerCreate(uid, type, members);
        // Fails the test at once if the server refuses the peer's message.
        assertEquals(0, (int) peerSend(uid, c, text).status_code);
        return c;
    }

    /** Records each call of the interfaces it is given as, as "method arg arg". */
    private static final class Rec implements InvocationHandler {
        /**
         * Written by SDK threads and read by the test thread, hence the concurrent list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Volatile because resetHost sets it on the test thread while SDK threads may still call
         * the proxy.
         */
        volatile boolean deaf;

        <T> T as(Class<T> type) {
            // Each proxy uses this same handler, so calls through every interface end up in one
            // list.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        boolean saw(String call) {
            return calls.contains(call);
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            // Object methods are answered by identity even when deaf, so the SDK can find and
            // remove a proxy in its collections.
            switch (m.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "Rec";
                default:
            }
            if (deaf) {
                // Methods returning int get 0, because returning null for a primitive int return
                // type throws NullPointerException.
                return m.getReturnType() == int.class ? 0 : null;
            }
            StringBuilder call = new StringBuilder(m.getName());
            // args is null for methods with no parameters.
            for (Object a : args == null ? new Object[0] : args) {
                // Arguments are appended with String.valueOf, so booleans print as true/false and
                // a null argument as "null".
                call.append(' ').append(a);
            }
            calls.add(call.toString());
            return m.getReturnType() == int.class ? 0 : null;
        }
    }
}
