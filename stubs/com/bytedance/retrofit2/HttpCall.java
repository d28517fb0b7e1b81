// Part of the stand-in for the host's HTTP client (com.bytedance.retrofit2): the Call that Retrofit's
// API proxies return. It POSTs with HttpURLConnection on a background thread.
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.mime.TypedByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import g.main.alm;
import g.main.ama;
import g.main.ame;
import g.main.amg;
import g.main.ams;

/**
 * A POST of a body to a url. The response body comes back as a TypedByteArray.
 */
final class HttpCall implements Call<ams> {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "retrofit-call");
        thread.setDaemon(true);
        return thread;
    });

    private final String baseUrl;
    private final String url;
    private final List<ame> headers;
    private final TypedByteArray body;

    HttpCall(String baseUrl, String url, List<ame> headers, TypedByteArray body) {
        this.baseUrl = baseUrl;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public void enqueue(alm<ams> callback) {
        EXECUTOR.execute(() -> {
            ama<ams> response;
            try {
                response = execute();
            } catch (Throwable t) {
                callback.a(this, t);
                return;
            }
            callback.b(this, response);
        });
    }

    private ama<ams> execute() throws IOException {
        URL target = baseUrl == null ? new URL(url) : new URL(new URL(baseUrl), url == null ? "" : url);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // In this stub every call is sent as a POST, whatever HTTP method the API interface
            // declares. Retrofit instead takes the method from the interface's annotations, such
            // as GET or POST.
            connection.setRequestMethod("POST");
            for (ame header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes();
            if (body != null && body.mimeType() != null) {
                connection.setRequestProperty("Content-Type", body.mimeType());
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            TypedByteArray responseBody = in == null ? null
                    : new TypedByteArray(connection.getContentType(), readAll(in));
            return new ama<>(new amg(status, connection.getResponseMessage()), responseBody);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
