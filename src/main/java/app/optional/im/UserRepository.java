/*
 * Static front door that creates a fresh request or handler per call, so no state is kept between
 * calls and results arrive only through each call's ResultCallback. Profile lookups go to
 * UserInfoRequest, block list edits to ModifyBlockListRequest, and the block state and block list
 * reads to their own handlers.
 */
package app.optional.im;

import java.util.List;

/**
 * Users: profiles and the block list, from the server.
 */
public class UserRepository {

    private UserRepository() {
    }

    /**
     * A user's profile in the default inbox (0).
     */
    public static void getUserInfo(long uid, ResultCallback<UserInfo> callback) {
        getUserInfoInInbox(0, uid, callback);
    }

    public static void getUserInfoInInbox(int inbox, long uid, ResultCallback<UserInfo> callback) {
        new UserInfoRequest(callback).get(inbox, uid);
    }

    /**
     * The result is the uids that were added (those already blocked are left out).
     */
    public static void addBlockList(int inbox, List<Long> uids, ResultCallback<List<Long>> callback) {
        // The same request class handles removal below; only the last flag differs, and it is true
        // here.
        new ModifyBlockListRequest(callback).modify(inbox, uids, true);
    }

    /**
     * The result is the uids that were removed.
     */
    public static void removeBlockList(int inbox, List<Long> uids, ResultCallback<List<Long>> callback) {
        new ModifyBlockListRequest(callback).modify(inbox, uids, false);
    }

    /**
     * Nothing is sent, and the callback is not called, when not logged in.
     */
    public static void queryBlockState(int inbox, long uid, ResultCallback<Boolean> callback) {
        new GetBlockStateHandler(callback).checkInBlockList(inbox, uid);
    }

    /**
     * One page of the block list from the cursor; a limit of 0 or less means 50. Nothing is sent,
     * and the callback is not called, when not logged in.
     */
    public static void fetchBlockList(int inbox, long cursor, int limit, ResultCallback<BlockListData> callback) {
        new GetBlockListHandler(callback).getBlockList(inbox, cursor, limit);
    }
}
