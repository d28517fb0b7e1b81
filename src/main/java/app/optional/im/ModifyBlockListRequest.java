/*
 * Sends one block-list change for a set of uids and reports back the uids the server actually
 * changed. modify checks the input and the login state locally, drops null uids and sends a single
 * request. The reply comes back to handleResponse, which checks that the block-list body is
 * present before reading it. Every path calls exactly one of the task callback's methods.
 */
package app.optional.im;

import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.ModifyBlockListRequestBody;
import com.bytedance.im.core.proto.RequestBody;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds users to, or removes them from, the current user's block list. The result is the uids whose
 * state the server changed.
 */
final class ModifyBlockListRequest extends RequestTask<List<Long>> {

    ModifyBlockListRequest(ResultCallback<List<Long>> callback) {
        super(IMCMD.MODIFY_BLOCKLIST.getValue(), callback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            List<Long> modified = response.getResponse().body.modify_blocklist_body.modified_users;
            // A null list from the server becomes an empty list, and a present one is copied, so
            // the caller never holds the reply object's own list.
            callbackSuccess(modified == null ? new ArrayList<Long>() : new ArrayList<>(modified));
        } else {
            callbackError(response);
        }
        // done runs after the callback on both paths; there is no background work to wait for.
        done.run();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response.getResponse().body != null && response.getResponse().body.modify_blocklist_body != null;
    }

    /**
     * Fails with -1015 for an empty uid list and with -1001 when not logged in, before anything is
     * sent.
     */
    void modify(int inbox, List<Long> uids, boolean add) {
        if (uids == null || uids.isEmpty()) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS));
            return;
        }
        if (!IMClient.getInstance().isLoggedIn()) {
            callbackError(ImResponse.error(ImConstants.ResultCode.ERROR_NOT_ONLINE));
            return;
        }
        // Null uids are dropped here, after the empty check, so a list holding only nulls is sent
        // with an empty user list.
        List<Long> users = new ArrayList<>();
        for (Long uid : uids) {
            if (uid != null) {
                users.add(uid);
            }
        }
        ModifyBlockListRequestBody body = new ModifyBlockListRequestBody.Builder().users(users).add(add).build();
        // No per-request callback is passed, so the outcome reaches the caller only through the
        // task callback given to the constructor.
        sendRequest(inbox, new RequestBody.Builder().modify_blocklist_body(body).build(), null);
    }
}
