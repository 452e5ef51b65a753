package app.flow

import kotlinx.coroutines.channels.ProducerScope

/**
 * Runs flowCollect with the producer wrapped in SendingCollector. launchFlow uses this as the producer body.
 */
suspend fun <T> TransformLatestFlow<T>.produceFlow(flowProducer: ProducerScope<T>) = flowCollect(SendingCollector(flowProducer))
