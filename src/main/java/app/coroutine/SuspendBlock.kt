package app.coroutine

import kotlinx.coroutines.CoroutineScope

// Wraps a suspend block bound to a fixed receiver as a CoroutineScope block; the scope itself is ignored.
internal fun bindSuspendBlock(
    receiver: Any?,
    block: suspend Any?.() -> Any?
): suspend CoroutineScope.() -> Any? = { block(receiver) }
