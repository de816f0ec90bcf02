/*
 * Room queries that store parcel comments and read them back by parcel, optionally within a time
 * window, plus an existence check.
 */
package pl.draterel.parcellogger.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ParcelCommentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertParcelComment(parcel: ParcelComment)

    @Query("SELECT * FROM parcel_comment WHERE parcel_id = :parcelId")
    fun getComments(parcelId: Int): List<ParcelComment>

    /**
     * An end of 0 drops the upper bound: with start 1000 and end 0, every comment at or after 1000
     * is returned. Otherwise both bounds are inclusive.
     */
    @Query("SELECT * FROM parcel_comment WHERE parcel_id = :parcelId AND created_at >= :start AND ((:end = 0) OR :end >= created_at)")
    fun getComments(parcelId: Int, start: Long, end: Long): List<ParcelComment>

    /**
     * Yields 1 when a comment with this parcel_id and exact created_at exists, otherwise null. The
     * id argument is matched against parcel_id.
     */
    @Query("SELECT 1 FROM parcel_comment WHERE parcel_id = :id AND created_at = :createdAt LIMIT 1")
    fun getComment(id: Int, createdAt: Long): Int?
}
