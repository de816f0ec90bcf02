/*
 * Holds a serializable, mutable device record with identity, type, signal strength, readings,
 * battery and alarm limits, all set after a no-argument constructor; companion constants cover
 * module and device kinds.
 */
package pl.draterel.parcellogger.model

import java.io.Serializable

class LBDevice : Serializable{

    var id: Int = 0
    var deviceId: Int = 0
    @DeviceType
    var deviceType: Int = 0
    var name: String? = null
    var typeName: String? = null
    var macAddresss: String? = null
    var rssi = 0
    var selected = false
    var temperature = 0f
    var humidity = 0f
    var battery = 0
    var alarmLow = 0f
    var alarmHigh = 0f

    // Device name without the trailing "_" suffix
    fun getDeviceName(): String? {
        return if (name != null) {
            val index = name!!.lastIndexOf("_")
            // For example, "probe_12" gives "probe", a name without "_" comes back whole, and "_x"
            // gives an empty string.
            if (index >= 0) name!!.substring(0, index) else name
        } else null
    }

    constructor() {}

    @Retention(AnnotationRetention.SOURCE)
    annotation class ModuleType

    @Retention(AnnotationRetention.SOURCE)
    annotation class DeviceType

    companion object {

        const val MODULE_WIFI = 0
        const val MODULE_BLE = 1

        const val TERMOMETER = 0
        const val TERMOHIGROMETER = 1
    }
}
