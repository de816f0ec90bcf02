package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.UUID;

import pl.draterel.parcellogger.manager.BLEServer;

/**
 * Stand-in for BLE temperature loggers (a device) under Robolectric. Each logger advertises the
 * service data that BleScanCallback and BLEServer parse (type, protocol version, id, battery,
 * temperature, humidity, checksum) to the app's running scans, and serves a GATT connection: its
 * service holds one characteristic per value BLEServer reads and writes (password, saved count,
 * intervals, power, name, alarms, time, route, archive), so a write is kept and a later read
 * returns it. Robolectric's GATT shadow answers reads, writes and service discovery from it.
 * A logger with humidity speaks protocol 35 (7-byte archive blocks), one without another version
 * (6-byte blocks), each frame ending in its byte sum; the save interval is kept and read back low byte
 * first, as BLEServer writes and reads it.
 */
public class LoggerStandIn {
    static final String BASE = "-999c-4d6a-9fc4-c7272be10900";

    public static class Logger {
        public final BluetoothDevice device;
        public final int id;
        public final boolean humidity;
        public float temperature;
        public float humidityValue;
        public int battery = 90;
        /** The save interval in seconds, as the logger keeps it. */
        public int saveInterval = 60;
        public final BluetoothGattService service =
                new BluetoothGattService(UUID.fromString(BLEServer.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        Logger(BluetoothDevice device, int id, boolean humidity) {
            this.device = device;
            this.id = id;
            this.humidity = humidity;
            // initial state: password 000000, nothing saved, 60 s interval, no name, no alarms, route off
            add("27763b13", 0, 0, 0, 0, 0, 0);
            add("27763b18", 0, 0);
            add("27763b12", 10, 0);
            add("27763b16", 0, 60);
            add("27763b14", 4);
            add("27763b40", 0);
            add("27763b19", 0, 0);
            add("27763b20", 0, 0, 0, 0, 0, 0);
            add("27763b22", 0);
            BluetoothGattCharacteristic archive = new BluetoothGattCharacteristic(UUID.fromString(BLEServer.GATT_ARCHIVED_DATA),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, 0);
            archive.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(archive);
        }

        /** Stored readings: time in seconds, temperature, humidity. */
        public final List<double[]> readings = new ArrayList<>();

        /** Stores a reading; the saved-count characteristic counts it. */
        public void record(long time, float temperature, float humidity) {
            readings.add(new double[]{time, temperature, humidity});
            service.getCharacteristic(UUID.fromString("27763b18" + BASE)).setValue(new byte[]{(byte) readings.size(), (byte) (readings.size() >> 8)});
        }

        /**
         * The archive as notifications, two readings a frame, then the frame's byte sum. With
         * humidity, 7 bytes each (time in seconds, then humidity x10 in 10 bits and temperature x10
         * in 11 bits); without, 6 bytes each (month, day, hour, minute and second of the UTC time
         * packed from bit 28 down to bit 6, then temperature x10 in 11 bits from bit 4 of the last
         * three bytes).
         */
        List<byte[]> archiveFrames() {
            List<byte[]> frames = new ArrayList<>();
            int size = humidity ? 7 : 6;
            for (int i = 0; i < readings.size(); i += 2) {
                int count = Math.min(2, readings.size() - i);
                byte[] frame = new byte[count * size + 1];
                for (int k = 0; k < count; k++) {
                    double[] r = readings.get(i + k);
                    int t = (int) (long) r[0];
                    int temp = (int) Math.round(r[1] * 10);
                    int temp11 = (temp < 0 ? temp + 2048 : temp) & 0x7FF;
                    byte[] block;
                    if (humidity) {
                        int word = (int) Math.round(r[2] * 10) << 14 | temp11 << 3;
                        block = new byte[]{(byte) (t >>> 24), (byte) (t >>> 16), (byte) (t >>> 8), (byte) t, (byte) (word >>> 16), (byte) (word >>> 8), (byte) word};
                    } else {
                        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                        c.setTimeInMillis(t * 1000L);
                        int date = (c.get(java.util.Calendar.MONTH) + 1) << 28 | c.get(java.util.Calendar.DAY_OF_MONTH) << 23
                                | c.get(java.util.Calendar.HOUR_OF_DAY) << 18 | c.get(java.util.Calendar.MINUTE) << 12 | c.get(java.util.Calendar.SECOND) << 6;
                        block = new byte[]{(byte) (date >>> 24), (byte) (date >>> 16), (byte) (date >>> 8), (byte) date, (byte) (temp11 >>> 4), (byte) (temp11 << 4)};
                    }
                    System.arraycopy(block, 0, frame, k * size, size);
                }
                for (int j = 0; j < frame.length - 1; j++) frame[frame.length - 1] += frame[j];
                frames.add(frame);
            }
            return frames;
        }

        private void add(String prefix, int... value) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(prefix + BASE),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            byte[] bytes = new byte[value.length];
            for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
            c.setValue(bytes);
            service.addCharacteristic(c);
        }

        /** The value last written to (or first held by) the characteristic with this UUID prefix. */
        public byte[] value(String prefix) {
            return service.getCharacteristic(UUID.fromString(prefix + BASE)).getValue();
        }

        public String name() {
            byte[] name = value("27763b40"); // length byte, then the name
            return new String(name, 1, Math.min(name[0] & 0xFF, name.length - 1), Charset.forName("windows-1250"));
        }

        /** The advertisement: service data under the scan service's 16-bit UUID, then the name. */
        byte[] advertisement() {
            byte[] data = new byte[15];
            data[1] = 0x39;
            data[2] = (byte) (humidity ? 0x01 : 0x02);
            data[3] = (byte) (humidity ? 35 : 36);
            int hex = Integer.parseInt(Integer.toString(id), 16);
            data[4] = (byte) (hex >>> 24);
            data[5] = (byte) (hex >>> 16);
            data[6] = (byte) (hex >>> 8);
            data[7] = (byte) hex;
            data[8] = (byte) battery;
            int t = Math.round(Math.abs(temperature) * 100);
            data[10] = (byte) ((t >> 8 & 0x3F) | (temperature < 0 ? 0x40 : 0));
            data[11] = (byte) t;
            int h = Math.round(humidityValue * 100);
            data[12] = (byte) (h >> 8 & 0x3F);
            data[13] = (byte) h;
            for (int i = 0; i < 14; i++) data[14] += data[i];
            UUID service = UUID.fromString(BLEServer.SERVICE_UUID);
            int short16 = (int) (service.getMostSignificantBits() >>> 32);
            byte[] name = "LB".getBytes(Charset.forName("US-ASCII"));
            byte[] record = new byte[4 + data.length + 2 + name.length];
            record[0] = (byte) (3 + data.length);
            record[1] = 0x16;
            record[2] = (byte) short16;
            record[3] = (byte) (short16 >> 8);
            System.arraycopy(data, 0, record, 4, data.length);
            record[4 + data.length] = (byte) (1 + name.length);
            record[5 + data.length] = 0x09;
            System.arraycopy(name, 0, record, 6 + data.length, name.length);
            return record;
        }
    }

    /** A logger answers over the air a moment after a request: the app's callbacks run later on the main thread. */
    static class AnswerLater extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<String, byte[]> kept = new HashMap<>();

        private final Logger logger;

        AnswerLater(BluetoothGattCallback app, Logger logger) {
            this.app = app;
            this.logger = logger;
            BluetoothGattService service = logger.service;
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) kept.put(c.getUuid().toString(), c.getValue());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().toString().startsWith("27763b16")) {
                characteristic.setValue(new byte[]{(byte) logger.saveInterval, (byte) (logger.saveInterval >> 8)});
            }
            handler.post(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        /**
         * What the logger keeps of a write: a write to the route characteristic starts the route
         * (route on, 1); a write with no bytes carries no value, so the value before it stays.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            if (uuid.startsWith("27763b22")) {
                characteristic.setValue(new byte[]{1});
            } else if (characteristic.getValue().length == 0) {
                characteristic.setValue(kept.get(uuid));
            } else if (uuid.startsWith("27763b16")) {
                byte[] v = characteristic.getValue();
                logger.saveInterval = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
            }
            kept.put(uuid, characteristic.getValue());
            handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        /** Notifications switched on for the archive: the logger streams its stored readings. */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic archive = descriptor.getCharacteristic();
            if (!archive.getUuid().toString().equals(BLEServer.GATT_ARCHIVED_DATA)) return;
            for (byte[] frame : logger.archiveFrames()) {
                handler.post(() -> {
                    archive.setValue(frame);
                    app.onCharacteristicChanged(gatt, archive);
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    public final List<Logger> loggers = new ArrayList<>();

    /** A logger near the phone: id is its number (shown as printed), humidity for the 0x3901 type. */
    public Logger add(String address, int id, boolean humidity, float temperature, float humidityValue) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Logger logger = new Logger(device, id, humidity);
        logger.temperature = temperature;
        logger.humidityValue = humidityValue;
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("LB");
        shadow.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt gattShadow = Shadow.extract(gatt);
            gattShadow.setGattCallback(new AnswerLater(gattShadow.getGattCallback(), logger));
            gattShadow.addDiscoverableService(logger.service);
            for (BluetoothGattCharacteristic c : logger.service.getCharacteristics()) gattShadow.allowCharacteristicNotification(c);
            // a logger answers a connection a moment later, not within the call
            new Handler(Looper.getMainLooper()).post(() -> gattShadow.notifyConnection(device.getAddress()));
        });
        loggers.add(logger);
        return logger;
    }

    /** Each logger advertises once to every scan the app is running. */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (Logger logger : loggers) {
            ScanResult result = new ScanResult(logger.device, ScanRecord.parseFromBytes(logger.advertisement()), -60, System.nanoTime());
            for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
