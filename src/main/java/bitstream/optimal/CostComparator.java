/*
 * Orders parse states by ascending total bit cost, using the difference of the two costs.
 */
package bitstream.optimal;

import java.util.Comparator;

public final class CostComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        ParseState t = (ParseState) o1;
        ParseState t1 = (ParseState) o2;
        return t.cost - t1.cost;
    }
}
