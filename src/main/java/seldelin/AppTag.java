/*
 * Holds a log tag computed once by TextHelper from a fixed prefix and this class.
 */
package seldelin;

import app.handoff2.TextHelper;

public final class AppTag
{
    public static final String TAG = TextHelper.appendSimpleName(AppTag.class, TextHelper.startBuilder("BelneVex-"));
}
