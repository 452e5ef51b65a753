@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * ATOMIC start means the producer body begins even if the scope is cancelled before dispatch.
 * emitAll forwards each value it sends to collector.
 */
suspend fun <T> TransformLatestFlow<T>.launchFlow(scope: CoroutineScope, collector: FlowCollector<T>) {
    // An optional channel is produced as a buffered one
    val produceCapacity = capacity.let { if (it == Channel.OPTIONAL_CHANNEL) Channel.BUFFERED else it }
    // produce builds the channel and its ProducerCoroutine, which closes the channel when its body completes,
    // which ends emitAll.
    val body: suspend ProducerScope<T>.() -> Unit = { produceFlow(this) }
    val flowProducer = scope.produce(context, produceCapacity, onBufferOverflow, CoroutineStart.ATOMIC, null, body)
    collector.emitAll(flowProducer)
}
