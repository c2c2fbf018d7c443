/*
 * Session types: a spec, the three creation states, and a capture request flagged as persistent or
 * not. StartFrame is a frame that, when resumed, calls its Dispatcher's continueCreate with
 * itself.
 */
package session

import app.dispatch.Dispatcher
import async.Resumable
import coroutines.ContinuationFrame

class SessionSpec

enum class SessionState { PENDING, CREATING, CREATED }

class StartFrame(private val owner: Dispatcher, completion: Resumable?) : ContinuationFrame(completion) {
    override fun reenter() = owner.continueCreate(this)
}

class CaptureRequest(val persistent: Boolean)
