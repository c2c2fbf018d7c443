/*
 * The core flow contracts. A Stream pushes values into a Collector, and each call takes the
 * continuation to resume if it suspends. CollectFrame resumes a Dispatcher's collect with its
 * stored collector. MutableState is a synchronized compare-and-set cell that compares by equality
 * rather than identity.
 */
package flow

import app.dispatch.Dispatcher
import async.Resumable
import collectors.Markers
import coroutines.ContinuationFrame
import intrinsics.Equality

interface Collector {
    fun emit(value: Any?, continuation: Resumable): Any?
}

interface Stream {
    fun collect(collector: Collector, continuation: Resumable): Any?
}

class CollectFrame(private val owner: Dispatcher, completion: Resumable) : ContinuationFrame(completion) {
    /**
     * Must be set before the frame is resumed, because reenter reads it and casts it to Collector.
     */
    lateinit var collector: ContinuationFrame

    override fun reenter() = owner.collect(collector as Collector, this)
}

// Holds a null as Markers.NULL; current() reads the marker back as null.
class MutableState(@Volatile private var value: Any?) {
    fun current() = if (value === Markers.NULL) null else value

    @Synchronized
    fun compareAndSet(expect: Any?, update: Any?): Boolean {
        // Compares by equals, so two distinct but equal strings match. A null given to create is
        // stored as Markers.NULL, so to replace it, expect must be Markers.NULL; passing null
        // fails.
        if (!Equality.areEqual(value, expect)) return false
        value = update
        return true
    }
}

object StateFlows {
    /**
     * Swapping null for the marker lets current() tell a stored null apart from the object's own
     * state.
     */
    fun create(initial: Any?) = MutableState(initial ?: Markers.NULL)
}
