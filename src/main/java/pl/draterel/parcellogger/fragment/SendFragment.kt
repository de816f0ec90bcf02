/*
 * Drives the screen for the parcel sending process, which the parcel manager tracks as process 0,
 * while process 1 blocks starting it. Tapping start checks location, settings and process 1, then
 * starts process 0, opens a new report, clears the device list and starts device search. Device
 * lists pushed in through reloadData and barcode scan results both pass through filterDevices,
 * which fills the adapter with the matching subset. Ending sends the report's parcels to the
 * server and waits for the sentSuccess callback, while cancelling clears the parcels without
 * sending. Each lifecycle step rebuilds the button and list visibility from the manager's process
 * state rather than from fields held here.
 */
package pl.draterel.parcellogger.fragment

import android.content.Intent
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

import androidx.appcompat.widget.AppCompatEditText

import com.google.zxing.integration.android.IntentIntegrator

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.MainActivity
import pl.draterel.parcellogger.activities.SendParcelMainActivity
import pl.draterel.parcellogger.adapters.SendAdapter
import pl.draterel.parcellogger.dialogs.DialogListener
import pl.draterel.parcellogger.dialogs.MessageDialog
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.manager.SettingManager
import pl.draterel.parcellogger.model.LBDevice
import pl.draterel.parcellogger.showSnackBar
import pl.draterel.parcellogger.showSnackBarWithAction

/**
 * Acts as its own adapter DeviceListener and as the search field's TextWatcher, so device taps and
 * typing both land in methods of this class.
 */
class SendFragment : BaseFragment(), SendAdapter.DeviceListener, TextWatcher {

    private var rootView: View? = null

    private lateinit var parcelManager: ParcelManager

    /**
     * Full, unfiltered device list, the source every filter pass reads from; the adapter only ever
     * receives this list or a filtered copy of it.
     */
    private var devices: ArrayList<LBDevice>? = null
    private var devicesAdapter: SendAdapter? = null

    /**
     * Runs the scan result handling on the main thread after onActivityResult returns; onDestroy
     * drops anything still queued.
     */
    private val handler = Handler()


    companion object {
        // Sets the list directly on the new instance, so the adapter in onViewCreated starts from
        // it, and it may be null.
        fun newInstance(devices: ArrayList<LBDevice>?): SendFragment {
            val fragment = SendFragment()
            fragment.devices = devices
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Kept so the snackbars in the send flow have a view to anchor to.
        rootView = inflater.inflate(R.layout.fragment_send, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needs the fragment attached, since context!! throws otherwise; every later manager call
        // depends on this lateinit field.
        parcelManager = ParcelManager.getInstance(context!!)

        // Starting visibility only; initView at the end of this method resets it from the
        // manager's process state.
        requireView().findViewById<Button>(R.id.buttonStartSend).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonEndSend).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.buttonCancelSend).visibility = View.GONE

        requireView().findViewById<ImageButton>(R.id.buttonCancelSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showDialogCancel()
            }
        })

        requireView().findViewById<Button>(R.id.buttonStartSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startSendProcess()
            }
        })

        requireView().findViewById<Button>(R.id.buttonEndSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showDialogEnd()
            }
        })

        requireView().findViewById<ImageButton>(R.id.buttonScan).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                scan()
            }
        })

        // Every edit to the search field re-runs filterDevices through afterTextChanged.
        requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).addTextChangedListener(this)
        devicesAdapter = SendAdapter(context!!, devices, this)
        requireView().findViewById<ListView>(R.id.listViewDevices).setAdapter(devicesAdapter)
        requireView().findViewById<ListView>(R.id.listViewDevices).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Row taps and the adapter's own DeviceListener callback both end in
                // onDeviceAction with the device at that position.
                onDeviceAction(devicesAdapter!!.getItem(position))
            }
        }

        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the pending scan runnable so it cannot touch the view after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        // Device search restarts on every resume while sending is active, which matches
        // onDeviceAction stopping it before opening another screen.
        if (parcelManager.isProcessActive(0)) {
            startSearchDevices()
            setViewsProcessActivated()
            devicesAdapter?.notifyDataSetChanged()
        } else {
            setViewsProcessDeactivated()
            // Process 0 is already inactive in this branch, so stopSearchDevices is reached only
            // while process 1 is active.
            if (!parcelManager.isProcessActive(1) && !parcelManager.isProcessActive(0))
                return
            stopSearchDevices()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes other than the scanner's, and those
        // results go to super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Null contents means the scan returned no barcode, so nothing changes.
            if (result.contents != null) {
                handler.post(object : Runnable {
                    override fun run() {
                        try {
                            requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).setText(result.contents)
                            // setText has already fired afterTextChanged, so this runs the same
                            // filter a second time on the scanned value.
                            filterDevices(result.contents!!)
                        } catch (e: Exception) {
                        }
                    }
                })
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun initView() {
        // Same state check as onResume, but it neither starts device search nor refreshes the
        // adapter.
        if (parcelManager.isProcessActive(0)) {
            setViewsProcessActivated()
        } else {
            setViewsProcessDeactivated()
            if (!parcelManager.isProcessActive(1) && !parcelManager.isProcessActive(0))
                return
            stopSearchDevices()
        }
    }

    /**
     * Mirror of setViewsProcessDeactivated: each of the seven views gets the opposite visibility.
     */
    private fun setViewsProcessActivated() {
        requireView().findViewById<ListView>(R.id.listViewDevices).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.progressView).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.buttonsSend).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.buttonCancelSend).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonEndSend).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonStartSend).visibility = View.GONE
        requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).visibility = View.VISIBLE
    }

    private fun setViewsProcessDeactivated() {
        requireView().findViewById<ListView>(R.id.listViewDevices).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.progressView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.buttonsSend).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.buttonCancelSend).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonEndSend).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonStartSend).visibility = View.VISIBLE
        requireView().findViewById<AppCompatEditText>(R.id.editTextSearch).visibility = View.GONE
    }

    private fun showDialogEnd() {
        // Only the positive button does anything; the other callbacks just let the dialog close.
        val dialog = MessageDialog(object : DialogListener {
            override fun onPositiveClick() {
                endSendProcess()
            }

            override fun onNegativeClick() {
            }

            override fun onNeutralClick() {
            }

            override fun onSelectedItem(selected: Int) {
            }
        }, getString(R.string.confirm_send), getString(R.string.no), getString(R.string.yes))
        // Shown in the activity's fragment manager with the same tag as the cancel dialog.
        dialog.show(requireActivity().supportFragmentManager, "Dialog")
    }

    private fun showDialogCancel() {
        val dialog = MessageDialog(object : DialogListener {
            override fun onPositiveClick() {
                cancelSendProcess()
            }

            override fun onNegativeClick() {
            }

            override fun onNeutralClick() {
            }

            override fun onSelectedItem(selected: Int) {
            }
        }, getString(R.string.cancel_send), getString(R.string.no), getString(R.string.yes))
        dialog.show(requireActivity().supportFragmentManager, "Dialog")
    }

    private fun scan() {
        // Limited to 1D barcode formats; the result returns to this fragment's onActivityResult
        // with IntentIntegrator.REQUEST_CODE.
        val intentIntegrator = IntentIntegrator(activity)
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
        intentIntegrator.setPrompt("")
        intentIntegrator.setBeepEnabled(true)
        intentIntegrator.setBarcodeImageEnabled(true)
        startActivityForResult(intentIntegrator.createScanIntent(), IntentIntegrator.REQUEST_CODE)
    }


    private fun startSendProcess() {
        // Guards run in a fixed order: location, user name, server address, then an active process
        // 1. The first failure returns before any process state changes.
        if (!checkLocation()) {
            return
        }

        val settings = SettingManager.loadFromSharedPreferences(activity!!)
        val myName = settings.name
        if (myName.isEmpty()) {
            showSnackBarWithAction(rootView, getString(R.string.error_settings),
                    getString(R.string.go), object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (activity as MainActivity).openSettings()
                }
            })
            return
        }

        val ipServer = settings.ipLBX
        if (ipServer.isEmpty()) {
            showSnackBarWithAction(rootView, getString(R.string.error_config_server),
                    getString(R.string.go), object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (activity as MainActivity).openSettings()
                }
            })
            return
        }

        // sprawdzanie czy nie zostal wlaczony proces odbioru
        if (parcelManager.isProcessActive(1)) {
            showSnackBarWithAction(rootView, getString(R.string.receive_in_progress),
                    getString(R.string.go), object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (activity as MainActivity).openReceive()
                }
            })
            return
        }

        // wyczyszczenie pozostalosci i wlaczenie procesu
        clearDevices()
        // Process 0 is marked active before its report is created, and the adapter is then emptied
        // so no devices from an earlier run remain in the list.
        parcelManager.startParcelProcess(0)
        parcelManager.createNewReport(0)

        // reset devices data
        devicesAdapter!!.refreshData(ArrayList())
        // The adapter is notified explicitly after being given the empty list.
        devicesAdapter!!.notifyDataSetChanged()

        // ustawienie widokow
        setViewsProcessActivated()

        // uruchomienie skanowania urzadzen
        startSearchDevices()

    }


    private fun endSendProcess() {

        // pobranie przesylek
        val parcels = parcelManager.getParcels(parcelManager.activeParcelReport?.id ?: 0)
        // With no active report the lookup uses id 0. An empty result stops here with a snackbar,
        // before the loader or any send starts.
        if (parcels.size == 0) {
            rootView?.let { showSnackBar(it, getString(R.string.no_parcels)) }
            return
        }

        // The loader stays up until a callback hides it; sentSuccess does so on the success path.
        showLoader(getString(R.string.sending))
        sendToLBX(rootView)
    }

    /**
     * Parcels are marked sent before process 0 is stopped, and then the views, device search and
     * device data are reset.
     */
    override fun sentSuccess() {
        // zatrzymanie procesu wysylki
        hideLoader()
        parcelManager.setAllParcelsSent()
        parcelManager.stopParcelProcess(0)

        // reset widokow
        setViewsProcessDeactivated()

        // zatrzymanie wyszukiwania urzadzen
        stopSearchDevices()
        clearDevices()

        // powiadomienie uzytkownika o powodzeniu
        showSnackBar(rootView, getString(R.string.send_process_success))
    }

    /**
     * The parcels stay unsent and process 0 stays active, so the user can send them again;
     * sendToLBX shows the error and hides the loader.
     */
    override fun sentFailure() { }


    /**
     * Unlike ending, nothing is sent: the parcels are cleared and cancelParcelProcess is used
     * instead of stopParcelProcess.
     */
    private fun cancelSendProcess() {
        // czyszczenie wszystkich przesylek w procesie wysylki
        parcelManager.clear()

        // zatrzymanie procesu
        parcelManager.cancelParcelProcess(0)

        // reset widokow
        setViewsProcessDeactivated()

        // zatrzymanie wyszukiwania urzadzen
        stopSearchDevices()
    }

    /**
     * Replaces the full list first. With an empty search field the adapter gets the whole new
     * list, otherwise the current search text is applied to it.
     */
    fun reloadData(devices: ArrayList<LBDevice>) {
        this.devices = devices
        if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.editTextSearch)?.text)) {
            devicesAdapter?.refreshData(devices)
        } else {
            filterDevices(requireView().findViewById<AppCompatEditText>(R.id.editTextSearch)?.text.toString())
        }
    }

    /**
     * Search stops before the per-device screen opens and restarts in onResume if process 0 is
     * still active. The device travels as the "device" extra.
     */
    override fun onDeviceAction(device: LBDevice) {
        stopSearchDevices()
        val intent = Intent(activity, SendParcelMainActivity::class.java)
        intent.putExtra("device", device)
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * An empty field passes "" to filterDevices, which matches every device and so restores the
     * full list.
     */
    override fun afterTextChanged(s: Editable) {
        filterDevices(s.toString())
    }

    /**
     * Builds a new list rather than changing devices, so clearing the search can always restore
     * the full list. If devices is null the adapter is left as it is.
     */
    private fun filterDevices(value: String) {
        val searchedDevices = ArrayList<LBDevice>()
        if (this.devices != null) {
            for (device in this.devices!!) {
                // Case-sensitive substring match on the id's text or the name. For example, "12"
                // matches deviceId 3120, and a null name is checked on the id alone.
                if (device.deviceId.toString().contains(value) || (device.name != null && device.name!!.contains(value))) {
                    searchedDevices.add(device)
                }
            }

            devicesAdapter?.refreshData(searchedDevices)
        }
    }
}
