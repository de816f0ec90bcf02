/*
 * Room row whose presence marks a parcel type, keyed by parcelType alone.
 */
package pl.draterel.parcellogger.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "parcel_process")
data class ParcelProccess(
    @PrimaryKey(autoGenerate = false)
    var parcelType: Int = 0,
)
