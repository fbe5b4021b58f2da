/*
 * Holds a file path, a progress type, a progress string, a file type and a save status, all set
 * through the constructor, and renders them as text through toString. It is not a TlvItem: it has
 * no tag, FACTORY or writeTo.
 */
package protocol;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class  WpsShareFile {
    public String filePath;
    public int progressType;
    public String progress;
    public int fileType;
    public int saveStatus;

    /**
     * All fields are public and not final, so they can change after construction.
     */
    public WpsShareFile(String filePath, int progressType, String progress, int fileType, int saveStatus) {
        this.filePath = filePath;
        this.progressType = progressType;
        this.progress = progress;
        this.fileType = fileType;
        this.saveStatus = saveStatus;
    }

    @Override
    public final String toString() {
        StringBuilder sb = TextHelper.startBuilder("WpsShareFile{filePath='");
        sb.append(filePath);
        sb.append('\'');
        sb.append(", uri='");
        // No uri is kept, so it is always printed as null.
        sb.append((String) null);
        sb.append('\'');
        sb.append(", progressType=");
        sb.append(progressType);
        sb.append(", progress='");
        SinkLogHelper.appendStringCharString(sb, progress, '\'', ", fileType=");
        return SinkLogHelper.appendIntAndChar(sb.append(fileType).append(", saveStatus="), saveStatus, '}');
    }
}
