/*
 * Adds, removes and looks up the per-type marker rows of parcel_process.
 */
package pl.draterel.parcellogger.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ParcelProccessDao {
    /**
     * REPLACE means inserting an existing type only rewrites the same row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertParcelProcess(report: ParcelProccess)

    @Delete
    fun deleteParcelProcess(report: ParcelProccess)

    /**
     * Returns null when no marker exists for the type.
     */
    @Query("SELECT * FROM parcel_process WHERE parcelType = :parcelType ")
    fun getProcess(parcelType: Int): ParcelProccess?

}
