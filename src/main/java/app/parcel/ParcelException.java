/*
 * Builds the exception message by appending the parcel's read position and total size, e.g. "Bad
 * tag." becomes "Bad tag. Parcel: pos=12 size=40".
 */
package app.parcel;

import android.os.Parcel;

public class ParcelException extends RuntimeException {
    public ParcelException(String message, Parcel parcel) {
        super(describe(message, parcel));
    }

    private static String describe(String message, Parcel parcel) {
        int pos = parcel.dataPosition();
        int size = parcel.dataSize();
        return message + " Parcel: pos=" + pos + " size=" + size;
    }
}
