package com.oblavel.bitbak2024.app.ui.splash

import androidx.lifecycle.ViewModel
import com.oblavel.bitbak2024.data.usecase.AdvertiseUseCase

/** Holds the splash's backend exchange across configuration changes. */
class SplashViewModel : ViewModel() {
    val advertiseUseCase = AdvertiseUseCase()
}
