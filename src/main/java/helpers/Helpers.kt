/*
 * MappingCollector passes on only the payload of Loaded values and answers anything else with
 * Empty.INSTANCE, without calling downstream. ShutdownResolver completes a future on the runtime's
 * handler thread. Strings.concat joins a string with any value, so a null becomes the text "null".
 */
package helpers

import async.Resumable
import base.Empty
import camera.CameraRuntime
import flow.Collector
import pending.PendingFuture
import store.Loaded

class MappingCollector(private val downstream: Collector, val kind: Int) : Collector {
    override fun emit(value: Any?, continuation: Resumable): Any? =
        if (value is Loaded) downstream.emit(value.value, continuation) else Empty.INSTANCE
}

class ShutdownResolver(val kind: Int, private val runtime: CameraRuntime) {
    // Queued behind what the runtime's handler already holds.
    fun attach(future: PendingFuture) = runtime.handler.post { future.complete(null) }
}

object Strings {
    fun concat(a: String, b: Any?) = a + b
}
