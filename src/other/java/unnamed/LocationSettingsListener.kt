/*
 * Listener for the location prompt: confirming opens the system location settings, and result,
 * cancel and dismiss do nothing.
 */
package unnamed

import android.content.Intent
import android.provider.Settings

class LocationSettingsListener(val fragment: BaseFragment) : ChoiceListener {
    override fun onResult(result: Int) {

    }

    override fun onDone() {
        fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    override fun onCancel() {

    }

    override fun onDismiss() {

    }

}
