/*
 * Declares the database type's DAO accessors: six abstract methods, each returning the DAO for one
 * record kind (comments, processes, reports, GPS points, data and parcels). A concrete
 * implementation supplies each of them.
 */
package pl.draterel.parcellogger.manager

import androidx.room.RoomDatabase
import pl.draterel.parcellogger.model.DataDao
import pl.draterel.parcellogger.model.ParcelCommentDao
import pl.draterel.parcellogger.model.ParcelDao
import pl.draterel.parcellogger.model.ParcelGpsDao
import pl.draterel.parcellogger.model.ParcelProccessDao
import pl.draterel.parcellogger.model.ParcelReportDao

abstract class ParcelDatabase : RoomDatabase() {
    abstract fun parcelCommentDao(): ParcelCommentDao
    abstract fun parcelProcessDao(): ParcelProccessDao
    abstract fun parcelReportDao(): ParcelReportDao
    abstract fun parcelGpsDao(): ParcelGpsDao
    abstract fun dataDao(): DataDao
    abstract fun parcelDao(): ParcelDao
}
