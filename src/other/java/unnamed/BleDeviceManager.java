/*
 * Runs a Bluetooth LE scan, turns advertised service data from matching loggers into LBData
 * readings, and drives a GATT session with one device at a time. Scan results pass through
 * parseServiceData, which throttles and decodes temperature, humidity, battery and alarm state;
 * they are then posted to the main thread. A queued alarm configuration or a waiting archive
 * request for a device triggers connectToDevice. After service discovery the stored password is
 * written, and each GATT callback starts the next read or write, so configuration, route reading
 * and archive download are chains of callbacks. Per-address maps and the "bleDevices"
 * SharedPreferences hold the thresholds, intervals and flags shared by the scan path and the GATT
 * path.
 */
package unnamed;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pl.draterel.parcellogger.model.AlarmConfig;
import pl.draterel.parcellogger.model.LBData;

/**
 * Needs a Context that can reach the Bluetooth system service. Construction starts scanning and
 * the heartbeat thread at once, and close() stops both.
 */
public class BleDeviceManager {

    /**
     * Characteristic UUIDs matched in the GATT callbacks' switch statements against
     * UUID.toString(). That method yields lowercase text, so these constants must stay lowercase
     * to match.
     */
    public final static String GATT_SAVED_COUNT = "27763b18-999c-4d6a-9fc4-c7272be10900";
    public final static String GATT_SAVE_INTERVAL = "27763b16-999c-4d6a-9fc4-c7272be10900";
    public final static String GATT_POWER = "27763b14-999c-4d6a-9fc4-c7272be10900";
    public final static String GATT_ALARM = "27763b19-999c-4d6a-9fc4-c7272be10900";
    public final static String GATT_TIME = "27763b20-999c-4d6a-9fc4-c7272be10900";
    public final static String GATT_ROUTE = "27763b22-999c-4d6a-9fc4-c7272be10900";
    public final static String GATT_BROADCAST_INTERVAL = "27763b12-999c-4d6a-9fc4-c7272be10900";
    public final static String GATT_NAME = "27763b40-999c-4d6a-9fc4-c7272be10900";
    public final static String GATT_PASS = "27763b13-999c-4d6a-9fc4-c7272be10900";

    public final Context context;
    /**
     * Route code from the first byte of the last route read. It is passed to the archive listener
     * on errors and compared with 0x01 when no archive is being read.
     */
    public int routeCode;
    /**
     * Wall-clock time of the latest advertisement that carried service data; log lines print the
     * milliseconds elapsed since it.
     */
    public long lastScanTime;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public ScanCallback scanCallback;
    /**
     * Cleared by close() or when no adapter exists. It is volatile because the heartbeat thread
     * polls it from its own thread.
     */
    public volatile boolean running;
    /**
     * Services from the most recent successful discovery. findCharacteristic searches only this
     * list, so it serves whichever device is currently connected.
     */
    public List<BluetoothGattService> gattServices;
    /**
     * Advertisements are accepted only when their decoded id equals this value.
     */
    public int expectedId;
    /**
     * Both handlers post to the main looper, so tasks posted through either run on the UI thread.
     * bleHandler is cleared only when an archive transfer begins.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public Handler bleHandler = new Handler(Looper.getMainLooper());
    // allow one connection
    public ConcurrentHashMap<String, BluetoothGatt> connectedGatts = new ConcurrentHashMap<>();

    /**
     * Per-address state keyed by the device address string. routeReady and needsReport are set
     * when the route characteristic is read, and needsReport lets the next advertisement bypass
     * the five-second throttle in parseServiceData.
     */
    public HashMap<String, Boolean> routeReady = new HashMap<>();
    public HashMap<String, Boolean> needsReport = new HashMap<>();
    /**
     * Latest live reading per address. parseServiceData reads the previous alarm flags from it,
     * and the archive decoder copies name, id, sensor type and humidity flag from it.
     */
    public HashMap<String, LBData> lastData = new HashMap<>();
    /**
     * Minute-aligned time of the last accepted advertisement; several GATT paths also set it to 1.
     */
    public HashMap<String, Integer> lastSeenTimes = new HashMap<>();
    /**
     * Time in seconds of the last reading that passed the throttle.
     */
    public HashMap<String, Integer> lastReportTimes = new HashMap<>();
    /**
     * Set to the current second when the route characteristic is read, and removed when a scan
     * adopts a new alarm config for the address.
     */
    public HashMap<String, Integer> connectionTimes = new HashMap<>();
    /**
     * Set when a password write returns GATT_WRITE_NOT_PERMITTED. It is copied into each LBData
     * and cleared after a later successful password write.
     */
    public HashMap<String, Boolean> passwordRequired = new HashMap<>();
    /**
     * The pending StopTask per address, posted by scheduleStop. cancelStop needs this entry to
     * remove the runnable from uiHandler.
     */
    public HashMap<String, Runnable> stopTasks = new HashMap<>();
    public ArchiveListener listener;
    public BleEventListener callback;
    /**
     * alarmConfigsById holds configurations keyed by advertised device id. When a device with that
     * id is seen, its config is copied into alarmConfigs under the address and a connection
     * starts; both entries are dropped after the time write.
     */
    public HashMap<String, AlarmConfig> alarmConfigs = new HashMap<>();
    public SparseArray<AlarmConfig> alarmConfigsById = new SparseArray<>();

    /**
     * Addresses whose archive download failed; entries are only ever added here.
     */
    public HashMap<String, Boolean> archiveErrors = new HashMap<>();

    /**
     * An archive request. While archiveWaiting is true, the next advertisement from pendingAddress
     * opens a connection, and the password-write callback switches into the archive path.
     */
    public String pendingAddress;
    public boolean archiveWaiting = false;
    /**
     * Archive transfer counters. savedRecordCount and remainingRecords come from the saved-count
     * read, archiveCount grows by two per notification, and archiveChunks keeps each chunk whose
     * checksum passed until the transfer ends.
     */
    public long archiveStartTime;
    public int savedRecordCount = 0;
    public int remainingRecords = 0;
    public int archiveCount = 0;
    public ArrayList<byte[]> archiveChunks = new ArrayList<>();
    /**
     * Address of the device whose archive is downloading. While non-null it blocks a second
     * transfer, and a disconnect of that device reports error 2.
     */
    public String archiveAddress;
    /**
     * Session flags. awaitingRouteAck and routeAcked decide what follows a completed route write,
     * and readingArchive sends a route read into the download path. alarmReadDone sends an alarm
     * read into the archive path, and keepConnected makes the end of a transfer write the end
     * marker instead of disconnecting.
     */
    public boolean awaitingRouteAck = false;
    public boolean readingArchive = false;
    public boolean routeAcked = false;
    public boolean alarmReadDone = false;
    public boolean keepConnected;

    /**
     * Builds the scan callback, looks up the Bluetooth adapter, starts scanning and starts the
     * heartbeat thread, in that order. With no manager or adapter, running is false and
     * setScanning returns early.
     */
    public BleDeviceManager(Context context, ArchiveListener listener, BleEventListener callback) {
        this.context = context;
        this.listener = listener;
        this.callback = null;
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                super.onScanResult(callbackType, result);
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    // Only advertisements carrying service data for the fixed service UUID go on;
                    // others are dropped before parsing.
                    byte[] sd = scanRecord.getServiceData(ParcelUuid.fromString(""));
                    if (sd != null) {
                        // Updated before parsing, so it records any advertisement with service
                        // data, even one that parseServiceData then rejects.
                        lastScanTime = System.currentTimeMillis();
                        LBData data = parseServiceData(result.getDevice(), sd, result.getRssi());
                        String address = result.getDevice().getAddress();
                        boolean newGatt = false;
                        if (data != null) {
                            // Live readings may start a configuration session; archive readings go
                            // straight to storing.
                            if (!data.archive) {
                                AlarmConfig alarmConfig = alarmConfigsById.get(data.deviceId);
                                boolean containsDevice = alarmConfigs.get(result.getDevice().getAddress()) != null;
                                // newGatt is true when this address already has a bound config and
                                // an open connection. That suppresses both a new connection and
                                // the data update below.
                                newGatt = containsDevice && connectedGatts.containsKey(result.getDevice().getAddress());
                                if (!newGatt) {
                                    // A config queued for this device id is adopted. Any
                                    // connection time is dropped, the config is bound to the
                                    // address, and its first low and high temperature and both
                                    // humidity limits are persisted so later readings use them.
                                    // Then a connection starts.
                                    if (alarmConfig != null) {
                                        connectionTimes.remove(result.getDevice().getAddress());
                                        alarmConfigs.put(result.getDevice().getAddress(), alarmConfig);
                                        SharedPreferences prefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor edit = prefs.edit();
                                        // A null temperature array stores 0 rather than keeping
                                        // the previous threshold.
                                        edit.putFloat("alarm_tl_" + result.getDevice().getAddress(), alarmConfig.tempLow != null ? alarmConfig.tempLow[0] : 0);
                                        edit.putFloat("alarm_th_" + result.getDevice().getAddress(), alarmConfig.tempHigh != null ? alarmConfig.tempHigh[0] : 0);
                                        edit.putFloat("alarm_hl_" + result.getDevice().getAddress(), alarmConfig.humidityLow);
                                        edit.putFloat("alarm_hh_" + result.getDevice().getAddress(), alarmConfig.humidityHigh);
                                        edit.apply();
                                        newGatt = true;
                                        connectToDevice(result.getDevice());
                                    }
                                }
                            }
                            // Reached when this advertisement did not start a configuration
                            // session.
                            if (!newGatt) {
                                lastData.put(result.getDevice().getAddress(), data);
                                // An archive request waiting for this address connects now;
                                // connectToDevice refuses if a connection is already open.
                                if (archiveWaiting && TextUtils.equals(pendingAddress, address)) {
                                    connectToDevice(result.getDevice());
                                }
                                // Posted at the front of the main queue so the newest reading runs
                                // ahead of tasks already queued.
                                uiHandler.postAtFrontOfQueue(new DataUpdateTask(BleDeviceManager.this, data, address));
                            }

                        }
                    }
                }
            }
        };

        // Asks for Bluetooth to be turned on before the adapter is looked up.
        AppUtils.setBluetoothEnabled(context, true);
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothManager == null) {
            running = false;
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                running = false;
            } else {
                running = true;
            }
        }
        // Called even when running is false; setScanning then logs and returns because the adapter
        // is null.
        setScanning(true);
        // The heartbeat loop runs only while running is true, so with no adapter the thread exits
        // at its first check.
        Thread th = new HeartbeatThread();
        th.setPriority(Thread.MAX_PRIORITY);
        th.setName("BLEThread");
        th.start();
    }

    /**
     * Posts a StopTask for the address on the main handler after the given seconds and records it
     * for cancelStop. An earlier task for the same address is replaced in the map but stays posted
     * on the handler, which is why the archive path calls cancelStop before re-arming.
     */
    public final void scheduleStop(String address, int seconds) {
        log("Add stop task " + address);
        StopTask sc = new StopTask(this, address);
        stopTasks.put(address, sc);
        // seconds * 1000 is int arithmetic; callers here pass 15 or 60.
        uiHandler.postDelayed(sc, seconds * 1000);

    }

    /**
     * Ends the current archive attempt. It clears archiveAddress so a new transfer can start,
     * marks the address as failed when it is non-empty, and reports the error id with the current
     * routeCode. Ids used here: 2 for a disconnect during a transfer, 3 for a refused password
     * during one, 4 for a route read that finds no saved records.
     */
    public final void archiveError(int errorId, String address) {
        log("archiveDataError " + errorId + " " + address);
        archiveAddress = null;
        if (!TextUtils.isEmpty(address)) {
            archiveErrors.put(address, true);
        }
        if (listener != null) {
            listener.onArchiveError(errorId, routeCode);
        }
    }

    /**
     * Closes each tracked GATT from a snapshot of the map, stops the heartbeat loop, drops the
     * pending main-handler tasks and stops the scan. An exception while closing skips the
     * remaining connections but not the rest of shutdown.
     */
    public void close() {
        log("BLE close");
        List<BluetoothGatt> gatts = new ArrayList<>(connectedGatts.values());
        try {
            for (BluetoothGatt g : gatts) {
                g.close();
            }
        } catch (Exception ee) {

        }
        running = false;
        uiHandler.removeCallbacksAndMessages(null);
        if (bluetoothAdapter != null) {
            // Batched results still pending are delivered to the callback before the scan stops.
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    /**
     * Encodes the password as six digit bytes and writes it. The outcome arrives in
     * onCharacteristicWrite under GATT_PASS, which decides the rest of the session. Without the
     * characteristic, the device is disconnected.
     */
    public static void writePassword(BleDeviceManager manager, BluetoothGatt bluetoothGatt, String pass) {
        byte[] pp = manager.passwordToBytes(pass);
        BluetoothGattCharacteristic ppGc = manager.findCharacteristic("");
        if (ppGc != null) {
            ppGc.setValue(pp);
            bluetoothGatt.writeCharacteristic(ppGc);
        } else {
            manager.disconnectDevice(bluetoothGatt.getDevice());
        }
    }

    /**
     * Opens a GATT connection unless a connection is tracked, the adapter is missing, or this
     * address already has one. The size check comes first, so with one open connection the
     * per-address check is never reached. autoConnect is false, so this is a direct connection
     * attempt; on Android M and later the LE transport is forced.
     */
    public final void connectToDevice(BluetoothDevice device) {
        String address = device.getAddress();
        if (connectedGatts.size() >= 1) {
            log (address + " ERROR too many connections");
            return;
        }
        if (bluetoothAdapter == null) {
            log("connectToDevice bluetoothAdapter");
            return;
        }
        BluetoothGatt conectedGatt = connectedGatts.get(address);
        if (conectedGatt != null) {
            log(address + " connection exists");
            return;
        }
        log("connectToDevice " + address + " " + device.getName() + " " + (System.currentTimeMillis() - lastScanTime) + "");

        BluetoothGatt bluetoothGatt;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        }
        // A null result is not stored, but the 60-second stop task below is still scheduled.
        if (bluetoothGatt != null) {
            connectedGatts.put(address, bluetoothGatt);
        }
        // Limits the session to 60 seconds unless cancelStop runs first, as it does when an
        // archive transfer starts.
        scheduleStop(address, 60);

    }

    /**
     * Only requests the disconnect. The map entry, stop task and GATT object are released later in
     * onConnectionStateChange, when the disconnected state arrives. Nothing happens if the address
     * has no tracked connection.
     */
    public final void disconnectDevice(BluetoothDevice device) {
        if (bluetoothAdapter == null) {
            log("BluetoothAdapter not initialized");
            return;
        }
        BluetoothGatt bluetoothGatt = connectedGatts.get(device.getAddress());
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            log("GATT close " + device.getAddress() + " " + (System.currentTimeMillis() - lastScanTime) + "");
        }
    }

    /**
     * Walks the services from the last discovery and skips each service whose UUID text differs
     * from the fixed service string. It returns the first characteristic whose UUID text equals
     * gattChar exactly, compared as lowercase text with dashes. It returns null before a
     * successful discovery or when nothing matches, and callers then mostly disconnect.
     */
    public final BluetoothGattCharacteristic findCharacteristic(String gattChar) {
        if (gattServices == null) {
            return null;
        }
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().compareTo("") != 0) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                if (characteristic.getUuid().toString().compareTo(gattChar) == 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    /**
     * Turns one advertisement's service data into a live LBData. It returns null when the data is
     * shorter than 12 bytes, the id does not match expectedId, a humidity product has fewer than
     * 14 bytes, or the device reported less than five seconds ago with no pending report request.
     * Side effects happen only past the throttle: needsReport is cleared, and the report and seen
     * times are updated.
     */
    private LBData parseServiceData(BluetoothDevice device, byte[] serviceData, int rssi) {
        if (serviceData.length < 12) {
            return null;
        }
        String s = device.getAddress();

        // Bytes 4 to 7 form a big-endian 32-bit value. Its hexadecimal text is parsed back as a
        // base-ten integer and compared with expectedId.
        String s1 = Integer.toHexString(((serviceData[4] & 0xFF) << 24) + ((serviceData[5] & 0xFF) << 16) + ((serviceData[6] & 0xFF) << 8) + (serviceData[7] & 0xFF));
        int id = Integer.parseInt(s1);
        boolean isLBDevice = expectedId == id;
        if (!isLBDevice) {
            return null;
        }
        // Bytes 1 and 2 form a big-endian product id. Products 14593 and 14595 also carry humidity
        // in bytes 12 and 13, hence the longer minimum length.
        int productId = ((serviceData[1] & 0xFF) << 8) + (serviceData[2] & 0xFF);
        if ((productId == 14593 || productId == 14595) && serviceData.length < 14) {
            return null;
        }
        // Byte 3 is kept as the sensor type; the archive decoder chooses its record layout by it.
        int sensorType = serviceData[3] & 0xFF;

        long currentTimeMillis = System.currentTimeMillis();

        // Current time in seconds, rounded down to the whole minute: 1000000123 becomes
        // 1000000080.
        int time0 = (int) ((currentTimeMillis / 1000L) / 60L * 60L);
        int lett0 = (lastReportTimes.get(s) != null ? lastReportTimes.get(s) : 0);
        // Example: with the last report at second 1000, a reading at second 1004 is dropped and
        // one at 1005 passes. A pending needsReport entry lets a reading through at any time.
        boolean needIN = (currentTimeMillis / 1000L) - lett0 >= 5;
        int INTERVAL = 60;
        if (!(needIN || needsReport.containsKey(s))) {
            return null;
        }
        needsReport.remove(s);
        lastReportTimes.put(s, (int) (System.currentTimeMillis() / 1000L));

        boolean humidity = productId == 14593 || productId == 14595;

        // In byte 10, bit 6 is the sign; its low six bits plus byte 11 give hundredths of a
        // degree. 0x09 0xC4 gives 2500, i.e. 25.00, and 0x49 0xC4 gives -25.00.
        int temp_sign = ((serviceData[10] >> 6) & 1) == 1 ? -1 : 1;
        float currentTemperature = (temp_sign * ((((serviceData[10] & 0x3F) << 8) + (serviceData[11] & 0xFF)) / 100f));
        // Humidity uses the same 14-bit layout in bytes 12 and 13, without a sign, in hundredths
        // of a percent.
        float currentHumidity = (productId == 14593 || productId == 14595) ?
                (float) ((((serviceData[12] & 0x3F) << 8) + (serviceData[13] & 0xFF)) * 0.01f) : 0;

        // Byte 8 is the battery level; values below 10 set lowBattery.
        int power = ((serviceData[8] & 0xFF));

        lastSeenTimes.put(s, time0);

        LBData data = new LBData();
        data.tag = "";
        data.sensorType = sensorType;
        data.address = s;
        data.deviceId = id;
        data.name = device.getName() + "_" + id;
        data.humidityFlag = (humidity ? 1 : 0);
        // Stored save interval in seconds, 60 when none is stored; 300 gives 5 for both minute
        // fields.
        data.saveInterval = getSaveInterval(context, s);
        data.readIntervalMinutes = data.saveInterval / 60;
        data.saveIntervalMinutes = data.saveInterval / 60;
        data.intervalMillis = INTERVAL * 1000;
        data.time = time0;
        // Truncates toward zero to one decimal: 25.37 becomes 25.3 and -1.27 becomes -1.2.
        data.humidity = (int) (currentHumidity * 10f) / 10f;
        data.temperature[0] = (int) (currentTemperature * 10f) / 10f;
        data.count = 1;
        data.valid[0] = true;
        data.times[0] = data.time;
        data.temperatures[0] = data.temperature[0];
        data.humidities[0] = data.humidity;

        // Thresholds are read from SharedPreferences on each reading, so values persisted by a
        // scan-time config or an alarm read apply to the next advertisement.
        data.tempLow[0] = getAlarmThreshold(s, 0);
        data.tempHigh[0] = getAlarmThreshold(s, 1);
        data.live = true;
        data.rssi = rssi;

        boolean alarmT0 = false;
        boolean alarmT1 = false;
        boolean alarmH0 = false;
        boolean alarmH1 = false;
        // The previous reading's alarm flags decide whether the hysteresis margin applies below.
        LBData oldLbData = lastData.get(s);
        if (oldLbData != null) {
            alarmT0 = oldLbData.tempLowAlarm[0];
            alarmT1 = oldLbData.tempHighAlarm[0];
            alarmH0 = oldLbData.humidityLowAlarm;
            alarmH1 = oldLbData.humidityHighAlarm;
        }

        // an alarm already raised is kept without the hysteresis margin
        if (data.temperature[0] <= data.tempLow[0] - (alarmT0 ? 0 : 0.1f)) {
            data.tempLowAlarm[0] = true;
        }
        // With the default high limit 22, a new high alarm needs 22.1 or more, while one already
        // raised holds at 22.0. With the default low limit 19, a new alarm needs 18.9 or less, or
        // 19.0 once raised.
        if (data.temperature[0] >= data.tempHigh[0] + (alarmT1 ? 0 : 0.1f)) {
            data.tempHighAlarm[0] = true;
        }
        // Humidity alarms are checked only for humidity products. They use a 0.9 margin and strict
        // comparisons: with the default high limit 100, a new alarm needs more than 100.9.
        if (data.humidityFlag == 1) {
            data.humidityLow = getAlarmThreshold(s, 2);
            data.humidityHigh = getAlarmThreshold(s, 3);
            if (data.humidity < data.humidityLow - (alarmH0 ? 0 : 0.9)) {
                data.humidityLowAlarm = true;
            }
            if (data.humidity > data.humidityHigh + (alarmH1 ? 0 : 0.9)) {
                data.humidityHighAlarm = true;
            }
        }

        data.battery = power;
        data.lowBattery = power < 10;
        // Missing map entries count as false.
        Boolean aBoolean = passwordRequired.get(s);
        data.passwordRequired = aBoolean != null ? aBoolean : false;
        Boolean aBoolean1 = routeReady.get(s);
        data.routeRead = aBoolean1 != null ? aBoolean1 : false;

        return data;

    }


    /**
     * Prefixes messages so this class's lines can be picked out of the app log.
     */
    public final void log(String s) {
        AppLogger.log("[BLEServer] " + s);
    }

    /**
     * Removes the pending StopTask for the address from both the map and the main handler; does
     * nothing when none is recorded.
     */
    public final void cancelStop(String address) {
        log("Remove stop task " + address);
        Runnable r = stopTasks.get(address);
        if (r != null) {
            stopTasks.remove(address);
            uiHandler.removeCallbacks(r);
        }
    }

    /**
     * Starting a scan needs the fine location permission and an adapter. If Bluetooth is off, it
     * is switched on and EnableBluetoothTask is posted ten seconds later instead of scanning now.
     */
    public void setScanning(boolean enable) {
        if (!AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("scanLeDevice no permission ACCESS_FINE_LOCATION");
            return;
        }
        if (bluetoothAdapter == null) {
            log("scanLeDevice error bluetoothAdapter " + enable);
            return;
        }
        if (!bluetoothAdapter.isEnabled() && enable) {
            log("scanLeDevice set enable BT true");
            AppUtils.setBluetoothEnabled(context, true);
            uiHandler.postDelayed(new EnableBluetoothTask(this), 10000);
            return;
        }
        if (enable) {
            // No filter is applied at the scanner, so onScanResult does all the filtering.
            List<ScanFilter> filters = new ArrayList<>();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);

            // ActionRunnable is posted seven seconds after each scan start.
            uiHandler.postDelayed(new ActionRunnable(this), 7000);
        }
        else {
            log("scanLeDevice false");
            // Stopping also removes each pending main-handler task, including stop timers and
            // queued data updates.
            uiHandler.removeCallbacksAndMessages(null);
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }


    /**
     * Maps each character to its offset from '0' in a six-byte array padded with zeros: "1234"
     * becomes 1,2,3,4,0,0. A string longer than six characters throws
     * ArrayIndexOutOfBoundsException.
     */
    public final byte[] passwordToBytes(String pass) {
        byte[] result = new byte[6];
        int l = pass.length();
        for (int i = 0; i < l; i++) {
            result[i] = (byte) (pass.charAt(i) - '0');
        }
        return result;
    }

    /**
     * Android's BluetoothGatt runs one operation at a time, so the handlers here start the next
     * read or write from inside the previous one's callback. In most steps, a missing
     * characteristic ends the session through disconnectDevice.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Logs the status and state, and treats status 133 and invalid attribute length as failed
        // sessions that drop the device's bound config. It discovers services on connect. On
        // disconnect it reports an interrupted archive, clears connection tracking, cancels the
        // stop timer and closes the GATT.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            String address = gatt.getDevice().getAddress();
            // Status 133 is logged as GATT_TIMEOUT and state 3 as STATE_DISCONNECTING;
            // unrecognised values print as numbers.
            log(address + " " + "Status " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ? "GATT_INSUFFICIENT_AUTHENTICATION" : (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ? "GATT_INSUFFICIENT_ENCRYPTION" : (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH ? "GATT_INVALID_ATTRIBUTE_LENGTH" : (status == 133 ? "GATT_TIMEOUT" : status))))) + " " + (newState == BluetoothGatt.STATE_CONNECTED ? "STATE_CONNECTED" : (newState == BluetoothGatt.STATE_CONNECTING ? "STATE_CONNECTING" : (newState == BluetoothGatt.STATE_DISCONNECTED ? "STATE_DISCONNECTED" : (newState == 3 ? "STATE_DISCONNECTING" : newState)))) + " " + (System.currentTimeMillis() - lastScanTime) + "");
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    if (!TextUtils.isEmpty(archiveAddress) && TextUtils.equals(archiveAddress, address)) {
                        if (listener != null) {
                            archiveError(2, address);
                        }
                    }
                }
            }
            // With the bound config gone, the next advertisement can adopt the queued config from
            // alarmConfigsById again and reconnect.
            if (status == 133) {
                alarmConfigs.remove(address);
                lastSeenTimes.put(address, 1);
                log("GATT connection error TIMEOUT");
            }
            if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                alarmConfigs.remove(address);
                lastSeenTimes.put(address, 1);
                log("GATT WRITE error --> password ?");
            }

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Discovery must finish before a characteristic can be found; its result arrives
                // in onServicesDiscovered.
                gatt.discoverServices();
                log("Connected to GATT server.");
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                log("Disconnected from GATT server.");
                if (!TextUtils.isEmpty(archiveAddress) && TextUtils.equals(archiveAddress, address)) {
                    archiveError(2, address);
                }
                connectedGatts.remove(address);
                // Clearing the whole map frees the single slot that connectToDevice checks,
                // whatever address was stored.
                connectedGatts.clear();
                cancelStop(address);
                // close releases the client interface, so a later connection to this device starts
                // again from connectGatt.
                gatt.close();
            }
        }

        // On success, stores the service list for findCharacteristic; in either case it then
        // writes the stored password for the address, "000000" when none is stored. On failure the
        // earlier list is kept, so the write uses whatever was found before, or disconnects when
        // nothing was.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("onServicesDiscovered received: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattServices = gatt.getServices();
                log("onServicesDiscovered count: " + gattServices.size());
            }
            String address = gatt.getDevice().getAddress();
            SharedPreferences prefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
            String pass = prefs.getString("password_" + address, "000000");

            writePassword(BleDeviceManager.this, gatt, pass);
        }

        // Dispatches on the written characteristic's UUID; array is the value set before the
        // write. A handler that sets error, an unknown UUID or a null value ends in a disconnect
        // plus listener.onGattError, which is called without a null check.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            boolean error = false;
            byte[] array = characteristic.getValue();
            String address = gatt.getDevice().getAddress();
            if (array != null) {
                String uuidString = characteristic.getUuid().toString();

                switch (uuidString) {
                    // The password outcome picks the session: archive download for a waiting
                    // request, configuration when a config is bound to the address, and a plain
                    // read chain otherwise.
                    case GATT_PASS:
                        log(AppUtils.toHexString(array, 0, array.length, true));
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            // Archive request for this address. The waiting flag is cleared so
                            // later advertisements do not reconnect, and alarmReadDone makes the
                            // following alarm read switch into the archive path.
                            if (archiveWaiting && TextUtils.equals(pendingAddress, address)) {
                                archiveWaiting = false;
                                pendingAddress = null;
                                alarmReadDone = true;
                                BluetoothGattCharacteristic alGc = findCharacteristic("");
                                if (alGc != null) {
                                    gatt.readCharacteristic(alGc);
                                } else {
                                    disconnectDevice(gatt.getDevice());
                                }
                                return;
                            }
                            Boolean aBoolean = passwordRequired.get(address);
                            // A successful write after an earlier refusal clears the flag on the
                            // last reading and posts AlarmClearTask so the change reaches the UI.
                            if (aBoolean != null && aBoolean) {
                                LBData d1 = lastData.get(address);
                                if (d1 != null) {
                                    d1.passwordRequired = false;
                                    uiHandler.postAtFrontOfQueue(new AlarmClearTask(this, d1));
                                }
                            }
                            passwordRequired.remove(address);
                            AlarmConfig al1 = alarmConfigs.get(address);
                            if (al1 != null) {
                                // Thresholds are truncated to whole degrees, then to one signed
                                // byte each: 19.7 gives 19 and -5 gives 0xFB.
                                int low = al1.tempLow != null ? (int) al1.tempLow[0] : 0;
                                int high = al1.tempHigh != null ? (int) al1.tempHigh[0] : 0;
                                BluetoothGattCharacteristic alGc = findCharacteristic("");
                                if (alGc != null) {
                                    byte[] arr = new byte[]{(byte) low, (byte) high};
                                    alGc.setValue(arr);
                                    gatt.writeCharacteristic(alGc);
                                } else {
                                    disconnectDevice(gatt.getDevice());
                                }

                            } else {
                                requestRead(BleDeviceManager.this, gatt);
                            }

                        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                            // Refused password: the device is marked as needing one. During an
                            // archive transfer this is error 3; otherwise reading continues
                            // without configuration.
                            log("GATT_WRITE_NOT_PERMIT");
                            passwordRequired.put(address, true);

                            lastSeenTimes.put(address, 1);
                            if (!TextUtils.isEmpty(archiveAddress)) {
                                archiveError(3, address);
                                error = true;
                            } else {
                                requestRead(BleDeviceManager.this, gatt);
                            }
                        } else {
                            error = true;
                        }
                        break;
                    // Logs the two threshold bytes just written, then writes an empty value to the
                    // next characteristic of the configuration chain.
                    case GATT_ALARM:
                        int tl1 = array[0];
                        int th1 = array[1];
                        log(gatt.getDevice() + " WRITE GATT_ALARM <" + tl1 + " " + th1 + ">");
                        lastSeenTimes.put(gatt.getDevice().getAddress(), 1);

                        BluetoothGattCharacteristic alGc = findCharacteristic("");
                        if (alGc != null) {
                            alGc.setValue(new byte[]{});
                            gatt.writeCharacteristic(alGc);
                        } else {
                            disconnectDevice(gatt.getDevice());
                        }
                        break;

                    // Decodes the six time bytes just written for the log, adding 2000 to the year
                    // and turning the 1-based month into Calendar's 0-based month. It then removes
                    // the device's config from both maps so the next advertisement does not start
                    // configuration again, and reads on.
                    case GATT_TIME:
                        int year0 = array[0] + 2000;
                        int month0 = array[1] - 1;
                        int date0 = array[2];
                        int hourOfDay0 = array[3];
                        int minute0 = array[4];
                        int second0 = array[5];

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year0, month0, date0, hourOfDay0, minute0, second0);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        log(gatt.getDevice() + " WRITE GATT_TIME " + dateFormat.format(calendar.getTime()));

                        String address2 = gatt.getDevice().getAddress();
                        AlarmConfig al2 = alarmConfigs.get(address2);
                        // indexOfValue compares with ==, so only the same AlarmConfig object
                        // adopted during the scan is found. A null config gives -1, and nothing is
                        // removed from the id map.
                        int index = alarmConfigsById.indexOfValue(al2);
                        alarmConfigs.remove(address2);
                        if (index > -1) {
                            alarmConfigsById.removeAt(index);
                        }
                        BluetoothGattCharacteristic tGc = findCharacteristic("");
                        if (tGc != null) {
                            gatt.readCharacteristic(tGc);
                        } else {
                            disconnectDevice(gatt.getDevice());
                        }
                        break;

                    // Little-endian two bytes: 0x2C 0x01 gives 300. The interval is stored
                    // locally, then the time write follows.
                    case GATT_SAVE_INTERVAL:
                        int interval1 = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " WRITE GATT_SAVE_INTERVAL " + AppUtils.toHexString(array, 0, array.length, true) + " = " + interval1);
                        saveInterval(BleDeviceManager.this, context, address, interval1);

                        writeTime(BleDeviceManager.this, gatt);
                        break;

                    // With a config bound to the address, its name is written next; without one,
                    // the chain skips to the start command.
                    case GATT_BROADCAST_INTERVAL:
                        log(gatt.getDevice() + " WRITE GATT_BROADCAST_INTERVAL " + AppUtils.toHexString(array, 0, array.length, true));
                        String address3 = gatt.getDevice().getAddress();
                        AlarmConfig alarmConfig = alarmConfigs.get(address3);
                        if (alarmConfig != null) {
                            String name = alarmConfig.name;
                            BluetoothGattCharacteristic nGc = findCharacteristic("");
                            if (nGc != null) {
                                byte[] a1 = new byte[0];
                                try {
                                    a1 = name.getBytes("");
                                } catch (Exception ex) {

                                }
                                // length-prefixed name
                                byte[] a1z = new byte[a1.length + 1];
                                // The length is cast to one byte: a five-byte name goes out as 5
                                // followed by the five name bytes.
                                a1z[0] = (byte) a1.length;
                                System.arraycopy(a1, 0, a1z, 1, a1.length);
                                nGc.setValue(a1z);
                                gatt.writeCharacteristic(nGc);
                            } else {
                                disconnectDevice(gatt.getDevice());
                            }
                        } else {
                            writeStartCommand(BleDeviceManager.this, gatt);
                        }
                        break;

                    case GATT_NAME:
                        log(gatt.getDevice() + " WRITE GATT_NAME " + AppUtils.toHexString(array, 0, array.length, true));
                        writeStartCommand(BleDeviceManager.this, gatt);
                        break;

                    // The config's power value is written as two little-endian bytes, repeated
                    // twice: 0x0104 gives 04 01 04 01. Without a config, the time write follows.
                    case GATT_POWER:
                        log(gatt.getDevice() + " WRITE GATT_POWER " + AppUtils.toHexString(array, 0, array.length, true));
                        String address1 = gatt.getDevice().getAddress();
                        AlarmConfig alarmConfig1 = alarmConfigs.get(address1);
                        if (alarmConfig1 != null) {
                            int pw = alarmConfig1.power;
                            BluetoothGattCharacteristic pGc = findCharacteristic("");
                            if (pGc != null) {
                                byte[] a1 = new byte[]{
                                        (byte) (pw & 0xFF), (byte) ((pw >> 8) & 0xFF),
                                        (byte) (pw & 0xFF), (byte) ((pw >> 8) & 0xFF)
                                };
                                pGc.setValue(a1);
                                gatt.writeCharacteristic(pGc);
                            } else {
                                disconnectDevice(gatt.getDevice());
                            }
                        } else {
                            writeTime(BleDeviceManager.this, gatt);
                        }

                        break;

                    // Flags are checked in order. keepConnected writes the end marker and clears
                    // itself; awaitingRouteAck writes it and marks the route acknowledged. A write
                    // after acknowledgment ends the session as an error, and otherwise a read
                    // continues the chain.
                    case GATT_ROUTE:
                        log(gatt.getDevice() + " WRITE GATT_ROUTE " + AppUtils.toHexString(array, 0, array.length, true));

                        if (keepConnected) {
                            writeEndMarker(gatt, true);
                            keepConnected = false;
                        } else if (awaitingRouteAck) {
                            writeEndMarker(gatt, false);
                            awaitingRouteAck = false;
                            routeAcked = true;
                        } else if (routeAcked) {
                            log(gatt.getDevice() + " WRITE END GATT_ROUTE " + AppUtils.toHexString(array, 0, array.length, true));
                            error = true;
                        } else {
                            BluetoothGattCharacteristic rGc = findCharacteristic("");
                            if (rGc != null) {
                                gatt.readCharacteristic(rGc);
                            } else {
                                disconnectDevice(gatt.getDevice());
                            }
                        }
                        break;
                    default:
                        error = true;
                }
            } else {
                error = true;
            }
            if (error) {
                disconnectDevice(gatt.getDevice());
                listener.onGattError();
            }

        }

        // Collects archive notifications. The first chunk of a transfer resets timing, clears
        // earlier chunks, arms a 15-second stop timer and drops bleHandler tasks, and each valid
        // chunk counts as two records. When remainingRecords reaches zero, the chunks are decoded
        // into batches of up to 127 records and posted to the main thread; the session is then
        // ended or kept open with an end marker.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] data = characteristic.getValue();
            if (data != null) {
                if (archiveCount == 0) {
                    archiveStartTime = System.currentTimeMillis();
                    archiveChunks.clear();
                    scheduleStop(gatt.getDevice().getAddress(), 15);
                    bleHandler.removeCallbacksAndMessages(null);
                }

                // the last byte is the sum of all preceding bytes
                byte sc = 0;
                // Byte addition wraps modulo 256, so chunk bytes 0x80, 0x90 must be followed by
                // the checksum 0x10.
                int l = data.length;
                int l1 = l - 1;
                for (int i = 0; i < l1; i++) {
                    sc += ((int) data[i]);
                }
                if (sc != data[l1]) {
                    log("archiveDataReceived WRONG SUM");
                    // A bad chunk is dropped without being counted, so remainingRecords does not
                    // fall and the transfer waits for further chunks or the stop timer.
                    return;
                }

                archiveChunks.add(data);
                archiveCount += 2;

                // Progress is posted at archiveCount 10, 20 and so on, i.e. every fifth chunk. The
                // 15-second stop timer is re-armed every hundredth chunk, so a transfer that keeps
                // flowing is not cut off.
                if (archiveCount % 10 == 0 && listener != null) {
                    uiHandler.postAtFrontOfQueue(new ArchiveProgressTask(BleDeviceManager.this));
                }
                if (archiveCount % (100 * 2) == 0) {
                    String chAddress = gatt.getDevice().getAddress();

                    cancelStop(chAddress);
                    scheduleStop(chAddress, 15);
                }
                // Example: with 7 saved records, the fourth valid chunk takes remainingRecords
                // from 1 to -1 and finishes the transfer.
                remainingRecords -= 2;
                if (remainingRecords <= 0) {

                    // Posted at the front of the queue, before decoding starts.
                    uiHandler.postAtFrontOfQueue(new ArchiveFinishedTask(BleDeviceManager.this));

                    // Decoding needs the last live reading for this address. Without one, no batch
                    // is produced, and the chunks and archiveAddress stay as they are.
                    LBData data1 = lastData.get(archiveAddress);
                    if (data1 != null) {
                        // The year and month come from the current UTC time, and this one UTC
                        // calendar is reused for each record.
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        int year = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR);
                        int curMonth = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MONTH);
                        int j = 0;
                        LBData batch = null;
                        int nc = archiveChunks.size();
                        for (int m = 0; m < nc; m++) {
                            byte[] ac = archiveChunks.get(m);
                            int recMaxCount = 0;
                            // Sensor type 0x23 uses 7-byte records and rechecks the trailing chunk
                            // checksum; other types use 6-byte records. Bytes left over after
                            // whole records are not decoded.
                            if (data1.sensorType == 0x23) {
                                recMaxCount = ac.length / 7;
                            } else {
                                recMaxCount = ac.length / 6;
                            }
                            if (data1.sensorType == 0x23) {
                                byte sc1 = 0;
                                int last = ac.length - 1;
                                for (int i = 0; i < last; i++) {
                                    sc1 += ac[i];
                                }
                                boolean sum_result = sc1 == ac[last];
                                if (!sum_result) {
                                    log("WRONG CHECK SUM");
                                    continue;
                                }
                            }

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            for (int n = 0; n < recMaxCount; n++) {
                                // A batch starts at the first record and after each run of 127. It
                                // copies the identity fields from the live reading and appends the
                                // id to the name when the name lacks it.
                                if (j == 0) {

                                    batch = new LBData();
                                    batch.archive = true;
                                    batch.tag = data1.tag;
                                    batch.deviceId = data1.deviceId;
                                    batch.name = data1.name;
                                    if (!data1.name.contains(data1.deviceId + "")) {
                                        batch.name = data1.name + "_" + data1.deviceId;
                                    }
                                    batch.humidityFlag = data1.humidityFlag;
                                    batch.saveIntervalMinutes = getSaveInterval(context, archiveAddress) / 60;
                                    batch.readIntervalMinutes = batch.saveIntervalMinutes;
                                    batch.intervalMillis = 60 * 1000;

                                }
                                long time = 0;
                                float temp_points = 0;
                                float humi_points = 0;
                                // In the 7-byte layout, bytes 0 to 3 are big-endian seconds since
                                // the epoch. Humidity is in the top ten bits of bytes 4 and 5, in
                                // tenths of a percent, and temperature is in bits 3 to 13 of bytes
                                // 5 and 6, so byte 5 feeds both values.
                                if (data1.sensorType == 0x23) {
                                    if (data1.humidityFlag == 1) {
                                        byte[] bytes2 = new byte[4];
                                        System.arraycopy(ac, n * 7, bytes2, 0, 4);
                                        time = (((bytes2[0] & 0xFF) << 24)
                                                + ((bytes2[1] & 0xFF) << 16)
                                                + ((bytes2[2] & 0xFF) << 8)
                                                + ((bytes2[3] & 0xFF))) * 1000L;
                                        calendar.setTimeInMillis(time);

                                        byte[] h = new byte[2];
                                        System.arraycopy(ac, n * 7 + 4, h, 0, 2);
                                        // Example: 0x25 0x80 is 9600, which divided by 64 gives
                                        // 150, i.e. 15.0 percent.
                                        humi_points = (float) (((h[0] & 0xFF) << 8) + (h[1] & 0xFF) & 0xFFC0) / 64 / 10;

                                        byte[] t = new byte[2];
                                        System.arraycopy(ac, n * 7 + 5, t, 0, 2);
                                        temp_points = (float) (((t[0] & 0xFF) << 8) + (t[1] & 0xFF) & 0x3FF8) / 8;
                                        // After the shift, values of 1250 and above wrap by 2048:
                                        // 250 gives 25.0 degrees and 2038 gives -1.0.
                                        temp_points = temp_points < 1250 ? temp_points : temp_points - 2048;
                                        temp_points /= 10;
                                    }

                                } else {

                                    byte[] bytes = new byte[4];
                                    System.arraycopy(ac, n * 6, bytes, 0, 4);
                                    // In the 6-byte layout, the first four bytes form a packed
                                    // timestamp without a year, decoded below.
                                    int t = (int) (((((bytes[0] & 0xFF)) << 24)
                                            + (((bytes[1] & 0xFF)) << 16)
                                            + ((bytes[2] & 0xFF) << 8))
                                            + ((bytes[3] & 0xFF)));
                                    // packed month, day, hour, minute, second; a month after the current one belongs to last year
                                    int month = ((t >> 28) & 0xF) - 1;
                                    // curMonth is 0-based like month: a December record read in
                                    // March has month 11, which is greater than 2, so it gets the
                                    // previous year.
                                    int year2 = month > curMonth ? year - 1 : year;
                                    // Bit fields: day in bits 23 to 27, hour in 18 to 22, minute
                                    // in 12 to 17, second in 6 to 11; the lowest six bits are not
                                    // used here.
                                    calendar.set(year2, month, (t >> 23) & 0x1F, (t >> 18) & 0x1F, (t >> 12) & 0x3F, (t >> 6) & 0x3F);
                                    // Humidity records give whole-percent humidity in the low
                                    // seven bits of byte 4 and a signed whole-degree temperature
                                    // in byte 5.
                                    if (batch.humidityFlag == 1) {
                                        humi_points = (int) (ac[n * 6 + 4] & 0x7F);
                                        temp_points = ac[n * 6 + 5];

                                    } else {
                                        byte[] t1 = new byte[3];
                                        System.arraycopy(ac, n * 6 + 3, t1, 0, 3);
                                        // Temperature-only records take 11 bits from bytes 3 to 5,
                                        // above the low nibble, so byte 3 is shared with the
                                        // timestamp. 0x0F 0xA0 in bytes 4 and 5 gives 250, i.e.
                                        // 25.0 degrees.
                                        temp_points = (float) (((((t1[0] & 0xFF) << 16) + ((t1[1] & 0xFF) << 8) + (t1[2] & 0xFF)) >> 4) & 0x7FF);
                                        temp_points = temp_points < 1250 ? temp_points : temp_points - 2048;
                                        temp_points /= 10;

                                    }

                                }
                                Date time1 = calendar.getTime();

                                batch.count = j + 1;
                                // Times are stored in seconds rounded down to the minute, matching
                                // live readings.
                                batch.times[j] = (int) ((time1.getTime() / 1000L / 60 * 60));

                                batch.temperatures[j] = (int) (temp_points * 10f) / 10f;
                                batch.humidities[j] = (int) (humi_points * 10f) / 10f;

                                j++;
                                // Once j reaches 127 the full batch is posted, and the next record
                                // starts a new one.
                                if (j > 126) {
                                    uiHandler.post(new DataBatchTask(BleDeviceManager.this, batch));
                                    j = 0;
                                }
                            }
                        }
                        archiveChunks.clear();

                        archiveAddress = null;
                        pendingAddress = null;
                        if (listener != null) {
                            // The last batch is saved five seconds later. It is null when no
                            // record was decoded, and when the record count is a multiple of 127
                            // it is the batch already posted above.
                            uiHandler.postDelayed(new DataSaveTask(BleDeviceManager.this, batch), 5 * 1000);
                        }
                    }
                    // Without keepConnected the session ends here; the cleanup follows in
                    // onConnectionStateChange.
                    if (!keepConnected) {
                        gatt.disconnect();
                    } else {
                        writeEndMarker(gatt, false);
                    }
                    log(gatt.getDevice().getAddress() + " END after " + ((System.currentTimeMillis() - archiveStartTime) / 1000L) + "");
                }
            }
        }


        // Dispatches on the read characteristic's UUID. Most cases store or log the value and read
        // the next characteristic, while the route, alarm and saved-count reads decide where the
        // session goes next.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] array = characteristic.getValue();
            String address = gatt.getDevice().getAddress();
            boolean error = false;
            if (array != null) {
                String uuidString = characteristic.getUuid().toString();
                switch (uuidString) {
                    case GATT_ROUTE:
                        // The first byte is kept as a signed value, so 0x80 and above become
                        // negative.
                        routeCode = array[0];
                        log(gatt.getDevice() + " READ GATT_ROUTE " + routeCode);

                        routeReady.put(address, true);

                        // needsReport lets the next advertisement pass the throttle, so an update
                        // carrying routeRead is produced.
                        needsReport.put(address, true);
                        connectionTimes.put(address, (int) (System.currentTimeMillis() / 1000L));
                        // In the archive path, a transfer starts only when saved records exist and
                        // no transfer is running; with zero records it is error 4.
                        if (readingArchive) {
                            if (remainingRecords > 0) {
                                log("getArchiveData");
                                if (archiveAddress != null) {
                                    log("getArchiveData device not null");
                                } else {
                                    archiveCount = 0;
                                    archiveAddress = gatt.getDevice().getAddress();
                                    // The 60-second session timer is cancelled;
                                    // onCharacteristicChanged arms its own 15-second timer when
                                    // chunks arrive.
                                    cancelStop(gatt.getDevice().getAddress());
                                    BluetoothGattCharacteristic rGc = findCharacteristic("");
                                    if (rGc != null) {
                                        rGc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                                        String descriptorUuid = null;
                                        // The first descriptor is taken as the notification
                                        // configuration descriptor. Writing
                                        // ENABLE_NOTIFICATION_VALUE to it, together with
                                        // setCharacteristicNotification, makes the device send
                                        // chunks to onCharacteristicChanged.
                                        if (rGc.getDescriptors().size() > 0) {
                                            descriptorUuid = rGc.getDescriptors().get(0).getUuid().toString();
                                        }
                                        if (descriptorUuid != null) {

                                            gatt.setCharacteristicNotification(rGc, true);
                                            BluetoothGattDescriptor descriptor = rGc.getDescriptor(UUID.fromString(descriptorUuid));
                                            if (descriptor != null) {
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                gatt.writeDescriptor(descriptor);
                                            }

                                        } else {
                                            // Without descriptors, the chain falls back to a read.
                                            rGc = findCharacteristic("");
                                            if (rGc != null) {
                                                gatt.readCharacteristic(rGc);
                                            } else {
                                                disconnectDevice(gatt.getDevice());
                                            }
                                        }

                                    }

                                }
                            } else {
                                archiveError(4, address);
                                error = true;
                            }
                        } else {

                            // Outside the archive path, route code 1 ends the session unless
                            // keepConnected is set; any other code writes the end marker.
                            if (routeCode == 0x01) {
                                if (keepConnected) {
                                    writeEndMarker(gatt, false);
                                } else {
                                    error = true;
                                }
                            } else {
                                writeEndMarker(gatt, false);
                            }
                        }

                        break;
                    case GATT_ALARM:
                        // The signed threshold bytes are persisted as floats, so later
                        // advertisements compare against them.
                        int tl = array[0];
                        int th = array[1];

                        SharedPreferences prefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putFloat("alarm_tl_" + address, tl);
                        edit.putFloat("alarm_th_" + address, th);
                        edit.apply();
                        log(gatt.getDevice() + " READ GATT_ALARM <" + tl + " " + th + ">");
                        if (!passwordRequired.containsKey(address)) {

                            lastSeenTimes.put(address, 1);

                        }
                        // Before an archive request, the chain continues with the time write
                        // unless the password was refused. After one, readingArchive is set so the
                        // following route read starts the download.
                        if (!alarmReadDone) {
                            if (passwordRequired.containsKey(address)) {
                                error = true;
                                break;
                            }

                            writeTime(BleDeviceManager.this, gatt);
                        } else {
                            readingArchive = true;
                            BluetoothGattCharacteristic rGc = findCharacteristic("");
                            if (rGc != null) {
                                gatt.readCharacteristic(rGc);
                            } else {
                                disconnectDevice(gatt.getDevice());
                            }
                        }
                        break;
                    case GATT_POWER: {
                        // The value is only logged before the chain moves on.
                        byte intervalB = array[0];
                        log(gatt.getDevice() + " READ GATT_POWER " + intervalB);

                        BluetoothGattCharacteristic pGc = findCharacteristic("");
                        if (pGc != null) {
                            gatt.readCharacteristic(pGc);
                        } else {
                            disconnectDevice(gatt.getDevice());
                        }

                        break;
                    }
                    case GATT_BROADCAST_INTERVAL:
                        // Little-endian, e.g. 0xE8 0x03 is 1000; it is only logged.
                        int intervalS = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " READ GATT_BROADCAST_INTERVAL " + intervalS);
                        BluetoothGattCharacteristic bGc = findCharacteristic("");
                        if (bGc != null) {
                            gatt.readCharacteristic(bGc);
                        } else {
                            disconnectDevice(gatt.getDevice());
                        }
                        break;
                    case GATT_NAME:
                        log(gatt.getDevice() + " READ GATT_NAME " + AppUtils.toHexString(array, 0, array.length, true));
                        bGc = findCharacteristic("");
                        if (bGc != null) {
                            gatt.readCharacteristic(bGc);
                        } else {
                            disconnectDevice(gatt.getDevice());
                        }
                        break;
                    case GATT_SAVE_INTERVAL:
                        // Same little-endian decoding. The value is stored locally so
                        // parseServiceData and the archive decoder can derive minute intervals
                        // from it.
                        int interval = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " READ GATT_SAVE_INTERVAL " + AppUtils.toHexString(array, 0, array.length, true) + " = " + interval);


                        saveInterval(BleDeviceManager.this, context, address, interval);
                        BluetoothGattCharacteristic siGc = findCharacteristic("");
                        if (siGc != null) {
                            gatt.readCharacteristic(siGc);
                        } else {
                            disconnectDevice(gatt.getDevice());
                        }
                        break;
                    case GATT_SAVED_COUNT:
                        // Both counters get the little-endian count: 0x0A 0x00 means 10 records to
                        // wait for.
                        savedRecordCount = remainingRecords = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " READ GATT_SAVED_COUNT " + remainingRecords);

                        requestRead(BleDeviceManager.this, gatt);

                        break;
                    default:
                        // Unknown UUIDs issue no further operation and raise no error.
                        break;
                }
            }
            if (error) {
                disconnectDevice(gatt.getDevice());
                listener.onGattError();
            }
        }
    };

    /**
     * Persists the interval per address under the key that getSaveInterval reads.
     */
    public static void saveInterval(BleDeviceManager manager, Context context, String address, int interval) {
        SharedPreferences prefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("save_interval_" + address, interval);
        edit.apply();
    }

    /**
     * Returns the stored interval for the address, or 60 when none is stored.
     */
    public final int getSaveInterval(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        return prefs.getInt("save_interval_" + address, 60);
    }

    /**
     * Reads one persisted threshold. Selector 0 is the low and 1 the high temperature, with
     * defaults 19 and 22; 2 is the low and 3 the high humidity, with defaults 0 and 100. Any other
     * selector gives 0.
     */
    public final float getAlarmThreshold(String address, int what) {
        SharedPreferences prefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        float res = 0;
        switch (what) {
            case 0:
                res = prefs.getFloat("alarm_tl_" + address, 19);
                break;
            case 1:
                res = prefs.getFloat("alarm_th_" + address, 22);
                break;
            case 2:
                res = prefs.getFloat("alarm_hl_" + address, 0);
                break;
            case 3:
                res = prefs.getFloat("alarm_hh_" + address, 100);
                break;
        }

        return res;
    }

    /**
     * Writes an empty value to the next characteristic; its completion arrives in
     * onCharacteristicWrite, where the route flags decide what follows.
     */
    public final void writeEndMarker(BluetoothGatt gatt, boolean loop) {
        BluetoothGattCharacteristic rGc = findCharacteristic("");
        if (rGc != null) {
            rGc.setValue(new byte[]{});
            gatt.writeCharacteristic(rGc);
        } else {
            disconnectDevice(gatt.getDevice());
        }
    }


    /**
     * Issues the next read of the chain, or disconnects when the characteristic is missing; the
     * result arrives in onCharacteristicRead.
     */
    public static void requestRead(BleDeviceManager manager, BluetoothGatt gatt) {
        BluetoothGattCharacteristic bleCharacteristic = manager.findCharacteristic("");
        if (bleCharacteristic != null) {
            gatt.readCharacteristic(bleCharacteristic);
        } else {
            manager.disconnectDevice(gatt.getDevice());
        }
    }

    /**
     * Writes the single byte 0x02, following the name or broadcast-interval write; disconnects
     * when the characteristic is missing.
     */
    public static void writeStartCommand(BleDeviceManager manager, BluetoothGatt gatt) {
        BluetoothGattCharacteristic rGc = manager.findCharacteristic("");
        if (rGc != null) {
            rGc.setValue(new byte[]{(byte) 0x02});
            gatt.writeCharacteristic(rGc);

        } else {
            manager.disconnectDevice(gatt.getDevice());
        }
    }


    /**
     * Writes the current UTC time as six bytes: year minus 2000, 1-based month, day, hour, minute
     * and second. The GATT_TIME write handler decodes the same layout.
     */
    public static void writeTime(BleDeviceManager manager, BluetoothGatt gatt) {
        BluetoothGattCharacteristic bGc = manager.findCharacteristic("");
        if (bGc != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            int year = calendar.get(Calendar.YEAR) - 2000;
            int month = calendar.get(Calendar.MONTH) + 1;
            int date = calendar.get(Calendar.DATE);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            int i = 0;
            byte[] arr = new byte[6];
            arr[i++] = (byte) year;
            arr[i++] = (byte) month;
            arr[i++] = (byte) date;
            arr[i++] = (byte) hourOfDay;
            arr[i++] = (byte) minute;
            arr[i++] = (byte) second;
            bGc.setValue(arr);
            gatt.writeCharacteristic(bGc);
        } else {
            manager.disconnectDevice(gatt.getDevice());
        }
    }

    /**
     * Wakes every 30 seconds while running is true and logs when more than 35 seconds passed
     * between iterations. It stops within one sleep after close clears running.
     */
    public class HeartbeatThread extends Thread {

        public long lastLoopTime = 0;

        @Override
        public void run() {
            super.run();

            while (running) {
                long currentTimeMillis = System.currentTimeMillis();
                // logs when a loop took much longer than the sleep interval
                if (currentTimeMillis - lastLoopTime > 35000 && lastLoopTime != 0) {
                    log("TO LONG " + (currentTimeMillis - lastLoopTime));
                }
                lastLoopTime = currentTimeMillis;
                try {
                    // An interrupt is only printed and the loop continues; only running stops it.
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface BleEventListener {
    }

}
