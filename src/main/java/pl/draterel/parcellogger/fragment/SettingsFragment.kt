/*
 * Shows a settings form (device name, LBX address and port, proxy login and password), fills it
 * from stored preferences when the view is created, and saves it on the save button after
 * validation. onCreateView inflates the layout, onViewCreated calls loadSettings and wires the
 * button, and the button runs validateSettings and then saveSettings. Reading goes through the
 * static SettingManager.loadFromSharedPreferences, while writing goes through the settingManager
 * field. All field access uses requireView, so these methods need the view to exist.
 */
package pl.draterel.parcellogger.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.closeKeyboard
import pl.draterel.parcellogger.manager.SettingManager
import pl.draterel.parcellogger.showSnackBar

class SettingsFragment : Fragment(), TextWatcher, AdapterView.OnItemSelectedListener {

    companion object {
        /**
         * Returns a new fragment with no arguments; all state comes from stored preferences when
         * the view is created.
         */
        fun newInstance() = SettingsFragment()
    }

    /**
     * Kept so saveSettings can anchor its snackbar on the inflated layout.
     */
    private var rootView: View? = null
    /**
     * saveSettings copies the trimmed form values into this object before calling
     * saveToSharedPreferences on it.
     */
    private val settingManager = SettingManager()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here, not in onCreateView, because loadSettings uses requireView, which only
        // returns the view after onCreateView has returned it.
        loadSettings()

        requireView().findViewById<TextInputEditText>(R.id.editTextDevName).addTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(R.id.editTextLBXIP).addTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(R.id.editTextLBXPort).addTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(R.id.editTextProxyLogin).addTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(R.id.editTextProxyPassword).addTextChangedListener(this)
        requireView().findViewById<MaterialButton>(R.id.buttonSettingsSave).setOnClickListener {
            // Saving and closing the keyboard happen only when every check passes; on failure the
            // field errors stay visible and nothing is stored.
            if (validateSettings()) {
                saveSettings()
                closeKeyboard()
            }
        }
    }

    private fun validateSettings(): Boolean {
        // Every check runs and sets its own error instead of returning early, so all bad fields
        // are flagged in one pass.
        var error = false
        val devName = requireView().findViewById<TextInputLayout>(R.id.textInputLayoutDevName)
        val ipLBX = requireView().findViewById<TextInputLayout>(R.id.textInputLayoutLBXIP)
        val portLBX = requireView().findViewById<TextInputLayout>(R.id.textInputLayoutLBXPort)
        // Errors from an earlier press are cleared first, so only failures from this pass are
        // shown.
        devName.error = null
        ipLBX.error = null
        portLBX.error = null
        // Values are trimmed, so a name of only spaces counts as empty; the port is a var because
        // a default may be written into it below.
        val paramDevName = requireView().findViewById<TextInputEditText>(R.id.editTextDevName).text.toString().trim()
        val paramLBXIP = requireView().findViewById<TextInputEditText>(R.id.editTextLBXIP).text.toString().trim()
        var paramLBXPort = requireView().findViewById<TextInputEditText>(R.id.editTextLBXPort).text.toString().trim()
        if (paramDevName.isEmpty()) {
            devName.error = getString(R.string.error_empty_name)
            error = true
        }
        // An empty address is allowed; a non-empty one passes if it matches either the IP address
        // pattern or the web URL pattern.
        if (paramLBXIP.isNotEmpty() && !Patterns.IP_ADDRESS.matcher(paramLBXIP).matches() && !Patterns.WEB_URL.matcher(paramLBXIP).matches()) { ipLBX.error = getString(R.string.error_ip); error = true }
        // An LBX address without a port gets the default port filled in
        if (paramLBXIP.isNotEmpty() && paramLBXPort.isEmpty()) { paramLBXPort = "19522"; requireView().findViewById<TextInputEditText>(R.id.editTextLBXPort).setText(paramLBXPort) }
        // A port with no address is reported on the address field, and the port range check below
        // is then skipped.
        if (paramLBXIP.isEmpty() && paramLBXPort.isNotEmpty()) { ipLBX.error = getString(R.string.error_ip); error = true }
        if (paramLBXIP.isNotEmpty()) {
            try {
                // Example: port "80" is below 1000, and "70000" is above 65535; both reset the
                // field to 19522 and fail. Validation still returns false, so the user must press
                // save again to store the corrected port.
                if (paramLBXPort.toInt() < 1000 || paramLBXPort.toInt() > 65535) {
                    requireView().findViewById<TextInputEditText>(R.id.editTextLBXPort).setText("19522")
                    portLBX.error = getString(R.string.error_port_number, 19522); error = true
                }
            } catch (e: NumberFormatException) {
                requireView().findViewById<TextInputEditText>(R.id.editTextLBXPort).setText("19522")
                portLBX.error = getString(R.string.error_port_number, 19522); error = true
            }
        }
        return !error
    }

    private fun loadSettings() {
        val context = requireActivity()
        // Saving writes all five fields into the field instance, not into this one.
        val settings = SettingManager.loadFromSharedPreferences(context)
        requireView().findViewById<TextInputEditText>(R.id.editTextDevName).setText(settings.name)
        requireView().findViewById<TextInputEditText>(R.id.editTextLBXIP).setText(settings.ipLBX)
        requireView().findViewById<TextInputEditText>(R.id.editTextLBXPort).setText(settings.portLBX)
        requireView().findViewById<TextInputEditText>(R.id.editTextProxyLogin).setText(settings.proxyLogin)
        requireView().findViewById<TextInputEditText>(R.id.editTextProxyPassword).setText(settings.proxyPassword)
    }

    private fun saveSettings() {
        // Trims the same way as validation; the proxy login and password are stored without any
        // checks.
        settingManager.name = requireView().findViewById<TextInputEditText>(R.id.editTextDevName).text.toString().trim()
        settingManager.proxyLogin = requireView().findViewById<TextInputEditText>(R.id.editTextProxyLogin).text.toString().trim()
        settingManager.proxyPassword = requireView().findViewById<TextInputEditText>(R.id.editTextProxyPassword).text.toString().trim()
        settingManager.ipLBX = requireView().findViewById<TextInputEditText>(R.id.editTextLBXIP).text.toString().trim()
        settingManager.portLBX = requireView().findViewById<TextInputEditText>(R.id.editTextLBXPort).text.toString().trim()
        settingManager.saveToSharedPreferences(activity)
        val saveSnackBarMessage = getString(R.string.settings_saved)
        showSnackBar(rootView, saveSnackBarMessage)
    }

    /**
     * The listener methods have empty bodies, so registering the fragment as a text watcher does
     * not change the form; checks run only on the save button.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {}
    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
