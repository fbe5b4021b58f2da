// Stand-in for androidx.constraintlayout.core's grouping of the layout analyzer (shrunk name h_2; not served as a jar here): puts a widget into a group for an orientation.
package androidx.constraintlayout.core.widgets.analyzer;

import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

public class h_2 {
    /**
     * Adds widget to group, creating the group (and listing it) when none is given; returns the
     * group. The stand-in widgets have no anchors, so no further dependents are followed.
     */
    public static n_2 a(ConstraintWidget widget, int orientation, ArrayList<n_2> groups, n_2 group) {
        if (group == null) {
            group = new n_2();
            groups.add(group);
        }
        group.a(widget);
        return group;
    }
}
