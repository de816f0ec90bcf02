package unnamed

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.ReceiveParcelActivity
import pl.draterel.parcellogger.dialogs.DialogListener
import pl.draterel.parcellogger.manager.BLEServer
import pl.draterel.parcellogger.model.Parcel

class ReceiveParcelListener(val activity: ReceiveParcelActivity) : DialogListener {
    /**
     * receiveType is the chosen receive type; only 1 sets receiveAll.
     */
    override fun onSelectedItem(receiveType: Int) {
        activity.receiveType = receiveType

        val message = activity.getString(R.string.reading_is_in_progress)

        activity.showLoader(message)

        activity.currentParcel = Parcel()
        activity.bleServer = BLEServer(activity, ArchiveReceiveCallbacks(activity), null)
        // selectedDevice must be non-null here, or the !! throws.
        activity.bleServer!!.addDeviceToMonitoring(activity.selectedDevice!!.deviceId)

        // Request the archive of the selected device; BLEServer arms the one-minute timeout.
        // Only receive-all (1) clears the logger's route.
        activity.bleServer!!.getArchiveData(activity.selectedDevice!!.macAddresss, receiveType == 1)

        // Scanning starts only after the archive request is set.
        activity.bleServer!!.scanLeDevice(true)
    }

    override fun onNegativeClick() {
        activity.finish()
    }

    override fun onNeutralClick() {
        activity.finish()
    }

    override fun onPositiveClick() {

    }
}
