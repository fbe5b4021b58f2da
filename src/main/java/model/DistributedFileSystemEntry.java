/*
 * Record for a distributed file open: URL and file type default to empty strings and the failure
 * type to 0.
 */
package model;

public final class DistributedFileSystemEntry {
    public String mFileType = "";
    public int mOpenFileFailedType = 0;
    public String mUrlType = "";

    @Override
    public final String toString() {
        return "DistributedFileSystemEntry{mUrlType='" + this.mUrlType + '\'' + ", mFileType='" + this.mFileType + '\'' + ", mOpenFileFailedType=" + this.mOpenFileFailedType + '}';
    }
}
