/*
 * Drives a send-session screen that toggles between an idle layout and a sending layout. It
 * filters a list of SessionInfo entries by typed or scanned text and opens a detail activity for a
 * clicked entry. Session state comes from ParcelRepository.getInstance, and hasReport(0) decides
 * which layout appears after view creation and on each resume. Start runs a chain of checks before
 * creating the report. Both send callbacks end the progress, and success also deletes stored
 * reports and returns to the idle layout.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.AppCompatEditText
import com.google.zxing.integration.android.IntentIntegrator
import pl.draterel.parcellogger.activities.SendParcelMainActivity
import pl.draterel.parcellogger.manager.SettingManager

class SendParcelFragment : BaseFragment(), OnDeviceClickListener, TextWatcher {
    /**
     * Created in onViewCreated; the start button's click handler dereferences it with !!.
     */
    private var deviceAdapter: DeviceListAdapter? = null
    /**
     * Set only by newInstance and kept by reference, so filtering never changes it; when it is
     * null, filterDevices does nothing.
     */
    private var devices: ArrayList<SessionInfo>? = null
    private lateinit var parcelManager: ParcelRepository
    /**
     * Bound to the looper of the thread that constructs the fragment; it carries scan results
     * posted from onActivityResult.
     */
    private val handler: Handler = Handler()

    /**
     * Progress ends; the parcels stay unsent and the report stays open, so the user can send them
     * again.
     */
    override fun onSendError() {
        dismissProgress()
    }

    override fun onSendSuccess() {
        dismissProgress()
        // Falls back to -1 when no report is current, and deleteAllReports is then called with
        // that id.
        val currentId: Int = if (parcelManager.currentReport != null) {
            parcelManager.currentReport!!.id
        } else {
            -1
        }
        parcelManager.parcelDatabase.pageDao().deleteAllReports(currentId)
        parcelManager.resetReport(0)
        showIdleUi()
        hideLoader()
        cacheTitle()
        AppLogger.showSnackbar(this, rootView, getString(R.string.send_process_success))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        // parseActivityResult returns null for other request codes, and contents is null when no
        // barcode came back.
        if (scanResult != null && scanResult.contents != null) {
            val contents = scanResult.contents
            // The update is posted, so the search field changes after onActivityResult returns.
            // Any exception, such as requireView failing when there is no view, is swallowed.
            handler.post {
                try {
                    val mEditTextSearch = requireView().findViewById<AppCompatEditText>(R.id.editTextSearch)
                    mEditTextSearch.setText(contents)
                    filterDevices(contents)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * The sending layout makes the list, progress, cancel and end buttons and search field visible
     * and hides the start button; showIdleUi sets the exact opposite.
     */
    private fun showSendingUi() {
        val mView = requireView()
        val mListView = mView.findViewById<ListView>(R.id.listViewDevices)
        mListView.visibility = View.VISIBLE
        val mProgressLayout = mView.findViewById<LinearLayout>(R.id.progressView)
        mProgressLayout.visibility = View.VISIBLE
        val mButtonsLayout = requireView()
            .findViewById<LinearLayout>(R.id.buttonsSend)
        mButtonsLayout.visibility = View.VISIBLE
        mView.findViewById<ImageButton>(R.id.buttonCancelSend).visibility =
            View.VISIBLE
        mView.findViewById<Button>(R.id.buttonEndSend)
            .visibility = View.VISIBLE
        mView.findViewById<Button>(R.id.buttonStartSend)
            .visibility = View.GONE
        val buttonSearch: View = requireView().findViewById(R.id.editTextSearch)
        buttonSearch.visibility = View.VISIBLE
    }

    private fun showIdleUi() {
        val mView = requireView()
        val mListView = mView.findViewById<ListView>(R.id.listViewDevices)
        mListView.visibility = View.GONE
        val mProgressLayout = mView.findViewById<LinearLayout>(R.id.progressView)
        mProgressLayout.visibility = View.GONE
        val mButtonsLayout = requireView()
            .findViewById<LinearLayout>(R.id.buttonsSend)
        mButtonsLayout.visibility = View.GONE
        mView.findViewById<ImageButton>(R.id.buttonCancelSend).visibility =
            View.GONE
        mView.findViewById<Button>(R.id.buttonEndSend)
            .visibility = View.GONE
        mView.findViewById<Button>(R.id.buttonStartSend)
            .visibility = View.VISIBLE
        val buttonSearch: View = requireView().findViewById(R.id.editTextSearch)
        buttonSearch.visibility = View.GONE
    }

    /**
     * Set in onCreateView and used as the anchor view for snackbars.
     */
    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.activity_send_selection, container, false)
        return rootView
    }

    /**
     * Cancels the inherited job and drops every pending handler post, so queued scan results don't
     * run after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // context!! requires the fragment to be attached at this point.
        parcelManager = ParcelRepository.getInstance(context!!)
        val mView = requireView()
        mView.findViewById<Button>(R.id.buttonStartSend).visibility = View.VISIBLE
        mView.findViewById<Button>(R.id.buttonEndSend).visibility = View.GONE
        mView.findViewById<ImageButton>(R.id.buttonCancelSend).visibility =
            View.GONE
        mView.findViewById<ImageButton>(R.id.buttonCancelSend).setOnClickListener {
            ConfirmDialogFragment(CancelSendCallback(this@SendParcelFragment), getString(R.string.confirm_cancel_send),
                getString(R.string.label_yes), getString(R.string.label_no))
                .show(activity!!.supportFragmentManager, "Dialog")
        }

        // Start proceeds only if checkLocationPermission passes, a name and a server address are
        // configured, and hasReport(1) is false. Each failed setting check shows a snackbar with a
        // go action.
        mView.findViewById<Button>(R.id.buttonStartSend).setOnClickListener {
            if (checkLocationPermission()) {
                val settingManager = SettingManager.load(activity!!)
                val name = settingManager.name
                if (name.isEmpty()) {
                    AppLogger.showSnackbarAction(this, rootView, getString(R.string.error_settings), getString(R.string.go), MainActivityClickListener(this))
                } else {
                    val lbxIp = settingManager.ipLBX
                    if (lbxIp.isEmpty()) {
                        AppLogger.showSnackbarAction(this, rootView, getString(R.string.error_config_server), getString(R.string.go), ErrorConfigListener(this))
                    } else {
                        if (parcelManager.hasReport(1)) {
                            AppLogger.showSnackbarAction(this, rootView,
                                getString(R.string.receive_in_progress), getString(R.string.go), ReceiveInProgressListener(this))
                        } else {
                            // Starting caches the title, calls addParcel(0) and createReport(0),
                            // empties the list shown, and switches to the sending layout with the
                            // loader.
                            cacheTitle()
                            parcelManager.addParcel(0)
                            parcelManager.createReport(0)
                            deviceAdapter!!.dataset = ArrayList()
                            deviceAdapter!!.notifyDataSetChanged()

                            deviceAdapter!!.notifyDataSetChanged()
                            showSendingUi()
                            showLoader()
                        }
                    }
                }
            }
        }
        // Ending needs a yes/no confirmation handled by CloseCallback.
        mView.findViewById<Button>(R.id.buttonEndSend).setOnClickListener { // ConfirmDialogFragment
            ConfirmDialogFragment(CloseCallback(this@SendParcelFragment), getString(R.string.send_confirm_end),
                getString(R.string.label_yes), getString(R.string.label_no))
                .show(activity!!.supportFragmentManager, "Dialog")
        }

        // buttons
        mView.findViewById<ImageButton>(R.id.buttonScan).setOnClickListener {
            // Scanning accepts only one-dimensional barcode formats, with an empty prompt, a beep
            // and the barcode image kept. Launching from the fragment delivers the result to its
            // onActivityResult.
            val integrator = IntentIntegrator(activity)
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
            integrator.setPrompt("")
            integrator.setBeepEnabled(true)
            integrator.setBarcodeImageEnabled(true)
            // onActivityResult passes the returned request code to
            // IntentIntegrator.parseActivityResult.
            startActivityForResult(integrator.createScanIntent(), IntentIntegrator.REQUEST_CODE)
        }

        // list
        deviceAdapter = DeviceListAdapter(context!!, devices, this)
        val mListView = view.findViewById<ListView>(R.id.listViewDevices)
        mListView.adapter = deviceAdapter
        // The tapped item is cast to SessionInfo, so the adapter must hold only SessionInfo
        // entries.
        mListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onDeviceClick(parent.getItemAtPosition(position) as SessionInfo) }
        view.findViewById<AppCompatEditText>(R.id.editTextSearch).addTextChangedListener(this)

        if (parcelManager.hasReport(0)) {
            // keep running
            showSendingUi()
        } else {
            // not selected Send
            showIdleUi()
            // In this branch hasReport(0) is false, so the loader is hidden only when hasReport(1)
            // holds.
            if (parcelManager.hasReport(1) || parcelManager.hasReport(0)) {
                hideLoader()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Repeats the layout choice from onViewCreated; while sending, it also shows the loader
        // and refreshes the list.
        if (parcelManager.hasReport(0)) {
            showLoader()
            showSendingUi()
            deviceAdapter?.notifyDataSetChanged()
        } else {
            showIdleUi()
            if (parcelManager.hasReport(1) || parcelManager.hasReport(0)) {
                hideLoader()
            }
        }
    }

    /**
     * Uses a case-sensitive substring match on the session id's text or on rawArchiveName. An
     * empty search keeps every entry, and "12" matches an id whose text is 3120.
     */
    private fun filterDevices(search: String) {
        val filteredList: MutableList<SessionInfo> = ArrayList()
        if (devices != null) {
            for (device in devices!!) {
                if (device.sessionId.toString().contains(search) || device.rawArchiveName != null && device.rawArchiveName!!.contains(search)) {
                    filteredList.add(device)
                }
            }
            // The adapter gets a new list each time, so the full devices list survives every
            // filter. The cast holds because filteredList is created as an ArrayList.
            deviceAdapter?.dataset = filteredList as ArrayList<SessionInfo>
            deviceAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Hides the loader, then opens SendParcelMainActivity with the entry under the extra key
     * "device" and a slide transition.
     */
    override fun onDeviceClick(device: SessionInfo) {
        hideLoader()
        val intentOpen = Intent(activity, SendParcelMainActivity::class.java)
        intentOpen.putExtra("device", device)
        startActivity(intentOpen)
        activity?.overridePendingTransition(R.anim.slide_new_in, R.anim.slide_new_out)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Each edit re-filters the list using the whole current text of the search field.
     */
    override fun afterTextChanged(s: Editable) {
        filterDevices(s.toString())
    }

    companion object {
        const val initialState = 0

        fun newInstance(devices: ArrayList<SessionInfo>): SendParcelFragment {
            val fragment = SendParcelFragment()
            fragment.devices = devices
            return fragment
        }
    }
}
