package unnamed

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import pl.draterel.parcellogger.activities.ReceiveParcelActivity

class ParcelLocationCallback(private val activity: ReceiveParcelActivity) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult?) {

        locationResult?.let {
            // A null result is ignored. A fix is kept only when its accuracy value is below
            // locationAccuracy. That value becomes the new bound, so later coarser fixes are ignored.
            if (activity.locationAccuracy > locationResult.lastLocation.accuracy) {
                activity.locationTime = System.currentTimeMillis()
                activity.locationAccuracy = locationResult.lastLocation.accuracy
                activity.latitude = locationResult.lastLocation.latitude
                activity.longitude = locationResult.lastLocation.longitude
            }
        }
    }
}
