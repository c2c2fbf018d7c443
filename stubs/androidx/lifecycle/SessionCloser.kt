// Stand-in for a helper of the host app's androidx.lifecycle build, with only what Dispatcher calls.
package androidx.lifecycle

import provider.CameraHub

// Kind 21 closes each session the hub holds, on the thread that runs it.
class SessionCloser(val kind: Int, private val target: CameraHub) : Runnable {
    override fun run() = target.sessions.forEach { it.close() }
}
