/*
 * InstanceSource is a ValueSource subtype. Unreachable.fail always throws IllegalStateException,
 * and its Nothing type lets a call end any expression.
 */
package shared

import providers.ValueSource

interface InstanceSource : ValueSource

object Unreachable {
    fun fail(): Nothing = throw IllegalStateException("Unreachable state")
}
