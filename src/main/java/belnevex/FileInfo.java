/*
 * Holds one media file's metadata in public fields and turns it into a JSONObject for sending. Two
 * objects are equal when both path and modification date match, while the hash uses the path
 * alone.
 */
package belnevex;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.handoff2.TextHelper;

/**
 * Information of file.
 */
public final class FileInfo {
    public static final String TAG = TextHelper.appendSimpleName(FileInfo.class,
            TextHelper.startBuilder("BelneVex-"));

    public int mediaId;
    public String fileId;
    public String title;
    /**
     * The empty-string defaults for filePath and dateModify let equals and hashCode run on a fresh
     * object without a null check.
     */
    public String filePath = "";
    public String dateModify = "";
    public String fileSize;
    public String mimeType;
    public String dateAdd;
    public String dateTaken;
    public String height;
    public String width;
    public String orientation;
    /**
     * An empty array is the default, and toJson leaves out "thumb" when this is empty or null.
     */
    public byte[] thumb = new byte[0];

    /**
     * For org.json, putting a null value removes the key, so duration, artist and lastAccessTime
     * are absent from the result. isFileRewrite is always 0. On a JSONException the method returns
     * an empty object rather than a partly filled one.
     */
    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileId", fileId);
            jsonObject.put("id", mediaId);
            jsonObject.put("title", title);
            jsonObject.put("filePath", filePath);
            jsonObject.put("fileSize", fileSize);
            jsonObject.put("mimeType", mimeType);
            jsonObject.put("dateModify", dateModify);
            jsonObject.put("dateAdd", dateAdd);
            jsonObject.put("dateTaken", dateTaken);
            jsonObject.put("height", height);
            jsonObject.put("width", width);
            jsonObject.put("orientation", orientation);
            jsonObject.put("duration", null);
            jsonObject.put("artist", null);
            jsonObject.put("artist", null);
            jsonObject.put("lastAccessTime", null);
            jsonObject.put("isFileRewrite", 0);
            if (thumb != null && thumb.length != 0) {
                // With Base64.DEFAULT the encoded text has line breaks every 76 characters and
                // ends with one.
                jsonObject.put("thumb", Base64.encodeToString(thumb, Base64.DEFAULT));
            }
            return jsonObject;
        } catch (JSONException e) {
            Log.e(TAG, "Occur json error when create file info.");
            return new JSONObject();
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof FileInfo) {
            FileInfo fileInfo = (FileInfo) obj;
            // The same path with a different dateModify counts as unequal, so a changed file is
            // told apart from its earlier record.
            return filePath.equals(fileInfo.filePath)
                    && dateModify.equals(fileInfo.dateModify);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Equal objects always share filePath, so hashing on the path alone stays consistent with
        // equals.
        return filePath.hashCode();
    }
}
