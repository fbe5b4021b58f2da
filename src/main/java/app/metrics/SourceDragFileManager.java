/*
 * DragFileManager subclass adding only a default transfer port of 0.
 */
package app.metrics;

import dragdrop.transfer.DragFileManager;

/**
 * Source drag file manager
 */
public final class SourceDragFileManager extends DragFileManager {
    public static final int defaultTransferPort = 0;
}
