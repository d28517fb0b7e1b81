/*
 * Fetches configuration values from the server and applies them to ImSettings. get sends an empty
 * request without an inbox type. On a successful response that carries a configs body,
 * handleResponse passes the configs to ImSettings.applyConfigs before calling callbackSuccess, so
 * the settings are already updated when the callback runs.
 */
package app.optional.im;

import com.bytedance.im.core.proto.GetConfigsRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

public class GetConfigsHandler extends RequestTask<Void> {
    public GetConfigsHandler() {
        super(IMCMD.GET_CONFIGS.getValue());
    }

    public GetConfigsHandler(ResultCallback<Void> callback) {
        super(IMCMD.GET_CONFIGS.getValue(), callback);
    }

    @Override
    protected boolean requiresSession() {
        return true;
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        boolean success = response.isSuccess() && checkResponse(response);
        if (success) {
            ImSettings.applyConfigs(response.getResponse().body.get_configs_body.configs);
            // The result type is Void, so the callback carries no value and only signals that the
            // settings were applied.
            callbackSuccess(null);
        } else {
            callbackError(response);
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response != null
                && response.getResponse() != null
                && response.getResponse().body != null
                && response.getResponse().body.get_configs_body != null;
    }

    public void get() {
        GetConfigsRequestBody body = new GetConfigsRequestBody.Builder()
                .build();
        RequestBody requestBody = new RequestBody.Builder()
                .get_configs_body(body)
                .build();
        sendRequest(requestBody);
    }
}
