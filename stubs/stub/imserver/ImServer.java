// Stand-in for the IM server, which cannot be had here. In memory, on 127.0.0.1: HTTP
// (POST /v1/im/request with an encoded Request, POST /upload, GET /media/<uri>) and a WebSocket
// (ws://127.0.0.1:PORT/ws?token=...) that carries requests, replies and pushes.
package stub.imserver;

import com.bytedance.im.core.proto.ClientMetric;
import com.bytedance.im.core.proto.Request;
import com.bytedance.im.core.proto.Response;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in IM server. The host registers users (token, profile) and server configs; the
 * client reaches it at {@link #getHttpBaseUrl()} and {@link #getWsUrl()}.
 */
public final class ImServer {

    private static final String HOST = "127.0.0.1";

    static {
        // Replies go out without Nagle's delay (else each small reply waits ~40 ms for an ACK).
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private final int httpPort;
    private final int wsPort;
    private final ImStore store = new ImStore();
    /** Open sockets of each user. */
    private final Map<Long, Set<WebSocket>> connections = new ConcurrentHashMap<>();

    private HttpServer http;
    private ExecutorService httpExecutor;
    private WsServer wsServer;

    /** Ports for HTTP and the WebSocket; 0 picks any free one. */
    public ImServer(int httpPort, int wsPort) {
        this.httpPort = httpPort;
        this.wsPort = wsPort;
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/v1/im/request", this::onRequest);
        http.createContext("/upload", this::onUpload);
        http.createContext("/media/", this::onMedia);
        httpExecutor = Executors.newCachedThreadPool();
        http.setExecutor(httpExecutor);
        http.start();
        store.setHttpHost(HOST + ":" + http.getAddress().getPort());

        WsServer ws = new WsServer(new InetSocketAddress(HOST, wsPort));
        ws.setReuseAddr(true);
        wsServer = ws;
        ws.start();
        try {
            if (!ws.started.await(10, TimeUnit.SECONDS) || ws.failure != null) {
                stop();
                throw new IOException("WebSocket server did not start", ws.failure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public synchronized void stop() {
        if (wsServer != null) {
            wsServer.writeKick.shutdownNow();
            try {
                wsServer.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            wsServer = null;
        }
        if (http != null) {
            http.stop(0);
            httpExecutor.shutdownNow();
            http = null;
        }
        connections.clear();
    }

    /** "http://127.0.0.1:PORT", the host config's HTTP host. */
    public String getHttpBaseUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort();
    }

    /** "ws://127.0.0.1:PORT/ws", the host config's WebSocket host. */
    public String getWsUrl() {
        return "ws://" + HOST + ":" + wsServer.getPort() + "/ws";
    }

    /** Makes uid known under token (a user may have several). */
    public void addUser(long uid, String token) {
        store.addUser(uid, token);
    }

    public void setUserProfile(long uid, String nickName, String portrait, String description, String basicExtInfo) {
        store.setUserProfile(uid, nickName, portrait, description, basicExtInfo);
    }

    /** A server config entry that GET_CONFIGS returns. */
    public void setConfig(String name, String value) {
        store.setConfig(name, value);
    }

    /** The metrics uid reported, in the order they came. */
    public List<ClientMetric> getMetrics(long uid) {
        return store.metrics(uid);
    }

    // ---- HTTP ----

    private void onRequest(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", new byte[0]);
                return;
            }
            Request req;
            try {
                req = Request.ADAPTER.decode(readAll(ex.getRequestBody()));
            } catch (IOException | RuntimeException e) {
                reply(ex, 400, "text/plain", "undecodable request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<ImStore.Push> pushes = new ArrayList<>();
            Response res = store.handle(req, null, pushes);
            reply(ex, 200, "application/x-protobuf", Response.ADAPTER.encode(res));
            deliver(pushes);
        } finally {
            ex.close();
        }
    }

    /** POST /upload?token=&type=image|video|audio: stores the bytes, answers the uri. */
    private void onUpload(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI());
            byte[] data = readAll(ex.getRequestBody());
            String uri = "POST".equals(ex.getRequestMethod()) ? store.upload(q.get("token"), q.get("type"), data) : null;
            if (uri == null) {
                reply(ex, 401, "text/plain", "invalid upload token".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 200, "text/plain", uri.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** GET /media/<uri>: the stored bytes (query parameters such as tplv are ignored). */
    private void onMedia(HttpExchange ex) throws IOException {
        try {
            String uri = ex.getRequestURI().getPath().substring("/media/".length());
            byte[] data = store.media(uri);
            if (data == null) {
                reply(ex, 404, "text/plain", new byte[0]);
            } else {
                reply(ex, 200, "application/octet-stream", data);
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // ---- pushes ----

    private void deliver(List<ImStore.Push> pushes) {
        for (ImStore.Push push : pushes) {
            Set<WebSocket> open = connections.get(push.uid);
            if (open == null) {
                continue;
            }
            byte[] bytes = Response.ADAPTER.encode(push.response);
            for (WebSocket conn : open) {
                if (conn.isOpen()) {
                    try {
                        conn.send(bytes);
                    } catch (RuntimeException closedMeanwhile) {
                        // the connection went away; its close event removes it
                    }
                }
            }
        }
    }

    // ---- WebSocket ----

    /** Binary frames: an encoded Request in, an encoded Response (reply or push) out. */
    private final class WsServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;
        /**
         * Java-WebSocket's selector thread can clear a connection's write interest just after
         * another thread queued a frame (doWrite vs onWriteDemand), leaving that frame unsent;
         * this asks again for every connection with frames still queued.
         */
        final ScheduledExecutorService writeKick = Executors.newSingleThreadScheduledExecutor();

        WsServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            writeKick.scheduleWithFixedDelay(() -> {
                for (WebSocket conn : getConnections()) {
                    try {
                        if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                            onWriteDemand(conn);
                        }
                    } catch (RuntimeException closedMeanwhile) {
                        // its close event removes it
                    }
                }
            }, 20, 20, TimeUnit.MILLISECONDS);
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            URI uri = URI.create(handshake.getResourceDescriptor());
            Long uid = "/ws".equals(uri.getPath()) ? store.uidOf(query(uri).get("token")) : null;
            if (uid == null) {
                conn.close(4001, "invalid token");
                return;
            }
            conn.setAttachment(uid);
            connections.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Long uid = conn.getAttachment();
            if (uid != null) {
                Set<WebSocket> open = connections.get(uid);
                if (open != null) {
                    open.remove(conn);
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            Long uid = conn.getAttachment();
            if (uid == null) {
                return;
            }
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            Request req;
            try {
                req = Request.ADAPTER.decode(bytes);
            } catch (IOException | RuntimeException e) {
                return;
            }
            List<ImStore.Push> pushes = new ArrayList<>();
            Response res = store.handle(req, uid, pushes);
            if (conn.isOpen()) {
                conn.send(Response.ADAPTER.encode(res));
            }
            deliver(pushes);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // only binary frames carry requests
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }
    }
}
