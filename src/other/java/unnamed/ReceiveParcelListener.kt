package unnamed

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.ReceiveParcelActivity

class ReceiveParcelListener(val activity: ReceiveParcelActivity) : ChoiceListener {
    /**
     * q is the chosen receive type; only 1 sets receiveAll.
     */
    override fun onResult(q: Int) {
        activity.receiveType = q

        val message = activity.getString(R.string.reading_is_in_progress)

        activity.showLoader(message)

        activity.currentParcel = Parcel()
        activity.pollingTask = BleDeviceManager(activity, ArchiveReceiveCallbacks(activity), null)
        // selectedDevice must be non-null here, or the !! throws.
        activity.pollingTask!!.expectedId = activity.selectedDevice!!.sessionId

        // Request the archive of the selected device and arm a one-minute timeout
        val pollingTask = activity.pollingTask!!
        val archiveName = activity.selectedDevice!!.archiveName
        val receiveAll = q == 1
        pollingTask.log("getArchiveData $archiveName")
        pollingTask.receiveAll = receiveAll
        pollingTask.archivePending = true
        pollingTask.archiveRequested = true
        pollingTask.archiveName = archiveName
        val data = pollingTask.dataMap.get(archiveName)
        // Records false for this archive before the listener is told the transfer began.
        pollingTask.archiveStates.put(archiveName, false)
        pollingTask.archiveListener?.onArchiveBegin(data)
        // The timeout task runs after 60000 ms unless it is removed from the handler first.
        pollingTask.handler.postDelayed(ArchiveTimeoutTask(pollingTask, archiveName), 60000L)

        // Scanning starts only after all archive request fields are set.
        activity.pollingTask!!.setScanning(true)
    }

    override fun onCancel() {
        activity.finish()
    }

    override fun onDismiss() {
        activity.finish()
    }

    override fun onDone() {

    }
}
