/*
 * Holds a global, replaceable QuirkSet; get() returns whatever quirkSet holds at the moment of the
 * call, read without locking.
 */
package quirks

import core.QuirkSet

class CameraHandle

// The device's quirks; empty until what knows the device sets them.
object Quirks {
    var quirkSet = QuirkSet(emptyList())

    fun get() = quirkSet
}
