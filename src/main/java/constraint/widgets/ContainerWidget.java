/*
 * A constraint widget that owns a list of children and keeps their mParent links current.
 * Resetting clears the list, solver variables are reset on each direct child, and updateNested
 * recurses through nested containers. addChild moves a widget here from any previous parent.
 */
package constraint.widgets;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.Cache;

import java.util.ArrayList;

public class ContainerWidget extends ConstraintWidget {
    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    @Override
    public void reset() {
        // The children are dropped before the widget's own state is reset.
        this.children.clear();
        super.reset();
    }

    @Override
    public final void resetSolverVariables(Cache store) {
        super.resetSolverVariables(store);
        int n = this.children.size();
        for (int i = 0; i < n; ++i) {
            // Only direct children are reset here, each with the same cache.
            this.children.get(i).resetSolverVariables(store);
        }
    }

    public void updateNested() {
        ArrayList<ConstraintWidget> list = this.children;
        if (list == null) {
            return;
        }
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            ConstraintWidget child = this.children.get(i);
            // Non-container children are skipped, so the recursion reaches every nested container
            // at any depth.
            if (!(child instanceof ContainerWidget)) continue;
            ((ContainerWidget)child).updateNested();
        }
    }

    public final void addChild(ConstraintWidget constraintWidget) {
        this.children.add(constraintWidget);
        // mParent is treated as the current parent and must be a ContainerWidget, or the cast throws.
        ConstraintWidget constraintWidget2 = constraintWidget.mParent;
        if (constraintWidget2 != null) {
            ((ContainerWidget)constraintWidget2).children.remove(constraintWidget);
            // The moved widget is reset, and if it is itself a ContainerWidget this also clears
            // its own children.
            constraintWidget.reset();
        }
        // Set after the removal, so the widget's parent is always this container afterwards.
        constraintWidget.mParent = this;
    }

    public final void clearChildren() {
        // Only the list is cleared; the former children's mParent still points at this container.
        this.children.clear();
    }
}
