/*
 * Keeps an in-memory list of images from selected external-storage folders, read from the
 * MediaStore images table. It serves that list to the handoff protocol in pages, optionally with
 * thumbnails, by path lookup and as raw bytes. refreshFileInfo builds its filter with
 * buildImageSelection, sizes the shared files list with resizeFileList, and then overwrites each
 * slot in query order. getFileCount runs that rescan on every call, and thumbnail loading and
 * requests go through ImageThumbDB. Batch content requests go to one lazily created
 * HandoffContentServer that this class never clears.
 */
package handoff.share;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff15.FileUtils;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.StringListMessage;
import util.CommUtils;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FileImageBrowser implements VideoBrowser
{
  public static FileImageBrowser instance = null;
  public Context context = null;
  /**
   * Entries are reused in place by refreshFileInfo, so any FileInfo handed out earlier takes on
   * new values after a rescan.
   */
  public final List<FileInfo> files = Collections.synchronizedList(new ArrayList(16));
  public HandoffContentServer batchRequest = null;
  public ModelChannel listener = null;
  /**
   * Decides at first batch request whether the server is configured with the listener. Changing it
   * later has no effect on an existing server.
   */
  public boolean supportsSyratec = false;

  public FileImageBrowser(Context paramContext)
  {
    this.context = paramContext;
  }

  /**
   * Lazily creates the shared instance. Later calls ignore their context.
   */
  public static synchronized FileImageBrowser getInstance(Context paramContext)
  {
    if (instance == null)
    {
      LogUtils.checkModuleLoggable("Handoff-FileImageBrowser");
      instance = new FileImageBrowser(paramContext);
    }
    return instance;
  }

  /**
   * The server is built once with the first channel and then reused. Only the syratec path passes
   * the listener.
   */
  @Override
  public final synchronized boolean requestBatchContent(StringListMessage paramStringList, ModelChannel paramChannel)
  {
    if (this.batchRequest == null)
    {
      LogUtils.checkModuleLoggable("Handoff-FileImageBrowser");
      StringBuilder localStringBuilder = new StringBuilder("fileBatchContentRequest mIsSupportSyratec:");
      localStringBuilder.append(this.supportsSyratec);
      LogUtils.logInfo("Handoff-FileImageBrowser", localStringBuilder.toString());
      this.batchRequest = new HandoffContentServer();
      if (this.supportsSyratec)
        this.batchRequest.configure(paramChannel, this.context, this.supportsSyratec, this.listener);
      else
      {
        HandoffContentServer localHandoffContentServer = this.batchRequest;
        Context localContext = this.context;
        localHandoffContentServer.channel = paramChannel;
        localHandoffContentServer.context = localContext;
      }
    }
    // Each request is queued on the one server, and addRequest's result is returned.
    return this.batchRequest.addRequest(paramStringList);
  }

  @Override
  public final synchronized FileInfo findFileByPath(String paramString)
  {
    // This relies on the browser lock and the list's per-call locking rather than a list-lock
    // block. Entries with a null name are skipped, and matching ignores case.
    int n = this.files.size();
    int i = 0;
    while (i < n)
    {
      FileInfo localFileInfo = this.files.get(i);
      if ((localFileInfo != null) && (localFileInfo.name != null) && localFileInfo.name.equalsIgnoreCase(paramString))
        return localFileInfo;
      i++;
    }
    return null;
  }

  @Override
  public final synchronized List<FileInfo> getFileList(int position, int count, boolean withThumbnails)
  {
    int i = count;
    LogUtils.checkModuleLoggable("Handoff-FileImageBrowser");
    // The shared list itself is returned only when no thumbnails are asked for, since thumbnails
    // are attached to copies.
    if ((position == 0) && (this.files.size() == count) && (withThumbnails == false))
      return this.files;
    // A position at or past the end, including any call on an empty list, gives an empty list.
    if (position >= this.files.size())
    {
      StringBuilder localStringBuilder1 = new StringBuilder();
      localStringBuilder1.append("invlaid position. totalSize is ");
      localStringBuilder1.append(this.files.size());
      Log.e("Handoff-FileImageBrowser", localStringBuilder1.toString());
      return new ArrayList(0);
    }
    // Count is clipped to what remains. With 12 entries, position 10 and count 5 give i = 2, so
    // entries 10 and 11 are returned.
    if (position + count > this.files.size())
      i = this.files.size() - position;
    ArrayList result = new ArrayList(16);
    synchronized (this.files)
    {
      if (withThumbnails)
      {
        for (int m = position; m < i + position; m++)
		{
          try
          {
            // Each entry is cloned before its thumbnail is loaded, so the shared entry is not
            // modified. An entry that throws is logged and left out, so the result can be shorter
            // than i.
            FileInfo localFileInfo = this.files.get(m).clone();
            ImageThumbDB.getInstance(this.context).loadThumbnail(localFileInfo);
            result.add(localFileInfo);
          }
          catch (IllegalArgumentException | IndexOutOfBoundsException localIllegalArgumentException)
          {
            StringBuilder localStringBuilder2 = new StringBuilder();
            localStringBuilder2.append("getFileInfo RuntimeException : ");
            localStringBuilder2.append(localIllegalArgumentException.getMessage());
            Log.e("Handoff-FileImageBrowser", localStringBuilder2.toString());
          }
        } 
	  }
      else 
        result.addAll(this.files.subList(position, position + i));
      LogUtils.checkModuleLoggable("Handoff-FileImageBrowser");
    }
    return  (List<FileInfo>)result;
  }

  /**
   * Builds a WHERE clause for the images table. _data must start with one of six folder prefixes
   * under the external storage root, mime_type must be one of five image types, and _size must be
   * under 78643200 bytes (75 × 1024 × 1024). Example: with root /storage/emulated/0, the first
   * term is _data like '/storage/emulated/0/DCIM/Camera%'.
   */
  public final StringBuilder buildImageSelection()
  {
    String str = Environment.getExternalStorageDirectory().toString();
    StringBuilder localStringBuilder1 = new StringBuilder(16);
    localStringBuilder1.append("(");
    localStringBuilder1.append("_data");
    localStringBuilder1.append(" like '");
    localStringBuilder1.append(str);
    // No slash follows Camera, so sibling folders whose names start with Camera also match.
    localStringBuilder1.append("/DCIM/Camera");
    localStringBuilder1.append("%' ");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("_data");
    localStringBuilder1.append(" like '");
    localStringBuilder1.append(str);
    localStringBuilder1.append("/Pictures/");
    localStringBuilder1.append("%' ");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("_data");
    localStringBuilder1.append(" like '");
    localStringBuilder1.append(str);
    localStringBuilder1.append("/Download/");
    localStringBuilder1.append("%' ");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("_data");
    localStringBuilder1.append(" like '");
    localStringBuilder1.append(str);
    localStringBuilder1.append("/tencent/");
    localStringBuilder1.append("%' ");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("_data");
    localStringBuilder1.append(" like '");
    localStringBuilder1.append(str);
    localStringBuilder1.append("/bluetooth/");
    localStringBuilder1.append("%' ");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("_data");
    localStringBuilder1.append(" like '");
    localStringBuilder1.append(str);
    // The last prefix is the root joined directly with FileUtils.shareDirPath, so that path must
    // supply its own leading separator.
    localStringBuilder1.append(FileUtils.shareDirPath);
    localStringBuilder1.append("%')");
    localStringBuilder1.append(" and (");
    localStringBuilder1.append("mime_type");
    localStringBuilder1.append("='");
    localStringBuilder1.append("image/jpeg");
    localStringBuilder1.append("'");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("mime_type");
    localStringBuilder1.append("='");
    localStringBuilder1.append("image/png");
    localStringBuilder1.append("'");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("mime_type");
    localStringBuilder1.append("='");
    localStringBuilder1.append("image/gif");
    localStringBuilder1.append("'");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("mime_type");
    localStringBuilder1.append("='");
    localStringBuilder1.append("image/x-ms-bmp");
    localStringBuilder1.append("'");
    localStringBuilder1.append(" or ");
    localStringBuilder1.append("mime_type");
    localStringBuilder1.append("='");
    localStringBuilder1.append("image/bmp");
    localStringBuilder1.append("')");
    localStringBuilder1.append(" and (");
    localStringBuilder1.append("_size");
    localStringBuilder1.append(" < ");
    localStringBuilder1.append(78643200L);
    localStringBuilder1.append(")");
    return localStringBuilder1;
  }

  /**
   * Makes the list exactly paramInt long by appending blank entries or by removing from the front.
   * Example: with 10 entries and paramInt 7, indices 0 to 2 are removed. refreshFileInfo then
   * overwrites every slot, so which entries are dropped does not matter there.
   */
  public final synchronized void resizeFileList(int paramInt)
  {
    int i = this.files.size();
    if (paramInt > i)
    {
      for (int j = 0; j < paramInt - i; j++)
      {
        FileInfo localFileInfo = new FileInfo();
        this.files.add(localFileInfo);
      }
    }
    else if (paramInt < i)
    {
      for (int k = 0; k < i - paramInt; k++)
        this.files.remove(0);
    }
    else
      LogUtils.checkModuleLoggable("Handoff-FileImageBrowser");
  }

  @Override
  public final synchronized int getFileCount()
  {
    // Each call rescans, so the count matches the list that getFileList then pages from.
    refreshFileInfo();
    return this.files.size();
  }

  /**
   * Queries the images table by exact path, prepends the row, and returns the list size before
   * insertion, which is also stored as its type. Returns -1 for a null cursor, a missing row or a
   * failed query.
   */
  @Override
  public final synchronized int addOneFile(String paramString)
  {
    LogUtils.checkModuleLoggable("Handoff-FileImageBrowser");
    int k = -1;
    Cursor localCursor = null;
    try
    {
      localCursor = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data", "date_modified" }, "_data = ? ", new String[] { paramString }, null);
      if (localCursor != null)
      {
        if (localCursor.moveToFirst())
        {
          FileInfo localFileInfo = new FileInfo();
          localFileInfo.id = localCursor.getLong(0);
          localFileInfo.name = localCursor.getString(1);
          // size gets the date_modified seconds and modified gets the file size, matching how
          // refreshFileInfo fills the same fields.
          localFileInfo.size = localCursor.getLong(2);
		  localFileInfo.type = this.files.size();
		  localFileInfo.modified = CommUtils.getFileSize(localFileInfo.name);
          int i = localFileInfo.type;
          // Prepending shifts the others, so type no longer equals position. Example: with 4
          // entries the new one has type 4 at index 0.
          this.files.add(0, localFileInfo);
          k = i;
          ImageThumbDB.getInstance(this.context).requestThumbnail(localFileInfo.id);
        }
      }
      else
      {
        Log.w("Handoff-FileImageBrowser", "addOneFile: cusor is null");
        return -1;
      }
    }
    catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException exception)
    {
      StringBuilder localStringBuilder1 = new StringBuilder();
      localStringBuilder1.append("exception:");
      localStringBuilder1.append(exception.getMessage());
      Log.e("Handoff-FileImageBrowser", localStringBuilder1.toString());
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    return k;
  }

  /**
   * Rescans the images table and rewrites the list in place, ordered by folder name and then
   * newest first. A null cursor leaves the list unchanged.
   */
  public final synchronized void refreshFileInfo()
  {
	LogUtils.checkModuleLoggable("Handoff-FileImageBrowser");
    Cursor localCursor = null;
    StringBuilder localStringBuilder = buildImageSelection();
    try
    { 
      localCursor = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data", "date_modified", "_size" }, localStringBuilder.toString(), null, "bucket_display_name asc, date_modified desc");
      if (localCursor != null)
      {
        int rowCount = localCursor.getCount();
        // Resizing first guarantees a slot for every cursor row, so files.get(n) below stays in
        // range.
        resizeFileList(rowCount);
        int idColumn = localCursor.getColumnIndexOrThrow("_id");
        int dataColumn = localCursor.getColumnIndexOrThrow("_data");
        int sizeColumn = localCursor.getColumnIndexOrThrow("_size");
        int modifiedColumn = localCursor.getColumnIndexOrThrow("date_modified");
        if (localCursor.moveToFirst())
        {
          int n = 0;
          while(true)
          {
            this.files.get(n).id = localCursor.getLong(idColumn);
            this.files.get(n).name = localCursor.getString(dataColumn);
            // size takes date_modified and modified takes _size, the same layout that addOneFile
            // and the document browser use.
            this.files.get(n).size = localCursor.getLong(modifiedColumn);
            this.files.get(n).modified = localCursor.getLong(sizeColumn);
            // type records the row index, and then n advances to the next slot.
            this.files.get(n).type = n++;
            if (localCursor.moveToNext() == false)
              break;
          }
        }
      }
      else
        Log.w("Handoff-FileImageBrowser", "refreshFileInfo: cursor is null");
    }
    catch (IllegalArgumentException |IndexOutOfBoundsException | SQLiteException exception)
    {
      // On a failure after resizing, slots not yet reached keep their old or blank values.
      StringBuilder localStringBuilder1 = new StringBuilder();
      localStringBuilder1.append("exception:");
      localStringBuilder1.append(exception.getMessage());
      Log.e("Handoff-FileImageBrowser", localStringBuilder1.toString());
    }
    finally {if (localCursor != null)
    	      localCursor.close();}
  }
 
  @Override
  public final synchronized byte[] loadFileData(String paramString, long paramLong, int paramInt)
  {
    FileInfo localFileInfo = findFileByPath(paramString);
    if (localFileInfo == null)
    {
      Log.w("Handoff-FileImageBrowser", "loadFileData: file is not in list");
      return null;
    }
    return FileUtils.readFileBytes(localFileInfo.name, paramLong, paramInt);
  }

  /**
   * Removes the first entry matching by id, or else by case-insensitive path, and deletes its
   * images-table row. Entries with a null id or name are skipped for that test. Returns false when
   * nothing matches.
   */
  @Override
  public final synchronized boolean removeFile(FileInfo paramFileInfo)
  {
    LogUtils.checkModuleLoggable("Handoff-FileImageBrowser");
    synchronized (this.files)
    {
      int j = this.files.size();
      int i = 0;
      while (i < j)
      {
        if ((files.get(i).id != null) && this.files.get(i).id.equals(paramFileInfo.id))
        {
          // Only positive ids are deleted from the store, but the list entry is removed
          // regardless.
          if (paramFileInfo.id > 0L)
        	  this.context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { "" + paramFileInfo.id }); 
          files.remove(i);
		  return true;	
        }
        else if ((files.get(i).name != null) && files.get(i).name.equalsIgnoreCase(paramFileInfo.name))
        {
		  context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { paramFileInfo.name });
		  files.remove(i);
		  return true;
        }
        else
        {
          // Logged for each entry that does not match.
          Log.e("Handoff-FileImageBrowser", "unknown error");
        }
        i++;
      }
    }
    return false;
  }

  @Override
  public final synchronized boolean cancelBatchContent(FileListMessage paramFileList, ModelChannel paramChannel)
  {
    boolean bool;
    // Returns false when no server exists yet.
    if (this.batchRequest != null)
      bool = this.batchRequest.removeRequest(paramFileList);
    else
      bool = false;
    return bool;
  }

  /**
   * Delegates to FileUtils without the browser lock and without touching the files list. The list
   * reflects the deletion only after the next rescan.
   */
  @Override
  public final  void deleteFiles(Context paramContext, List<FileInfo> paramList)
  {
	  FileUtils.deleteMediaEntries(paramContext, paramList);
  }

  /**
   * Delegates to FileUtils without the browser lock. The list picks up the picture only after a
   * rescan or addOneFile.
   */
  @Override
  public final  void notifyFileChange(Context paramContext, String paramString)
  {
    FileUtils.addPictureToMediaStore(paramContext, paramString);
  }
}
