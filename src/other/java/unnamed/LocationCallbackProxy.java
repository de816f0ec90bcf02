/*
 * Binder proxy for the location callback interface, handing the binder and descriptor to
 * BinderStub.
 */
package unnamed;

import android.os.IBinder;

public final class LocationCallbackProxy extends BinderStub implements LocationCallback {
    public LocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationCallback");
    }
}
