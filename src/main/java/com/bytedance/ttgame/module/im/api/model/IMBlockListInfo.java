/*
 * One block-list page: a hasMore flag, the cursor for the next request and the users on this page.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

/**
 * One page of the block list; pass nextCursor to get the next page while hasMore is true.
 */
public class IMBlockListInfo {
    public boolean hasMore;
    public long nextCursor;
    public List<IMBlockUserInfo> userList;

    public IMBlockListInfo() {
    }
}
