package unnamed

import pl.draterel.parcellogger.activities.BaseMainActivity

/**
 * Hands the loggers found so far to the activity, on the thread of the handler that runs it.
 */
class UpdateRunnable(private val activity: BaseMainActivity) : Runnable {
    override fun run() {
        activity.onDevicesFound(ArrayList(activity.deviceMap!!.values))
    }
}
