/*
 * Robolectric tests of Dispatcher's Android-facing roles, each chosen by what it is built from.
 * They cover cursor names, localized strings, event uploads to a local server, permission and SQL
 * replies, a one-way remote call, listener removal, and camera hub shutdown in each initialization
 * state. Replies logs successes and errors in one list, so the tests also check the order of the
 * calls.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import android.view.PointerIcon
import backend.HttpRequest
import camera.CameraRuntime
import camera.InitState
import cct.CctBackend
import channel.ReplyHandler
import com.sun.net.httpserver.HttpServer
import core.ListenerEntry
import core.SendResponse
import embedding.RenderView
import futures.ImmediateFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parcels.RequestParcel
import pending.PendingFuture
import playservices.ServiceClient
import provider.CameraHub
import registry.ListenerRegistry
import session.CaptureRequest
import standins.CollectorServer
import standins.RemoteService
import tasks.TaskSource
import transport.BatchedRequest
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    /**
     * The Robolectric application, so string resources and system pointer icons come from the test
     * environment.
     */
    private val context = RuntimeEnvironment.getApplication()

    private class Replies : ReplyHandler {
        val seen = ArrayList<Any?>()

        override fun success(result: Any?) {
            seen += result
        }

        // Stored as a three-item list so that it compares equal to a listOf literal of code,
        // message and details.
        override fun error(code: String, message: String?, details: Any?) {
            seen.add(listOf(code, message, details))
        }
    }

    @Test
    fun cursorByName() {
        val view = RenderView(context)
        val cursors = Dispatcher(view)
        // Sets a cursor by name and reads back the icon the view ended up with.
        fun icon(name: String?): PointerIcon {
            cursors.setCursor(name)
            return view.pointerIcon
        }
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND), icon("click"))
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ALL_SCROLL), icon("move"))
        // Two names are expected to map to the same all-scroll icon.
        assertEquals(icon("move"), icon("allScroll"))
        // An unknown name is expected to fall back to the arrow rather than fail.
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW), icon("unknown"))
    }

    @Test
    fun localizedString() {
        val strings = Dispatcher(1, Localizer(context))
        // A null tag is expected to use the default resources, and "fr" the French ones.
        assertEquals("Dispatch", strings.getLocalizedString("app_name", null))
        assertEquals("Répartiteur", strings.getLocalizedString("app_name", "fr"))
        // An unknown resource name is expected to give null rather than throw.
        assertNull(strings.getLocalizedString("no_such_string", "fr"))
    }

    @Test
    fun eventUpload() {
        // The server answers every upload with a wait of 1500 ms.
        CollectorServer(1500).use { server ->
            val batch = BatchedRequest(listOf(mapOf("source" to "a", "code" to 1), mapOf("source" to "b", "code" to null)))
            val response = Dispatcher(1, CctBackend(10000)).upload(HttpRequest(server.url, batch, "key"))
            // Expects status 200, no redirect, and the server's 1500 ms carried through as
            // waitMillis.
            assertEquals(SendResponse(200, null, 1500), response)
            // The body is compared after the server un-gzips it; the second event has no code
            // field because omitNulls is on.
            assertEquals("""{"logRequest":[{"source":"a","code":1},{"source":"b"}]}""", server.bodies.single())
        }
    }

    @Test
    fun uploadRedirectRefusedAndUnencodable() {
        val uploads = Dispatcher(1, CctBackend(10000))
        // Port 0 picks a free port; this server only redirects and sends no body.
        val redirecting = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        redirecting.createContext("/") {
            it.responseHeaders.add("Location", "http://127.0.0.1/next")
            it.sendResponseHeaders(302, -1)
            it.close()
        }
        redirecting.start()
        val request = HttpRequest(URL("http://127.0.0.1:${redirecting.address.port}/"), BatchedRequest(emptyList()), null)
        // Expects the 302 to be reported with its Location URL and a wait of 0, rather than
        // followed.
        assertEquals(SendResponse(302, URL("http://127.0.0.1/next"), 0), uploads.upload(request))
        redirecting.stop(0)
        // Binds a socket and closes it at once, which leaves a port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val refused = HttpRequest(URL("http://127.0.0.1:$closedPort/"), BatchedRequest(emptyList()), null)
        // A refused connection is expected to come back as 500 rather than as an exception.
        assertEquals(SendResponse(500, null, 0), uploads.upload(refused))
        CollectorServer(0).use { server ->
            val unencodable = HttpRequest(server.url, BatchedRequest(listOf(Any())), null)
            // A bare Any has no writer, so encoding hits the fallback's EncodingFailure; the
            // upload is expected to answer 400 instead of throwing.
            assertEquals(SendResponse(400, null, 0), uploads.upload(unencodable))
        }
    }

    @Test
    fun permissionReplies() {
        val replies = Replies()
        val channel = Dispatcher(1, replies)
        // A null error is expected to reply success(true) and the denied code success(false).
        channel.reportPermissionError(null)
        channel.reportPermissionError("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED")
        // The pending code and any other string are expected to reply as errors, each with a fixed
        // code and message and null details.
        channel.reportPermissionError("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING")
        channel.reportPermissionError("other")
        assertEquals(
            listOf(
                true,
                false,
                listOf(
                    "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
                    "Another request is ongoing and multiple requests cannot be handled at once.",
                    null
                ),
                listOf("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
            ),
            replies.seen
        )
    }

    @Test
    fun sqlErrorAndResultReplies() {
        val replies = Replies()
        val channel = Dispatcher(1, replies)
        // Expects an error with code sqlite_error, the message second, and the details last.
        channel.onSqlError("details", "no such table")
        channel.onResult(5)
        // onSuccess(null) is expected to add nothing, so the list ends with the 5 from onResult.
        channel.onSuccess(null)
        assertEquals(listOf(listOf("sqlite_error", "no such table", "details"), 5), replies.seen)
    }

    @Test
    fun remoteOneWayCall() {
        val service = RemoteService()
        val task = TaskSource()
        // Expects the service to receive the same values that were parcelled, and the task to be
        // done by the time accept returns.
        Dispatcher(1, RequestParcel(listOf("a", "b"))).accept(ServiceClient(service), task)
        assertEquals(listOf("a", "b"), service.request!!.values)
        assertTrue(task.task.isDone)
    }

    @Test
    fun listenerUnregister() {
        val registry = ListenerRegistry()
        val persistent = CaptureRequest(true)
        val once = CaptureRequest(false)
        registry.listeners.addAll(listOf(persistent, once))
        val listeners = Dispatcher(1, registry)
        // A persistent request is expected to stay registered, while a non-persistent one is
        // removed.
        listeners.unregisterListener(persistent)
        listeners.unregisterListener(once)
        assertEquals(listOf(persistent), registry.listeners)
    }

    /**
     * Builds a hub on a main-looper handler and a single-thread executor, then sets the given
     * state directly without running any initialization.
     */
    private fun hubIn(state: InitState) = CameraHub().apply {
        configure(CameraRuntime(Handler(Looper.getMainLooper()), Executors.newSingleThreadExecutor()), context)
        runtime.state = state
    }

    @Test
    fun cameraShutdownWhenInitialized() {
        val hub = hubIn(InitState.INITIALIZED)
        val runtime = hub.runtime
        val other = ListenerEntry("other")
        // One entry is owned by the hub and one by something else, so the test can check that only
        // the hub's entry goes.
        runtime.listeners.entries.addAll(listOf(ListenerEntry(hub), other))
        var closed = false
        hub.sessions += Closeable { closed = true }
        hub.cameras += "camera"
        // In the INITIALIZED state, the failure is expected to close sessions, shut down the
        // executor, mark SHUTDOWN and remove the hub's listener right away.
        Dispatcher(1, hub).onFailure(IOException())
        assertTrue(closed)
        assertTrue(runtime.executor.isShutdown)
        assertSame(InitState.SHUTDOWN, runtime.state)
        assertEquals(listOf(other), runtime.listeners.entries)
        val future = hub.shutdownFuture
        // Not done yet, because completion is posted to the main looper's handler and has not run.
        assertFalse(future.isDone)
        // Runs the tasks queued on the main looper; after that, the future is done and the hub's
        // lists and runtime are cleared.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(future.isDone)
        assertTrue(hub.cameras.isEmpty() && hub.sessions.isEmpty())
        assertNull(hub.runtime)
    }

    @Test
    fun cameraShutdownOtherStates() {
        // A failure while INITIALIZING is expected to throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Dispatcher(1, hubIn(InitState.INITIALIZING)).onFailure(IOException()) }
        val uninitialized = hubIn(InitState.UNINITIALIZED)
        Dispatcher(1, uninitialized).onFailure(IOException())
        // From UNINITIALIZED, the hub is expected to get the shared, already completed
        // ImmediateFuture.DONE.
        assertSame(ImmediateFuture.DONE, uninitialized.shutdownFuture)
        val shutdown = hubIn(InitState.SHUTDOWN)
        val stored = PendingFuture()
        // From SHUTDOWN, the runtime's stored future is expected to be reused as it is, with no
        // new one made.
        shutdown.runtime.shutdownFuture = stored
        Dispatcher(1, shutdown).onFailure(IOException())
        assertSame(stored, shutdown.shutdownFuture)
    }
}
