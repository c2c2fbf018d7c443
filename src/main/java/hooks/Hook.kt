/*
 * A callback for an SQL failure, given its details and an optional message.
 */
package hooks

interface Hook {
    fun onSqlError(details: Any?, message: String?)
}
