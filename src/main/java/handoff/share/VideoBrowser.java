/*
 * Operations a video browser offers to the share channel: listing slices of files, reading file
 * bytes, requesting and cancelling batch thumbnails, and adding, removing or deleting entries.
 * FileVideoBrowser implements it.
 */
package handoff.share;

import android.content.Context;

import app.handoff.channel.ModelChannel;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.StringListMessage;

import java.util.List;

/**
 * 视频浏览接口
 */
public interface VideoBrowser {
    boolean requestBatchContent(StringListMessage request, ModelChannel callback);

    byte[] loadFileData(String name, long start, int count);

    FileInfo findFileByPath(String entry);

    /**
     * FileVideoBrowser reads the second argument as a count of entries, not an end index.
     */
    List<FileInfo> getFileList(int begin, int end, boolean loadNow);

    void deleteFiles(Context context, List<FileInfo> fileList);

    void notifyFileChange(Context context, String path);

    int getFileCount();

    int addOneFile(String entry);

    boolean removeFile(FileInfo entry);

    boolean cancelBatchContent(FileListMessage request, ModelChannel callback);
}
