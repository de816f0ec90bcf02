/*
 * Drives a repeating Bluetooth LE scan for subclasses that supply scanCallback and receive results
 * through deviceMap. scanLeDevice checks location, permission and the adapter, turns Bluetooth on
 * if needed, starts an unfiltered low-latency scan and posts a ScanRetryTask on the shared
 * main-thread handler. That task calls scanLeDevice again, so scanning repeats until
 * scanLeDevice(false) clears the handler.
 */
package pl.draterel.parcellogger.activities

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast


import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import pl.draterel.parcellogger.R

import pl.draterel.parcellogger.common.Utils
import pl.draterel.parcellogger.model.LBDevice

@SuppressLint("Registered")
open class BaseMainActivity : BaseActivity() {
    protected var bluetoothAdapter: BluetoothAdapter? = null
    protected var bluetoothManager: BluetoothManager? = null
    /**
     * A subclass must assign this before scanning; start and stop both use it inside try blocks
     * that swallow any exception.
     */
    protected lateinit var scanCallback: ScanCallback
    val handler: Handler = Handler(Looper.getMainLooper())
    open fun onDevicesFound(foundDevices: ArrayList<LBDevice>) {}
    var deviceMap: ConcurrentHashMap<Int, LBDevice>? = null
    /**
     * Each mode-1 ScanRetryTask increments this; at values 1, 3, 6, 9 and so on the task switches
     * Bluetooth off when deviceMap is empty.
     */
    var scanCycles = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceMap = ConcurrentHashMap()
    }

    fun clearDevices() {
        deviceMap?.clear()
    }

    fun startSearchDevices() {
        scanLeDevice(true)
    }

    fun stopSearchDevices() {
        scanLeDevice(false)
    }

    fun scanLeDevice(enable: Boolean) {
        log("scanLeDevice $enable")
        // The location-services check applies only from API 23; the permission check below applies
        // on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Utils.isGPSOn(this)) {
                log("GPS off")
                Toast.makeText(this, getString(R.string.need_enable_location_toast), Toast.LENGTH_LONG).show()
                return
            }
        }

        if (!Utils.hasPermission(this, ACCESS_FINE_LOCATION)) {
            log("no permission ACCESS_FINE_LOCATION")
            Toast.makeText(this, getString(R.string.finelocation_global), Toast.LENGTH_LONG).show()
            return
        }

        if (bluetoothAdapter == null) {
            log("scanLeDevice error bluetoothAdapter $enable")
            return
        }

        if (!bluetoothAdapter!!.isEnabled && enable) {
            log("scanLeDevice set enable BT $enable")
            Utils.setBluetoothOnOff(this.applicationContext, true)
            // After turning Bluetooth on, a mode-0 retry calls scanLeDevice(true) again 10 seconds
            // later, which gives the adapter that long to come up.
            handler.postDelayed(ScanRetryTask(initialStep, this), 10000)
            return
        }

        if (!enable) {
            // Removing every pending callback cancels queued retries, which would otherwise
            // restart the scan after it was stopped.
            handler.removeCallbacksAndMessages(null)
            try {
                val scannerFinish = bluetoothAdapter?.bluetoothLeScanner ?: return
                scannerFinish.stopScan(scanCallback)
            } catch (ex: Exception) {
                // ignored
            }
            return
        }

        // An empty filter list reports every advertising device.
        val filters: MutableList<ScanFilter> = ArrayList()
        val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
            try {
                val scannerStart = bluetoothAdapter?.bluetoothLeScanner
                scannerStart?.startScan(filters, settings, scanCallback)
            } catch (ex: Exception) {
                // ignored
            }
        }
        // This is posted whether or not the scan started, so each call schedules the next cycle 7
        // seconds later.
        handler.postDelayed(ScanRetryTask(1, this), 7000)
    }

    companion object {
        private const val initialStep: Int = 0
    }
}
