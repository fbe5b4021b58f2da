/*
 * A constraint widget that keeps its children in a growable array with an explicit count. Children
 * are added one at a time with null and self rejected, analyzed into a WidgetGroup, and rebuilt on
 * copy by looking each source child up in a map.
 */
package constraint.widgets;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.analyzer.Grouping;
import androidx.constraintlayout.core.widgets.analyzer.WidgetGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ChildWidgetArray extends ConstraintWidget implements WidgetAnalyzer {
    /**
     * Only the first childCount slots hold children; the array starts with 4 slots and doubles
     * when full.
     */
    public ConstraintWidget[] children = new ConstraintWidget[4];
    public int childCount = 0;

    @Override
    public final void removeAllIds() {
        this.childCount = 0;
        // Nulling the slots drops references to removed children as well as resetting the count.
        Arrays.fill(this.children, (Object)null);
    }

    /**
     * Every child is added to group before Grouping.findDependents runs on any of them.
     */
    public final void analyzeChildren(ArrayList<WidgetGroup> arrayList, int n, WidgetGroup group) {
        for (int i = 0; i < this.childCount; ++i) {
            group.add(this.children[i]);
        }
        for (int i = 0; i < this.childCount; ++i) {
            // Every child gets the same n, list and group.
            Grouping.findDependents(this.children[i], n, arrayList, group);
        }
    }

    @Override
    public void finishLayout() {
    }

    @Override
    public final void addChild(ConstraintWidget constraintWidget) {
        // Null and the widget itself are ignored, so the array never contains itself.
        if (constraintWidget != this && constraintWidget != null) {
            int newCount = this.childCount + 1;
            ConstraintWidget[] current = this.children;
            // With 4 children in 4 slots, newCount is 5, so the array grows to 8 slots with the
            // existing children kept.
            if (newCount > current.length) {
                this.children = Arrays.copyOf(current, current.length * 2);
            }
            ConstraintWidget[] grown = this.children;
            int n = this.childCount;
            grown[n] = constraintWidget;
            this.childCount = n + 1;
        }
    }

    @Override
    public void copy(ConstraintWidget constraintWidget, HashMap<ConstraintWidget, ConstraintWidget> map) {
        super.copy(constraintWidget, map);
        // The source must be a ChildWidgetArray or the cast throws.
        ChildWidgetArray source = (ChildWidgetArray)constraintWidget;
        this.childCount = 0;
        int n = source.childCount;
        for (int i = 0; i < n; ++i) {
            // A child with no map entry yields null, which addChild skips, so the copy can end
            // with fewer children than the source.
            this.addChild(map.get(source.children[i]));
        }
    }
}
