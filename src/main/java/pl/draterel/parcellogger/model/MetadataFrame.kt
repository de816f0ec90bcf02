/*
 * Serializes metadata into a fixed big-endian layout, writing fields in declaration order with the
 * name as a zero-terminated windows-1250 string. getBytes sizes the buffer with sizeof per field,
 * then fills it completely, so the returned buffer's position sits at its limit and callers must
 * flip or rewind before reading.
 */
package pl.draterel.parcellogger.model

import java.nio.ByteBuffer
import java.nio.charset.Charset

class MetadataFrame : Frame() {
    var id: Int = 0
    var name: String = "p\u0105dek"
    var devType: Byte = 0
    var sn: Int = 0
    var interval: Short = 0
    var tempAlarmLow: Short = 0
    var tempAlarmHigh: Short = 0
    var tempHumLow: Short = 0
    var tempHumHigh: Short = 0
    var configId: Short = 0
    var from: Int = 0
    var to: Int = 0

    fun getBytes(): ByteBuffer {
        val nameBytes: ByteArray = name.toByteArray(Charset.forName("windows-1250"))

        // With an N-byte name this is 4 + N + 1 + 1 + 4 + 6×2 + 4 + 4 = N + 30 bytes, exactly what
        // the puts below consume.
        val bb = ByteBuffer.allocate(sizeof(id)
                + nameBytes.size + 1
                + sizeof(devType)
                + sizeof(sn)

                + sizeof(interval)

                + sizeof(tempAlarmLow)
                + sizeof(tempAlarmHigh)
                + sizeof(tempHumLow)
                + sizeof(tempHumHigh)

                + sizeof(configId)
                + sizeof(from)
                + sizeof(to))

        bb.putInt(id)
                .put(nameBytes)
                .put(0x00.toByte())
                .put(devType)
                .putInt(sn)
                .putShort(interval)
                .putShort(tempAlarmLow)
                .putShort(tempAlarmHigh)
                .putShort(tempHumLow)
                .putShort(tempHumHigh)
                .putShort(configId)
                .putInt(from)
                .putInt(to)

        return bb
    }

    // The size of the value's type in bytes
    private fun sizeof(dataType: Any): Int {
        return when (dataType) {
            is Byte -> 1
            is Short -> 2
            is Char -> 2
            is Int -> 4
            is Long -> 8
            is Float -> 4
            is Double -> 8
            else -> 4
        }
    }
}
