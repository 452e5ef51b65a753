/*
 * Holds the backend response as read by Gson. Three flags come from their JSON names into private
 * fields and are exposed through accessor functions. Every field has a default, so a missing key
 * leaves null, or 0 for code.
 */
package com.oblavel.bitbak2024.app.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * The backend's answer to the splash's advertise info. [code] is the HTTP status, set by
 * RemoteDataSource; the rest is the JSON body. [settings] maps AppPreferences key names to values.
 */
data class ApiResponse(
    private val code: Int = 0,
    @SerializedName("isIranianUser") private val iranianUser: Boolean? = null,
    @SerializedName("showDialog") private val dialog: Boolean? = null,
    @SerializedName("isAllowed") private val allowed: Boolean? = null,
    /** The newest app version. */
    val appVersion: Float? = null,
    /** Whether updating to [appVersion] is required. */
    val forceUpdate: Boolean? = null,
    val settings: JsonObject? = null,
) {
    fun code(): Int = code

    /**
     * Null means the field was absent, which callers must handle apart from false.
     */
    fun isIranianUser(): Boolean? = iranianUser

    /** Whether the splash shows the backend's message dialog instead of moving on. */
    fun showDialog(): Boolean? = dialog

    /**
     * Like the other flags this is null when the backend left it out.
     */
    fun isAllowed(): Boolean? = allowed
}
