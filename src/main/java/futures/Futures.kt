/*
 * DONE is one shared future, already completed with null. ResultCallback reports either a result
 * or a Throwable.
 */
package futures

import pending.PendingFuture

object ImmediateFuture {
    val DONE = PendingFuture().apply { complete(null) }
}

interface ResultCallback {
    fun onSuccess(result: Any?)

    fun onFailure(error: Throwable)
}
