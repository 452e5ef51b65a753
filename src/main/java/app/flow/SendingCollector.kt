/*
 * Bridges a flow into a channel: each emit suspends in send until the channel accepts the value.
 */
package app.flow

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

/** A collector that sends each value into [channel]. */
class SendingCollector<T>(private val channel: SendChannel<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) = channel.send(value)
}
