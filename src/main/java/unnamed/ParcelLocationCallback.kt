package unnamed

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import pl.draterel.parcellogger.activities.ReceiveParcelActivity

class ParcelLocationCallback(private val activity: ReceiveParcelActivity) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult?) {

        locationResult?.let {
            // A null result is ignored. A fix is kept only when its accuracy value is below
            // searchRadius. That value becomes the new radius, so later coarser fixes are ignored.
            if (activity.searchRadius > locationResult.lastLocation.accuracy) {
                activity.sendRequestId = System.currentTimeMillis()
                activity.searchRadius = locationResult.lastLocation.accuracy
                activity.latitude = locationResult.lastLocation.latitude
                activity.longitude = locationResult.lastLocation.longitude
            }
        }
    }
}
