/*
 * Hands out sequence numbers from one shared counter. The lazily created singleton starts at 1, so
 * its first id is 2, and ids rise by one up to 999999. The call that would reach 1000000 resets
 * the counter and returns 1.
 */
package handoff.security;

public final class SequenceGenerator {
    private static final int MAX_SEQUENCE = 1000000;
    private static final int MIN_SEQUENCE = 1;

    public static volatile SequenceGenerator instance = null;

    public int counter;

    public SequenceGenerator(int mode) {
        if (mode != 1) {
            this.counter = 1;
            return;
        }
        this.counter = 0;
    }

    public static SequenceGenerator getInstance() {
        if (instance == null) {
            synchronized (SequenceGenerator.class) {
                if (instance == null) {
                    instance = new SequenceGenerator(0);
                }
            }
        }

        return instance;
    }

    public final synchronized int nextId() {
        int result = this.counter = this.counter + 1;
        if (result >= MAX_SEQUENCE) {
            this.counter = MIN_SEQUENCE;
            return MIN_SEQUENCE;
        } else
            return result;
    }
}
