/*
 * A sentinel that a call returns to say it will finish later through its continuation;
 * ContinuationFrame checks for it by identity.
 */
package suspension

enum class SuspendMarker { COROUTINE_SUSPENDED }
