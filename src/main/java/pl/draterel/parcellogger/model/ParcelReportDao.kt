/*
 * Inserts and deletes parcel reports.
 */
package pl.draterel.parcellogger.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ParcelReportDao {
    /**
     * Returns the new rowid. An id of 0 lets Room generate the key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertReports(report: ParcelReport): Long

    /**
     * Reports still marked in progress are kept.
     */
    @Query("DELETE FROM parcel_report WHERE isInProgress = 0")
    fun deleteAll()

    @Delete
    fun deleteReports(vararg reports: ParcelReport)
}
