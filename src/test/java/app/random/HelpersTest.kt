package app.random

import app.compat.BuildVersions
import app.coroutine.runSuspendBlock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun randomProviderDrawsFromItsThreadsRandom() {
        val provider = RandomProvider()
        provider.randomPool.set(java.util.Random(42))
        val expected = java.util.Random(42)
        assertEquals(expected.nextInt(), provider.nextInt())
        assertEquals(expected.nextInt(10), provider.nextInt(10))
        provider.randomPool.set("not a random")
        assertThrows(ClassCastException::class.java) { provider.nextInt() }
    }

    @Test
    fun isCodenameAtLeastComparesPreviewCodenames() {
        assertFalse(BuildVersions.isCodenameAtLeast("S", "REL"))
        assertTrue(BuildVersions.isCodenameAtLeast("S", "S"))
        assertTrue(BuildVersions.isCodenameAtLeast("Tiramisu", "UpsideDownCake"))
        assertFalse(BuildVersions.isCodenameAtLeast("S", "r"))
    }

    @Test
    fun runSuspendBlockRunsOnItsReceiver() = runBlocking {
        val block = runSuspendBlock("receiver") { (this as String).length }
        assertEquals(8, block(this))
    }
}
