package pl.draterel.parcellogger.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcel has specific order in which elements should be read from it.
 * Please keep that in mind.
 *
 * Also note: remember NOT to add any members to parcel without its respective read/write pair.
 */
class AlarmConfig() : Parcelable {

    var deviceId: Int = 0

    var alarmTemperatureLow: FloatArray? = FloatArray(4)
    var alarmTemperatureHigh: FloatArray? = FloatArray(4)

    var limits: IntArray? = IntArray(2)

    var alarmHumidityLow: Int = 0

    var alarmHumidityHigh: Int = 0

    var name: String? = null

    var startHour: Int = 0
    var startMinute: Int = 0
    var saveInterval: Int = 0

    var macAddress: String? = null

    var volume: Int = 0
    var vibrate: Int = 0
    var soundIndex: Int = 0

    var snoozeMinutes: Int = 0

    var brightness: Int = 0

    var priority: Int = 0

    var colorIndex: Int = 0

    /**
     * Reads in exactly the order writeToParcel writes. Note that limits is read after alarmHumidityHigh, not
     * where it is declared. Any change must be made in both methods.
     */
    constructor(parcel: Parcel) : this() {
        deviceId = parcel.readInt()
        // Arrays keep whatever length and nullness were written, so a config read from a parcel
        // need not have the 4- and 2-element defaults.
        alarmTemperatureLow = parcel.createFloatArray()
        alarmTemperatureHigh = parcel.createFloatArray()
        alarmHumidityLow = parcel.readInt()
        alarmHumidityHigh = parcel.readInt()
        limits = parcel.createIntArray()
        name = parcel.readString()
        startHour = parcel.readInt()
        startMinute = parcel.readInt()
        saveInterval = parcel.readInt()
        macAddress = parcel.readString()
        volume = parcel.readInt()
        vibrate = parcel.readInt()
        soundIndex = parcel.readInt()
        snoozeMinutes = parcel.readInt()
        brightness = parcel.readInt()
        priority = parcel.readInt()
        colorIndex = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(deviceId)
        parcel.writeFloatArray(alarmTemperatureLow)
        parcel.writeFloatArray(alarmTemperatureHigh)
        parcel.writeInt(alarmHumidityLow)
        parcel.writeInt(alarmHumidityHigh)
        parcel.writeIntArray(limits)
        parcel.writeString(name)
        parcel.writeInt(startHour)
        parcel.writeInt(startMinute)
        parcel.writeInt(saveInterval)
        parcel.writeString(macAddress)
        parcel.writeInt(volume)
        parcel.writeInt(vibrate)
        parcel.writeInt(soundIndex)
        parcel.writeInt(snoozeMinutes)
        parcel.writeInt(brightness)
        parcel.writeInt(priority)
        parcel.writeInt(colorIndex)
    }

    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written.
        return 0
    }

    class ParcelCreator : Parcelable.Creator<AlarmConfig> {
        override fun createFromParcel(parcel: Parcel): AlarmConfig {
            return AlarmConfig(parcel)
        }

        override fun newArray(size: Int): Array<AlarmConfig?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }
}
