package unnamed

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.ReceiveParcelActivity
import pl.draterel.parcellogger.manager.UDPLBXServer
import pl.draterel.parcellogger.showErrorSnackBar

/**
 * Ends the hand-over of a received parcel to the LBX server: the loader goes, a failure shows the
 * error snackbar.
 */
class LbxCallbacks(private val activity: ReceiveParcelActivity) : UDPLBXServer.ServerLBXListener {
    override fun onSendEnded(success: Boolean) {
        activity.hideLoader()
        if (!success) onServerError()
    }

    override fun onServerError() {
        activity.hideLoader()
        activity.showErrorSnackBar(activity.findViewById(R.id.linearLayoutReportInfo), activity.getString(R.string.error_sent_to_lbx))
    }

    override fun onServerReleased() {
    }
}
