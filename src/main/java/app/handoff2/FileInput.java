package app.handoff2;

/**
 * One file of a transfer request: where it is, what it is, and who hears about its progress.
 */
public final class FileInput {
    public int type;
    public String path;
    public String extraInfo;
    public FileTransferCallback callback;
    public int transportType;
    public String fileName;
    public long fileSize;
    public String filePath;
    public int fileType;
    public FileTransferCallback listener;
}
