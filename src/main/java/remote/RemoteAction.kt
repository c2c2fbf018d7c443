/*
 * Runs an untyped call against a client and signals the untyped completion it is given.
 */
package remote

interface RemoteAction {
    fun accept(client: Any?, completion: Any?)
}
