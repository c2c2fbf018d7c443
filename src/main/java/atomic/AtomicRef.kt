/*
 * A mutable box whose value can be swapped atomically. compareAndSet goes through a field updater
 * on the volatile value field and compares by reference, not by equals.
 */
package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicRef(@Volatile @JvmField var value: Any?) {
    fun compareAndSet(expect: Any?, update: Any?) = VALUE_UPDATER.compareAndSet(this, expect, update)

    companion object {
        // JvmField makes the updater a plain static field. newUpdater needs the name "value" to
        // match a volatile field of this class.
        @JvmField
        val VALUE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(AtomicRef::class.java, Any::class.java, "value")
    }
}
