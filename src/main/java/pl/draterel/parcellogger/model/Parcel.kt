/*
 * Holds a mutable parcel record of ids, time values, texts, temperature and humidity limits,
 * interval, status flags and a config number; as a data class it compares by all these fields.
 */
package pl.draterel.parcellogger.model

data class Parcel
(
        var id: Int,
        var createdAt: Long,
        var receivedAt: Long,
        var reportId: Int,
        var deviceId: Int,
        var name: String,
        var comment: String,
        var tempLow: Float,
        var tempHigh: Float,
        var humLow: Float,
        var humHigh: Float,
        var interval: Int,
        var send: Boolean,
        var received: Boolean,
        var sent: Boolean,
        var hidden: Boolean,
        var config: Int,
        var ended: Boolean
)
{
    // Gives zeros and empty strings, with send true, config 1 and every other flag false.
    constructor() : this(
            0,
            0,
            0,
            0,
            0,
            "",
            "",
            0f,
            0f,
            0f,
            0f,
            0,
            true,

            false,
            false,

            false,
 1,
            false
            )

    companion object {
        const val PARCEL_SEND = 0
        const val PARCEL_RECEIVE = 1
    }


    @Retention(AnnotationRetention.SOURCE)
    annotation class ParcelType
}
