// Stand-in for the host app's holder class c: it only holds the value W.
package io.flutter.plugin.platform

class c(val W: Any)
