package homescreen

import com.oblavel.bitbak2024.app.ui.home.MainActivity

/**
 * A null guid throws NullPointerException here, before any request is sent.
 */
suspend fun fetchServer(activity: MainActivity, guid: String?) =
    activity.mainViewModel.fcmTokenUseCase.repository.apiService.sendFcmToken(guid!!)
