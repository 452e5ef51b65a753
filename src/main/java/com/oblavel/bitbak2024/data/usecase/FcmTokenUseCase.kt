package com.oblavel.bitbak2024.data.usecase

import com.oblavel.bitbak2024.data.remote.ApiService
import com.oblavel.bitbak2024.data.remote.BackendRepository

/** Sends the FCM token to the backend at AppContainer's base URL. */
class FcmTokenUseCase(val repository: BackendRepository = BackendRepository(ApiService.create()))
