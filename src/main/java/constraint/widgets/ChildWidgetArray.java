/*
 * A constraint widget that keeps its children in a growable array with a separate count. addChild
 * appends and doubles capacity when full, reset clears both, and k rebuilds the children from
 * another instance through a widget map. analyzeChildren hands every child to the group and then
 * to h_2.a.
 */
package constraint.widgets;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.analyzer.h_2;
import androidx.constraintlayout.core.widgets.analyzer.n_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ChildWidgetArray extends ConstraintWidget implements WidgetAnalyzer {
    public ConstraintWidget[] children = new ConstraintWidget[4];
    public int childCount = 0;

    @Override
    public final void reset() {
        this.childCount = 0;
        // Nulls the slots so cleared widgets are no longer referenced; the array keeps its grown
        // length.
        Arrays.fill(this.children, (Object)null);
    }

    public final void analyzeChildren(ArrayList<n_2> arrayList, int n, n_2 group) {
        // Two passes: every child is added to the group before any is passed to h_2.a.
        for (int i = 0; i < this.childCount; ++i) {
            group.a(this.children[i]);
        }
        for (int i = 0; i < this.childCount; ++i) {
            h_2.a(this.children[i], n, arrayList, group);
        }
    }

    @Override
    public void finishLayout() {
    }

    @Override
    public final void addChild(ConstraintWidget constraintWidget) {
        // Self and null are ignored, so the widget never becomes its own child.
        if (constraintWidget != this && constraintWidget != null) {
            int newCount = this.childCount + 1;
            ConstraintWidget[] current = this.children;
            if (newCount > current.length) {
                // Capacity doubles, e.g. from 4 to 8 when the fifth child arrives.
                this.children = Arrays.copyOf(current, current.length * 2);
            }
            ConstraintWidget[] grown = this.children;
            int n = this.childCount;
            grown[n] = constraintWidget;
            this.childCount = n + 1;
        }
    }

    @Override
    public void k(ConstraintWidget constraintWidget, HashMap<ConstraintWidget, ConstraintWidget> map) {
        super.k(constraintWidget, map);
        ChildWidgetArray source = (ChildWidgetArray)constraintWidget;
        this.childCount = 0;
        int n = source.childCount;
        for (int i = 0; i < n; ++i) {
            // Each source child is looked up in the map; a child missing from the map gives null,
            // which addChild skips, so the copy can end up with fewer children.
            this.addChild(map.get(source.children[i]));
        }
    }
}
