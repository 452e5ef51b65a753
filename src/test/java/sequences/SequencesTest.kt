/*
 * Robolectric tests of the sequences helpers: the run-once sequence over an iterator, read-only
 * toList and toSet, SequenceSource, DropSequence, WrappedIterator and ModeFunction, whose Int
 * argument picks a kind of source, walk or action.
 */
package sequences

import android.widget.FrameLayout
import android.widget.TextView
import com.oblavel.bitbak2024.app.ui.servers.ServerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SequencesTest {

    @Test
    fun asSequenceWalksOnlyOnce() {
        val sequence = asSequence(listOf<Any?>(1, 2).iterator())
        assertEquals(listOf(1, 2), sequence.toList())
        // The sequence may be walked once; asking for a second iterator throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { sequence.iterator() }
    }

    @Test
    fun toListAndToSetKeepOrderAndDropDuplicates() {
        // Empty input returns the shared empty instances themselves, and non-empty results are
        // read-only.
        assertSame(emptyList<Any?>(), toList(emptySequence()))
        assertSame(emptySet<Any?>(), toSet(emptySequence()))
        assertThrows(UnsupportedOperationException::class.java) { (toList(sequenceOf(1)) as MutableList<Any?>).add(2) }
        assertThrows(UnsupportedOperationException::class.java) { (toSet(sequenceOf(1)) as MutableSet<Any?>).add(2) }
        assertEquals(listOf(3, 1, 3), toList(sequenceOf(3, 1, 3)))
        // toSet keeps first occurrences in order, so 3, 1, 3, 2, 1 gives 3, 1, 2.
        assertEquals(listOf(3, 1, 2), toSet(sequenceOf(3, 1, 3, 2, 1)).toList())
    }

    @Test
    fun sequenceSourceKinds() {
        val block: suspend SequenceScope<Any?>.() -> Unit = { yield("a"); yield("b") }
        // Kind 0 reruns the block on each walk, so both toList calls see a and b. Kind 2 walks a
        // string's characters and kind 3 walks a list's elements.
        val generated = SequenceSource(block, 0)
        assertEquals(listOf("a", "b"), generated.toList())
        assertEquals(listOf("a", "b"), generated.toList())
        assertEquals(listOf('h', 'i'), SequenceSource("hi", 2).toList())
        assertEquals(listOf(1, 2), SequenceSource(listOf(1, 2), 3).toList())
    }

    @Test
    fun takeSequenceSkipsCountAndRejectsNegative() {
        // DropSequence skips the first count elements, so dropping 2 of a, b, c leaves c. A count
        // past the end gives an empty result, and a negative count throws at construction.
        assertEquals(listOf("c"), DropSequence(sequenceOf("a", "b", "c"), 2).toList())
        assertEquals(emptyList<Any?>(), DropSequence(sequenceOf("a"), 5).toList())
        assertThrows(IllegalArgumentException::class.java) { DropSequence(sequenceOf("a"), -1) }
    }

    @Test
    fun wrappedIteratorWalksViewGroupChildrenAndRemoves() {
        val group = FrameLayout(RuntimeEnvironment.getApplication())
        val views = List(3) { TextView(group.context).also(group::addView) }
        // Kind 1 walks a view group's children. remove takes out the child last returned, so
        // views[0] leaves the group and the walk goes on with views[1].
        val iterator = WrappedIterator(group, 1)
        assertEquals(views[0], iterator.next())
        iterator.remove()
        assertEquals(views[1], iterator.next())
        assertEquals(views[2], iterator.next())
        assertFalse(iterator.hasNext())
        assertEquals(listOf(views[1], views[2]), List(group.childCount) { group.getChildAt(it) })
    }

    @Test
    fun wrappedIteratorOverArrayAndAbstractList() {
        // Past the last element, next throws NoSuchElementException, and remove is unsupported.
        val array = WrappedIterator(arrayOf<Any?>("x"))
        assertEquals("x", array.next())
        assertThrows(NoSuchElementException::class.java) { array.next() }
        assertFalse(array.hasNext())
        assertThrows(UnsupportedOperationException::class.java) { array.remove() }

        val list = object : AbstractList<String>() {
            override val size = 2
            override fun get(index: Int) = "item$index"
        }
        val iterator = WrappedIterator(list, 3)
        assertEquals(listOf("item0", "item1"), listOf(iterator.next(), iterator.next()))
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
        assertThrows(UnsupportedOperationException::class.java) { WrappedIterator(DropSequence(emptySequence(), 0)).remove() }
    }

    @Test
    fun modeFunctionKinds() {
        // The no-argument form returns Unit. Kind 0 calls the block, kind 1 indexes the list with
        // the argument, kind 2 finishes the activity, and kind 3 renders an element as a string,
        // giving (this Collection) for the collection itself.
        assertEquals(Unit, ModeFunction()(null))
        assertEquals("called", ModeFunction({ "called" }, 0)(null))
        assertEquals("b", ModeFunction(listOf("a", "b"), 1)(1))
        val activity = Robolectric.buildActivity(ServerActivity::class.java).setup().get()
        assertEquals(Unit, ModeFunction(activity, 2)(null))
        assertTrue(activity.isFinishing)
        val collection = mutableListOf<Any?>()
        assertEquals("(this Collection)", ModeFunction(collection, 3)(collection))
        assertEquals("7", ModeFunction(collection, 3)(7))
    }
}
