package app.flow

import X5.j
import X5.t_2
import kotlinx.coroutines.channels.ProducerScope

/**
 * Runs b with the producer wrapped in t_2. launchFlow uses this as the producer body.
 */
suspend fun <T> j<T>.produceFlow(flowProducer: ProducerScope<T>) = b(t_2(flowProducer))
