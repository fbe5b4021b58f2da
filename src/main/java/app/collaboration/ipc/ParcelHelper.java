/*
 * Reads a nullable Parcelable stored after an int presence flag: 0 gives null, and any other value
 * lets the creator build the object from the following data.
 */
package app.collaboration.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelHelper {
    public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }
}
