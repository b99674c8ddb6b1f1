// Stand-in on 127.0.0.1 for two servers that can't be had: the object store (OSS) keeps each PUT body
// under its path and gives it back on GET; the API server (POST) takes c=Order, a=saveAttach.
package stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Serves HTTP on a free loopback port: PUT saves the body in files, other methods return it or
 * 404, and POST with a nonempty skey stores val in orders by content_id.
 */
class StubServer : AutoCloseable {
    val files = ConcurrentHashMap<String, ByteArray>()
    val orders = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path.drop(1)
                val body = when (it.requestMethod) {
                    "PUT" -> it.requestBody.readBytes().also { bytes -> files[path] = bytes }
                    "POST" -> api(it.requestBody.reader().readText()).toString().toByteArray()
                    else -> files[path]
                }
                it.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let(it.responseBody::write)
            }
        }
        server.start()
    }

    private fun api(request: String): JSONObject {
        val form = request.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val values = JSONObject(form["val"] ?: "{}")
        return when {
            form["c"] != "Order" || form["a"] != "saveAttach" -> JSONObject().put("message", "未知接口")
            values.optString("skey").isEmpty() -> JSONObject().put("message", "请先登录")
            else -> {
                orders[values.getString("content_id")] = values
                JSONObject().put("success", true)
            }
        }
    }

    override fun close() = server.stop(0)
}
