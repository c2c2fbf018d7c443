/*
 * A continuation-style callback: resumeWith delivers a result, and context carries whatever the
 * owner attaches.
 */
package async

interface Resumable {
    val context: Any?

    fun resumeWith(result: Any?)
}
