/*
 * Runs the form where a user sets up and starts a logging parcel on one sensor device. onCreate
 * starts fused location updates if fine location is already granted, reads the device from the
 * intent and sets range filters on the temperature fields. When the parcel manager has an active
 * report, it also prefills the form through two hand-built Room queries. The save button validates
 * the fields, maps the spinner to a save interval, builds an AlarmConfig and gives it to a new
 * BLEServer together with a SendParcelTask, then arms a 60 s timeout. The handler, the location
 * callback and the BLE server are the state carried from setup to onDestroy, which undoes all
 * three.
 */
package pl.draterel.parcellogger.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.material.textfield.TextInputEditText
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.closeKeyboard
import pl.draterel.parcellogger.manager.BLEServer
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.model.AlarmConfig
import pl.draterel.parcellogger.model.LBDevice
import pl.draterel.parcellogger.model.Parcel
import pl.draterel.parcellogger.showErrorSnackBar
import unnamed.SendParcelTask
import unnamed.ShowSendErrorTask
import unnamed.RangeInputFilter
import unnamed.LocationCallbackImpl

/**
 * Setup form for the device passed in the "device" extra. It prefills from unsent parcels stored
 * locally, hands the send to a BLEServer, and schedules ShowSendErrorTask for 60 s later.
 */
class SendParcelMainActivity : BaseActivity() {
    /**
     * Set in onCreate from the intent extra. Being lateinit, reading it before that throws.
     */
    lateinit var device: LBDevice
    /**
     * Stays null until the first save press that passes validation. Each such press builds a new
     * server, and onDestroy closes whichever one the field holds.
     */
    var bleServer: BLEServer? = null
    /**
     * Bound to the looper of the thread that constructs the activity and used only for the send
     * timeout. onDestroy drops every pending post on it.
     */
    val sendProcessHandler: Handler = Handler()
    /**
     * The client and the callback are kept as fields because onDestroy must pass the same callback
     * instance back to removeLocationUpdates.
     */
    var locationClient: FusedLocationProviderClient? = null
    var locationCallback: LocationCallback? = null
    var lastLocationProcessingTime: Long = 0
    var currentLatitude: Double = 0.0
    var currentLongitude: Double = 0.0

    /**
     * Every exit goes through here, including the action-bar up arrow, so the keyboard is always
     * hidden and the custom transition is always applied after finishing.
     */
    override fun finish() {
        super.finish()
        closeKeyboard()
        overridePendingTransition(2130771999, 2130771998)
    }

    /**
     * Copies a stored parcel into the form, and a null parcel leaves the form untouched.
     * Thresholds are written with %.0f, so a stored 4.6 shows as 5, and saving the form unchanged
     * sends 5.0.
     */
    @SuppressLint("DefaultLocale")
    fun populateForm(parcel: Parcel?, includeName: Boolean) {
        if (parcel == null) return
        // The fallback path passes false and then writes the device name itself.
        if (includeName) {
            findViewById<TextInputEditText>(R.id.editTextParcelName).setText(parcel.name)
        }
        findViewById<TextInputEditText>(R.id.editTextParcelComment).setText(parcel.comment)
        findViewById<EditText>(R.id.editTextAlarmTempLow).setText(String.format("%.0f", parcel.tempLow))
        findViewById<EditText>(R.id.editTextAlarmTempHigh).setText(String.format("%.0f", parcel.tempHigh))
        findViewById<EditText>(R.id.editTextAlarmHumLow).setText(String.format("%.0f", parcel.humLow))
        findViewById<EditText>(R.id.editTextAlarmHumHigh).setText(String.format("%.0f", parcel.humHigh))
        val spinner = findViewById<Spinner>(R.id.spinnerStep)
        val interval = parcel.interval
        // Maps the interval in seconds to a spinner position and must mirror the table in the save
        // handler. Any value not listed, including 60, selects position 0.
        val position = when (interval) {
            120 -> 1
            300 -> 2
            600 -> 3
            900 -> 4
            1200 -> 5
            1800 -> 6
            3600 -> 7
            else -> 0
        }
        spinner.setSelection(position)
    }

    /**
     * The device must be read from the intent before the prefill queries run, because they bind
     * its deviceId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_parcel)
        this.locationClient = LocationServices.getFusedLocationProviderClient(this)
        // Location updates every 1000 ms with high accuracy
        val locationRequest = LocationRequest()
        locationRequest.interval = 1000L
        locationRequest.fastestInterval = 1000L
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // The callback receives the activity itself. It is created even when updates are not
        // requested, so the removal in onDestroy always has a callback to pass.
        this.locationCallback = LocationCallbackImpl(this)
        // Updates are requested only on API 23+ and only if fine location is already granted.
        // Otherwise nothing is requested and no permission prompt is shown here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With Looper.myLooper() on the thread running onCreate, location callbacks are
            // delivered on that same thread.
            this.locationClient?.requestLocationUpdates(
                locationRequest,
                this.locationCallback,
                Looper.myLooper()
            )
        }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        // This is the progress bar view. It is made visible only for deviceType 1, the same type
        // the save handler treats as having humidity.
        val viewHum = findViewById<View>(R.id.progressBar)
        val serializableExtra = intent.getSerializableExtra("device")
        // The cast throws if the extra is missing or of another type, so callers must always pass
        // an LBDevice.
        this.device = serializableExtra as LBDevice
        if (serializableExtra.deviceType == 1) {
            viewHum.visibility = View.VISIBLE
        }
        setTitle(getString(R.string.sensor) + " " + this.device.deviceId)
        // Each press that passes validation shows the loader, creates a new BLEServer and posts
        // another timeout. A press that fails validation only shows a snackbar.
        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            closeKeyboard()
            val hasHumidity: Boolean = device.deviceType == 1
            val nameText = findViewById<TextInputEditText>(R.id.editTextParcelName)
            val commentText = findViewById<TextInputEditText>(R.id.editTextParcelComment)
            val tempLowText = findViewById<EditText>(R.id.editTextAlarmTempLow)
            val tempHighText = findViewById<EditText>(R.id.editTextAlarmTempHigh)
            // The name is only required for devices with a humidity sensor
            var filled = !(hasHumidity && TextUtils.isEmpty(nameText.text))
            if (TextUtils.isEmpty(commentText.text)) {
                filled = false
            }
            if (TextUtils.isEmpty(tempLowText.text)) {
                filled = false
            }
            if (TextUtils.isEmpty(tempHighText.text)) {
                filled = false
            }
            if (!filled) {
                showErrorSnackBar(findViewById<View>(R.id.buttonSave), getString(R.string.alert_fill_data))
                return@setOnClickListener
            }
            val name = nameText.text.toString()
            val comment = commentText.text.toString()
            // Only emptiness was checked above, so non-empty text that is not a number makes
            // toFloat throw NumberFormatException.
            val tempLow = tempLowText.text.toString().toFloat()
            val tempHigh = tempHighText.text.toString().toFloat()
            // Humidity fields may be left blank and then become 0. Two blank fields give 0 and 0,
            // which passes the low-to-high check.
            val humLow = findViewById<EditText>(R.id.editTextAlarmHumLow).text.toString().toFloatOrNull() ?: 0f
            val humHigh = findViewById<EditText>(R.id.editTextAlarmHumHigh).text.toString().toFloatOrNull() ?: 0f
            val spinner = findViewById<Spinner>(R.id.spinnerStep)
            val selectedItemPosition = spinner.selectedItemPosition
            // This is the inverse of the table in populateForm: position 3 gives 600 s. Any
            // position outside 0 to 7 falls back to 60 s.
            val interval: Int = when (selectedItemPosition) {
                0 -> 60
                1 -> 120
                2 -> 300
                3 -> 600
                4 -> 900
                5 -> 1200
                6 -> 1800
                7 -> 3600
                else -> 60
            }
            // Equal bounds pass. Temperatures 2 and 8 are accepted, while 8 and 2 are rejected.
            // Humidity bounds are compared only when the device has humidity.
            if (tempLow > tempHigh || (hasHumidity && humLow > humHigh)) {
                showErrorSnackBar(findViewById<View>(R.id.buttonSave), getString(R.string.alert_wrong_alarms))
                return@setOnClickListener
            }
            showLoader(getString(R.string.in_progress))
            val sendTask = SendParcelTask(
                this@SendParcelMainActivity,
                name,
                comment,
                tempLow,
                tempHigh,
                humLow,
                humHigh,
                interval
            )
            // The form values reach the server inside the task. The reference is kept in the field
            // so onDestroy can close it.
            this.bleServer = BLEServer(this, sendTask, null)
            val alarmConfig = AlarmConfig()
            alarmConfig.saveInterval = interval
            // Only index 0 of each temperature array is written. Because of the safe calls, these
            // writes are skipped if AlarmConfig leaves an array null.
            alarmConfig.alarmTemperatureLow?.set(0, tempLow)
            alarmConfig.alarmTemperatureHigh?.set(0, tempHigh)
            // Humidity is truncated to Int, so 45.7 becomes 45, while temperatures keep their
            // float value.
            alarmConfig.alarmHumidityLow = humLow.toInt()
            alarmConfig.alarmHumidityHigh = humHigh.toInt()
            alarmConfig.name = name
            alarmConfig.deviceId = device.deviceId
            alarmConfig.macAddress = device.macAddresss
            // Old alarm configs are cleared before the new one is set. Only then is the device
            // added to monitoring and a BLE scan started.
            bleServer?.removeAlarmConfigs()
            bleServer?.changeAlarmsConfig(alarmConfig)
            bleServer?.addDeviceToMonitoring(device.deviceId)
            bleServer?.scanLeDevice(true)
            // If it has not been removed after 60 000 ms, ShowSendErrorTask runs on this handler.
            // If the activity is destroyed first, onDestroy removes it.
            sendProcessHandler.postDelayed(
                ShowSendErrorTask(this@SendParcelMainActivity),
                60000
            )
        }
        // Both temperature fields get the same bounds, -100 and 250. The humidity fields get no
        // filter here.
        findViewById<EditText>(R.id.editTextAlarmTempLow).filters = arrayOf<InputFilter>(
            RangeInputFilter(
                -100,
                250
            )
        )
        findViewById<EditText>(R.id.editTextAlarmTempHigh).filters = arrayOf<InputFilter>(
            RangeInputFilter(
                -100,
                250
            )
        )
        // Prefill happens only while the manager holds an active parcel report. Otherwise the
        // fields keep their layout defaults.
        val repository: ParcelManager = ParcelManager.getInstance(this@SendParcelMainActivity)
        if (repository.activeParcelReport != null) {
            // Prefill from the last unsent parcel of this device, else from the last unsent parcel at all
            val deviceId = device.deviceId
            val database = repository.parcelDatabase
            // The second argument is the number of bind slots, which must match the single
            // bindLong at index 1 below.
            val statement = RoomSQLiteQuery.acquire(
                "SELECT * FROM Parcel WHERE deviceId = ? AND sent = 0 ORDER BY createdAt DESC LIMIT 1",
                1
            )
            statement.bindLong(1, deviceId.toLong())
            // This throws if called inside a suspending Room transaction. The query itself runs
            // synchronously inside onCreate.
            database.assertNotSuspendingTransaction()
            val cursor = DBUtil.query(
                database,
                statement,
                false,
                null
            )
            // Column indexes are looked up by name, so a missing column throws before any row is
            // read. An empty result yields null. Integer flags such as send, sent and ended become
            // booleans through != 0.
            val parcel: Parcel? = try {
                val idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id")
                val createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt")
                val receivedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt")
                val reportIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reportId")
                val deviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId")
                val nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name")
                val commentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "comment")
                val tempLowIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tempLow")
                val tempHighIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tempHigh")
                val humLowIndex = CursorUtil.getColumnIndexOrThrow(cursor, "humLow")
                val humHighIndex = CursorUtil.getColumnIndexOrThrow(cursor, "humHigh")
                val intervalIndex = CursorUtil.getColumnIndexOrThrow(cursor, "interval")
                val sendIndex = CursorUtil.getColumnIndexOrThrow(cursor, "send")
                val receivedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "received")
                val sentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sent")
                val hiddenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hidden")
                val configIndex = CursorUtil.getColumnIndexOrThrow(cursor, "config")
                val endedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ended")
                if (cursor.moveToFirst()) {
                    Parcel(
                        cursor.getInt(idIndex),
                        cursor.getLong(createdAtIndex),
                        cursor.getLong(receivedAtIndex),
                        cursor.getInt(reportIdIndex),
                        cursor.getInt(deviceIdIndex),
                        cursor.getString(nameIndex),
                        cursor.getString(commentIndex),
                        cursor.getFloat(tempLowIndex),
                        cursor.getFloat(tempHighIndex),
                        cursor.getFloat(humLowIndex),
                        cursor.getFloat(humHighIndex),
                        cursor.getInt(intervalIndex),
                        cursor.getInt(sendIndex) != 0,
                        cursor.getInt(receivedIndex) != 0,
                        cursor.getInt(sentIndex) != 0,
                        cursor.getInt(hiddenIndex) != 0,
                        cursor.getInt(configIndex),
                        cursor.getInt(endedIndex) != 0
                    )
                } else {
                    null
                }
            } catch (error: Throwable) {
                cursor.close()
                statement.release()
                throw error
            }
            cursor.close()
            statement.release()
            // A match for this device fills every field, the name included.
            if (parcel != null) {
                populateForm(parcel, true)
            }
            // This runs when this device has no unsent parcel. It takes the newest unsent parcel
            // of any device by highest id, copies only its thresholds and interval, then sets the
            // device's own name and empties the comment.
            if (parcel == null) {
                val fallbackStatement = RoomSQLiteQuery.acquire(
                    "SELECT * FROM Parcel WHERE sent = 0 ORDER BY id DESC LIMIT 1",
                    0
                )
                database.assertNotSuspendingTransaction()
                val fallbackCursor = DBUtil.query(
                    database,
                    fallbackStatement,
                    false,
                    null
                )
                // This is the same mapping and release pattern as the first query, applied to the
                // fallback cursor.
                val fallbackParcel: Parcel? = try {
                    val idIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "id")
                    val createdAtIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "createdAt")
                    val receivedAtIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "receivedAt")
                    val reportIdIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "reportId")
                    val deviceIdIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "deviceId")
                    val nameIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "name")
                    val commentIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "comment")
                    val tempLowIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "tempLow")
                    val tempHighIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "tempHigh")
                    val humLowIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "humLow")
                    val humHighIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "humHigh")
                    val intervalIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "interval")
                    val sendIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "send")
                    val receivedIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "received")
                    val sentIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "sent")
                    val hiddenIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "hidden")
                    val configIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "config")
                    val endedIndex = CursorUtil.getColumnIndexOrThrow(fallbackCursor, "ended")
                    if (fallbackCursor.moveToFirst()) {
                        Parcel(
                            fallbackCursor.getInt(idIndex),
                            fallbackCursor.getLong(createdAtIndex),
                            fallbackCursor.getLong(receivedAtIndex),
                            fallbackCursor.getInt(reportIdIndex),
                            fallbackCursor.getInt(deviceIdIndex),
                            fallbackCursor.getString(nameIndex),
                            fallbackCursor.getString(commentIndex),
                            fallbackCursor.getFloat(tempLowIndex),
                            fallbackCursor.getFloat(tempHighIndex),
                            fallbackCursor.getFloat(humLowIndex),
                            fallbackCursor.getFloat(humHighIndex),
                            fallbackCursor.getInt(intervalIndex),
                            fallbackCursor.getInt(sendIndex) != 0,
                            fallbackCursor.getInt(receivedIndex) != 0,
                            fallbackCursor.getInt(sentIndex) != 0,
                            fallbackCursor.getInt(hiddenIndex) != 0,
                            fallbackCursor.getInt(configIndex),
                            fallbackCursor.getInt(endedIndex) != 0
                        )
                    } else {
                        null
                    }
                } catch (error: Throwable) {
                    fallbackCursor.close()
                    fallbackStatement.release()
                    throw error
                }
                fallbackCursor.close()
                fallbackStatement.release()
                // A null fallback leaves the thresholds and spinner untouched, but the name and
                // comment below are still written.
                populateForm(fallbackParcel, false)
                val nameField = findViewById<TextInputEditText>(R.id.editTextParcelName)
                nameField.setText(device.getDeviceName())
                val commentField =
                    findViewById<TextInputEditText>(R.id.editTextParcelComment)
                commentField.setText(null)
            }
        }
    }

    /**
     * Cancels the pending send timeout, stops location updates and closes the BLE server. Each step is
     * null-safe when onCreate never set it up.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every callback and message on this handler, not only the timeout
        // task.
        sendProcessHandler.removeCallbacksAndMessages(null)
        locationCallback?.let { locationClient?.removeLocationUpdates(it) }
        bleServer?.close()
    }

    /**
     * The action-bar up arrow finishes this activity, with its custom transition, instead of
     * navigating to a parent.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
