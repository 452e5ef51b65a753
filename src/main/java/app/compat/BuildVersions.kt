package app.compat

import android.os.Build
import android.os.ext.SdkExtensions

import java.util.Locale

/** Checks on the Android version the app runs on. */
public object BuildVersions {
    public const val NONE: Int = 0

    /**
     * Runs once, when the object is first used; each read is gated to API 30 and up, and its
     * return value is not kept.
     */
    init {
        // Queries the SDK extension versions, available from API 30 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ExtensionVersionReader.read(Build.VERSION_CODES.R)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ExtensionVersionReader.read(Build.VERSION_CODES.S)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ExtensionVersionReader.read(Build.VERSION_CODES.TIRAMISU)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ExtensionVersionReader.read(SdkExtensions.AD_SERVICES)
        }
    }

    /**
     * True on API 31 and up, or on an API 30 preview build whose codename sorts at or after "S".
     */
    public fun isSdkAtLeastS(): Boolean =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isCodenameAtLeast(/* codename= */ "S", Build.VERSION.CODENAME)))

    /**
     * True on API 33 and up, or on an API 32 preview build whose codename sorts at or after
     * "TIRAMISU".
     */
    public fun isSdkAtLeastTiramisu(): Boolean =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && isCodenameAtLeast(/* codename= */ "Tiramisu", Build.VERSION.CODENAME)))

    /** True if [buildCodename] is a pre-release codename at or after [codename]. */
    public fun isCodenameAtLeast(codename: String, buildCodename: String): Boolean =
        (!"REL".equals(buildCodename)
                && buildCodename.uppercase(Locale.ROOT).compareTo(codename.uppercase(Locale.ROOT))
                >= 0)
}
