/*
 * Base fragment whose helpers act on a hosting BaseMainActivity. They keep one progress dialog on
 * the activity, switch BLE scanning as the loader, clear the device cache and check location
 * settings. The fragment is also a coroutine scope on the Main dispatcher, tied to a Job created
 * in onCreate and cancelled in onDestroy. sendToLBX uploads through UdpLbxServer and reports the
 * outcome through the overridable onSendSuccess and onSendError hooks. onFragmentResume is the
 * resume hook for subclasses.
 */
package unnamed

import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.BaseMainActivity
import pl.draterel.parcellogger.manager.SettingManager

open class BaseFragment : Fragment(), CoroutineScope {

    /**
     * Must be set by onCreate before coroutineContext is read; cancelled in onDestroy.
     */
    lateinit var job: Job

    /**
     * Errors from dismiss are swallowed and the field is cleared anyway. It does nothing when the
     * host is not a BaseMainActivity.
     */
    fun dismissProgress() {
        if (activity is BaseMainActivity) {
            val activity = this.activity as BaseMainActivity
            if (activity.progressDialog != null) {
                try {
                    activity.progressDialog?.dismiss()
                } catch (e: Exception) {
                }

            }
            activity.progressDialog = null
        }
    }

    /**
     * Any existing dialog is dismissed first, so the activity tracks a single non-cancelable
     * dialog. Unlike showLoader, it does nothing silently for other hosts.
     */
    fun showProgress(message: String) {
        if (activity is BaseMainActivity) {
            val activity = this.activity as BaseMainActivity
            if (activity.progressDialog != null) {
                try {
                    activity.progressDialog?.dismiss()
                } catch (e: Exception) {
                }

                activity.progressDialog = null
            }
            if (activity.progressDialog == null) {
                activity.progressDialog = ProgressDialog(activity)
                activity.progressDialog?.setCancelable(false)
                activity.progressDialog?.setMessage(message)
                activity.progressDialog?.show()
            }
        }
    }


    /**
     * Throws AssertionError unless activity is a BaseMainActivity; here the loader is
     * scanLeDevice(true).
     */
    fun showLoader() {
        if (activity is BaseMainActivity) {
            val activity = this.activity as BaseMainActivity
            activity.scanLeDevice(true)
        } else {
            throw AssertionError("Need to extends BaseMainActivity")
        }
    }

    fun hideLoader() {
        if (activity is BaseMainActivity) {
            val activity = this.activity as BaseMainActivity
            activity.scanLeDevice(false)
            // Passing null removes every pending callback and message on the activity's handler,
            // including ones posted by other code.
            activity.handler.removeCallbacksAndMessages(null)
        } else {
            throw AssertionError("Need to extends BaseMainActivity")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // job is lateinit, so reading coroutineContext before this runs throws
        // UninitializedPropertyAccessException.
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the parent job cancels every coroutine launched in this scope.
        job.cancel()
    }

    override fun onResume() {
        super.onResume()
        onFragmentResume()
    }

    open fun onFragmentResume() {

    }

    /**
     * Coroutines launched here run on Main as children of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.plus(job)


    /**
     * With no LBX IP, the send counts as an immediate success. Otherwise a progress dialog opens
     * and a UdpLbxServer sends the data. Every callback path except onStopped ends in one of the
     * hooks and dismisses the progress dialog.
     */
    internal fun sendToLBX(view: View) {
        // Throws if the fragment is not attached to an activity.
        val activity: FragmentActivity = this.activity!!

        val setting = SettingManager.load(activity)

        if (setting.ipLBX.isEmpty()) {
            onSendSuccess()
            return
        }
        val message = getString(R.string.sending)
        showProgress(message)
        val serialNumber = Utils.getSystemId(activity, true)

        if (serialNumber != null && serialNumber.isNotEmpty()) {
            // Integer.parseInt throws NumberFormatException on a non-numeric serial or port,
            // before any listener is created.
            val convertedSerial = Integer.parseInt(serialNumber)

            val lbxServer = UdpLbxServer(context, object : UdpLbxServer.StateListener {
                // onReady is handled as a failure: error hook, snackbar, then dismissal.
                override fun onReady() {
                    onSendError()
                    AppLogger.showSnackbar(this@BaseFragment, view, getString(R.string.error_sent_to_lbx))
                    dismissProgress()
                }

                override fun onStopped() {

                }

                override fun onFinished(success: Boolean) {
                    if (success) {
                        onSendSuccess()
                    } else {
                        onSendError()
                        AppLogger.showSnackbar(this@BaseFragment, view, getString(R.string.error_sent_to_lbx))
                    }
                    dismissProgress()
                }
            }, setting.ipLBX, Integer.parseInt(setting.portLBX), setting.proxyLogin, setting.proxyPassword, convertedSerial, setting.name, intArrayOf(2,0,0))

            lbxServer.startServer(0, 0, 0, 0, 0, 0)

        } else {
            // A null or empty serial reports an error without contacting the server.
            onSendError()
            AppLogger.showSnackbar(this@BaseFragment, view, getString(R.string.error_sent_to_lbx))
            dismissProgress()
        }

    }

    open fun onSendSuccess() {

    }

    open fun onSendError() {

    }

    fun checkLocationPermission(): Boolean {
        // On API 23 and later with location off, a confirmation dialog is shown and false is
        // returned so the caller stops. Below API 23 the result is always true.
        if (Build.VERSION.SDK_INT >= 23 && !Utils.isLocationEnabled(context)) {
            // Ask the user to turn location on
            val locationSettingsDialog = ConfirmDialogFragment(LocationSettingsListener(this), getString(R.string.location_detection_rationale), getString(R.string.no), getString(R.string.yes))
            val activity: FragmentActivity = this.activity!!
            // Confirming the dialog makes LocationSettingsListener open the system location
            // settings screen.
            locationSettingsDialog.show(activity.supportFragmentManager, "Dialog")
            return false
        }
        return true
    }

    fun clearCache() {
        // Throws AssertionError unless activity is a BaseMainActivity; a null deviceMap is left as
        // is.
        when (activity) {
            is BaseMainActivity -> {
                val mainActivity: BaseMainActivity = activity as BaseMainActivity
                mainActivity.deviceMap?.clear()
            }
            else -> throw AssertionError("Need to extends BaseMainActivity")
        }
    }

}
