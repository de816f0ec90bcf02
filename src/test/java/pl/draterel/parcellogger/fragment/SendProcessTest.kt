/*
 * Robolectric tests of the send flow: starting a send process in MainActivity, listing and
 * filtering nearby loggers, and filling, checking and saving the SendParcelMainActivity form.
 * Loggers are simulated by a LoggerStandIn, and the tests call advertise() and then idle the main
 * looper before they look at what the app shows. Tests that go through MainActivity start from
 * mainWithSendStarted. Form tests instead build the form activity directly, with an LBDevice under
 * the "device" extra. Results are checked through views, started intents, the values written to
 * the simulated logger and a newly built ParcelManager.
 */
package pl.draterel.parcellogger.fragment

import android.content.Context
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatEditText
import ble.LoggerStandIn
import com.google.android.material.textfield.TextInputEditText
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
import pl.draterel.parcellogger.activities.SendParcelMainActivity
import pl.draterel.parcellogger.manager.freshParcelManager
import pl.draterel.parcellogger.manager.resetSnackbars
import pl.draterel.parcellogger.model.LBDevice

@RunWith(RobolectricTestRunner::class)
class SendProcessTest {
    /**
     * A getter, so each use fetches the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so loggers added in one test do not carry
     * into another. Tests that only use form(...) add none, so their device has no simulated
     * logger.
     */
    private val loggers = LoggerStandIn()

    /**
     * Brings MainActivity to a started send process. It saves settings with port 19522, resets the
     * ParcelManager singleton and the snackbar queue, grants location permission, turns GPS on,
     * and registers loggers 1001 and 2002 before the activity is built. Each idleMainLooper runs
     * the work that the setup and the click post to the main thread, so the caller sees the state
     * after them.
     */
    private fun mainWithSendStarted(): MainActivity {
        pl.draterel.parcellogger.manager.saveSettings(19522)
        freshParcelManager()
        resetSnackbars()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        loggers.add("00:11:22:33:44:01", 1001, false, 4.5f, 0f)
        loggers.add("00:11:22:33:44:02", 2002, true, -3.25f, 55f)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        main.findViewById<View>(R.id.buttonStartSend).performClick()
        ShadowLooper.idleMainLooper()
        return main
    }

    /**
     * Device ids of the rows the adapter currently exposes, in adapter order. After a filter this
     * is the filtered list, which is what the search assertions need; any item that is not an
     * LBDevice makes the cast throw.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as LBDevice).deviceId }

    @Test
    fun nearbyLoggersAreListedAndFiltered() {
        val main = mainWithSendStarted()
        loggers.advertise()
        ShadowLooper.idleMainLooper()
        val list = main.findViewById<ListView>(R.id.listViewDevices)
        // Compared as a set because the test does not fix the order in which the two loggers land
        // in the list.
        assertEquals(setOf(1001, 2002), names(list).toSet())
        // "200" occurs in 2002 but not in 1001, so one row is left.
        main.findViewById<AppCompatEditText>(R.id.editTextSearch).setText("200")
        assertEquals(listOf(2002), names(list))
        // a scanned barcode lands in the search box
        main.currentFragment!!.onActivityResult(49374, android.app.Activity.RESULT_OK,
                android.content.Intent().putExtra("SCAN_RESULT", "1001").putExtra("SCAN_RESULT_FORMAT", "CODE_128"))
        // The scan result is handed to the fragment directly and then idled. Afterwards only 1001
        // is expected, so the scanned value has replaced the earlier "200" search.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1001), names(list))
        // the tapped row opens the logger that it shows, not the one at that place in the scan
        shadowOf(list).performItemClick(0)
        assertEquals(1001, (shadowOf(main).nextStartedActivity.getSerializableExtra("device") as LBDevice).deviceId)
    }

    @Test
    fun aConfiguredLoggerHoldsTheFormAndTheParcelIsStored() {
        val main = mainWithSendStarted()
        loggers.advertise()
        ShadowLooper.idleMainLooper()
        main.findViewById<AppCompatEditText>(R.id.editTextSearch).setText("2002")
        shadowOf(main.findViewById<ListView>(R.id.listViewDevices)).performItemClick(0)
        val intent = shadowOf(main).nextStartedActivity
        val form = Robolectric.buildActivity(SendParcelMainActivity::class.java, intent).setup().get()
        // Logger 2002 was registered with true as its third argument, and its form is expected to
        // show the progress bar as soon as it opens. The form built by form(0) later expects the
        // bar hidden.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.progressBar).visibility)
        form.findViewById<TextInputEditText>(R.id.editTextParcelName).setText("Leki")
        form.findViewById<TextInputEditText>(R.id.editTextParcelComment).setText("chłodnia")
        form.findViewById<EditText>(R.id.editTextAlarmTempLow).setText("2")
        form.findViewById<EditText>(R.id.editTextAlarmTempHigh).setText("8")
        form.findViewById<EditText>(R.id.editTextAlarmHumLow).setText("30")
        form.findViewById<EditText>(R.id.editTextAlarmHumHigh).setText("60")
        // Position 3 of the step spinner is expected to come out as 600, both as the logger's
        // saveInterval and as the stored parcel's interval.
        form.findViewById<Spinner>(R.id.spinnerStep).setSelection(3)
        // the position the fused location provider reports (the host's part)
        val fix = android.location.Location("fused").apply { latitude = 52.23; longitude = 21.01 }
        // Feeds the fix straight into the form's location callback, which must be set by now or !!
        // throws. The GPS row checked at the end comes from this call.
        form.locationCallback!!.onLocationResult(com.google.android.gms.location.LocationResult.create(listOf(fix)))
        form.findViewById<View>(R.id.buttonSave).performClick()
        // The save finishes over several rounds of advertising and idling; the test allows five
        // rounds before it checks.
        repeat(5) {
            loggers.advertise()
            ShadowLooper.idleMainLooper()
        }
        assertTrue(pl.draterel.parcellogger.manager.ParcelManager.getInstance(app).isParcelConfigured(2002))
        // Index 1 is the second logger added, 2002.
        val logger = loggers.loggers[1]
        assertEquals("Leki", logger.name())
        // The temperature limits typed above, 2 and 8, are expected as two bytes in the logger's
        // value stored under that key.
        assertEquals(listOf<Byte>(2, 8), logger.value("27763b19").toList())
        assertEquals(600, logger.saveInterval)
        assertTrue(form.isFinishing)
        // Fetched from a newly built ParcelManager, so the checks go through a new instance rather
        // than the one the form used.
        val parcel = freshParcelManager().getParcelByDevice(2002)!!
        assertEquals(600, parcel.interval)
        assertEquals("Leki", parcel.name)
        // The range 0..Long.MAX_VALUE takes in every fix, and single() fails unless exactly one
        // was stored for the parcel: the one fed in above.
        val gps = freshParcelManager().getParcelGps(parcel.id, 0, Long.MAX_VALUE).single()
        assertEquals(52.23, gps.lat, 0.0)
    }

    /**
     * Opens the form directly for logger 4004 with the given deviceType. None of these tests
     * registers a simulated logger with that id.
     */
    private fun form(deviceType: Int): SendParcelMainActivity {
        val device = LBDevice().apply { deviceId = 4004; name = "LB_4004"; macAddresss = "00:11:22:33:44:04"; this.deviceType = deviceType }
        val intent = android.content.Intent(app, SendParcelMainActivity::class.java).putExtra("device", device)
        return Robolectric.buildActivity(SendParcelMainActivity::class.java, intent).setup().get()
    }

    @Test
    fun theFormChecksItsFieldsAndLimits() {
        freshParcelManager()
        resetSnackbars()
        val form = form(0)
        // For this device the progress bar is expected hidden, unlike in logger 2002's form.
        assertEquals(View.GONE, form.findViewById<View>(R.id.progressBar).visibility)
        fun text(id: Int) = form.findViewById<EditText>(id)
        // "300" is expected to be refused by the field itself, leaving it empty, while "-5" is
        // kept, so this check happens as the text is set, before any save.
        text(R.id.editTextAlarmTempLow).setText("300")
        assertEquals("", text(R.id.editTextAlarmTempLow).text.toString())
        text(R.id.editTextAlarmTempLow).setText("-5")
        assertEquals("-5", text(R.id.editTextAlarmTempLow).text.toString())
        // With the comment and the upper temperature limit still empty, the save is expected to be
        // refused with the alert_fill_data snackbar.
        form.findViewById<View>(R.id.buttonSave).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(form.getString(R.string.alert_fill_data), form.findViewById<android.widget.TextView>(R.id.snackbar_text).text.toString())
        resetSnackbars()
        text(R.id.editTextParcelComment).setText("x")
        // A low limit of 9 above a high limit of 8, with every field now filled. This save should
        // fail only on the limits: alert_wrong_alarms is shown once and the form stays open.
        text(R.id.editTextAlarmTempLow).setText("9")
        text(R.id.editTextAlarmTempHigh).setText("8")
        form.findViewById<View>(R.id.buttonSave).performClick()
        ShadowLooper.idleMainLooper()
        val shown = ArrayList<View>()
        // Searched across the whole window by text, since this message is not read from
        // snackbar_text.
        form.window.decorView.findViewsWithText(shown, form.getString(R.string.alert_wrong_alarms), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, shown.size)
        assertTrue(!form.isFinishing)
    }

    @Test
    fun aLoggerThatDoesNotAnswerWithinAMinuteGetsTheErrorDialog() {
        freshParcelManager()
        val form = form(0)
        form.findViewById<TextInputEditText>(R.id.editTextParcelComment).setText("x")
        form.findViewById<EditText>(R.id.editTextAlarmTempLow).setText("2")
        form.findViewById<EditText>(R.id.editTextAlarmTempHigh).setText("8")
        // a logger without humidity needs no humidity limits
        form.findViewById<EditText>(R.id.editTextAlarmHumLow).setText("")
        form.findViewById<View>(R.id.buttonSave).performClick()
        // Moves the main looper's clock on 61 seconds, just past a minute, so the wait for logger
        // 4004, which nothing simulates, runs out.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS)
        val dialog = form.supportFragmentManager.findFragmentByTag("Dialog") as androidx.fragment.app.DialogFragment
        assertEquals(form.getString(R.string.loading_error), dialog.dialog!!.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun theFormStartsFromTheLastUnsentParcel() {
        val manager = freshParcelManager()
        // Stores a parcel for device 4004 under a type-0 report. The form for 4004 is expected to
        // take from it the name "Szczepionki", the low limit -2 and spinner position 6.
        val report = manager.createNewReport(0)
        manager.addParcel(app, 1000, report.id, 4004, "Szczepionki", "lodówka", -2f, 6f, 0f, 0f, 1800, false)
        val form = form(0)
        assertEquals("Szczepionki", form.findViewById<TextInputEditText>(R.id.editTextParcelName).text.toString())
        assertEquals("-2", form.findViewById<EditText>(R.id.editTextAlarmTempLow).text.toString())
        assertEquals(6, form.findViewById<Spinner>(R.id.spinnerStep).selectedItemPosition)
        // another logger gets the limits, not the name and comment
        manager.addParcel(app, 2000, report.id, 5005, "Inne", "c", 1f, 7f, 0f, 0f, 300, false)
        // Device 6006 has no parcel of its own. Its name field is expected to hold "LB", and its
        // low limit the 1 of the parcel added last, for 5005.
        val other = Robolectric.buildActivity(SendParcelMainActivity::class.java, android.content.Intent(app, SendParcelMainActivity::class.java)
                .putExtra("device", LBDevice().apply { deviceId = 6006; name = "LB_6006" })).setup().get()
        assertEquals("LB", other.findViewById<TextInputEditText>(R.id.editTextParcelName).text.toString())
        assertEquals("1", other.findViewById<EditText>(R.id.editTextAlarmTempLow).text.toString())
    }

    @Test
    fun startNeedsANameAndCancelClearsTheProcess() {
        // No saveSettings here, so the first start runs without saved LBX settings and is expected
        // to show error_settings and leave no process active.
        freshParcelManager()
        resetSnackbars()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        main.findViewById<View>(R.id.buttonStartSend).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(main.getString(R.string.error_settings), main.findViewById<android.widget.TextView>(R.id.snackbar_text).text.toString())
        assertTrue(!freshParcelManager().isProcessActive(0))

        // The second half uses the full setup, which saves the settings, so this start goes
        // through.
        val started = mainWithSendStarted()
        // Reset again, so the process state is read through a new instance rather than the
        // activity's.
        val manager = freshParcelManager()
        assertTrue(manager.isProcessActive(0))
        started.findViewById<View>(R.id.buttonCancelSend).performClick()
        ShadowLooper.idleMainLooper()
        ((started.supportFragmentManager.findFragmentByTag("Dialog") as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog)
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(!manager.isProcessActive(0))
        assertEquals(View.VISIBLE, started.findViewById<View>(R.id.buttonStartSend).visibility)
    }
}
