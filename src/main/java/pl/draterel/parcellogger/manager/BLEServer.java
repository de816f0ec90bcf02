/*
 * Listens to BLE advertisements that carry service data under SERVICE_UUID, turns the payload into
 * LBData readings for the one monitored device id, and posts them to the ServerListener on the
 * main-looper handler. When a pending AlarmConfig, an archive request or a password change applies
 * to a device, the scan path opens a GATT connection, and bluetoothGattCallback then runs a chain
 * of reads and writes in which each completion issues the next operation, starting from the
 * password write in onServicesDiscovered. Per-device state lives in address-keyed maps, while
 * archive download and password change use single-slot fields, matching the MAX_CONN limit of one
 * open connection. Every connection gets a delayed stop task that tears it down if the chain
 * stalls, and the constructor starts scanning right away.
 */
package pl.draterel.parcellogger.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pl.draterel.parcellogger.common.MMLogManager;
import pl.draterel.parcellogger.common.Utils;
import pl.draterel.parcellogger.model.AlarmConfig;
import pl.draterel.parcellogger.model.LBData;
import pl.draterel.parcellogger.model.LBDevice;

public class BLEServer {
    /**
     * Used twice: as the key for advertisement service data in onScanResult, and as the only GATT
     * service that findCharacteristic searches.
     */
    public static final String SERVICE_UUID = "0000cbff-0000-1000-8000-00805f9b34fb";
    public static final String GATT_SENSOR_ID = "";
    /**
     * These strings are matched against characteristic.getUuid().toString(), which java.util.UUID
     * renders in lowercase hex, so they must stay lowercase for the switch cases to match.
     */
    private static final String GATT_BROADCAST_INTERVAL = "27763b12-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_POWER = "27763b14-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_NAME = "27763b40-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_ALARM = "27763b19-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_TIME = "27763b20-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_ROUTE = "27763b22-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_PASSWORD = "27763b13-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_SAVE_INTERVAL = "27763b16-999c-4d6a-9fc4-c7272be10900";
    private static final String DATA_SERVICE = "";
    /** The project's own UUID for the archive notifications: the tree gives none (see README). */
    public static final String GATT_ARCHIVED_DATA = "5061726c-4c6f-6767-6572-417263686976";
    private static final String GATT_TEST = "";
    private static final String GATT_SAVED_COUNT = "27763b18-999c-4d6a-9fc4-c7272be10900";
    public SparseIntArray devices = new SparseIntArray();
    private final Context context;
    private boolean isBleScanStarted = false;
    /**
     * Main-thread handler for listener posts, periodic scan restarts and stop tasks;
     * scanLeDevice(false) and close() clear it entirely, which also cancels any pending stop task.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from handler so the 60-second archive timeout survives handler clears, and so
     * archiveDataReceived can cancel that timeout alone with removeCallbacksAndMessages.
     */
    private Handler handlerArchive = new Handler(Looper.getMainLooper());
    private ServerListener callback;
    private Queue<Command> queue = new LinkedList<>();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address to open client; its size is checked against MAX_CONN in connectToDevice, and it is
     * changed both by GATT callbacks and by runnables on the main handler.
     */
    private ConcurrentHashMap<String, BluetoothGatt> listBluetoothGatt = new ConcurrentHashMap<>();
    private BluetoothManager bluetoothManager;

    /**
     * Set to true once the GATT_ROUTE read of a session finishes and copied into
     * LBData.bleConfigReadEnded; changeAlarmsConfig removes it for the address being reconfigured.
     */
    private HashMap<String, Boolean> devicesConfigSet = new HashMap<>();
    /**
     * The presence of a key lets the next advertisement from that address pass the 5-second
     * throttle in parseData once; parseData removes it.
     */
    private HashMap<String, Boolean> devicesForceSend = new HashMap<>();
    /**
     * Only advertisements with this device id are parsed; removeDeviceFromMonitoring resets it to
     * 0.
     */
    private int monitoringDeviceId;
    /**
     * Last reading delivered per address; it supplies previous alarm flags for hysteresis, the
     * reference fields for parseArchiveData and the reading re-sent when a lock clears.
     */
    private HashMap<String, LBData> devicesLastData = new HashMap<>();
    /**
     * parseData stores minute-rounded epoch seconds here, while the writes of 1 or 0 elsewhere
     * make an entry look stale to checkDevicesStatus.
     */
    private HashMap<String, Integer> devicesTimestamps = new HashMap<>();
    /**
     * Epoch seconds of the last reading passed on per address, used for the 5-second throttle.
     */
    private HashMap<String, Integer> devicesSendTimestamps = new HashMap<>();
    /**
     * Epoch seconds of the last finished route read; changeAlarms removes the entry when a new
     * configuration is about to be pushed.
     */
    private HashMap<String, Integer> devicesLastSyncConfigTimestamps = new HashMap<>();
    /**
     * Holds true for addresses whose password write was refused with GATT_WRITE_NOT_PERMITTED; a
     * later accepted password write removes the entry.
     */
    private HashMap<String, Boolean> devicesLocked = new HashMap<>();
    /**
     * Pending stop-task runnable per address, kept so removeStopTask can cancel it on the handler.
     */
    private HashMap<String, Runnable> tasksStopGatt = new HashMap<>();

    /**
     * Configuration being pushed over an open connection, keyed by MAC; its presence after the
     * password write makes the chain write alarms, name and save interval, and the GATT_TIME write
     * removes it.
     */
    private HashMap<String, AlarmConfig> btDevicesAlarmsConfiguration = new HashMap<>();
    /**
     * Configurations waiting for their device, keyed by the device id decoded from advertisements;
     * changeAlarms copies one into btDevicesAlarmsConfiguration when that id is next seen.
     */
    private SparseArray<AlarmConfig> devicesAlarmsConfiguration = new SparseArray<>();

    /**
     * A missing entry counts as ended in isArchiveDataEnded; getArchiveData(String, boolean) sets
     * false and the end or error paths set true.
     */
    private HashMap<String, Boolean> devicesArchiveEnded = new HashMap<>();

    /**
     * Together with activeArchiveAddress this marks a requested download that has not yet begun;
     * the password-write success for that address consumes both and enters archiveMode.
     */
    private boolean getArchiveDataEnable = false;
    private String activeArchiveAddress;
    /**
     * Total record count read from GATT_SAVED_COUNT, kept as the fixed denominator for progress
     * callbacks while countArchiveData counts down.
     */
    private int readCountArchiveData = 0;
    private int countArchiveData = 0;
    /**
     * Two per accepted notification; a value of 0 tells archiveDataReceived that the next packet
     * is the first of a download.
     */
    private int idxArchived = 0;
    /**
     * Raw notification packets that passed the checksum, parsed all at once by parseArchiveData
     * when the count reaches zero.
     */
    private ArrayList<byte[]> archivedBLEData = new ArrayList<>();
    private long timestampStartArchive;
    /**
     * Address whose notifications are streaming; while set, getArchiveData(BluetoothGatt) refuses
     * a second download and disconnects or stop tasks report archive error 2.
     */
    private String addressArchiveDevice;
    /**
     * Result of the last successful service discovery; with one connection at a time it belongs to
     * the current session, and findCharacteristic returns null while it is null.
     */
    private List<BluetoothGattService> gattServices;
    /**
     * First byte of the last GATT_ROUTE read, reported with every archive error.
     */
    private int route;
    private int btError = 0;
    /**
     * Wall-clock milliseconds when checkDevicesStatus last judged the devices fine or last fired.
     */
    private long lastTimeBt = 0;
    /**
     * Set by an archive request; at the next route write it causes one more route write and sets
     * endStop.
     */
    private boolean stop = false;
    private boolean clear = false; // czyszczenie marszruty
    /**
     * Set when the alarm read happens in archive mode, so the following route read starts the
     * download instead of the route handling.
     */
    private boolean startArchive = false;
    /**
     * Once set, a route write that finds neither clear nor stop ends the configuration instead of
     * going back to readAlarms.
     */
    private boolean endStop = false;
    /**
     * Set after the password write for a requested download; it makes the alarm read branch go to
     * the route read and skip the time write.
     */
    private boolean archiveMode = false;
    /**
     * Milliseconds of the last matching advertisement, used only to log elapsed time in connection
     * messages.
     */
    private long timeStart;
    /**
     * With a limit of one, every disconnect and stop task clears the whole connection map, so a
     * leftover entry can never block the next connection.
     */
    private static int MAX_CONN = 1;
    private BLEChangePasswordListener callbackPassword;
    /**
     * Single pending password change: status 0 waits for the current password write to succeed,
     * and status 1 waits for the new password write to be confirmed.
     */
    private PasswordStatus passwordStatus;


    /**
     * One day in seconds (86400), compared with the time since the last config sync in parseData.
     */
    private static final int TIME_CONFIG_CHECK = 60 * 60 * 24;


    /**
     * Set from initialize() and cleared by close(); TestThread loops while it is true.
     */
    private boolean working;
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        // Failed disconnects first fail any running download on this address and any password
        // change already in its second phase; status 133 and 13 then drop the pushed config, so
        // changeAlarms, which still finds it in devicesAlarmsConfiguration, reconnects on the next
        // advertisement.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String sAddress = gatt.getDevice().getAddress();
            log(sAddress + " Status " + getStatus(status) + " " + getState(newState) + " " + (System.currentTimeMillis() - timeStart) + "");
            if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {

                if (!TextUtils.isEmpty(addressArchiveDevice) && TextUtils.equals(addressArchiveDevice, sAddress)) {
                    if (callback != null) archiveDataError(2, sAddress);
                }
                if (passwordStatus != null && TextUtils.equals(gatt.getDevice().getAddress(), passwordStatus.address) && passwordStatus.status == 1) {
                    passwordStatus = null;
                    if (callbackPassword != null) callbackPassword.endChangePassword(1);

                }
            }

            if (status == 133) {
                // 133-bt error
                BLEServer.this.btDevicesAlarmsConfiguration.remove(sAddress);
                devicesTimestamps.put(sAddress, 1);
                log("GATT connection error TIMEOUT");
            }
            if (status == 13) {
                // bad configuration password
                BLEServer.this.btDevicesAlarmsConfiguration.remove(sAddress);
                devicesTimestamps.put(sAddress, 1);
                log("GATT WRITE error --> password ?");
            }


            // Service discovery is the only step on connect; the chain goes on in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();

                log("Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("Disconnected from GATT server.");

                if (!TextUtils.isEmpty(addressArchiveDevice) && TextUtils.equals(addressArchiveDevice, sAddress)) {
                    archiveDataError(2, sAddress);
                }
                listBluetoothGatt.remove(sAddress);
                if (MAX_CONN == 1) listBluetoothGatt.clear();
                removeStopTask(sAddress);
                gatt.close();
            }
        }

        // The password is written even when discovery failed; findCharacteristic then finds no
        // GATT_PASSWORD characteristic and the session is disconnected instead.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("onServicesDiscovered received: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattServices = gatt.getServices();
                log("onServicesDiscovered count: " + gattServices.size());
            }
            // The stored password is read per address, with readPassword supplying its default
            // when none was saved.
            String password = readPassword(gatt.getDevice().getAddress());
            writePassword(gatt, password);
        }

        // Read chain, where each case issues the next read: SAVED_COUNT (archive only),
        // BROADCAST_INTERVAL, SAVE_INTERVAL, POWER, NAME, ALARM, then either a time write or a
        // ROUTE read, and ROUTE decides whether to download, write the route or end.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            boolean endConfiguration = false;
            String sAddress = gatt.getDevice().getAddress();
            if (data != null) {
                switch (characteristic.getUuid().toString()) {
                    case GATT_BROADCAST_INTERVAL:
                        // Little-endian 16-bit value: bytes {0x2C, 0x01} give 44 + 256 = 300; at
                        // least two bytes are needed.
                        int broadCastInterval = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " READ GATT_BROADCAST_INTERVAL " + broadCastInterval);
                        readSaveInterval(gatt);

                        break;

                    case GATT_SAVED_COUNT:
                        // Copied to readCountArchiveData so progress keeps the original total
                        // while countArchiveData is decremented per packet.
                        countArchiveData = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        readCountArchiveData = countArchiveData;
                        log(gatt.getDevice() + " READ GATT_SAVED_COUNT " + countArchiveData);
                        readBroadcastInterval(gatt);

                        break;
                    case GATT_SAVE_INTERVAL:
                        int saveInterval = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " READ GATT_SAVE_INTERVAL " + Utils.byteArrayToHexString(data, 0, data.length, true) + " = " + saveInterval);
                        // Persisted as save_interval_<mac>; parseData and parseArchiveData later
                        // turn it into step and samp in minutes, so 300 gives 5.
                        setDeviceSaveInterval(context, sAddress, saveInterval);
                        readPower(gatt);

                        break;
                    case GATT_POWER:
                        byte power = data[0];
                        log(gatt.getDevice() + " READ GATT_POWER " + power);
                        readName(gatt);
                        break;

                    case GATT_NAME:
                        log(gatt.getDevice() + " READ GATT_NAME " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        readAlarms(gatt);

                        break;

                    // Both thresholds are signed single bytes stored as floats, so 0xFB becomes
                    // -5.0; getAlarm reads these keys for the live alarm checks.
                    case GATT_ALARM: {
                        byte tempLow = data[0];
                        byte tempHigh = data[1];


                        SharedPreferences preferences = BLEServer.this.context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat("alarm_tl_" + sAddress, tempLow);
                        editor.putFloat("alarm_th_" + sAddress, tempHigh);
                        editor.apply();

                        log(gatt.getDevice() + " READ GATT_ALARM <" + tempLow + " " + tempHigh + ">");

                        if (!devicesLocked.containsKey(sAddress)) {
                            devicesTimestamps.put(sAddress, 1); // start wysylania
                        }

                        // A locked device skips the time write and ends the session; in archive
                        // mode the route read comes next, with startArchive telling it to
                        // download.
                        if (!archiveMode) {
                            if (!devicesLocked.containsKey(sAddress)) { //jak zablokowane nie ustawiać czasu ?
                                writeTime(gatt);
                            } else {
                                endConfiguration = true;
                            }
                        } else {
                            startArchive = true;
                            readRouteOn(gatt);
                        }
                        break;
                    }
                    // Finishing this read marks the device's configuration as read, forces the
                    // next advertisement through the throttle and records the sync time.
                    case GATT_ROUTE: {
                        route = data[0];
                        log(gatt.getDevice() + " READ GATT_ROUTE " + route);
                        devicesConfigSet.put(sAddress, true);
                        devicesForceSend.put(sAddress, true);
                        devicesLastSyncConfigTimestamps.put(sAddress, (int) (System.currentTimeMillis() / 1000));

                        // A count of zero means there is nothing to fetch, so the download fails
                        // with cause 4 instead of enabling notifications.
                        if (startArchive) {
                            if (countArchiveData > 0) {
                                getArchiveData(gatt);
                            } else {
                                archiveDataError(4, sAddress);
                                endConfiguration = true;
                            }
                        } else {
                            // wysylanie nowej marszruty

                            if (route == 1 && !clear) {
                                //jak started to tylko czyta, nie zatrzymuje
                                endConfiguration = true;
                            } else {
                                writeRoute(gatt, false);
                            }
                        }

                        break;
                    }
                }
            }
            if (endConfiguration) {
                disconnect(gatt.getDevice());
                callback.onConfigurationEnded();
            }
        }

        // Every notification on this connection is treated as archive data; archiveDataReceived
        // drops packets whose checksum fails.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            archiveDataReceived(gatt, data);
        }

        // Write chain: a password success goes to the password-change steps, then to archive
        // (readSavedCount), a config push (ALARM, BROADCAST_INTERVAL, NAME, POWER, SAVE_INTERVAL,
        // TIME, ROUTE read) or a plain read chain; getValue() is expected to hold the value just
        // written.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            boolean endConfiguration = false;
            byte[] data = characteristic.getValue();
            String sAddress = gatt.getDevice().getAddress();
            if (data != null) {

                switch (characteristic.getUuid().toString()) {

                    case GATT_PASSWORD:
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            // In phase 0 the success just received is for the current password, so
                            // the new one is written in phase 1 and the method returns before any
                            // other step for this callback.
                            if (passwordStatus != null && TextUtils.equals(sAddress, passwordStatus.address) && passwordStatus.status == 0) {
                                log(passwordStatus.address + " START WRITE PASSWORD");
                                passwordStatus.status = 1;
                                writePassword(gatt, passwordStatus.password);
                                return;
                            } else if (passwordStatus != null && TextUtils.equals(sAddress, passwordStatus.address) && passwordStatus.status == 1) {
                                setDevicePassword(passwordStatus.address, passwordStatus.password);
                                byte[] crop = Arrays.copyOf(data, 6);
                                if (Arrays.equals(crop, stringPasswordToByte(passwordStatus.password))) {
                                    if (callbackPassword != null)
                                        callbackPassword.endChangePassword(0);
                                    log("WRITE");
                                } else {
                                    if (callbackPassword != null)
                                        callbackPassword.endChangePassword(1);
                                    log("WRITE ERROR");
                                }
                                passwordStatus = null;

                            }


                            // A pending download for this address turns into archiveMode here and
                            // enters the read chain at GATT_SAVED_COUNT.
                            if (getArchiveDataEnable && TextUtils.equals(activeArchiveAddress, sAddress)) {
                                getArchiveDataEnable = false;
                                activeArchiveAddress = null;
                                archiveMode = true;
                                readSavedCount(gatt);
                            } else {
                                // An accepted password clears the lock, and the last reading is
                                // re-sent with isLocked false at the front of the main queue so
                                // the listener sees the unlock ahead of other posts.
                                Boolean isLocked = devicesLocked.get(sAddress);
                                if (isLocked != null && isLocked) {
                                    LBData lbData = devicesLastData.get(sAddress);
                                    if (lbData != null) {
                                        lbData.isLocked = false;
                                        handler.postAtFrontOfQueue(() -> {
                                            if (callback != null) {
                                                callback.onDataReceive(lbData);
                                            }
                                        });
                                    }
                                }
                                devicesLocked.remove(sAddress);
                                // The first low and high temperatures are cast to int, truncating
                                // 21.7 to 21 and -3.6 to -3, before writeAlarms packs them into
                                // single bytes.
                                AlarmConfig config = btDevicesAlarmsConfiguration.get(sAddress);
                                if (config != null) {
                                    writeAlarms(gatt, config.getAlarmTemperatureLow() != null ? (int) config.getAlarmTemperatureLow()[0] : 0, config.getAlarmTemperatureHigh() != null ? (int) config.getAlarmTemperatureHigh()[0] : 0, config.getAlarmHumidityLow(), config.getAlarmHumidityHigh());
                                } else {
                                    readBroadcastInterval(gatt);
                                }

                            }
                        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                            log("GATT_WRITE_NOT_PERMIT");
                            devicesLocked.put(sAddress, true);
                            devicesTimestamps.put(sAddress, 1); // start wysylania
                            if (!TextUtils.isEmpty(addressArchiveDevice)) {
                                archiveDataError(3, sAddress);
                                endConfiguration = true;
                            } else {
                                readBroadcastInterval(gatt);
                            }
                        } else {
                            endConfiguration = true;
                        }
                        break;
                    case GATT_BROADCAST_INTERVAL:

                        log(gatt.getDevice() + " WRITE GATT_BROADCAST_INTERVAL " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        // With a config being pushed the name is written next, and without one the
                        // chain goes straight to the power write.
                        AlarmConfig config = btDevicesAlarmsConfiguration.get(sAddress);
                        if (config != null) {
                            writeName(gatt, config.getName());
                        } else {
                            writePower(gatt);
                        }
                        break;
                    case GATT_POWER:

                        log(gatt.getDevice() + " WRITE GATT_POWER " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        config = btDevicesAlarmsConfiguration.get(sAddress);
                        if (config != null) {
                            writeSaveInterval(gatt, config.getSaveInterval());
                        } else {
                            writeTime(gatt);
                        }
                        break;
                    case GATT_SAVE_INTERVAL:

                        // This decodes the first pair of the four bytes writeSaveInterval sends,
                        // so the same little-endian value is persisted.
                        int saveInterval = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " WRITE GATT_SAVE_INTERVAL " + Utils.byteArrayToHexString(data, 0, data.length, true) + " = " + saveInterval);
                        setDeviceSaveInterval(context, sAddress, saveInterval);
                        writeTime(gatt);
                        break;
                    case GATT_NAME:
                        log(gatt.getDevice() + " WRITE GATT_NAME " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        writePower(gatt);

                        break;
                    case GATT_ALARM:
                        byte tempLow = data[0];
                        byte tempHigh = data[1];
                        log(gatt.getDevice() + " WRITE GATT_ALARM <" + tempLow + " " + tempHigh + ">");

                        devicesTimestamps.put(gatt.getDevice().getAddress(), 1); // start wysylania

                        writeBroadcastInterval(gatt);

                        break;

                    // Decodes the six bytes writeTime sent: year minus 2000, then month 1 to 12,
                    // which Calendar needs as 0 to 11; the log formats the UTC fields in the
                    // default time zone.
                    case GATT_TIME:
                        int dateYear = data[0] + 2000;
                        int dateMonth = data[1] - 1;
                        byte dateDay = data[2];
                        byte dateHour = data[3];
                        byte dateMinute = data[4];
                        byte dateSecond = data[5];

                        Calendar deviceSetCalendar = Calendar.getInstance();
                        deviceSetCalendar.set(dateYear, dateMonth, dateDay, dateHour, dateMinute, dateSecond);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        log(gatt.getDevice() + " WRITE GATT_TIME " + sdf.format(deviceSetCalendar.getTime()));
                        String address = gatt.getDevice().getAddress();

                        // The time write is where a pushed config counts as delivered; dropping it
                        // from both maps stops changeAlarms from reconnecting, and
                        // SparseArray.indexOfValue matches by reference, finding the same object
                        // changeAlarms copied.
                        AlarmConfig alConfig = btDevicesAlarmsConfiguration.get(address);
                        int idx = devicesAlarmsConfiguration.indexOfValue(alConfig);
                        btDevicesAlarmsConfiguration.remove(address);
                        if (idx > -1) devicesAlarmsConfiguration.removeAt(idx);
                        readRouteOn(gatt);

                        break;

                    // Route write branches: with clear set, the route is written once more and
                    // clear reset; with stop set, once more and endStop set; after endStop the
                    // session ends; otherwise the alarms are read again. A config push (clear set,
                    // stop not set) thus writes the route twice and then returns to readAlarms.
                    case GATT_ROUTE:
                        log(gatt.getDevice() + " WRITE GATT_ROUTE " + Utils.byteArrayToHexString(data, 0, data.length, true));

                        if (clear) {
                            writeRoute(gatt, true);
                            clear = false;
                        } else if (!stop) {
                            if (!endStop) {
                                readAlarms(gatt);
                            } else {
                                log(gatt.getDevice() + " WRITE END GATT_ROUTE " + Utils.byteArrayToHexString(data, 0, data.length, true));
                                endConfiguration = true;
                            }
                        } else {
                            writeRoute(gatt, false);
                            stop = false;
                            endStop = true;
                        }
                        break;
                    // A write to any other characteristic ends the session.
                    default:
                        endConfiguration = true;
                        break;
                }
            } else {
                endConfiguration = true;
            }
            if (endConfiguration) {
                disconnect(gatt.getDevice());
                callback.onConfigurationEnded();
            }
        }
    };

    /**
     * The scan callback is built before scanLeDevice needs it, and only on API 21 and later; then
     * Bluetooth is switched on, the adapter fetched, scanning started and the watchdog thread
     * launched.
     */
    public BLEServer(Context context, ServerListener callback, BLEChangePasswordListener callbackPassword) {
        this.context = context;
        this.callback = callback;
        this.callbackPassword = callbackPassword;

        if (Build.VERSION.SDK_INT >= 21) {
            scanCallback = new ScanCallback() {
                // Only advertisements carrying service data for SERVICE_UUID are decoded; every
                // other scan result is ignored.
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord != null) {
                        byte[] data = scanRecord.getServiceData(ParcelUuid.fromString(SERVICE_UUID));
                        if (data != null) {
                            timeStart = System.currentTimeMillis();
                            decodeData(data, result.getDevice(), result.getRssi());
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
        Utils.setBluetoothOnOff(context, true);
        working = initialize();
        scanLeDevice(true);
        TestThread testThread = new TestThread();
        testThread.setPriority(Thread.MAX_PRIORITY);
        testThread.setName("BLEThread");
        testThread.start();
    }

    /**
     * Reads the advertisement layout parseData also uses: bytes 1 and 2 form a big-endian type
     * code, and two particular codes give device type 1. The id is bytes 4 to 7 written in hex and
     * parsed as decimal, so 0x00123456 becomes 123456, and a value with hex letters throws
     * NumberFormatException, which this method does not catch.
     */
    public static LBDevice getDevice(byte[] data, BluetoothDevice device, int rssi, String prefix) {
        int measType = (data[1] & 0xFF) << 8;
        measType += (data[2] & 0xFF);

        int deviceId = Integer.parseInt(Integer.toHexString(((data[4] & 0xFF) << 24) + ((data[5] & 0xFF) << 16) + ((data[6] & 0xFF) << 8) + ((data[7] & 0xFF))));

        LBDevice lbDevice = new LBDevice();
        lbDevice.setMacAddresss(device.getAddress());
        lbDevice.setDeviceId(deviceId);
        lbDevice.setRssi(rssi);
        lbDevice.setName(prefix + "_" + deviceId);

        lbDevice.setDeviceType(measType == 14593 || measType == 14595 ? 1 : 0);
        lbDevice.setTypeName("");

        return lbDevice;
    }

    /**
     * The sum of all bytes but the last wraps as a byte and must equal the last byte: {100, 100,
     * -56} passes because 200 wraps to -56; the array needs at least one byte.
     */
    private static boolean checkSum(byte[] data) {
        byte sumData = 0;
        for (int i = 0; i < data.length - 1; ++i) sumData += data[i];

        return sumData == data[data.length - 1];
    }


    public void addDeviceToMonitoring(int deviceId) {
        this.monitoringDeviceId = deviceId;
    }

    /**
     * Monitoring is cleared whatever id is passed.
     */
    public void removeDeviceFromMonitoring(int deviceId) {
        this.monitoringDeviceId = 0;
    }

    private boolean isDeviceMonitoring(int deviceId) {
        return this.monitoringDeviceId == deviceId;
    }

    private void log(String message) {
        MMLogManager.writeLog("[BLEServer] " + message);
    }

    /**
     * Returns true only when both the manager and its adapter were obtained; the manager is cached
     * across calls.
     */
    private boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Closes every open client from a snapshot with errors ignored, stops TestThread after its
     * current sleep, clears the main handler (scan restarts, stop tasks, pending posts) and then
     * flushes and stops the scan.
     */
    public void close() {
        log("BLE close");
        ArrayList<BluetoothGatt> bt = new ArrayList<>(listBluetoothGatt.values());
        try {
            for (BluetoothGatt gatt : bt) {
                gatt.close();
            }
        } catch (Exception e) {

        }
        working = false;
        handler.removeCallbacksAndMessages(null);
        if (bluetoothAdapter == null) return;
        bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * Without location permission or an adapter it only logs; with Bluetooth off it turns it on
     * and retries after 10 seconds. Enabling starts an unfiltered low-latency scan and reposts
     * itself every 7 seconds, and disabling clears the whole main handler before stopping the
     * scan.
     */
    public void scanLeDevice(boolean enable) {
        if (!Utils.hasPermission(this.context, "android.permission.ACCESS_FINE_LOCATION")) {
            log("scanLeDevice no permission ACCESS_FINE_LOCATION");
        } else if (bluetoothAdapter == null) {
            log("scanLeDevice error bluetoothAdapter " + enable);
        } else if (!bluetoothAdapter.isEnabled() && enable) {
            log("scanLeDevice set enable BT true");
            Utils.setBluetoothOnOff(this.context, true);
            handler.postDelayed(() -> scanLeDevice(true), 10000);

        } else {
            btError = 0; // pomyślne ponowiene BT
            if (enable) {
                List<ScanFilter> filters = new ArrayList<>();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);

                handler.postDelayed(() -> {
                    scanLeDevice(true);
                }, 7000);

            } else {
                log("scanLeDevice false");
                handler.removeCallbacksAndMessages(null);
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }

    private ScanCallback scanCallback;

    /**
     * Returns null for payloads under 12 bytes (14 for the humidity types), ids that do not parse
     * as decimal, ids other than the monitored one and readings throttled within 5 seconds; other
     * fields read are byte 3 as protocol version, byte 8 as battery, bytes 10 and 11 as
     * temperature and bytes 12 and 13 as humidity.
     */
    private LBData parseData(byte[] data, BluetoothDevice device, int rssi) {
        if (data == null || data.length < 12) {
            return null;
        }
        String macAddress = device.getAddress();


        int measType = (data[1] & 0xFF) << 8;
        measType += (data[2] & 0xFF);
        int cryptoVersion = data[3] & 0xFF;

        if ((measType == 14593 || measType == 14595) && data.length < 14) {
            return null;
        }

        int deviceId;
        try {
            deviceId = Integer.parseInt(Integer.toHexString(((data[4] & 0xFF) << 24) + ((data[5] & 0xFF) << 16) + ((data[6] & 0xFF) << 8) + ((data[7] & 0xFF))));
        } catch (NumberFormatException e) {
            return null;
        }

        if (!isDeviceMonitoring(deviceId)) {
            return null;
        }

        int battery = data[8] & 0xFF;

        long now = System.currentTimeMillis() / 1000;

        int lastSyncConfigTimestamp = 0;
        if (devicesLastSyncConfigTimestamps.get(macAddress) != null)
            lastSyncConfigTimestamp = devicesLastSyncConfigTimestamps.get(macAddress);

        LBData msg = new LBData();

        if (now - lastSyncConfigTimestamp > TIME_CONFIG_CHECK && lastSyncConfigTimestamp != 0) {

        }
        if (passwordStatus != null && TextUtils.equals(macAddress, passwordStatus.address)) {

        }

        // Epoch seconds rounded down to the minute, so 125 becomes 120.
        int timestamp = (int) (now / 60 * 60);
        Integer devLastSend = devicesSendTimestamps.get(macAddress);
        if (devLastSend == null) devLastSend = 0;
        // Readings from the same address within 5 seconds are dropped unless a force flag was set,
        // and the flag is used up on the first reading that passes.
        if (now - devLastSend < 5 && !devicesForceSend.containsKey(macAddress)) {
            return null;
        }
        devicesForceSend.remove(macAddress);
        devicesSendTimestamps.put(macAddress, (int) (System.currentTimeMillis() / 1000));


        int sign;
        float tmp;
        float bot;

        // Bit 6 of byte 10 is the sign, and its low six bits with byte 11 give hundredths: 0x48,
        // 0x0A gives sign -1 and (8 << 8) + 10 = 2058, so -20.58; bit 7 is ignored.
        sign = (data[10] >> 6 & 1) == 1 ? -1 : 1;
        tmp = (((data[10] & 0x3F) << 8) + (data[11] & 0xff)) / 100f * sign;
        // Humidity has the same 14-bit hundredths layout without a sign, and is zero for the other
        // types.
        bot = (measType == 14593 || measType == 14595) ? (((data[12] & 0x3F) << 8) + (data[13] & 0xff)) * .01f : 0f;

        // This timestamp refresh is what checkDevicesStatus watches to judge whether devices are
        // still heard.
        devicesTimestamps.put(macAddress, timestamp);


        int deviceType;
        int deviceNumberSmall;
        if (measType == 14593 || measType == 14595) {
            deviceType = 1;
            deviceNumberSmall = deviceId;
        } else {
            deviceType = 0; // SMALL_DEVICE_TYPE;
            deviceNumberSmall = deviceId;
        }


        msg.deviceName = "";
        msg.protocolVersion = cryptoVersion;
        msg.macAddress = macAddress;
        msg.number = deviceNumberSmall;
        msg.name = device.getName() + "_" + deviceNumberSmall;
        msg.deviceType = deviceType;
        // Falls back to 60 seconds when no save interval was stored, giving step and samp of 1.
        msg.saveInterval = getDeviceSaveInterval(context, macAddress);
        msg.step = msg.saveInterval / 60;
        msg.samp = msg.saveInterval / 60;
        msg.wakeUp = 60000;
        msg.timestamp = timestamp;

        // Truncates toward zero to one decimal: -20.58 becomes (int) -205.8 = -205, so -20.5.
        float valueBot = (int) (bot * 10) / 10f;
        float valueTemp = (int) (tmp * 10) / 10f;

        msg.humidity = valueBot;

        msg.currentValue[0] = valueTemp;
        msg.measurementsCount = 1;

        msg.temperatureEnable[0] = true;

        msg.timestamps[0] = timestamp;
        msg.inputT1[0] = valueTemp;
        msg.inputB1[0] = valueBot;


        msg.alarmTempLow[0] = getAlarm(macAddress, 0);
        msg.alarmTempHigh[0] = getAlarm(macAddress, 1);

        msg.isTimeWakeUp = true;
        msg.rssi = rssi;

        boolean alarmLow;
        boolean alarmHigh;
        boolean alarmHumLow;
        boolean alarmHumHigh;
        // The previous reading's alarm flags give hysteresis: a margin is needed to raise an
        // alarm, and none to keep it.
        LBData prevMeas = devicesLastData.get(macAddress);
        if (prevMeas != null) {
            alarmLow = prevMeas.alarmTLow[0];
            alarmHigh = prevMeas.alarmTHigh[0];
            alarmHumLow = prevMeas.alarmHLow;
            alarmHumHigh = prevMeas.alarmHHigh;
        } else {
            alarmLow = false;
            alarmHigh = false;
            alarmHumLow = false;
            alarmHumHigh = false;
        }

        // With a low threshold of 19.0, a reading of 19.0 raises the alarm only if the previous
        // reading already had it; otherwise it must be 0.1 lower, so 18.8 qualifies.
        if (msg.currentValue[0] <= msg.alarmTempLow[0] - (alarmLow ? 0 : 0.1F)) { // jak alarm był dawno
            msg.alarmTLow[0] = true;
        }

        if (msg.currentValue[0] >= msg.alarmTempHigh[0] + (alarmHigh ? 0 : 0.1F)) { // jak alarm był dawno
            msg.alarmTHigh[0] = true;
        }

        if (deviceType == 1) {
            msg.alarmHumLow = getAlarm(macAddress, 2);
            msg.alarmHumHigh = getAlarm(macAddress, 3);

            // Humidity uses a 0.9 margin and strict comparisons, only for device type 1, against
            // stored thresholds that default to 0 and 100.
            if (msg.humidity < msg.alarmHumLow - (alarmHumLow ? 0 : 0.9)) { // jak alarm był dawno
                msg.alarmHLow = true;
            }
            if (msg.humidity > msg.alarmHumHigh + (alarmHumHigh ? 0 : 0.9)) { // jak alarm był dawno
                msg.alarmHHigh = true;
            }

        }


        msg.batteryLevel = battery;
        // Battery readings below 10 raise the battery alarm.
        msg.alarmBattery = msg.batteryLevel < 10 ? true : false;

        // Lock state and config-read state come from the maps, and a missing key gives false.
        Boolean isLocked = devicesLocked.get(macAddress);

        msg.isLocked = isLocked != null ? isLocked : false;
        Boolean isConfigReadEnd = devicesConfigSet.get(macAddress);
        msg.bleConfigReadEnded = isConfigReadEnd != null ? isConfigReadEnd : false;


        return msg;
    }

    /**
     * Readings for which changeAlarms starts or is running a config push are held back; others are
     * stored as the last reading, start a connection for a pending download from this address and
     * are posted to the front of the main queue, with archiveEnded read when the runnable runs.
     */
    private void decodeData(byte[] data, BluetoothDevice device, int rssi) {
        LBData msg = parseData(data, device, rssi);
        String macAddress = device.getAddress();

        if (msg == null) return;


        boolean sendMeasurement = true;
        if (!msg.isArchiveData) {
            sendMeasurement = !changeAlarms(msg, device);
        }

        if (!sendMeasurement) return;
        devicesLastData.put(device.getAddress(), msg);
        if (getArchiveDataEnable && TextUtils.equals(activeArchiveAddress, macAddress)) {
            connectToDevice(device);
        }
        handler.postAtFrontOfQueue(() -> {
            if (callback != null) {
                msg.archiveEnded = isArchiveDataEnded(macAddress);
                callback.onDataReceive(msg);
            }
        });
    }

    /**
     * Drops the pending configs keyed by id, the config-read flags and the timestamps; configs
     * already copied into btDevicesAlarmsConfiguration are kept.
     */
    public void removeAlarmConfigs() {
        devicesAlarmsConfiguration.clear();
        devicesConfigSet.clear();
        devicesTimestamps.clear();
    }

    /**
     * The config waits under its device id until changeAlarms sees that id; clear is a shared
     * flag, so the route is rewritten in whichever session next reaches the route read.
     */
    public void changeAlarmsConfig(AlarmConfig config) {


        devicesAlarmsConfiguration.put(config.getDeviceId(), config);
        devicesConfigSet.remove(config.getMacAddress());
        devicesTimestamps.put(config.getMacAddress(), 1); // start wysylania
        clear = true;
    }

    /**
     * Addresses never put into an archive download count as ended.
     */
    private boolean isArchiveDataEnded(String macAddress) {
        Boolean isArchiveDataEnded = devicesArchiveEnded.get(macAddress);
        return isArchiveDataEnded == null || isArchiveDataEnded;
    }

    private int getDeviceSaveInterval(Context context, String macAddress) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        return preferences.getInt("save_interval_" + macAddress, 60);
    }

    private void setDeviceSaveInterval(Context context, String macAddress, int interval) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("save_interval_" + macAddress, interval);
        editor.apply();
    }

    /**
     * Returns true to hold back the reading. An open connection with a pushed config means a push
     * is under way, and no pending id config means nothing to do; otherwise the thresholds are
     * persisted so live alarm checks use them at once, and a connection is opened. If
     * connectToDevice refuses, the next advertisement finds no open client and tries again.
     */
    private boolean changeAlarms(LBData lbData, BluetoothDevice device) {

        AlarmConfig config = devicesAlarmsConfiguration.get(lbData.number);
        AlarmConfig btConfig = btDevicesAlarmsConfiguration.get(device.getAddress());
        boolean handshakeActive = btConfig != null && listBluetoothGatt.containsKey(device.getAddress());

        if (handshakeActive) return true;
        if (config == null) return false;
        devicesLastSyncConfigTimestamps.remove(device.getAddress());

        btDevicesAlarmsConfiguration.put(device.getAddress(), config);

        SharedPreferences preferences = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The first element of each temperature array is stored, or 0 when the array is null.
        editor.putFloat("alarm_tl_" + device.getAddress(), config.getAlarmTemperatureLow() != null ? config.getAlarmTemperatureLow()[0] : 0);
        editor.putFloat("alarm_th_" + device.getAddress(), config.getAlarmTemperatureHigh() != null ? config.getAlarmTemperatureHigh()[0] : 0);
        editor.putFloat("alarm_hl_" + device.getAddress(), config.getAlarmHumidityLow());
        editor.putFloat("alarm_hh_" + device.getAddress(), config.getAlarmHumidityHigh());
        editor.apply();

        connectToDevice(device);

        return true;
    }

    /**
     * Index 0 to 3 selects temperature low, temperature high, humidity low or humidity high, with
     * defaults 19, 22, 0 and 100; any other index gives 0.
     */
    private float getAlarm(String macAddress, int alarm) {

        SharedPreferences preferences = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);

        switch (alarm) {

            case 0: //temp low
                return preferences.getFloat("alarm_tl_" + macAddress, 19.f);

            case 1: //temp high
                return preferences.getFloat("alarm_th_" + macAddress, 22.f);

            case 2: //humidity low
                return preferences.getFloat("alarm_hl_" + macAddress, 0);

            case 3: //humidity high
                return preferences.getFloat("alarm_hh_" + macAddress, 100);

        }


        return 0;
    }

    /**
     * Looks only inside the SERVICE_UUID service of the last discovered service list and returns
     * the first characteristic with the exact UUID string, or null, which makes callers
     * disconnect.
     */
    private BluetoothGattCharacteristic findCharacteristic(String charUuid) {
        if (gattServices == null) return null;
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().compareTo(SERVICE_UUID) != 0) continue;

            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                if (characteristic.getUuid().toString().compareTo(charUuid) == 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    /**
     * The read and write helpers below share one pattern: each issues a single GATT operation, as
     * Android allows one pending operation per client, and leaves the next step to the callback; a
     * missing characteristic disconnects, which ends the session through onConnectionStateChange.
     */
    private void readBroadcastInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_BROADCAST_INTERVAL);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void writeBroadcastInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_BROADCAST_INTERVAL);
        if (characteristic != null) {
            characteristic.setValue(new byte[]{});
            gatt.writeCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * The value goes as little-endian 16 bits sent twice: 300 gives {0x2C, 0x01, 0x2C, 0x01}; bits
     * above 16 are lost.
     */
    private void writeSaveInterval(BluetoothGatt gatt, int time) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_SAVE_INTERVAL);
        if (characteristic != null) {
            byte b1 = (byte) (time & 0xff);
            byte b2 = (byte) ((time >> 8) & 0xff);
            characteristic.setValue(new byte[]{b1, b2, b1, b2});
            gatt.writeCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readSaveInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_SAVE_INTERVAL);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readPower(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_POWER);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void writePower(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_POWER);
        if (characteristic != null) {

            characteristic.setValue(new byte[]{(byte) 2});
            gatt.writeCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Each character minus '0' fills one of six bytes, so "123456" gives {1,2,3,4,5,6}; shorter
     * strings leave trailing zeros, and more than six characters throw
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] stringPasswordToByte(String password) {
        byte[] pwd = new byte[6];
        for (int i = 0, c = password.length(); i < c; ++i) pwd[i] = (byte) (password.charAt(i) - '0');
        return pwd;

    }

    private void writePassword(BluetoothGatt gatt, String password) {
        byte[] pwd = stringPasswordToByte(password);
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_PASSWORD);
        if (characteristic != null) {
            characteristic.setValue(pwd);
            gatt.writeCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }


    private void readAlarms(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_ALARM);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);

        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * The payload holds only the two temperature thresholds, each cast to a byte, so 200 wraps to
     * -56.
     */
    private void writeAlarms(BluetoothGatt gatt, int tlAlarm, int thAlarm, int hlAlarm, int hhAlarm) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_ALARM);
        if (characteristic != null) {
            characteristic.setValue(new byte[]{(byte) tlAlarm, (byte) thAlarm});
            gatt.writeCharacteristic(characteristic);

        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readName(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_NAME);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * The name is encoded as windows-1250 with a one-byte length prefix: "AB" gives {2, 'A', 'B'}.
     * A null name or an encoding error leaves an empty name and sends {0}, and lengths over 127
     * wrap the prefix.
     */
    private void writeName(BluetoothGatt gatt, String name) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_NAME);
        if (characteristic != null) {
            byte[] nameBytes = new byte[0];
            try {
                nameBytes = name.getBytes("windows-1250");
            } catch (Exception ignored) {
            }
            byte[] byteName = new byte[nameBytes.length + 1];
            byteName[0] = (byte) nameBytes.length;
            System.arraycopy(nameBytes, 0, byteName, 1, nameBytes.length);

            characteristic.setValue(byteName);
            gatt.writeCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readTime(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_TIME);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Sends six bytes of current UTC time: year minus 2000, month 1 to 12, day, hour, minute,
     * second; the GATT_TIME write callback decodes the same layout.
     */
    private void writeTime(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_TIME);
        if (characteristic != null) {

            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            characteristic.setValue(new byte[]{(byte) (date.get(Calendar.YEAR) - 2000), (byte) (date.get(Calendar.MONTH) + 1), (byte) date.get(Calendar.DAY_OF_MONTH), (byte) date.get(Calendar.HOUR_OF_DAY), (byte) date.get(Calendar.MINUTE), (byte) date.get(Calendar.SECOND)});

            gatt.writeCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readRouteOn(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_ROUTE);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Sends an empty value; which step follows is chosen by the GATT_ROUTE case in
     * onCharacteristicWrite from clear, stop and endStop.
     */
    private void writeRoute(BluetoothGatt gatt, boolean on) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_ROUTE);
        if (characteristic != null) {
            characteristic.setValue(new byte[]{});
            gatt.writeCharacteristic(characteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readSavedCount(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_SAVED_COUNT);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);

        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Starts the notification stream unless another download holds addressArchiveDevice. The
     * 60-second connection timeout is cancelled, since archiveDataReceived installs a 15-second
     * one on the first packet. The characteristic's first descriptor receives
     * ENABLE_NOTIFICATION_VALUE, and with no descriptor the session goes back to readAlarms.
     */
    private void getArchiveData(BluetoothGatt gatt) {
        log("getArchiveData");
        if (addressArchiveDevice != null) {
            log("getArchiveData device not null");
            return;
        }
        idxArchived = 0;
        addressArchiveDevice = gatt.getDevice().getAddress();
        removeStopTask(gatt.getDevice().getAddress());
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_ARCHIVED_DATA);
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            String DSC = null;
            if (characteristic.getDescriptors().size() > 0) {
                DSC = characteristic.getDescriptors().get(0).getUuid().toString();
            }

            if (DSC != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DSC));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else readAlarms(gatt);


        }
    }

    /**
     * Refuses when the connection limit is reached, when there is no adapter or when this address
     * already has a client; it connects without auto-connect, over LE transport from API 23, and
     * schedules a 60-second stop task.
     */
    private void connectToDevice(BluetoothDevice device) {

        String address = device.getAddress();
        if (listBluetoothGatt.size() >= MAX_CONN) {
            log(address + " ERROR too many connections");
            return;
        }

        if (bluetoothAdapter == null) {
            log("connectToDevice bluetoothAdapter");
            return;
        }

        BluetoothGatt bleProcess = listBluetoothGatt.get(address);
        if (bleProcess != null) {
            log(address + " connection exists");
            return;
        }


        log("connectToDevice " + device.getAddress() + " " + device.getName() + " " + (System.currentTimeMillis() - timeStart) + "");

        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, this.bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, this.bluetoothGattCallback);
        }

        if (gatt != null) listBluetoothGatt.put(address, gatt);

        addStopTask(address, 60);
    }

    /**
     * Only requests the disconnect; removing the client, cancelling the stop task and closing
     * happen in onConnectionStateChange on STATE_DISCONNECTED, and an address without a client is
     * ignored.
     */
    private void disconnect(BluetoothDevice device) {
        if (bluetoothAdapter == null) {
            log("BluetoothAdapter not initialized");
            return;
        } else {
            BluetoothGatt gatt = listBluetoothGatt.get(device.getAddress());
            if (gatt != null) {
                gatt.disconnect();
                log("GATT close " + device.getAddress() + " " + (System.currentTimeMillis() - timeStart) + "");
                return;
            } else return;
        }
    }

    /**
     * A timestamp of 0 makes the address count as stale in checkDevicesStatus.
     */
    private void forceConnection(String macAddress) {
        devicesTimestamps.put(macAddress, 0);
    }

    /**
     * Maps the numeric BluetoothProfile connection states to names for logs, printing unknown
     * values as numbers.
     */
    private String getState(int state) {
        switch (state) {
            case 2:
                return "STATE_CONNECTED";
            case 0:
                return "STATE_DISCONNECTED";
            case 1:
                return "STATE_CONNECTING";
            case 3:
                return "STATE_DISCONNECTING";


        }
        return state + "";
    }

    /**
     * Maps a few GATT status codes to names for logs, printing others as numbers.
     */
    private String getStatus(int state) {
        switch (state) {
            case 0:
                return "GATT_SUCCESS";
            case 5:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 15:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 13:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 133:
                return "GATT_TIMEOUT";
        }
        return state + "";
    }

    /**
     * After time seconds the runnable disconnects and closes the client itself, fails any
     * streaming download with cause 2 and fails a pending password change on this address with
     * result 1; putting a new runnable for the same address replaces only the map entry.
     */
    private void addStopTask(String address, int time) {

        log("Add stop task " + address);
        Runnable r = () -> {
            log("Stop task EXECUTE close gatt " + address);
            BluetoothGatt gatt = listBluetoothGatt.get(address);
            listBluetoothGatt.remove(address);
            if (MAX_CONN == 1) listBluetoothGatt.clear();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            tasksStopGatt.remove(address);
            if (!TextUtils.isEmpty(addressArchiveDevice)) {
                archiveDataError(2, address);
            }
            if (passwordStatus != null && TextUtils.equals(address, passwordStatus.address)) {
                passwordStatus = null;
                if (callbackPassword != null) callbackPassword.endChangePassword(1);
            }
        };
        tasksStopGatt.put(address, r);
        handler.postDelayed(r, time * 1000);
    }

    /**
     * Cancels the pending stop task for the address, if any, so a chain that is still progressing
     * is not cut off.
     */
    private void removeStopTask(String address) {
        log("Remove stop task " + address);
        Runnable r = tasksStopGatt.get(address);
        if (r != null) {
            tasksStopGatt.remove(address);
            handler.removeCallbacks(r);
        }
    }


    /**
     * Returns true when every tracked address has been stale for more than 120 seconds and this
     * state has lasted over 120 seconds since lastTimeBt; firing, or any address being fresh,
     * resets that clock. For example, two stale devices with the clock set 130 seconds ago give
     * true.
     */
    private boolean checkDevicesStatus() {
        // skoro zadne z urządzen od dłuzszego czasu nie wysłąły to może cos zle z BT?
        int fail = 0;
        for (String address : devicesTimestamps.keySet()) {
            Integer time = devicesTimestamps.get(address);
            if (time == null) time = 0;
            // An entry counts as stale when it is more than 120 seconds older than now, which the
            // placeholder values 1 and 0 always are.
            if (time + 2 * 60 < System.currentTimeMillis() / 1000)
            {
                fail += 1;
            }
        }

        if (lastTimeBt == 0) lastTimeBt = System.currentTimeMillis();
        if (devicesTimestamps.size() > 0 && fail == devicesTimestamps.size()) {
            int seconds = (int) ((System.currentTimeMillis() - lastTimeBt) / 1000);
            log("Device status something wrong " + seconds);
            if (seconds > 2 * 60)
            {
                log("Device status something wrong OFF BT");
                lastTimeBt = System.currentTimeMillis();
                return true;
            }
        } else {
            log("Device status OK");
            lastTimeBt = System.currentTimeMillis();
        }
        return false;
    }


    /**
     * Arms a download for the address: the connection is made when decodeData next sees an
     * advertisement from it. If no packet has arrived within 60 seconds, the timeout reports cause
     * 1 when the request is still pending or streaming, resets the archive slots and disconnects;
     * archiveDataReceived cancels this timeout on the first packet.
     */
    public void getArchiveData(String address, boolean isStopped) {

        log("getArchiveData " + address);
        clear = isStopped;
        stop = true; // flaga wymuszenia czytania
        getArchiveDataEnable = true;
        activeArchiveAddress = address;
        LBData lbData = devicesLastData.get(address);
        devicesArchiveEnded.put(address, false);
        if (callback != null) callback.onDataArchiveBegin(lbData);
        handlerArchive.postDelayed(() -> {

            if (!TextUtils.isEmpty(addressArchiveDevice) || !TextUtils.isEmpty(activeArchiveAddress)) {
                archiveDataError(1, address);
            }
            devicesArchiveEnded.put(address, true);
            getArchiveDataEnable = false;
            activeArchiveAddress = null;
            addressArchiveDevice = null;

            BluetoothGatt gatt = listBluetoothGatt.get(address);
            if (gatt != null) gatt.disconnect();
        }, 1000 * 60);
    }

    /**
     * The first packet starts the timing, empties the buffer, adds a 15-second stop task and
     * cancels the 60-second request timeout. Packets failing the byte-wrapping checksum are
     * dropped and not counted, and each accepted one counts as two records. With 7 records the
     * fourth packet takes the count to -1, ending the download: parse, then disconnect, or rewrite
     * the route when clear is set.
     */
    private void archiveDataReceived(BluetoothGatt gatt, byte[] data) {


        if (data != null && data.length > 0) {
            if (idxArchived == 0) {
                timestampStartArchive = System.currentTimeMillis();
                archivedBLEData.clear();
                addStopTask(gatt.getDevice().getAddress(), 15);
                handlerArchive.removeCallbacksAndMessages(null);
            }
            byte SUM = 0;

            int dataLen = data.length - 1;

            for (int j = 0; j < dataLen; ++j) {
                SUM += data[j];
            }
            if (SUM != data[dataLen]) {
                log("archiveDataReceived WRONG SUM");
                return;
            }

            archivedBLEData.add(data);
            idxArchived += 2;
            // Progress is posted every fifth accepted packet (index multiple of 10), and the
            // lambda reads idxArchived when it runs rather than when posted.
            if ((idxArchived % 10) == 0) {
                if (callback != null)
                    handler.postAtFrontOfQueue(() -> callback.onDataArchiveProgressChanged(idxArchived, readCountArchiveData));
            }
            // Every hundredth packet pushes the 15-second stop task forward, so a long download is
            // not cut off while data still flows.
            if (idxArchived % 200 == 0) {
                String sAddress = gatt.getDevice().getAddress();
                removeStopTask(sAddress);
                addStopTask(sAddress, 15); // bufor
            }
            countArchiveData -= 2;
            if (countArchiveData <= 0) {
                handler.postAtFrontOfQueue(() -> callback.onDataArchiveProgressChanged(readCountArchiveData, readCountArchiveData));
                parseArchiveData();
                if (!clear) gatt.disconnect();
                else {
                    writeRoute(gatt, false);
                }
                log(gatt.getDevice().getAddress() + " END after " + ((System.currentTimeMillis() - timestampStartArchive) / 1000) + "");
            }
        }
    }

    /**
     * Call sites pass 1 for the request timeout, 2 for a disconnect or stop task, 3 for a refused
     * password and 4 for an empty device; the streaming and archive flags are reset and the
     * address marked ended before the listener is told along with the last route byte.
     */
    private void archiveDataError(int cause, String address) {

        log("archiveDataError " + cause + " " + address);
        addressArchiveDevice = null;
        archiveMode = false;
        startArchive = false;
        if (!TextUtils.isEmpty(address)) devicesArchiveEnded.put(address, true);
        if (callback != null) callback.onDataArchiveError(cause, route);
    }

    /**
     * Needs a live reading from the downloaded address as reference for protocol version, device
     * type and naming, and parses nothing without it. Records are packed into LBData batches of
     * 127 posted through onDataArchiveReceive, while a shorter trailing batch reaches the listener
     * only through onDataArchiveReceiveEnded.
     */
    private void parseArchiveData() {

        LBData referenceData = devicesLastData.get(addressArchiveDevice);
        if (referenceData == null) return;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int currentYear = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MONTH);

        int timestampCount = 0;
        LBData lbData2 = null;
        for (int i = 0, c = archivedBLEData.size(); i < c; ++i) {
            byte[] data = archivedBLEData.get(i);
            // Protocol version 35 uses 7-byte records and a per-packet checksum in the last byte;
            // other versions use 6-byte records, and leftover bytes below a full record are
            // ignored.
            int blockSize = referenceData.protocolVersion == 35 ? 7 : 6;
            int blockCount = data.length / blockSize;
            if (referenceData.protocolVersion == 35 && !checkSum(data)) {
                log("WRONG CHECK SUM");
                continue;
            }


            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


            for (int v = 0, measLen = blockCount; v < measLen; ++v) {
                // A counter of 0 starts a new batch that copies identity fields from the
                // reference, appending _number to the name when it does not already contain the
                // number.
                if (timestampCount == 0) {
                    lbData2 = new LBData();
                    lbData2.isArchiveData = true;
                    lbData2.deviceName = referenceData.deviceName;
                    lbData2.number = referenceData.number;
                    lbData2.name = referenceData.name;
                    if (!lbData2.name.contains("" + lbData2.number)) {
                        lbData2.name = referenceData.name + "_" + referenceData.number;
                    }

                    lbData2.deviceType = referenceData.deviceType;
                    lbData2.macAddress = referenceData.macAddress;
                    lbData2.step = getDeviceSaveInterval(context, addressArchiveDevice) / 60;
                    lbData2.samp = lbData2.step;
                    lbData2.wakeUp = 60000;
                }

                float bot = 0.f;
                float tmp;
                if (referenceData.protocolVersion == 35) {
                    if (referenceData.deviceType == 1) {

                        // Protocol 35 records open with big-endian epoch seconds. Humidity is the
                        // top 10 bits of bytes 4 and 5 in tenths, so 655 gives 65.5; temperature
                        // is 11 bits at bits 3 to 13 of bytes 5 and 6, where raw values of 1250
                        // and up wrap by -2048, so 1990 gives -5.8.
                        int t = ((data[7 * v + 0] & 0xFF) << 24) + ((data[7 * v + 1] & 0xFF) << 16) + ((data[7 * v + 2] & 0xFF) << 8) + ((data[7 * v + 3] & 0xFF));
                        calendar.setTimeInMillis(t * 1000L);
                        bot = (int) ((((data[7 * v + 4] & 0xFF) << 8) + (data[7 * v + 5] & 0xFF) & 0xFFC0) >> 6) / 10.0f;
                        tmp = ((((data[7 * v + 5] & 0xFF) << 8) + (data[7 * v + 6] & 0xFF)) & 0x3FF8) >> 3;

                        tmp = tmp >= 1250 ? tmp - 2048 : tmp;
                        tmp = (int) tmp / 10.f;

                    } else {
                        tmp = 0.f;
                    }

                } else {
                    // Other protocols pack the date in 32 bits: month in bits 28 to 31 (1 to 12),
                    // day 23 to 27, hour 18 to 22, minute 12 to 17, second 6 to 11, with the year
                    // inferred.
                    int t = ((data[6 * v + 0] & 0xFF) << 24) + ((data[6 * v + 1] & 0xFF) << 16) + ((data[6 * v + 2] & 0xFF) << 8) + ((data[6 * v + 3] & 0xFF));
                    int year = (t >> 28 & 0xF) - 1;
                    // The variable holds the record's 0-based month despite its name: a record
                    // month field of 11 gives 10, and with the current month February (1) the
                    // previous year is used.
                    year = year > currentMonth ? currentYear - 1 : currentYear; // miesiąc pomiaru późniejszy niż bieżący oznacza poprzedni rok
                    calendar.set(year, (t >> 28 & 0xF) - 1, t >> 23 & 0x1F, t >> 18 & 0x1F, t >> 12 & 0x3F, t >> 6 & 0x3F);
                    if (referenceData.deviceType == 1) {

                        // Type 1 records carry whole-percent humidity in the low 7 bits of byte 4
                        // and whole signed degrees in byte 5.
                        bot = (float) (data[6 * v + 4] & 0x7F);
                        tmp = (float) data[6 * v + 5];
                    } else {

                        // Other records take 11 bits starting at bit 4 of bytes 3 to 5, which lie
                        // in bytes 4 and 5, wrapped at 1250 as above and read in tenths.
                        int TMP = ((data[6 * v + 3] & 0xFF) << 16) + ((data[6 * v + 4] & 0xFF) << 8) + (data[6 * v + 5] & 0xFF);
                        TMP = TMP >> 4 & 0x07FF;

                        tmp = (float) (TMP >= 1250 ? TMP - 2048 : TMP) / 10.f;
                    }
                }
                Date date = calendar.getTime();
                timestampCount += 1;
                lbData2.measurementsCount = timestampCount;

                // Record timestamps are rounded down to the minute like live readings.
                lbData2.timestamps[timestampCount - 1] = (int) (date.getTime() / 1000 / 60 * 60);

                lbData2.inputT1[timestampCount - 1] = (int) (tmp * 10) / 10f;
                lbData2.inputB1[timestampCount - 1] = (int) (bot * 10) / 10f;

                // A batch is posted once it holds 127 records (indexes 0 to 126), and the counter
                // reset makes the next record start a new object.
                if (timestampCount > 126) {
                    LBData finalLbData = lbData2;
                    handler.post(() -> {
                        if (callback != null) callback.onDataArchiveReceive(finalLbData);
                    });
                    timestampCount = 0;
                }

            }
        }
        // The archive state is reset before the delayed end callback, so a new request can start
        // during the 5-second delay.
        archivedBLEData.clear();
        addressArchiveDevice = null;
        activeArchiveAddress = null;
        archiveMode = false;
        startArchive = false;
        if (callback != null) {
            LBData finalLbData1 = lbData2;
            // After 5 seconds the address is marked ended and the listener gets the last batch
            // object, which may already have been posted or be null when nothing was parsed.
            handler.postDelayed(() -> {
                if (finalLbData1 != null) {
                    log("archive END " + finalLbData1.macAddress);
                    devicesArchiveEnded.put(finalLbData1.macAddress, true);
                }
                callback.onDataArchiveReceiveEnded(finalLbData1); // lbData w ma informcaje o ostatnim wysyłanym pakiecie
            }, 5000);
        }
    }

    /**
     * The new password is stored only after its write succeeded, and the device is then marked
     * stale for checkDevicesStatus.
     */
    private void setDevicePassword(String macAddress, String password) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("password_" + macAddress, password);
        editor.apply();

        forceConnection(macAddress); // force write
    }


    /**
     * A device without a saved password gets the fixed default given here.
     */
    private String readPassword(String macAddress) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        return preferences.getString("password_" + macAddress, "000000");
    }

    /**
     * Only arms the change: it runs in the next GATT session with this address, where the new
     * password is written after the stored one is accepted, and the listener hears 0 or 1 through
     * endChangePassword.
     */
    public void changePassword(String macAddress, String password) {
        if (callbackPassword != null) callbackPassword.beginChangePassword();
        passwordStatus = new PasswordStatus();
        passwordStatus.address = macAddress;
        passwordStatus.password = password;
        passwordStatus.status = 0;
    }

    public void getArchiveData() {

    }

    /**
     * Watchdog that logs when its 30-second sleep took more than 35 seconds; it notices working
     * being false only when it wakes.
     */
    private class TestThread extends Thread {

        private long time = 0;

        @Override
        public void run() {
            super.run();
            while (working) {
                long now = System.currentTimeMillis();
                if (now - time > 35000 && time != 0)
                    log("TO LONG " + (now - time));

                time = now;

                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Call sites pass mode 0 for a confirmed new password and 1 for any failure.
     */
    public interface BLEChangePasswordListener {
        void beginChangePassword();

        void endChangePassword(int mode);
    }

    /**
     * Phase 0 means the current password is still to be accepted, and phase 1 means the new
     * password was written and awaits confirmation.
     */
    private class PasswordStatus {
        public int status;
        String address;
        public String password;
    }

    private class Command {

        public String gattType;
        public int mode;

    }

}
