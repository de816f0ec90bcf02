package unnamed

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import pl.draterel.parcellogger.activities.SendParcelMainActivity

/**
 * Keeps the latest position fix, and when it came, on the send form: the parcel is stored with it.
 */
class LocationCallbackImpl(private val activity: SendParcelMainActivity) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult?) {
        locationResult?.lastLocation?.let {
            activity.lastLocationProcessingTime = System.currentTimeMillis()
            activity.currentLatitude = it.latitude
            activity.currentLongitude = it.longitude
        }
    }
}
