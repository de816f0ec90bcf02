/*
 * Room row for a report of one parcel type, holding its start time and an in-progress flag.
 */
package pl.draterel.parcellogger.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "parcel_report")
class ParcelReport(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    val parcelType: Int,
    @ColumnInfo(name = "start_date")
    val createdAt: Long,
    @ColumnInfo(name = "isInProgress")
    var isInProgress: Boolean,
)
