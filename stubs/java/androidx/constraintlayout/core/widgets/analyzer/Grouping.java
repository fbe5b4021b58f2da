// Stand-in for androidx.constraintlayout.core Grouping, the layout analyzer's grouping (not served as a jar here): puts a widget into a group for an orientation.
package androidx.constraintlayout.core.widgets.analyzer;

import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

public class Grouping {
    /**
     * Adds widget to group, creating the group (and listing it) when none is given; returns the
     * group. The stand-in widgets have no anchors, so no further dependents are followed.
     */
    public static WidgetGroup findDependents(ConstraintWidget widget, int orientation, ArrayList<WidgetGroup> groups, WidgetGroup group) {
        if (group == null) {
            group = new WidgetGroup();
            groups.add(group);
        }
        group.add(widget);
        return group;
    }
}
