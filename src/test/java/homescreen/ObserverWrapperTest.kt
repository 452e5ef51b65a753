/*
 * Checks that ObserverWrapper instances around the same function are equal, have equal hash codes
 * and forward onChanged to that function. Also checks that ActionDispatcher of kind 2 accepts both
 * results of onActivityResult without throwing.
 */
package homescreen

import app.listeners.ActionDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObserverWrapperTest {

    @Test
    fun wrappersAroundTheSameFunctionAreOneObserver() {
        val seen = mutableListOf<Any?>()
        val function: (Any?) -> Unit = { seen.add(it) }
        val first = ObserverWrapper(function)
        assertEquals(first, ObserverWrapper(function))
        assertEquals(first.hashCode(), ObserverWrapper(function).hashCode())
        // A new lambda is a different function, so it makes a different observer.
        assertNotEquals(first, ObserverWrapper { })
        first.onChanged("event")
        assertEquals(listOf<Any?>("event"), seen)
    }

    @Test
    fun permissionResultKindDoesNothing() {
        // The notification-permission answer needs no follow-up either way.
        ActionDispatcher(2).onActivityResult(true)
        ActionDispatcher(2).onActivityResult(false)
    }
}
