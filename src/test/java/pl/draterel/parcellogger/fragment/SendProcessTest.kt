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
import pl.draterel.parcellogger.manager.SettingManager
import pl.draterel.parcellogger.manager.freshParcelManager
import pl.draterel.parcellogger.manager.resetSnackbars
import pl.draterel.parcellogger.model.LBDevice

@RunWith(RobolectricTestRunner::class)
class SendProcessTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val loggers = LoggerStandIn()

    private fun mainWithSendStarted(): MainActivity {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val settings = SettingManager.loadFromSharedPreferences(app)
        settings.name = "Magazyn"
        settings.ipLBX = "127.0.0.1"
        settings.portLBX = "19522"
        settings.saveToSharedPreferences(app)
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

    private fun names(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as LBDevice).deviceId }

    @Test
    fun nearbyLoggersAreListedAndFiltered() {
        val main = mainWithSendStarted()
        loggers.advertise()
        ShadowLooper.idleMainLooper()
        val list = main.findViewById<ListView>(R.id.listViewDevices)
        assertEquals(setOf(1001, 2002), names(list).toSet())
        main.findViewById<AppCompatEditText>(R.id.editTextSearch).setText("200")
        assertEquals(listOf(2002), names(list))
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
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.progressBar).visibility)
        form.findViewById<TextInputEditText>(R.id.editTextParcelName).setText("Leki")
        form.findViewById<TextInputEditText>(R.id.editTextParcelComment).setText("chłodnia")
        form.findViewById<EditText>(R.id.editTextAlarmTempLow).setText("2")
        form.findViewById<EditText>(R.id.editTextAlarmTempHigh).setText("8")
        form.findViewById<EditText>(R.id.editTextAlarmHumLow).setText("30")
        form.findViewById<EditText>(R.id.editTextAlarmHumHigh).setText("60")
        form.findViewById<Spinner>(R.id.spinnerStep).setSelection(3)
        form.findViewById<View>(R.id.buttonSave).performClick()
        repeat(5) {
            loggers.advertise()
            ShadowLooper.idleMainLooper()
        }
        val logger = loggers.loggers[1]
        assertEquals("Leki", logger.name())
        assertEquals(listOf<Byte>(2, 8), logger.value("27763b19").toList())
        assertEquals(600, ((logger.value("27763b16")[0].toInt() and 0xFF)) + ((logger.value("27763b16")[1].toInt() and 0xFF) shl 8))
        assertTrue(form.isFinishing)
        val parcel = freshParcelManager().getParcelByDevice(2002)!!
        assertEquals(600, parcel.interval)
        assertEquals("Leki", parcel.name)
    }
}
