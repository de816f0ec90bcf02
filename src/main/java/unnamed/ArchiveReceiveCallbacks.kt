/*
 * Relays Bluetooth archive-download events into ReceiveParcelActivity. Begin and progress events
 * update the loader text through the activity's handler, and each archive chunk is merged with
 * fillDataMap. Device configuration is copied into previousParcel. When the download ends,
 * scanning stops and the data is reloaded; if an LBX address is set, a UDPLBXServer is started for
 * currentParcel. Errors stop scanning and show a red snackbar that stays until dismissed. The
 * activity's retryCount, previousParcel, currentParcel and bleServer are shared state that these
 * callbacks read and change.
 */
package unnamed

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.ReceiveParcelActivity
import pl.draterel.parcellogger.common.Utils
import pl.draterel.parcellogger.manager.ServerListener
import pl.draterel.parcellogger.manager.UDPLBXServer
import pl.draterel.parcellogger.model.Parcel
import pl.draterel.parcellogger.manager.SettingManager
import pl.draterel.parcellogger.model.LBData

class ArchiveReceiveCallbacks(val activity: ReceiveParcelActivity) : ServerListener {
    override fun onDataArchiveProgressChanged(current: Int, total: Int) {
        activity.log("onDataArchiveProgressChanged $current/$total")
        activity.handler.post {
            activity.setLoaderMessage(activity.getString(R.string.download_progress, current, total))
        }
    }

    override fun onDataArchiveReceive(data: LBData?) {
        // data is asserted non-null, so a null chunk throws NullPointerException.
        ReceiveParcelActivity.fillDataMap(activity, data!!)
    }

    override fun onDataArchiveBegin(data: LBData?) {
        activity.log("onDataArchiveBegin")
        activity.handler.post {
            activity.showLoader(activity.getString(R.string.downloading))
        }
    }

    override fun onDataReceive(data: LBData) {
        // Only the first call, when retryCount is 0, creates a fresh Parcel and raises retryCount
        // to 1. Later calls overwrite fields on that same parcel. If previousParcel is null while
        // retryCount is nonzero, the apply block is skipped.
        if (activity.retryCount == 0) {
            activity.retryCount++
            activity.previousParcel = Parcel()
        }
        activity.previousParcel?.apply {
            deviceId = data.number
            interval = data.saveInterval
            // Only the first element of each alarm temperature array is kept.
            tempLow = data.alarmTempLow[0]
            tempHigh = data.alarmTempHigh[0]
            // Throws if selectedDevice or its device name is null.
            name = activity.selectedDevice?.getDeviceName()!!
            humLow = data.alarmHumLow
            humHigh = data.alarmHumHigh

        }
    }

    override fun onServerStopped() {

    }

    override fun onDeviceDisconnected() {
    }

    override fun onConfigurationEnded() {
    }

    override fun onDataArchiveReceiveEnded(data: LBData) {

        activity.hideLoader()
        activity.bleServer!!.scanLeDevice(false)

        activity.log("onDataArchiveReceiveEnded ${data.archiveEnded}")
        // The final chunk is merged before reloadData, so the reloaded view includes it.
        ReceiveParcelActivity.fillDataMap(activity, data)
        ReceiveParcelActivity.reloadData(activity, false)
        val setting = SettingManager.loadFromSharedPreferences(activity)
        // With no LBX address the flow ends after the local reload, with the loader already
        // hidden.
        if (setting.ipLBX.isEmpty()) {
            return
        }
        activity.showLoader(activity.getString(R.string.read_config_in_progress))
        val systemId = Utils.getSystemId(activity, true)
        // portLBX and systemId are parsed with Integer.parseInt, so non-numeric text throws
        // NumberFormatException.
        val lbxServer = UDPLBXServer(activity, LbxCallbacks(activity), setting.ipLBX, Integer.parseInt(setting.portLBX), setting.proxyLogin, setting.proxyPassword, Integer.parseInt(systemId), setting.name, intArrayOf(2,0,0))

        // The start time is createdAt in seconds minus the parcel interval. For example, createdAt
        // 5_000_000 ms with interval 60 gives 5000 - 60 = 4940. The end time is the current time
        // in seconds, and the last argument repeats the start value.
        lbxServer.start(activity.currentParcel!!.id, 1, activity.currentParcel!!.deviceId,
                (activity.currentParcel!!.createdAt / 1000).toInt() - activity.currentParcel!!.interval,
                (System.currentTimeMillis() / 1000).toInt(),
                (activity.currentParcel!!.createdAt / 1000).toInt() - activity.currentParcel!!.interval
        )
    }

    override fun onDataArchiveError(error: Int, route: Int) {

        activity.hideLoader()
        activity.bleServer!!.scanLeDevice(false)
        activity.log("onDataArchiveError $error")
        activity.handler.post {

            // message stays empty for any error code other than 1 to 4.
            var message = ""
            activity.findViewById<LinearLayout>(R.id.buttonsReceived).visibility = View.GONE
            when (error) {
                1 -> {
                    message = activity.getString(R.string.alert_archive_error)
                }
                2 -> {
                    message = activity.getString(R.string.alert_archive_error2)
                }
                3 -> {
                    message = activity.getString(R.string.alert_archive_error3)
                }
                4 -> {
                    message = activity.getString(R.string.alert_archive_error4)
                }
            }


            // Error 4 with route 0 uses the not-sent message instead.
            if (route == 0 && error == 4) {
                message = activity.getString(R.string.alert_error_not_sent)
            }

            val view = activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo)
            val listener = ActionListener(activity)
            // If the report layout is absent, no snackbar appears and the error is only logged.
            if (view != null) {
                val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                val snackbarView = snackbar.view
                snackbarView.setBackgroundColor(Color.RED)
                val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                textView.setTextColor(Color.WHITE)
                val action = activity.getString(R.string.action_ok)
                // LENGTH_INDEFINITE keeps the snackbar up until its OK action, handled by
                // ActionListener, or another dismissal.
                snackbar.setAction(action, listener).show()

            }
        }
    }

}
