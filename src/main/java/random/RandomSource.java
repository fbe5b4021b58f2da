package random;

import java.util.Random;

/**
 * Source of random numbers; ThreadLocalRandomSource draws them from the calling thread's
 * ThreadLocalRandom.
 */
public abstract class RandomSource {
    /**
     * A value in [0, n).
     */
    public abstract long nextLong(long n);

    /**
     * A value in [min, max).
     */
    public abstract long nextLong(long min, long max);

    public abstract Random asRandom();

    /**
     * A value in [0, n).
     */
    public abstract double nextDouble(double n);

    /**
     * A value in [min, max).
     */
    public abstract int nextInt(int min, int max);
}
