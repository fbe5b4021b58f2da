/*
 * Holds a CollaborationManager reference and a log tag built from the class's simple name.
 */
package app.handoff9;

import app.handoff2.TextHelper;

public final class HandoffHolder {
    public static final String TAG = TextHelper.appendSimpleName(HandoffHolder.class, TextHelper.startBuilder("handoff-"));
    public CollaborationManager collaborationManager;
}
