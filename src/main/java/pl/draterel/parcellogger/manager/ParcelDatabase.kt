package pl.draterel.parcellogger.manager

import androidx.room.RoomDatabase
import unnamed.AlarmConfigDao
import unnamed.MeasurementDao
import unnamed.ParcelDaoBase
import unnamed.ReportDaoBase
import unnamed.SensorDao
import unnamed.SettingsDao

/**
 * Room generates the implementation. Each abstract accessor returns a DAO bound to this database.
 */
abstract class ParcelDatabase : RoomDatabase() {
    abstract fun measurementDao(): MeasurementDao
    abstract fun sensorDao(): SensorDao
    abstract fun eventDao(): ReportDaoBase
    abstract fun settingsDao(): SettingsDao
    abstract fun alarmConfigDao(): AlarmConfigDao
    abstract fun pageDao(): ParcelDaoBase
}
