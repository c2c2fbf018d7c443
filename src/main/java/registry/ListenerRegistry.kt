/*
 * A bare list of listeners that callers add to and remove from directly.
 */
package registry

class ListenerRegistry {
    val listeners = ArrayList<Any>()
}
