/*
 * Shows a list of devices as "name (address)" rows and sends the user's actions to a
 * DevicesDialogListener. The views are assigned in onCreateDialog, so refreshDevices,
 * startRefreshing and stopRefreshing only work after the dialog is created. The progress bar is
 * visible from creation until stopRefreshing hides it or Scan shows it again. The owner calls
 * refreshDevices as results come in, which replaces both the list and its adapter. Cancel arrives
 * through the negative button or through onCancel, for example back or a touch outside. Picking a
 * row calls onSelectDeviceClick and dismisses the dialog.
 */
package pl.draterel.parcellogger.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import pl.draterel.parcellogger.R;
import pl.draterel.parcellogger.model.Device;

public class DevicesDialogFragment extends DialogFragment {

    private DevicesDialogListener listener;
    private String title;
    private ArrayList<Device> devices = new ArrayList<>();
    private ProgressBar progressBarDevices;
    private ListView listViewDevices;
    private boolean showScanOptions, showDefault;

    /**
     * The framework needs a no-argument constructor to recreate the fragment. A recreated instance
     * has no title or listener and an empty list.
     */
    public DevicesDialogFragment() {
    }

    public DevicesDialogFragment(String title, ArrayList<Device> devices, boolean showScanOptions, DevicesDialogListener listener, boolean showDefault) {
        this.title = title;
        this.devices = devices;
        this.showDefault = showDefault;
        // A null list becomes an empty one, so size() and iteration never fail.
        if (devices == null) this.devices = new ArrayList<>();
        this.showScanOptions = showScanOptions;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Rows keep the list order, so row i labels devices.get(i).
        String[] devicesStrArray = new String[devices.size()];
        int i = 0;
        for (Device device : devices) {
            devicesStrArray[i] = device.name + " (" + device.address + ")";
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View rootView = View.inflate(getActivity(), R.layout.dialog_fragment_devices, null);

        builder.setView(rootView);
        builder.setTitle(title)
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    if (listener != null) listener.onCancelClick();
                });
        // A null listener here keeps the button from being wired at build time, so onStart can
        // attach one that does not close the dialog.
        if (showScanOptions) builder.setPositiveButton(getString(R.string.scan), null);

        progressBarDevices = rootView.findViewById(R.id.progressBarDevices);
        listViewDevices = rootView.findViewById(R.id.listViewDevices);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_device_scan, devicesStrArray);
        listViewDevices.setAdapter(arrayAdapter);
        listViewDevices.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes devices directly, which stays correct because refreshDevices swaps
            // the list and the adapter together.
            Device device = devices.get(position);
            if (listener != null) listener.onSelectDeviceClick(device);
            dismiss();
        });

        // The spinner is shown as soon as the dialog is built, because the owner has already
        // started discovery.
        startRefreshing();

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onCancelClick();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Wiring the button here, after the dialog exists, lets Scan restart the spinner and
        // notify the listener while the dialog stays open.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                startRefreshing();
                if (listener != null) listener.onScanClick();
            });
        }
    }

    public void refreshDevices(ArrayList<Device> devices) {
        // Returns early when the fragment is detached, since no adapter can be built without an
        // activity.
        if (getActivity() == null) return;
        this.devices = devices;
        String[] devicesStrArray = new String[devices.size()];
        int i = 0;
        for (Device device : devices) {
            devicesStrArray[i] = device.name + " (" + device.address + ")";
            i++;
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_device_scan, devicesStrArray);
        listViewDevices.setAdapter(arrayAdapter);
    }

    public void startRefreshing() {
        progressBarDevices.setVisibility(View.VISIBLE);
    }

    /**
     * The owner calls this when discovery finishes.
     */
    public void stopRefreshing() {
        progressBarDevices.setVisibility(View.GONE);
    }
}
