/*
 * Room entity for the comments table. Each row ties text to a parcel through parcel_id, indexed
 * together with created_at, and an id of 0 lets Room generate the key.
 */
package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "comments",
    indices = arrayOf(
        Index(value = arrayOf("created_at"), unique = false),
        Index(value = arrayOf("parcel_id"), unique = false)
    )
)
data class ParcelComment (
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    @ColumnInfo(name = "created_at")
    var createdAt: Long,
    @ColumnInfo(name = "parcel_id")
    var parcelId: Int,
    var text: String
)
