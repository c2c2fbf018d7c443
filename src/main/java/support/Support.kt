/*
 * Small helpers: an AtomicRef factory, a binder wrapper that carries its interface descriptor, a
 * state check, futures completed through a ShutdownResolver, a failure wrapper for results, a
 * main-thread test, and a debug logger.
 */
package support

import android.os.IBinder
import android.os.Looper
import android.util.Log
import atomic.AtomicRef
import helpers.ShutdownResolver
import pending.PendingFuture

object AtomicFactory {
    fun create(value: Any?) = AtomicRef(value)
}

open class BinderProxy(val remote: IBinder, val descriptor: String)

object Checks {
    /**
     * Throws IllegalStateException carrying message when condition is false. Note that the message
     * comes first here.
     */
    fun checkState(message: String, condition: Boolean) = check(condition) { message }
}

object Futures {
    /**
     * Returns the future at once. It completes only when the runtime's handler later runs the task
     * that attach posts.
     */
    fun getFuture(resolver: ShutdownResolver) = PendingFuture().also { resolver.attach(it) }
}

object Results {
    class Failure(val exception: Throwable)

    fun throwOnFailure(result: Any?) {
        /**
         * Rethrows only a wrapped Failure; any other value, including null, passes silently.
         */
        if (result is Failure) throw result.exception
    }
}

object Threads {
    /**
     * Compares the calling thread with the main looper's thread.
     */
    fun isMainThread() = Looper.getMainLooper().isCurrentThread
}

object TransportLog {
    fun debug(tag: String, format: String, arg: Any?) {
        // Formats with exactly one argument and prefixes the tag; for example, tag Uploader logs
        // as TransportRuntime.Uploader.
        Log.d("TransportRuntime.$tag", String.format(format, arg))
    }
}
