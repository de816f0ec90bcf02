package unnamed

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.SendParcelMainActivity
import pl.draterel.parcellogger.dialogs.MessageDialog

class ShowSendErrorTask(val activity: SendParcelMainActivity) : Runnable {
    /**
     * Closes the BLE server, if there is one, and the loader before showing the retry dialog.
     */
    override fun run() {
        activity.bleServer?.close()
        activity.hideLoader()
        val dialogFragment = MessageDialog(null, activity.getString(R.string.loading_error), null, activity.getString(R.string.try_again))
        dialogFragment.show(
            activity.supportFragmentManager,
            "Dialog"
        )
    }
}
