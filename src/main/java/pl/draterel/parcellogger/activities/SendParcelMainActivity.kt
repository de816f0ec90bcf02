package pl.draterel.parcellogger.activities

import android.annotation.SuppressLint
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
import unnamed.ViewIds
import unnamed.SendParcelTask
import unnamed.ShowSendErrorTask
import unnamed.RangeInputFilter
import unnamed.LocationCallbackImpl

/**
 * Setup form for the device passed in the "device" extra. It prefills from unsent parcels stored
 * locally, hands the send to a BleDeviceManager, and schedules ShowSendErrorTask for 60 s later.
 */
class SendParcelMainActivity : BaseActivity() {
    lateinit var device: LBDevice
    var backgroundWorker: BLEServer? = null
    val sendProcessHandler: Handler = Handler()
    var locationProgram: FusedLocationProviderClient? = null
    var locationCallback: LocationCallback? = null
    var lastLocationProcessingTime: Long = 0
    /**
     * 10 * 1000f = 10000f.
     */
    var LOCATION_THRESHOLD: Float = 10 * 1000f
    var currentLatitude: Double = 0.0
    var currentLongitude: Double = 0.0
    companion object {
        const val defaultIndex = 0

    }

    /**
     * overridePendingTransition must follow finish() so the exit animation applies to this closing
     * activity.
     */
    override fun finish() {
        super.finish()
        closeKeyboard()
        overridePendingTransition(2130771999, 2130771998)
    }

    @SuppressLint("DefaultLocale")
    fun populateForm(parcel: Parcel?, includeName: Boolean) {
        if (parcel == null) return
        if (includeName) {
            findViewById<TextInputEditText>(ViewIds.editTextParcelName).setText(parcel.name)
        }
        findViewById<TextInputEditText>(ViewIds.editTextParcelComment).setText(parcel.comment)
        findViewById<EditText>(ViewIds.editTextAlarmTempLow).setText(String.format("%.0f", parcel.tempLow))
        findViewById<EditText>(ViewIds.editTextAlarmTempHigh).setText(String.format("%.0f", parcel.tempHigh))
        findViewById<EditText>(ViewIds.editTextAlarmHumLow).setText(String.format("%.0f", parcel.humLow))
        findViewById<EditText>(ViewIds.editTextAlarmHumHigh).setText(String.format("%.0f", parcel.humHigh))
        val spinner = findViewById<Spinner>(ViewIds.spinnerStep)
        val interval = parcel.interval
        // Maps the interval in seconds to a spinner position and must mirror the table in the save
        // handler. Any value not listed, including 60, selects position 0. This local shadows the
        // companion's defaultIndex.
        val defaultIndex = when (interval) {
            120 -> 1
            300 -> 2
            600 -> 3
            900 -> 4
            1200 -> 5
            1800 -> 6
            3600 -> 7
            else -> 0
        }
        spinner.setSelection(defaultIndex)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492898)
        this.locationProgram = LocationServices.getFusedLocationProviderClient(this)
        // Location updates every 1000 ms with high accuracy
        val locationRequest = LocationRequest()
        locationRequest.interval = 1000L
        locationRequest.fastestInterval = 1000L
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        this.locationCallback = LocationCallbackImpl(this)
        // Updates are requested only on API 23+ and only if fine location is already granted (0 is
        // PERMISSION_GRANTED). Otherwise nothing is requested and no permission prompt is shown
        // here.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
            this.locationProgram?.requestLocationUpdates(
                locationRequest,
                this.locationCallback,
                Looper.myLooper()
            )
        }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val actionBar2 = supportActionBar
        actionBar2?.setHomeButtonEnabled(true)
        val viewHum = findViewById<View>(R.id.progressBar)
        val serializableExtra = intent.getSerializableExtra("device")
        // The cast throws if the extra is missing or of another type, so callers must always pass
        // a SessionInfo.
        this.device = serializableExtra as LBDevice
        // Type 1 gets this view shown. The same type check later enables the name and humidity
        // validation.
        if (serializableExtra.deviceType == 1) {
            viewHum.visibility = View.VISIBLE
        }
        setTitle(getString(2131821004) + " " + this.device.deviceId)
        (findViewById<View>(ViewIds.buttonSave) as Button).setOnClickListener {
            closeKeyboard()
            val hasHumidity: Boolean = device.deviceType == 1
            val nameText = findViewById<TextInputEditText>(ViewIds.editTextParcelName)
            val commentText = findViewById<TextInputEditText>(ViewIds.editTextParcelComment)
            val tempLowText = findViewById<EditText>(ViewIds.editTextAlarmTempLow)
            val tempHighText = findViewById<EditText>(ViewIds.editTextAlarmTempHigh)
            // The name is only required for devices with a humidity sensor
            var filled = !(hasHumidity && TextUtils.isEmpty(nameText.text))
            // Comment and both temperature fields are required for every device type.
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
                showErrorSnackBar(findViewById<View>(ViewIds.buttonSave) as Button, getString(R.string.alert_fill_data))
                return@setOnClickListener
            }
            val name = nameText.text.toString()
            val comment = commentText.text.toString()
            val tempLow = tempLowText.text.toString().toFloat()
            val tempHigh = tempHighText.text.toString().toFloat()
            val humLow = findViewById<EditText>(ViewIds.editTextAlarmHumLow).text.toString().toFloatOrNull() ?: 0f
            val humHigh = findViewById<EditText>(ViewIds.editTextAlarmHumHigh).text.toString().toFloatOrNull() ?: 0f
            val spinner = findViewById<Spinner>(ViewIds.spinnerStep)
            val selectedItemPosition = spinner.selectedItemPosition
            // Inverse of the table in populateForm. For example, position 3 gives 600 s and
            // position 7 gives 3600 s. An unexpected position falls back to 60.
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
            // Equal low and high values pass. Humidity order is checked only for type 1 devices.
            if (tempLow > tempHigh || (hasHumidity && humLow > humHigh)) {
                showErrorSnackBar(findViewById<View>(ViewIds.buttonSave) as Button, getString(R.string.alert_wrong_alarms))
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
            this.backgroundWorker = BLEServer(this, sendTask, null)
            // repeatCount carries the interval in seconds. enabled and mode carry the humidity
            // bounds truncated by toInt(), so 45.9 becomes 45. When thresholdsLow or
            // thresholdsHigh is null, the temperature is not stored there.
            val alarmConfig = AlarmConfig()
            alarmConfig.saveInterval = interval
            alarmConfig.alarmTemperatureLow?.set(0, tempLow)
            alarmConfig.alarmTemperatureHigh?.set(0, tempHigh)
            alarmConfig.alarmHumidityLow = humLow.toInt()
            alarmConfig.alarmHumidityHigh = humHigh.toInt()
            alarmConfig.name = name
            alarmConfig.deviceId = device.deviceId
            alarmConfig.macAddress = device.macAddresss
            val worker = backgroundWorker
            worker?.let {
                it.removeAlarmConfigs()
            }
            val worker2 = backgroundWorker
            if (worker2 != null) {
                worker2.changeAlarmsConfig(alarmConfig)
            }
            backgroundWorker?.addDeviceToMonitoring(device.deviceId)
            backgroundWorker?.scanLeDevice(true)
            // 60000 ms is 60 s. onDestroy removes this callback, so it cannot fire after the
            // activity is gone.
            sendProcessHandler.postDelayed(
                ShowSendErrorTask(this@SendParcelMainActivity),
                60000
            )
        }
        (findViewById<View>(ViewIds.editTextAlarmTempLow) as EditText).filters = arrayOf<InputFilter>(
            RangeInputFilter(
                -100,
                250
            )
        )
        (findViewById<View>(ViewIds.editTextAlarmTempHigh) as EditText).filters = arrayOf<InputFilter>(
            RangeInputFilter(
                -100,
                250
            )
        )
        val repository: ParcelManager = ParcelManager.getInstance(this@SendParcelMainActivity)
        // Prefill runs only when currentReport is non-null. Otherwise the form starts empty.
        if (repository.activeParcelReport != null) {
            // Prefill from the last unsent parcel of this device, else from the last unsent parcel at all
            val deviceId = device.deviceId
            val database = repository.parcelDatabase
            val statement = RoomSQLiteQuery.acquire(
                "SELECT * FROM Parcel WHERE deviceId = ? AND sent = 0 ORDER BY createdAt DESC LIMIT 1",
                1
            )
            // Binds the single placeholder; the argument count passed to acquire is 1 to match.
            statement.bindLong(1, deviceId.toLong())
            database.assertNotSuspendingTransaction()
            val cursor = DBUtil.query(
                database,
                statement,
                false,
                null
            )
            // On any error the cursor is closed and the statement released before rethrowing. The
            // success path does the same right after parsing.
            val parcel: Parcel? = try {
                val columnIndex =
                    CursorUtil.getColumnIndexOrThrow(cursor, "id")
                val columnIndex2 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "createdAt")
                val columnIndex3 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt")
                val columnIndex4 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "reportId")
                val columnIndex5 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "deviceId")
                val columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "name")
                val columnIndex7 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "comment")
                val columnIndex8 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "tempLow")
                val columnIndex9 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "tempHigh")
                val columnIndex10 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "humLow")
                val columnIndex11 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "humHigh")
                val columnIndex12 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "interval")
                val columnIndex13 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "send")
                val columnIndex14 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "received")
                val columnIndex15 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "sent")
                val columnIndex16 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "hidden")
                val columnIndex17 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "config")
                val columnIndex18 =
                    CursorUtil.getColumnIndexOrThrow(cursor, "ended")
                // Only the first row is read, which matches LIMIT 1. The send, received, sent,
                // hidden and ended columns are stored as ints, with any nonzero value read as
                // true. config stays an int.
                if (cursor.moveToFirst()) {
                    val id = cursor.getInt(columnIndex)
                    val createdAt = cursor.getLong(columnIndex2)
                    val receivedAt = cursor.getLong(columnIndex3)
                    val reportId = cursor.getInt(columnIndex4)
                    val parcelDeviceId = cursor.getInt(columnIndex5)
                    val name = cursor.getString(columnIndex6)
                    val comment = cursor.getString(columnIndex7)
                    val tempLow = cursor.getFloat(columnIndex8)
                    val tempHigh = cursor.getFloat(columnIndex9)
                    val humLow = cursor.getFloat(columnIndex10)
                    val humHigh = cursor.getFloat(columnIndex11)
                    val interval = cursor.getInt(columnIndex12)
                    Parcel(
                        id,
                        createdAt,
                        receivedAt,
                        reportId,
                        parcelDeviceId,
                        name,
                        comment,
                        tempLow,
                        tempHigh,
                        humLow,
                        humHigh,
                        interval,
                        cursor.getInt(columnIndex13) != 0,
                        cursor.getInt(columnIndex14) != 0,
                        cursor.getInt(columnIndex15) != 0,
                        cursor.getInt(columnIndex16) != 0,
                        cursor.getInt(columnIndex17),
                        cursor.getInt(columnIndex18) != 0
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
            // A parcel from this same device also restores its name.
            if (parcel != null) {
                populateForm(parcel, true)
            }
            if (parcel == null) {
                val database2 = repository.parcelDatabase
                // Takes no arguments, so the bind count is 0. Rows are picked by highest id, not
                // by createdAt.
                val statement2 = RoomSQLiteQuery.acquire(
                    "SELECT * FROM Parcel WHERE sent = 0 ORDER BY id DESC LIMIT 1",
                    0
                )
                database2.assertNotSuspendingTransaction()
                val cursor2 = DBUtil.query(
                    database2,
                    statement2,
                    false,
                    null
                )
                val parcel2: Parcel? = try {
                    val columnIndex19 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "id")
                    val columnIndex20 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "createdAt")
                    val columnIndex21 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "receivedAt")
                    val columnIndex22 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "reportId")
                    val columnIndex23 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "deviceId")
                    val columnIndex24 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "name")
                    val columnIndex25 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "comment")
                    val columnIndex26 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "tempLow")
                    val columnIndex27 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "tempHigh")
                    val columnIndex28 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "humLow")
                    val columnIndex29 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "humHigh")
                    val columnIndex30 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "interval")
                    val columnIndex31 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "send")
                    val columnIndex32 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "received")
                    val columnIndex33 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "sent")
                    val columnIndex34 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "hidden")
                    val columnIndex35 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "config")
                    val columnIndex36 =
                        CursorUtil.getColumnIndexOrThrow(cursor2, "ended")
                    if (cursor2.moveToFirst()) {
                        val id = cursor2.getInt(columnIndex19)
                        val createdAt = cursor2.getLong(columnIndex20)
                        val receivedAt = cursor2.getLong(columnIndex21)
                        val reportId = cursor2.getInt(columnIndex22)
                        val parcelDeviceId = cursor2.getInt(columnIndex23)
                        val name = cursor2.getString(columnIndex24)
                        val comment = cursor2.getString(columnIndex25)
                        val tempLow = cursor2.getFloat(columnIndex26)
                        val tempHigh = cursor2.getFloat(columnIndex27)
                        val humLow = cursor2.getFloat(columnIndex28)
                        val humHigh = cursor2.getFloat(columnIndex29)
                        val interval = cursor2.getInt(columnIndex30)
                        val send = cursor2.getInt(columnIndex31) != 0
                        Parcel(
                            id,
                            createdAt,
                            receivedAt,
                            reportId,
                            parcelDeviceId,
                            name,
                            comment,
                            tempLow,
                            tempHigh,
                            humLow,
                            humHigh,
                            interval,
                            send,
                            cursor2.getInt(columnIndex32) != 0,
                            cursor2.getInt(columnIndex33) != 0,
                            cursor2.getInt(columnIndex34) != 0,
                            cursor2.getInt(columnIndex35),
                            cursor2.getInt(columnIndex36) != 0
                        )
                    } else {
                        null
                    }
                } catch (error: Throwable) {
                    cursor2.close()
                    statement2.release()
                    throw error
                }
                cursor2.close()
                statement2.release()
                // The fallback parcel may belong to another device, so only its thresholds and
                // interval are reused. The name is reset to the device default and the comment
                // cleared. If no unsent parcel exists, populateForm does nothing and the name and
                // comment are still reset.
                populateForm(parcel2, false)
                val nameField = findViewById<TextInputEditText>(ViewIds.editTextParcelName)
                nameField.setText(device.getDeviceName())
                val commentField =
                    findViewById<TextInputEditText>(ViewIds.editTextParcelComment)
                commentField.setText(null as String?)
            }
        }
    }

    /**
     * Cancels the pending send timeout, stops location updates and closes the worker. Each step is
     * null-safe when onCreate never set it up.
     */
    override fun onDestroy() {
        super.onDestroy()
        sendProcessHandler.removeCallbacksAndMessages(null)
        locationCallback?.let { locationProgram?.removeLocationUpdates(it) }
        backgroundWorker?.close()
    }

    /**
     * That one item id closes the screen through finish(), which hides the keyboard and plays the
     * exit animation. Every other item goes to super.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == 16908332) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
