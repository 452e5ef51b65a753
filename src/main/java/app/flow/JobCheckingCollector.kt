/*
 * Emits each upstream value by cancelling the transform still running for the previous value,
 * waiting for it to finish, and then launching a new one in scope, with jobRef carrying that job
 * between emits. Because it joins first, two transforms never run at once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChildCancelledException
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class JobCheckingCollector<T>(
    private val jobRef: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val flow: TransformLatestFlow<T>,
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Cancels the previous transform and waits for it before starting the next one
        val previousJob: Job? = jobRef.element
        if (previousJob != null) {
            previousJob.cancel(ChildCancelledException())
            previousJob.join()
        }
        // UNDISPATCHED starts the transform at once on the emitting thread and runs it up to its
        // first suspension.
        jobRef.element = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            flow.emitTransformed(collector, value)
        }
    }
}
