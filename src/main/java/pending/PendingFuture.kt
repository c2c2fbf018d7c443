/*
 * A CompletableFuture of any value under its own name; it adds no behavior.
 */
package pending

import java.util.concurrent.CompletableFuture

class PendingFuture : CompletableFuture<Any?>()
