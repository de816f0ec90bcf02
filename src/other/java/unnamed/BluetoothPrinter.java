/*
 * Drives a Bluetooth receipt printer and prints a report for the Parcel2 record given at
 * construction, using readings and comments from the ParcelRepository. initPrinter wraps a pair of
 * streams in a PrinterConnection and stores either a protocol channel or plain streams in
 * ioChannel. Every print command goes through writeBytes to the separate output transport field.
 * The handler turns incoming messages into the connected flag, dismisses the progress dialog and
 * starts printing once a connection succeeds. selectDevice either prints at once when connected or
 * starts discovery and offers the saved printer in a dialog, and disconnect closes the streams
 * before the socket.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Central class for printer interaction.
 */
public class BluetoothPrinter {

    public interface Callback {

    }

    /**
     * Log tag used for every message this class writes.
     */
    private static final String PRINTER_DPP_250 = "PrinterDPP-250";

    public AppCompatActivity activity;
    public View rootView;
    public ParcelRepository measurements;
    public Parcel2 reportData;
    public Handler mainHandler;
    public ProgressDialog progressDialog;
    public String deviceName;
    public String deviceAddress;
    public BluetoothSocket socket;
    /**
     * Transport that writeBytes sends every command and text byte to; it starts null, and while it
     * is null each write fails and is only logged.
     */
    public PrinterTransport output = null;
    /**
     * Channel 1 of streamConnection, set only when the connection reports protocol mode.
     */
    public PrinterConnection.ProtocolChannel protocolChannel;
    public PrinterConnection streamConnection;
    /**
     * Stream pair built by initPrinter, over either protocolChannel or the connection's plain
     * streams; closeStreams closes it.
     */
    public IoChannel ioChannel;
    /**
     * Set true only by the handler after a successful connect message and false on its disconnect
     * and failure messages; selectDevice reads it to skip device selection.
     */
    public boolean connected = false;
    /**
     * When true, a connection failure message also shows a snackbar; it starts false.
     */
    public boolean notifyOnError = false;

    public BluetoothPrinter(AppCompatActivity activity, View rootView, ParcelRepository measurements, Parcel2 reportData) {
        this.activity = activity;
        this.rootView = rootView;
        this.measurements = measurements;
        this.reportData = reportData;
        // The no-argument Handler binds to the looper of the constructing thread, so the
        // constructor must run on a thread that has a looper, such as the UI thread.
        this.mainHandler = new Handler();
    }

    /**
     * Closes the wrapped streams first, then takes the socket out of the field under the lock and
     * closes it. Because the field is cleared, a second call finds null and skips the close. A
     * close failure is only logged, and the inner synchronized block reenters a lock already held,
     * which Java allows.
     */
    public void disconnect() {
        synchronized (this) {
            closeStreams();

            BluetoothSocket socket;
            synchronized (this) {
                socket = this.socket;
                this.socket = null;
            }

            if (socket != null) {
                Log.d(PRINTER_DPP_250, "Close Bluetooth socket");
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For each wrapper that exists, stores an IOException in its closedException, then closes its
     * input and output while holding that wrapper's own lock. Each close has its own try, so a
     * failing input close does not keep the output open. ioChannel's streams are null-checked,
     * while streamConnection's are closed directly.
     */
    public final synchronized void closeStreams() {
        if (ioChannel != null) {
            synchronized (ioChannel) {
                ioChannel.closedException = new IOException("The object is closed");
                try {
                    InputStream input = ioChannel.input;
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    // ignored while closing
                }
                try {
                    OutputStream output = ioChannel.output;
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    // ignored while closing
                }
            }
        }

        if (streamConnection != null) {
            synchronized (streamConnection) {
                streamConnection.closedException = new IOException("The object is closed");
                try {
                    streamConnection.input.close();
                } catch (IOException e) {
                    // ignored while closing
                }
                try {
                    streamConnection.output.close();
                } catch (IOException e) {
                    // ignored while closing
                }
            }
        }
    }

    /**
     * Logs at warning level, then posts ShowErrorRunnable through runOnUiThread, so the message
     * reaches the UI thread whichever thread calls this.
     */
    public final void showError(final String message) {
        Log.w(PRINTER_DPP_250, message);
        activity.runOnUiThread(new ShowErrorRunnable(this, message));
    }

    /**
     * Must run before ioChannel is used. Each call replaces streamConnection and ioChannel and
     * does not close the previous ones.
     */
    public final void initPrinter(InputStream input, final OutputStream output) {
        Log.d(PRINTER_DPP_250, "Initialize printer...");

        // The connection decides the mode, and protocolMode is read right after construction to
        // choose which streams to wrap.
        streamConnection = new PrinterConnection(input, output);
        if (streamConnection.protocolMode) {
            Log.d(PRINTER_DPP_250, "Protocol mode is enabled");

            streamConnection.listener = new PrinterConnection.ConnectionListener() {

            };

            if (!streamConnection.protocolMode) {
                throw new IllegalAccessError("Protocol mode is not supported");
            }

            // Inner-class creation ties the channel to this streamConnection, opening channel
            // number 1 with a null second argument.
            protocolChannel = streamConnection.new ProtocolChannel(1, null);
            ProtocolInput channelInput = new ProtocolInput(protocolChannel);
            ProtocolOutput channelOutput = new ProtocolOutput(protocolChannel);

            ioChannel = new IoChannel(channelInput, channelOutput);

        } else {
            Log.d(PRINTER_DPP_250, "Protocol mode is disabled");

            // The plain input wrapper is created only once per connection and cached there, so a
            // later call reuses it; the plain output is the raw output stream itself.
            if (streamConnection.plainInput == null) {
                streamConnection.plainInput = new PlainInputStream(streamConnection);
            }
            InputStream input2 = streamConnection.plainInput;

            if (streamConnection.plainOutput == null) {
                streamConnection.plainOutput = streamConnection.output;
            }
            OutputStream output2 = streamConnection.plainOutput;

            ioChannel = new IoChannel(input2, output2);
        }

        // Both branches share the same error callback, which holds this printer.
        ioChannel.callback = new IoErrorCallback(this);
    }

    /**
     * Appends a newline and encodes in CP852, so "OK" becomes the three bytes 'O', 'K' and '\n'.
     * If the runtime lacks that charset, the exception is logged and the line is skipped.
     */
    public final void printLine(String text) {
        String text2 = text + '\n';
        try {
            writeBytes(text2.getBytes("CP852"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * posCommands true replaces the separator rows with empty lines, uses "oC" instead of the
     * degree sign in the mean temperature rows, and is passed to every stripAccents and
     * appendLabel call. The handler and selectDevice both pass false.
     */
    @SuppressLint("SimpleDateFormat")
    public final void printReport(boolean posCommands) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        String degrees = posCommands ? "oC" : "\u00B0C";

        // ESC t 18: select character code table 18
        writeBytes(new byte[]{0x1B, 0x74, 18});

        // The title uses font mode 2 and alignment 1, and the body rows then use mode 1 and
        // alignment 0.
        setFontMode(2);
        setAlignment(1);
        printLine(String.format("\n%s\n", AppUtils.stripAccents(activity.getString(R.string.text_report).toUpperCase(), posCommands, false)));

        setFontMode(1);
        setAlignment(0);

        Parcel2 item = reportData;
        // Humidity rows appear only when the stored low and high differ; a record with both at 0.0
        // prints no humidity rows and no RH legend line.
        boolean showHumidity = item.humLow != item.humHigh;

        printLine(posCommands ? "" : "--------------------------------\n");

        StringBuilder line = new StringBuilder();
        // Each row is a localized label with a colon, built by appendLabel with width 20, followed
        // by the value.
        StringUtils2.appendLabel(activity, R.string.text_device_id, posCommands, false, new StringBuilder(), ":", 20, line);
        printLine(line.append(item.deviceId).toString());

        line = new StringBuilder();
        StringUtils2.appendLabel(activity, R.string.text_device_name, posCommands, false, new StringBuilder(), ":", 20, line);
        printLine(line.append(item.name).toString());

        // The date and time rows build the same label-and-colon prefix directly with padRight to
        // width 20, and Date reads createdAt as milliseconds since the epoch.
        printLine(AppUtils.padRight(AppUtils.stripAccents(activity.getString(R.string.text_date), posCommands, false) + ":", 20)
                + dateFormat.format(new Date(item.createdAt)));

        printLine(AppUtils.padRight(AppUtils.stripAccents(activity.getString(R.string.text_time), posCommands, false) + ":", 20)
                + timeFormat.format(new Date(item.createdAt)));

        line = new StringBuilder();
        StringUtils2.appendLabel(activity, R.string.text_duration, posCommands, false, new StringBuilder(), ":", 20, line);
        printLine(line.append(item.interval / 60).toString());

        line = new StringBuilder();
        StringUtils2.appendLabel(activity, R.string.text_min_temp, posCommands, false, new StringBuilder(), ":", 20, line);
        // The min and max rows always use the degree sign, whatever posCommands is.
        printLine(line.append(String.format(
                "%.1f\u00B0C",
                item.tempLow)).toString());

        line = new StringBuilder();
        StringUtils2.appendLabel(activity, R.string.text_max_temp, posCommands, false, new StringBuilder(), ":", 20, line);
        printLine(line.append(String.format(
                "%.1f\u00B0C",
                item.tempHigh)).toString());

        if (showHumidity) {
            line = new StringBuilder();
            StringUtils2.appendLabel(activity, R.string.text_min_humidity, posCommands, false, new StringBuilder(), ":", 20, line);
            printLine(line.append(String.format("%.1f%%", item.humLow)).toString());

            line = new StringBuilder();
            StringUtils2.appendLabel(activity, R.string.text_max_humidity, posCommands, false, new StringBuilder(), ":", 20, line);
            printLine(line.append(String.format("%.1f%%", item.humHigh)).toString());
        }

        // Repository averages are printed only when the repository has data for this record id;
        // otherwise a single no-data line stands in for all of them.
        if (measurements.hasData(item.id)) {
            float temp;

            temp = measurements.getMinTemperature(item.id);
            line = new StringBuilder();
            StringUtils2.appendLabel(activity, R.string.text_mean_min_temp, posCommands, false, new StringBuilder(), ":", 20, line);
            // A Float.MAX_VALUE from the repository is treated as no value and prints the no-data
            // text instead of a number.
            printLine(line.append((temp == Float.MAX_VALUE)
                    ? activity.getString(R.string.text_report_no_data)
                    : String.format(
                    Locale.getDefault(),
                    StringUtils2.formatPattern("%.1f", degrees),
                    temp)).toString());

            temp = measurements.getMaxTemperature(item.id);
            line = new StringBuilder();
            StringUtils2.appendLabel(activity, R.string.text_mean_max_temp, posCommands, false, new StringBuilder(), ":", 20, line);
            printLine(line.append((temp == Float.MAX_VALUE)
                    ? activity.getString(R.string.text_report_no_data)
                    : String.format(
                    Locale.getDefault(),
                    StringUtils2.formatPattern("%.1f", degrees),
                    temp)).toString());

            if (showHumidity) {
                float hum = measurements.getMinHumidity(item.id);
                line = new StringBuilder();
                StringUtils2.appendLabel(activity, R.string.text_mean_min_humidity, posCommands, false, new StringBuilder(), ":", 20, line);
                printLine(line.append((hum == Float.MAX_VALUE)
                        ? activity.getString(R.string.text_report_no_data)
                        : String.format(
                        Locale.getDefault(),
                        "%.1f%%",
                        hum)).toString());

                hum = measurements.getMaxHumidity(item.id);
                line = new StringBuilder();
                StringUtils2.appendLabel(activity, R.string.text_mean_max_humidity, posCommands, false, new StringBuilder(), ":", 20, line);
                printLine(line.append((hum == Float.MAX_VALUE)
                        ? activity.getString(R.string.text_report_no_data)
                        : String.format(
                        Locale.getDefault(),
                        "%.1f%%",
                        hum)).toString());
            }
        } else {
            printLine(activity.getString(R.string.text_report_no_data));
        }

        printLine(posCommands ? "" : "\n--------------------------------");
        printLine(activity.getString(R.string.text_report_comments) + ":");

        ArrayList<ParcelComment> comments = measurements.getComments(item.id);

        // Comments print in the reverse of the order getComments returns them, each as a timestamp
        // line, its text and a blank line.
        Collections.reverse(comments);

        for (int i = 0; i < comments.size(); ++i) {
            ParcelComment comment = comments.get(i);
            printLine(dateTimeFormat.format(comment.createdAt));
            printLine(comment.text);
            printLine("");
        }

        printLine(posCommands ? "" : "\n--------------------------------");
        // Legend lines follow; the accented words pass through stripAccents just as the labels do.
        printLine("DL - dolny");
        printLine("GN - " + AppUtils.stripAccents("g\u00F3rny", posCommands, false));
        printLine("T  - temperatura");
        if (showHumidity) {
            printLine(StringUtils2.newBuilder("RH - ").append(AppUtils.stripAccents("wilgotno\u015B\u0107", posCommands, false)).toString());
        }
        printLine(posCommands ? "" : "--------------------------------\n");

        setFontMode(1);
        setAlignment(1);

        // The footer timestamp is the current time with seconds, formatted by the pattern-only
        // constructor in the default locale.
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        printLine(activity.getString(R.string.text_report_printed) + ":\n" + dateFormat2.format(new Date()) + "\n\n");
        printLine(".............................\n" + activity.getString(R.string.text_recipient_sign) + "\n\n");

        // These footer lines come out centered, because alignment 1 was set before them.
        printLine(String.format("<<< %s >>>", activity.getString(R.string.text_device_software)));
        printLine(String.format("<<< %s >>>\n\n", activity.getString(R.string.text_our_webpage)));
    }

    /**
     * Sends ESC a n; in ESC/POS, 0 is left, 1 is centre and 2 is right, and printReport uses 0 and
     * 1.
     */
    public final void setAlignment(int align) {
        writeBytes(new byte[]{0x1B, 0x61, (byte) align});
    }

    /**
     * @param mode 0, 1 or 2; other values send a zero mode byte
     */
    public final void setFontMode(int mode) {
        byte[] btFont = new byte[3];
        btFont[0] = 0x1B;
        btFont[1] = 0x21;

        // ESC ! takes a bit mask: 0x01 selects the smaller font, 0x10 double height, and 0x00 the
        // normal font. Mode 2 is used for the title and mode 1 for the body.
        switch (mode) {
            case 0:
                btFont[2] = 0x01;
                break;
            case 1:
                btFont[2] = 0x00;
                break;
            case 2:
                btFont[2] = 0x10;
                break;
        }

        writeBytes(btFont);
    }

    /**
     * Any exception from the transport, including a NullPointerException when output is null, is
     * printed and swallowed. Callers never learn of a failed write, and printReport carries on
     * with the next line.
     */
    public final void writeBytes(byte[] data) {
        try {
            output.write(data);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handler set up at field initialisation and bound to the looper of the thread that creates
     * the printer. what 5 clears connected. what 1 with arg1 3 dismisses the progress dialog, sets
     * connected and prints. what 6 dismisses the dialog, clears connected, may show a snackbar and
     * posts ResetStateRunnable after 500 ms. Other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    connected = false;
                    break;
                case 1:
                    if (msg.arg1 == 3) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        connected = true;

                        // Printing runs on this handler's thread, straight after the connect
                        // message.
                        printReport(false);
                    }
                    break;
                case 6:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    connected = false;

                    if (notifyOnError) {
                        AppUtils.showSnackbar(activity, rootView, R.string.text_unable_to_connect);
                    }

                    // Here this is the anonymous Handler, not the printer, so ResetStateRunnable
                    // receives the handler.
                    handler.postDelayed(new ResetStateRunnable(this), 500);

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Prints the report when connected, otherwise opens the dialog for selecting a Bluetooth device.
     */
    public void selectDevice() {
        // Each call while disconnected builds a new DeviceFinder with a PrinterSelectCallback for
        // this printer.
        if (!connected) {

            PrinterSelectCallback callback1 = new PrinterSelectCallback(this);
            DeviceFinder finder = new DeviceFinder(activity,
                    callback1, true);

            // getDefaultAdapter returns null on a device without Bluetooth; then no discovery
            // starts and no dialog is shown. A disabled adapter is asked to enable before
            // discovery starts.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter == null)
                adapter = null;
            else if (!adapter.isEnabled())
                adapter.enable();

            finder.bluetoothAdapter = adapter;
            if (adapter != null) {
                // Discovery is started, then the candidate list is reset and the bonded set is
                // read.
                adapter.startDiscovery();
                finder.foundDevices = new ArrayList<>();
                finder.bondedDevices = finder.bluetoothAdapter.getBondedDevices();

                SharedPreferences preferences = finder.activity.getSharedPreferences("printer", Context.MODE_PRIVATE);
                preferences.getString("name", null);
                // Only the saved address is used. With none saved, TextUtils.equals compares null
                // with each device address, nothing matches, and the list stays empty.
                String address = preferences.getString("address", null);

                // Only the previously used printer is offered from the bonded devices
                for (int i = 0, c = finder.bondedDevices.size(); i < c; ++i) {
                    BluetoothDevice device = (BluetoothDevice) finder.bondedDevices.toArray()[i];

                    if (TextUtils.equals(address, device.getAddress())) {
                        finder.foundDevices.add(device);
                    }
                }

                ArrayList<DeviceItem> items = finder.buildItems(finder.foundDevices);
                // The dialog is built from the matched devices, with a DeviceDialogCallback for
                // the finder, and shown under the tag "DevicesDialog".
                finder.dialog = new DeviceListDialog(finder.activity.getString(R.string.text_select_device), items, true, new DeviceDialogCallback(finder), finder.dialogFlag);
                finder.dialog.show(finder.activity.getSupportFragmentManager(), "DevicesDialog");
            }

        } else {
            // When already connected, the report prints at once without a dialog.
            printReport(false);
        }
    }

}
