/*
 * A thin wrapper over SdkExtensions.getExtensionVersion that may only be called on API 30 (R) or
 * newer.
 */
package app.compat

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.RequiresApi

/** Reads the version of an SDK extension. */
object ExtensionVersionReader {
    @RequiresApi(Build.VERSION_CODES.R)
    fun read(extension: Int): Int = SdkExtensions.getExtensionVersion(extension)
}
