package com.oblavel.bitbak2024.data.remote

/** The backend, reached through [apiService] directly or through [remoteDataSource]. */
class BackendRepository(val apiService: ApiService) {
    val remoteDataSource = RemoteDataSource(apiService)
}
