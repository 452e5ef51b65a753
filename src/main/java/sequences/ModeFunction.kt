package sequences

import com.oblavel.bitbak2024.app.ui.servers.ServerActivity
import functions.NoOp

// kind 0 calls a stored function, 1 looks up an item by index, 2 closes a ServerActivity,
// any other kind renders an element of a collection
class ModeFunction(
    val target: Any?,
    val kind: Int
) : (Any?) -> Any? {

    /**
     * The default instance calls NoOp and ignores the parameter.
     */
    constructor() : this(NoOp, 0)

    override fun invoke(param: Any?): Any? {
        val receiver = target
        return when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                (receiver as () -> Any?)()
            }
            1 -> {
                // param must be a non-null Int, or the cast throws.
                val index = param as Int
                (receiver as List<*>)[index]
            }
            2 -> {
                val activity = receiver as ServerActivity
                activity.finish()
                // Unit is returned explicitly, because finish() yields no value.
                Unit
            }
            else -> {
                val element = param
                // Identity is compared here, so a collection that contains itself prints a
                // placeholder instead of recursing forever.
                if (element === receiver) "(this Collection)" else element.toString()
            }
        }
    }
}
