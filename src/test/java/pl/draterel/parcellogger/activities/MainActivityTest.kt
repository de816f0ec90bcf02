/*
 * Robolectric tests that drive MainActivity through its bottom bar, drawer and options menu. They
 * check which fragment is current, which activities are started, and the toasts and snackbars
 * shown. Each test needing the main screen builds it through main(), which calls
 * freshParcelManager and resetSnackbars before the activity exists. Started activities are read
 * from the shadow's queue with nextStartedActivity, one intent per call. The main looper is idled
 * after each navigation so posted work has run before the asserts.
 */
package pl.draterel.parcellogger.activities

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.fragment.ParcelsFragment
import pl.draterel.parcellogger.fragment.ReceiveFragment
import pl.draterel.parcellogger.fragment.SendFragment
import pl.draterel.parcellogger.fragment.SettingsFragment
import pl.draterel.parcellogger.manager.freshParcelManager
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() drives the activity through create, start and resume. Idling the looper afterwards
     * runs anything posted during startup, so the first assert sees the initial tab.
     */
    private fun main(): MainActivity {
        freshParcelManager()
        pl.draterel.parcellogger.manager.resetSnackbars()
        // The permission is granted before the activity is built, so its startup finds location
        // access already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun drawer(activity: MainActivity, id: Int) {
        // Calls the activity's drawer listener directly with the menu item instead of tapping the
        // drawer. The idle then lets the fragment change or activity start finish.
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(id))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startsOnTheSendTabAndTheBottomBarSwitchesTabs() {
        val activity = main()
        assertTrue(activity.currentFragment is SendFragment)
        assertEquals(activity.getString(R.string.nav_parcelToReceive), activity.title)
        val bottom = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Each pair is a bottom bar item and the fragment class it must show. Send comes last, so
        // the loop ends back on the starting tab.
        val expected = listOf(R.id.navigation_received to ReceiveFragment::class.java, R.id.navigation_parcels to ParcelsFragment::class.java,
                R.id.navigation_settings to SettingsFragment::class.java, R.id.navigation_send to SendFragment::class.java)
        for ((item, type) in expected) {
            bottom.selectedItemId = item
            ShadowLooper.idleMainLooper()
            assertEquals(type, activity.currentFragment!!.javaClass)
            // Each fragment must also be findable by its simple class name as tag, and must have a
            // view. That confirms the transaction committed and the view was created.
            assertNotNull(activity.supportFragmentManager.findFragmentByTag(type.simpleName)!!.view)
        }
        assertEquals(activity.getString(R.string.nav_parcelToReceive), activity.title)
    }

    @Test
    fun drawerItemsAndStatusMenuOpenTheirScreens() {
        val activity = main()
        drawer(activity, R.id.nav_status)
        val status = shadowOf(activity).nextStartedActivity
        assertEquals(StatusActivity::class.java.name, status.component!!.className)
        val statusScreen = Robolectric.buildActivity(StatusActivity::class.java, status).setup().get()
        // The status screen is built from the captured intent, and its app info text must contain
        // 1.1.2.
        assertTrue(statusScreen.findViewById<TextView>(R.id.textViewAppInfo).text.contains("1.1.2"))
        drawer(activity, R.id.nav_contact)
        assertEquals(ContactActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        drawer(activity, R.id.nav_receive)
        assertTrue(activity.currentFragment is ReceiveFragment)
        drawer(activity, R.id.nav_parcels)
        assertTrue(activity.currentFragment is ParcelsFragment)
        drawer(activity, R.id.nav_settings)
        assertTrue(activity.currentFragment is SettingsFragment)
        drawer(activity, R.id.nav_send)
        assertTrue(activity.currentFragment is SendFragment)
        // clickMenuItem goes through the options menu, so the toolbar's status action and the
        // drawer's status entry must both start StatusActivity.
        shadowOf(activity).clickMenuItem(R.id.action_status)
        assertEquals(StatusActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun shareZipsTheLogsOrSaysThereAreNone() {
        val activity = main()
        // Deleting the Logs directory makes the first share find no logs. It must then show the
        // no_logs_to_share toast.
        File(activity.filesDir, "Logs").deleteRecursively()
        drawer(activity, R.id.nav_share)
        assertEquals(activity.getString(R.string.no_logs_to_share), ShadowToast.getTextOfLatestToast())

        pl.draterel.parcellogger.common.MMLogManager.createNewLog(activity)
        pl.draterel.parcellogger.common.MMLogManager.writeLog("a line")
        // Before the second share, an activity that handles ACTION_SEND_MULTIPLE for
        // message/rfc822 is registered in the shadow package manager.
        shadowOf(activity.packageManager).addActivityIfNotPresent(android.content.ComponentName("mail", "mail.Send"))
        shadowOf(activity.packageManager).addIntentFilterForActivity(android.content.ComponentName("mail", "mail.Send"),
                android.content.IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply { addDataType("message/rfc822"); addCategory(Intent.CATEGORY_DEFAULT) })
        drawer(activity, R.id.nav_share)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // Exactly one log was created, so the zip under temp must hold a single entry whose name
        // starts with log_. single() throws on zero or several entries, and the share must carry
        // one stream Uri.
        val zip = ZipFile(File(activity.filesDir, "temp/logs.zip"))
        assertTrue(zip.entries().toList().single().name.startsWith("log_"))
        assertEquals(1, share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun backDuringASendProcessOffersTheSendTab() {
        val activity = main()
        // With a send process started, back from the settings tab must keep the activity open and
        // show the send_in_progress snackbar.
        freshParcelManager().startParcelProcess(0)
        activity.openSettings()
        ShadowLooper.idleMainLooper()
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(!activity.isFinishing)
        val snackbarText = activity.findViewById<TextView>(R.id.snackbar_text)
        assertEquals(activity.getString(R.string.send_in_progress), snackbarText.text.toString())
    }

    @Test
    fun contactButtonsOpenWebMailPhoneAndMap() {
        val contact = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        contact.findViewById<Button>(R.id.button_tel3).performClick()
        // Each button click is checked against the next started intent in turn. For tel3 the
        // intent's data must be the tel URI of that number.
        assertEquals("tel:+48 22 000 00 03", shadowOf(contact).nextStartedActivity.data.toString())
        contact.findViewById<Button>(R.id.button_www).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(contact).nextStartedActivity.action)
        contact.findViewById<Button>(R.id.button_mail).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(contact).nextStartedActivity.action)
        contact.findViewById<android.view.View>(R.id.button_map).performClick()
        // The map button must show the install_map_app toast.
        assertEquals(contact.getString(R.string.install_map_app), ShadowToast.getTextOfLatestToast())
        // a device with no app for phone numbers
        shadowOf(contact.application).checkActivities(true)
        // With activity checks on, an intent that no installed activity resolves is not recorded,
        // so the queue yields null.
        contact.findViewById<Button>(R.id.button_tel1).performClick()
        assertEquals(null, shadowOf(contact).nextStartedActivity)
    }

    @Test
    fun settingsAreValidatedSavedAndShownAgain() {
        val activity = main()
        activity.openSettings()
        ShadowLooper.idleMainLooper()
        fun field(id: Int) = activity.findViewById<TextInputEditText>(id)
        fun error(id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()
        // Three invalid values go in at once: an empty name, a malformed address and port 80. A
        // single save must set an error on all three layouts, with the port message formatted with
        // 19522.
        field(R.id.editTextDevName).setText("")
        field(R.id.editTextLBXIP).setText("not an address!")
        field(R.id.editTextLBXPort).setText("80")
        activity.findViewById<Button>(R.id.buttonSettingsSave).performClick()
        assertEquals(activity.getString(R.string.error_empty_name), error(R.id.textInputLayoutDevName))
        assertEquals(activity.getString(R.string.error_ip), error(R.id.textInputLayoutLBXIP))
        assertEquals(activity.getString(R.string.error_port_number, 19522), error(R.id.textInputLayoutLBXPort))

        field(R.id.editTextDevName).setText("Magazyn")
        field(R.id.editTextLBXIP).setText("127.0.0.1")
        field(R.id.editTextLBXPort).setText("19600")
        field(R.id.editTextProxyLogin).setText("user")
        activity.findViewById<Button>(R.id.buttonSettingsSave).performClick()

        // A second activity built through main() must show the saved values. So the settings are
        // read back from storage when the tab opens rather than kept in the first activity.
        val again = main()
        again.openSettings()
        ShadowLooper.idleMainLooper()
        assertEquals("Magazyn", again.findViewById<TextInputEditText>(R.id.editTextDevName).text.toString())
        assertEquals("127.0.0.1", again.findViewById<TextInputEditText>(R.id.editTextLBXIP).text.toString())
        assertEquals("19600", again.findViewById<TextInputEditText>(R.id.editTextLBXPort).text.toString())
        assertEquals("user", again.findViewById<TextInputEditText>(R.id.editTextProxyLogin).text.toString())
    }
}
