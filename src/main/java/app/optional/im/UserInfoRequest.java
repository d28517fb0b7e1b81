/*
 * Sends one GET_USER_INFO command and turns its reply into a UserInfo for the ResultCallback. get
 * passes the uid both in the body and as an extra request argument, and handleResponse reads that
 * argument back when the server leaves user_id empty. A reply counts only if it succeeded and
 * carries body, get_user_info_body and user_info; anything else goes to callbackError.
 */
package app.optional.im;

import com.bytedance.im.core.proto.GetUserInfoRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.UserInfoV2;

/**
 * Fetches one user's profile from the server.
 */
final class UserInfoRequest extends RequestTask<UserInfo> {

    UserInfoRequest(ResultCallback<UserInfo> callback) {
        super(IMCMD.GET_USER_INFO.getValue(), callback);
    }

    @Override
    protected void handleResponse(ImResponse response, Runnable done) {
        if (response.isSuccess() && checkResponse(response)) {
            UserInfoV2 info = response.getResponse().body.get_user_info_body.user_info;
            UserInfo userInfo = new UserInfo();
            // Example: get(0, 42) with a reply that lacks user_id gives userId 42, taken from
            // getArgs()[0].
            userInfo.setUserId(info.user_id == null ? (Long) response.getArgs()[0] : info.user_id);
            userInfo.setName(info.nick_name);
            userInfo.setPortrait(info.portrait);
            userInfo.setDescription(info.description);
            callbackSuccess(userInfo);
        } else {
            callbackError(response);
        }
        // done runs after either callback, on success and on error alike.
        done.run();
    }

    @Override
    protected boolean checkResponse(ImResponse response) {
        return response.getResponse().body != null
                && response.getResponse().body.get_user_info_body != null
                && response.getResponse().body.get_user_info_body.user_info != null;
    }

    void get(int inbox, long uid) {
        GetUserInfoRequestBody body = new GetUserInfoRequestBody.Builder().user_id(uid).build();
        sendRequest(inbox, new RequestBody.Builder().get_user_info_body(body).build(), null, uid);
    }
}
