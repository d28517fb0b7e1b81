/*
 * Fetches one page of a block list from the server and returns it as BlockListData. getBlockList
 * checks login, fills in a default page size and sends the request. When the get_blocklist_body is
 * present and the response succeeded, handleResponse converts it through ParticipantMapper;
 * otherwise it reports the response as an error.
 */
package app.optional.im;

import com.bytedance.im.core.proto.GetBlockListRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;

public class GetBlockListHandler extends RequestTask<BlockListData> {
    private static final String TAG = "GetBlockListHandler";

    public GetBlockListHandler(ResultCallback<BlockListData> callback) {
        super(IMCMD.GET_BLOCKLIST.getValue(), callback);
    }

    public GetBlockListHandler() {
        super(IMCMD.GET_BLOCKLIST.getValue());
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable doneCall) {
        // checkResponse runs first, so a missing body is caught before mapBlockList reads it.
        if (checkResponse(response) && response.isSuccess()) {
            BlockListData data = ParticipantMapper.mapBlockList(response.getResponse().body.get_blocklist_body);
            callbackSuccess(data);
        } else {
            callbackError(response);
        }
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response != null
                && response.getResponse() != null
                && response.getResponse().body != null
                && response.getResponse().body.get_blocklist_body != null;
    }

    public void getBlockList(int inboxListType,
                             long cursor, int count) {
        // When the user is not logged in, the call only logs a warning and returns, and no
        // callback fires.
        if (!IMClient.getInstance().isLoggedIn()) {
            ImLogger.warn("GetBlockListHandler, should login first");
            return;
        }
        // A count of zero or less becomes 50, so getBlockList(type, 0, 0) asks for 50 entries from
        // cursor 0.
        if (count <= 0) {
            count = 50;
        }
        GetBlockListRequestBody.Builder builder = new GetBlockListRequestBody.Builder()
                .cursor(cursor).limit(count);
        RequestBody requestBody = new RequestBody.Builder()
                .get_blocklist_body(builder.build())
                .build();
        sendRequest(inboxListType, requestBody, null);
    }

}
