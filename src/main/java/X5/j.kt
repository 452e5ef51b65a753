package X5

import app.flow.collectRun
import app.flow.launchFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

/**
 * A transform-latest flow: each value of the upstream flow [d] runs the transform [e], and a new value cancels
 * the transform of the previous one. The results travel through a channel of capacity [b] and overflow [c],
 * produced in the context [a].
 */
class j<T>(
    val a: CoroutineContext,
    val b: Int,
    val c: BufferOverflow,
    val d: Flow<T>,
    val e: suspend (FlowCollector<T>, T) -> Unit,
) : Flow<T> {

    suspend fun b(collector: FlowCollector<T>) = coroutineScope { collectRun(this, collector) }

    override suspend fun collect(collector: FlowCollector<T>) = coroutineScope { launchFlow(this, collector) }
}
