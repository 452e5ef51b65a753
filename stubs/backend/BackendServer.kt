// Stand-in for the app's backend server (not reachable here): a small HTTP server on 127.0.0.1
// (the JDK's com.sun.net.httpserver) that answers the app's ApiService from backend-data.json
// (settings, servers grouped by location, custom servers, and faults of an endpoint: a held-back
// answer, another status or body) and from the request (the device time zone decides the
// Iranian-user flag), and keeps the FCM tokens it receives.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Endpoints: GET / (reachability), POST advertise (JSON {timeZone, language, appVersion}; answers
 * the ApiResponse), POST fcm-token (form field "token"), GET servers (the locations), GET custom-servers,
 * GET flags/<code>.svg. The data file's "faults" object, keyed by "METHOD /path", changes an
 * endpoint's answer: "delayMs" holds it back, "status" and "body" replace its status and body.
 */
class BackendServer private constructor(private val server: HttpServer, private val data: JsonObject) {

    /** The base URL, e.g. http://127.0.0.1:41234/ */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    private val receivedTokens = CopyOnWriteArrayList<String>()

    /** The FCM tokens received, oldest first. */
    val tokens: List<String> get() = receivedTokens.toList()

    /** Handler threads, so that an answer held back does not hold up [stop]. */
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /** The data file's fault for the request that the calling thread answers. */
    private val currentFault = ThreadLocal<JsonObject?>()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = executor
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val fault = data.getAsJsonObject("faults")?.getAsJsonObject(route)
        currentFault.set(fault)
        try {
            fault?.get("delayMs")?.let { Thread.sleep(it.asLong) }
        } catch (stopped: InterruptedException) {
            return
        }
        when (route) {
            "GET /", "HEAD /" -> reply(exchange, 200, "{\"status\":\"ok\"}")
            "POST /advertise" -> reply(exchange, 200, gson.toJson(advertiseAnswer(body)))
            "POST /fcm-token" -> {
                val token = formField(body, "token")
                if (token.isNullOrEmpty()) {
                    reply(exchange, 400, "{\"error\":\"token missing\"}")
                } else {
                    receivedTokens += token
                    reply(exchange, 200, "{}")
                }
            }
            "GET /servers" -> reply(exchange, 200, gson.toJson(withFlagUrls("locations")))
            "GET /custom-servers" -> reply(exchange, 200, gson.toJson(withFlagUrls("customServers")))
            else -> {
                // A flag is a plain rectangle in the colour the data file gives it.
                val colour = Regex("GET /flags/(\\w+)\\.svg").matchEntire(route)
                    ?.let { data.getAsJsonObject("flags")?.get(it.groupValues[1])?.asString }
                if (colour == null) reply(exchange, 404, "{\"error\":\"not found\"}")
                else reply(exchange, 200, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"32\"><rect width=\"48\" height=\"32\" fill=\"$colour\"/></svg>", "image/svg+xml")
            }
        }
    }

    /** The data file's list [name] (none when absent), each flag's path made a URL of this server. */
    private fun withFlagUrls(name: String) = (data.getAsJsonArray(name)?.deepCopy() ?: JsonArray()).onEach {
        val item = it.asJsonObject
        item.addProperty("flagUrl", url + item.get("flagUrl").asString)
    }

    /** The data file's "answer" and "settings", with isIranianUser from the request's time zone. */
    private fun advertiseAnswer(body: String): JsonObject {
        val timeZone = runCatching { JsonParser.parseString(body).asJsonObject.get("timeZone")?.asString }.getOrNull()
        val iranianZones = data.getAsJsonArray("iranianTimeZones")?.map { it.asString }.orEmpty()
        val answer = data.getAsJsonObject("answer")?.deepCopy() ?: JsonObject()
        answer.addProperty("isIranianUser", timeZone != null && timeZone in iranianZones)
        data.getAsJsonObject("settings")?.let { answer.add("settings", it.deepCopy()) }
        return answer
    }

    private fun formField(body: String, name: String): String? = body.split('&')
        .map { it.split('=', limit = 2) }
        .firstOrNull { it.size == 2 && URLDecoder.decode(it[0], "UTF-8") == name }
        ?.let { URLDecoder.decode(it[1], "UTF-8") }

    private fun reply(exchange: HttpExchange, computedStatus: Int, json: String, type: String = "application/json") {
        val fault = currentFault.get()
        val status = fault?.get("status")?.asInt ?: computedStatus
        val bytes = (fault?.get("body")?.asString ?: json).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    companion object {
        private val gson = Gson()

        /**
         * The data file: the "bitbak.backendData" system property, else backend-data.json beside
         * this file, looked up from the working directory or its parent.
         */
        fun defaultDataFile(): File = System.getProperty("bitbak.backendData")?.let { File(it) }
            ?: listOf("stubs/backend/backend-data.json", "../stubs/backend/backend-data.json").map { File(it) }.firstOrNull { it.isFile }
            ?: throw IllegalStateException("backend-data.json not found; set -Dbitbak.backendData=<path>")

        /** Starts a server on 127.0.0.1 ([port] 0: any free port). */
        fun start(port: Int = 0, dataFile: File = defaultDataFile()): BackendServer {
            val data = JsonParser.parseString(dataFile.readText()).asJsonObject
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return BackendServer(server, data)
        }
    }
}

/** Runs the stand-in until stopped: `main [port] [data file]`; prints its URL. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val dataFile = args.getOrNull(1)?.let { File(it) } ?: BackendServer.defaultDataFile()
    val server = BackendServer.start(port, dataFile)
    println(server.url)
}
