/*
 * Checks small helpers under Robolectric: RandomProvider drawing from whatever its pool holds,
 * BuildVersions' comparison of preview codenames, resource ids that code uses as raw numbers, and
 * bindSuspendBlock running a block on a receiver it was given.
 */
package app.random

import app.compat.BuildVersions
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import app.coroutine.bindSuspendBlock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun randomProviderDrawsFromItsThreadsRandom() {
        val provider = RandomProvider()
        // The pool and a separate Random are both seeded with 42, so they yield the same numbers
        // only if the provider draws from the pool.
        provider.randomPool.set(java.util.Random(42))
        val expected = java.util.Random(42)
        assertEquals(expected.nextInt(), provider.nextInt())
        assertEquals(expected.nextInt(10), provider.nextInt(10))
        // Putting a value that is not a Random in the pool makes the next draw throw
        // ClassCastException, so the pool is read again on every call.
        provider.randomPool.set("not a random")
        assertThrows(ClassCastException::class.java) { provider.nextInt() }
    }

    @Test
    fun isCodenameAtLeastComparesPreviewCodenames() {
        // REL, the codename of release builds, is never at least a preview codename. A plain
        // string order that accepts the Tiramisu case would also accept S against a lowercase r,
        // so the false there shows the comparison is something else.
        assertFalse(BuildVersions.isCodenameAtLeast("S", "REL"))
        assertTrue(BuildVersions.isCodenameAtLeast("S", "S"))
        assertTrue(BuildVersions.isCodenameAtLeast("Tiramisu", "UpsideDownCake"))
        assertFalse(BuildVersions.isCodenameAtLeast("S", "r"))
    }

    @Test
    fun fixedResourceIdsResolve() {
        // The code loads these by number; the build pins them (anim swapped into type 0x01).
        val app = RuntimeEnvironment.getApplication()
        // If the build assigned different ids, these lookups would fail or resolve to other
        // resources.
        assertTrue(AnimationUtils.loadAnimation(app, 2130772014) is AlphaAnimation)
        assertEquals("Ping: 42 ms", app.getString(2131951704, 42))
        assertEquals("com.oblavel.bitbak2024:layout/custom_server_row", app.resources.getResourceName(2131558577))
    }

    @Test
    fun bindSuspendBlockRunsOnItsReceiver() = runBlocking {
        val block = bindSuspendBlock("receiver") { (this as String).length }
        // The block casts this to String, and the result is 8, the length of "receiver". So the
        // bound receiver is this, and the scope passed at the call is not.
        assertEquals(8, block(this))
    }
}
