// Stand-in for the host app's result callback interface x_2.
package io.flutter.view

interface x_2 {
    fun onResult(result: Any?)
}
