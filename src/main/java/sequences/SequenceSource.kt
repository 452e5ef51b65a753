/*
 * Exposes one of several sources as a Sequence, chosen by kind: 0 runs a sequence-builder block, 1
 * returns the stored iterator itself, 2 iterates a CharSequence's characters, and any other kind
 * iterates an Iterable.
 */
package sequences

class SequenceSource(
    val source: Any?,
    val kind: Int
) : Sequence<Any?> {

    override fun iterator(): Iterator<Any?> {
        return when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val block = source as suspend SequenceScope<Any?>.() -> Unit
                sequence(block).iterator()
            }
            1 -> {
                // The same iterator is returned on every call, so a second iteration sees only
                // what the first left unread.
                source as Iterator<Any?>
            }
            2 -> {
                val charSequence = source as CharSequence
                charSequence.iterator()
            }
            else -> {
                val iterable = source as Iterable<Any?>
                iterable.iterator()
            }
        }
    }
}
