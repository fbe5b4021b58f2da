package constraint.widgets;

import androidx.constraintlayout.core.widgets.ConstraintWidget;

/**
 * A helper widget that holds other widgets: cleared, given children, and told when layout is
 * finished.
 */
public interface WidgetAnalyzer {
    void removeAllIds();

    void addChild(ConstraintWidget widget);

    void finishLayout();
}
