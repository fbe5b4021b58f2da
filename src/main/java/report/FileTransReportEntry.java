/*
 * Mutable report record for one file transfer, with sentinel defaults so that unset fields stand
 * out in its toString text.
 */
package report;

import app.handoff2.TextHelper;
import java.util.Arrays;

public final class FileTransReportEntry {
    public int transType;
    public int resultCode;
    public String[] filePaths;
    public long totalFileSize;
    public long totalTransDuration;
    public String businessType;

    public FileTransReportEntry() {
        this.transType = -1;
        // The result code defaults to Integer.MIN_VALUE, while the other numeric fields use -1;
        // businessType and filePaths stay null.
        this.resultCode = Integer.MIN_VALUE;
        this.filePaths = null;
        this.totalFileSize = -1;
        this.totalTransDuration = -1;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints a null filePaths as null instead of throwing, and a null
        // businessType prints as 'null' inside the quotes; with defaults, the text shows
        // mTransType=-1 and mResultCode=-2147483648.
        return TextHelper.startBuilder("FileTransReportEntry{mTransType=")
                .append(this.transType)
                .append(", mResultCode=")
                .append(this.resultCode)
                .append(", mFilePaths=")
                .append(Arrays.toString(this.filePaths))
                .append(", mTotalFileSize=")
                .append(this.totalFileSize)
                .append(", mTotalTransDuration=")
                .append(this.totalTransDuration)
                .append(", mBusinessType='")
                .append(this.businessType)
                .append('\'')
                .append('}')
                .toString();
    }
}
