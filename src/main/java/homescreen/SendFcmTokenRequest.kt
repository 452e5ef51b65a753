package homescreen

import com.oblavel.bitbak2024.app.ui.home.MainActivity

/**
 * A null token throws NullPointerException here, before any request is sent.
 */
suspend fun sendFcmToken(activity: MainActivity, token: String?) =
    activity.mainViewModel.fcmTokenUseCase.repository.apiService.sendFcmToken(token!!)
