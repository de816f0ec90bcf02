/*
 * Room entity for the parcels table, indexed on created_at and report_id so lookups by creation
 * time or report do not scan the table. Each row carries temperature and humidity bounds, a
 * recording interval in the record_interval column, and several status flags.
 */
package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
  tableName = "parcels",
  indices = arrayOf(
    Index(
      value = arrayOf("created_at"),
      unique = false
    ), Index(
      value = arrayOf("report_id"),
      unique = false
    )
  )
)

data class Parcel2(
  @PrimaryKey(autoGenerate = true)
  var id: Int ,

  @ColumnInfo(name = "created_at")
  var createdAt: Long ,

  @ColumnInfo(name = "received_at")
  var receivedAt: Long ,

  @ColumnInfo(name = "report_id")
  var reportId: Int ,

  @ColumnInfo(name = "device_id")
  var deviceId: Int ,

  var name: String ,
  var comment: String ,

  @ColumnInfo(name = "temp_low")
  var tempLow: Float ,

  @ColumnInfo(name = "temp_high")
  var tempHigh: Float ,

  @ColumnInfo(name = "hum_low")
  var humLow: Float ,

  @ColumnInfo(name = "hum_high")
  var humHigh: Float ,

  @ColumnInfo(name = "record_interval")
  var interval: Int ,

  var send: Boolean ,
  var received: Boolean ,
  var sent: Boolean ,
  var hidden: Boolean ,

  @ColumnInfo(name = "app_config")
  var config: Int ,

  var ended: Boolean
) {

  // An id of 0 lets Room generate the key on insert. The defaults set send to true and config to
  // 1, with every other flag false and all text empty.
  constructor() : this(0, 0, 0, 0, 0, "", "",
    0.0f, 0.0f, 0.0f, 0.0f, 0,
    true, false, false, false, 1, false)

  // The label reads Parcel rather than Parcel2, and the field order matches the constructor.
  override fun toString(): String =
    "Parcel(id=$id, createdAt=$createdAt, receivedAt=$receivedAt, reportId=$reportId, deviceId=$deviceId, " +
      "name=$name, comment=$comment, tempLow=$tempLow, tempHigh=$tempHigh, humLow=$humLow, humHigh=$humHigh, " +
      "interval=$interval, send=$send, received=$received, sent=$sent, hidden=$hidden, config=$config, ended=$ended)"

}
