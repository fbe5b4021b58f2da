// Stand-in for androidx.constraintlayout.core ConstraintWidget (not served as a jar here), with the shrunk member names the app's widget containers override: V parent, J() reset, k() copy, M() solver-variable reset.
package androidx.constraintlayout.core.widgets;

import androidx.constraintlayout.core.Cache;

import java.util.HashMap;

public class ConstraintWidget {
    /** The widget's parent container, or null. */
    public ConstraintWidget V;

    /** Resets the widget: it leaves its parent. */
    public void J() {
        this.V = null;
    }

    /** Copies src's state into this widget; map takes each widget of src's tree to its copy. */
    public void k(ConstraintWidget src, HashMap<ConstraintWidget, ConstraintWidget> map) {
        this.V = src.V == null ? null : map.get(src.V);
    }

    /** Resets the widget's solver variables against the solver's cache; the stand-in holds none. */
    public void M(Cache cache) {
    }
}
