package unnamed

import pl.draterel.parcellogger.activities.SendParcelMainActivity
import pl.draterel.parcellogger.model.LBData

class SendParcelTask(private val activity: SendParcelMainActivity,
                     private val parcelName: String,
                     private val parcelComment: String,
                     private val tempLow: Float,
                     private val tempHigh: Float,
                     private val humLow: Float,
                     private val humHigh: Float,
                     private val interval: Int) : ArchiveListener {

    /**
     * Only saveParcel does any work; the progress, status and data callbacks are ignored.
     */
    override fun onProgress(progress: Int, status: Int) {
        // not implemented
    }

    override fun onStatus(progress: Int, status: Int) {
        // not implemented
    }

    override fun onData(data: LBData?) {
        // not implemented
    }

    override fun onLastData(lastData: LBData) {
        // not implemented
    }

    override fun onEndData(lastData: LBData) {
        // not implemented
    }

    override fun onLbData(lbData: LBData) {
        // not implemented
    }

    override fun saveParcel() {

        // Nothing is stored without a current report. The alarm is still closed and the activity
        // still finished.
        ParcelRepository.getInstance(activity.applicationContext).currentReport?.let { report ->

            val repository = ParcelRepository.getInstance(activity.applicationContext)
            // Drops the milliseconds, e.g. 1712345678901 becomes 1712345678000. The same value
            // stamps the parcel, comment and GPS rows.
            val timestamp = System.currentTimeMillis() / 1000 * 1000
            // Throws if the activity has no device. sessionId is stored as the parcel's deviceId.
            val sessionId = activity.device!!.sessionId
            // Id 0 lets Room generate the key. The returned row id links the comment and GPS rows
            // to this parcel.
            val id = repository.parcelDatabase
                .parcelDao()
                .insertParcel(
                    Parcel2(
                        0,
                        timestamp,
                        timestamp,
                        report.id,
                        sessionId,
                        parcelName,
                        parcelComment,
                        tempLow,
                        tempHigh,
                        humLow,
                        humHigh,
                        interval,
                        true,
                        false,
                        false,
                        false,
                        1,
                        false
                    )
                ).toInt()

            repository.selectedIds.put(sessionId, true)
            repository.incrementReportConfigId(activity.applicationContext)
            repository
                .insertComment(
                    ParcelComment(
                        0,
                        timestamp,
                        id,
                        parcelComment
                    )
                )

            // The GPS row is written only when lastTime is nonzero.
            if (activity.lastTime != 0L) {
                repository
                    .insertGps(
                        ParcelGps(
                            timestamp,
                            id,
                            activity.latitude,
                            activity.longitude
                        )
                    )
            }
        }

        activity.alarmController?.close()
        activity.dismissLoader()
        activity.finish()
    }


}
