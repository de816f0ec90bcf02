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
import androidx.appcompat.app.AppCompatDelegateImpl
import com.google.android.gms.location.LocationRequest
import com.google.android.material.textfield.TextInputEditText
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.model.AlarmConfig
import unnamed.AppLogger
import unnamed.DbUtil
import unnamed.BleDeviceManager
import unnamed.ViewIds
import unnamed.ParcelRepository
import unnamed.ParcelDao
import unnamed.Parcel2
import unnamed.SessionInfo
import unnamed.SendParcelTask
import unnamed.ShowSendErrorTask
import unnamed.SimpleSqlQuery
import unnamed.RangeInputFilter
import unnamed.LocationClient
import unnamed.LocationCallbackImpl
import unnamed.LocationListener

/**
 * Setup form for the device passed in the "device" extra. It prefills from unsent parcels stored
 * locally, hands the send to a BleDeviceManager, and schedules ShowSendErrorTask for 60 s later.
 */
class SendParcelMainActivity : BaseActivity() {
    lateinit var device: SessionInfo
    var backgroundWorker: BleDeviceManager? = null
    val sendProcessHandler: Handler = Handler()
    var locationProgram: LocationClient? = null
    var locationCallback: LocationListener? = null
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
        AppLogger.hideKeyboard(this)
        overridePendingTransition(2130771999, 2130771998)
    }

    @SuppressLint("DefaultLocale")
    fun populateForm(parcel: Parcel2?, includeName: Boolean) {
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
        this.locationProgram = LocationClient(this)
        // Location updates every 1000 ms with priority 100
        val locationRequest = LocationRequest()
        LocationRequest.f(1000L)
        locationRequest.f = 1000L
        // When h is false, g gets a sixth of 1000 ms, which is 166 after truncation. The steps
        // below then set h to true and g to 1000 in either case.
        if (!locationRequest.h) {
            locationRequest.g = (1000L / 6.0).toLong()
        }
        LocationRequest.f(1000L)
        locationRequest.h = true
        locationRequest.g = 1000L
        locationRequest.e(100)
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
        val actionBar = f()
        actionBar?.m(true)
        val actionBar2 = f()
        actionBar2?.p(true)
        val viewHum = findViewById<View>(R.id.progressBar)
        val serializableExtra = intent.getSerializableExtra("device")
        // The cast throws if the extra is missing or of another type, so callers must always pass
        // a SessionInfo.
        this.device = serializableExtra as SessionInfo
        // Type 1 gets this view shown. The same type check later enables the name and humidity
        // validation.
        if (serializableExtra.type == 1) {
            viewHum.visibility = View.VISIBLE
        }
        setTitle(getString(2131821004) + " " + this.device.id)
        (findViewById<View>(ViewIds.buttonSave) as Button).setOnClickListener {
            AppLogger.hideKeyboard(this@SendParcelMainActivity)
            val hasHumidity: Boolean = device.type == 1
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
                AppLogger.showAlert(this, findViewById<View>(ViewIds.buttonSave) as Button, getString(R.string.alert_fill_data))
                return@setOnClickListener
            }
            val name = nameText.text.toString()
            val comment = commentText.text.toString()
            val tempLow = tempLowText.text.toString().toFloat()
            val tempHigh = tempHighText.text.toString().toFloat()
            val humLow = findViewById<EditText>(ViewIds.editTextAlarmHumLow).text.toString().toFloat()
            val humHigh = findViewById<EditText>(ViewIds.editTextAlarmHumHigh).text.toString().toFloat()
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
                AppLogger.showAlert(this, findViewById<View>(ViewIds.buttonSave) as Button, getString(R.string.alert_wrong_alarms))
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
            this.backgroundWorker = BleDeviceManager(this, sendTask, null)
            // repeatCount carries the interval in seconds. enabled and mode carry the humidity
            // bounds truncated by toInt(), so 45.9 becomes 45. When thresholdsLow or
            // thresholdsHigh is null, the temperature is not stored there.
            val alarmConfig = AlarmConfig()
            alarmConfig.repeatCount = interval
            alarmConfig.thresholdsLow?.set(0, tempLow)
            alarmConfig.thresholdsHigh?.set(0, tempHigh)
            alarmConfig.enabled = humLow.toInt()
            alarmConfig.mode = humHigh.toInt()
            alarmConfig.label = name
            alarmConfig.alarmId = device.id
            alarmConfig.message = device.address
            val worker = backgroundWorker
            worker?.let {
                // Start from empty maps so this config is the only entry the manager holds.
                it.alarmConfigsById.clear()
                it.routeReady.clear()
                it.lastSeenTimes.clear()
            }
            val worker2 = backgroundWorker
            if (worker2 != null) {
                // Registered under the device id. The device address is removed from routeReady
                // and given a lastSeenTimes value of 1.
                worker2.alarmConfigsById[alarmConfig.alarmId] = alarmConfig
                worker2.routeReady.remove(alarmConfig.message)
                worker2.lastSeenTimes[alarmConfig.message] = 1
                worker2.keepConnected = true
            }
            // expectedId is set before setScanning(true), so it is in place when scanning begins.
            backgroundWorker?.expectedId = device.id
            backgroundWorker?.setScanning(true)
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
        val repository: ParcelRepository = ParcelRepository.Companion.getInstance(this@SendParcelMainActivity)
        // Prefill runs only when currentReport is non-null. Otherwise the form starts empty.
        if (repository.currentReport != null) {
            // Prefill from the last unsent parcel of this device, else from the last unsent parcel at all
            val deviceId = device.id
            val database = repository.database
            val parcelDao: ParcelDao = database.pageDao() as ParcelDao
            val statement = SimpleSqlQuery.acquire(
                "SELECT * FROM Parcel WHERE deviceId = ? AND sent = 0 ORDER BY createdAt DESC LIMIT 1",
                1
            )
            // Binds the single placeholder; the argument count passed to acquire is 1 to match.
            statement.bindLong(1, deviceId.toLong())
            parcelDao.db.b()
            val cursor = DbUtil.query(
                parcelDao.db,
                statement,
                false,
                null
            )
            // On any error the cursor is closed and the statement released before rethrowing. The
            // success path does the same right after parsing.
            val parcel: Parcel2? = try {
                val columnIndex =
                    AppCompatDelegateImpl.i.A(cursor, "id")
                val columnIndex2 =
                    AppCompatDelegateImpl.i.A(cursor, "createdAt")
                val columnIndex3 =
                    AppCompatDelegateImpl.i.A(cursor, "receivedAt")
                val columnIndex4 =
                    AppCompatDelegateImpl.i.A(cursor, "reportId")
                val columnIndex5 =
                    AppCompatDelegateImpl.i.A(cursor, "deviceId")
                val columnIndex6 = AppCompatDelegateImpl.i.A(cursor, "name")
                val columnIndex7 =
                    AppCompatDelegateImpl.i.A(cursor, "comment")
                val columnIndex8 =
                    AppCompatDelegateImpl.i.A(cursor, "tempLow")
                val columnIndex9 =
                    AppCompatDelegateImpl.i.A(cursor, "tempHigh")
                val columnIndex10 =
                    AppCompatDelegateImpl.i.A(cursor, "humLow")
                val columnIndex11 =
                    AppCompatDelegateImpl.i.A(cursor, "humHigh")
                val columnIndex12 =
                    AppCompatDelegateImpl.i.A(cursor, "interval")
                val columnIndex13 =
                    AppCompatDelegateImpl.i.A(cursor, "send")
                val columnIndex14 =
                    AppCompatDelegateImpl.i.A(cursor, "received")
                val columnIndex15 =
                    AppCompatDelegateImpl.i.A(cursor, "sent")
                val columnIndex16 =
                    AppCompatDelegateImpl.i.A(cursor, "hidden")
                val columnIndex17 =
                    AppCompatDelegateImpl.i.A(cursor, "config")
                val columnIndex18 =
                    AppCompatDelegateImpl.i.A(cursor, "ended")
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
                    Parcel2(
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
                val database2 = repository.database
                val parcelDao2: ParcelDao = database2.pageDao() as ParcelDao
                // Takes no arguments, so the bind count is 0. Rows are picked by highest id, not
                // by createdAt.
                val statement2 = SimpleSqlQuery.acquire(
                    "SELECT * FROM Parcel WHERE sent = 0 ORDER BY id DESC LIMIT 1",
                    0
                )
                parcelDao2.db.b()
                val cursor2 = DbUtil.query(
                    parcelDao2.db,
                    statement2,
                    false,
                    null
                )
                val parcel2: Parcel2? = try {
                    val columnIndex19 =
                        AppCompatDelegateImpl.i.A(cursor2, "id")
                    val columnIndex20 =
                        AppCompatDelegateImpl.i.A(cursor2, "createdAt")
                    val columnIndex21 =
                        AppCompatDelegateImpl.i.A(cursor2, "receivedAt")
                    val columnIndex22 =
                        AppCompatDelegateImpl.i.A(cursor2, "reportId")
                    val columnIndex23 =
                        AppCompatDelegateImpl.i.A(cursor2, "deviceId")
                    val columnIndex24 =
                        AppCompatDelegateImpl.i.A(cursor2, "name")
                    val columnIndex25 =
                        AppCompatDelegateImpl.i.A(cursor2, "comment")
                    val columnIndex26 =
                        AppCompatDelegateImpl.i.A(cursor2, "tempLow")
                    val columnIndex27 =
                        AppCompatDelegateImpl.i.A(cursor2, "tempHigh")
                    val columnIndex28 =
                        AppCompatDelegateImpl.i.A(cursor2, "humLow")
                    val columnIndex29 =
                        AppCompatDelegateImpl.i.A(cursor2, "humHigh")
                    val columnIndex30 =
                        AppCompatDelegateImpl.i.A(cursor2, "interval")
                    val columnIndex31 =
                        AppCompatDelegateImpl.i.A(cursor2, "send")
                    val columnIndex32 =
                        AppCompatDelegateImpl.i.A(cursor2, "received")
                    val columnIndex33 =
                        AppCompatDelegateImpl.i.A(cursor2, "sent")
                    val columnIndex34 =
                        AppCompatDelegateImpl.i.A(cursor2, "hidden")
                    val columnIndex35 =
                        AppCompatDelegateImpl.i.A(cursor2, "config")
                    val columnIndex36 =
                        AppCompatDelegateImpl.i.A(cursor2, "ended")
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
                        Parcel2(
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
                nameField.setText(device.defaultParcelName())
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
        locationProgram?.removeLocationUpdates(locationCallback)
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
