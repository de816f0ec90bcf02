/*
 * Room access to the parcel table, driven by two columns: isHidden, a soft-delete mark that most
 * queries filter out, and reportId, which stays null until a parcel is assigned to a report.
 * Listing queries read the visible unreported rows, and setAllSent then stamps those rows with a
 * report id. deleteParcels removes a report's rows, hidden ones included. The deviceInfoId and
 * lastConfig filters pick the newest configuration parcel, either per device or across devices.
 */
package pl.draterel.parcellogger.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ParcelDao {
    /**
     * Returns the SQLite rowid of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertParcel(parcel: Parcel): Long

    /**
     * Newest visible parcel of the device by timestamp, or null if the device has none.
     */
    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND deviceInfoId = :deviceId ORDER BY timestamp DESC LIMIT 1")
    fun getLastParcel(deviceId: Int): Parcel?

    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND deviceInfoId = :deviceId AND (lastConfig = 1) ORDER BY timestamp DESC LIMIT 1")
    fun getLastParcelConf(deviceId: Int): Parcel?

    @Query("SELECT * FROM parcel WHERE isHidden = 0 and lastConfig = 1 and timestamp < :maxReceivedAt ORDER BY timestamp DESC LIMIT 1")
    fun getParcelByDate(receivedAt: Long, maxReceivedAt: Long): Parcel?

    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND reportId = :reportId")
    fun getParcels(reportId: Int): List<Parcel>

    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND lastConfig = 1 and deviceInfoId = :deviceId ORDER BY timestamp DESC LIMIT 1")
    fun getParcelByDevice(deviceId: Int): Parcel?

    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND reportId IS null ORDER BY parcelId ASC")
    fun getParcelsSent(): List<Parcel>

    /**
     * A row with deviceInfoId above 128 qualifies whatever its lastConfig. Other rows qualify only
     * with lastConfig = 1, which mirrors the below-128 filter in getParcelsReceived.
     */
    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND reportId IS null AND (deviceInfoId > 128 or lastConfig = 1) ORDER BY parcelId ASC")
    fun getAllParcelsSent(): List<Parcel>

    /**
     * Unlike its neighbours, this query keeps hidden rows, so it lists every unreported parcel.
     */
    @Query("SELECT * FROM parcel WHERE reportId IS null ORDER BY parcelId ASC")
    fun getAllParcelsReceived(): List<Parcel>

    /**
     * Sorted by timestamp, unlike the parcelId order of the sent lists.
     */
    @Query("SELECT * FROM parcel WHERE isHidden = 0  AND reportId IS null AND (deviceInfoId < 128 or lastConfig = 1) ORDER BY timestamp ASC")
    fun getParcelsReceived(): List<Parcel>

    /**
     * Same filter as getParcelsReceived, but returns only the newest row, or null when no row
     * qualifies.
     */
    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND reportId IS null AND (deviceInfoId < 128 or lastConfig = 1) ORDER BY timestamp DESC LIMIT 1")
    fun getLastReceivedParcel(): Parcel?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateParcel(parcel: Parcel)

    /**
     * Clears only visible unreported rows, so hidden rows without a report survive.
     */
    @Query("DELETE FROM parcel WHERE isHidden = 0 AND reportId IS NULL")
    fun deleteNotSend()

    /**
     * Assigns every visible unreported row to the report. Hidden rows keep a null reportId.
     */
    @Query("UPDATE parcel SET reportId  = :reportId WHERE isHidden = 0 AND reportId IS null")
    fun setAllSent(reportId: Int)

    /**
     * Newest visible configuration parcel across all devices below 128.
     */
    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND lastConfig = 1 and deviceInfoId < 128  ORDER BY timestamp DESC LIMIT 1")
    fun getLastConfigParcel(): Parcel?

    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND parcelId = :id")
    fun getParcel(id: Int): Parcel?

    @Query("SELECT * FROM parcel WHERE isHidden = 0 AND timestamp BETWEEN :timestampFrom AND :timestampTo AND deviceInfoId = :deviceId LIMIT 1")
    fun getParcel(timestampFrom: Long, timestampTo: Long, deviceId: Int): Parcel?


    @Query("DELETE FROM parcel WHERE reportId = :reportId")
    fun deleteParcels(reportId: Int)

    /**
     * Soft delete: the row stays, but queries that filter on isHidden = 0 stop returning it. An id
     * that is already hidden changes nothing.
     */
    @Query("UPDATE parcel SET isHidden = 1 WHERE isHidden = 0 AND parcelId= :id;")
    fun hideParcel(id: Int)
}
