/*
 * Stores parcel GPS fixes and reads them back by parcel within a time window.
 */
package pl.draterel.parcellogger.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ParcelGpsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertParcelGps(parcel: ParcelGps)

    /**
     * An end of 0 means no upper bound. Otherwise start and end are both inclusive.
     */
    @Query("SELECT * FROM parcel_gps WHERE parcel_id = :parcelId AND timestamp >= :start AND ((:end = 0) OR :end >= timestamp)")
    fun getData(parcelId: Int, start: Long, end: Long) : List<ParcelGps>

}
