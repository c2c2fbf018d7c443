/*
 * Exposes a future that setResult completes. Only the first result takes effect; later calls leave
 * it unchanged.
 */
package tasks

import java.util.concurrent.CompletableFuture

class TaskSource {
    val task = CompletableFuture<Any?>()

    fun setResult(result: Any?) {
        task.complete(result)
    }
}
