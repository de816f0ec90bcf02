/*
 * One GPS fix per parcel and timestamp. The composite key forbids two fixes that share both
 * values.
 */
package pl.draterel.parcellogger.model

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "parcel_gps", primaryKeys = ["parcel_id", "timestamp"])
data class ParcelGps(
    @ColumnInfo(name = "timestamp")
    var timestamp: Long,

    @ColumnInfo(name = "parcel_id")
    var parcelId: Int,

    var lat: Double,
    var lng: Double,
)
