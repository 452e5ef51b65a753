package com.oblavel.bitbak2024.data.remote

import appcontext.AppContext
import com.google.gson.JsonElement
import com.oblavel.bitbak2024.app.model.ApiResponse
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import container.AppContainer
import java.util.Locale
import java.util.TimeZone

/** Calls the backend and keeps what its answers carry. */
class RemoteDataSource(val apiService: ApiService) {

    /**
     * Sends the device's time zone, language and app version. A successful answer's settings are
     * stored in AppPreferences, its newest version and force flag in AppContainer.
     */
    suspend fun sendAdvertiseInfo(): ApiResponse {
        val versionName = AppContext.get().let { it.packageManager.getPackageInfo(it.packageName, 0).versionName }
        val answer = apiService.sendAdvertiseInfo(AdvertiseInfo(TimeZone.getDefault().id, Locale.getDefault().language, versionName))
        val response = (answer.body() ?: ApiResponse()).copy(code = answer.code())
        if (answer.isSuccessful) {
            response.appVersion?.let { AppContainer.setAppVersion(it) }
            response.forceUpdate?.let { AppContainer.setForceUpdate(it) }
            response.settings?.entrySet()?.forEach { (name, value) -> store(name, value) }
        }
        return response
    }

    /** Stores one setting under the key of that name; names that are no key are skipped. */
    private fun store(name: String, value: JsonElement) {
        val key = AppPreferences.Key.values().firstOrNull { it.name == name } ?: return
        when {
            value.isJsonNull -> key.setString(null)
            value.isJsonArray -> key.setStringList(value.asJsonArray.map { it.asString })
            !value.isJsonPrimitive -> return
            value.asJsonPrimitive.isBoolean -> key.setBoolean(value.asBoolean)
            value.asJsonPrimitive.isNumber -> if (key.default is Float) key.setFloat(value.asFloat) else key.setInt(value.asInt)
            else -> key.setString(value.asString)
        }
    }
}
