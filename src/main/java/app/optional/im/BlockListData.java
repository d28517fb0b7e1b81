/*
 * Paged result: userList, plus hasMore and nextCursor for the next request.
 */
package app.optional.im;

import java.util.List;

/**
 * One page of the block list.
 */
public class BlockListData {
    public boolean hasMore;
    public long nextCursor;
    public List<BlockUserData> userList;
}
