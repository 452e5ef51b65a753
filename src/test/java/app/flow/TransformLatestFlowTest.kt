/*
 * Checks TransformLatestFlow's latest-wins behaviour by calling its constructor directly, which
 * the file-level suppression makes reachable from the test. A new upstream value cancels a
 * transform that is still running. Transforms that end before the next value arrives deliver
 * everything they emit, in upstream order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class TransformLatestFlowTest {

    @Test
    fun newValueCancelsThePreviousTransform() = runBlocking {
        val upstream = flow { emit(1); delay(50); emit(2) }
        // The transform for value 1 sleeps far longer than the 50 gap before value 2, so it is
        // cancelled before it emits, and only 20 comes out.
        val latest = TransformLatestFlow(EmptyCoroutineContext, Channel.OPTIONAL_CHANNEL, BufferOverflow.SUSPEND, upstream) { out, value: Int ->
            if (value == 1) delay(10_000)
            out.emit(value * 10)
        }
        assertEquals(listOf(20), latest.toList())
    }

    @Test
    fun transformsThatFinishInTimeAllArrive() = runBlocking {
        val latest = TransformLatestFlow(EmptyCoroutineContext, Channel.OPTIONAL_CHANNEL, BufferOverflow.SUSPEND, flowOf(1, 2, 3)) { out, value: Int ->
            out.emit(value)
            out.emit(-value)
        }
        // Each value's pair arrives in upstream order, which shows that no transform was cut
        // short.
        assertEquals(listOf(1, -1, 2, -2, 3, -3), latest.toList())
    }
}
