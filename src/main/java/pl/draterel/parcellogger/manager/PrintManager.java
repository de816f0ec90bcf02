/*
 * Prints a parcel sensor report to a Bluetooth printer the user picks, by one of two routes chosen
 * from the device name. A device named exactly DPP-250 is reached through an RFCOMM socket opened
 * on a worker thread and driven by the Datecs Printer API, which gets the whole report as one
 * tagged-text string. Any other device goes through the zj BluetoothService, whose state messages
 * arrive at externalPritnterHandler. Once that handler reports a connection, printReport streams
 * raw command bytes and CP852 text line by line. Both routes read limits and readings from the
 * Parcel and ParcelManager given to the constructor.
 */
package pl.draterel.parcellogger.manager;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.datecs.api.printer.Printer;
import com.datecs.api.printer.ProtocolAdapter;
import com.zj.btsdk.BluetoothService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import pl.draterel.parcellogger.R;
import pl.draterel.parcellogger.common.Utils;
import pl.draterel.parcellogger.dialogs.BluetoothDeviceDialog;
import pl.draterel.parcellogger.model.Parcel;
import pl.draterel.parcellogger.model.ParcelComment;

/**
 * Holds one activity, root view and parcel for its lifetime. Both Handlers are created with the
 * no-argument constructor, so they bind to the Looper of the thread that builds this object, which
 * is the thread their callbacks then run on.
 */
public class PrintManager {

    private static final String LOG_TAG = "PrinterDPP-250";
    /**
     * Datecs route state, set by initPrinter(InputStream, OutputStream) and released by
     * closePrinterConnection.
     */
    private Printer mPrinter;
    /**
     * Assigned before connect() is called, so closeBluetoothConnection can also reach a socket
     * that is still connecting.
     */
    private BluetoothSocket mBtSocket;
    private ProtocolAdapter mProtocolAdapter;
    private ProtocolAdapter.Channel mPrinterChannel;
    /**
     * Used only by printText to post runTask back to this Looper from the connection thread.
     */
    private Handler handler;
    private Parcel parcel;
    private ParcelManager parcelManager;
    /**
     * Progress dialog of the BluetoothService route. showPrinterDialog creates it on first use and
     * reuses it for later attempts; the Datecs route builds its own dialogs.
     */
    private android.app.ProgressDialog printerDialog;

    private AppCompatActivity appCompatActivity;
    private View rootView;
    /**
     * Last device picked in the chooser. initPrinter() saves both values under the printer
     * SharedPreferences before it connects.
     */
    private String btName, btAddress;

    private BluetoothService bluetoothService = null;
    /**
     * Only the connected message on externalPritnterHandler sets this true, and the disconnect and
     * connect-failure messages set it false. While it is true, showChoosePrinter prints at once
     * without a chooser. The Datecs route never changes it.
     */
    private boolean isPrinterConnected = false;
    /**
     * Set true only just before a BluetoothService attempt and never cleared, so from then on
     * every connect failure of this instance shows a snackbar.
     */
    private boolean showPrinterError = false;

    public PrintManager(AppCompatActivity appCompatActivity, View rootView, ParcelManager parcelManager, Parcel parcel) {
        this.appCompatActivity = appCompatActivity;
        this.rootView = rootView;
        this.parcelManager = parcelManager;
        this.parcel = parcel;
        handler = new Handler();
    }

    private void initPrinterDialog() {
        printerDialog = new ProgressDialog(appCompatActivity);
        printerDialog.setMessage(appCompatActivity.getString(R.string.connecting_with_printer));
    }

    private void showPrinterDialog() {
        if (printerDialog == null) {
            initPrinterDialog();
        }
        printerDialog.show();
    }

    private void hidePrinterDialog() {
        // Does nothing if the dialog was never created.
        if (printerDialog != null) {
            printerDialog.dismiss();
        }
    }

    /**
     * Entry point. If the BluetoothService route is already connected, it reprints straight away;
     * otherwise it scans for devices and the chosen device decides the route.
     */
    public void showChoosePrinter() {
        if (isPrinterConnected) {
            printReport(false);
        } else {
            BluetoothDeviceDialog bluetoothDeviceDialog = new BluetoothDeviceDialog(appCompatActivity, device -> {
                btAddress = device.address;
                btName = device.name;
                // The match is case sensitive, since compareTo returns 0 only for identical
                // strings; for example, dpp-250 takes the BluetoothService route.
                if (device.name.compareTo("DPP-250") == 0){
                    establishBluetoothConnection(btAddress);
                } else {
                    // The dialog is shown and errors are enabled first, because the connect result
                    // comes back later as a handler message, and that message is what hides the
                    // dialog.
                    showPrinterDialog();
                    showPrinterError = true;
                    initPrinter();
                }

            }, true);
            bluetoothDeviceDialog.scanForBluetoothDevices();
        }
    }

    /**
     * Creates a fresh BluetoothService wired to externalPritnterHandler on each call, then saves
     * the selected device and starts connecting. Nothing is saved or connected when btAddress is
     * null or empty. Any exception thrown here is swallowed.
     */
    private void initPrinter() {
        if (isPrinterConnected) {
            printReport(false);
        } else {
            try {
                bluetoothService = new BluetoothService(appCompatActivity, externalPritnterHandler);

                if (!bluetoothService.isAvailable()) {
                    Utils.showSnackBar(appCompatActivity, rootView, R.string.error_bluetooth_not_supported);
                } else {
                    if ((btAddress != null) && (btAddress.length() > 0)) {
                        SharedPreferences.Editor editor = appCompatActivity.getSharedPreferences("printer", Context.MODE_PRIVATE).edit();
                        editor.putString("name", btName);
                        editor.putString("address", btAddress);
                        editor.apply();
                        connectToPrinter();
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Looks the device up by MAC in BluetoothService and starts the connection. The outcome is not
     * returned: it is reported asynchronously to externalPritnterHandler.
     */
    private void connectToPrinter() {
        try {
            BluetoothDevice con_dev = bluetoothService.getDevByMac(btAddress);
            bluetoothService.connect(con_dev);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Stops only the BluetoothService route. Exceptions are ignored, including the
     * NullPointerException raised when no service was ever created.
     */
    public void disconnectFromPrinter() {
        try {
            bluetoothService.stop();
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Every byte of printReport passes through here. Write failures are only printed, so the
     * report keeps sending the remaining chunks after one fails.
     */
    private void sendCommand(byte[] aData) {
        try {
            bluetoothService.write(aData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three-byte command whose last byte is the alignment value. printReport passes 1 for the
     * title and the closing block and 0 for the data rows.
     */
    private void setPrinterTextAlign(int alignment) {
        byte[] cc = new byte[]{0x1B, 0x61, (byte) alignment};
        sendCommand(cc);
    }


    /**
     * Maps the caller's size code to the third byte: 0 gives 1, 1 gives 0 and 2 gives 16. Any
     * other code leaves the byte at 0, because new byte arrays start zeroed, so it sends the same
     * bytes as code 1.
     */
    private void setPrinterTextSize(int size) {
        byte[] cc = new byte[3];
        cc[0] = 27;
        cc[1] = 33;
        switch (size) {
            case 0:
                cc[2] = 1;
                break;
            case 1:
                cc[2] = 0;
                break;
            case 2:
                cc[2] = 16;
                break;
        }
        sendCommand(cc);
    }

    /**
     * Sent once at the very start of printReport, before any text.
     */
    private void setPolishCharTable() {
        byte[] cc = new byte[]{0x1B, 0x74, 0x12};
        sendCommand(cc);
    }

    /**
     * Adds a newline and encodes as CP852, so each call prints one line; a message that already
     * ends in a newline, like the separators, also leaves a blank line. On
     * UnsupportedEncodingException the line is only logged and dropped.
     */
    private void printMessage(String message) {
        try {
            sendCommand((message + "\n").getBytes("CP852"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Report for the BluetoothService route, sent as separate commands and lines. When accent is
     * true the reading rows use oC instead of °C and the separator lines become empty; the flag is
     * also passed to Utils.deAccent. Every call in this class passes false.
     */
    private void printReport(boolean accent) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat simpleDateFormatHour = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String degree = "°C";
        if (accent){
            degree = "oC";
        }
        setPolishCharTable();
        //Nagłówek
        setPrinterTextSize(2);
        setPrinterTextAlign(1);
        // The title is upper-cased. The leading newline gives an empty line before it, and the
        // trailing newline plus printMessage's own newline give one after it.
        printMessage(String.format("\n%s\n", Utils.deAccent(appCompatActivity.getString(R.string.report_title).toUpperCase(), accent, false)));
        setPrinterTextSize(1);
        setPrinterTextAlign(0);

        boolean hum = false;
        // Humidity rows appear only when the two humidity limits differ. For example, a low of 0
        // and a high of 0 hides every RH row here and the RH legend line.
        if (parcel.getHumLow() != parcel.getHumHigh()) {
            hum = true;
        }
        String addLine = "--------------------------------\n";
        if (accent){
            addLine = "";
        }
        printMessage(addLine);
        // Each row is the label plus a colon, passed with 20 to Utils.addSpaceToEnd, with the
        // value appended after it.
        printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.sensor_number), accent, false) + ":", 20) + parcel.getDeviceId());
        printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.sensor_name), accent, false) + ":", 20) + parcel.getName());
        printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.date_created), accent, false) + ":", 20) + simpleDateFormat.format(new Date(parcel.getCreatedAt())));
        printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.date_created_hour), accent, false) + ":", 20) + simpleDateFormatHour.format(new Date(parcel.getCreatedAt())));
        printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.save_interval_short), accent, false) + ":", 20) + (parcel.getInterval() / 60));
        // These two limit rows always print °C, unlike the min and max rows below, which use
        // degree.
        printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.limit_bottom_alarm_short), accent, false) + ":", 20) + String.format("%.1f°C", parcel.getTempLow()));
        printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.limit_top_alarm_short), accent, false) + ":", 20) + String.format("%.1f°C", parcel.getTempHigh()));
        if (hum) {
            printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.limit_bottom_alarm_hum_short), accent, false) + ":", 20) + String.format("%.1f%%", parcel.getHumLow()));
            printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.limit_top_alarm_hum_short), accent, false) + ":", 20) + String.format("%.1f%%", parcel.getHumHigh()));
        }

        // Min and max rows are printed only when ParcelManager reports data for this parcel. A
        // value equal to Float.MAX_VALUE prints the no_data text instead of a number.
        if (parcelManager.hasData(parcel.getId())) {
            float minTemp = parcelManager.getTempMin(parcel.getId());
            printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.min_temp_short), accent, false) + ":", 20) + ((minTemp == Float.MAX_VALUE) ? appCompatActivity.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f" + degree, minTemp)));
            float maxTemp = parcelManager.getTempMax(parcel.getId());
            printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.max_temp_short), accent, false) + ":", 20) + ((maxTemp == Float.MAX_VALUE) ? appCompatActivity.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f" + degree, maxTemp)));
            if (hum) {
                float minHum = parcelManager.getHumMin(parcel.getId());
                printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.min_hum_short), accent, false) + ":", 20) + ((minHum == Float.MAX_VALUE) ? appCompatActivity.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f%%", minHum)));
                float maxHum = parcelManager.getHumMax(parcel.getId());
                printMessage(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.max_hum_short), accent, false) + ":", 20) + ((maxHum == Float.MAX_VALUE) ? appCompatActivity.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f%%", maxHum)));
            }
        } else {
            printMessage(appCompatActivity.getString(R.string.no_data));
        }

        addLine = "\n--------------------------------";
        if (accent){
            addLine = "";
        }
        printMessage(addLine);
        //Komentarze
        printMessage(appCompatActivity.getString(R.string.comments) + ":");
        // Comments print in the reverse of the order getParcelComments returns them, each as a
        // timestamp, its text and a blank line.
        ArrayList<ParcelComment> comments = parcelManager.getParcelComments(parcel.getId());
        Collections.reverse(comments);
        for (int i = 0; i < comments.size(); i++) {
            ParcelComment comment = comments.get(i);
            String date = simpleDateFormatTime.format(comment.getCreatedAt());
            printMessage(date);
            printMessage(comment.getText());
            printMessage("");
        }
        addLine = "\n--------------------------------";
        if (accent){
            addLine = "";
        }

        printMessage(addLine);
        // Fixed legend lines; only the words with diacritics pass through deAccent.
        printMessage("DL - dolny");
        printMessage("GN - " + Utils.deAccent("górny", accent, false));
        printMessage("T  - temperatura");
        if (hum) {
            printMessage("RH - " + Utils.deAccent("wilgotność", accent, false));
        }
        addLine = "--------------------------------\n";
        if (accent){
            addLine = "";
        }
        printMessage(addLine);

        // The footer is sent with size code 1 and alignment 1: the print time with seconds, a
        // dotted signature line, and two <<< >>> lines ending in blank lines.
        setPrinterTextSize(1);
        setPrinterTextAlign(1);
        SimpleDateFormat simpleDateFormatPrint = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        printMessage(appCompatActivity.getString(R.string.date_printing) + ":\n" + simpleDateFormatPrint.format(new Date()) + "\n\n");
        printMessage(".............................\n" + appCompatActivity.getString(R.string.signature) + "\n\n");

        printMessage(String.format("<<< %s >>>", appCompatActivity.getString(R.string.label_web)));
        printMessage(String.format("<<< %s >>>\n\n", appCompatActivity.getString(R.string.app_name)));

    }

    /**
     * Receives BluetoothService state as what and arg1 pairs. A connected message (what 1, arg1 3)
     * hides the dialog, marks the route connected and prints at once. A connect failure (what 6)
     * hides the dialog and shows a snackbar if enabled. 500 ms later it calls showChoosePrinter,
     * which opens the device chooser again because the flag is now false.
     */
    private Handler externalPritnterHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case 0:
                            break;
                        case 3://connected
                            hidePrinterDialog();
                            isPrinterConnected = true;
                            printReport(false);
                            break;
                    }
                    break;
                case 3:
                    //CONNECT_ERROR
                    break;
                case 4:
                    //DEVICE_NAME
                    break;
                // Only clears the flag, so the next showChoosePrinter asks for a device again.
                case 5:
                    //DISCONNECT_ERROR
                    isPrinterConnected = false;
                    break;
                case 6:
                    //CONNECT_FAIL
                    hidePrinterDialog();
                    isPrinterConnected = false;
                    if (showPrinterError){
                        Utils.showSnackBar(appCompatActivity, rootView, R.string.error_connect_with_printer);
                    }
                    externalPritnterHandler.postDelayed(() -> {
                        showChoosePrinter();
                    }, 500);
                    break;

            }
        }
    };

    /*
        OBSŁUGA DRUKARKI DPP-250
     */

    private interface PrinterRunnable {
        /**
         * Work that runTask runs on its worker thread, with its progress dialog and mPrinter.
         * runTask catches and reports the IOException.
         */
        void run(ProgressDialog progressDialog, Printer printer) throws IOException;
    }


    /**
     * Logs the message, then posts the toast to the UI thread, so it can be called from the
     * connection and print threads.
     */
    private void toast(final String message) {
        Log.d(LOG_TAG, message);

        appCompatActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(appCompatActivity, message, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Same as toast, but logs at warning level and shows a long toast. Used for connection, init
     * and print failures.
     */
    private void error(final String message) {
        Log.w(LOG_TAG, message);

        appCompatActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(appCompatActivity, message, Toast.LENGTH_LONG).show();
            }

        });
    }


    private void status(String status) {
    }


    /**
     * Builds the Datecs stack on the streams of a connected socket. In protocol mode the Printer
     * works over channel 1 of the adapter, and printer events go to the listener. Otherwise the
     * Printer uses the raw streams. On disconnect the listener shows a toast and closes everything
     * on the UI thread.
     */
    private void initPrinter(InputStream in, OutputStream out) throws IOException {
        Log.d(LOG_TAG, "Initialize printer...");

        mProtocolAdapter = new ProtocolAdapter(in, out);

        if (mProtocolAdapter.isProtocolEnabled()) {
            Log.d(LOG_TAG, "Protocol mode is enabled");

            // Each event is logged when it is raised, and status gets a label, or null when the
            // condition clears.
            mProtocolAdapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {

                @Override
                public void onThermalHeadStateChanged(boolean overheated) {
                    if (overheated) {
                        Log.d(LOG_TAG, "Thermal head is overheated");
                        status("OVERHEATED");
                    } else {
                        status(null);
                    }
                }

                @Override
                public void onPaperStateChanged(boolean out) {
                    if (out) {
                        Log.d(LOG_TAG, "Event: Paper out");
                        status("PAPER OUT");
                    } else {
                        status(null);
                    }
                }

                @Override
                public void onBatteryStateChanged(boolean lowBattery) {
                    if (lowBattery) {
                        Log.d(LOG_TAG, "Low battery");
                        status("LOW BATTERY");
                    } else {
                        status(null);
                    }
                }

            });


            mPrinterChannel = mProtocolAdapter.getChannel(1);
            mPrinter = new Printer(mPrinterChannel.getInputStream(), mPrinterChannel.getOutputStream());

        } else {
            Log.d(LOG_TAG, "Protocol mode is disabled");

            mPrinter = new Printer(mProtocolAdapter.getRawInputStream(), mProtocolAdapter.getRawOutputStream());
        }

        mPrinter.setConnectionListener(new Printer.ConnectionListener() {

            @Override
            public void onDisconnect() {
                toast("Printer is disconnected");
                appCompatActivity.runOnUiThread(() -> waitForConnection());
            }

        });

    }

    /**
     * Clears status and closes both printer and socket through closeActiveConnection. It is
     * synchronized on this, like the close methods, so the disconnect listener and a failing
     * connection thread cannot interleave their teardown.
     */
    private synchronized void waitForConnection() {
        status(null);
        closeActiveConnection();
    }

    /**
     * Datecs route. Shows a non-cancelable dialog, then on a new thread cancels discovery, opens
     * an RFCOMM socket with the Serial Port Profile UUID, builds the printer and prints. A failure
     * at connect or at init reports an error, closes whatever was opened and dismisses the dialog
     * before returning, so printText runs only after both steps succeed.
     */
    private void establishBluetoothConnection(final String address) {
        final ProgressDialog dialog = new ProgressDialog(appCompatActivity);
        dialog.setMessage(appCompatActivity.getString(R.string.connecting_with_printer));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Thread t = new Thread(() -> {
            InputStream inStream;
            OutputStream outStream;
            Log.d(LOG_TAG, "Connecting to " + address + "...");
            adapter.cancelDiscovery();
            BluetoothSocket btSocket;
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            BluetoothDevice device = adapter.getRemoteDevice(address);
            try {
                btSocket = device.createRfcommSocketToServiceRecord(uuid);
                mBtSocket = btSocket;
                btSocket.connect();
                inStream = mBtSocket.getInputStream();
                outStream = mBtSocket.getOutputStream();
            } catch (IOException e) {
                error("FAILED to connect: " + e.getMessage());
                waitForConnection();
                dialog.dismiss();
                return;
            }

            try {
                initPrinter(inStream, outStream);
            } catch (IOException e) {
                error("FAILED to initiallize: " + e.getMessage());
                waitForConnection();
                dialog.dismiss();
                return;
            }
            // printText only posts work through handler and returns. This dialog therefore closes
            // while printing is still queued, and runTask then shows its own dialog.
            printText();
            Log.d(LOG_TAG, "init end");
            dialog.dismiss();
        });
        t.start();
    }

    /**
     * Takes the socket out of the field before closing it, so a second call finds null and does
     * nothing. Close errors are only logged.
     */
    private synchronized void closeBluetoothConnection() {
        BluetoothSocket btSocket = mBtSocket;
        mBtSocket = null;
        if (btSocket != null) {
            Log.d(LOG_TAG, "Close Bluetooth socket");
            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the Printer before the ProtocolAdapter it writes through. The fields stay set, so a
     * later call closes the same objects again.
     */
    private synchronized void closePrinterConnection() {
        if (mPrinter != null) {
            mPrinter.close();
        }
        if (mProtocolAdapter != null) {
            mProtocolAdapter.close();
        }
    }

    /**
     * Public teardown for the Datecs route. The BluetoothService route is stopped separately, by
     * disconnectFromPrinter.
     */
    public synchronized void closeActiveConnection() {
        closePrinterConnection();
        closeBluetoothConnection();
    }

    /**
     * Shows a non-cancelable dialog with the given string resource, then runs task on a new thread
     * with mPrinter as read at that moment. The finally block dismisses the dialog on success and
     * after either catch. I/O failures and other failures get separate error toasts.
     */
    private void runTask(final PrinterRunnable task, int message) {
        final ProgressDialog dialog = new ProgressDialog(appCompatActivity);
        dialog.setMessage(appCompatActivity.getString(message));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Thread t = new Thread(() -> {
            try {
                task.run(dialog, mPrinter);
            } catch (IOException e) {
                e.printStackTrace();
                error("I/O error occurs: " + e.getMessage());
                return;
            } catch (Exception e) {
                e.printStackTrace();
                error("Critical error occurs: " + e.getMessage());
                return;
            } finally {
                dialog.dismiss();
            }

        });
        t.start();
    }

    /**
     * Datecs report: the same rows as printReport but with no comments section, built as one
     * string of {center}, {h}, {br} and {reset} tags that printTaggedText turns into formatting.
     * It is posted via handler because it is called from the connection thread, and runTask
     * creates a dialog. The date_printing string doubles as the dialog message.
     */
    private void printText() {
        Log.d(LOG_TAG, "Print Text");
        handler.post(() -> runTask((dialog, printer) -> {

            String degree = "°C";

            StringBuffer message = new StringBuffer();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat simpleDateFormatHour = new SimpleDateFormat("HH:mm", Locale.getDefault());
            //Nagłówek
            message.append(String.format("{center}{h}%s{br}{br}{reset}", Utils.deAccent(appCompatActivity.getString(R.string.report_title).toUpperCase(), false, false)));
            boolean hum = false;
            if (parcel.getHumLow() != parcel.getHumHigh()) {
                hum = true;
            }
            message.append("--------------------------------{br}{br}");
            message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.sensor_number), false, false) + ":", 20) + parcel.getDeviceId());
            message.append("{br}");
            message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.sensor_name), false, false) + ":", 20) + parcel.getName());
            message.append("{br}");
            message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.date_created), false, false) + ":", 20) + simpleDateFormat.format(new Date(parcel.getCreatedAt())));
            message.append("{br}");
            message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.date_created_hour), false, false) + ":", 20) + simpleDateFormatHour.format(new Date(parcel.getCreatedAt())));
            message.append("{br}");
            message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.save_interval_short), false, false) + ":", 20) + (parcel.getInterval() / 60));
            message.append("{br}");
            message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.limit_bottom_alarm_short), false, false) + ":", 20) + String.format("%.1f" + degree, parcel.getTempLow()));
            message.append("{br}");
            message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.limit_top_alarm_short), false, false) + ":", 20) + String.format("%.1f" + degree, parcel.getTempHigh()));
            message.append("{br}");
            if (hum) {
                message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.limit_bottom_alarm_hum_short), false, false) + ":", 20) + String.format("%.1f%%", parcel.getHumLow()));
                message.append("{br}");
                message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.limit_top_alarm_hum_short), false, false) + ":", 20) + String.format("%.1f%%", parcel.getHumHigh()));
                message.append("{br}");
            }

            if (parcelManager.hasData(parcel.getId())) {
                float minTemp = parcelManager.getTempMin(parcel.getId());
                message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.min_temp_short), false, false) + ":", 20) + ((minTemp == Float.MAX_VALUE) ? appCompatActivity.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f" + degree, minTemp)));
                message.append("{br}");
                float maxTemp = parcelManager.getTempMax(parcel.getId());
                message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.max_temp_short), false, false) + ":", 20) + ((maxTemp == Float.MAX_VALUE) ? appCompatActivity.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f" + degree, maxTemp)));
                message.append("{br}");
                if (hum) {
                    float minHum = parcelManager.getHumMin(parcel.getId());
                    message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.min_hum_short), false, false) + ":", 20) + ((minHum == Float.MAX_VALUE) ? appCompatActivity.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f%%", minHum)));
                    message.append("{br}");
                    float maxHum = parcelManager.getHumMax(parcel.getId());
                    message.append(Utils.addSpaceToEnd(Utils.deAccent(appCompatActivity.getString(R.string.max_hum_short), false, false) + ":", 20) + ((maxHum == Float.MAX_VALUE) ? appCompatActivity.getString(R.string.no_data) : String.format(Locale.getDefault(), "%.1f%%", maxHum)));
                    message.append("{br}");
                }
            } else {
                message.append(appCompatActivity.getString(R.string.no_data));
                message.append("{br}");
            }
            message.append("--------------------------------{br}");
            message.append("DL - dolny{br}");
            message.append("GN - " + Utils.deAccent("górny", false, false) + "{br}");
            message.append("T  - temperatura{br}");
            if (hum) {
                message.append("RH - " + Utils.deAccent("wilgotność", false, false) + "{br}");
            }
            message.append("--------------------------------{br}{br}");
            SimpleDateFormat simpleDateFormatPrint = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            message.append("{center}" + appCompatActivity.getString(R.string.date_printing) + ":{br}{center}" + simpleDateFormatPrint.format(new Date()) + "{br}{br}{br}");
            message.append("{center}.............................{br}{center}" + appCompatActivity.getString(R.string.signature) + "{br}{br}{br}");
            message.append(String.format("{center}<<< %s >>>{br}", appCompatActivity.getString(R.string.label_web)));
            message.append(String.format("{center}<<< %s >>>{br}{br}{br}", appCompatActivity.getString(R.string.app_name)));

            // Resets the printer and selects code table 4 before sending. It then encodes the
            // tagged text as CP852, feeds paper, and flushes so nothing stays buffered.
            printer.reset();
            printer.selectCodetable(4);
            String data = message.toString();
            printer.printTaggedText(data, "CP852");
            printer.feedPaper(110);
            printer.flush();
        }, R.string.date_printing));
    }

}
