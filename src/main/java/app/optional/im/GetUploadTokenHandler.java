/*
 * Fetches upload credentials. requestUploadToken sends a fixed request for the given inbox.
 * handleResponse turns the reply's upload-token body into an UploadToken for callbackResult, or
 * passes the response to callbackError, and logs a monitor event either way.
 */
package app.optional.im;

import com.bytedance.im.core.proto.GetUploadTokenRequestBody;
import com.bytedance.im.core.proto.GetUploadTokenResponseBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

public class GetUploadTokenHandler extends RequestTask<UploadToken> {

    public GetUploadTokenHandler() {
        super(IMCMD.GET_MEDIA_UPLOAD_TOKEN.getValue());
    }

    public GetUploadTokenHandler(ResultCallback<UploadToken> resultCallback) {
        super(IMCMD.GET_MEDIA_UPLOAD_TOKEN.getValue(), resultCallback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable runnable) {
        // A success flag alone is not enough; the upload-token body must be present as well.
        boolean success = checkResponse(response) && response.isSuccess();
        if (success) {
            GetUploadTokenResponseBody body = response.getResponse().body.get_upload_token_body;
            callbackResult(new UploadToken(body));
        } else {
            callbackError(response);
        }
        // 监控
        ImMonitor.create(response, success).monitor();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return null != response
                && null != response.getResponse()
                && null != response.getResponse().body
                && null != response.getResponse().body.get_upload_token_body;
    }

    public void requestUploadToken(int inboxType) {
        // The request carries no caller data: vsdk_version is the only field set, and it is fixed.
        // No extra request arguments are passed, and handleResponse reads none.
        GetUploadTokenRequestBody body = new GetUploadTokenRequestBody.Builder()
                .vsdk_version("v4").build();
        RequestBody requestBody = new RequestBody.Builder().get_upload_token_body(body).build();

        sendRequest(inboxType, requestBody, null);
    }
}
