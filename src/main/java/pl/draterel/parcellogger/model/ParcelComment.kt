/*
 * Room row holding one timestamped text note tied to a parcel through its parcel_id column.
 */
package pl.draterel.parcellogger.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "parcel_comment")
data class ParcelComment(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    @ColumnInfo(name = "created_at")
    var createdAt: Long,
    @ColumnInfo(name = "parcel_id")
    var parcelId: Int,
    var text: String,
)
