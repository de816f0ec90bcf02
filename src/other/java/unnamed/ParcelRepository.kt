/*
 * Keeps one shared repository over a Room database that stores parcel entities, reports, parcel
 * pages, comments and GPS records, and also holds in-memory report state. getInstance creates the
 * repository lazily under a lock and passes it the application context. createReport, resetReport
 * and deleteParcel each reset currentReport and clear selectedIds and sentIds together.
 * receiveParcel stores a page, marks its device in sentIds and raises a counter kept in shared
 * preferences. Every database call runs synchronously on the calling thread.
 */
package unnamed

import android.content.Context
import android.util.SparseBooleanArray

import androidx.room.Room

import pl.draterel.parcellogger.manager.ParcelDatabase

/**
 * Every database method needs a non-null context here, because parcelDatabase is a lateinit
 * property that is only set in that case.
 */
class ParcelRepository(context: Context?) {
    private lateinit var parcelDatabase: ParcelDatabase

    companion object {
        @Volatile private var instance: ParcelRepository? = null
        fun getInstance(context: Context): ParcelRepository =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // building a repository.
                instance ?: ParcelRepository(context.applicationContext).also { instance = it }
            }
    }

    var currentReport: ParcelReport? = null
    val selectedIds = SparseBooleanArray()
    /**
     * This map is keyed by device id, because receiveParcel puts newParcel.deviceId into it.
     */
    val sentIds = SparseBooleanArray()

    init {
        // Build a Room database instance
        if (context != null) {
            parcelDatabase = Room.databaseBuilder(context.applicationContext, ParcelDatabase::class.java, "ParcelDatabase")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
        }
    }

    //
    // General ParcelEntity data
    //

    fun hasReport(id: Int): Boolean {
        val parcelEntity = parcelDatabase.sensorDao.getParcelEntity(id)
        return parcelEntity != null
    }

    fun addParcel(id: Int): ParcelEntity {
        val parcelEntity = ParcelEntity()
        parcelEntity.id = id
        parcelDatabase.sensorDao.insertParcelEntity(parcelEntity)
        return parcelEntity
    }

    fun resetReport(id: Int) {
        val parcelEntity = parcelDatabase.sensorDao.getParcelEntity(id)
        currentReport = null
        selectedIds.clear()
        sentIds.clear()
        if(parcelEntity != null)
            parcelDatabase.sensorDao.deleteParcelEntity(parcelEntity)
    }

    fun createReport(deviceId: Int): ParcelReport {
        // The id starts at 0 and is replaced by the row id that insert returns. That Long is
        // narrowed to Int.
        currentReport = ParcelReport(0, deviceId, System.currentTimeMillis(), true)
        currentReport!!.id = parcelDatabase.eventDao.insert(currentReport!!).toInt()
        selectedIds.clear()
        sentIds.clear()
        return currentReport as ParcelReport
    }

    fun deleteParcel(id: Int) {
        val parcelEntity = parcelDatabase.sensorDao.getParcelEntity(id)
        if(currentReport != null) {
            // The report row is deleted before deleteOrphaned runs with its id, and only then is
            // currentReport cleared.
            parcelDatabase.eventDao.deleteMarked(arrayOf(currentReport!!))
            parcelDatabase.pageDao.deleteOrphaned(currentReport!!.id)
            currentReport = null
        }
        selectedIds.clear()
        sentIds.clear()
        if(parcelEntity != null)
            parcelDatabase.sensorDao.deleteParcelEntity(parcelEntity)
    }

    fun getReportConfigId(context: Context): Int {
        val p = context.getSharedPreferences("reportConfigId", 0)
        // Returns 1 when nothing is stored yet, so the first incrementReportConfigId call writes
        // 2.
        return p.getInt("value", 1)
    }

    fun incrementReportConfigId(context: Context) {
        val value = getReportConfigId(context) + 1
        val p = context.getSharedPreferences("reportConfigId", 0)
        val e = p.edit()
        e.putInt("value", value)
        e.apply()
    }

    //
    // Parcel page data
    //

    fun receiveParcel(context: Context, parcel: Parcel) {
        // Copies every field except the fourth argument, which is forced to 0, and the two
        // arguments after received, which are set to true and false.
        val newParcel = Parcel(parcel.id, parcel.createdAt, parcel.receivedAt, 0, parcel.deviceId, parcel.name, parcel.comment, parcel.tempLow, parcel.tempHigh,
            parcel.humLow, parcel.humHigh, parcel.interval, parcel.send, parcel.received, true, false, parcel.config, parcel.ended)
        parcelDatabase.pageDao.insertOrUpdate(newParcel)
        sentIds.put(newParcel.deviceId, true)
        // Each received parcel raises the stored counter by exactly one, for example from 3 to 4.
        incrementReportConfigId(context)
    }

    fun getParcel(id: Int): Parcel? {
        return parcelDatabase.pageDao[id]
    }

    //
    // Comment data
    //

    fun insertComment(parcelComment: ParcelComment) {
        parcelDatabase.measurementDao.insert(parcelComment)
    }

    fun getComments(id: Int): ArrayList<ParcelComment>? {
        return parcelDatabase.measurementDao.getAllFor(id)
    }

    //
    // GPS data
    //

    fun insertGps(parcelGps: ParcelGps) {
        parcelDatabase.settingsDao.insert(parcelGps)
    }

    //
    // Other
    //

    fun deleteAll() {
        // Only reports and pages are removed. Parcel entities, comments and GPS rows stay.
        parcelDatabase.eventDao.deleteAll()
        parcelDatabase.pageDao.deleteAll()
    }

    fun hasData(id: Int): Boolean {
        return parcelDatabase.alarmConfigDao.hasData(id)
    }

    fun getLatestReceivedParcel(deviceId: Int): Parcel? {
        return parcelDatabase.pageDao.getLastParcelReceived(deviceId)
    }

    fun getMinTemperature(id: Int): Float {
        return parcelDatabase.alarmConfigDao.getMinTemperature(id)
    }

    fun getMaxTemperature(id: Int): Float {
        return parcelDatabase.alarmConfigDao.getMaxTemperature(id)
    }

    fun getMinHumidity(id: Int): Float {
        return parcelDatabase.alarmConfigDao.getMinHumidity(id)
    }

    fun getMaxHumidity(id: Int): Float {
        return parcelDatabase.alarmConfigDao.getMaxHumidity(id)
    }
}
