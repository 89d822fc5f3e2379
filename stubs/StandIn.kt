// Stand-in for tests: a loopback HTTP server in place of the paired Mac and the outside sources. It serves
// the bodies it is given by path, records POST paths (200) and, made with a key, answers 403 without it.
package nl.dorridex.deckhand.monitor

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandIn(private val key: String? = null) : AutoCloseable {
    private val bodies = HashMap<String, Pair<String, ByteArray>>()
    val posts = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { x ->
            val path = x.requestURI.path
            val body = bodies[path]
            val code = when {
                key != null && x.requestHeaders.getFirst("X-Deckhand-Key") != key -> 403
                x.requestMethod == "POST" -> 200.also { posts += path }
                body != null -> 200.also { x.responseHeaders.add("Content-Type", body.first) }
                else -> 404
            }
            val bytes = if (code == 200 && x.requestMethod != "POST") body!!.second else ByteArray(0)
            x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun serve(path: String, body: String, type: String = "application/json") = serve(path, body.toByteArray(), type)

    fun serve(path: String, body: ByteArray, type: String) { bodies[path] = type to body }

    override fun close() = server.stop(0)
}
