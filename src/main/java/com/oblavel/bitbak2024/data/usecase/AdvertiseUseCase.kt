package com.oblavel.bitbak2024.data.usecase

import com.oblavel.bitbak2024.data.remote.ApiService
import com.oblavel.bitbak2024.data.remote.BackendRepository

/** The splash's advertise-info exchange with the backend at AppContainer's base URL. */
class AdvertiseUseCase(val repository: BackendRepository = BackendRepository(ApiService.create()))
