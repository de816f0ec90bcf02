package unnamed

import android.view.View
import pl.draterel.parcellogger.activities.ReceiveParcelActivity

/**
 * "OK" on the archive error snackbar: the download failed, so the screen closes.
 */
class ActionListener(private val activity: ReceiveParcelActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.finish()
    }
}
