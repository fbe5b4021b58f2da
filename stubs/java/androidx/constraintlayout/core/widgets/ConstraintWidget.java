// Stand-in for androidx.constraintlayout.core ConstraintWidget (not served as a jar here), with the members the app's widget containers use and override: mParent, reset(), copy(), resetSolverVariables().
package androidx.constraintlayout.core.widgets;

import androidx.constraintlayout.core.Cache;

import java.util.HashMap;

public class ConstraintWidget {
    /** The widget's parent container, or null. */
    public ConstraintWidget mParent;

    /** Resets the widget: it leaves its parent. */
    public void reset() {
        this.mParent = null;
    }

    /** Copies src's state into this widget; map takes each widget of src's tree to its copy. */
    public void copy(ConstraintWidget src, HashMap<ConstraintWidget, ConstraintWidget> map) {
        this.mParent = src.mParent == null ? null : map.get(src.mParent);
    }

    /** Resets the widget's solver variables against the solver's cache; the stand-in holds none. */
    public void resetSolverVariables(Cache cache) {
    }
}
