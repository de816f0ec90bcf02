/*
 * Settings screen that fills its text fields from SettingManager.load and validates them when Save
 * is pressed. Values are written through a SettingManager instance only if every check passes. The
 * device name is required. A non-empty LBX address must match an IP or a web URL, a port without
 * an address is rejected, and the port is reset to 19522 when it is missing, not numeric or
 * outside 1000 to 65535 while an address is set. The text watcher and item selection callbacks are
 * empty.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView

import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.fragment_settings.*

import pl.draterel.parcellogger.manager.SettingManager

class SettingsFragment : Fragment(), TextWatcher, AdapterView.OnItemSelectedListener{

    private var rootView: View? = null
    /**
     * Used only for saving, so each of its five fields is set from the inputs before save.
     */
    private val settingManager = SettingManager()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws if the fragment is not attached to an activity.
        val settings = SettingManager.load(activity!!)
        editTextDevName.setText(settings.name)
        editTextLBXIP.setText(settings.ipLbx)
        editTextLBXPort.setText(settings.portLbx)
        editTextProxyLogin.setText(settings.proxyLogin)
        editTextProxyPassword.setText(settings.proxyPassword)
        editTextDevName.addTextChangedListener(this)
        editTextLBXIP.addTextChangedListener(this)
        editTextLBXPort.addTextChangedListener(this)
        editTextProxyLogin.addTextChangedListener(this)
        editTextProxyPassword.addTextChangedListener(this)
        buttonSettingsSave.setOnClickListener {
            var error = false

            // Clears errors from the previous press so only current failures show.
            textInputLayoutDevName.error = null
            textInputLayoutLBXIP.error = null
            textInputLayoutLBXPort.error = null

            // Check if string params are valid
            val devName = editTextDevName.text.toString().trim()
            val lbxIp = editTextLBXIP.text.toString().trim()
            val lbxPort =  editTextLBXPort.text.toString().trim()
            if (devName.isEmpty()) {
                textInputLayoutDevName.error = getString(R.string.devNameIsEmpty)
                error = true
            }
            if (lbxIp.isNotEmpty() && !Patterns.IP_ADDRESS.matcher(lbxIp).matches() && !Patterns.WEB_URL.matcher(lbxIp).matches()) {
                textInputLayoutLBXIP.error = getString(R.string.lbxIpIsWrong)
                error = true
            }
            // Only the field is filled in here; lbxPort stays empty, so toInt below throws and the
            // save fails. A second press then succeeds with 19522.
            if (lbxIp.isNotEmpty() && lbxPort.isEmpty()) {
                editTextLBXPort.setText("19522")
            }
            if (lbxIp.isEmpty() && lbxPort.isNotEmpty()) {
                textInputLayoutLBXIP.error = getString(R.string.lbxIpIsWrong)
                error = true
            }
            if (lbxIp.isNotEmpty()) {
                try {
                    // For example, "80" or "70000" is replaced with 19522 and blocks saving.
                    if (lbxPort.toInt() < 1000 || lbxPort.toInt() > 65535) {
                        editTextLBXPort.setText("19522")
                        textInputLayoutLBXPort.error = resources.getString(R.string.lbxPortRange,19522)
                        error = true
                    }
                }
                catch (ex: NumberFormatException){
                    editTextLBXPort.setText("19522")
                    textInputLayoutLBXPort.error = resources.getString(R.string.lbxPortRange,19522)
                    error = true
                }
            }

            // save settings
            if (!error) {
                // Values are re-read from the fields rather than the locals; since any error
                // blocks this branch, they match what was validated.
                settingManager.name = editTextDevName.text.toString().trim()
                settingManager.proxyLogin = editTextProxyLogin.text.toString().trim()
                settingManager.proxyPassword = editTextProxyPassword.text.toString().trim()
                settingManager.ipLbx = editTextLBXIP.text.toString().trim()
                settingManager.portLbx = editTextLBXPort.text.toString().trim()
                settingManager.save(activity)
                AppLogger.showSnackbar(this, rootView, getString(R.string.settings_saved))
                // hide the soft keyboard
                val imm:InputMethodManager  = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard only when some view currently has focus.
                activity?.currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
            }
        }

    }

    /**
     * These text and selection callbacks are intentionally empty, so registering the watchers has
     * no effect.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, replacedCount: Int, count: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
