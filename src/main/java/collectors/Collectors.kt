/*
 * A collector wrapper that forwards each emit downstream until it is released and then refuses
 * with IllegalStateException. Markers.NULL is a named sentinel that stands for a stored null.
 */
package collectors

import async.Resumable
import coroutines.ContinuationFrame
import flow.Collector
import symbols.Symbol

object Markers {
    val NULL = Symbol("NULL")
}

/**
 * Also a ContinuationFrame with no completion, so its context is the one passed in here, not one
 * derived from a completion.
 */
class CheckedCollector(private val downstream: Collector, override val context: Any?) : ContinuationFrame(null), Collector {
    private var released = false

    override fun release() {
        released = true
    }

    override fun emit(value: Any?, continuation: Resumable): Any? {
        check(!released) { "Flow collector is used after it was released" }
        return downstream.emit(value, continuation)
    }
}
