/*
 * Runs on the IO dispatcher so the measurement stays off the caller's thread. The position is the
 * guid's index in the map's key order: for keys a, b, c and guid b it is 1, and an unknown guid
 * gives -1 for both values.
 */
package homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray

/**
 * Measures the delay to the server with [guid], whose config [serverConfigs] holds, by timing a
 * TCP connect to it. Returns (delay in ms or -1 when unknown or unreachable, the server's position
 * in [serverConfigs] or -1).
 */
suspend fun measureServerDelay(guid: String, serverConfigs: Map<String, String>): Pair<Long, Long> =
    withContext(Dispatchers.IO) {
        val position = serverConfigs.keys.indexOf(guid).toLong()
        val delay = serverConfigs[guid]?.let { Libv2ray.measureOutboundDelay(it) } ?: -1L
        Pair(delay, position)
    }
