/*
 * Holds a camera provider's shared state: its cameras and open sessions, the runtime and context,
 * a pending initialization and the shutdown future. The lists are plain ArrayLists, and lock is
 * there for callers that need to coordinate access to them.
 */
package provider;

import android.content.Context;
import camera.CameraRuntime;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import pending.PendingFuture;

public class CameraHub {
    public final Object lock = new Object();
    public final List<Object> cameras = new ArrayList<>();
    public final List<Closeable> sessions = new ArrayList<>();
    public CameraRuntime runtime;
    public Context context;
    public Object pendingInit;
    public PendingFuture shutdownFuture;

    /**
     * Sets runtime and context together; both are null until this runs.
     */
    public void configure(CameraRuntime runtime, Context context) {
        this.runtime = runtime;
        this.context = context;
    }
}
