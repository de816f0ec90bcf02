package pl.draterel.parcellogger.activities

import pl.draterel.parcellogger.common.Utils

/**
 * Mode 0 only restarts the scan. Mode 1 counts a cycle first.
 */
internal class ScanRetryTask(
        private val mode: Int,
        private val target: BaseMainActivity
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                target.scanLeDevice(true)
            }

            1 -> {
                target.scanCycles++
                // on the first retry and every third one, toggle Bluetooth off if nothing was found
                if (target.scanCycles == 1 || target.scanCycles % 3 == 0) {
                    // For example, cycles 1, 3, 6 and 9 qualify. A null deviceMap skips the
                    // toggle.
                    if (target.deviceMap != null && target.deviceMap!!.size == 0) {
                        Utils.setBluetoothOnOff(target, false)
                    }
                }
                target.scanLeDevice(true)
            }
        }
    }
}
