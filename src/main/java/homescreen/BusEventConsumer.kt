/*
 * Adapts a plain Kotlin callback to an RxJava Consumer; kind is kept only for callers to read,
 * since accept ignores it.
 */
package homescreen

import io.reactivex.rxjava3.functions.Consumer

/**
 * Hands each event of one bus stream to its MainActivity callback; kind names the stream.
 */
class BusEventConsumer(
    val kind: Int,
    private val callback: (Any?) -> Unit
) : Consumer<Any> {
    override fun accept(event: Any) {
        callback(event)
    }
}
