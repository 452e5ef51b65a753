/*
 * Sends the advertise request through the splash view model's data source and passes the single
 * response to AdvertiseResponseHandler; flowOf emits it once, so handle runs once per fetch.
 */
package app.splash.task

import com.oblavel.bitbak2024.app.ui.splash.SplashActivity
import kotlinx.coroutines.flow.flowOf

data class FetchAdvertiseInfo(val activity: SplashActivity) {
    suspend fun fetch(){
                val info = activity.viewModel
                // Exceptions thrown here are not caught in this class and reach the caller.
                val advertiseResponse = info.advertiseUseCase.repository.remoteDataSource.sendAdvertiseInfo()
                flowOf(advertiseResponse).collect { response ->
                    AdvertiseResponseHandler(response, activity).handle()
                }
    }
}
