/*
 * Reads image metadata from the external MediaStore files table through the content resolver of
 * OneHopApplication.themeContext. queryMediaByDir and queryMediaByFilePaths turn request JSON into
 * an SQL selection restricted to media_type 1. queryImagesByPath adds date-taken ordering and a
 * page window. queryImages runs the query and fills one FileInfo per row, optionally loading a
 * thumbnail. queryDirs groups images by parent folder to report folders with their image counts.
 * Callers use the shared instance in Holder.
 */
package belnevex;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.TextHelper;
import util.CommUtils;
import util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaInfoQuery
{
	public static final String TAG = TextHelper.appendSimpleName(MediaInfoQuery.class, TextHelper.startBuilder("BelneVex-"));
	public static final Uri filesUri = MediaStore.Files.getContentUri("external");

	public MediaInfoQuery()
	{
	}

	/**
	 * Selects rows whose _data starts with dirPath. Quotes in the path are doubled so they stay
	 * inside the SQL literal. An empty path or a missing context gives an empty list.
	 */
	public final List<FileInfo> queryImagesByPath(String dirPath, int begin, int end, boolean needThumb, int mediaSize)
	{
		if (!TextUtils.isEmpty(dirPath))
		{
			ArrayList prefixes = CommUtils.allowedPathPrefixes;
			if (OneHopApplication.themeContext != null)
			{
				String selection = SinkLogHelper.appendIntAndString(new StringBuilder().append("(_data like '").append(dirPath.replace("'", "''"))
						.append("%') and (").append("media_type").append(" = "), 1, ")");
				// The window rides on the sort order. For begin 20 and end 50 it reads "datetaken
				// desc limit 20, 30", which skips 20 rows and takes 30.
				String sortOrder = TextHelper.buildStringIntString("datetaken desc limit ", begin, ", ").append(end - begin).toString();
				return queryImages(selection, begin, mediaSize, sortOrder, needThumb);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Rows are numbered from begin into mediaId, so with a page offset each id matches the row's
	 * position in the full sorted result. On an argument or index error, the rows read so far are
	 * still returned.
	 */
	public final List<FileInfo> queryImages(String selection, int begin, int mediaSize, String sortOrder, boolean needThumb)
	{
		ArrayList<FileInfo> list = new ArrayList<>(10);
		// The loop below reads columns by index 0 to 10, so this array and those reads must change
		// together.
		String[] projection = { "_data", "_id", "date_modified", "_size", "title", "mime_type", "date_added", "height", "width",
				"orientation", "datetaken" };
		ArrayList prefixes = CommUtils.allowedPathPrefixes;
		try (Cursor cursor = OneHopApplication.themeContext.getContentResolver().query(filesUri, projection, selection, null, sortOrder))
		{
			if (cursor == null)
			{
				String tag = MediaInfoQuery.TAG;
				Log.w(tag, "Get all images info failed. Cursor is null.");
				return list;
			}
			while (cursor.moveToNext())
			{
				FileInfo fileInfo = new FileInfo();
				int next = begin + 1;
				fileInfo.mediaId = begin;
				fileInfo.filePath = cursor.getString(0);
				fileInfo.fileId = cursor.getString(1);
				fileInfo.dateModify = cursor.getString(2);
				fileInfo.fileSize = cursor.getString(3);
				fileInfo.title = cursor.getString(4);
				fileInfo.mimeType = cursor.getString(5);
				fileInfo.dateAdd = cursor.getString(6);
				fileInfo.height = cursor.getString(7);
				fileInfo.width = cursor.getString(8);
				fileInfo.orientation = cursor.getString(9);
				fileInfo.dateTaken = cursor.getString(10);
				if (needThumb)
				{
					String thumbTag = ThumbnailLoader.LOG_TAG;
					// The thumbnail is loaded inline for each row, with mediaSize (the request
					// width) as its size.
					ThumbnailLoader.Holder.INSTANCE.loadThumbnail(fileInfo, mediaSize);
				}
				list.add(fileInfo);
				begin = next;
			}
		}
		catch (IllegalArgumentException | IndexOutOfBoundsException e)
		{
			String tag = MediaInfoQuery.TAG;
			Log.e(tag, "Occur exception when get all image info.");
		}
		String tag = MediaInfoQuery.TAG;
		list.size();
		LogUtils.checkModuleLoggable(tag);
		return list;
	}

	public final JSONArray queryDirs(String filter)
	{
		JSONArray dirs = new JSONArray();
		ArrayList prefixes = CommUtils.allowedPathPrefixes;
		if (OneHopApplication.themeContext == null)
			return dirs;
		// Together with the group by in the selection, COUNT(parent) yields one row per folder:
		// its image count and one sample path.
		String[] projection = { "COUNT(parent) AS fileCount", "_data" };
		// the unbalanced parentheses let the selection carry a group by clause
		String selection = "_data like '" + (filter == null ? "" : filter).replace("'", "''") + "%') and (media_type = 1) group by (parent";
		try (Cursor cursor = OneHopApplication.themeContext.getContentResolver().query(filesUri, projection, selection, null, null))
		{
			if (cursor == null)
			{
				String tag = MediaInfoQuery.TAG;
				Log.w(tag, "Get all dirs failed. Cursor is null.");
				return dirs;
			}
			while (cursor.moveToNext())
			{
				int imageCount = cursor.getInt(0);
				String imagePath = cursor.getString(1);
				// The folder comes from the sample file's parent, made canonical. A path without a
				// parent is skipped.
				File parentFile = new File(imagePath).getParentFile();
				if (parentFile == null)
					continue;
				String canonicalPath = parentFile.getCanonicalPath();
				LogUtils.logInfo(MediaInfoQuery.TAG,
						"Get dirs and image sum, filter:" + BelneVexUtils.maskDirPath(filter) + ",imageFileCount:" + imageCount
						+ ",imageFilePath:" + BelneVexUtils.maskDirPath(imagePath) + ",canonicalPath:" + BelneVexUtils.maskDirPath(canonicalPath));
				// With an empty filter, every folder is listed. Otherwise only the folder whose
				// canonical path equals the filter is kept, although the SQL matched every path
				// under that prefix.
				if ((canonicalPath != null) && ((TextUtils.isEmpty(filter)) || (canonicalPath.equals(filter))))
				{
					JSONObject dirJson = new JSONObject();
					dirJson.put("dirPath", canonicalPath);
					dirJson.put("imageCount", imageCount);
					dirs.put(dirJson);
				}
			}
		}
		catch (IllegalArgumentException | JSONException | IOException e)
		{
			String tag = MediaInfoQuery.TAG;
			Log.e(tag, "Occur exception when get all dirs.");
		}
		return dirs;
	}

	/**
	 * dirPath is required, and its absence gives an empty list through JSONException. begin and
	 * end default to -1, so missing values are rejected. begin equal to end passes and asks for 0
	 * rows.
	 */
	public final List<FileInfo> queryMediaByDir(JSONObject request)
	{
		if (request == null)
			return Collections.emptyList();
		List<FileInfo> list = Collections.emptyList();
		try
		{
			String dirPath = request.getString("dirPath");
			int width = request.optInt("width", -1);
			int begin = request.optInt("begin", -1);
			int end = request.optInt("end", -1);
			boolean needThumb = request.optBoolean("isNeedThumb", false);
			if ((begin < 0) || (end < 0) || (begin > end))
			{
				String tag = MediaInfoQuery.TAG;
				Log.e(tag, "Invalid position.");
				return Collections.emptyList();
			}
			list = queryImagesByPath(dirPath, begin, end, needThumb, width);
		}
		catch (IllegalArgumentException | IndexOutOfBoundsException | JSONException e)
		{
			String tag = MediaInfoQuery.TAG;
			Log.e(tag, "Occur exception when get media info by dir.");
		}
		return list;
	}

	public final List<FileInfo> queryMediaByFilePaths(JSONObject request)
	{
		if (request == null)
			return Collections.emptyList();
		// filePaths is matched as one exact path. Numbering starts at 0, no sort order is set and
		// thumbnails are always loaded.
		String filePaths = request.optString("filePaths");
		int width = request.optInt("width", -1);
		if (!TextUtils.isEmpty(filePaths))
		{
			ArrayList prefixes = CommUtils.allowedPathPrefixes;
			if (OneHopApplication.themeContext != null)
			{
				String selection = SinkLogHelper.appendIntAndString(new StringBuilder().append("(_data = '").append(filePaths.replace("'", "''"))
						.append("') and (").append("media_type").append(" = "), 1, ")");
				return queryImages(selection, 0, width, null, true);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Holds the shared instance, created when Holder is first used.
	 */
	public static final class Holder
	{
		public static MediaInfoQuery instance = new MediaInfoQuery();
	}
}
