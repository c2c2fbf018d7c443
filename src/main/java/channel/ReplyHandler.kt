/*
 * Receives a call's outcome: either success with a result, or error with a code, message and
 * details.
 */
package channel

interface ReplyHandler {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
