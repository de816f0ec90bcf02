package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the ZJ Bluetooth printer SDK (not served): the members PrintManager calls. The
 * printer is a device: a connect to a known device reports "connected" (message 1, arg1 3) to the
 * handler, and every byte written lands in {@link #printed}, so a run can read what was printed.
 */
public class BluetoothService {
    public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private final Handler handler;
    private BluetoothDevice device;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public boolean isAvailable() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public BluetoothDevice getDevByMac(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    public void connect(BluetoothDevice device) {
        this.device = device;
        // 6 is "connect failed" to the caller
        handler.obtainMessage(device == null ? 6 : 1, 3, -1).sendToTarget();
    }

    public void write(byte[] data) {
        if (device == null) return;
        synchronized (printed) {
            printed.write(data, 0, data.length);
        }
    }

    public void stop() {
        device = null;
    }
}
