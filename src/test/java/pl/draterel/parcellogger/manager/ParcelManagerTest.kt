/*
 * Robolectric tests of ParcelManager over the test application's database. They cover the send
 * process from start to marking sent and stopping, cancelling, received parcels and hiding them,
 * and queries for readings, GPS fixes and comments within time windows. A last test opens a
 * database left at schema version 4. setUp replaces the singleton before each test, so each test
 * gets a new manager. The file also holds the freshParcelManager, resetSnackbars and saveSettings
 * helpers that SendProcessTest imports; they reach private members by reflection, so they depend
 * on those names.
 */
package pl.draterel.parcellogger.manager

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.draterel.parcellogger.model.Data
import pl.draterel.parcellogger.model.Parcel
import pl.draterel.parcellogger.model.ParcelComment
import pl.draterel.parcellogger.model.ParcelGps

@RunWith(RobolectricTestRunner::class)
class ParcelManagerTest {
    private lateinit var manager: ParcelManager

    @Before
    fun setUp() {
        manager = freshParcelManager()
    }

    /**
     * Each call opens its own report of type PARCEL_SEND and stores a parcel named "P<deviceId>"
     * under it, with limits 2 and 8 and 600 among its values. It returns what addParcel returns,
     * which the tests use as the parcel id.
     */
    private fun addSent(deviceId: Int, time: Long): Int {
        val reportId = manager.createNewReport(Parcel.PARCEL_SEND).id
        return manager.addParcel(RuntimeEnvironment.getApplication(), time, reportId, deviceId,
                "P$deviceId", "c", 2f, 8f, 0f, 0f, 600, false)
    }

    @Test
    fun sendProcessStoresParcelsAndMarksThemSent() {
        // The process is started before any parcel is added. isParcelConfigured and
        // getLastConfigParcel are then expected to find the new parcel.
        manager.startParcelProcess(Parcel.PARCEL_SEND)
        assertTrue(manager.isProcessActive(Parcel.PARCEL_SEND))
        val id = addSent(7, 1000)
        assertTrue(manager.isParcelConfigured(7))
        assertEquals(id, manager.getLastConfigParcel()!!.id)
        assertEquals(id, manager.getParcelByDevice(7)!!.id)
        // not sent yet: the sent list is empty until the report is handed over
        assertTrue(manager.getParcelsSent(false).isEmpty())
        // After marking, the parcel shows in the sent list and getParcelByDevice no longer finds
        // it; stopping the process then also clears isParcelConfigured.
        manager.setAllParcelsSent()
        assertEquals(listOf(id), manager.getParcelsSent(false).map { it.id })
        assertNull(manager.getParcelByDevice(7))
        manager.stopParcelProcess(Parcel.PARCEL_SEND)
        assertFalse(manager.isProcessActive(Parcel.PARCEL_SEND))
        assertFalse(manager.isParcelConfigured(7))
    }

    @Test
    fun cancelDeletesTheParcelsOfTheActiveReport() {
        manager.startParcelProcess(Parcel.PARCEL_SEND)
        val id = addSent(3, 1000)
        // Cancel is expected to delete the parcel, not only to end the process.
        manager.cancelParcelProcess(Parcel.PARCEL_SEND)
        assertNull(manager.getParcel(id))
        assertFalse(manager.isProcessActive(Parcel.PARCEL_SEND))
    }

    @Test
    fun receivedParcelsHiddenAndLast() {
        val context = RuntimeEnvironment.getApplication()
        // Two parcels for device 9, given 5000 and 6000 as their third values. Both go through the
        // Parcel overload of addParcel.
        val older = Parcel(0, 1000, 5000, 0, 9, "A", "", 2f, 8f, 0f, 0f, 60, true, true, false, false, 1, true)
        manager.addParcel(context, older)
        val newer = Parcel(0, 2000, 6000, 0, 9, "B", "", 2f, 8f, 0f, 0f, 60, true, true, false, false, 1, true)
        manager.addParcel(context, newer)
        assertTrue(manager.isParcelRead(9))
        assertEquals("B", manager.getLastParcel(9)!!.name)
        assertEquals("B", manager.getLastReceivedParcel()!!.name)
        // The window 4000..5500 takes in A's 5000 but not B's 6000.
        assertEquals("A", manager.getParcelByDate(4000, 5500)!!.name)
        val received = manager.getParcelsReceived(false)
        // Listed newest first, so index 1 is A, the parcel hidden next. Hidden parcels show only
        // when getParcelsReceived is passed true.
        assertEquals(listOf("B", "A"), received.map { it.name })
        manager.hideParcel(received[1])
        assertEquals(listOf("B"), manager.getParcelsReceived(false).map { it.name })
        assertEquals(listOf("B", "A"), manager.getParcelsReceived(true).map { it.name })
        // the stored copy is a received parcel whatever the input said
        assertFalse(manager.getParcel(received[0].id)!!.send)
    }

    @Test
    fun readingsGpsAndCommentsOfAParcel() {
        // Inserted out of timestamp order (300, 100, 200) to show that getAllData sorts by
        // timestamp. The fourth row, keyed by 6, stays out of every query for 5. Temperatures 4.5,
        // -1 and 9 give a min of -1 and a max of 9; humidities 40, 55 and 50 give 40 and 55.
        manager.addData(arrayListOf(Data(5, 9, 4.5f, 40f, 300, true), Data(5, 9, -1f, 55f, 100, true),
                Data(5, 9, 9f, 50f, 200, true), Data(6, 8, 30f, 0f, 100, false)))
        assertEquals(listOf(100, 200, 300), manager.getAllData(5).map { it.timestamp })
        assertEquals(-1f, manager.getTempMin(5), 0f)
        assertEquals(9f, manager.getTempMax(5), 0f)
        assertEquals(40f, manager.getHumMin(5), 0f)
        assertEquals(55f, manager.getHumMax(5), 0f)
        assertEquals(100, manager.getDataStart(5))
        assertEquals(300, manager.getDataEnd(5))
        // The window 150..250 holds only the reading at 200.
        assertEquals(listOf(200), manager.getData(5, 150, 250).map { it.timestamp })
        assertTrue(manager.hasData(6))
        assertFalse(manager.hasData(7))

        manager.addParcelGps(ParcelGps(1000, 5, 52.1, 21.0))
        manager.addParcelGps(ParcelGps(2000, 5, 52.2, 21.1))
        // The window 1500..2500 leaves out the fix at 1000.
        assertEquals(listOf(2000L), manager.getParcelGps(5, 1500, 2500).map { it.timestamp })
        // an end of 0 leaves the window open
        assertEquals(listOf(2000L), manager.getParcelGps(5, 1500, 0).map { it.timestamp })

        manager.addParcelComment(ParcelComment(0, 100, 5, "first"))
        manager.addParcelComment(ParcelComment(0, 200, 5, "second"))
        // A repeat of the second comment, so the count stays at two.
        manager.addCommentIfNotExists(ParcelComment(0, 200, 5, "second"))
        // Comments come newest first. The window 0..150 keeps the one at 100, and 150..0, with its
        // open end, keeps the one at 200.
        assertEquals(listOf("second", "first"), manager.getParcelComments(5).map { it.text })
        assertEquals(listOf("first"), manager.getParcelComments(5, 0, 150).map { it.text })
        assertEquals(listOf("second"), manager.getParcelComments(5, 150, 0).map { it.text })
    }

    @Test
    fun anUpdateFromSchemaVersionFourKeepsTheStoredParcels() {
        // Builds the ParcelDatabase file by hand, with the tables of schema version 4 and one
        // parcel row (id 1, "Leki"). It then closes the file so the manager opens it itself.
        val app = RuntimeEnvironment.getApplication()
        // The databases directory may not exist yet in a new test application, and SQLite cannot
        // create the file without it.
        val old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ParcelDatabase").apply { parentFile!!.mkdirs() }, null)
        old.execSQL("CREATE TABLE `ParcelProccess` (`parcelType` INTEGER NOT NULL, PRIMARY KEY(`parcelType`))")
        old.execSQL("CREATE TABLE `ParcelReport` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parcelType` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `isInProgress` INTEGER NOT NULL)")
        old.execSQL("CREATE TABLE `Parcel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAt` INTEGER NOT NULL, `receivedAt` INTEGER NOT NULL, `reportId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `name` TEXT NOT NULL, `comment` TEXT NOT NULL, `tempLow` REAL NOT NULL, `tempHigh` REAL NOT NULL, `humLow` REAL NOT NULL, `humHigh` REAL NOT NULL, `interval` INTEGER NOT NULL, `send` INTEGER NOT NULL, `received` INTEGER NOT NULL, `sent` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, `config` INTEGER NOT NULL)")
        old.execSQL("CREATE TABLE `Data` (`parcelId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `temperature` REAL NOT NULL, `humidity` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `hasHumidity` INTEGER NOT NULL, PRIMARY KEY(`timestamp`, `deviceId`))")
        old.execSQL("CREATE TABLE `ParcelGps` (`timestamp` INTEGER NOT NULL, `parcelId` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, PRIMARY KEY(`timestamp`))")
        old.execSQL("CREATE TABLE `ParcelComment` (`id` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `parcelId` INTEGER NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`id`))")
        old.execSQL("INSERT INTO Parcel VALUES (1, 1000, 2000, 0, 9, 'Leki', '', 2, 8, 0, 0, 600, 0, 1, 0, 0, 1)")
        // Sets SQLite's user_version, which is what marks the file as version 4.
        old.version = 4
        old.close()
        // A new manager must open the old file and still return the stored row.
        assertEquals("Leki", freshParcelManager().getParcel(1)!!.name)
    }
}

/** A ParcelManager on the database of the running test's application. */
fun freshParcelManager(): ParcelManager {
    // Clears the private static instance field by reflection, so getInstance builds a new manager
    // for the current test application instead of returning the cached one. A renamed field makes
    // getDeclaredField throw NoSuchFieldException.
    val field = ParcelManager::class.java.getDeclaredField("instance")
    field.isAccessible = true
    field.set(null, null)
    return ParcelManager.getInstance(RuntimeEnvironment.getApplication())
}

/** Forgets a snackbar that an earlier test left showing: Material queues new ones behind it. */
fun resetSnackbars() {
    val manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
    // getInstance and both fields are private to Material, hence isAccessible. If Material renames
    // them, this throws.
    val instance = manager.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
    for (name in listOf("currentSnackbar", "nextSnackbar")) {
        manager.getDeclaredField(name).apply { isAccessible = true }.set(instance, null)
    }
}

/** The settings as the settings tab saves them: a device name and the LBX server at 127.0.0.1:port. */
fun saveSettings(port: Int) {
    val app = RuntimeEnvironment.getApplication()
    // Loaded first and then changed, so other stored settings are written back unchanged; the port
    // is stored as text.
    val settings = SettingManager.loadFromSharedPreferences(app)
    settings.name = "Magazyn"
    settings.ipLBX = "127.0.0.1"
    settings.portLBX = port.toString()
    settings.saveToSharedPreferences(app)
}
