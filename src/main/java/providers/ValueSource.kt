/*
 * Supplies a value on demand through get(), which may return null.
 */
package providers

interface ValueSource {
    fun get(): Any?
}
