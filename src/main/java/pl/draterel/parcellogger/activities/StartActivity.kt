/*
 * Serves as the launch screen: it shows a version line, sends button taps to the contact, help and
 * main screens, and lets the main screen open only once fine-location permission is granted.
 * onClickStart asks for the permission with request code 1, and onRequestPermissionsResult either
 * calls onClickStart again or shows an error dialog. onCreate registers a local "close-logger"
 * receiver that finishes the activity, and onDestroy unregisters it. onCreate may also show a
 * protected-apps prompt, and the flag that stops the prompt is kept in the "ProtectedApps"
 * preferences.
 */
package pl.draterel.parcellogger.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Date
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.common.Utils
import pl.draterel.parcellogger.dialogs.MessageDialog
import unnamed.ProtectedAppsCheckedListener
import unnamed.ProtectedAppsPositiveListener

class StartActivity : AppCompatActivity() {

    /**
     * Finds the calling process's user handle by reflection on Process.myUserHandle, then calls
     * the user service's getSerialNumberForUser with it and returns the number as decimal text. It
     * returns an empty string when the service is null or one of the four caught reflection
     * exceptions is thrown.
     */
    private fun getSerialNumber(): String {
        val um = getSystemService(Context.USER_SERVICE)
        if (um != null) {
            try {
                @Suppress("INACCESSIBLE_TYPE")
                val userHandle = android.os.Process::class.java
                        .getMethod("myUserHandle").invoke(android.os.Process::class.java)
                // The parameter type is taken from the runtime class of the handle found above,
                // and the result is cast to Long before it is turned into text.
                val serial = um.javaClass
                        .getMethod("getSerialNumberForUser", userHandle.javaClass)
                        .invoke(um, userHandle) as Long
                return serial.toString()
            }
            catch (e: NoSuchMethodException) {
            }
            catch (e: IllegalArgumentException) {
            }
            catch (e: InvocationTargetException) {
            }
            catch (e: IllegalAccessException) {
            }
        }
        return ""
    }

    fun onClickClose(view: View) {
        finish()
    }

    fun onClickContact(view: View) {
        val intent = Intent(this, ContactActivity::class.java)
        startActivity(intent)
        // Called straight after startActivity so that the slide-up animations replace the default
        // transition for this launch; the other navigation handlers do the same.
        overridePendingTransition(R.anim.animate_slide_up_enter, R.anim.animate_slide_up_exit)
    }

    fun onClickInfo(view: View) {
        val intent = Intent(this, HelpActivity::class.java)
        // HelpActivity gets its screen title and the name of the page to show through the "title"
        // and "file" extras.
        intent.putExtra("title", getString(R.string.helpAbout))
        intent.putExtra("file", "about_app.html")
        startActivity(intent)
        overridePendingTransition(R.anim.animate_slide_up_enter, R.anim.animate_slide_up_exit)
    }

    fun onClickInstruction(view: View) {
        val intent = Intent(this, HelpListActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.animate_slide_up_enter, R.anim.animate_slide_up_exit)
    }

    fun onClickStart(view: View) {
        // Without the permission, a request is made only on API 23 and later; on older levels the
        // method just returns. The answer comes to onRequestPermissionsResult under request code
        // 1.
        if (!Utils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }

        // The id from Utils.getSystemId with flag true is saved as "systemId" in the "license"
        // preferences before MainActivity starts; apply writes it in the background.
        val systemId = Utils.getSystemId(this, true)
        val settings = getSharedPreferences("license", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("systemId", systemId)
        editor.apply()

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.animate_slide_up_enter, R.anim.animate_slide_up_exit)
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        // The returned id is not used here.
        Utils.getSystemId(this, false)

        // Without Bluetooth LE support the dialog only informs the user; setup still continues.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            val dialog = MessageDialog(
                    null,
                    getString(R.string.errorNoBleSupport),
                    null,
                    getString(R.string.ok))
            dialog.show(supportFragmentManager, "Dialog")
        }

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val textView = findViewById<TextView>(R.id.textViewStartVersion)
        // The version name is followed by a fixed build timestamp, formatted as yyyy-MM-dd HH:mm
        // in the device's time zone.
        textView.text = "${Utils.getVersionName(this)} " +
                "(${dateFormat.format(Date(1610547568234L))})"

        // The receiver is registered with the application context's manager, and onDestroy must
        // unregister the same instance from that same manager.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver,
                IntentFilter("close-logger"))

        // Huawei protected apps
        val settings = getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE)
        // The key defaults to false, so the protected-apps check runs on first launch and keeps
        // running until something sets the flag.
        val skip = settings.getBoolean("skipProtectedAppsMessage", false)
        if (!skip) {
            val editor = settings.edit()
            // check if Huawei app is present
            val huawei = Intent().apply {
                setClassName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity")
            }
            // Resolves one explicit system-manager component, and a non-empty result means that
            // screen exists. If it does not, the else branch stores true so this check is not
            // repeated.
            if (packageManager.queryIntentActivities(huawei,
                            PackageManager.MATCH_DEFAULT_ONLY).size > 0) {
                // show dialog
                val checkBox = AppCompatCheckBox(this)
                with(checkBox) {
                    text = getString(R.string.dontShowAgain)
                    // The checkbox listener and the positive-button listener share this editor and
                    // this key.
                    setOnCheckedChangeListener(ProtectedAppsCheckedListener(editor,
                            "skipProtectedAppsMessage"))
                }
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("Aplikacje chronione")
                        .setMessage(String.format("%s wymaga dodania do aplikacji chronionych w celu poprawnego dzia\u0142ania.",
                                getString(R.string.app_name)))
                        .setView(checkBox)
                        .setPositiveButton(getString(R.string.protectedAppsSettings),
                                ProtectedAppsPositiveListener(this, editor,
                                        "skipProtectedAppsMessage"))
                        .setNegativeButton(getString(R.string.no), null)
                        .show()
            }
            else {
                editor.putBoolean("skipProtectedAppsMessage", true)
                editor.apply()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Code 1 matches the request made in onClickStart, and other codes are ignored.
        if (requestCode == 1) {
            // firstOrNull makes an empty result array, as from a cancelled request, count as a
            // denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                val button = findViewById<Button>(R.id.buttonMainStart)
                // Calls onClickStart again; the permission check now passes, so the id is saved
                // and MainActivity opens.
                onClickStart(button)
            }
            else {
                // A denied location permission shows the errorNoBle message, and the user stays on
                // this screen.
                val dialog = MessageDialog(
                        null,
                        getString(R.string.errorNoBle),
                        null,
                        getString(R.string.ok))
                dialog.show(supportFragmentManager, "Dialog")
            }
        }
    }

    /**
     * Finishes this activity when a "close-logger" broadcast arrives.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }
}
