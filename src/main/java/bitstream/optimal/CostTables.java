package bitstream.optimal;

import com.google.zxing.aztec.encoder.HighLevelEncoder;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The Aztec mode tables the optimal parse prices its steps with, taken from the zxing encoder
 * that holds them: MODE_SWITCH_CODES[from][to] is (bit count << 16) | latch code,
 * SHIFT_TABLE[from][to] the shift code (-1 where there is none), CHAR_MAP[mode][byte] the code of
 * a byte in a mode (0 where it has none), MODE_NAMES the mode names.
 */
public final class CostTables {
    public static final int[][] MODE_SWITCH_CODES = (int[][]) read("LATCH_TABLE");

    public static final int[][] SHIFT_TABLE = (int[][]) read("SHIFT_TABLE");

    public static final int[][] CHAR_MAP = (int[][]) read("CHAR_MAP");

    public static final String[] MODE_NAMES = (String[]) read("MODE_NAMES");

    private CostTables() {
    }

    /**
     * Drops every state another state is at least as cheap as, so only the useful ones are
     * carried on to the next byte.
     */
    public static Collection<ParseState> simplifyStates(Iterable<ParseState> states) {
        LinkedList<ParseState> result = new LinkedList<>();
        for (ParseState newState : states) {
            boolean add = true;
            for (Iterator<ParseState> iterator = result.iterator(); iterator.hasNext(); ) {
                ParseState oldState = iterator.next();
                if (oldState.isCheaperThan(newState)) {
                    add = false;
                    break;
                }
                if (newState.isCheaperThan(oldState)) {
                    iterator.remove();
                }
            }
            if (add) {
                result.add(newState);
            }
        }
        return result;
    }

    private static Object read(String name) {
        try {
            Field field = HighLevelEncoder.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Aztec table " + name + " not available", e);
        }
    }
}
