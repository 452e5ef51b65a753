/*
 * Adapts several sources to a MutableIterator chosen by kind, with position as the shared cursor.
 * For kind 0 it counts elements still to skip; for the other kinds it is the index of the next
 * element. Kind 0 skips lazily on the first hasNext or next, so building one from a DropSequence
 * does no work until iteration starts. Only kind 1 supports remove, which deletes the child view
 * returned last.
 */
package sequences

import android.view.ViewGroup

import java.util.NoSuchElementException

// kind 0 skips `position` elements of an iterator before reading it, 1 walks the children of a
// ViewGroup, 2 walks an array, any other kind walks an AbstractList by index
class WrappedIterator(
    val source: Any,
    val kind: Int
) : MutableIterator<Any?> {

    var position: Int = 0

    constructor(array: Array<Any?>) : this(array, 2)

    constructor(sequence: DropSequence) : this(sequence.sequence.iterator(), 0) {
        position = sequence.count
    }

    override fun hasNext(): Boolean {
        return when (kind) {
            0 -> {
                val iterator = source as Iterator<*>
                // The skip loop stops early if the source runs out; the remaining count then no
                // longer matters, because hasNext is false.
                while (position > 0 && iterator.hasNext()) {
                    iterator.next()
                    position--
                }
                iterator.hasNext()
            }
            1 -> {
                val viewGroup = source as ViewGroup
                position < viewGroup.childCount
            }
            2 -> {
                val array = source as Array<*>
                position < array.size
            }
            else -> {
                val collection = source as kotlin.collections.AbstractList<*>
                position < collection.size
            }
        }
    }

    override fun next(): Any? {
        return when (kind) {
            0 -> {
                val iterator = source as Iterator<*>
                while (position > 0 && iterator.hasNext()) {
                    iterator.next()
                    position--
                }
                iterator.next()
            }
            1 -> {
                val viewGroup = source as ViewGroup
                // getChildAt returns null for an out-of-range index, which becomes
                // IndexOutOfBoundsException; position has already been incremented by then.
                viewGroup.getChildAt(position++) ?: throw IndexOutOfBoundsException()
            }
            2 -> {
                try {
                    (source as Array<*>)[position++]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // Undoes the increment so that a read past the end leaves position at the
                    // array size, then reports it as NoSuchElementException.
                    position--
                    throw NoSuchElementException(e.message)
                }
            }
            else -> {
                if (!hasNext()) throw NoSuchElementException()
                val collection = source as kotlin.collections.AbstractList<*>
                collection.get(position++)
            }
        }
    }

    override fun remove() {
        when (kind) {
            0 -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
            1 -> {
                val viewGroup = source as ViewGroup
                // Decrements first because position points past the child last returned: after
                // reading children 0 and 1 it is 2, so child 1 is removed and the next call reads
                // the former child 2 at index 1.
                viewGroup.removeViewAt(--position)
            }
            2 -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
            else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}
