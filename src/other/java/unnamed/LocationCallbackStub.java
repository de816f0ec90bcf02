/*
 * Binder stub base class that handles only transaction code 1 by reading a Location from the
 * incoming parcel; any other code returns false, leaving the transaction unhandled.
 */
package unnamed;

import android.location.Location;
import android.os.Parcel;

public abstract class LocationCallbackStub extends ServiceStub implements LocationService2 {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    protected LocationCallbackStub() {
        super(null);
    }

    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        if (i != 1) {
            return false;
        }
        Location location = ParcelUtils.readParcelable(parcel, Location.CREATOR);
        // Locks on this object cast to LocationCallbackImpl, so a subclass of another type fails
        // at this cast.
        synchronized ((LocationCallbackImpl) this) {
            throw null;
        }
    }
}
