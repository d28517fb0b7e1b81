package com.bytedance.ttgame.module.im;

import android.app.Application;

import com.bytedance.im.core.proto.IMCMD;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.main.WsConnectionManager;
import app.optional.im.IMClient;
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
        config.imConfig.httpHost = server.getHttpBaseUrl();
        config.imConfig.wsHost = server.getWsUrl();
        config.imConfig.inboxes = new int[]{0};
        config.imConfig.aid = 1128;
        com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData.getInstance().setAppContext(app);
        com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData.getInstance().setConfig(config);
        im = new IMService();
        bridge = new IMBridgeService();
        ServiceManager.get().register(IIMService.class, im);
        ServiceManager.get().register(IRetrofitService.class, new RetrofitService());
        im.onInit(app, config);
        im.setConfig("role-1", "server-1", false);
        // UploadManager keeps its upload token; an earlier test's token names that test's server.
        UploadManager.getInstance().setUploadTokenInfo(null);
    }

    @After
    public void stopHost() {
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
        assertEquals(Long.valueOf(uid), r.get());
        waitFor("socket", () -> WsConnectionManager.getInstance().isConnected());
        waitFor("first sync", () -> IMClient.getInstance().isImInit2(0));
    }

    protected IMConversation createConversation(int type, Long... others) throws Exception {
        Result<IMConversation> r = new Result<>();
        im.createConversation(0, type, new ArrayList<>(Arrays.asList(others)), null, null, r.opListener());
        return r.get();
    }

    protected IMMessage send(String conversationId, String text) throws Exception {
        MsgSendData data = new MsgSendData();
        data.msgType = 1;
        data.content = text;
        Result<IMMessage> r = new Result<>();
        im.sendMessage(conversationId, data, r.msgListener());
        return r.get();
    }

    /** Another user's send, straight to the server over HTTP, as that user's own device would. */
    protected Response peerSend(long uid, IMConversation conversation, String text) throws Exception {
        SendMessageRequestBody body = new SendMessageRequestBody.Builder()
                .conversation_id(conversation.conversationId)
                .conversation_short_id(conversation.conversationShortId)
                .conversation_type(conversation.conversationType)
                .content(text).message_type(1).client_message_id("peer-" + System.nanoTime()).build();
        return peerRequest(uid, IMCMD.SEND_MESSAGE, new RequestBody.Builder().send_message_body(body).build());
    }

    protected Response peerRequest(long uid, IMCMD cmd, RequestBody body) throws Exception {
        Request request = new Request.Builder().cmd(cmd.getValue()).sequence_id(System.nanoTime())
                .inbox_type(0).token(token(uid)).body(body).build();
        HttpURLConnection c = (HttpURLConnection) new URL(server.getHttpBaseUrl() + "/v1/im/request").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-protobuf");
        try (OutputStream out = c.getOutputStream()) {
            out.write(Request.ADAPTER.encode(request));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return Response.ADAPTER.decode(bytes.toByteArray());
        }
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * One asynchronous outcome. get() returns a success value, or fails the test with the error;
     * error() returns the failure, or fails the test on success.
     */
    public static class Result<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        private final AtomicReference<Object> value = new AtomicReference<>();
        private volatile boolean failed;
        public volatile Object detail;

        public void succeed(T v) {
            value.set(v);
            done.countDown();
        }

        public void fail(Object error) {
            failed = true;
            value.set(error);
            done.countDown();
        }

        private void await() throws InterruptedException {
            assertTrue("no result in time", done.await(10, TimeUnit.SECONDS));
        }

        @SuppressWarnings("unchecked")
        public T get() throws InterruptedException {
            await();
            if (failed) {
                org.junit.Assert.fail("failed: " + describe(value.get()));
            }
            return (T) value.get();
        }

        public Object error() throws InterruptedException {
            await();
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

        @SuppressWarnings("unchecked")
        public ConversationOpListener opListener() {
            return (result, conversation) -> {
                detail = result;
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
                detail = message;
                if (result != null && result.resultCode == 0) {
                    succeed((T) message);
                } else {
                    fail(result);
                }
            };
        }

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
