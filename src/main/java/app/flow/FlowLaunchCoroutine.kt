package app.flow

import X5.j
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.newCoroutineContext

/**
 * ATOMIC start means the producer body begins even if the scope is cancelled before dispatch.
 * emitAll forwards each value it sends to collector.
 */
suspend fun <T> j<T>.launchFlow(scope: CoroutineScope, collector: FlowCollector<T>) {
    // A capacity of -3 asks for an optional channel, which is produced as a buffered one
    val channel = Channel<T>(
            b.let { if (it == -3) Channel.BUFFERED else it },
            c
    )
    // ProducerCoroutine closes the channel when its body completes, which ends emitAll.
    val flowProducer = ProducerCoroutine(scope.newCoroutineContext(a), channel)
    flowProducer.start(CoroutineStart.ATOMIC, flowProducer) { produceFlow(flowProducer) }
    collector.emitAll(flowProducer)
}
