/*
 * Runs the receive side of the parcel workflow, tracked as process 1 in ParcelManager. The user
 * starts it, browses discovered devices, narrows them by typed or barcode-scanned text, and taps
 * one to open a follow-up screen. onViewCreated wires the buttons and adapter, then initView picks
 * one of two view layouts from the process state, and onResume restarts device search while the
 * process runs. The unfiltered list lives in devices; the adapter shows either that list or a
 * filtered copy of it. Ending goes through a confirmation dialog to sendToLBX, and sentSuccess and
 * sentFailure both run the same teardown.
 */
package pl.draterel.parcellogger.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.snackbar.Snackbar
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.MainActivity
import pl.draterel.parcellogger.activities.ParcelReportActivity
import pl.draterel.parcellogger.activities.ReceiveParcelActivity
import pl.draterel.parcellogger.adapters.ReceiveAdapter
import pl.draterel.parcellogger.common.Utils
import pl.draterel.parcellogger.dialogs.DialogListener
import pl.draterel.parcellogger.dialogs.MessageDialog
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.manager.SettingManager
import pl.draterel.parcellogger.model.LBDevice
import pl.draterel.parcellogger.showSnackBarWithAction

class ReceiveFragment : BaseFragment(), ReceiveAdapter.DeviceListener, TextWatcher {

    /**
     * Holds the full, unfiltered list. filterDevices always filters from this field, not from the
     * adapter's contents, so a shorter query can widen the results again.
     */
    private var devices: ArrayList<LBDevice>? = null
    private var rootView: View? = null
    private var devicesAdapter: ReceiveAdapter? = null

    /**
     * Used in onActivityResult to post the scanned-text update onto this thread's message queue
     * instead of applying it inline.
     */
    private val handler = Handler()

    private var parcelManager: ParcelManager? = null

    companion object {
        /**
         * Keeps the list in a plain field. Until a list is supplied here or by reloadData, devices
         * stays null and filterDevices changes nothing.
         */
        fun newInstance(devices: ArrayList<LBDevice>?): ReceiveFragment {
            val fragment = ReceiveFragment()
            fragment.devices = devices
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept so that the snackbars and sendToLBX can anchor to the root view.
        rootView = inflater.inflate(R.layout.fragment_receive, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before initView and onResume run, because both dereference parcelManager
        // with !!.
        parcelManager = ParcelManager.getInstance(context!!)
        // These defaults are immediately overridden by initView from the real process state.
        requireView().findViewById<Button>(R.id.buttonStartReceive).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonEndSend).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonStartReceive)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    startReceiveProcess()
                }
            })
        requireView().findViewById<Button>(R.id.buttonEndSend)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    showDialogEnd()
                }
            })
        // The fragment is its own TextWatcher, so every edit refilters the list through
        // afterTextChanged.
        requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).addTextChangedListener(this)
        devicesAdapter =
            ReceiveAdapter(
                this.context,
                devices,
                this
            )
        requireView().findViewById<ListView>(R.id.listViewDevices).setAdapter(devicesAdapter)
        requireView().findViewById<ListView>(R.id.listViewDevices)
            .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Resolves the tap against the adapter, so the position refers to the filtered
                    // list currently shown, not to devices.
                    onDeviceAction(devicesAdapter!!.getItem(position))
                }
            })
        requireView().findViewById<ImageButton>(R.id.buttonScan)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    scan()
                }
            })
        requireView().findViewById<ImageButton>(R.id.buttonCancelReceive)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Runs the same teardown as after a send, but nothing is sent first.
                    sentSuccess()
                }
            })
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Search is restarted on each resume while process 1 runs, because onDeviceAction stops it
        // before leaving for another screen.
        if (parcelManager!!.isProcessActive(1)) {
            startSearchDevices()
            devicesAdapter?.notifyDataSetChanged()
        }
        // The cancel button is shown only while no device has been read. For example, 0 read
        // leaves it visible, while 1 or more hides it, so ending then requires the confirmation
        // dialog.
        if (parcelManager?.readDevices?.size()!! > 0) {
            requireView().findViewById<ImageButton>(R.id.buttonCancelReceive).visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.buttonCancelReceive).visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that are not its own, and those go to
        // super.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // contents is null when the scan was cancelled, so nothing changes in that case.
            result.contents?.let {
                // requireView throws if the view is gone by the time this runs; the empty catch
                // drops that and any other error.
                handler.post(object : Runnable {
                    override fun run() {
                        try {
                            // setText also fires afterTextChanged, which filters with the same
                            // text before the explicit call below.
                            requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).setText(result.contents)
                            filterDevices(result.contents)
                        } catch (ex: Throwable) {
                        }
                    }
                })
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /////////////////////////////////////
    // Private methods
    /////////////////////////////////////

    private fun initView() {
        // When process 1 is active the list, progress and end button are shown; otherwise the
        // start button is shown.
        if (parcelManager!!.isProcessActive(1)) {
            setViewsProcessActivated()
        } else {
            setViewsProcessDeactivated()
            // This is reached only when process 1 is inactive, so search is stopped here only when
            // process 0 is active.
            if (parcelManager!!.isProcessActive(1) || parcelManager!!.isProcessActive(0)) {
                stopSearchDevices()
            }
        }
    }

    private fun scan() {
        val integrator = IntentIntegrator(activity)
        // Limits the scanner to one-dimensional barcodes. The result comes back through
        // onActivityResult under IntentIntegrator.REQUEST_CODE.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
        integrator.setPrompt("")
        integrator.setBeepEnabled(true)
        integrator.setBarcodeImageEnabled(true)
        startActivityForResult(integrator.createScanIntent(), IntentIntegrator.REQUEST_CODE)
    }

    /**
     * Exact inverse of setViewsProcessDeactivated; the two must stay in step when views are added.
     */
    private fun setViewsProcessActivated() {
        requireView().findViewById<ListView>(R.id.listViewDevices).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.progressView).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.buttonsSend).visibility =
            View.VISIBLE
        requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).visibility =
            View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonEndSend).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonStartReceive).visibility = View.GONE
    }

    private fun setViewsProcessDeactivated() {
        requireView().findViewById<ListView>(R.id.listViewDevices).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.progressView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.buttonsSend).visibility = View.GONE
        requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonEndSend).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonStartReceive).visibility = View.VISIBLE
    }

    private fun showDialogEnd() {
        // Only the positive click acts, calling endReceiveProcess; the selection, neutral and
        // negative callbacks do nothing.
        val dialog = MessageDialog(object : DialogListener {
            override fun onSelectedItem(index: Int) {
            }

            override fun onPositiveClick() {
                endReceiveProcess()
            }

            override fun onNeutralClick() {
            }

            override fun onNegativeClick() {
            }

        }, getString(R.string.confirm_receive), getString(R.string.no), getString(R.string.yes))

        dialog.show(
            requireActivity().supportFragmentManager,
            "Dialog"
        )
    }

    /**
     * The guards run in order: location, then device name, then server address, then whether
     * process 0 is active. Each failure returns early with a snackbar, and the two settings
     * snackbars offer a jump to settings.
     */
    private fun startReceiveProcess() {
        if (!checkLocation()) return
        val settings = SettingManager.loadFromSharedPreferences(activity!!)
        if (settings.name.isEmpty()) {
            showSnackBarWithAction(rootView,
                getString(R.string.error_settings),
                getString(R.string.go),
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        (activity as MainActivity).openSettings()
                    }
                })

            return
        }
        if (settings.ipLBX.isEmpty()) {
            showSnackBarWithAction(rootView,
                getString(R.string.error_config_server),
                getString(R.string.go),
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        (activity as MainActivity).openSettings()
                    }
                })

            return
        }
        // This runs before the process 0 check, so devices are cleared even when starting is then
        // refused.
        clearDevices()
        if (parcelManager!!.isProcessActive(0)) {
            val snackbar: Snackbar = Snackbar.make(
                rootView!!,
                getString(R.string.send_in_progress),
                Snackbar.LENGTH_LONG
            )
            val view: View = snackbar.view
            val textView: TextView = view.findViewById(com.google.android.material.R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            snackbar.setAction(
                getString(R.string.go),
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        (activity as MainActivity).openSend()
                    }
                })
            snackbar.show()
            return
        }
        // The process is marked active before the report is created, then the adapter is emptied
        // so the new session starts from a blank list.
        parcelManager?.startParcelProcess(1)
        parcelManager?.createNewReport(1)
        devicesAdapter!!.refreshData(ArrayList())
        devicesAdapter?.notifyDataSetChanged()

        setViewsProcessActivated()
        startSearchDevices()
    }

    private fun endReceiveProcess() {
        // The actual send is handled by sendToLBX; the outcome comes back through sentSuccess or
        // sentFailure.
        sendToLBX(rootView)
    }

    /**
     * Stops process 1, restores the idle layout, clears devices and halts search. The cancel
     * button and sentFailure also use this path.
     */
    override fun sentSuccess() {
        parcelManager?.stopParcelProcess(1)
        setViewsProcessDeactivated()
        clearDevices()
        stopSearchDevices()
    }

    override fun sentFailure() {
        sentSuccess()
    }

    /////////////////////////////////////
    // Fragment
    /////////////////////////////////////

    fun reloadData(devices: ArrayList<LBDevice>) {
        // Replaces the master list. An empty search shows it as is; otherwise the current query is
        // reapplied so new devices still respect the filter.
        this.devices = devices
        if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.editTextSearch)?.text)) {
            devicesAdapter?.refreshData(devices)
        } else {
            filterDevices(requireView().findViewById<AppCompatEditText>(R.id.editTextSearch)?.text.toString())
        }
    }

    /**
     * Search is stopped and Bluetooth is turned off before leaving; onResume restarts search on
     * return while process 1 is active.
     */
    override fun onDeviceAction(device: LBDevice) {
        stopSearchDevices()
        Utils.setBluetoothOnOff(activity, false)
        // A device that already has a read parcel opens its report with that parcel's id; any
        // other device opens the receive screen. Both screens get the device as an extra.
        val intent: Intent = if (parcelManager!!.isParcelRead(device.deviceId)) {
            val lastParcel = parcelManager?.getLastParcel(device.deviceId)
            Intent(activity, ParcelReportActivity::class.java)
                .putExtra("parcelId", lastParcel?.id)
        } else {
            Intent(activity, ReceiveParcelActivity::class.java)
        }
        intent.putExtra("device", device)
        startActivity(intent)
        activity?.overridePendingTransition(
            R.anim.slide_in_right,
            R.anim.slide_from_center_to_left
        )
    }

    /////////////////////////////////////
    // TextWatcher
    /////////////////////////////////////

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        filterDevices(s.toString())
    }

    private fun filterDevices(query: String) {
        val filteredDevices = ArrayList<LBDevice>()
        if (devices != null) {
            for (device in devices!!) {
                // Matching is a case-sensitive substring test on the id text or the name. For
                // example, query "12" matches deviceId 3120, and an empty query matches every
                // device. The name must not be null.
                if (device.deviceId.toString().contains(query) || device.name!!.contains(query)) {
                    filteredDevices.add(device)
                }
            }
            // The adapter is refreshed only when devices is non-null, so a null list leaves
            // whatever the adapter already shows.
            devicesAdapter?.refreshData(filteredDevices)
        }
    }
}
