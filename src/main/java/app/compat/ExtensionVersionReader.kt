package app.compat

import android.os.ext.SdkExtensions
import androidx.annotation.RequiresApi

/** Reads the version of an SDK extension. */
object ExtensionVersionReader {
    @RequiresApi(30)
    fun read(extension: Int): Int = SdkExtensions.getExtensionVersion(extension)
}
