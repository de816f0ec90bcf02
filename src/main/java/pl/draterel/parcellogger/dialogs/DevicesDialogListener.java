/*
 * Callbacks from the device list dialog: scan again, cancel, or pick one device.
 */
package pl.draterel.parcellogger.dialogs;

import pl.draterel.parcellogger.model.Device;

public interface DevicesDialogListener {
    void onScanClick();
    void onCancelClick();
    void onSelectDeviceClick(Device device);
}
