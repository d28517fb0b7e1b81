// Stand-in for com.bytedance.retrofit2.mime.TypedByteArray of the host's HTTP client: bytes with a
// MIME type, used as a request body and, by the stand-in client, as a response body.
package com.bytedance.retrofit2.mime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import g.main.ams;

/**
 * A body held in memory.
 */
public class TypedByteArray implements ams {
    private final String mimeType;
    private final byte[] bytes;

    public TypedByteArray(String mimeType, byte[] bytes) {
        this.mimeType = mimeType;
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    public String mimeType() {
        return mimeType;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public InputStream in() {
        return new ByteArrayInputStream(bytes);
    }
}
