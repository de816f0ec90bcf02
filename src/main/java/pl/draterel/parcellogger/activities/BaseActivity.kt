/*
 * Base for activities that need a coroutine scope tied to their lifetime, a tagged log helper and
 * a blocking progress dialog. Coroutines launched in this scope run on the main thread and are
 * cancelled through the Job in onDestroy.
 */
package pl.draterel.parcellogger.activities

import android.annotation.SuppressLint
import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext
import pl.draterel.parcellogger.common.MMLogManager.writeLog

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity(), CoroutineScope {
    private var scope = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + scope

    private var progressDialog: ProgressDialog? = null

    fun log(log: String) {
        // A subclass named X writes "[X] text", so log lines show which screen produced them.
        writeLog("[${this.javaClass.simpleName}] $log")
    }

    fun showLoader(message: String) {
        // Any dialog already shown is dismissed first, so at most one is on screen; the new one
        // cannot be cancelled by the user and stays until hideLoader.
        hideLoader()
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setCancelable(false)
            progressDialog!!.setMessage(message)
            progressDialog!!.show()
        }
    }

    fun setLoaderMessage(message: String) {
        progressDialog?.setMessage(message)
    }

    fun hideLoader() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
