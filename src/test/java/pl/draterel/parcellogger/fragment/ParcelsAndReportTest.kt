/*
 * Tests the parcels tab of `MainActivity`, the parcel report screen, its comments screen and
 * printing a report. `seed` stores one sent parcel "S" and one received parcel "R", with two
 * readings and two comments on the latter. Each test starts from `freshParcelManager()`. `idle`
 * pumps the main looper with short sleeps, so loads that finish off the main thread reach the
 * views before assertions. The top-level `infoRow` finds a value in a report's info layout by the
 * row's title text.
 */
package pl.draterel.parcellogger.fragment

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.material.tabs.TabLayout
import com.zj.btsdk.BluetoothService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.CommentsActivity
import pl.draterel.parcellogger.activities.MainActivity
import pl.draterel.parcellogger.activities.ParcelReportActivity
import pl.draterel.parcellogger.dialogs.MessageDialog
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.manager.freshParcelManager
import pl.draterel.parcellogger.model.Data
import pl.draterel.parcellogger.model.Parcel
import pl.draterel.parcellogger.model.ParcelComment

/** The value of the info row titled [title] in [info], or null without one. */
fun infoRow(info: LinearLayout, title: String): TextView? {
    // Only direct children are searched. The result is null when no child has a matching title, or
    // when the matching child has no description view.
    return (0 until info.childCount).map { info.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.textViewInfoTitle)?.text == title }
            ?.findViewById(R.id.textViewInfoDescription)
}

@RunWith(RobolectricTestRunner::class)
class ParcelsAndReportTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A sent parcel "S" and a received parcel "R" with readings, one of them above its limit. */
    private fun seed(manager: ParcelManager): Pair<Int, Int> {
        // The sent parcel is created under a new send report, then marked sent so it appears on
        // the first tab.
        val report = manager.createNewReport(Parcel.PARCEL_SEND)
        val sent = manager.addParcel(app, 1000, report.id, 11, "S", "", 2f, 8f, 0f, 0f, 600, false)
        manager.setAllParcelsSent()
        // Created with date 2000 ms, which the report later shows as `date_created`, and
        // temperature limits 2..8.
        manager.addParcel(app, Parcel(0, 2000, 90_000_000, 0, 12, "R", "", 2f, 8f, 30f, 60f, 600, false, true, false, false, 1, true))
        val received = manager.getParcelsReceived(false)[0].id
        // The 9.5 reading is above the upper limit of 8, so the max-temperature row turns red; 5
        // is inside, so the min row does not.
        manager.addData(arrayListOf(Data(received, 12, 5f, 40f, 100, true), Data(received, 12, 9.5f, 50f, 700, true)))
        // Comment timestamps 10 and 20 let the comments screen show its order: "newer" first.
        manager.addParcelComment(ParcelComment(0, 10, received, "older"))
        manager.addParcelComment(ParcelComment(0, 20, received, "newer"))
        return sent to received
    }

    private fun idle() {
        // Twenty rounds of idling and 20 ms sleeps, about 400 ms in all, leave time for background
        // loads to post their results.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /**
     * Reads names from the adapter items rather than the row views, so it works whether or not the
     * list has been laid out.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Parcel).name }

    @Test
    fun parcelsTabListsHidesAndRemembersShowHidden() {
        seed(freshParcelManager())
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openSend()
        idle()
        // Selecting the bottom-navigation item switches to the parcels tab, which lists sent
        // parcels first and received ones on tab 1.
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_parcels
        idle()
        val list = main.findViewById<ListView>(R.id.listViewReports)
        assertEquals(listOf("S"), rows(list))
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        assertEquals(listOf("R"), rows(list))

        // The row is built from the adapter so its remove button, with the listener the adapter
        // attached, can be clicked.
        val row = list.adapter.getView(0, null, list)
        row.findViewById<View>(R.id.buttonRemoveDevice).performClick()
        idle()
        (main.supportFragmentManager.findFragmentByTag("Dialog") as MessageDialog).dialog!!
                .let { (it as androidx.appcompat.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick() }
        idle()
        assertEquals(emptyList<String>(), rows(list))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.textViewNoData).visibility)

        // Checking the box brings hidden parcels back into the list and stores `showHidden` as
        // true in the `reports` preferences.
        main.findViewById<AppCompatCheckBox>(R.id.checkboxHidden).isChecked = true
        idle()
        assertEquals(listOf("R"), rows(list))
        assertTrue(app.getSharedPreferences("reports", Context.MODE_PRIVATE).getBoolean("showHidden", false))

        // Clicking the hidden row must still open its report.
        shadowOf(list).performItemClick(0)
        val report = shadowOf(main).nextStartedActivity
        assertEquals(ParcelReportActivity::class.java.name, report.component!!.className)
    }

    private fun report(parcelId: Int) = Robolectric.buildActivity(ParcelReportActivity::class.java,
            Intent(app, ParcelReportActivity::class.java).putExtra("parcelId", parcelId)).setup().get()

    private fun infoRow(activity: ParcelReportActivity, title: String) = infoRow(activity.findViewById(R.id.infoLayout), title)

    @Test
    fun reportOfASentParcelHasTheInfoTabAlone() {
        val (sent, _) = seed(freshParcelManager())
        val activity = report(sent)
        // A sent parcel's report has one tab and no max-temperature row, since it has no readings.
        assertEquals(1, activity.findViewById<TabLayout>(R.id.tabLayoutReport).tabCount)
        assertEquals("S", infoRow(activity, activity.getString(R.string.sensor_name))!!.text.toString())
        assertEquals(null, infoRow(activity, activity.getString(R.string.max_temp)))
        // a parcel that no longer exists opens an empty report
        assertEquals(0, report(sent + 100).findViewById<LinearLayout>(R.id.infoLayout).childCount)
    }

    @Test
    fun reportOfAReceivedParcelShowsReadingsChartsOutOfRangeAndComments() {
        val (_, received) = seed(freshParcelManager())
        val activity = report(received)
        // A received parcel's report has three tabs; tab 2 holds the charts.
        assertEquals(3, activity.findViewById<TabLayout>(R.id.tabLayoutReport).tabCount)
        val max = infoRow(activity, activity.getString(R.string.max_temp))!!
        assertEquals(Color.RED, max.currentTextColor)
        assertFalse(infoRow(activity, activity.getString(R.string.min_temp))!!.currentTextColor == Color.RED)
        assertEquals(2, activity.findViewById<ListView>(R.id.listViewHistory).adapter.count)
        // The created date is formatted as `yyyy/MM/dd HH:mm` in the test's default time zone, the
        // same way the screen is expected to format it.
        assertEquals(java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(java.util.Date(2000)),
                infoRow(activity, activity.getString(R.string.date_created))!!.text.toString())
        activity.findViewById<TabLayout>(R.id.tabLayoutReport).getTabAt(2)!!.select()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linearCharts).visibility)

        activity.findViewById<View>(R.id.buttonMoreInfo).performClick()
        val comments = shadowOf(activity).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, comments.component!!.className)
        val list = Robolectric.buildActivity(CommentsActivity::class.java, comments).setup().get().findViewById<ListView>(R.id.listViewComments)
        // Comments are listed newest first.
        assertEquals(listOf("newer", "older"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as ParcelComment).text })
    }

    @Test
    fun printSendsTheReportToTheRememberedPrinter() {
        val (_, received) = seed(freshParcelManager())
        // A bonded device is registered and its address is stored as the remembered printer. The
        // printed buffer is reset so only this test's output is checked.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Printer")
        shadowOf(printer).setBluetoothClass(org.robolectric.util.ReflectionHelpers.callConstructor(android.bluetooth.BluetoothClass::class.java,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 1664)))
        shadowOf(adapter).setBondedDevices(setOf(printer))
        app.getSharedPreferences("printer", Context.MODE_PRIVATE).edit().putString("address", printer.address).commit()
        BluetoothService.printed.reset()

        val controller = Robolectric.buildActivity(ParcelReportActivity::class.java,
                Intent(app, ParcelReportActivity::class.java).putExtra("parcelId", received)).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.buttonReportPrint).performClick()
        idle()
        val devices = (activity.supportFragmentManager.findFragmentByTag("DevicesDialog") as androidx.fragment.app.DialogFragment).dialog!!.findViewById<ListView>(R.id.listViewDevices)
        // Picking the device from the list dialog sends the report; the bytes collected by
        // `BluetoothService.printed` are decoded as CP852.
        shadowOf(devices).performItemClick(0)
        idle()
        val text = String(BluetoothService.printed.toByteArray(), charset("CP852"))
        assertTrue(text, text.contains("R"))
        assertTrue(text, text.contains("12"))
        // The decimal separator depends on the default locale, so either form is accepted.
        assertTrue(text, text.contains("9.5") || text.contains("9,5"))
        // the save interval in minutes (600 s), not the parcel's id
        assertTrue(text, Regex(":\\s+10\\s").containsMatchIn(text))

        // the system recreates the printer list, as after a rotation
        activity.findViewById<View>(R.id.buttonReportPrint).performClick()
        idle()
        // After the dialog is shown again, recreating the activity must bring back the fragment
        // tagged `DevicesDialog`.
        controller.recreate()
        idle()
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("DevicesDialog") != null)
    }
}
