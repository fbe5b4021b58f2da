/*
 * Privacy helpers: mask shortens a string to at most two leading and two trailing characters
 * around a fixed ****, and marshall flattens a Parcelable into bytes.
 */
package privacy;

import android.os.Parcel;
import android.os.Parcelable;

public final class PrivacyUtil {
    /**
     * Strings longer than four keep two characters at each end, e.g. abcdef gives ab****ef;
     * lengths 3 and 4 keep the first two, as abcd gives ab****; lengths 1 and 2 keep one, as ab
     * gives a****; null or empty gives an empty string.
     */
    public static String mask(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(1024);
        if (value.length() - 4 > 0) {
            if (value.length() > 2) {
                String substring = value.substring(0, 2);
                if (substring.length() < 128) {
                    sb.append(substring);
                }
            }
            sb.append("****");
            if (value.length() > 2) {
                String substring2 = value.substring(value.length() - 2);
                if (substring2.length() < 128) {
                    sb.append(substring2);
                }
            }
        } else if (value.length() > 2) {
            sb.append(value.substring(0, 2));
            sb.append("****");
        } else {
            sb.append(value.substring(0, 1));
            sb.append("****");
        }
        return sb.toString();
    }

    public static byte[] marshall(Parcelable parcelable) {
        if (parcelable != null) {
            // The parcel comes from the pool and is recycled once marshall has returned its bytes;
            // null input returns an empty array.
            Parcel parcel = Parcel.obtain();
            parcelable.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            return bytes;
        }
        return new byte[0];
    }
}
