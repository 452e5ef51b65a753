/*
 * Sends all error logs through one path: the named variants call log, which joins the method and
 * the detail and writes at error level to Logcat.
 */
package com.oblavel.bitbak2024.app.logging

import android.util.Log

/**
 * Logs a caught exception with the screen's tag, the method it happened in and a detail string.
 */
object ErrorLogger {

    /** Writes "method: detail" and the stack trace to the error log under [tag]. */
    fun log(tag: String?, method: String, throwable: Throwable?, detail: String) {
        // An empty detail drops the colon: ("connect", "") gives "connect" and ("connect",
        // "timeout") gives "connect: timeout".
        val message = if (detail.isEmpty()) method else "$method: $detail"
        // A null tag falls back to "ErrorLogger"; a null throwable logs the message without a
        // stack trace.
        Log.e(tag ?: "ErrorLogger", message, throwable)
    }

    /** Same as [log]. */
    fun logError(tag: String?, method: String, throwable: Throwable?, detail: String) = log(tag, method, throwable, detail)

    /** Same as [log]. */
    fun logException(tag: String?, method: String, throwable: Throwable?, detail: String) = log(tag, method, throwable, detail)
}
