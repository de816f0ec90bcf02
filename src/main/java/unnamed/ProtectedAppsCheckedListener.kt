package unnamed

import android.content.SharedPreferences
import android.widget.CompoundButton

/**
 * "Don't show again" on the protected-apps dialog: stores the box's state under key.
 */
class ProtectedAppsCheckedListener(private val editor: SharedPreferences.Editor, private val key: String) :
        CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        editor.putBoolean(key, isChecked).apply()
    }
}
