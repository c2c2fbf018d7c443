/*
 * Shared camera runtime state. CameraRuntime bundles the handler and executor that work runs on, a
 * lock, the InitState, the future a shutdown completes, and the runtime's listeners. LatchRunnable
 * runs its action and then counts down its latch, so a thread waiting on the latch wakes only
 * after the action has finished.
 */
package camera

import android.os.Handler
import core.ListenerList
import pending.PendingFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

enum class InitState { UNINITIALIZED, INITIALIZING, INITIALIZING_ERROR, INITIALIZED, SHUTDOWN }

class CameraRuntime(val handler: Handler, val executor: ExecutorService) {
    val lock = Any()
    var state = InitState.UNINITIALIZED
    /**
     * lateinit: reading it before anything assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var shutdownFuture: PendingFuture
    val listeners = ListenerList()

    companion object {
        // Only starts an orderly shutdown: tasks already queued still run, and this returns
        // without waiting for them.
        fun shutdownExecutor(executor: ExecutorService) = executor.shutdown()
    }
}

class Initializer(val kind: Int, val owner: Any)

class LatchRunnable(val kind: Int, private val action: Runnable, private val latch: CountDownLatch) : Runnable {
    override fun run() {
        action.run()
        // Comes after the action, so a throwing action never counts the latch down.
        latch.countDown()
    }
}
