/*
 * Keeps an in-memory list of office and PDF documents modified within the last seven days, read
 * from the MediaStore files table, and serves it to the handoff protocol in pages, by path lookup
 * and as raw bytes. refreshFileInfo queries the table and hands the cursor to loadCursor, which
 * rebuilds the shared files list with the newest documents first. getFileCount triggers that
 * rescan on every call, so counts and pages reflect the last scan. Batch content requests go to
 * one lazily created HandoffContentServer that lives until stopBatchContentRequest succeeds.
 * Public methods synchronize on the browser, and the loops also lock the synchronized list itself
 * so indexed reads see a stable list.
 */
package handoff.share;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff11.AppLogger;
import app.handoff15.FileUtils;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.StringListMessage;
import util.CommUtils;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FileDocumentBrowser implements VideoBrowser
{
  public static FileDocumentBrowser instance = null;
  public Context context = null;
  /**
   * Shared result of the last scan, read by paging, lookup and removal. Each entry's type holds
   * its index at the time it was added.
   */
  public final List<FileInfo> files = Collections.synchronizedList(new ArrayList(16));
  /**
   * Created on the first batch request and cleared only when the server's stop call returns true.
   */
  public HandoffContentServer batchRequest = null;
  /**
   * Passed to the content server only when mIsSupportSyratec is true. Both must be set before the
   * first batch request, because the server is configured only once.
   */
  public ModelChannel listener = null;
  public boolean mIsSupportSyratec = false;

  public FileDocumentBrowser(Context paramContext)
  {
    this.context = paramContext;
  }

  /**
   * Lazily creates the shared instance. The context passed on later calls is ignored, so the first
   * caller's context is used for every query and delete.
   */
  public static synchronized FileDocumentBrowser getInstance(Context paramContext)
  {
    if (instance == null)
    {
      AppLogger.info("Handoff-FileDocumentBrowser", "getInstance:filebrowser is null");
      instance = new FileDocumentBrowser(paramContext);
    }
    return instance;
  }

  @Override
  public final synchronized boolean requestBatchContent(StringListMessage paramStringList, ModelChannel paramChannel)
  {
    // The server is bound to the channel of the first request. Later requests with another channel
    // still go to that server until it is stopped.
    if (this.batchRequest == null)
    {
      AppLogger.warn("Handoff-FileDocumentBrowser", "fileBatchContentRequest:file batch content server is null");
      StringBuilder localStringBuilder = new StringBuilder("fileBatchContentRequest mIsSupportSyratec:");
      localStringBuilder.append(this.mIsSupportSyratec);
      LogUtils.logInfo("Handoff-FileDocumentBrowser", localStringBuilder.toString());
      this.batchRequest = new HandoffContentServer();
      // Only the syratec path hands the listener to the server; otherwise just the channel and
      // context are set.
      if (this.mIsSupportSyratec)
        this.batchRequest.configure(paramChannel, this.context, this.mIsSupportSyratec, this.listener);
      else
      {
        HandoffContentServer localHandoffContentServer = this.batchRequest;
        Context localContext = this.context;
        localHandoffContentServer.channel = paramChannel;
        localHandoffContentServer.context = localContext;
      }
    }
    // Every request, first or later, is queued on the same server, and the boolean is whatever
    // addRequest reports.
    return this.batchRequest.addRequest(paramStringList);
  }

  @Override
  public final synchronized FileInfo findFileByPath(String paramString)
  {
    // The list lock is held across the loop so the size n stays valid while entries are read by
    // index.
    synchronized (this.files)
    {
      int n = this.files.size();
      int i = 0;
      while (i < n)
      {
        FileInfo localFileInfo = this.files.get(i);
        if (localFileInfo != null)
        {
          // Matching is on the full stored path and ignores case, so the returned entry's name may
          // differ in case from paramString.
          if (localFileInfo.name.equalsIgnoreCase(paramString))
            return localFileInfo;
        }
        else
        {
        // A null entry is logged and skipped rather than ending the search.
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("docuemnt getFileInfoByPath error:");
        localStringBuilder.append(paramString);
        AppLogger.error("Handoff-FileDocumentBrowser", localStringBuilder.toString());
        }
        i++;
      }
    }
    return null;
  }

  @Override
  public final synchronized List<FileInfo> getFileList(int position, int count, boolean withThumbnails)
  {
    int i = count;
    StringBuilder localStringBuilder1 = new StringBuilder();
    localStringBuilder1.append("start getFileInfo. position=");
    localStringBuilder1.append(position);
    localStringBuilder1.append(",count=");
    localStringBuilder1.append(count);
    localStringBuilder1.append(",isNeedThumb=");
    localStringBuilder1.append(withThumbnails);
    AppLogger.info("Handoff-FileDocumentBrowser", localStringBuilder1.toString());
    // This shortcut returns the shared list object itself rather than a copy, so the caller sees
    // later scans. withThumbnails has no other effect in this class.
    if ((position == 0) && (this.files.size() == count))
      return this.files;
    // Positions at or past the end yield an empty list, and so does any request on an empty list.
    if (position >= this.files.size())
    {
      StringBuilder localStringBuilder2 = new StringBuilder();
      localStringBuilder2.append("invlaid position. totalSize is ");
      localStringBuilder2.append(this.files.size());
      AppLogger.error("Handoff-FileDocumentBrowser", localStringBuilder2.toString());
      return new ArrayList(16);
    }
    // Count is clipped to what remains. With 10 files, position 8 and count 5 give i = 10 - 8 = 2,
    // so entries 8 and 9 are copied.
    if (position + count > this.files.size())
      i = this.files.size() - position;

    ArrayList result = new ArrayList(16);
    synchronized (this.files)
    {
      // Entries are copied into a new list under the list lock, but the FileInfo objects
      // themselves are shared, not cloned.
      result.addAll(this.files.subList(position, position + i));
      AppLogger.info("Handoff-FileDocumentBrowser", "end getFileInfo"); 
      return  result;
    }
  }

  /**
   * Rebuilds files from a cursor of _data, date_modified and _id rows. It keeps only files outside
   * the recycle folder whose effective modification time falls within seven days. The cursor is
   * closed here in every case, so callers must not use it afterwards.
   */
  public final void loadCursor(Cursor paramCursor)
  {
    // The list is cleared before reading, so an exception partway through leaves only the rows
    // kept so far.
    this.files.clear();
    try
    { 
      int dataColumn = paramCursor.getColumnIndexOrThrow("_data");
      int modifiedColumn = paramCursor.getColumnIndexOrThrow("date_modified");
      int idColumn = paramCursor.getColumnIndexOrThrow("_id");
      long now = System.currentTimeMillis();
      // Rows are read from last to first. With the ascending date_modified order used by
      // refreshFileInfo, this puts the newest documents first.
      if (paramCursor.moveToLast())
      {
        // j counts kept rows only, so type values stay contiguous from 0 even when rows are
        // skipped.
        int j = 0;
        do
        {
          long modifiedSeconds = paramCursor.getLong(modifiedColumn);
          String path = paramCursor.getString(dataColumn);
          if (path.startsWith("/storage/emulated/0/.File_Recycle"))
            LogUtils.logInfo("Handoff-FileDocumentBrowser", "file is in Recycle bin"); 
          else
          {
            long fileLastMTime = FileUtils.getFileModifiedTime(path);
            // A file time of 0 drops the row without logging.
            if (fileLastMTime != 0L)
            {
              // MediaStore stores seconds, so the value is scaled to milliseconds and the later of
              // the two times wins. Example: date_modified 1000 gives 1,000,000 ms, and a file
              // time of 1,000,500 is larger, so it is kept.
              long modifiedMillis = 1000L * modifiedSeconds;
              if (fileLastMTime != modifiedMillis)
                fileLastMTime = Math.max(modifiedMillis, fileLastMTime);
              // only files modified within the last seven days are listed
              if (now - fileLastMTime < 604800000L)
              {
                FileInfo localFileInfo = new FileInfo();
                localFileInfo.type = j;
                // modified receives the file size, while size and created receive the chosen time
                // in seconds. Readers of these fields rely on that layout.
                localFileInfo.modified = FileUtils.getFileSize(path);
                localFileInfo.id = paramCursor.getLong(idColumn);
                localFileInfo.name = path;
                LogUtils.logInfo("Handoff-FileDocumentBrowser", " document path: " + localFileInfo.name);
                localFileInfo.size = (fileLastMTime / 1000L);
                localFileInfo.status = 0;
                localFileInfo.created = (fileLastMTime / 1000L);
                this.files.add(localFileInfo);//文件存放进files
                j++;
              }
              else
                LogUtils.logInfo("Handoff-FileDocumentBrowser", "File date does not meet the requirements:" + path);
            }
          }
        }
        while (paramCursor.moveToPrevious());
      }
    }
    catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException exception)
    {
      // A missing column or a database error is logged, and the rows added before the failure
      // remain in the list.
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append("exception:");
      localStringBuilder.append(exception.getMessage());
      Log.e("Handoff-FileDocumentBrowser", localStringBuilder.toString());
    }
    finally
    {
      paramCursor.close();
    }
  }
  
  /**
   * Rescans the external files table for eight document extensions and replaces the list through
   * loadCursor. With no context, or when the query returns null, the previous list is left
   * unchanged.
   */
  public final synchronized void refreshFileInfo()
  {
    if (this.context == null)
    {
      LogUtils.logInfo("Handoff-FileDocumentBrowser", "refreshFileInfo mContext is error.");
      return;
    }
    LogUtils.logInfo("Handoff-FileDocumentBrowser", "refreshFileInfo document");
    Uri localUri = MediaStore.Files.getContentUri("external");
    String[] arrayOfString = new String[4];
    arrayOfString[0] = "_id";
    arrayOfString[1] = "_data";
    arrayOfString[2] = "date_modified";
    arrayOfString[3] = "_size";
    // SQLite LIKE is case-insensitive for ASCII, so upper-case extensions such as .PDF also match.
    String str = " ( _data LIKE '%.doc' OR _data LIKE '%.docx' OR _data LIKE '%.ppt' OR _data LIKE '%.pptx' OR _data LIKE '%.xls' OR _data LIKE '%.xlsx' OR _data LIKE '%.pdf' OR _data LIKE '%.rtf')";
    // Rows are sorted ascending by date_modified, and loadCursor reverses this by reading from the
    // end.
    Cursor localCursor = this.context.getContentResolver().query(localUri, arrayOfString, str, null, "date_modified");
    if (localCursor != null)
      loadCursor(localCursor);
  }

  @Override
  public final synchronized void deleteFiles(Context paramContext, List<FileInfo> paramList)
  {
    // The list argument must be an ArrayList because of the casts. Rows are deleted from the
    // MediaStore by exact _data using the stored context, not paramContext, and the in-memory
    // files list is not changed.
    for (int i = 0; i < ((ArrayList)paramList).size(); i++)
    {
      FileInfo localFileInfo = (FileInfo)((ArrayList)paramList).get(i);
      this.context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data =?", new String[] { localFileInfo.name });
    }
  }

  @Override
  public final synchronized void notifyFileChange(Context paramContext, String paramString)
  {
    ContentValues localContentValues = new ContentValues(6);
    localContentValues.put("title", FileUtils.getFileNameByPath(paramString));
    localContentValues.put("_display_name", FileUtils.getFileNameByPath(paramString));
    localContentValues.put("_data", paramString);
    localContentValues.put("date_modified", Long.valueOf(System.currentTimeMillis() / 1000L));
    localContentValues.put("_size", Long.valueOf(FileUtils.getFileSize(paramString)));
    paramContext.getContentResolver().insert(MediaStore.Files.getContentUri("external"), localContentValues);
    Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
    StringBuilder localStringBuilder = new StringBuilder("file://");
    localStringBuilder.append(paramString);
    localIntent.setData(Uri.parse(localStringBuilder.toString()));
    paramContext.sendBroadcast(localIntent);
  }

  @Override
  public final synchronized int getFileCount()
  {
    // Each call runs a full rescan, replacing the list that getFileList pages from. Calling this
    // before paging keeps the two in step.
    refreshFileInfo();
    return this.files.size();
  }

  /**
   * Looks up one path in the files table and, if found, prepends it to the list. Returns the list
   * size before insertion, which is also stored as the new entry's type. Returns -1 when the
   * cursor is null, the path has no row, or the query fails.
   */
  @Override
  public final synchronized int addOneFile(String paramString)
  {
    StringBuilder localStringBuilder1 = new StringBuilder();
    localStringBuilder1.append("document addOneFile.param=");
    localStringBuilder1.append(paramString);
    AppLogger.info("Handoff-FileDocumentBrowser", localStringBuilder1.toString());
    int k = -1;
    Cursor localCursor = null;
    try
    {
      StringBuilder localStringBuilder2 = new StringBuilder();
      Uri localUri = MediaStore.Files.getContentUri("external");
      localStringBuilder2.append("_data = ? ");
      localCursor = this.context.getContentResolver().query(localUri, new String[] { "_id", "_data", "date_modified" }, localStringBuilder2.toString(), new String[] { paramString }, null);
      if (localCursor != null)
      {
        if (localCursor.moveToFirst())
        {
          FileInfo localFileInfo = new FileInfo();
          localFileInfo.id = localCursor.getLong(0);
          localFileInfo.name = localCursor.getString(1);
          // Unlike loadCursor, size here gets the raw date_modified seconds without comparing
          // against the file time, and no seven-day check is applied.
          localFileInfo.size = localCursor.getLong(2);
          localFileInfo.type = this.files.size();
          localFileInfo.modified = CommUtils.getFileSize(localFileInfo.name);
          k = localFileInfo.type;
          // Inserting at index 0 shifts every other entry, so stored type values no longer match
          // list positions. Example: with 3 entries the new one gets type 3 but sits at index 0.
          this.files.add(0, localFileInfo);
        }
      }
      else
      {
        AppLogger.warn("Handoff-FileDocumentBrowser", "addOneFile: cusor is null");
        return -1;
      }
    }
    catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException exception)
    {
      StringBuilder localStringBuilder3 = new StringBuilder();
      localStringBuilder3.append("document exception:");
      localStringBuilder3.append(exception.getMessage());
      AppLogger.error("Handoff-FileDocumentBrowser", localStringBuilder3.toString());
    }
    finally
    {
      // Runs on every exit, including after a caught exception.
      if (localCursor != null)
        localCursor.close();
    }
    return k;
  }

  public final synchronized void stopBatchContentRequest(ModelChannel paramChannel)
  {
    LogUtils.logInfo("Handoff-FileDocumentBrowser", "start into stopBatchContentRequest");
    // The server is dropped only if stop reports success. Otherwise it stays and keeps serving
    // later requests.
    if ((this.batchRequest != null) && (this.batchRequest.stop(paramChannel)))
      this.batchRequest = null;
  }

  @Override
  public final synchronized boolean cancelBatchContent(FileListMessage paramFileList, ModelChannel paramChannel)
  {
    boolean bool;
    // Without a server there is nothing to cancel, so false is returned.
    if (this.batchRequest != null)
      bool = this.batchRequest.removeRequest(paramFileList);
    else
      bool = false;
    return bool;
  }

  @Override
  public final synchronized byte[] loadFileData(String paramString, long paramLong, int paramInt)
  {
    // Only paths present in the last scan can be read. The stored name, not the argument, is
    // passed to the reader, and the two numeric arguments are passed through unchanged.
    FileInfo localFileInfo = findFileByPath(paramString);
    if (localFileInfo == null)
    {
      AppLogger.warn("Handoff-FileDocumentBrowser", "loadFileData: file is not in list");
      return null;
    }
    return FileUtils.readFileBytes(localFileInfo.name, paramLong, paramInt);
  }

  /**
   * Removes the first list entry matching by id or, failing that, by case-insensitive path, and
   * deletes its MediaStore row. Returns false when no entry matches.
   */
  @Override
  public final synchronized boolean removeFile(FileInfo paramFileInfo)
  {
	StringBuilder localStringBuilder = new StringBuilder();
	localStringBuilder.append("document del OneFile. param=");
	localStringBuilder.append(paramFileInfo.name);
	AppLogger.info("Handoff-FileDocumentBrowser", localStringBuilder.toString());
    synchronized (this.files)
    {
      int n = this.files.size();
      int i = 0;
      while (i < n)
      {
        FileInfo localFileInfo = this.files.get(i);
        if (localFileInfo != null)
        {
          // An id match wins. The MediaStore row is deleted by _id only when the id is positive,
          // but the list entry is removed either way.
          if (localFileInfo.id.equals(paramFileInfo.id))
          {
            if (paramFileInfo.id > 0L)
              this.context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_id=?", new String[] { "" + paramFileInfo.id }); 
            this.files.remove(i);
 	        return true;
          }
          else if (localFileInfo.name.equalsIgnoreCase(paramFileInfo.name))
          {
		    context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[] { paramFileInfo.name });
		    // Returning right after the removal keeps the loop from indexing past the shortened
		    // list.
		    files.remove(i);
		    return true;
		  }
          else
          {
            // Logged for every entry that does not match, not only when nothing matches at all.
            AppLogger.error("Handoff-FileDocumentBrowser", "unknown file");
          }
        }
        else
        {
          StringBuilder localStringBuilder1 = new StringBuilder();
          localStringBuilder1.append("deleteOneFile error:");
          localStringBuilder1.append(i);
          AppLogger.error("Handoff-FileDocumentBrowser", localStringBuilder1.toString());
        }
        i++;
      }
    }
    return false;
  }
}
