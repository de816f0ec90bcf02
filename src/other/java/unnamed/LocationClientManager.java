/*
 * Keeps client-side location registrations in three maps keyed by listener key and sends requests
 * to the LocationService from serviceProvider. Each map is guarded by synchronizing on the map
 * itself. requestLocationUpdates registers through locationCallbacks. removeAllUpdates sends a
 * removal for every stored entry and empties each map. stopUpdates disables updates at most once
 * while updatesRunning is set. The Context constructor argument is not kept.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.internal.location.zzbc;
import com.google.android.gms.internal.location.zzbe;
import com.google.android.gms.internal.location.zzl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LocationClientManager {
    public final ServiceProvider<LocationService> serviceProvider;
    public final Map<ListenerHolder.ListenerKey<Object>, PlainJuExtension> requestListeners;
    public final Map<ListenerHolder.ListenerKey<Object>, UpdateListenerHolder> callbacks;
    public final Map<ListenerHolder.ListenerKey<LocationUpdateCallback>, LocationListenerHolder> locationCallbacks;
    /**
     * A plain field read and written without a lock.
     */
    public boolean updatesRunning = false;

    public LocationClientManager(Context context, ServiceProvider<LocationService> serviceProvider) {
        this.requestListeners = new HashMap<>();
        this.callbacks = new HashMap<>();
        this.locationCallbacks = new HashMap<>();
        this.serviceProvider = serviceProvider;
    }

    /**
     * The connection is checked before anything else. A second request with the same listener key
     * reuses the stored LocationListenerHolder, so the service is sent the same holder object
     * again.
     */
    public final void requestLocationUpdates(zzbc request, ListenerHolder<LocationUpdateCallback> listenerHolder, BinderCallback binderCallback) throws RemoteException {
        this.serviceProvider.checkConnected();
        ListenerHolder.ListenerKey<LocationUpdateCallback> listenerKey = listenerHolder.c;
        LocationListenerHolder locationListenerHolder = null;
        if (listenerKey == null) {
            locationListenerHolder = null;
        } else {
            synchronized (this.locationCallbacks) {
                LocationListenerHolder locationRegistration = this.locationCallbacks.get(listenerKey);
                locationListenerHolder = locationRegistration;
                if (locationRegistration == null) {
                    locationRegistration = new LocationListenerHolder(listenerHolder);
                }
                this.locationCallbacks.put(listenerKey, locationRegistration);
                locationListenerHolder = locationRegistration;
            }
        }
        // A holder without a key gets no registration and no request is sent. A null
        // binderCallback is passed on as a null binder.
        if (locationListenerHolder == null) {
            return;
        }
        ((LocationService) this.serviceProvider.getService())
                .sendLocationUpdate(new zzbe(1, request, null, null, locationListenerHolder, null != binderCallback ? binderCallback.asBinder() : null));
    }

    /**
     * The maps are drained in order: requestListeners, then locationCallbacks, then callbacks,
     * each under its own lock. If a send throws RemoteException, that map and the later ones are
     * not cleared and keep their entries.
     */
    public final void removeAllUpdates() throws RemoteException {
        Iterator iterator;
        Object requestListener;
        LocationListenerHolder locationListener;
        UpdateListenerHolder updateListener;

        synchronized (this.requestListeners) {
            iterator = this.requestListeners.values().iterator();

            while (iterator.hasNext()) {
                requestListener = iterator.next();
                // HashMap allows null values, and these are skipped rather than sent.
                if (requestListener != null) {
                    ((LocationService) this.serviceProvider.getService()).sendLocationUpdate(new
                            zzbe(2, null, (PlainJuExtension) requestListener,
                            null, null, null));
                }
            }

            this.requestListeners.clear();
        }

        synchronized (this.locationCallbacks) {
            iterator = this.locationCallbacks.values().iterator();

            while (iterator.hasNext()) {
                locationListener = (LocationListenerHolder) iterator.next();
                if (locationListener != null) {
                    ((LocationService) this.serviceProvider.getService()).sendLocationUpdate(zzbe.e(locationListener, null));
                }
            }

            this.locationCallbacks.clear();
        }

        synchronized (this.callbacks) {
            iterator = this.callbacks.values().iterator();

            while (iterator.hasNext()) {
                updateListener = (UpdateListenerHolder) iterator.next();
                // These entries go through sendListenerUpdate with zzl instead of
                // sendLocationUpdate.
                if (updateListener != null) {
                    ((LocationService) this.serviceProvider.getService()).sendListenerUpdate(new
                            zzl(2, null,
                            updateListener, null));
                }
            }

            this.callbacks.clear();
        }

    }

    /**
     * The flag is cleared only after the service call returns, so a RemoteException leaves it set
     * and a later call tries again.
     */
    public final void stopUpdates() throws RemoteException {
        if (this.updatesRunning) {
            this.serviceProvider.checkConnected();
            ((LocationService) this.serviceProvider.getService()).setUpdatesEnabled(false);
            this.updatesRunning = false;
        }
    }
}
