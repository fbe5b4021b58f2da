/*
 * Parcelable outcome made of an overall ResultType and a map from keys to per-key ResultTypes.
 * Enums cross the Parcel as their names: writeToParcel converts each one with name(), and the
 * constructor turns the names back with valueOf.
 */
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Result implements Parcelable {
    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public final Result createFromParcel(Parcel parcel) {
            return new Result(parcel);
        }

        @Override
        public final Result[] newArray(int size) {
            return new Result[size];
        }
    };
    public ResultType resultType;
    public HashMap resultMap;

    public Result(Parcel in) {
        // valueOf throws on a null or unknown string, so the writer always sends a real name.
        this.resultType = ResultType.valueOf(in.readString());
        this.resultMap = new HashMap();
        Map readHashMap = in.readHashMap(Result.class.getClassLoader());
        for (Map.Entry tmpEntry : (Set<Map.Entry>) readHashMap.entrySet()) {
            this.resultMap.put(tmpEntry.getKey(), ResultType.valueOf((String) tmpEntry.getValue()));
        }
    }

    public Result() {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A missing type is sent as ERROR, so the reader always gets a valid name.
        ResultType tmpType = this.resultType;
        if (tmpType == null) {
            tmpType = ResultType.ERROR;
        }
        dest.writeString(tmpType.name());
        if (this.resultMap == null) {
            // A null map is sent as empty, so the reader then builds an empty resultMap.
            dest.writeMap(Collections.emptyMap());
            return;
        }
        HashMap tmpMap = new HashMap();
        for (Map.Entry tmpEntry : (Set<Map.Entry>) this.resultMap.entrySet()) {
            // Values must be non-null ResultTypes. Example: {"a": OK} is written as {"a": "OK"}.
            tmpMap.put(tmpEntry.getKey(), ((ResultType) tmpEntry.getValue()).name());
        }
        dest.writeMap(tmpMap);
    }
}
