/*
 * A predicate that tests whether an object belongs to one task. The test is fixed by kind at
 * construction: kind 0 expects MultiWindowInfo items, and every other kind expects Bundle items.
 */
package app.handoff.message2;

import android.os.Bundle;

import app.multiwindow.MultiWindowInfo;

public final class BundleTaskIdFilter implements java.util.function.Predicate {
    public final int taskId;

    public final int kind;

    public BundleTaskIdFilter(int taskId, int kind) {
        this.kind = kind;
        this.taskId = taskId;
    }

    @Override
    public boolean test(Object object) {
        int taskId = this.taskId;
        boolean result = true;
        // Kinds 1, 2, 3 and any other value all run the same Bundle check. An object of the wrong
        // class for its kind throws ClassCastException.
        switch (kind) {
            case 0: {
                MultiWindowInfo windowInfo = (MultiWindowInfo) object;
                // Passes only a non-null window that is visible and has a matching taskId.
                return windowInfo == null || windowInfo.taskId != taskId || !windowInfo.isVisible ? false : result;
            }
            case 1: {
                Bundle windowInfo = (Bundle) object;
                // Bundle.getInt returns 0 for a missing key, so a Bundle with no task id passes
                // when taskId is 0.
                return windowInfo == null || taskId != windowInfo.getInt("pcmuticastwindow_taskid") ? false : result;
            }
            case 2: {
                Bundle windowInfo = (Bundle) object;
                return windowInfo == null || taskId != windowInfo.getInt("pcmuticastwindow_taskid") ? false : result;
            }
            case 3: {
                Bundle windowInfo = (Bundle) object;
                return windowInfo == null || taskId != windowInfo.getInt("pcmuticastwindow_taskid") ? false : result;
            }
            default: {
                Bundle windowInfo = (Bundle) object;
                return windowInfo == null || taskId != windowInfo.getInt("pcmuticastwindow_taskid") ? false : result;
            }
        }
    }
}
