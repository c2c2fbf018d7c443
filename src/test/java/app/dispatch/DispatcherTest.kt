/*
 * Robolectric tests of Dispatcher's non-Android roles, each chosen by its constructor argument.
 * They cover quirk lookup, an ordered map and a config holder, a set-once provider, session state,
 * a versioned store, store delegation, and flows built from blocks. Block captures the collector
 * and frame it is invoked with before running its body, so a test can emit or resume from outside
 * after the body has returned.
 */
package app.dispatch

import androidx.camera.camera2.compat.quirk.CloseCameraDeviceOnCameraGraphCloseQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import async.Resumable
import atomic.AtomicRef
import base.Empty
import core.Config
import core.QuirkSet
import coroutines.SuspendBlock
import flow.Collector
import flow.Stream
import functions.Callable2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quirks.Quirks
import session.SessionSpec
import session.SessionState
import session.StartFrame
import shared.InstanceSource
import store.Failed
import store.Initial
import store.Loaded
import store.Store
import store.StoreState
import suspension.SuspendMarker
import updates.TransformBlock
import java.io.IOException

// Records what is emitted to it and what it is resumed with, in order.
class Recorder : Collector, Resumable {
    val seen = ArrayList<Any?>()
    /**
     * A fixed context, so frames completed by a Recorder report it.
     */
    override val context: Any? = "context"

    override fun emit(value: Any?, continuation: Resumable): Any? {
        seen += value
        return Empty.INSTANCE
    }

    override fun resumeWith(result: Any?) {
        seen += result
    }
}

/**
 * Has a null completion, so resuming a Block itself delivers its outcome nowhere.
 */
class Block(private val body: Block.() -> Any?) : SuspendBlock(null) {
    lateinit var collector: Collector
    lateinit var frame: Resumable

    /**
     * Both arguments are stored before body runs, so they stay reachable after the body suspends
     * or throws.
     */
    override fun invoke(a: Any?, b: Any?): Any? {
        collector = a as Collector
        frame = b as Resumable
        return body()
    }
}

@RunWith(RobolectricTestRunner::class)
class DispatcherTest {
    @Test
    fun quirkLookUp() {
        val small = SmallDisplaySizeQuirk()
        val close = CloseCameraDeviceOnCameraGraphCloseQuirk()
        Quirks.quirkSet = QuirkSet(listOf(small))
        // Kind 3 is expected to find SmallDisplaySizeQuirk, and kind 5 the close-on-graph-close
        // quirk; each gives null when its quirk is absent.
        assertSame(small, Dispatcher(3).target)
        assertNull(Dispatcher(5).target)
        Quirks.quirkSet = QuirkSet(listOf(close))
        assertNull(Dispatcher(3).target)
        assertSame(close, Dispatcher(5).target)
        // Restores the empty set, because Quirks is global and shared with other tests.
        Quirks.quirkSet = QuirkSet(emptyList())
    }

    @Test
    fun holders() {
        @Suppress("UNCHECKED_CAST")
        val map = Dispatcher(29).target as MutableMap<String, Int>
        map["a"] = 1
        map["b"] = 2
        // Reading "a" is expected to move it to the end, so kind 29 gives an access-ordered map
        // whose keys come back as b, then a.
        map["a"]
        assertEquals(listOf("b", "a"), map.keys.toList())
        val config = Config()
        assertSame(config, Dispatcher(config).getConfig())
    }

    @Test
    fun delegateProvider() {
        val provider = Dispatcher(17)
        val source = object : InstanceSource {
            override fun get() = "value"
        }
        // Reading before a source is attached is expected to throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { provider.get() }
        Dispatcher.attach(provider, source)
        assertEquals("value", provider.get())
        // A second attach is also expected to throw, so a source can be set only once.
        assertThrows(IllegalStateException::class.java) { Dispatcher.attach(provider, source) }
    }

    @Test
    fun sessionState() {
        val session = Dispatcher(SessionSpec())
        val completion = Recorder()
        // Resuming a frame at label 1 is expected to finish and hand Empty.INSTANCE to the
        // completion.
        StartFrame(session, completion).apply { label = 1 }.resumeWith(null)
        assertEquals(listOf(Empty.INSTANCE), completion.seen)
        // Uses label 1 with the sign bit set, as resumeWith would leave it. With a null completion
        // the test expects NullPointerException.
        assertThrows(NullPointerException::class.java) {
            session.continueCreate(StartFrame(session, null).apply { label = 1 or Int.MIN_VALUE })
        }
        session.setCreated()
        assertSame(SessionState.CREATED, (session.target as AtomicRef).value)
        // A session that never went through StartFrame is expected to fail setCreated with
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { Dispatcher(SessionSpec()).setCreated() }
    }

    @Test
    fun storeState() {
        val store = Dispatcher(8)
        // Kind 8 is a store that starts at Initial.INSTANCE.
        assertSame(Initial.INSTANCE, store.currentState())
        val loaded = Loaded("a", 3)
        store.updateValue(loaded)
        assertSame(loaded, store.currentState())
    }

    @Test
    fun storeStateRules() {
        val store = Dispatcher(8)
        val v3 = Loaded("a", 3)
        store.updateValue(v3)
        // A lower version is expected to be ignored: 2 after 3 leaves v3 in place.
        store.updateValue(Loaded("b", 2))
        assertSame(v3, store.currentState())
        val failed = Failed(IOException(), 4)
        store.updateValue(failed)
        // After Failed, even a higher version (9 after 4) is expected to be ignored.
        store.updateValue(Loaded("c", 9))
        assertSame(failed, store.currentState())
        val unknown = Dispatcher(8)
        // A state of an unknown subclass is accepted, but the update after it is expected to throw
        // IllegalStateException.
        unknown.updateValue(object : StoreState(1) {})
        assertThrows(IllegalStateException::class.java) { unknown.updateValue(Loaded("d", 2)) }
    }

    @Test
    fun storeDelegation() {
        val stream = Dispatcher(Block { Empty.INSTANCE })
        val store = object : Store {
            override fun stream(): Stream = stream

            // The cast means Dispatcher.update is expected to wrap the transform in a
            // TransformBlock before passing it on.
            override fun update(transform: Callable2, continuation: SuspendBlock) =
                (transform as TransformBlock).invoke("value", continuation)
        }
        val continuation = Block { null }
        val transform = object : Callable2 {
            override fun invoke(a: Any?, b: Any?) = listOf(a, b)
        }
        val delegating = Dispatcher(1, store)
        assertSame(stream, delegating.stream())
        // The wrapped transform is expected to receive the store's "value" and the same
        // continuation.
        assertEquals(listOf("value", continuation), delegating.update(transform, continuation))
    }

    @Test
    fun flowFromBlock() {
        val recorder = Recorder()
        val block = Block {
            collector.emit(1, frame)
            collector.emit(2, frame)
            Empty.INSTANCE
        }
        // The block emits without suspending, so collect returns the block's own Empty.INSTANCE.
        assertSame(Empty.INSTANCE, Dispatcher(block).collect(recorder, recorder))
        assertEquals(listOf(1, 2), recorder.seen)
    }

    @Test
    fun mappedFlow() {
        val upstream = Dispatcher(Block {
            collector.emit(Loaded("a", 1), frame)
            collector.emit(Loaded("b", 2), frame)
            Empty.INSTANCE
        })
        val recorder = Recorder()
        // Kind 7 over a Bridge to the upstream is expected to unwrap each Loaded to its payload.
        assertSame(Empty.INSTANCE, Dispatcher(7, Bridge(upstream)).collect(recorder, recorder))
        assertEquals(listOf("a", "b"), recorder.seen)
    }

    @Test
    fun flowSuspendReleaseAndFailure() {
        val recorder = Recorder()
        val suspending = Block { SuspendMarker.COROUTINE_SUSPENDED }
        // The suspend marker is expected to pass straight out of collect.
        assertSame(SuspendMarker.COROUTINE_SUSPENDED, Dispatcher(suspending).collect(recorder, recorder))
        // The captured collector still works while the block is suspended.
        suspending.collector.emit(1, recorder)
        // Resuming delivers Empty.INSTANCE to the recorder and is expected to release the
        // collector, so the next emit throws.
        suspending.frame.resumeWith(Empty.INSTANCE)
        assertEquals(listOf(1, Empty.INSTANCE), recorder.seen)
        assertThrows(IllegalStateException::class.java) { suspending.collector.emit(2, recorder) }

        val throwing = Block { throw IOException() }
        // An exception from the block is expected to come out of collect and still release the
        // collector.
        assertThrows(IOException::class.java) { Dispatcher(throwing).collect(recorder, recorder) }
        assertThrows(IllegalStateException::class.java) { throwing.collector.emit(3, recorder) }
    }
}
