/*
 * Reads BLE scan results whose record carries service data under BLEServer.SERVICE_UUID and
 * decodes those bytes into an LBDevice. Each decoded device goes into the activity's deviceMap,
 * keyed by serial number, and an UpdateRunnable is posted to the activity's handler. Service data
 * shorter than 12 bytes is ignored. A protocol version below 35 is logged and then dropped.
 */
package unnamed

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid

import pl.draterel.parcellogger.activities.BaseMainActivity
import pl.draterel.parcellogger.common.MMLogManager
import pl.draterel.parcellogger.manager.BLEServer
import pl.draterel.parcellogger.model.LBDevice

@SuppressLint("MissingPermission")
class BleScanCallback(private val activity: BaseMainActivity) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)

        val scanRecord = result.scanRecord
        scanRecord?.getServiceData(ParcelUuid.fromString(BLEServer.SERVICE_UUID))?.let {
                if (it.size < 12) return
                val device = result.device

                val deviceName = scanRecord.deviceName
                // Big-endian 16-bit type from bytes 1 and 2, e.g. 0x39, 0x01 gives 0x3901.
                val deviceType = ((it[1].toInt() and 0xff) shl 8) + (it[2].toInt() and 0xff)
                val isNegative = (it[10].toInt() shr 6 and 0b01) == 0b01
                // Bit 6 of byte 10 is the sign, and its low 6 bits with byte 11 form a magnitude
                // in hundredths, e.g. 0x41, 0x2C gives -((1 shl 8) + 44) / 100 = -3.0.
                val temperature = (((it[10].toInt() and 0b00111111) shl 8) + (it[11].toInt() and 0xff)).toFloat() / 100 * (if (isNegative) -1 else 1)
                val protocolVer = (it[3].toInt() and 0xff)
                if (protocolVer < 35) {
                    MMLogManager.writeLog("WRONG PROTOCOL VERSION ${device.address} ver. = $protocolVer")
                }

                else {

                    // Types 0x3901 and 0x3903 carry humidity in bytes 12 and 13, so they need 14
                    // bytes.
                    if ((deviceType == 0x3901 || deviceType == 0x3903) && it.size < 14) return
                    val humidity =
                        if (deviceType == 0x3901 || deviceType == 0x3903) 0.01f * (((it[12].toInt() and 0b00111111) shl 8) + (it[13].toInt() and 0xff))
                        else 0f
                    val battery = it[8].toInt() and 0xff
                    // Bytes 4 to 7 are written as hex and read back as decimal: 00 12 34 56 gives
                    // 123456, while any hex letter makes toIntOrNull null and the result is
                    // dropped.
                    val serialNumber = Integer.toHexString(((it[4].toInt() and 0xff) shl 24) + ((it[5].toInt() and 0xff) shl 16) + ((it[6].toInt() and 0xff) shl 8) + (it[7].toInt() and 0xff)).toIntOrNull() ?: return

                    val logger = LBDevice().also {
                        it.macAddresss = device.address
                        it.deviceId = serialNumber
                        it.name = deviceName + "_$serialNumber"
                        it.deviceType = if (deviceType == 0x3901 || deviceType == 0x3903) 1 else 0
                        it.temperature = temperature
                        it.humidity = humidity
                        it.battery = battery
                    }

                    // Keyed by serial number, so a later result with the same number replaces the
                    // earlier one.
                    activity.deviceMap?.put(logger.deviceId, logger)
                    // The map is updated here on the callback thread, while the refresh runs on
                    // the handler's thread.
                    activity.handler.post(UpdateRunnable(activity))
                }

            }
    }


}
