/*
 * Stands in for the app's outside HTTP services: the app backend (recommended templates, the
 * user's templates, shared templates, magic-code sign-in), its refund cloud function, the
 * segmentation service, the Pixabay and Unsplash searches, the fonts backend and the CDNs. One
 * server on 127.0.0.1 (an ephemeral port) answers all of their paths, on the data kept in
 * stubs/data/services. start() sets the system property `app.services.url`
 * (RequestInterceptor.SERVICES_URL), which sends the app's requests here instead of the hosts
 * written in the app.
 *
 * Assumptions shared with the Firebase Auth stand-in:
 * - the Firebase ID token the app sends in the Authorization header is "local-id-token:<uid>";
 * - the custom token that /v1/user/authenticate-with-code returns is "local-token:<uid>:<email>",
 *   which the Auth stand-in's signInWithCustomToken accepts.
 */
package stubs.server

import com.google.gson.GsonBuilder
import com.shared.network.interceptor.RequestInterceptor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object LocalServices {

    /** The folder of the services' data: the template catalogue, images and fonts. */
    val dataDirectory = File(System.getProperty("stubs.data.dir", "stubs/data"), "services")

    private var server: HttpServer? = null
    private var backend: Backend? = null
    private var media: Media? = null

    /** http://127.0.0.1:<port> once started. */
    var baseUrl: String = ""
        private set

    /**
     * Starts the server once, points the app at it and returns its base URL. Robolectric loads this
     * object once per sandbox while the setting is the JVM's, so each call points it here again.
     */
    @JvmStatic
    @Synchronized
    fun start(): String {
        if (server != null) return baseUrl.also { System.setProperty(RequestInterceptor.SERVICES_URL, it) }
        System.setProperty("java.awt.headless", "true")
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        baseUrl = "http://127.0.0.1:${http.address.port}"
        val backend = Backend(baseUrl, dataDirectory).also { this.backend = it }
        val media = Media(baseUrl, dataDirectory).also { this.media = it }
        val segmentation = Segmentation()
        http.createContext("/") { exchange ->
            val call = Call(exchange)
            val reply = try {
                backend.route(call) ?: segmentation.route(call) ?: media.route(call)
                    ?: Reply.error(404, "Not found.")
            } catch (e: Exception) {
                e.printStackTrace()
                Reply.error(500, e.toString())
            }
            reply.send(exchange)
        }
        http.executor = Executors.newCachedThreadPool { Thread(it, "local-services").apply { isDaemon = true } }
        // The server's dispatcher thread takes the daemon flag of the thread that starts it, so
        // that the server never keeps the JVM running.
        Thread { http.start() }.apply { isDaemon = true; start(); join() }
        server = http
        System.setProperty(RequestInterceptor.SERVICES_URL, baseUrl)
        return baseUrl
    }

    /** The magic code last sent to [email], since no mail leaves this machine. */
    @JvmStatic
    fun magicCode(email: String): String? = backend?.magicCode(email)

    /** How many times the app reported a download of the Unsplash photo [id]. */
    @JvmStatic
    fun unsplashDownloads(id: String): Int = media?.downloads(id) ?: 0
}

/** One request, read from the exchange. */
internal class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split("&")
        .filter { it.isNotEmpty() }
        .associate {
            val key = it.substringBefore("=")
            decode(key) to decode(it.substringAfter("=", ""))
        }
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun int(name: String): Int? = query[name]?.toIntOrNull()

    /** The user whose Firebase ID token ("local-id-token:<uid>") the Authorization header holds. */
    val uid: String?
        get() = header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.takeIf { it.startsWith(ID_TOKEN_PREFIX) }?.removePrefix(ID_TOKEN_PREFIX)?.takeIf { it.isNotEmpty() }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    companion object {
        const val ID_TOKEN_PREFIX = "local-id-token:"
    }
}

/** One response. */
internal class Reply(val code: Int, private val type: String, private val bytes: ByteArray) {

    fun send(exchange: HttpExchange) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    companion object {
        val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

        fun json(value: Any?, code: Int = 200) =
            Reply(code, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

        fun error(code: Int, detail: String) = json(mapOf("detail" to detail), code)

        fun empty(code: Int) = Reply(code, "text/plain", ByteArray(0))

        fun file(file: File, type: String) = Reply(200, type, file.readBytes())

        /** The file under [root] that [path] names, or null when there is none or it lies outside. */
        fun fileUnder(root: File, path: String?): File? {
            val file = File(root, path ?: return null).canonicalFile
            return file.takeIf { it.isFile && it.path.startsWith(root.canonicalPath + File.separator) }
        }
    }
}
