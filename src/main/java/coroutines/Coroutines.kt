/*
 * A hand-written continuation frame. resumeWith stores the result, sets the sign bit of label to
 * mark a resumption, and calls reenter. Unless reenter returns COROUTINE_SUSPENDED, its outcome
 * goes to the completion, and a thrown exception goes as Results.Failure. SuspendBlock is such a
 * frame that can also be invoked with two arguments.
 */
package coroutines

import async.Resumable
import functions.Callable2
import support.Results
import suspension.SuspendMarker

abstract class ContinuationFrame(private val completion: Resumable?) : Resumable {
    var label = 0
    var result: Any? = null
    override val context: Any? get() = completion?.context

    open fun release() {}

    // Re-enters the method that owns this frame, with the resume flag set; a frame with none
    // passes its result on.
    protected open fun reenter(): Any? = result

    override fun resumeWith(result: Any?) {
        this.result = result
        // ORing in Int.MIN_VALUE sets only the sign bit and leaves the low bits as they were; for
        // example, label 1 becomes 1 or MIN_VALUE, which is negative.
        label = label or Int.MIN_VALUE
        val outcome = try {
            reenter()
        } catch (e: Throwable) {
            // The exception is handed on rather than rethrown, so the completion sees it as a
            // Failure value.
            Results.Failure(e)
        }
        // With a null completion the outcome is dropped, whatever it is.
        if (outcome !== SuspendMarker.COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}

abstract class SuspendBlock(completion: Resumable?) : ContinuationFrame(completion), Callable2
