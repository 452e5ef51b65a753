/*
 * A Flow whose collection always runs inside its own coroutineScope, so collect and flowCollect
 * return only after every coroutine started there has finished, and a failure in one cancels the
 * rest. The two entry points differ only in the helper they give the scope and collector to.
 */
package app.flow

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

/**
 * A transform-latest flow: each value of the upstream [flow] runs the [transform], and a new value cancels
 * the transform of the previous one. The results travel through a channel of [capacity] and [onBufferOverflow],
 * produced in the [context].
 */
class TransformLatestFlow<T>(
    val context: CoroutineContext,
    val capacity: Int,
    val onBufferOverflow: BufferOverflow,
    val flow: Flow<T>,
    val transform: suspend (FlowCollector<T>, T) -> Unit,
) : Flow<T> {

    suspend fun flowCollect(collector: FlowCollector<T>) = coroutineScope { collectRun(this, collector) }

    override suspend fun collect(collector: FlowCollector<T>) = coroutineScope { launchFlow(this, collector) }
}
