/*
 * Dispatcher is one class whose behaviour is chosen by the integer kind fixed at construction.
 * Each constructor puts into target the object that later methods cast to their own expected type
 * and delegate to, so a method works only on an instance built with a matching target. The methods
 * cover pointer cursors, a gzip JSON POST that yields a SendResponse, a PENDING to CREATING to
 * CREATED session transition, compare-and-set store updates, binder calls, reply callbacks, flow
 * collection and a camera hub shutdown. Besides the cursor map cached on Bridge, per-instance
 * state lives in target, which the companion's attach can fill in once when it is null.
 */
package app.dispatch

import support.AtomicFactory
import support.BinderProxy
import support.Checks
import support.Futures
import support.Results
import support.Threads
import support.TransportLog

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.view.PointerIcon

import androidx.camera.camera2.compat.quirk.CloseCameraDeviceOnCameraGraphCloseQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import androidx.lifecycle.SessionCloser

import async.Resumable

import backend.HttpRequest

import base.Empty
import base.LazyValue

import camera.CameraRuntime
import camera.InitState
import camera.Initializer
import camera.LatchRunnable

import cct.CctBackend

import collectors.CheckedCollector
import collectors.Markers

import com.google.android.gms.common.internal.BaseGmsClient

import core.Config
import core.ConfigHolder
import core.ListenerEntry
import core.ListenerList
import core.SendResponse

import coroutines.ContinuationFrame
import coroutines.SuspendBlock

import embedding.IdMap
import embedding.RenderView

import encoding.EncodingFailure

import errors.UncheckedInterrupt

import events.EventSource

import factories.InstanceFactory

import flow.CollectFrame
import flow.Collector
import flow.MutableState
import flow.StateFlows
import flow.Stream

import functions.Callable2

import futures.ImmediateFuture
import futures.ResultCallback

import helpers.MappingCollector
import helpers.ShutdownResolver
import helpers.Strings

import hooks.Hook

import intrinsics.Equality

import io.flutter.plugin.platform.EncoderHolder
import io.flutter.view.ResultListener

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import json.ObjectJsonWriter

import lists.NoItems

import atomic.AtomicRef

import channel.ReplyHandler

import locks.SuspendLock

import marshal.Parcels

import parcels.RequestParcel

import pending.PendingFuture

import playservices.ServiceClient
import playservices.ServiceProxy

import provider.CameraHub

import providers.ValueSource

import quirks.CameraHandle
import quirks.Quirks

import registry.ListenerRegistry

import remote.RemoteAction

import session.CaptureRequest
import session.SessionSpec
import session.SessionState
import session.StartFrame

import setup.SetupOptions

import shared.InstanceSource
import shared.Unreachable

import store.Failed
import store.Initial
import store.Loaded
import store.Store
import store.StoreState
import store.Uninitialized

import suspension.SuspendMarker

import symbols.Symbol

import tasks.TaskSource

import tracking.StateTracker

import transport.BatchedRequest
import transport.UploadReply

import updates.TransformBlock

import views.CursorView

class Dispatcher : Hook, RemoteAction, Stream, ConfigHolder, Store, InstanceFactory, InstanceSource, ResultCallback, ResultListener {

    /**
     * Read only by the kind-taking constructor and by collect; the other constructors fix it
     * themselves, for example 10 for a Config and 11 for an AtomicBoolean.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the delegate for this kind; a call on an instance whose target is of another type
     * fails with a ClassCastException at the method's cast.
     */
    @JvmField
    var target: Any? = null

    /**
     * Picks target from kind: 6 gives AtomicInteger(0), 23 gives a SuspendLock, 17 leaves target
     * null, and any unlisted value, such as 5, gets the close-device quirk from Quirks, which may
     * be null because of the nullable cast.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {
                target = Quirks.get().find(SmallDisplaySizeQuirk::class.java) as SmallDisplaySizeQuirk?
            }

            6 -> {
                target = AtomicInteger(0)
            }

            8 -> {
                target = StateFlows.create(Initial.INSTANCE)
            }

            14 -> {
                target = NoItems.INSTANCE
            }

            17 -> {
            }

            23 -> {
                target = SuspendLock()
            }

            29 -> {
                // The third argument true puts the map in access order, so iteration runs from the
                // least to the most recently accessed entry.
                target = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            }

            else -> {
                target = Quirks.get().find(CloseCameraDeviceOnCameraGraphCloseQuirk::class.java) as CloseCameraDeviceOnCameraGraphCloseQuirk?
            }
        }
    }

    /**
     * Takes an already built delegate as is, for kinds whose target the other constructors do not
     * create.
     */
    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(config: Config) {
        kind = 10
        target = config
    }

    constructor(initial: Boolean) {
        kind = 11
        target = AtomicBoolean(initial)
    }

    /**
     * Keeps the camera as target under kind 4 and builds an Initializer that refers back to this
     * instance.
     */
    constructor(camera: CameraHandle, options: SetupOptions, tracker: StateTracker) {
        kind = 4
        target = camera
        val initializer = Initializer(7, this)
        LazyValue(initializer)
    }

    constructor(spec: SessionSpec) {
        kind = 16
        // Starts in PENDING, the only state from which continueCreate's compare-and-set can move
        // on to CREATING.
        target = AtomicFactory.create(SessionState.PENDING)
    }

    constructor(source: EventSource) {
        kind = 20
        // setCursor later reads the view from this Bridge's delegate.
        target = Bridge(source)
    }

    constructor(transform: Callable2) {
        kind = 22
        // The default branch of collect invokes this block as a Callable2.
        target = transform as SuspendBlock
    }

    override fun stream(): Stream {
        return (target as Store).stream()
    }

    /**
     * Maps a cursor name to a system pointer icon on the Bridge's view; a null or unknown name
     * falls back to TYPE_ARROW, so "grab" gives TYPE_GRAB while "pointer" gives the arrow.
     */
    fun setCursor(cursorName: String?) {
        val view = (target as Bridge).delegate as CursorView
        val basic = PointerIcon.TYPE_ARROW
        // The map is built on first use and kept in a shared static, so later calls on any
        // instance skip the build.
        if (Bridge.cursorIds == null) {
            // cursor names mapped to android.view.PointerIcon types
            Bridge.cursorIds = IdMap(0).apply {
                put("alias", PointerIcon.TYPE_ALIAS)
                put("allScroll", PointerIcon.TYPE_ALL_SCROLL)
                put("basic", basic)
                put("cell", PointerIcon.TYPE_CELL)
                put("click", PointerIcon.TYPE_HAND)
                put("contextMenu", PointerIcon.TYPE_CONTEXT_MENU)
                put("copy", PointerIcon.TYPE_COPY)
                put("forbidden", PointerIcon.TYPE_NO_DROP)
                put("grab", PointerIcon.TYPE_GRAB)
                put("grabbing", PointerIcon.TYPE_GRABBING)
                put("help", PointerIcon.TYPE_HELP)
                put("move", PointerIcon.TYPE_ALL_SCROLL)
                put("none", PointerIcon.TYPE_NULL)
                put("noDrop", PointerIcon.TYPE_NO_DROP)
                put("precise", PointerIcon.TYPE_CROSSHAIR)
                put("text", PointerIcon.TYPE_TEXT)
                // Several names share one icon: resizeColumn, resizeLeft, resizeLeftRight and
                // resizeRight all map to the horizontal double arrow.
                put("resizeColumn", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
                put("resizeDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW)
                put("resizeDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW)
                put("resizeDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW)
                put("resizeLeft", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
                put("resizeLeftRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
                put("resizeRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
                put("resizeRow", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW)
                put("resizeUp", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW)
                put("resizeUpDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW)
                put("resizeUpLeft", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW)
                put("resizeUpRight", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW)
                put("resizeUpLeftDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW)
                put("resizeUpRightDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW)
                put("verticalText", PointerIcon.TYPE_VERTICAL_TEXT)
                put("wait", PointerIcon.TYPE_WAIT)
                put("zoomIn", PointerIcon.TYPE_ZOOM_IN)
                put("zoomOut", PointerIcon.TYPE_ZOOM_OUT)
            }
        }
        val iconType = Bridge.cursorIds.getOrDefault(cursorName, basic) as Int
        // The system icon is looked up through the view's own context.
        view.setPointerIcon(PointerIcon.getSystemIcon((view as RenderView).context, iconType))
    }

    /**
     * Sends the batched request as gzip-compressed JSON by POST. Connection failures give 500 and
     * encoding or I/O failures while writing give 400. A 301, 302 or 307 returns the Location URL,
     * any other non-200 code returns just that code, and a 200 returns the wait time parsed from
     * the body.
     */
    @Throws(IOException::class)
    fun upload(request: HttpRequest): SendResponse {
        val backend = target as CctBackend
        val url = request.url
        TransportLog.debug("CctTransportBackend", "Making request to: %s", url)
        val connection = url.openConnection() as HttpURLConnection
        // Connect timeout is fixed at 30 000 ms, while the read timeout comes from the backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed, so the caller gets the Location header back in the response.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Closing the gzip stream inside use writes its trailer before the output stream
            // closes, so the body is complete before the response code is read.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val body = request.body as BatchedRequest
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val settings = backend.encoderHolder.settings
                    val encoder = ObjectJsonWriter(
                        writer,
                        settings.objectWriters,
                        settings.valueWriters,
                        settings.fallbackWriter,
                        settings.omitNulls
                    )
                    encoder.write(body)
                    encoder.finish()
                    // The BufferedWriter is never closed, so without this flush its buffered
                    // characters would not reach the gzip stream.
                    encoder.out.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException, so they
            // must be caught before the general IOException handler to be reported as 500 and not
            // 400.
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return SendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return SendResponse(500, null, 0L)
        } catch (e: EncodingFailure) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResponse(400, null, 0L)
        } catch (e: IOException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResponse(400, null, 0L)
        }
        // Reading the response code finishes the exchange and blocks until the server answers.
        val responseCode = connection.responseCode
        val statusLine = Strings.concat("Status Code: ", responseCode)
        Log.i("TransportRuntime." + "CctTransportBackend", statusLine)
        val typeLine = "Content-Type: " + connection.getHeaderField("Content-Type")
        Log.i("TransportRuntime." + "CctTransportBackend", typeLine)
        val encodingLine = "Content-Encoding: " + connection.getHeaderField("Content-Encoding")
        Log.i("TransportRuntime." + "CctTransportBackend", encodingLine)
        // Example: 302 skips this block and returns the redirect, 404 returns (404, null, 0), and
        // only 200 reads the body.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return SendResponse(responseCode, null, 0L)
            }
            return connection.inputStream.use { inputStream ->
                val stream =
                    if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream
                stream.use {
                    val waitMillis = UploadReply.parse(BufferedReader(InputStreamReader(it))).waitMillis
                    SendResponse(responseCode, null, waitMillis)
                }
            }
        }
        val location = connection.getHeaderField("Location")
        // The redirect target goes back with a zero wait so the caller can decide whether to
        // resend there.
        return SendResponse(responseCode, URL(location), 0L)
    }

    /**
     * A hand-written suspend step for session creation. The frame is reused when its label has the
     * high bit set, which is cleared first, so a label of 0x80000001 becomes 1.
     */
    fun continueCreate(continuation: ContinuationFrame): Any? {
        // resume the caller's frame when it carries the resume flag, otherwise start a new one
        val frame: StartFrame
        if (continuation is StartFrame && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            frame = continuation
        } else {
            frame = StartFrame(this, continuation)
        }
        val result = frame.result
        val label = frame.label
        if (label == 0) {
            Results.throwOnFailure(result)
            throw NullPointerException()
        }
        if (label == 1) {
            Results.throwOnFailure(result)
            // The swap fails if the state is no longer PENDING, for example when creation has
            // already begun, and the method then throws instead of returning.
            if (!(target as AtomicRef).compareAndSet(SessionState.PENDING, SessionState.CREATING)) {
                throw NullPointerException()
            }
            return Empty.INSTANCE
        }
        // Any label other than 0 or 1 means the frame was resumed in a state this step never set.
        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }

    fun currentState(): StoreState {
        // Reads the value held by the MutableState target and casts it to StoreState.
        return (target as MutableState).current() as StoreState
    }

    /**
     * Looks a string resource up by name and returns null when none exists, which shows up as
     * identifier 0.
     */
    fun getLocalizedString(key: String?, localeTag: String?): String? {
        val baseContext: Context = (target as Localizer).context
        val context: Context
        if (localeTag != null) {
            val locale: Locale = Localizer.localeFor(localeTag)
            // Copying the configuration keeps the base context's own locale unchanged, and
            // createConfigurationContext yields a separate context that uses the requested locale.
            val configuration = Configuration(baseContext.resources.configuration)
            configuration.setLocale(locale)
            context = baseContext.createConfigurationContext(configuration)
        } else {
            context = baseContext
        }
        // The package name always comes from the base context, which the derived context does not
        // change.
        val packageName = baseContext.packageName
        val identifier = context.resources.getIdentifier(key, "string", packageName)
        if (identifier != 0) {
            return context.resources.getString(identifier)
        }
        return null
    }

    fun unregisterListener(request: CaptureRequest) {
        // Persistent requests are never removed here.
        if (!request.persistent) {
            val registry = target as ListenerRegistry
            // Removal holds the list's own monitor, so any other code that touches this list must
            // lock on the same object.
            synchronized(registry.listeners as ArrayList<*>) {
                (registry.listeners as ArrayList<*>).remove(request)
            }
        }
    }

    /**
     * A null code reports success(true), the denied code reports success(false), the pending code
     * is sent back as an error with that same code, and any other code becomes a generic error.
     */
    fun reportPermissionError(raw: String?) {
        val ref: ReplyHandler = target as ReplyHandler
        when (raw) {
            null -> ref.success(true)
            "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED" -> ref.success(false)
            "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING" -> ref.error(
                "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
                "Another request is ongoing and multiple requests cannot be handled at once.",
                null
            )
            else -> ref.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
        }
    }

    /**
     * Must run after continueCreate has moved the state to CREATING.
     */
    fun setCreated() {
        val state = target as AtomicRef
        // getAndSet stores CREATED whatever the previous state was, and then throws unless that
        // state was CREATING.
        if (AtomicRef.VALUE_UPDATER.getAndSet(state, SessionState.CREATED) != SessionState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Retries a compare-and-set until it wins. Uninitialized or Initial is always replaced. A
     * Loaded state is replaced only by a newer version, so current 3 with new 5 stores 5, while
     * new 3 keeps the current value. A Failed state is kept, and any other state calls
     * Unreachable.fail and returns.
     */
    fun updateValue(newState: StoreState) {
        val state: MutableState = target as MutableState
        var expected: Any?
        var next: Any?
        do {
            expected = state.current()
            val current = expected as StoreState?
            next = current
            // True only when the current state is neither Uninitialized nor Initial.
            if (if (next is Uninitialized) false else !Equality.areEqual(next, Initial.INSTANCE)) {
                if (next !is Loaded) {
                    if (next !is Failed) {
                        Unreachable.fail()
                        return
                    }
                } else if (newState.version > current.version) {
                    next = newState
                }
            } else {
                next = newState
            }
            // the state holder keeps nulls as a marker object
            val nullMarker: Symbol = Markers.NULL
            if (expected == null) {
                expected = nullMarker
            }
            if (next == null) {
                next = nullMarker
            }
        } while (!state.compareAndSet(expected, next))
    }

    override fun onSuccess(result: Any?) {
        result as Void?
    }

    /**
     * Sends the request over the service binder with transaction code 1 and flag 1, which is
     * IBinder.FLAG_ONEWAY, so no reply parcel is read.
     */
    override fun accept(client: Any?, completion: Any?) {
        val gmsClient: BaseGmsClient = client as ServiceClient
        val taskSource = completion as TaskSource
        val proxy: BinderProxy = gmsClient.getService() as ServiceProxy
        val request = target as RequestParcel
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(proxy.descriptor)
        Parcels.write(parcel, request)
        try {
            proxy.remote.transact(1, parcel, null, 1)
        } finally {
            // The parcel is recycled even when transact throws, and in that case the task result
            // is never set because the exception propagates.
            parcel.recycle()
        }
        taskSource.setResult(null)
    }

    override fun get(): Any? {
        // target stays null until attach fills it, and calling get before that throws.
        val source: ValueSource? = target as InstanceSource?
        if (source == null) {
            throw IllegalStateException()
        }
        return source.get()
    }

    override fun update(transform: Callable2, continuation: SuspendBlock): Any? {
        // Wraps the transform in a TransformBlock and hands it to the Store target with the
        // caller's continuation.
        return (target as Store).update(TransformBlock(transform, null, 0), continuation)
    }

    override fun onSqlError(details: Any?, message: String?) {
        (target as ReplyHandler).error("sqlite_error", message, details)
    }

    override fun getConfig(): Config {
        return target as Config
    }

    /**
     * Kind 7 forwards a mapped collector to the Bridge and turns any non-suspended outcome into
     * Empty. Every other kind runs the stored block as a two-state machine in which the checked
     * collector is released on completion or on error.
     */
    override fun collect(collector: Collector, continuation: Resumable): Any? {
        when (kind) {
            7 -> {
                val outcome = (target as Bridge).collect(MappingCollector(collector, 1), continuation)
                return if (outcome !== SuspendMarker.COROUTINE_SUSPENDED) Empty.INSTANCE else outcome
            }

            else -> {
                // resume the caller's frame when it carries the resume flag, otherwise start a new one
                val frame: CollectFrame
                if (continuation is CollectFrame && (continuation.label and Int.MIN_VALUE) != 0) {
                    continuation.label = continuation.label - Int.MIN_VALUE
                    frame = continuation
                } else {
                    frame = CollectFrame(this, continuation)
                }
                val result = frame.result
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val unit = Empty.INSTANCE
                val checked: ContinuationFrame
                if (frame.label != 0) {
                    if (frame.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    checked = frame.collector
                    try {
                        Results.throwOnFailure(result)
                    } catch (e: Throwable) {
                        checked.release()
                        throw e
                    }
                } else {
                    Results.throwOnFailure(result)
                    // The collector is wrapped with the frame's context, and requireNonNull throws
                    // if the frame has none.
                    val safe = CheckedCollector(collector, Objects.requireNonNull(frame.context))
                    val outcome: Any?
                    try {
                        frame.collector = safe
                        // The label is set before invoking, so that if the block suspends,
                        // resumption enters the label 1 branch and releases the stored collector.
                        frame.label = 1
                        val invoked = ((target as SuspendBlock) as Callable2).invoke(safe, frame)
                        outcome = if (invoked !== suspended) unit else invoked
                    } catch (e: Throwable) {
                        safe.release()
                        throw e
                    }
                    // When the block suspends, release is postponed until the frame is resumed.
                    if (outcome === suspended) {
                        return suspended
                    }
                    checked = safe
                }
                checked.release()
                return unit
            }
        }
    }

    /**
     * Runs the session closer on the main thread, then shuts down the hub's runtime, clears the
     * hub's cached state and reconfigures it with nulls.
     */
    override fun onFailure(error: Throwable) {
        val hub = target as CameraHub
        val reset = SessionCloser(21, hub)
        if (Threads.isMainThread()) {
            reset.run()
        } else {
            val latch = CountDownLatch(1)
            // checkState throws when post returns false, which Handler does when the main looper
            // is quitting.
            Checks.checkState(
                "Unable to post to main thread",
                Handler(Looper.getMainLooper()).post(LatchRunnable(11, reset, latch))
            )
            try {
                // A caller off the main thread blocks for at most 30 000 ms; on timeout it throws,
                // even though the closer may still run later.
                if (!latch.await(30000L, TimeUnit.MILLISECONDS)) {
                    throw IllegalStateException("Timeout to wait main thread execution")
                }
            } catch (e: InterruptedException) {
                // Interruption is rethrown unchecked, so this override does not need to declare
                // InterruptedException.
                throw UncheckedInterrupt(e)
            }
        }
        val runtime = hub.runtime
        val shutdown: PendingFuture = if (runtime != null) {
            val listenerList: ListenerList = runtime.listeners
            // drop the listeners registered by this hub
            listenerList.entries.removeAll { (it as ListenerEntry).owner == hub }
            val current = hub.runtime
            // Under the runtime lock: UNINITIALIZED becomes SHUTDOWN with an already finished
            // future; INITIALIZING throws; INITIALIZING_ERROR or INITIALIZED becomes SHUTDOWN,
            // stops the executor and creates a new shutdown future; an already SHUTDOWN runtime
            // returns its existing future.
            synchronized(current.lock) {
                // Pending retries posted with this token are cancelled so they cannot restart
                // initialization.
                current.handler.removeCallbacksAndMessages("retry_token")
                val state = current.state
                if (state != InitState.UNINITIALIZED) {
                    if (state == InitState.INITIALIZING) {
                        throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                    }
                    if (state == InitState.INITIALIZING_ERROR || state == InitState.INITIALIZED) {
                        current.state = InitState.SHUTDOWN
                        CameraRuntime.shutdownExecutor(current.executor)
                        current.shutdownFuture = Futures.getFuture(ShutdownResolver(1, current))
                    }
                    current.shutdownFuture
                } else {
                    current.state = InitState.SHUTDOWN
                    ImmediateFuture.DONE
                }
            }
        } else {
            ImmediateFuture.DONE
        }
        // The hub's fields are cleared under its own lock, and the shutdown future is kept so
        // later work can wait for it.
        synchronized(hub.lock) {
            hub.pendingInit = null
            hub.shutdownFuture = shutdown
            hub.cameras.clear()
            hub.sessions.clear()
        }
        hub.configure(null, null)
    }

    override fun onResult(result: Any?) {
        (target as ReplyHandler).success(result)
    }

    companion object {
        @JvmStatic
        fun attach(receiver: Dispatcher, delegate: InstanceSource?) {
            if ((receiver.target as InstanceSource?) != null) {
                throw IllegalStateException()
            }
            receiver.target = delegate
        }
    }
}
