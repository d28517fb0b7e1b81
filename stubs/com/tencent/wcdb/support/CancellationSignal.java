// Stand-in for com.tencent.wcdb.support.CancellationSignal of the WCDB database library. The IM module
// only ever passes null for it, so the stand-in is the bare type.
package com.tencent.wcdb.support;

/**
 * Cancellation of a running query (the stand-in database does not act on it).
 */
public final class CancellationSignal {
    public CancellationSignal() {
    }
}
