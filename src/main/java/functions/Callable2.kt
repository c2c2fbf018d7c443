/*
 * A function of two untyped arguments; SuspendBlock and store updates take this shape.
 */
package functions

interface Callable2 {
    fun invoke(a: Any?, b: Any?): Any?
}
