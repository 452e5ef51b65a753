package app.flow

import X5.j
import kotlinx.coroutines.flow.FlowCollector

/**
 * Called once per upstream value, inside the job that JobCheckingCollector launches.
 */
suspend fun <T> j<T>.emitTransformed(flowProducer: FlowCollector<T>, value: T) {
    e(flowProducer, value)
}
