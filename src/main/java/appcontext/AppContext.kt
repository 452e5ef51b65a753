/*
 * Holds one application context for the whole process, so code without an activity can reach
 * resources. init must run before getContext or get; code that may run earlier uses getOrNull and
 * checks for null.
 */
package appcontext

import android.app.Application
import android.content.Context

/**
 * The application context, set once by App.onCreate, for code that runs without an activity
 * (services, callbacks, the preferences store).
 */
object AppContext {

    private var context: Context? = null

    /** Called by App.onCreate; keeps the application context, never an activity. */
    fun init(app: Application) {
        // Storing applicationContext keeps the reference at process scope. A second call to init
        // just replaces it.
        context = app.applicationContext
    }

    /** The application context; throws if App.onCreate has not run yet. */
    fun getContext(): Context = context ?: throw IllegalStateException("AppContext is not initialised (App.onCreate has not run)")

    /** Same as [getContext]. */
    fun get(): Context = getContext()

    /** The application context, or null before App.onCreate. */
    fun getOrNull(): Context? = context
}
