// Part of the stand-in for the host's uploader library (com.ss.ttuploader): the one HTTP upload both
// uploaders make. It POSTs the bytes to <scheme>://<host>/upload?token=<token>&type=<type>
// (application/octet-stream); the server answers 200 with the stored uri as plain text, 401 for a
// token it did not hand out.
package com.ss.ttuploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntConsumer;

/**
 * One upload over HTTP.
 */
final class FileUpload {
    /** No HTTP answer (connection or I/O error) after every attempt. */
    static final int ERR_NETWORK = -1;
    /** The file is missing or cannot be read. */
    static final int ERR_FILE = -2;
    /** No upload host or no file was set. */
    static final int ERR_PARAM = -3;
    /** The server refused the token (HTTP 401). */
    static final int ERR_TOKEN = 10401;

    private static final int CHUNK = 64 * 1024;

    /**
     * A failed upload and the code to report.
     */
    static final class UploadException extends Exception {
        final int code;

        UploadException(int code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    private FileUpload() {
    }

    static byte[] read(String path) throws UploadException {
        if (path == null || path.isEmpty()) {
            throw new UploadException(ERR_PARAM, "no file path", null);
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            throw new UploadException(ERR_FILE, "cannot read " + path + ": " + e, e);
        }
    }

    /**
     * "audio" for a file name with an audio MIME type, "image" otherwise (TTImageUploader carries both).
     */
    static String imageOrAudio(String path) {
        String mime = URLConnection.getFileNameMap().getContentTypeFor(path);
        return mime != null && mime.startsWith("audio/") ? "audio" : "image";
    }

    static String mediaUrl(boolean https, String host, String uri) {
        return (https ? "https" : "http") + "://" + host + "/media/" + uri;
    }

    /**
     * POSTs data, making up to attempts tries while no HTTP answer comes, and returns the stored uri.
     * progress (may be null) receives the percent sent, each time it grows.
     */
    static String post(boolean https, String host, String token, String type, String cookie,
                       int connectTimeoutMs, int readTimeoutMs, int attempts, byte[] data,
                       IntConsumer progress) throws UploadException {
        if (host == null || host.isEmpty()) {
            throw new UploadException(ERR_PARAM, "no upload host", null);
        }
        String url = (https ? "https" : "http") + "://" + host + "/upload?token="
                + URLEncoder.encode(token == null ? "" : token, StandardCharsets.UTF_8).replace("+", "%20")
                + "&type=" + type;
        IOException last = null;
        for (int attempt = 0; attempt < Math.max(1, attempts); attempt++) {
            try {
                return postOnce(url, cookie, connectTimeoutMs, readTimeoutMs, data, progress);
            } catch (IOException e) {
                last = e;
            }
        }
        throw new UploadException(ERR_NETWORK, "POST " + url + " failed: " + last, last);
    }

    private static String postOnce(String url, String cookie, int connectTimeoutMs, int readTimeoutMs,
                                   byte[] data, IntConsumer progress) throws IOException, UploadException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(data.length);
            int reported = -1;
            try (OutputStream out = connection.getOutputStream()) {
                int sent = 0;
                do {
                    int n = Math.min(CHUNK, data.length - sent);
                    out.write(data, sent, n);
                    sent += n;
                    int percent = data.length == 0 ? 100 : (int) (sent * 100L / data.length);
                    if (progress != null && percent > reported) {
                        reported = percent;
                        progress.accept(percent);
                    }
                } while (sent < data.length);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8).trim();
            if (status == 200) {
                return text;
            }
            throw new UploadException(status == 401 ? ERR_TOKEN : status,
                    "POST " + url + " answered " + status + " " + connection.getResponseMessage() + ": " + text, null);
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
