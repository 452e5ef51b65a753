package app.flow

import X5.j
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands the downstream collector to b directly, with no channel in between.
 */
suspend fun <T> j<T>.collectToFlow(collector: FlowCollector<T>) = b(collector)
