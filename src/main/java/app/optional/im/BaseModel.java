/*
 * Tracks request ids in a CopyOnWriteArraySet, so adds and release may run on different threads.
 * addSeq ignores zero and negative ids such as -1.
 */
package app.optional.im;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the per-conversation models: keeps the ids of the requests the model started (the
 * values the ApiCallback calls return; -1 means nothing was sent) until release.
 */
public abstract class BaseModel {
    private final Set<Long> seqs = new CopyOnWriteArraySet<>();

    protected void addSeq(long seq) {
        if (seq > 0) {
            seqs.add(seq);
        }
    }

    public void release() {
        seqs.clear();
    }
}
