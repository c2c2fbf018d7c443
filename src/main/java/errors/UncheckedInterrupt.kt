/*
 * Wraps any throwable in an unchecked exception and keeps it as the cause.
 */
package errors

class UncheckedInterrupt(cause: Throwable) : RuntimeException(cause)
