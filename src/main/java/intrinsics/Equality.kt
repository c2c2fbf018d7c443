/*
 * Null-safe equality: two nulls are equal, and otherwise the first value's equals() decides.
 */
package intrinsics

object Equality {
    fun areEqual(a: Any?, b: Any?) = a == b
}
