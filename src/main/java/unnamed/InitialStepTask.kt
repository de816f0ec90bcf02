package unnamed

import pl.draterel.parcellogger.activities.MainActivity

/**
 * First step of the main screen: shows the first tab (send).
 */
class InitialStepTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.openSend()
    }
}
