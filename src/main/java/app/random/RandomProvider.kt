/*
 * Supplies a Random by casting the value from its ValueHolder.
 */
package app.random

import com.oblavel.bitbak2024.app.util.ValueHolder
import java.util.Random

class RandomProvider : RandomSource() {
    val randomPool = ValueHolder(4)

    override fun getRandom(): Random = randomPool.get() as Random
}
