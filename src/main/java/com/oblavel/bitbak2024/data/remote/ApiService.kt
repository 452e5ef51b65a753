package com.oblavel.bitbak2024.data.remote

import com.oblavel.bitbak2024.app.model.ApiResponse
import container.AppContainer
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The app's backend. */
interface ApiService {

    /** Sends what the splash knows about the device; the answer carries the settings. */
    @POST("advertise")
    suspend fun sendAdvertiseInfo(@Body info: AdvertiseInfo): Response<ApiResponse>

    /** Registers the device's FCM token for push messages. */
    @FormUrlEncoded
    @POST("fcm-token")
    suspend fun sendFcmToken(@Field("token") token: String)

    companion object {
        /** An ApiService for AppContainer's base URL. */
        fun create(baseUrl: String = AppContainer.getBaseUrl()): ApiService = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

/** The body of [ApiService.sendAdvertiseInfo]. */
data class AdvertiseInfo(val timeZone: String, val language: String, val appVersion: String?)
