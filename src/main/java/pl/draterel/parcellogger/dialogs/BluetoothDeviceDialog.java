/*
 * Lets the user pick a Bluetooth printer and pairs it if needed. The constructor registers a
 * receiver for discovery and bond broadcasts. scanForBluetoothDevices enables the adapter, starts
 * discovery, seeds the list with the saved printer if it is bonded and shows a
 * DevicesDialogFragment. Found devices that pass isPrinterClass are de-duplicated by address and
 * pushed to that dialog. Picking a bonded device reports it at once. Otherwise bonding starts, and
 * the BOND_BONDED broadcast reports the device. The receiver is unregistered before the listener
 * is called.
 */
package pl.draterel.parcellogger.dialogs;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import pl.draterel.parcellogger.R;
import pl.draterel.parcellogger.model.Device;

public class BluetoothDeviceDialog {

    /**
     * Called with the chosen device, either right after a bonded device is picked or once bonding
     * completes.
     */
    public interface BluetoothDeviceDialogListener {
        void onDeviceSelected(Device device);
    }

    /**
     * Null until scanForBluetoothDevices runs. Bond broadcasts before that fail inside the
     * receiver's try and are ignored.
     */
    public BluetoothAdapter bluetoothAdapter;

    private AppCompatActivity appCompatActivity;
    private BluetoothDeviceDialogListener listener;
    private ProgressDialog progressDialog;
    /**
     * devices holds the discovered printers and is reset on each scan. devicesBonded is the
     * bonded-device snapshot used to choose between reporting a device directly and pairing it.
     */
    private ArrayList<BluetoothDevice> devices;
    private Set<BluetoothDevice> devicesBonded;

    /**
     * The flag keeps unregisterReceiver from running twice, since it throws for a receiver that is
     * not registered.
     */
    private boolean isBTReciverRegister = false, showDefault;
    private DevicesDialogFragment devicesDialog;

    /******************************************************/
    /**                 CLASS CONTROLLER                 **/
    /****************************************************/

    public BluetoothDeviceDialog(AppCompatActivity appCompatActivity, BluetoothDeviceDialogListener listener, boolean showDefault) {
        this.appCompatActivity = appCompatActivity;
        this.listener = listener;
        this.showDefault = showDefault;
        registerBluetoothReciver();
    }

    /******************************************************/
    /**                  CLASS METHODS                    **/
    /****************************************************/

    public void close() {
        unregisterBluetoothReciver();
    }

    /**
     * Creates one non-cancelable pairing dialog on first use and shows the same one again later.
     */
    private void showProgressPairing() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(appCompatActivity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(appCompatActivity.getString(R.string.pairing));
        }
        progressDialog.show();
    }

    private void hideProgressPairing() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Checks are tried in order: a name containing "printer" or "dpp-250" in any case, then the
     * imaging major class, then the printer device class. A device with no name can still pass on
     * its class.
     */
    private boolean isPrinterClass(BluetoothDevice device) {
        BluetoothClass bc = device.getBluetoothClass();
        int maj = bc.getMajorDeviceClass(); //BluetoothClass.Device.Major.IMAGING == 1536
        int dev = bc.getDeviceClass(); //BluetoothClass.Device.IMAGING_PRINTER == 1664
        String name = device.getName();
        if (name != null && (name.toLowerCase().contains("printer") || name.toLowerCase().contains("dpp-250"))) return true;
        if (maj == BluetoothClass.Device.Major.IMAGING) return true;
        if (dev == 1664) return true;
        return false;
    }

    /******************************************************/
    /**                   BLUETOOTH PAIR                  **/
    /****************************************************/

    public void registerBluetoothReciver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        appCompatActivity.registerReceiver(bluetoothRevicer, filter);
        isBTReciverRegister = true;
    }

    public void unregisterBluetoothReciver() {
        if (isBTReciverRegister) {
            isBTReciverRegister = false;
            appCompatActivity.unregisterReceiver(bluetoothRevicer);
        }
    }

    /**
     * Starts pairing through reflection. The outcome arrives only through
     * ACTION_BOND_STATE_CHANGED, not through the return value.
     */
    public boolean createBond(BluetoothDevice btDevice){
        try {
            Method createBondMethod = btDevice.getClass().getMethod("createBond");
            createBondMethod.invoke(btDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private final BroadcastReceiver bluetoothRevicer = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (devicesDialog != null) devicesDialog.stopRefreshing();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Non-printers are dropped before the list is even created, so none of them reach
                // the dialog.
                if (!isPrinterClass(device)) return;
                if (devices == null) devices = new ArrayList<>();
                boolean exists = false;
                // Devices match by address, so a device found twice in one discovery is kept once.
                for (BluetoothDevice savedDevice : devices) {
                    if (savedDevice.getAddress().compareTo(device.getAddress()) == 0) exists = true;
                }
                if (!exists) devices.add(device);
                if (devicesDialog != null) {
                    // The whole list is converted again and the dialog's adapter is replaced on
                    // every found device.
                    ArrayList<Device> devices = getDevicesFromBluetoothDevices(BluetoothDeviceDialog.this.devices);
                    devicesDialog.refreshDevices(devices);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // BONDING shows the progress dialog, NONE (a failed or cancelled pairing) hides
                // it, and BONDED hides it, refreshes the bonded set and reports the device. Any
                // exception, such as a null adapter, is swallowed.
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        hideProgressPairing();
                    }
                    if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        showProgressPairing();
                    }
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        hideProgressPairing();
                        devicesBonded = bluetoothAdapter.getBondedDevices();
                        Device d = new Device();
                        d.name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
                        d.address = device.getAddress();
                        d.object = device;
                        // Unregistering first stops further broadcasts from reaching this object
                        // after the device is handed over.
                        close();
                        listener.onDeviceSelected(d);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /******************************************************/
    /**                      DEVICES                      **/
    /****************************************************/

    private ArrayList<Device> getDevicesFromBluetoothDevices(ArrayList<BluetoothDevice> devices) {
        // Filters again with isPrinterClass and wraps each device with a non-null name (empty when
        // missing), its address and the BluetoothDevice itself.
        ArrayList<Device> deviceArrayList = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : devices) {
            if (!isPrinterClass(bluetoothDevice)) continue;
            Device device = new Device();
            device.name = TextUtils.isEmpty(bluetoothDevice.getName()) ? "" : bluetoothDevice.getName();
            device.address = bluetoothDevice.getAddress();
            device.object = bluetoothDevice;
            deviceArrayList.add(device);
        }
        return deviceArrayList;
    }

    /**
     * Returns without showing a dialog when the device has no Bluetooth adapter.
     */
    public void scanForBluetoothDevices() {
        bluetoothAdapter = initBluetooth();
        if (bluetoothAdapter == null) return;
        bluetoothAdapter.startDiscovery();
        devices = new ArrayList<>();
        devicesBonded = bluetoothAdapter.getBondedDevices();
        // Only the bonded device whose address equals the saved "address" preference is listed at
        // once. Other bonded printers appear only if discovery finds them.
        SharedPreferences prefs = appCompatActivity.getSharedPreferences("printer", Context.MODE_PRIVATE);
        String btName = prefs.getString("name", null);
        String btAddress = prefs.getString("address", null);
        int count = devicesBonded.size();
        for (int i = 0; i < count; i++) {
            BluetoothDevice device = (BluetoothDevice) devicesBonded.toArray()[i];
            if (TextUtils.equals(btAddress, device.getAddress())) devices.add(device);
        }
        ArrayList<Device> devices = getDevicesFromBluetoothDevices(BluetoothDeviceDialog.this.devices);
        // Scan options are always on here, so the dialog has a Scan button.
        devicesDialog = new DevicesDialogFragment(appCompatActivity.getString(R.string.select_device), devices, true, new DevicesDialogListener() {
            @Override
            public void onScanClick() {
                // Clears the list and takes a new bonded snapshot before discovery restarts, so
                // pairings made meanwhile count as bonded.
                BluetoothDeviceDialog.this.devices = new ArrayList<>();
                devicesBonded = bluetoothAdapter.getBondedDevices();
                bluetoothAdapter.startDiscovery();
            }

            @Override
            public void onCancelClick() {
                bluetoothAdapter.cancelDiscovery();
                close();
            }

            @Override
            public void onSelectDeviceClick(Device device) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) device.object;
                // Using the address of the selected device
                boolean exists = false;
                // Compares against the latest snapshot. A device missing from it goes to
                // createBond even if it was paired elsewhere since then.
                for (BluetoothDevice BTdevice : devicesBonded) {
                    if (BTdevice.getAddress().compareTo(bluetoothDevice.getAddress()) == 0) exists = true;
                }
                if (exists) {
                    close();
                    listener.onDeviceSelected(device);
                } else {
                    createBond(bluetoothDevice);
                }
            }
        }, showDefault);
        devicesDialog.show(appCompatActivity.getSupportFragmentManager(), "DevicesDialog");
    }

    /******************************************************/
    /**                      BLUETOOTH                    **/
    /****************************************************/


    // Bluetooth auto start
    private BluetoothAdapter initBluetooth() {
        // enable() only starts turning Bluetooth on. The adapter is returned right away, whether
        // or not it is on yet.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return null;
        }
        if (!bluetoothAdapter.isEnabled()) bluetoothAdapter.enable();
        return bluetoothAdapter;
    }
}
