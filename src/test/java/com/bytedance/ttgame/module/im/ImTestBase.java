/*
 * Before each test method, sets up an ImServer with three users, an SdkConfig whose IM hosts point
 * at it, and an IMService registered with ServiceManager and initialised. Subclasses drive the SDK
 * through helpers that block on its callbacks by way of Result, a one-shot latch that holds either
 * a value or an error. The peer helpers talk to the server directly over HTTP as another user's
 * device would, so tests can compare the SDK's view with the server's. waitFor polls for the SDK's
 * asynchronous work. stopHost logs out before it stops the server.
 */
package com.bytedance.ttgame.module.im;

import android.app.Application;

import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.CreateConversationV2RequestBody;
import com.bytedance.im.core.proto.GetConversationInfoV2RequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.MessagesInConversationRequestBody;
import com.bytedance.im.core.proto.Request;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.Response;
import com.bytedance.im.core.proto.SendMessageRequestBody;
import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.core.im.IMConfig;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.network.RetrofitService;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.bridge.GMRequestCallback;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.bridge.IMBridgeService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.main.WsConnectionManager;
import app.optional.im.Callback;
import app.optional.im.IMClient;
import app.optional.im.ImError;
import app.optional.im.UploadManager;
import stub.imserver.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Does the host's part for every test: the stand-in server on loopback with users 1, 2 and 3
 * (tokens "token-1" ...), an SDK config pointing at it, the services registered, and onInit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {
    /**
     * These are the user ids seeded on the server in startHost, each with the token that
     * token(uid) builds, so login and every peer request must use that same helper.
     */
    protected static final long ME = 1, BOB = 2, CAROL = 3;

    protected ImServer server;
    protected Application app;
    protected SdkConfig config;
    protected IMService im;
    protected IMBridgeService bridge;

    @Before
    public void startHost() throws Exception {
        server = new ImServer(0, 0);
        server.start();
        for (long uid : new long[]{ME, BOB, CAROL}) {
            server.addUser(uid, token(uid));
        }
        app = RuntimeEnvironment.getApplication();
        config = new SdkConfig();
        config.imConfig = new IMConfig();
        // The hosts are read from the running server, so they can only be set after start().
        config.imConfig.httpHost = server.getHttpBaseUrl();
        config.imConfig.wsHost = server.getWsUrl();
        // Only inbox 0 is configured. It is the inbox that login waits on with isImInit(0) and
        // that peerRequest names with inbox_type(0).
        config.imConfig.inboxes = new int[]{0};
        config.imConfig.aid = 1128;
        // SdkCoreData is reached through getInstance, so each test writes its own context and this
        // test's config into it before the services start.
        com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData.getInstance().setAppContext(app);
        com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData.getInstance().setConfig(config);
        im = new IMService();
        bridge = new IMBridgeService();
        ServiceManager.get().register(IIMService.class, im);
        ServiceManager.get().register(IRetrofitService.class, new RetrofitService());
        im.onInit(app, config);
        // This is the three-argument form; pageOlderAndNewer calls the five-argument form again
        // before logging in.
        im.setConfig("role-1", "server-1", false);
        // UploadManager keeps its upload token; an earlier test's token names that test's server.
        UploadManager.getInstance().setUploadTokenInfo(null);
    }

    @After
    public void stopHost() {
        // logout runs while the server can still answer, then the server stops. JUnit runs this
        // after any test whose startHost succeeded, failed tests included.
        im.logout();
        server.stop();
    }

    protected static String token(long uid) {
        return "token-" + uid;
    }

    /** Logs in as uid and waits until the first sync of inbox 0 has ended. */
    protected void login(long uid) throws Exception {
        Result<Long> r = new Result<>();
        im.login(app, uid, token(uid), r.listener());
        // The SDK must report back the same uid it was given. On onFailure, or with no callback
        // within ten seconds, get() fails the test instead.
        assertEquals(Long.valueOf(uid), r.get());
        // A successful login callback is not taken as proof of a connected socket or a finished
        // first sync; each is polled, for up to ten seconds.
        waitFor("socket", () -> WsConnectionManager.getInstance().isConnected());
        waitFor("first sync", () -> IMClient.getInstance().isImInit(0));
    }

    protected IMConversation createConversation(int type, Long... others) throws Exception {
        Result<IMConversation> r = new Result<>();
        // Creates the conversation in inbox 0 with the given members; the two nulls are passed as
        // they stand. opListener succeeds with the conversation only when the op result's status
        // is 0.
        im.createConversation(0, type, ids(others), null, null, r.opListener());
        return r.get();
    }

    protected IMMessage send(String conversationId, String text) throws Exception {
        Result<IMMessage> r = new Result<>();
        // msgListener needs a non-null result with resultCode 0. Anything else makes get() fail
        // the test with the MsgOpResult's code and extraInfo.
        im.sendMessage(conversationId, text(text), r.msgListener());
        return r.get();
    }

    protected static MsgSendData text(String content) {
        MsgSendData data = new MsgSendData();
        // Type 1 is what every plain send in these tests uses; peerSend sets message_type(1) the
        // same way.
        data.msgType = 1;
        data.content = content;
        return data;
    }

    protected static List<Long> ids(Long... uids) {
        // The list is copied because Arrays.asList alone returns a fixed-size list, on which any
        // add or remove would throw.
        return new ArrayList<>(Arrays.asList(uids));
    }

    /** The message as getMessage gives it (memory, else the local store); null when there is none. */
    protected IMMessage stored(String conversationId, String uuid) throws InterruptedException {
        Result<IMMessage> r = new Result<>();
        // Result.get fails the test on any onFailure, so a lookup error fails the test instead of
        // returning null.
        im.getMessage(conversationId, uuid, r.listener());
        return r.get();
    }

    /** uid's own device creates a conversation of the type with the members, on the server only. */
    protected IMConversation peerCreate(long uid, int type, Long... members) {
        // The request goes straight to the server with uid's token, so the SDK only hears of the
        // conversation through what the server sends it. The returned IMConversation fills in just
        // id, short id and type, the three fields peerSend needs.
        ConversationInfoV2 info = peerRequest(uid, IMCMD.CREATE_CONVERSATION_V2, new RequestBody.Builder()
                .create_conversation_v2_body(new CreateConversationV2RequestBody.Builder().conversation_type(type)
                        .participants(Arrays.asList(members)).build()).build()).body.create_conversation_v2_body.conversation;
        IMConversation c = new IMConversation();
        c.conversationId = info.conversation_id;
        c.conversationShortId = info.conversation_short_id;
        c.conversationType = info.conversation_type;
        return c;
    }

    /** Another user's send, straight to the server over HTTP, as that user's own device would. */
    protected Response peerSend(long uid, IMConversation conversation, String text) {
        SendMessageRequestBody body = new SendMessageRequestBody.Builder()
                .conversation_id(conversation.conversationId)
                .conversation_short_id(conversation.conversationShortId)
                .conversation_type(conversation.conversationType)
                .content(text).message_type(1).client_message_id("peer-" + System.nanoTime()).build();
        return peerRequest(uid, IMCMD.SEND_MESSAGE, new RequestBody.Builder().send_message_body(body).build());
    }

    protected Response peerRequest(long uid, IMCMD cmd, RequestBody body) {
        // Every peer request goes to one HTTP endpoint with the command inside the envelope.
        // sequence_id comes from nanoTime for each call, and the token alone says which user is
        // acting.
        Request request = new Request.Builder().cmd(cmd.getValue()).sequence_id(System.nanoTime())
                .inbox_type(0).token(token(uid)).body(body).build();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getHttpBaseUrl() + "/v1/im/request").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-protobuf");
            try (OutputStream out = c.getOutputStream()) {
                // The body is the Request encoded with its protobuf ADAPTER, and the reply is
                // decoded the same way.
                out.write(Request.ADAPTER.encode(request));
            }
            // getInputStream throws IOException on an HTTP error status. That arrives as an
            // UncheckedIOException and fails the calling test.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return Response.ADAPTER.decode(bytes.toByteArray());
            }
        } catch (IOException e) {
            // The exception is unchecked so the peer helpers need no throws clause. Their callers
            // then read the response body without checking for null.
            throw new UncheckedIOException(e);
        }
    }

    /** The conversation as uid's account holds it on the server. */
    protected ConversationInfoV2 serverInfo(long uid, String conversationId) {
        return peerRequest(uid, IMCMD.GET_CONVERSATION_INFO_V2, new RequestBody.Builder().get_conversation_info_v2_body(
                new GetConversationInfoV2RequestBody.Builder().conversation_id(conversationId).build()).build())
                .body.get_conversation_info_v2_body.conversation_info;
    }

    /** The conversation's messages as uid reads them on the server, oldest first (at most 50). */
    protected List<MessageBody> serverMessages(long uid, String conversationId) {
        // limit(50) caps what is read, so the counts the tests compare assume fewer than 50
        // messages in the conversation.
        return peerRequest(uid, IMCMD.GET_MESSAGES_BY_CONVERSATION, new RequestBody.Builder().messages_in_conversation_body(
                new MessagesInConversationRequestBody.Builder().conversation_id(conversationId).limit(50).build()).build())
                .body.messages_in_conversation_body.messages;
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds, the same bound as Result.await. The condition is checked before any sleep,
        // so one already true returns at once. A condition that first becomes true at 130 ms
        // returns after about seven 20 ms sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on a timeout.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static List<String> contents(List<MessageBody> messages) {
        List<String> list = new ArrayList<>();
        for (MessageBody m : messages) {
            list.add(m.content);
        }
        return list;
    }

    /** Like waitFor, idling the main Looper on each round (UploadManager posts its steps there). */
    protected static void waitIdling(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, () -> {
            // Idling runs whatever is queued on the main Looper each round, so UploadManager's
            // posted steps can move on between checks.
            ShadowLooper.idleMainLooper();
            return condition.getAsBoolean();
        });
    }

    /**
     * One asynchronous outcome. get() returns a success value, or fails the test with the error;
     * error() returns the failure, or fails the test on success.
     */
    public static class Result<T> {
        /**
         * Both get() and error() block on this single count, and either succeed or fail releases
         * it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Holds the success value or the error object; failed says which of the two it is.
         */
        private final AtomicReference<Object> value = new AtomicReference<>();
        private volatile boolean failed;
        /**
         * detail is the raw callback payload for assertions: the op result for opListener, the
         * message for msgListener, and the map for bridgeCallback.
         */
        public volatile Object detail;

        public void succeed(T v) {
            value.set(v);
            done.countDown();
        }

        public void fail(Object error) {
            // failed is written before the countdown, so a thread returning from await sees it.
            failed = true;
            value.set(error);
            done.countDown();
        }

        private void await() throws InterruptedException {
            // After ten seconds with no outcome, the test fails with this message.
            assertTrue("no result in time", done.await(10, TimeUnit.SECONDS));
        }

        @SuppressWarnings("unchecked")
        public T get() throws InterruptedException {
            await();
            if (failed) {
                // The call is fully qualified because this class's own fail(Object) would
                // otherwise be chosen, and it would record a failure instead of throwing.
                org.junit.Assert.fail("failed: " + describe(value.get()));
            }
            return (T) value.get();
        }

        public Object error() throws InterruptedException {
            await();
            // The message shows the value that arrived, so an unexpected success shows what came
            // back.
            assertTrue("succeeded, expected a failure: " + value.get(), failed);
            return value.get();
        }

        public IMRequestListener<T> listener() {
            return new IMRequestListener<T>() {
                @Override
                public void onSuccess(T result) {
                    succeed(result);
                }

                @Override
                public void onFailure(IMErrorInfo errorInfo) {
                    fail(errorInfo);
                }
            };
        }

        /** For IMBridgeService: the result map, as the value or as the failure. */
        @SuppressWarnings("unchecked")
        public GMRequestCallback bridgeCallback() {
            return new GMRequestCallback() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    detail = result;
                    succeed((T) result);
                }

                @Override
                public void onFailed(Map<String, Object> result) {
                    detail = result;
                    fail(result);
                }
            };
        }

        /** For the core's requests and models. */
        public Callback<T> callback() {
            return new Callback<T>() {
                @Override
                public void onSuccess(T result) {
                    succeed(result);
                }

                @Override
                public void onFailure(ImError error) {
                    fail(error);
                }
            };
        }

        @SuppressWarnings("unchecked")
        public ConversationOpListener opListener() {
            return (result, conversation) -> {
                detail = result;
                // Status 0 means success. Any other status fails with the ConversationOpResult,
                // which describe prints as its status and extraInfo.
                if (result.status == 0) {
                    succeed((T) conversation);
                } else {
                    fail(result);
                }
            };
        }

        @SuppressWarnings("unchecked")
        public MsgOpListener msgListener() {
            return (result, message) -> {
                // detail is set to the message even on failure, so refusedSend can read the failed
                // message's status from it.
                detail = message;
                // A null result counts as failure, and get() then reports "failed: null".
                if (result != null && result.resultCode == 0) {
                    succeed((T) message);
                } else {
                    fail(result);
                }
            };
        }

        /**
         * The known error types print as their code or status plus extraInfo. Anything else, a
         * bridge result map included, prints through String.valueOf.
         */
        private static String describe(Object o) {
            if (o instanceof IMErrorInfo) {
                return "code " + ((IMErrorInfo) o).code + " " + ((IMErrorInfo) o).extraInfo;
            } else if (o instanceof ConversationOpResult) {
                return "status " + ((ConversationOpResult) o).status + " " + ((ConversationOpResult) o).extraInfo;
            } else if (o instanceof MsgOpResult) {
                return "code " + ((MsgOpResult) o).resultCode + " " + ((MsgOpResult) o).extraInfo;
            }
            return String.valueOf(o);
        }
    }
}
