/*
 * Checks SequenceGenerator's request ids under Robolectric: argument 1 starts at 1, argument 0 at
 * 2, and after 999,999 the ids wrap to 1.
 */
package handoff.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequenceGeneratorTest {
    @Test
    public void requestIdsStartByModeAndWrapBeforeOneMillionSkippingZero() {
        assertEquals(1, new SequenceGenerator(1).nextId());
        assertEquals(2, new SequenceGenerator(0).nextId());
        SequenceGenerator generator = new SequenceGenerator(1);
        // Setting the package-visible counter directly jumps ahead to just before the wrap.
        generator.counter = 999_998;
        assertEquals(999_999, generator.nextId());
        assertEquals(1, generator.nextId());
        assertEquals(2, generator.nextId());
    }
}
