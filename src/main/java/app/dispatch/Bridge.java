/*
 * Wraps a delegate object and forwards collect to it as a Stream. A delegate that is not a Stream
 * fails with ClassCastException at collect, not at construction.
 */
package app.dispatch;

import async.Resumable;
import embedding.IdMap;
import flow.Collector;
import flow.Stream;

public class Bridge {
    public static IdMap cursorIds;
    public final Object delegate;

    public Bridge(Object delegate) {
        this.delegate = delegate;
    }

    public Object collect(Collector collector, Resumable continuation) {
        return ((Stream) delegate).collect(collector, continuation);
    }
}
