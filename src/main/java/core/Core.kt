/*
 * Small shared types. QuirkSet.find returns the first quirk that is an instance of the given
 * class, with subclasses counting, or null. SendResponse carries an upload's status, its redirect
 * target and its wait.
 */
package core

import java.net.URL

class Config

interface ConfigHolder {
    fun getConfig(): Config
}

class ListenerEntry(val owner: Any?)

class ListenerList {
    val entries = ArrayList<Any>()
}

class QuirkSet(private val quirks: List<Any>) {
    fun find(type: Class<*>): Any? = quirks.firstOrNull { type.isInstance(it) }
}

data class SendResponse(val code: Int, val redirect: URL?, val waitMillis: Long)
