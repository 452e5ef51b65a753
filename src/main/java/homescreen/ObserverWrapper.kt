/*
 * Wraps a lambda as an androidx Observer whose equality and hash follow the lambda, so two
 * wrappers of the same function instance compare equal.
 */
package homescreen

import androidx.lifecycle.Observer

class ObserverWrapper(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) { function.invoke(value) }
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is ObserverWrapper && function == other.function
    override fun hashCode(): Int = function.hashCode()
}
