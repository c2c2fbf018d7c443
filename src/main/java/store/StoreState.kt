/*
 * Versioned store states. Uninitialized and Initial both sit at version 0, Loaded holds a value,
 * and Failed holds an error. Store exposes a stream of states and an update that takes a transform
 * and a suspend block.
 */
package store

import flow.Stream
import functions.Callable2
import coroutines.SuspendBlock

abstract class StoreState(val version: Int)

object Uninitialized : StoreState(0)

/**
 * The private constructor leaves INSTANCE as the only Initial, so identity checks against it hold.
 */
class Initial private constructor() : StoreState(0) {
    companion object {
        @JvmField
        val INSTANCE = Initial()
    }
}

class Loaded(val value: Any?, version: Int) : StoreState(version)

class Failed(val error: Throwable, version: Int) : StoreState(version)

interface Store {
    fun stream(): Stream

    fun update(transform: Callable2, continuation: SuspendBlock): Any?
}
