/*
 * Tests the receive process. `LoggerStandIn` holds loggers with recorded readings and advertises
 * them; `receive` goes through `MainActivity`'s receive tab, filters the device list by the
 * logger's number and opens `ReceiveParcelActivity`. It then picks the dialog's second entry and
 * keeps advertising while advancing the clock until the download ends. Some tests also hand the
 * result to an `LbxStandIn` server. Others call `ReceiveParcelActivity`'s static helpers directly,
 * after setting the activity's fields themselves.
 */
package pl.draterel.parcellogger.fragment

import android.content.Context
import android.location.LocationManager
import android.view.View
import android.widget.ListView
import ble.LoggerStandIn
import lbx.LbxStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.MainActivity
import pl.draterel.parcellogger.activities.ReceiveParcelActivity
import pl.draterel.parcellogger.dialogs.ChoiceDialog
import pl.draterel.parcellogger.manager.freshParcelManager
import pl.draterel.parcellogger.manager.resetSnackbars
import java.net.DatagramSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReceiveProcessTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test-class instance for each test, so loggers added in one test are not
     * seen by another.
     */
    private val loggers = LoggerStandIn()
    private var server: LbxStandIn? = null

    @After
    fun tearDown() {
        server?.close()
    }

    /** Starts the receive process, opens logger [id] from the list filtered by its number and downloads it to the end. */
    private fun receive(id: Int): Pair<MainActivity, ReceiveParcelActivity> {
        resetSnackbars()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // The GPS provider is enabled as well as the permission granted before the receive tab is
        // opened.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openReceive()
        ShadowLooper.idleMainLooper()
        main.findViewById<View>(R.id.buttonStartReceive).performClick()
        ShadowLooper.idleMainLooper()
        loggers.advertise()
        ShadowLooper.idleMainLooper()
        // Typing the logger's number filters the list, so position 0 is the wanted logger even
        // when other loggers are advertising.
        main.findViewById<androidx.appcompat.widget.AppCompatEditText>(R.id.editTextSearch).setText(id.toString())
        shadowOf(main.findViewById<ListView>(R.id.listViewDevices)).performItemClick(0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ReceiveParcelActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(ReceiveParcelActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val choice = screen.supportFragmentManager.findFragmentByTag("Dialog") as ChoiceDialog
        // Position 1 picks the `ChoiceDialog`'s second entry.
        shadowOf((choice.dialog as androidx.appcompat.app.AlertDialog).listView).performItemClick(1)
        // Four rounds, each advertising and then advancing the clock 2 s, followed by another 6 s,
        // let the download run to its end.
        repeat(4) {
            loggers.advertise()
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        }
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        return main to screen
    }

    private fun serverOnFreePort(): Int {
        // The free port is saved in the settings as well, so the hand-over at the end of the
        // process goes to this server.
        val port = DatagramSocket(0).use { it.localPort }
        server = LbxStandIn(port).also { it.start() }
        pl.draterel.parcellogger.manager.saveSettings(port)
        return port
    }

    @Test
    fun aLoggersReadingsAreDownloadedStoredShownAndHandedOver() {
        serverOnFreePort()
        val manager = freshParcelManager()
        loggers.add("00:11:22:33:44:01", 1001, false, 4f, 0f)
        // Logger 1001 is advertised too, but the number filter in `receive` keeps it out of the
        // list.
        val logger = loggers.add("00:11:22:33:44:03", 3003, true, 5f, 45f)
        // Whole minutes, in seconds, ten minutes before now. Example: if now is 1,000,000 s, this
        // gives 16666 - 10 = 16656 minutes, which is 999,360 s.
        val start = (System.currentTimeMillis() / 1000 / 60 - 10) * 60
        logger.record(start, 4.5f, 40f)
        logger.record(start + 60, -1.5f, 42.5f)
        logger.record(start + 120, 9f, 50f)

        val (main, screen) = receive(3003)
        val parcel = manager.getLastParcel(3003)!!
        assertTrue(parcel.received && parcel.ended)
        // The readings are 60 s apart and the stored interval must be 60.
        assertEquals(60, parcel.interval)
        assertEquals(listOf(start.toInt(), start.toInt() + 60, start.toInt() + 120), manager.getAllData(parcel.id).map { it.timestamp })
        assertEquals(listOf(4.5f, -1.5f, 9f), manager.getAllData(parcel.id).map { it.temperature })
        assertEquals(listOf(40f, 42.5f, 50f), manager.getAllData(parcel.id).map { it.humidity })
        assertEquals(3, screen.findViewById<ListView>(R.id.listViewHistory).adapter.count)
        assertEquals(screen.dateFormat.format(java.util.Date(start * 1000)),
                infoRow(screen.findViewById(R.id.linearLayoutReportInfo), app.getString(R.string.date_created))!!.text.toString())
        screen.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.linearCharts).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.lineChartViewHum).visibility)

        // the parcel's own exchange (configuration, comments) ends first, then the process ends
        repeat(40) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        main.findViewById<View>(R.id.buttonEndSend).performClick()
        ShadowLooper.idleMainLooper()
        ((main.supportFragmentManager.findFragmentByTag("Dialog") as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog)
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val deadline = System.currentTimeMillis() + 30000
        // Process type 1 is polled until it ends or 30 s pass; the server lines are checked
        // afterwards.
        while (manager.isProcessActive(1) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        // The negative temperature and the fractional humidity must reach the server as recorded.
        assertTrue(server!!.received.toString(), server!!.received.any { it.startsWith("reading ${parcel.id} temp") && it.endsWith("-1.5") })
        assertTrue(server!!.received.toString(), server!!.received.any { it.startsWith("reading ${parcel.id} hum") && it.endsWith("42.5") })
    }

    @Test
    fun aTemperatureOnlyLoggersReadingsAndTheCommentSentWithItsParcelReachTheReceivedParcel() {
        val port = serverOnFreePort()
        val logger = loggers.add("00:11:22:33:44:04", 4004, false, 6f, 0f)
        val start = (System.currentTimeMillis() / 1000 / 60 - 10) * 60
        logger.record(start, 4.5f, 0f)
        logger.record(start + 60, -1.5f, 0f)
        logger.record(start + 120, 9f, 0f)
        // the sending phone hands the parcel and its comment to the server; the receiving phone starts empty
        endSendProcess(port, 4004, (start - 30) * 1000).second.parcelDatabase.clearAllTables()
        // The received parcel and its data are read from this manager after the sender's tables
        // have been cleared.
        val manager = freshParcelManager()

        receive(4004)
        val parcel = manager.getLastParcel(4004)!!
        assertEquals(listOf(start.toInt(), start.toInt() + 60, start.toInt() + 120), manager.getAllData(parcel.id).map { it.timestamp })
        assertEquals(listOf(4.5f, -1.5f, 9f), manager.getAllData(parcel.id).map { it.temperature })
        val deadline = System.currentTimeMillis() + 20000
        // The comment reaches the received parcel after the download, so it is polled for up to 20
        // s.
        while (manager.getParcelComments(parcel.id).isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        assertEquals(listOf("chłodnia"), manager.getParcelComments(parcel.id).map { it.text })
    }

    @Test
    fun aTypedCommentIsStoredForTheParcelAndAnEmptyOneIsNot() {
        val manager = freshParcelManager()
        manager.addParcel(app, pl.draterel.parcellogger.model.Parcel(0, 1000, 2000, 0, 7007, "P", "", 2f, 8f, 0f, 0f, 60, false, true, false, false, 1, true))
        val parcel = manager.getLastParcel(7007)!!
        val intent = android.content.Intent(app, ReceiveParcelActivity::class.java)
                .putExtra("device", pl.draterel.parcellogger.model.LBDevice().apply { deviceId = 7007; name = "LB_7007" })
        val screen = Robolectric.buildActivity(ReceiveParcelActivity::class.java, intent).setup().get()
        screen.currentParcel = parcel
        // A blank comment is entered first and then a typed one; only the typed one may be stored.
        for (text in listOf("  ", "uszkodzone opakowanie")) {
            ReceiveParcelActivity.showCommentDialog(screen)
            ShadowLooper.idleMainLooper()
            val dialog = (screen.supportFragmentManager.findFragmentByTag("DialogComment") as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog
            dialog.findViewById<android.widget.EditText>(R.id.editTextParcelComment)!!.setText(text)
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        assertEquals(listOf("uszkodzone opakowanie"), manager.getParcelComments(parcel.id).map { it.text })
    }

    @Test
    fun anIntermediateReadMatchesTheSentParcelOrdersReadingsAndKeepsItOpen() {
        val manager = freshParcelManager()
        // Aligned to 600 s, ten intervals back. Example: if now is 1,000,000 s, this gives (1666 -
        // 10) × 600 = 993,600 s.
        val start = (System.currentTimeMillis() / 1000 / 600 - 10) * 600
        val report = manager.createNewReport(0)
        // configured 5 minutes before its first reading, inside the match window of one interval
        val sent = manager.addParcel(app, (start - 300) * 1000, report.id, 8008, "Sent", "", 2f, 8f, 0f, 0f, 600, false)
        val intent = android.content.Intent(app, ReceiveParcelActivity::class.java)
                .putExtra("device", pl.draterel.parcellogger.model.LBDevice().apply { deviceId = 8008; name = "LB_8008" })
        val screen = Robolectric.buildActivity(ReceiveParcelActivity::class.java, intent).setup().get()
        // `receiveType` and `previousParcel` are set directly instead of through the choice
        // dialog.
        screen.receiveType = 0
        screen.previousParcel = pl.draterel.parcellogger.model.Parcel().apply { deviceId = 8008; interval = 600 }
        // Three readings with timestamps out of order and one repeated. After filling and
        // reloading, the parcel keeps two readings in ascending time with the repeat dropped.
        val batch = pl.draterel.parcellogger.model.LBData().apply {
            number = 8008
            measurementsCount = 3
            timestamps[0] = (start + 1200).toInt(); inputT1[0] = 3f
            timestamps[1] = start.toInt(); inputT1[1] = 1f
            timestamps[2] = (start + 1200).toInt(); inputT1[2] = 3f
        }
        ReceiveParcelActivity.fillDataMap(screen, batch)
        ReceiveParcelActivity.reloadData(screen, false)
        val parcel = manager.getParcel(sent)!!
        // An intermediate read marks the sent parcel received but leaves it open, with `config`
        // equal to 2.
        assertTrue(parcel.received && !parcel.ended)
        assertEquals(2, parcel.config)
        assertEquals(listOf(start.toInt(), start.toInt() + 1200), manager.getAllData(sent).map { it.timestamp })
    }
}
