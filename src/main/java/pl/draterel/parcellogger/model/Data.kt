/*
 * Holds one reading per parcel and device, with a flag marking humidity presence.
 */
package pl.draterel.parcellogger.model

data class Data(
        var parcelId: Int,
        var deviceId: Int,
        var temperature: Float,
        var humidity: Float,
        var timestamp: Int,
        var hasHumidity: Boolean
)
