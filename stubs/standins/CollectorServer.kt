// Stand-in for the event collector server, which can't be had here: an HTTP server on 127.0.0.1
// that un-gzips and keeps each body it receives and answers 200 with a gzip JSON reply whose
// nextRequestWaitMillis is waitMillis; a body that is not gzip gets 400.
package standins

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class CollectorServer(var waitMillis: Long) : AutoCloseable {
    val bodies = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = URL("http://127.0.0.1:${server.address.port}/batch")

    init {
        server.createContext("/") { exchange ->
            val body = try {
                GZIPInputStream(exchange.requestBody).reader().readText()
            } catch (e: IOException) {
                null
            }
            if (body == null) {
                exchange.sendResponseHeaders(400, -1)
            } else {
                bodies += body
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.responseHeaders.add("Content-Encoding", "gzip")
                exchange.sendResponseHeaders(200, 0)
                GZIPOutputStream(exchange.responseBody).writer().use { it.write("{\"nextRequestWaitMillis\":$waitMillis}") }
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
