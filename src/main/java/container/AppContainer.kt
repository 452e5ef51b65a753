/*
 * Keeps process-wide state in one singleton that screens and ad callbacks share: each flag is a
 * property with a private setter, so its set method is the only writer while anyone may read it.
 * Values live in memory only and start at their defaults in each new process.
 */
package container

import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences

/**
 * App-wide state: the preferences store, what the backend said about the newest version, the
 * backend's base URL and the flags the screens and ad callbacks set.
 */
object AppContainer {

    /** Used when neither [setBaseUrl] nor the "bitbak.baseUrl" system property names a backend. */
    private const val FALLBACK_BASE_URL = "https://www.primary-host.example"

    /** The preferences store. */
    val preferences = AppPreferences

    /** Same as [preferences]. */
    val preferencesStore get() = preferences

    private var appVersion = 0f
    /**
     * Nullable so that unknown can be told apart from false.
     */
    private var forceUpdate: Boolean? = null
    /**
     * Null until setBaseUrl runs; getBaseUrl then falls back, and rereads the system property on
     * every call while this stays null.
     */
    private var baseUrl: String? = null

    /** Whether the backend allows this user (set by the splash). */
    var allowed = false
        private set
    /**
     * All flags below start false in each process and, like allowed, change only through their set
     * methods.
     */
    var serviceStopped = false
        private set
    var connectionRequested = false
        private set
    var autoDialogShowing = false
        private set
    var smartState = false
        private set
    var pendingFlag = false
        private set
    var flag = false
        private set
    var loading = false
        private set
    var adShowing = false
        private set

    /** The newest app version known from the backend; 0 while none is known. */
    fun getAppVersion(): Float = appVersion

    fun setAppVersion(version: Float) {
        appVersion = version
    }

    /** Whether the backend forces the update to [getAppVersion]; null while unknown. */
    fun getForceUpdate(): Boolean? = forceUpdate

    fun setForceUpdate(force: Boolean?) {
        forceUpdate = force
    }

    /**
     * The backend's base URL: the one set last, else the "bitbak.baseUrl" system property (runs
     * and tests point it at the local server), else the primary host.
     */
    fun getBaseUrl(): String = baseUrl ?: System.getProperty("bitbak.baseUrl") ?: FALLBACK_BASE_URL

    /**
     * Takes effect on the next getBaseUrl call; nothing clears it back to null, so once set, the
     * system property and fallback are never used again.
     */
    fun setBaseUrl(url: String) {
        baseUrl = url
    }

    fun setAllowed(value: Boolean) {
        allowed = value
    }

    fun setServiceStopped(value: Boolean) {
        serviceStopped = value
    }

    fun setConnectionRequested(value: Boolean) {
        connectionRequested = value
    }

    fun setAutoDialogShowing(value: Boolean) {
        autoDialogShowing = value
    }

    fun setSmartState(value: Boolean) {
        smartState = value
    }

    fun setPendingFlag(value: Boolean) {
        pendingFlag = value
    }

    fun setFlag(value: Boolean) {
        flag = value
    }

    fun setLoading(value: Boolean) {
        loading = value
    }

    fun setAdShowing(value: Boolean) {
        adShowing = value
    }
}
