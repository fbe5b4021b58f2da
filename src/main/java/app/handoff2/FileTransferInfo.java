/*
 * Plain mutable holder for a transfer's type codes, file paths, total length and offset.
 */
package app.handoff2;

public final class FileTransferInfo {
    public int businessType;
    public int transportType;
    public String[] filePaths;
    public long totalLength;
    public long offset;
}
