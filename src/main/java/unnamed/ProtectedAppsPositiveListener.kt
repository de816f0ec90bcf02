package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences

/**
 * The protected-apps dialog's settings button: opens the system's protected-apps screen and
 * stores under key that the message was handled.
 */
class ProtectedAppsPositiveListener(private val activity: Activity, private val editor: SharedPreferences.Editor,
                                    private val key: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.startActivity(Intent().setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"))
        editor.putBoolean(key, true).apply()
    }
}
