// Stand-in for the V2Ray core (libv2ray, a native library not served here). It keeps the core's
// running state for a config and really measures a server's delay by timing a TCP connect to the
// host and port the config names. It forwards no traffic, so its traffic counters stay at zero.
package libv2ray

import android.util.Base64
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

/**
 * One core instance. [protector] is called with every socket the core opens, before it connects,
 * so a VPN service can keep the core's own traffic out of its tunnel.
 */
class V2RayPoint {
    @Volatile
    var isRunning = false
        private set

    /** The config the loop runs, empty while stopped. */
    @Volatile
    var configureFileContent = ""
        private set

    @Volatile
    var protector: ((Socket) -> Boolean)? = null

    /**
     * Starts the loop for [config]. A config that names no server throws IllegalArgumentException
     * and leaves the core stopped.
     */
    fun runLoop(config: String) {
        // Only a server address is looked for and nothing else in the config is checked, so share
        // links pass as well as JSON; the V2Ray core loads a full JSON config and fails on one it
        // cannot load.
        requireNotNull(Libv2ray.serverAddress(config)) { "The config names no server" }
        configureFileContent = config
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
        configureFileContent = ""
    }

    /** Delay in ms to the running config's server, or -1 when stopped or unreachable. */
    fun measureDelay(timeoutMillis: Int = Libv2ray.DEFAULT_TIMEOUT_MILLIS): Long {
        if (!isRunning) return -1L
        // Times a bare TCP connect straight to the server, so it shows the port answers but not
        // that the proxy protocol or credentials work, as a request through the core would.
        return Libv2ray.measureOutboundDelay(configureFileContent, timeoutMillis, protector)
    }

    /** Bytes moved through the outbound [tag] in [direction] since the last query. */
    fun queryStats(tag: String, direction: String): Long = 0L
}

object Libv2ray {
    const val DEFAULT_TIMEOUT_MILLIS = 5000

    /**
     * Times a TCP connect to the server that [config] names: the elapsed ms rounded up (at least
     * 1), or -1 when the config names no server or the connect fails within [timeoutMillis].
     */
    fun measureOutboundDelay(
        config: String,
        timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
        protector: ((Socket) -> Boolean)? = null
    ): Long {
        val address = serverAddress(config) ?: return -1L
        return try {
            Socket().use { socket ->
                protector?.let {
                    // A socket has its descriptor, which protecting needs, once it is bound.
                    socket.bind(null)
                    it(socket)
                }
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(address.first, address.second), timeoutMillis)
                ((System.nanoTime() - start + 999_999L) / 1_000_000L).coerceAtLeast(1L)
            }
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * The (host, port) of the server a config names: a vmess://, vless://, trojan:// or ss:// link,
     * or a V2Ray JSON config (its first outbound with settings.vnext or settings.servers).
     */
    fun serverAddress(config: String): Pair<String, Int>? = try {
        val text = config.trim()
        when {
            text.startsWith("{") -> jsonAddress(JSONObject(text))
            text.startsWith("vmess://") -> {
                val json = JSONObject(decodeBase64(text.removePrefix("vmess://").substringBefore('#')))
                hostPort(json.optString("add"), json.optString("port").toInt())
            }
            text.startsWith("ss://") -> {
                val body = text.removePrefix("ss://").substringBefore('#').substringBefore('?')
                // SIP002 keeps the host outside the base64 part; the legacy form encodes it all.
                authorityAddress(if (body.contains('@')) body else decodeBase64(body))
            }
            text.startsWith("vless://") || text.startsWith("trojan://") ->
                authorityAddress(text.substringAfter("://").substringBefore('#').substringBefore('?'))
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    private fun jsonAddress(root: JSONObject): Pair<String, Int>? {
        val outbounds = root.optJSONArray("outbounds") ?: return null
        for (i in 0 until outbounds.length()) {
            val settings = outbounds.optJSONObject(i)?.optJSONObject("settings") ?: continue
            val server = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))
                ?.optJSONObject(0) ?: continue
            return hostPort(server.optString("address"), server.optInt("port"))
        }
        return null
    }

    /** Parses "userinfo@host:port[/path]" (userinfo optional, host may be a bracketed IPv6). */
    private fun authorityAddress(authority: String): Pair<String, Int>? {
        val hostPort = authority.substringAfterLast('@').substringBefore('/')
        return if (hostPort.startsWith("[")) {
            hostPort(hostPort.substring(1).substringBefore(']'), hostPort.substringAfter("]:").toInt())
        } else {
            hostPort(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt())
        }
    }

    private fun hostPort(host: String, port: Int): Pair<String, Int>? =
        if (host.isNotBlank() && port in 1..65535) Pair(host, port) else null

    private fun decodeBase64(text: String): String {
        val standard = text.trim().replace('-', '+').replace('_', '/')
        val padded = standard + "=".repeat((4 - standard.length % 4) % 4)
        return String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
    }
}
