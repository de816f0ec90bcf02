/*
 * Robolectric tests for the splash and start screens. Each test builds a fresh activity and
 * inspects the intents it starts, the dialogs it shows and the shared preferences it writes.
 * Permissions and package-manager features are set on the shadowed application before `start()`,
 * because `setup()` runs the activity's start-up checks straight away. Clicks that queue work need
 * `ShadowLooper` idling before anything is asserted.
 */
package pl.draterel.parcellogger.activities

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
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
import pl.draterel.parcellogger.dialogs.MessageDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    /**
     * A getter rather than a stored value, so each access returns the application Robolectric
     * created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * `setup()` drives the activity through create, start and resume, so views can be found and
     * dialogs shown at start-up already exist.
     */
    private fun start() = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    @Test
    fun splashWithoutAValidLicenceOpensTheStartScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advancing the main looper by two seconds runs the splash's delayed work. Without it
        // nothing has been started, and the `!!` on the component would throw.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(StartActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun startWithLocationStoresTheSystemIdAndOpensMain() {
        // Granting location before the activity exists lets the start button go straight on to
        // `MainActivity` instead of requesting the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = start()
        activity.findViewById<android.view.View>(R.id.buttonMainStart).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val systemId = app.getSharedPreferences("license", Context.MODE_PRIVATE).getString("systemId", "")!!
        // The generated id must be exactly nine digits. The `""` default would fail the match, so
        // a missing value also fails.
        assertTrue(systemId.matches(Regex("\\d{9}")))
    }

    @Test
    fun aDeviceWithoutBleGetsItsDialog() {
        val activity = start()
        // No BLE feature is declared in this test, so the queued start-up work is expected to show
        // the error dialog once the looper runs.
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.errorNoBleSupport),
                org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun startWithLocationRefusedShowsTheNoBleDialog() {
        // Declaring BLE support keeps the start-up check from showing its own dialog, so the
        // `MessageDialog` found later comes from the permission path.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val activity = start()
        activity.findViewById<android.view.View>(R.id.buttonMainStart).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The shadow only records the request, so the test delivers the refusal itself with
        // request code 1 and `PERMISSION_DENIED`.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Dialog") is MessageDialog)
        // a request the user dismissed comes back with no results
        (activity.supportFragmentManager.findFragmentByTag("Dialog") as MessageDialog).dismiss()
        // Idling after the dismiss removes the first fragment, so the next assertion can only pass
        // if the activity shows the dialog again.
        ShadowLooper.idleMainLooper()
        activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Dialog") is MessageDialog)
    }

    @Test
    fun buttonsOpenContactInfoInstructionsAndClose() {
        val activity = start()
        activity.findViewById<android.view.View>(R.id.buttonMainContact).performClick()
        assertEquals(ContactActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<android.view.View>(R.id.buttonMainInfo).performClick()
        val info = shadowOf(activity).nextStartedActivity
        assertEquals("about_app.html", info.getStringExtra("file"))
        // `HelpActivity` is built from the exact intent the info button produced. It must load the
        // `file` extra from `android_asset` and take `helpAbout` as its title.
        val help = Robolectric.buildActivity(HelpActivity::class.java, info).setup().get()
        assertEquals("file:///android_asset/about_app.html", shadowOf(help.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(activity.getString(R.string.helpAbout), help.title)

        activity.findViewById<android.view.View>(R.id.buttonMainInstruction).performClick()
        val list = Robolectric.buildActivity(HelpListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val listView = list.findViewById<ListView>(R.id.listView_help_list)
        // Position 1 is the list's second entry, which must open `HelpActivity` with `help2.html`.
        shadowOf(listView).performItemClick(1)
        assertEquals("help2.html", shadowOf(list).nextStartedActivity.getStringExtra("file"))

        activity.findViewById<android.view.View>(R.id.buttonClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun protectedAppsDialogOpensTheSettingsAndRemembersIt() {
        // Registering this component with a `MAIN` intent filter makes the start screen find it
        // and show an `AlertDialog` during `setup()`.
        val protect = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.packageManager).addActivityIfNotPresent(protect)
        shadowOf(app.packageManager).addIntentFilterForActivity(protect, android.content.IntentFilter(Intent.ACTION_MAIN))
        val activity = start()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button must start that exact component and store `skipProtectedAppsMessage`
        // as true in the `ProtectedApps` preferences. `idleMainLooper` lets the work the click
        // queues run first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(protect, shadowOf(activity).nextStartedActivity.component)
        assertTrue(app.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE).getBoolean("skipProtectedAppsMessage", false))
    }
}
