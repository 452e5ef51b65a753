/*
 * Collects the upstream flow through JobCheckingCollector, with one job slot shared by every emit
 * of this collect call.
 */
package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

suspend fun <T> TransformLatestFlow<T>.collectRun(scope: CoroutineScope, collector: FlowCollector<T>) {
    val jobRef = Ref.ObjectRef<Job?>()
    flow.collect(JobCheckingCollector(jobRef, scope, this, collector))
}
