/*
 * Asks the server whether one user is in the block list and returns the server's in_blocklist
 * value. checkInBlockList checks login and sends the user id. handleResponse passes the flag to
 * callbackSuccess when the body is present and the response succeeded, and reports the response as
 * an error otherwise.
 */
package app.optional.im;

import com.bytedance.im.core.proto.CheckInBlockListRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

public class GetBlockStateHandler extends RequestTask<Boolean> {
    private static final String TAG = "GetBlockStateHandler";

    public GetBlockStateHandler(ResultCallback<Boolean> callback) {
        super(IMCMD.CHECK_IN_BLOCKLIST.getValue(), callback);
    }

    public GetBlockStateHandler() {
        super(IMCMD.CHECK_IN_BLOCKLIST.getValue());
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        // checkResponse runs before isSuccess, so a missing body is caught before in_blocklist is
        // read.
        if (checkResponse(response) && response.isSuccess()) {
            callbackSuccess(response.getResponse().body.check_in_blocklist_body.in_blocklist);
        } else {
            callbackError(response);
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response != null
                && response.getResponse() != null
                && response.getResponse().body != null
                && response.getResponse().body.check_in_blocklist_body != null;
    }

    public void checkInBlockList(int inboxListType,
                                 long userId) {
        // When the user is not logged in, a warning is logged and no request or callback follows.
        if (!IMClient.getInstance().isLoggedIn()) {
            ImLogger.warn("GetBlockStateHandler, should login first");
            return;
        }

        CheckInBlockListRequestBody.Builder builder = new CheckInBlockListRequestBody.Builder()
                .user_to_check(userId);
        RequestBody requestBody = new RequestBody.Builder()
                .check_in_blocklist_body(builder.build())
                .build();
        sendRequest(inboxListType, requestBody, null);
    }

}
