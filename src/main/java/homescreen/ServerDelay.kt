/*
 * Holds one server's guid and its measured delay in milliseconds.
 */
package homescreen

data class ServerDelay(var guid: String = "", var testDelayMillis: Long = 0L)
