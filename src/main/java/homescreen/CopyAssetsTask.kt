/*
 * Runs all file work on the IO dispatcher, so a caller on the main thread does not block on the
 * copies.
 */
package homescreen

import com.oblavel.bitbak2024.app.ui.home.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Copies the core's data files (the ".dat" files in assets/, such as geoip.dat) to [dir], each once.
 */
class CopyAssetsTask(val activity: MainActivity, val dir: String) {

    suspend fun run() = withContext(Dispatchers.IO) {
        val names = activity.assets.list("")?.filter { it.endsWith(".dat") } ?: return@withContext
        for (name in names) {
            val target = File(dir, name)
            // An existing file is never overwritten, even if a newer app ships a different asset.
            if (target.exists()) continue
            activity.assets.open(name).use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        }
    }
}
