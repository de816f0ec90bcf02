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

    var alarmId: Int = 0

    var thresholdsLow: FloatArray? = FloatArray(4)
    var thresholdsHigh: FloatArray? = FloatArray(4)

    var limits: IntArray? = IntArray(2)

    var enabled: Int = 0

    var mode: Int = 0

    var label: String? = null

    var startHour: Int = 0
    var startMinute: Int = 0
    var repeatCount: Int = 0

    var message: String? = null

    var volume: Int = 0
    var vibrate: Int = 0
    var soundIndex: Int = 0

    var snoozeMinutes: Int = 0

    var brightness: Int = 0

    var priority: Int = 0

    var colorIndex: Int = 0

    /**
     * Reads in exactly the order writeToParcel writes. Note that limits is read after mode, not
     * where it is declared. Any change must be made in both methods.
     */
    constructor(parcel: Parcel) : this() {
        alarmId = parcel.readInt()
        // Arrays keep whatever length and nullness were written, so a config read from a parcel
        // need not have the 4- and 2-element defaults.
        thresholdsLow = parcel.createFloatArray()
        thresholdsHigh = parcel.createFloatArray()
        enabled = parcel.readInt()
        mode = parcel.readInt()
        limits = parcel.createIntArray()
        label = parcel.readString()
        startHour = parcel.readInt()
        startMinute = parcel.readInt()
        repeatCount = parcel.readInt()
        message = parcel.readString()
        volume = parcel.readInt()
        vibrate = parcel.readInt()
        soundIndex = parcel.readInt()
        snoozeMinutes = parcel.readInt()
        brightness = parcel.readInt()
        priority = parcel.readInt()
        colorIndex = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(alarmId)
        parcel.writeFloatArray(thresholdsLow)
        parcel.writeFloatArray(thresholdsHigh)
        parcel.writeInt(enabled)
        parcel.writeInt(mode)
        parcel.writeIntArray(limits)
        parcel.writeString(label)
        parcel.writeInt(startHour)
        parcel.writeInt(startMinute)
        parcel.writeInt(repeatCount)
        parcel.writeString(message)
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
