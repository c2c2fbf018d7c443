// Stand-in for the host app's result callback interface.
package io.flutter.view

interface ResultListener {
    fun onResult(result: Any?)
}
