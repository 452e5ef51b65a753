package app.flow

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands the downstream collector to flowCollect directly, with no channel in between.
 */
suspend fun <T> TransformLatestFlow<T>.collectToFlow(collector: FlowCollector<T>) = flowCollect(collector)
