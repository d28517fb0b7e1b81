/*
 * Carries the access key, upload hosts and token of an upload-token reply, filled either through
 * the setters or from the response body.
 */
package app.optional.im;

import com.bytedance.im.core.proto.GetUploadTokenResponseBody;

import java.util.List;

public class UploadToken {

    private String accessKey;
    private List<String> hosts;
    private String token;

    public UploadToken() {
    }

    /**
     * A null body leaves all three fields null, as the no-argument constructor does; hosts keeps
     * the body's list reference rather than a copy.
     */
    public UploadToken(GetUploadTokenResponseBody body) {
        if (null != body) {
            setAccessKey(body.access_key);
            setHosts(body.hosts);
            setToken(body.token);
        }
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
