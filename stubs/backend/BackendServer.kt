// Stand-in for the app's own backends, which cannot be had: its JSON server, its Firebase Storage
// bucket, the pastebin server lists and ip-api.com. Serves JSON files from a folder over HTTP on
// 127.0.0.1. A request maps to <folder>/<URL-decoded path> (query ignored): 200 application/json,
// else 404. It also works as an HTTP proxy target (http.proxyHost/http.proxyPort pointing at it):
// an absolute URI such as http://ip-api.com/json is served by its path, /json.
// Point the app at it with ApiService.listServer += url("/srv") and
// ApiService.listServerFirebase += url("/fb/"); stubs/data holds a sample folder.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendServer {
    private var server: HttpServer? = null
    private lateinit var root: File

    val port: Int
        get() = server?.address?.port ?: throw IllegalStateException("BackendServer not started")

    /** Starts serving folder on an ephemeral port (or the given one) of 127.0.0.1. */
    fun start(folder: File, port: Int = 0): BackendServer {
        root = folder.canonicalFile
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                try {
                    serve(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** "http://127.0.0.1:<port>" followed by prefix, e.g. url("/srv"). */
    fun url(prefix: String = ""): String = "http://127.0.0.1:$port$prefix"

    private fun serve(exchange: HttpExchange) {
        // getPath decodes %2F and the like and drops the query; an absolute (proxy) URI gives its path.
        val path = exchange.requestURI.path ?: ""
        val file = File(root, path.trimStart('/')).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val body = file.readBytes()
        exchange.responseHeaders.set("Content-Type", "application/json")
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }
}

/** Serves args[0] (default stubs/data) on args[1] (default: any free port) until killed. */
fun main(args: Array<String>) {
    val folder = File(args.getOrElse(0) { "stubs/data" })
    val server = BackendServer().start(folder, args.getOrNull(1)?.toInt() ?: 0)
    println("Serving ${folder.absolutePath} at ${server.url()}")
}
