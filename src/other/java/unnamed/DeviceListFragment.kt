/*
 * Shows a searchable list of SessionInfo entries and switches between two layouts. The receive
 * layout shows only the start button. The send layout shows the list, search field, progress view
 * and end button. Which layout appears depends on parcelManager.hasReport(1), checked on view
 * creation and changed by the start and cancel paths. Search text, typed or filled in from a 1D
 * barcode scan, narrows the adapter's items taken from the full devices list. Picking an entry
 * opens ParcelReportActivity or ReceiveParcelActivity depending on parcelManager.sentIds.
 */
package unnamed

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.snackbar.Snackbar
import com.google.zxing.integration.android.IntentIntegrator

import pl.draterel.parcellogger.activities.ParcelReportActivity
import pl.draterel.parcellogger.activities.ReceiveParcelActivity
import pl.draterel.parcellogger.manager.SettingManager

/**
 * parcelManager must be set in onViewCreated before onResume, a selection or the start button
 * runs.
 */
class DeviceListFragment : BaseFragment(), DeviceListAdapter2.DeviceSelectListener, TextWatcher {
    /**
     * The list that is shown; filterDevices replaces its items with a filtered copy while devices
     * keeps the full set.
     */
    var adapter: DeviceListAdapter2? = null
    /**
     * Unfiltered source for filterDevices; while it is null, filtering does nothing and the
     * adapter keeps its current items.
     */
    var devices: ArrayList<SessionInfo>? = null
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment.
     */
    val handler: Handler = Handler()
    /**
     * Null until onViewCreated; onResume, onDeviceSelected and the start button dereference it
     * with !!, so they throw if it is still unset.
     */
    var parcelManager: ParcelRepository? = null
    /**
     * Set in onCreateView and used as the anchor view for the snackbars.
     */
    var rootView: View? = null
    /**
     * Refilters on every edit, always starting from the full devices list, so deleting characters
     * widens the result again.
     */
    override fun afterTextChanged(s: Editable) {
        filterDevices(s.toString())
    }

    /**
     * Empty TextWatcher callbacks; filtering reacts only after the text has changed.
     */
    override fun beforeTextChanged(
        s: CharSequence,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    /**
     * Wires the buttons and the list, then picks the starting layout; the visibility set first is
     * overwritten by showSendLayout or showReceiveLayout at the end.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        // context!! throws if the fragment is not attached.
        parcelManager = ParcelRepository.getInstance(context!!)
        requireView().findViewById<View>(R.id.buttonStartReceive).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.buttonEndSend).visibility = View.GONE
        requireView().findViewById<View>(R.id.buttonStartReceive)
            .setOnClickListener(View.OnClickListener {
                // Without location permission the tap does nothing further.
                if (checkLocationPermission()) {
                    val settingManager = SettingManager.load(activity!!)
                    // Checks run in order: name, then ipLBX, then an existing report 0. The first
                    // check that fails shows its snackbar and ends the handler, so each tap shows
                    // at most one message.
                    if (settingManager.name.isEmpty()) {
                        showSnackbarWithAction(
                            this,
                            rootView,
                            this.getString(R.string.error_settings),
                            this.getString(R.string.go),
                            GoToSettingsAction(this)
                        )
                        return@OnClickListener
                    }
                    if (settingManager.ipLBX.isEmpty()) {
                        showSnackbarWithAction(
                            this,
                            rootView,
                            this.getString(R.string.error_config_server),
                            this.getString(R.string.go),
                            GoToServerConfigAction(this)
                        )
                        return@OnClickListener
                    }
                    // The cache is cleared before the report 0 check, so it is cleared even when
                    // starting is then refused.
                    clearCache()
                    if (parcelManager!!.hasReport(0)) {
                        val snackbar = Snackbar.make(
                            rootView!!,
                            getString(R.string.can_receive_parcel),
                            Snackbar.LENGTH_LONG
                        )
                        snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                            .setTextColor(Color.WHITE)
                        snackbar.setAction(
                            this.getString(R.string.go),
                            RetryAction(this)
                        )
                        snackbar.show()
                        return@OnClickListener
                    }
                    // Creating report 1 puts the screen into send mode; onViewCreated and onResume
                    // read hasReport(1) to restore the send layout and the loader.
                    parcelManager?.addParcel(1)
                    parcelManager?.createReport(1)
                    // Empties the list before the loader shows, so entries from an earlier run are
                    // not displayed.
                    adapter!!.items = ArrayList()
                    adapter!!.notifyDataSetChanged()
                    adapter?.notifyDataSetChanged()
                    showSendLayout()
                    showLoader()
                }
            })
        requireView().findViewById<View>(R.id.buttonEndSend).setOnClickListener {
            val confirmDialogFragment = ConfirmDialogFragment(FoundResultAction(this), getString(R.string.coming_back), getString(R.string.cancel), getString(R.string.ok))
            confirmDialogFragment.show(
                activity!!.supportFragmentManager,
                "Dialog"
            )
        }
        adapter = DeviceListAdapter2(context, devices, this)
        requireView().findViewById<ListView>(R.id.listViewDevices).adapter = adapter
        requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).addTextChangedListener(this)
        // Takes the item from the adapter at the clicked position, so after filtering it is the
        // filtered entry, not devices[i].
        requireView().findViewById<ListView>(R.id.listViewDevices)
            .onItemClickListener =
            AdapterView.OnItemClickListener { adapterView: AdapterView<*>?,
                                              view: View?,
                                              i: Int,
                                              l: Long ->
                onDeviceSelected(adapterView!!.getItemAtPosition(i) as SessionInfo)
            }
        requireView().findViewById<View>(R.id.buttonScan).setOnClickListener {
            // Limits scanning to 1D barcode formats; the result comes back through
            // onActivityResult with IntentIntegrator.REQUEST_CODE.
            val intentBuilder = IntentIntegrator(activity)
            intentBuilder.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
            intentBuilder.setPrompt("")
            intentBuilder.setBeepEnabled(true)
            intentBuilder.setBarcodeImageEnabled(true)
            startActivityForResult(intentBuilder.createScanIntent(), IntentIntegrator.REQUEST_CODE)
        }
        // Cancelling reuses onSendSuccess, so it resets report 1 and returns to the receive layout
        // just as a finished send does.
        requireView().findViewById<View>(R.id.buttonCancelReceive)
            .setOnClickListener { v: View? ->
                onSendSuccess()
            }
        // A report 1 that was never reset brings the send layout back when the view is recreated.
        if (parcelManager!!.hasReport(1)) {
            showSendLayout()
        } else {
            showReceiveLayout()
            // Re-reads both reports and hides the loader if either one exists; report 1 was absent
            // just before this check.
            if (parcelManager!!.hasReport(1) || parcelManager!!.hasReport(0)) {
                hideLoader()
            }
        }
    }

    /**
     * Shared ending for success, onSendError and the cancel button; resetting report 1 makes later
     * hasReport(1) checks choose the receive layout.
     */
    override fun onSendSuccess() {
        parcelManager?.resetReport(1)
        showReceiveLayout()
        clearCache()
        hideLoader()
    }

    override fun onSendError() {
        onSendSuccess()
    }

    /**
     * Sets exactly the opposite visibilities of showReceiveLayout across the same six views, so
     * the two methods must be changed together.
     */
    fun showSendLayout() {
        requireView().findViewById<View>(R.id.listViewDevices).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.progressView).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.buttonsSend).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.editTextSearch).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.buttonEndSend).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.buttonStartReceive).visibility = View.GONE
    }

    fun showReceiveLayout() {
        requireView().findViewById<View>(R.id.listViewDevices).visibility = View.GONE
        requireView().findViewById<View>(R.id.progressView).visibility = View.GONE
        requireView().findViewById<View>(R.id.buttonsSend).visibility = View.GONE
        requireView().findViewById<View>(R.id.editTextSearch).visibility = View.GONE
        requireView().findViewById<View>(R.id.buttonEndSend).visibility = View.GONE
        requireView().findViewById<View>(R.id.buttonStartReceive).visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // While report 1 exists, the loader is shown again each time the screen resumes.
        if (parcelManager!!.hasReport(1)) {
            showLoader()
            adapter?.notifyDataSetChanged()
        }
        // The !! after size() throws if parcelManager is still null.
        val size = parcelManager?.sentIds?.size()!!
        // Hides the cancel button once sentIds holds any entry; for example, size 1 hides it and
        // size 0 shows it.
        if (size > 0) {
            requireView().findViewById<View>(R.id.buttonCancelReceive).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.buttonCancelReceive).visibility = View.VISIBLE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_receive_parcel, viewGroup, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDeviceSelected(device: SessionInfo) {
        // The loader is hidden and Bluetooth is turned off through setBluetoothEnabled before
        // leaving the screen.
        hideLoader()
        setBluetoothEnabled(activity, false)
        val intent: Intent
        // A session marked in sentIds opens the report with its latest received parcel, and
        // parcelId is put as null if there is none. Any other session opens ReceiveParcelActivity.
        if (parcelManager!!.sentIds.get(device.sessionId)) {
            intent = Intent(activity, ParcelReportActivity::class.java)
            val latestReceivedParcel: Parcel? =
                parcelManager?.getLatestReceivedParcel(device.sessionId)
            intent.putExtra("parcelId", latestReceivedParcel?.id)
        } else {
            intent = Intent(activity, ReceiveParcelActivity::class.java)
        }
        // Both target activities get the selected SessionInfo as the device extra.
        intent.putExtra("device", device)
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right_left)
    }

    /**
     * Keeps devices whose session id or rawArchiveName contains str. Matching is case-sensitive,
     * an empty str keeps all, and a null rawArchiveName never matches.
     */
    fun filterDevices(str: String) {
        // A new list is built on each call, so devices itself is never narrowed; for example,
        // sessionId 1234 with str "23" matches through its string form.
        val arrayList = ArrayList<SessionInfo>()
        if (devices != null) {
            for (i in devices!!.indices) {
                val device = devices!![i]
                if (device.sessionId.toString().contains(str) ||
                    device.rawArchiveName?.contains(str) == true
                ) {
                    arrayList.add(device)
                }
            }
            // Without an adapter, the filtered list is discarded.
            if (adapter != null) {
                adapter!!.items = arrayList
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onActivityResult(i: Int, i2: Int, intent: Intent?) {
        // parseActivityResult returns null for request codes other than the scanner's, and
        // contents is null when the scan was cancelled; both cases return early.
        val parseResult = IntentIntegrator.parseActivityResult(i, i2, intent)
        val contents = parseResult?.contents
        if (parseResult == null || contents == null) {
            return
        }
        // The update is posted to handler and runs later. Any exception, such as requireView
        // failing once the view is gone, is swallowed, and the search text simply stays unchanged.
        handler.post(Runnable {
            try {
                requireView().findViewById<AppCompatEditText>(R.id.editTextSearch)
                    .setText(contents)
                filterDevices(contents)
            } catch (e: Throwable) {
            }
        })
    }

    companion object {
        const val INITIAL_POSITION = 0
    }
}
