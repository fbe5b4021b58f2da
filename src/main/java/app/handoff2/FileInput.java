package app.handoff2;

/**
 * One file of a transfer request. path is the file path or content URI; type the business type
 * the transfer is reported under (the share, drag or download kind); callback hears the file's
 * start, progress and result; extraInfo is the JSON sent along (totals, progress).
 */
public final class FileInput {
    public int type;
    public String path;
    public String extraInfo;
    public FileTransferCallback callback;
    public String fileName;
    public long fileSize;
}
