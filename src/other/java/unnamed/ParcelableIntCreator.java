/*
 * Rebuilds a zzv from a Parcel. It reads the end position, walks the fields until that position,
 * keeps the value of field 1 and skips every other field, then calls finishHeader. The zzv is
 * built from that value, which is 0 when field 1 is absent.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zzv;

public final class ParcelableIntCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = AppLogger.readHeader(parcel);
        int value = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The field id is the low 16 bits of the header int, so 0x00040001 gives 1.
            if ((65535 & readInt) != 1) {
                AppLogger.skipUnknownField(parcel, readInt);
            } else {
                value = AppLogger.readIntField(parcel, readInt);
            }
        }
        AppLogger.finishHeader(parcel, end);
        return new zzv(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzv[size];
    }
}
