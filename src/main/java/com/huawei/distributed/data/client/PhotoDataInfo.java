/*
 * Describes a media item by type, query parameters, path and name, and sends it across Binder. The
 * query parameters are not written field by field but packed into one JSON string holding
 * keyPrefix, keyCount and prefetch, which the creator unpacks through QueryParameters.fromJson.
 * The wire order is int, JSON string, path, name.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.HandoffUtils;

public class PhotoDataInfo implements Parcelable {
    public PhotoDataInfo() {

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!(obj instanceof PhotoDataInfo)) {
            return false;
        }
        PhotoDataInfo photoDataInfo = (PhotoDataInfo) obj;
        return Objects.equals(mediaType, photoDataInfo.mediaType)
                && Objects.equals(queryParameters, photoDataInfo.queryParameters)
                && Objects.equals(path, photoDataInfo.path)
                && Objects.equals(name, photoDataInfo.name);
    }

    @Override
    public int hashCode() {
        // Calls queryParameters.hashCode directly, so queryParameters must be non-null whenever
        // the object is hashed.
        return Objects.hash(mediaType, queryParameters.hashCode(), path, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaType);
        try {
            QueryParameters parameters = queryParameters;
            // Throws NullPointerException for a null queryParameters; the JSONException handler
            // below does not catch it.
            Objects.requireNonNull(parameters);
            JSONObject object = new JSONObject();
            object.put("keyPrefix", parameters.keyPrefix);
            object.put("keyCount", parameters.keyCount);
            object.put("prefetch", parameters.prefetch);
            dest.writeString(object.toString());
        } catch (JSONException e) {
            HandoffUtils.logError("PhotoDataInfo", "writeToParcel error " + e.getMessage());
        }
        dest.writeString(path);
        dest.writeString(name);
    }

    /**
     * These defaults let a freshly built instance be parceled and hashed: media type 0, an empty
     * QueryParameters, and empty path and name.
     */
    public Integer mediaType = 0;
    public QueryParameters queryParameters = new QueryParameters();
    public String path = "";
    public String name = "";

    public static final Creator<PhotoDataInfo> CREATOR = new Creator<PhotoDataInfo>() {
        @Override
        public PhotoDataInfo createFromParcel(Parcel source) {
            // Reads in the order writeToParcel wrote: the media type int, the JSON string, then
            // path and name.
            PhotoDataInfo index = new PhotoDataInfo();
            index.mediaType = source.readInt();
            try {
                index.queryParameters.fromJson(source.readString());
            } catch (JSONException e) {
                HandoffUtils.logError("PhotoDataInfo", "PhotoDataInfo error " + e.getMessage());
            }
            index.path = source.readString();
            index.name = source.readString();
            return index;
        }

        @Override
        public PhotoDataInfo[] newArray(int size) {
            return new PhotoDataInfo[size];
        }
    };
}
