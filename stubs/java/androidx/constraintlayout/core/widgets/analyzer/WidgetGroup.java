// Stand-in for androidx.constraintlayout.core WidgetGroup, the layout analyzer's widget group (not served as a jar here): the widgets measured together.
package androidx.constraintlayout.core.widgets.analyzer;

import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

public class WidgetGroup {
    public final ArrayList<ConstraintWidget> widgets = new ArrayList<>();

    /** Adds the widget once; false when it already is in the group. */
    public boolean add(ConstraintWidget widget) {
        if (widgets.contains(widget)) {
            return false;
        }
        widgets.add(widget);
        return true;
    }
}
