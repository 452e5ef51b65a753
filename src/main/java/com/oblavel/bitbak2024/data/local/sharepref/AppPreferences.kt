package com.oblavel.bitbak2024.data.local.sharepref

import android.content.Context
import android.content.SharedPreferences
import appcontext.AppContext
import org.json.JSONArray

/**
 * The app's settings and state, kept in the SharedPreferences of the application context so that
 * services can use them without an activity. Each [Key] has a default that is used until a value
 * is stored. A value read as another type than it was stored as is converted (a non-empty string
 * reads as true, a number as its integer part) instead of throwing.
 */
object AppPreferences {

    private const val FILE_NAME = "app_preferences"

    private val prefs: SharedPreferences
        get() = AppContext.get().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** Every stored setting, with its default. */
    enum class Key(val default: Any?) {
        APP_LAUNCH_COUNT(0),
        /** The app-open ad's unit; none (no app-open ad) until the backend names one. */
        APP_OPEN_AD_UNIT(null),
        AUTO_CONNECT(false),
        AUTO_CONNECT_PING(false),
        AUTO_DIALOG_SHOWED(false),
        CONNECTION_COUNT(0),
        CONNECTION_PING(false),
        /** true means "not connected" (MainActivity.isVpnConnected). */
        CONNECTION_STATUS(true),
        /** Seconds of the running connection, written each second by ConnectionTimerService. */
        CONNECTION_TIMER(0),
        /** Seconds the connect-loading dialog waits (plus 500 ms) before completing. */
        CONNECT_DELAY(2),
        /** Seconds the disconnect path waits (plus 500 ms). */
        DIS_CONNECT_DELAY(1),
        EMAIL_ADDRESS(""),
        ENGLISH_UPDATE_TEXT("A new version of the app is available. Please update to continue."),
        FCM_TOKEN(null),
        FORCE_LIMIT(0),
        FOREIGN_SMART(false),
        GOOGLE_PLAY_LINK("https://play.google.com/store/apps/details?id=com.oblavel.bitbak2024"),
        INTERSTITIAL_CONNECT_AD_UNIT("ca-app-pub-3940256099942544/1033173712"),
        INTERSTITIAL_DISCONNECT_AD_UNIT("ca-app-pub-3940256099942544/1033173712"),
        INTERSTITIAL_SMART_DISCONNECT_AD_UNIT("ca-app-pub-3940256099942544/1033173712"),
        INT_CON_ACTIVE(false),
        INT_DIS_ACTIVE(false),
        INT_SMART_CON_ACTIVE(false),
        INT_SMART_DISCONNECT_ACTIVE(false),
        /** Launches from which the smart disconnect ad loads. */
        INT_SMART_DISCONNECT_INTERVAL(3),
        IS_CONNECTING_ACTIVITY_NOT_SEEN(false),
        IS_FIRST_CONNECTION(true),
        IS_IRANIAN_USER(false),
        IS_IRANIAN_USER_BY_SERVER(false),
        IS_UI_ON_CONNECTED_STATE(false),
        /** The selected language code ("en", "fa", ...). */
        LANGUAGE_SELECTED("en"),
        LOAD_ADS_BY_VPN(false),
        LOAD_SMART_TOGETHER(false),
        POLICY_LINK(null),
        REWARD_AD_UNIT("ca-app-pub-3940256099942544/5224354917"),
        REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT("ca-app-pub-3940256099942544/5354046379"),
        REW_ACTIVE(false),
        REW_INT_DIS_ACTIVE(false),
        /** The picked location as JSON (a LocationModel). */
        SELECTED_LOCATION(null),
        SELECTED_LOCATION_SERVER_INDEX(0),
        /** Time zones that count as Iranian, when the backend sends them. */
        SELECTED_TIMEZONES(null),
        SERVER_FIND(false),
        SHOWED_APP_VERSION_UPDATE(0f),
        SHOW_ADMOB_ADS(false),
        SMART_ACTIVE(false),
        UPDATE_LINK("https://play.google.com/store/apps/details?id=com.oblavel.bitbak2024"),
        UPDATE_TEXT("نسخه جدید برنامه منتشر شده است. لطفا برنامه را به\u200Cروز کنید."),
        /** Seconds a connection may last. */
        USER_CONNECTION_LIMIT(1800),
        /** The limit including a reward bonus. */
        USER_CONNECTION_LIMIT_INCREASED(1800),
        smartAdsScenario(false);

        fun getBoolean(): Boolean = AppPreferences.getBoolean(this)
        fun setBoolean(value: Boolean) = AppPreferences.setBoolean(this, value)
        fun getInt(): Int = AppPreferences.getInt(this)
        fun setInt(value: Int) = AppPreferences.setInt(this, value)
        fun getString(): String? = AppPreferences.getString(this)
        fun setString(value: String?) = AppPreferences.setString(this, value)
        fun setFloat(value: Float) = AppPreferences.setFloat(this, value)
        fun getStringList(): List<String>? = AppPreferences.getStringList(this)
        fun setStringList(value: List<String>?) = AppPreferences.setStringList(this, value)
    }

    private fun read(key: Key): Any? = prefs.all[key.name] ?: key.default

    fun getBoolean(key: Key): Boolean = when (val value = read(key)) {
        is Boolean -> value
        is String -> value.toBooleanStrictOrNull() ?: value.isNotEmpty()
        is Number -> value.toDouble() != 0.0
        else -> false
    }

    fun getInt(key: Key): Int = when (val value = read(key)) {
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: 0
        is Boolean -> if (value) 1 else 0
        else -> 0
    }

    fun getString(key: Key): String? = read(key)?.toString()

    /** A list stored by [setStringList]; null when none is stored. */
    fun getStringList(key: Key): List<String>? {
        val value = read(key) as? String ?: return null
        if (value.isBlank()) return emptyList()
        val array = JSONArray(value)
        return List(array.length()) { array.getString(it) }
    }

    fun setBoolean(key: Key, value: Boolean) = prefs.edit().putBoolean(key.name, value).apply()

    fun setInt(key: Key, value: Int) = prefs.edit().putInt(key.name, value).apply()

    /** Stores [value]; null removes it, so the default applies again. */
    fun setString(key: Key, value: String?) = prefs.edit().putString(key.name, value).apply()

    fun setFloat(key: Key, value: Float) = prefs.edit().putFloat(key.name, value).apply()

    /** Stores the list in order, as a JSON array; null removes it. */
    fun setStringList(key: Key, value: List<String>?) =
        prefs.edit().putString(key.name, value?.let { JSONArray(it).toString() }).apply()
}
