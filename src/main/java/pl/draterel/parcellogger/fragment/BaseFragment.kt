/*
 * Gives subclass fragments a coroutine scope on the main thread that lasts from onCreate to
 * onDestroy, plus helpers that pass calls on to a hosting BaseMainActivity. checkLocation can stop
 * location work by showing a dialog that opens the system location settings. sendToLBX reads the
 * saved settings, shows a loader and starts a UDPLBXServer. Its listener reports the result
 * through the overridable sentSuccess and sentFailure hooks and hides the loader once the send
 * ends or the server reports an error.
 */
package pl.draterel.parcellogger.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.BaseMainActivity
import pl.draterel.parcellogger.common.MMLogManager
import pl.draterel.parcellogger.common.Utils
import pl.draterel.parcellogger.dialogs.DialogListener
import pl.draterel.parcellogger.dialogs.MessageDialog
import pl.draterel.parcellogger.manager.SettingManager
import pl.draterel.parcellogger.manager.UDPLBXServer
import pl.draterel.parcellogger.showErrorSnackBar

open class BaseFragment : Fragment(), CoroutineScope {

    /**
     * Combining Main with job means cancelling job cancels every coroutine launched here; because
     * job is lateinit, launching before onCreate throws UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    lateinit var job: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    internal fun checkLocation(): Boolean {
        // Below API M this always returns true; from M on it returns false and shows the dialog
        // when Utils.isGPSOn reports GPS off.
        return if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Utils.isGPSOn(context))) {
            showDialogGPS()
            false
        } else {
            true
        }
    }

    private fun showDialogGPS() {
        val dialog = MessageDialog(object: DialogListener {
            // Only the positive button does anything; the other callbacks are left empty, so
            // cancel just closes the dialog.
            override fun onPositiveClick() {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }

            override fun onNegativeClick() {
            }

            override fun onNeutralClick() {
            }

            override fun onSelectedItem(position: Int) {
            }
        }, getString(R.string.dialog_gps_required), getString(R.string.cancel), getString(R.string.go_to_settings))
        // requireActivity throws IllegalStateException if the fragment is not attached when the
        // dialog is shown.
        dialog.show(requireActivity().supportFragmentManager, "Dialog")
    }

    internal fun showLoader(message: String) {
        // Loader calls do nothing when the host is not a BaseMainActivity, unlike the device
        // helpers below, which throw.
        val mainActivity = activity
        if (mainActivity is BaseMainActivity) mainActivity.showLoader(message)
    }

    internal fun hideLoader() {
        val mainActivity = activity
        if (mainActivity is BaseMainActivity) mainActivity.hideLoader()
    }

    fun log(log: String) {
        val className = javaClass.simpleName
        MMLogManager.writeLog("[$className] $log")
    }

    internal fun clearDevices() {
        // Throws AssertionError when the host is not a BaseMainActivity.
        if (activity !is BaseMainActivity) throw AssertionError("Need to extends BaseMainActivity")
        (activity as BaseMainActivity).clearDevices()
    }

    internal fun stopSearchDevices() {
        if (activity !is BaseMainActivity) throw AssertionError("Need to extends BaseMainActivity")
        (activity as BaseMainActivity).stopSearchDevices()
    }

    internal fun startSearchDevices() {
        if (activity !is BaseMainActivity) throw AssertionError("Need to extends BaseMainActivity")
        (activity as BaseMainActivity).startSearchDevices()
    }

    /**
     * Default no-op hooks; subclasses override them to react to the outcome of sendToLBX.
     */
    internal open fun sentSuccess() { }

    internal open fun sentFailure() { }

    internal fun sendToLBX(rootView: View?) {
        // Throws NullPointerException if the fragment is not attached to an activity.
        val context = activity!!
        val setting = SettingManager.loadFromSharedPreferences(context)
        // With no LBX IP configured nothing is sent, no loader is shown, and the call counts as a
        // success.
        if (setting.ipLBX.isEmpty()) {
            sentSuccess()
            return
        }

        val message = getString(R.string.sending)
        showLoader(message)
        val systemID = Utils.getSystemId(context, true)
        // The loader is already visible here, so this early exit must hide it.
        if (systemID.isNullOrEmpty()) {
            sentFailure()
            showErrorSnackBar(rootView, getString(R.string.error_sent_to_lbx))
            hideLoader()
            return
        }
        // Throws NumberFormatException for a non-numeric system ID; portLBX.toInt below behaves
        // the same way.
        val id = systemID.toInt()
        val server = UDPLBXServer(this.context,
            object : UDPLBXServer.ServerLBXListener {
                override fun onServerReleased() { }

                // Both this callback and onServerError end with hideLoader, so the loader shown
                // above is removed once the send ends or fails.
                override fun onSendEnded(success: Boolean) {
                    if (success) sentSuccess()
                    else {
                        sentFailure()
                        showErrorSnackBar(rootView, getString(R.string.error_sent_to_lbx))
                    }
                    hideLoader()
                }

                override fun onServerError() {
                    sentFailure()
                    showErrorSnackBar(rootView, getString(R.string.error_sent_to_lbx))
                    hideLoader()
                }
            },
            setting.ipLBX,
            setting.portLBX.toInt(),
            setting.proxyLogin,
            setting.proxyPassword,
            id,
            setting.name,
            intArrayOf(2, 0, 0))
        server.start()
    }

}
