/*
 * Wraps a sequence lazily: nothing is read at construction, and each iteration builds its own
 * WrappedIterator over this object, which does the skipping.
 */
package sequences

class DropSequence(
    val sequence: Sequence<Any?>,
    val count: Int
) : Sequence<Any?> {

    /**
     * A negative count is rejected here at construction; 0 skips nothing.
     */
    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    /**
     * Each call wraps a fresh iterator of sequence that skips its first count elements. For
     * example, count 2 over a, b, c yields only c.
     */
    override fun iterator(): Iterator<Any?> = WrappedIterator(this)
}
