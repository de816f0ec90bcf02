/*
 * Plain holder that pairs a Bluetooth device with its name and address.
 */
package pl.draterel.parcellogger.model;

import android.bluetooth.BluetoothDevice;

public class Device {
    public BluetoothDevice object;
    public String name;
    public String address;
}
