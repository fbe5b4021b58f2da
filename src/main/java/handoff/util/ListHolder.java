/*
 * Declares a class with no fields, whose constructor only builds three empty lists.
 */
package handoff.util;

import java.util.ArrayList;

public final class ListHolder {
    public ListHolder() {
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
    }
}
