/*
 * Wraps a Room database of parcels, reports, process records, sensor data, GPS points and
 * comments, and keeps per-session state in memory. Callers share one instance from getInstance,
 * whose init builds the database with migrations from version 2 up to 5. A session runs
 * startParcelProcess, then createNewReport, which sets activeParcelReport and resets the device
 * flags; the parcel methods then mark devices as configured or read and bump a counter in
 * SharedPreferences. stopParcelProcess or cancelParcelProcess ends the session, and cancel also
 * deletes the report's rows. Most other methods pass straight through to a DAO, casting lists to
 * ArrayList.
 */
package pl.draterel.parcellogger.manager

import android.content.Context
import android.util.SparseBooleanArray

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import pl.draterel.parcellogger.model.Data
import pl.draterel.parcellogger.model.Parcel
import pl.draterel.parcellogger.model.ParcelComment
import pl.draterel.parcellogger.model.ParcelGps
import pl.draterel.parcellogger.model.ParcelProccess
import pl.draterel.parcellogger.model.ParcelReport

class ParcelManager(context: Context?) {
    /**
     * Assigned only in init when the context is non-null; otherwise any method touching the
     * database throws UninitializedPropertyAccessException.
     */
    lateinit var parcelDatabase: ParcelDatabase
    /**
     * Set by createNewReport and cleared by stopParcelProcess and cancelParcelProcess;
     * setAllParcelsSent passes its id, or -1 when it is null.
     */
    var activeParcelReport: ParcelReport? = null
        private set
    /**
     * Keyed by device id; an entry is set by the detailed addParcel overload, while readDevices is
     * set by updateParcel and the copying addParcel. Both are cleared whenever a report starts,
     * stops or is cancelled.
     */
    private val configuredDevices = SparseBooleanArray()
    internal val readDevices = SparseBooleanArray()

    /**
     * A process counts as active whenever the DAO returns any record for the type.
     */
    fun isProcessActive(parcelType: Int): Boolean {
        return parcelDatabase.parcelProcessDao().getProcess(parcelType) != null
    }

    /**
     * Does not check isProcessActive first, so repeated calls insert one record per call.
     */
    fun startParcelProcess(parcelType: Int): ParcelProccess {
        val parcelProccess = ParcelProccess()
        parcelProccess.parcelType = parcelType
        parcelDatabase.parcelProcessDao().insertParcelProcess(parcelProccess)
        return parcelProccess
    }

    /**
     * Unlike cancelParcelProcess, this keeps the report and its parcels in the database and only
     * drops the in-memory session state.
     */
    fun stopParcelProcess(parcelType: Int) {
        val parcelProccess = parcelDatabase.parcelProcessDao().getProcess(parcelType)
        activeParcelReport = null
        configuredDevices.clear()
        readDevices.clear()
        if (parcelProccess != null) {
            parcelDatabase.parcelProcessDao().deleteParcelProcess(parcelProccess)
        }
    }

    /**
     * The active report and every parcel carrying its id are deleted before the flags are reset;
     * with no active report only the process record is removed.
     */
    fun cancelParcelProcess(parcelType: Int) {
        val parcelProccess = parcelDatabase.parcelProcessDao().getProcess(parcelType)
        if (activeParcelReport != null) {
            parcelDatabase.parcelReportDao().deleteReports(activeParcelReport!!)
            parcelDatabase.parcelDao().deleteParcels(activeParcelReport!!.id)
            activeParcelReport = null
        }
        configuredDevices.clear()
        readDevices.clear()
        if (parcelProccess != null) {
            parcelDatabase.parcelProcessDao().deleteParcelProcess(parcelProccess)
        }
    }

    fun createNewReport(parcelType: Int): ParcelReport {
        // The id 0 is overwritten on the next line with the value insertReports returns, narrowed
        // to Int.
        activeParcelReport = ParcelReport(0, parcelType, System.currentTimeMillis(), true)
        activeParcelReport!!.id = parcelDatabase.parcelReportDao().insertReports(activeParcelReport!!).toInt()
        configuredDevices.clear()
        readDevices.clear()
        return activeParcelReport!!
    }

    /**
     * Returns 1 until a value is stored; each parcel insert adds one, so after two inserts on a
     * fresh install it returns 3.
     */
    fun getReportConfigId(context: Context): Int {
        return context.getSharedPreferences("reportConfigId", Context.MODE_PRIVATE).getInt("value", 1)
    }

    /**
     * Read and write are separate steps with no lock, and apply writes to disk in the background
     * while the in-memory value updates at once.
     */
    private fun increaseReportConfigId(context: Context) {
        val id = getReportConfigId(context)
        val prefs = context.getSharedPreferences("reportConfigId", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putInt("value", id + 1)
        edit.apply()
    }

    fun updateParcel(context: Context, parcel: Parcel) {
        // The copy gets 0 in the report id position, keeps send and received, and forces the next
        // two flags to true and false.
        val newParcel = Parcel(
                parcel.id,
                parcel.createdAt,
                parcel.receivedAt,
                0,
                parcel.deviceId,
                parcel.name,
                parcel.comment,
                parcel.tempLow,
                parcel.tempHigh,
                parcel.humLow,
                parcel.humHigh,
                parcel.interval,
                parcel.send,
                parcel.received,
                true,
                false,
                parcel.config,
                parcel.ended)
        parcelDatabase.parcelDao().insertParcel(newParcel)
        // Marks the device as read for the current session, so isParcelRead returns true for it
        // until the flags are cleared.
        readDevices.put(newParcel.deviceId, true)
        increaseReportConfigId(context)
    }

    fun addParcel(context: Context, parcel: Parcel) {
        // Same copy as updateParcel except send is forced to false and received to true.
        val newParcel = Parcel(
                parcel.id,
                parcel.createdAt,
                parcel.receivedAt,
                0,
                parcel.deviceId,
                parcel.name,
                parcel.comment,
                parcel.tempLow,
                parcel.tempHigh,
                parcel.humLow,
                parcel.humHigh,
                parcel.interval,
                false,
                true,
                true,
                false,
                parcel.config,
                parcel.ended)
        parcelDatabase.parcelDao().insertParcel(newParcel)
        readDevices.put(newParcel.deviceId, true)
        increaseReportConfigId(context)
    }

    fun addParcel(context: Context, time: Long, reportId: Int, deviceId: Int, name: String,
               comment: String, tempLow: Float, tempHigh: Float, humLow: Float, humHigh: Float,
                  interval: Int, sent: Boolean): Int {
        // Both timestamps take the same value; send is true, received false, the config value is
        // 1, and the caller's sent flag fills the third boolean.
        val parcel = Parcel(0, time, time, reportId, deviceId, name,
                comment, tempLow, tempHigh, humLow, humHigh, interval, true,
                false, sent, false, 1, false)
        val id = parcelDatabase.parcelDao().insertParcel(parcel).toInt()
        // Only this overload sets configuredDevices; the copying overloads set readDevices
        // instead.
        configuredDevices.put(deviceId, true)
        increaseReportConfigId(context)
        return id
    }

    fun getLastParcel(deviceId: Int): Parcel? {
        return parcelDatabase.parcelDao().getLastParcel(deviceId)
    }

    fun getLastConfigParcel(): Parcel? {
        return parcelDatabase.parcelDao().getLastConfigParcel()
    }

    fun getLastReceivedParcel(): Parcel? {
        return parcelDatabase.parcelDao().getLastReceivedParcel()
    }

    fun getParcel(id: Int): Parcel? {
        return parcelDatabase.parcelDao().getParcel(id)
    }

    fun getParcelByDevice(deviceId: Int): Parcel? {
        return parcelDatabase.parcelDao().getParcelByDevice(deviceId)
    }

    fun getParcel(timestampFrom: Long, timestampTo: Long, deviceId: Int): Parcel? {
        return parcelDatabase.parcelDao().getParcel(timestampFrom, timestampTo, deviceId)
    }

    fun getParcelByDate(receivedAt: Long, maxReceivedAt: Long): Parcel? {
        return parcelDatabase.parcelDao().getParcelByDate(receivedAt, maxReceivedAt)
    }

    fun isParcelConfigured(deviceId: Int): Boolean {
        // SparseBooleanArray.get yields false for a device not seen since the last clear.
        return configuredDevices.get(deviceId)
    }

    fun isParcelRead(deviceId: Int): Boolean {
        return readDevices.get(deviceId)
    }

    fun getParcels(reportId: Int): ArrayList<Parcel> {
        return parcelDatabase.parcelDao().getParcels(reportId) as ArrayList<Parcel>
    }

    fun getParcelsSent(getHidden: Boolean): ArrayList<Parcel> {
        // getHidden true selects the query variant that also returns hidden parcels.
        return if (getHidden) parcelDatabase.parcelDao().getAllParcelsSent() as ArrayList<Parcel> else parcelDatabase.parcelDao().getParcelsSent() as ArrayList<Parcel>
    }

    fun getParcelsReceived(getHidden: Boolean): ArrayList<Parcel> {
        return if (getHidden) parcelDatabase.parcelDao().getAllParcelsReceived() as ArrayList<Parcel> else parcelDatabase.parcelDao().getParcelsReceived() as ArrayList<Parcel>
    }

    fun addData(dataArrayList: ArrayList<Data>) {
        // The transaction makes the whole batch one database write, so either every row goes in or
        // none do.
        parcelDatabase.runInTransaction { parcelDatabase.dataDao().insertData(*dataArrayList.toTypedArray()) }
    }

    fun getTempMin(parcelId: Int): Float {
        return parcelDatabase.dataDao().getTempMin(parcelId)
    }

    fun getTempMax(parcelId: Int): Float {
        return parcelDatabase.dataDao().getTempMax(parcelId)
    }

    fun getHumMin(parcelId: Int): Float {
        return parcelDatabase.dataDao().getHumMin(parcelId)
    }

    fun getHumMax(parcelId: Int): Float {
        return parcelDatabase.dataDao().getHumMax(parcelId)
    }

    fun getAllData(parcelId: Int): ArrayList<Data> {
        return parcelDatabase.dataDao().getData(parcelId) as ArrayList<Data>
    }

    fun getDataStart(parcelId: Int): Int {
        return parcelDatabase.dataDao().getDataStart(parcelId)
    }

    fun getDataEnd(parcelId: Int): Int {
        return parcelDatabase.dataDao().getDataEnd(parcelId)
    }

    fun hideParcel(parcel: Parcel) {
        parcelDatabase.parcelDao().hideParcel(parcel.id)
    }

    fun setAllParcelsSent() {
        // With no active report the DAO receives -1.
        parcelDatabase.parcelDao().setAllSent(if (activeParcelReport != null) activeParcelReport!!.id else -1)
    }

    /**
     * Reports are deleted outright, parcels only through deleteNotSend; data, GPS and comment rows
     * are left alone.
     */
    fun clear() {
        parcelDatabase.parcelReportDao().deleteAll()
        parcelDatabase.parcelDao().deleteNotSend()
    }

    fun hasData(parcelId: Int): Boolean {
        // True only for a strictly positive row count.
        return parcelDatabase.dataDao().getDataCount(parcelId) > 0
    }

    fun getData(reportId: Int, start: Int, end: Int): ArrayList<Data> {
        return parcelDatabase.dataDao().getData(reportId, start, end) as ArrayList<Data>
    }

    fun addParcelGps(parcelGps: ParcelGps) {
        parcelDatabase.parcelGpsDao().insertParcelGps(parcelGps)
    }

    fun getParcelGps(parcelId: Int, from: Long, to: Long): ArrayList<ParcelGps> {
        return parcelDatabase.parcelGpsDao().getData(parcelId, from, to) as ArrayList<ParcelGps>
    }

    fun addParcelComment(parcelComment: ParcelComment) {
        parcelDatabase.parcelCommentDao().insertParcelComment(parcelComment)
    }

    fun getParcelComments(parcelId: Int): ArrayList<ParcelComment> {
        return parcelDatabase.parcelCommentDao().getComments(parcelId) as ArrayList<ParcelComment>
    }

    fun getParcelComments(parcelId: Int, from: Long, to: Long): ArrayList<ParcelComment> {
        return parcelDatabase.parcelCommentDao().getComments(parcelId, from, to) as ArrayList<ParcelComment>
    }

    fun addCommentIfNotExists(parcelComment: ParcelComment) {
        // The lookup and insert run in one transaction, so a comment with the same parcelId and
        // createdAt is inserted once.
        parcelDatabase.runInTransaction {
            val comment = parcelDatabase.parcelCommentDao().getComment(parcelComment.parcelId, parcelComment.createdAt)
            if (comment == null) {
                parcelDatabase.parcelCommentDao().insertParcelComment(parcelComment)
            }
        }
    }

    companion object {
        /**
         * Volatile lets a thread outside the lock see an instance published by another thread.
         */
        @Volatile
        private var instance: ParcelManager? = null

        /**
         * Double-checked locking: the unlocked read avoids synchronising once the instance exists,
         * and the second read inside the lock stops two threads from each building one.
         */
        fun getInstance(context: Context): ParcelManager {
            var isntance = instance
            if (isntance == null) {
                synchronized(this) {
                    isntance = instance
                    if (isntance == null) {
                        // Built from the application context, so the singleton holds no reference
                        // to the caller's own context.
                        isntance = ParcelManager(context.applicationContext)
                        instance = isntance
                    }
                }
            }
            // Both branches leave isntance non-null by this point.
            return isntance!!
        }
    }

    init {
        // With a null context nothing is built and parcelDatabase stays uninitialised.
        if (context != null) {
            // Versions without a migration path fall back to a destructive migration
            val migration3 = object : Migration(2, 3) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // The GPS table's primary key is the timestamp alone, not paired with
                    // parcelId.
                    database.execSQL("CREATE TABLE IF NOT EXISTS 'ParcelGps' ('timestamp' INTEGER NOT NULL, 'parcelId' INTEGER NOT NULL, 'lat' REAL NOT NULL, 'lng' REAL NOT NULL, PRIMARY KEY('timestamp')) ")
                }
            }
            val migration4 = object : Migration(3, 4) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS 'ParcelComment' ('id' INTEGER NOT NULL, 'createdAt' INTEGER NOT NULL, 'parcelId' INTEGER NOT NULL, 'text' TEXT NOT NULL, PRIMARY KEY('id')) ")
                }
            }
            val migration5 = object : Migration(4, 5) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // Rows already present get ended set to 0 through the column default.
                    database.execSQL("ALTER TABLE 'Parcel' ADD 'ended' INTEGER NOT NULL DEFAULT 0")
                }
            }
            // allowMainThreadQueries lets every DAO call in this class run synchronously on
            // whatever thread calls it, including the UI thread.
            parcelDatabase = Room.databaseBuilder(context.applicationContext, ParcelDatabase::class.java, "ParcelDatabase")
                    .allowMainThreadQueries()
                    .addMigrations(migration3, migration4, migration5)
                    .fallbackToDestructiveMigration()
                    .build()
        }
    }
}
