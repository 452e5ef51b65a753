/*
 * Runs the flow's transform on one value, sending its output to collector.
 */
package app.flow

import kotlinx.coroutines.flow.FlowCollector

suspend fun <T> TransformLatestFlow<T>.emitTransformed(collector: FlowCollector<T>, value: T) {
    transform(collector, value)
}
