/*
 * Implements RandomSource by asking ThreadLocalRandom for the calling thread's generator on every
 * call, so one instance can serve many threads; ranges follow ThreadLocalRandom, with upper bounds
 * exclusive.
 */
package util.random

import random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomSource() {
    override fun nextLong(n: Long): Long = ThreadLocalRandom.current().nextLong(n)

    override fun nextLong(min: Long, max: Long): Long = ThreadLocalRandom.current().nextLong(min, max)

    override fun asRandom(): Random = ThreadLocalRandom.current()

    override fun nextDouble(n: Double): Double = ThreadLocalRandom.current().nextDouble(n)

    override fun nextInt(min: Int, max: Int): Int = ThreadLocalRandom.current().nextInt(min, max)
}
