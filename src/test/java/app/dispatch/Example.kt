/*
 * A runnable example of three roles. It uploads a batch to a local collector and prints the
 * response and what arrived. It then sets the click cursor on a view, and looks up app_name with
 * the default resources and in French.
 */
package app.dispatch

import backend.HttpRequest
import cct.CctBackend
import embedding.RenderView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.CollectorServer
import transport.BatchedRequest

// A caller's part for a few roles: run with `mvn -B test -Dtest=Example`.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The collector tells the uploader to wait 2000 ms before its next request, and the
        // printed response should carry that.
        CollectorServer(2000).use { collector ->
            val batch = BatchedRequest(listOf(mapOf("event" to "open", "at" to 1), mapOf("event" to "close", "at" to 2)))
            // Sends with a null API key; 30000 is the backend's read timeout.
            println("upload: " + Dispatcher(1, CctBackend(30000)).upload(HttpRequest(collector.url, batch, null)))
            println("collector received: " + collector.bodies.single())
        }
        val view = RenderView(context)
        // Sets the cursor by name and then prints the icon that the view received.
        Dispatcher(view).setCursor("click")
        println("cursor for \"click\": " + view.pointerIcon)
        val strings = Dispatcher(1, Localizer(context))
        println("app_name: " + strings.getLocalizedString("app_name", null))
        println("app_name in fr: " + strings.getLocalizedString("app_name", "fr"))
    }
}
