package unnamed

import pl.draterel.parcellogger.activities.SendParcelMainActivity
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.manager.ServerListener
import pl.draterel.parcellogger.model.LBData
import pl.draterel.parcellogger.model.ParcelComment
import pl.draterel.parcellogger.model.ParcelGps

class SendParcelTask(private val activity: SendParcelMainActivity,
                     private val parcelName: String,
                     private val parcelComment: String,
                     private val tempLow: Float,
                     private val tempHigh: Float,
                     private val humLow: Float,
                     private val humHigh: Float,
                     private val interval: Int) : ServerListener {

    /**
     * Only onConfigurationEnded does any work; the other callbacks are ignored.
     */
    override fun onServerStopped() {
        // not implemented
    }

    override fun onDeviceDisconnected() {
        // not implemented
    }

    override fun onDataArchiveProgressChanged(current: Int, total: Int) {
        // not implemented
    }

    override fun onDataArchiveError(error: Int, route: Int) {
        // not implemented
    }

    override fun onDataReceive(data: LBData?) {
        // not implemented
    }

    override fun onDataArchiveBegin(lbData: LBData?) {
        // not implemented
    }

    override fun onDataArchiveReceiveEnded(lbData: LBData?) {
        // not implemented
    }

    override fun onDataArchiveReceive(lbData: LBData?) {
        // not implemented
    }

    override fun onConfigurationEnded() {

        // Nothing is stored without a current report. The BLE server is still closed and the
        // activity still finished.
        ParcelManager.getInstance(activity.applicationContext).activeParcelReport?.let { report ->

            val repository = ParcelManager.getInstance(activity.applicationContext)
            // Drops the milliseconds, e.g. 1712345678901 becomes 1712345678000. The same value
            // stamps the parcel, comment and GPS rows.
            val timestamp = System.currentTimeMillis() / 1000 * 1000
            // Throws if the activity has no device. Its number is stored as the parcel's deviceId.
            val deviceId = activity.device.deviceId
            // Id 0 lets Room generate the key. The returned row id links the comment and GPS rows
            // to this parcel.
            val id = repository.addParcel(activity.applicationContext, timestamp, report.id, deviceId,
                    parcelName, parcelComment, tempLow, tempHigh, humLow, humHigh, interval, false)

            repository
                .addParcelComment(
                    ParcelComment(
                        0,
                        timestamp,
                        id,
                        parcelComment
                    )
                )

            // The GPS row is written only when a position fix has come.
            if (activity.lastLocationProcessingTime != 0L) {
                repository
                    .addParcelGps(
                        ParcelGps(
                            timestamp,
                            id,
                            activity.currentLatitude,
                            activity.currentLongitude
                        )
                    )
            }
        }

        activity.bleServer?.close()
        activity.hideLoader()
        activity.finish()
    }


}
