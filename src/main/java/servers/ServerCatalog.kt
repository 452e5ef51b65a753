/*
 * Fetches the backend's server lists with Retrofit on the IO dispatcher and caches the location
 * list as Gson JSON in private preferences. fetchLocations writes the cache on every success. On
 * any failure other than cancellation it reads the cache back, and gives an empty list when
 * nothing was cached. fetchCustomServers has no cache. A new Retrofit client is built on every
 * call, so a base URL changed in AppContainer takes effect on the next fetch.
 */
package servers

import android.content.Context
import android.util.Log
import appcontext.AppContext
import com.google.gson.Gson
import com.oblavel.bitbak2024.app.dto.LocationModel
import com.oblavel.bitbak2024.app.model.CustomServer
import container.AppContainer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * The locations and servers the backend offers (GET "servers" at AppContainer's base URL: a JSON
 * array of LocationModel). The last list fetched is kept, and is the answer while the backend
 * cannot be reached. The backend's custom servers (GET "custom-servers": a JSON array of
 * CustomServer) are not kept.
 */
object ServerCatalog {
    /**
     * This is the same preferences file that ServerListManager uses, under a different key, so
     * both share one file without overwriting each other.
     */
    private const val PREFS_NAME = "server_list"
    private const val PREFS_KEY = "locations"

    interface ServersApi {
        @GET("servers")
        suspend fun getServers(): List<LocationModel>

        @GET("custom-servers")
        suspend fun getCustomServers(): List<CustomServer>
    }

    private fun api(): ServersApi {
        // Retrofit needs a base URL that ends in a slash for relative paths to resolve under it,
        // so one is added: a base ending in /api becomes /api/.
        val baseUrl = AppContainer.getBaseUrl().let { if (it.endsWith("/")) it else "$it/" }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServersApi::class.java)
    }

    suspend fun fetchLocations(): List<LocationModel> = withContext(Dispatchers.IO) {
        val prefs = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try {
            val locations = api().getServers()
            // Every successful fetch overwrites the cache, even with an empty list.
            prefs.edit().putString(PREFS_KEY, Gson().toJson(locations)).apply()
            locations
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of falling back to the
            // cache.
            throw e
        } catch (e: Exception) {
            Log.e("ServerCatalog", "fetchLocations", e)
            prefs.getString(PREFS_KEY, null)
                ?.let { Gson().fromJson(it, Array<LocationModel>::class.java).toList() }
                ?: emptyList()
        }
    }

    /** The custom servers; none while the backend cannot be reached. */
    suspend fun fetchCustomServers(): List<CustomServer> = withContext(Dispatchers.IO) {
        try {
            api().getCustomServers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ServerCatalog", "fetchCustomServers", e)
            emptyList()
        }
    }
}
