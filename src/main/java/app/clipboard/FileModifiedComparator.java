/*
 * Orders File objects by last-modified time, oldest first; arguments that are not File objects
 * throw ClassCastException.
 */
package app.clipboard;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator {
    @Override
    public final int compare(Object o, Object o2) {
        return Long.compare(((File) o).lastModified(), ((File) o2).lastModified());
    }
}
