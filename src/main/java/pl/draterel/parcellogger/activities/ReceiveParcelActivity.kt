/*
 * Receives a batch of measurements from a chosen logger device, ties them to a stored parcel
 * record, saves them, and shows the result as info rows, a history list and temperature and
 * humidity charts. onCreate starts location updates, wires the three tabs and the send and print
 * buttons, and then shows the receive-type choice dialog. fillDataMap merges incoming LBData into
 * dataMap. reloadData then sorts those records, finds or creates the parcel, snaps timestamps to
 * the save interval, stores the records in one transaction and rebuilds every view.
 * selectedDevice, parcelRepository and previousParcel must be set before reloadData runs with
 * data, because it dereferences them with !!.
 */
package pl.draterel.parcellogger.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.room.util.CursorUtil

import com.google.android.gms.location.LocationRequest
import com.google.android.material.tabs.TabLayout

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.roundToInt

import pl.draterel.parcellogger.model.LBData
import pl.draterel.parcellogger.view.LineChartView

import androidx.fragment.app.DialogFragment
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.adapters.HistoryAdapter
import pl.draterel.parcellogger.dialogs.ChoiceDialog
import pl.draterel.parcellogger.dialogs.CommentDialog
import pl.draterel.parcellogger.manager.BLEServer
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.model.Data
import pl.draterel.parcellogger.model.LBDevice
import pl.draterel.parcellogger.model.Parcel
import pl.draterel.parcellogger.model.ParcelGps
import pl.draterel.parcellogger.showSnackBar
import pl.draterel.parcellogger.view.SimpleData
import unnamed.CommentDialogListener
import unnamed.DataRecordComparator
import unnamed.ParcelLocationCallback
import unnamed.ReceiveParcelListener
import unnamed.SaveDataRunnable
import unnamed.ShowCommentsClickListener

/**
 * Holds the state of one receive session in public fields, which the companion functions and the
 * listener classes built in onCreate read and write.
 */
class ReceiveParcelActivity : ParcelActivity() {

    var selectedDevice: LBDevice? = null
    var bleServer: BLEServer? = null
    var parcelRepository: ParcelManager? = null
    var currentParcel: Parcel? = null
    /**
     * Required by reloadData whenever data arrived. Its interval sizes the database lookup window,
     * and it becomes the parcel that is added when no stored parcel matches.
     */
    var previousParcel: Parcel? = null
    var retryCount = 0
    /**
     * Compared only against 1 in reloadData. A value of 1 marks the parcel ended and, for a
     * matched stored parcel, resets config to 0. Any other value increments config.
     */
    var receiveType: Int = 0
    var locationClient: FusedLocationProviderClient? = null
    var locationCallback: LocationCallback? = null
    /**
     * Zero means no fix is recorded. reloadData writes a GPS row only when this is non-zero, using
     * latitude and longitude as they stand at that moment.
     */
    var locationTime: Long = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    /**
     * Formats the parcel creation time for the info rows, using the default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
    /**
     * Keyed by record timestamp in seconds, so a second record with the same timestamp replaces
     * the first instead of being added.
     */
    var dataMap = ConcurrentHashMap<Int, Data>()
    /**
     * Rebuilt from dataMap on every reloadData call. After that call it holds the records in
     * sorted order, with the parcel id set and timestamps snapped to the interval. The send button
     * passes this list on.
     */
    var dataList = arrayListOf<Data>()

    /**
     * onDestroy removes every callback and message still queued on this handler.
     */
    val handler = Handler()

    var locationAccuracy = 10000.0f

    companion object {

        @JvmStatic
        fun fillDataMap(activity: ReceiveParcelActivity, data: LBData?) {
            if (data != null) {
                if (data.measurementsCount > 0) {
                    for (i in 0 until data.measurementsCount) {
                        val dataRecord = Data(
                            0,
                            data.number,
                            data.inputT1[i],
                            data.inputB1[i],
                            data.timestamps[i],
                            data.deviceType == 1
                        )
                        activity.dataMap[dataRecord.timestamp] = dataRecord
                    }
                }
            }
        }

        @JvmStatic
        fun reloadData(activity: ReceiveParcelActivity, sort: Boolean) {
            activity.log("RECEIVED LOAD DATA")
            // Clears the info rows first, so repeated calls do not stack duplicate rows.
            activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).removeAllViews()
            val dataValues = activity.dataMap.values

            // A single value needs no ordering. Larger sets are copied to an array and ordered by
            // DataRecordComparator, so the order of dataList, the history list and the charts all
            // follow that comparator.
            val sortedData: List<Data> = if (dataValues.size <= 1) {
                dataValues.toList()
            } else {
                val toTypedArray = dataValues.toTypedArray()
                if (toTypedArray.size > 1) {
                    Arrays.sort(toTypedArray, DataRecordComparator())
                }
                toTypedArray.asList()
            }
            activity.dataList = ArrayList(sortedData)

            var parcel: Parcel? = null

            if (activity.dataList.isNotEmpty()) {
                // The lowest timestamp is found by a scan, so the start time does not depend on
                // what the comparator sorts by.
                var startTime = Int.MAX_VALUE
                for (dataRecord in activity.dataList) {
                    if (dataRecord.timestamp < startTime) {
                        startTime = dataRecord.timestamp
                    }
                }
                // Reached only when every timestamp equals Int.MAX_VALUE. The start time then
                // falls back to 0.
                if (startTime == Int.MAX_VALUE) {
                    startTime = 0
                }
                // The parcel interval is in seconds, and the window below is in milliseconds, so
                // it is scaled by 1000. For example, 600 s becomes 600000 ms.
                val interval = activity.previousParcel!!.interval * 1000L
                val repository = activity.parcelRepository!!
                val deviceId = activity.selectedDevice!!.deviceId

                // Newest parcel of this device created from one save interval before the first record up to a minute after it
                val database = repository.parcelDatabase
                val query = RoomSQLiteQuery.acquire(
                    "SELECT * FROM Parcel WHERE createdAt >= ? AND createdAt <= ? AND deviceId = ? ORDER BY createdAt DESC LIMIT 1",
                    3
                )
                // Timestamps are in seconds and createdAt is in milliseconds. With startTime 1000
                // and interval 600, the window runs from 400000 to 1060000. Binding indexes start
                // at 1.
                query.bindLong(1, startTime.toLong() * 1000L - interval)
                query.bindLong(2, startTime.toLong() * 1000L + 60000L)
                query.bindLong(3, deviceId.toLong())
                // Runs the query on the calling thread. Room's check fails here if a suspending
                // transaction is open on this thread.
                database.assertNotSuspendingTransaction()
                // Copies each column of the single newest match into a Parcel. Every
                // getColumnIndexOrThrow fails fast if the table lacks a column, and a false
                // moveToFirst gives a null parcel.
                val cursor: Cursor = DBUtil.query(database, query, false, null)
                try {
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
                    parcel = if (cursor.moveToFirst()) {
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
                } finally {
                    // Runs even when a column lookup throws, so the cursor is closed and the
                    // pooled query is released on every path.
                    cursor.close()
                    query.release()
                }

                if (parcel != null) {
                    // A stored parcel matched, so it is updated in place. It is stamped as
                    // received now, its ended flag follows receiveType, and its config changes as
                    // receiveType dictates.
                    parcel.receivedAt = System.currentTimeMillis()
                    parcel.received = true
                    parcel.ended = (activity.receiveType == 1)
                    if (activity.receiveType == 1) {
                        parcel.config = 0
                    } else {
                        parcel.config++
                    }

                    val dataRecord = activity.dataList[0]
                    // When the first record carries humidity but both humidity bounds are 0, the
                    // bounds widen to 0 to 100. This makes humLow differ from humHigh, which is
                    // the test that later turns on humidity rows and the humidity chart.
                    if (dataRecord.hasHumidity && parcel.humLow == 0.0f && parcel.humHigh == 0.0f) {
                        parcel.humLow = 0.0f
                        parcel.humHigh = 100.0f
                    }
                    activity.parcelRepository!!.updateParcel(activity, parcel)

                    activity.currentParcel = parcel
                } else {
                    // No stored parcel matched, so previousParcel is reused as a new row.
                    // createdAt is set to the first record time in ms, and config always
                    // increments here regardless of receiveType.
                    parcel = activity.previousParcel
                    if (parcel != null) {
                        parcel.createdAt = startTime.toLong() * 1000L
                        parcel.receivedAt = System.currentTimeMillis()
                        parcel.received = true
                        parcel.ended = (activity.receiveType == 1)
                        parcel.config++
                        val dataRecord = activity.dataList[0]
                        if (dataRecord.hasHumidity && parcel.humLow == 0.0f && parcel.humHigh == 0.0f) {
                            parcel.humLow = 0.0f
                            parcel.humHigh = 100.0f
                        }

                        val parcelRepository = activity.parcelRepository!!
                        parcelRepository.addParcel(activity, parcel)

                        // Reads the row back from the repository, so currentParcel carries
                        // whatever id the added row received.
                        activity.currentParcel = activity.parcelRepository!!.getLastParcel(activity.selectedDevice!!.deviceId)
                    }
                }

                // A missing parcel, or one whose receivedAt is still 0, hides the received
                // buttons. The code after this block still dereferences currentParcel.
                if (activity.currentParcel == null) {
                    activity.showSnackBar(activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo), activity.getString(R.string.parcel_not_found))
                    activity.findViewById<LinearLayout>(R.id.buttonsReceived).visibility = View.GONE
                } else if (activity.currentParcel!!.receivedAt == 0L) {
                    activity.showSnackBar(activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo), activity.getString(R.string.parcel_no_data))
                    activity.findViewById<LinearLayout>(R.id.buttonsReceived).visibility = View.GONE
                } else {
                    activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                        activity.createInfoRow(activity.getString(R.string.sensor_number), "" + activity.currentParcel!!.deviceId, revealed = false, valueTextRed = false))
                    activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                        activity.createInfoRow(activity.getString(R.string.sensor_name), "" + activity.currentParcel!!.name, revealed = false, valueTextRed = false))

                    val linearLayoutReportInfo = activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo)
                    val commentsLabel = activity.getString(R.string.comments)
                    val showComments = activity.getString(R.string.show_comments)
                    // Builds the comments row by hand from the button layout, because
                    // createInfoRow has no clickable part. ShowCommentsClickListener receives the
                    // activity.
                    val parcelConfigRowButton = View.inflate(activity, R.layout.row_info_button, null)
                    val textViewLabel = parcelConfigRowButton.findViewById<TextView>(R.id.textViewInfoTitle)
                    val textViewSendCommentDialog = parcelConfigRowButton.findViewById<TextView>(R.id.buttonMoreInfo)

                    textViewLabel.text = commentsLabel
                    textViewSendCommentDialog.text = showComments
                    parcelConfigRowButton.findViewById<FrameLayout>(R.id.line).visibility = View.GONE
                    textViewSendCommentDialog.setOnClickListener(ShowCommentsClickListener(activity))

                    linearLayoutReportInfo.addView(parcelConfigRowButton)

                    // A createdAt of 0 is shown as a dash instead of being formatted as the epoch.
                    if (activity.currentParcel!!.createdAt == 0L) {
                        activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                            activity.createInfoRow(activity.getString(R.string.date_created), "-", revealed = false, valueTextRed = false))
                    } else {
                        activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                            activity.createInfoRow(activity.getString(R.string.date_created), activity.dateFormat.format(Date(activity.currentParcel!!.createdAt)), false, false))
                    }

                    // The interval is shown in whole minutes by integer division, so 600 s shows
                    // 10 and 90 s shows 1.
                    activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                        activity.createInfoRow(activity.getString(R.string.save_interval), "" + activity.currentParcel!!.interval / 60, revealed = false, valueTextRed = false))
                    activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                        activity.createInfoRow(activity.getString(R.string.alarm_temp_low), String.format("%.1f°C", activity.currentParcel!!.tempLow), revealed = false, valueTextRed = false))
                    activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                        activity.createInfoRow(activity.getString(R.string.alarm_temp_high), String.format("%.1f°C", activity.currentParcel!!.tempHigh), revealed = false, valueTextRed = false))
                    // Humidity bounds are listed only when they differ. Equal bounds, including
                    // both at 0, mean the parcel has no humidity to report.
                    if (activity.currentParcel!!.humLow != activity.currentParcel!!.humHigh) {
                        activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                            activity.createInfoRow(activity.getString(R.string.alarm_humidity_low), String.format("%.1f%%", activity.currentParcel!!.humLow), revealed = false, valueTextRed = false))
                        activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                            activity.createInfoRow(activity.getString(R.string.alarm_humidity_high), String.format("%.1f%%", activity.currentParcel!!.humHigh), revealed = false, valueTextRed = false))
                    }
                }

                // Every record is tagged with the id of currentParcel before saving, so all of
                // them are stored under that parcel.
                for (dataRecord in activity.dataList) {
                    dataRecord.parcelId = activity.currentParcel!!.id
                }

                // Snap every record to the parcel's save interval; a record too far off aborts the reload
                val roundedData = ArrayList<Data>()
                for (dataRecord in activity.dataList) {
                    val time = dataRecord.timestamp
                    // Rounds to the nearest multiple of the interval. With interval 600, 1290 s
                    // gives 2.15, then 2, then 1200. 1500 s gives 2.5, which rounds to 3, giving
                    // 1800. An interval of 0 makes the quotient NaN, and roundToInt throws on NaN.
                    val roundedTime = (time.toDouble() / activity.currentParcel!!.interval.toDouble()).roundToInt() * activity.currentParcel!!.interval
                    // A record is kept only if it lies within half an interval above its snapped
                    // time and the snapped time is not later than the current clock in seconds.
                    if (time - roundedTime <= activity.currentParcel!!.interval / 2 && roundedTime <= System.currentTimeMillis() / 1000) {
                        dataRecord.timestamp = roundedTime
                        roundedData.add(dataRecord)
                    } else {
                        // Leaves the function at once. dataList keeps its unsnapped records,
                        // nothing is saved, and the min/max rows, history list, charts and GPS row
                        // are not built.
                        return
                    }
                }
                activity.dataList.clear()
                activity.dataList.addAll(roundedData)

                // Runs the save inside one transaction. If run throws, setTransactionSuccessful is
                // skipped and endTransaction rolls back every insert from this batch.
                val saveDataTask = SaveDataRunnable(repository, activity.dataList)
                database.beginTransaction()
                try {
                    saveDataTask.run()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Recomputed from the bounds after any 0-to-100 widening. It decides the humidity
                // min/max rows, the humidity chart data and whether the humidity chart is shown.
                val hasHumidity = activity.currentParcel!!.humLow != activity.currentParcel!!.humHigh

                if (activity.dataList.size > 0) {
                    // Minimums and maximums come from the repository for the whole parcel id, not
                    // from this batch alone. A value outside the alarm bounds turns its row red.
                    val minTemp = activity.parcelRepository!!.getTempMin(activity.currentParcel!!.id)
                    val maxTemp = activity.parcelRepository!!.getTempMax(activity.currentParcel!!.id)
                    activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                        activity.createInfoRow(activity.getString(R.string.min_temp), String.format("%.1f°C", minTemp), revealed = false, valueTextRed = minTemp < activity.currentParcel!!.tempLow))
                    activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                        activity.createInfoRow(activity.getString(R.string.max_temp), String.format("%.1f°C", maxTemp), revealed = false, valueTextRed = maxTemp > activity.currentParcel!!.tempHigh))
                    if (hasHumidity) {
                        val minHum = activity.parcelRepository!!.getHumMin(activity.currentParcel!!.id)
                        val maxHum = activity.parcelRepository!!.getHumMax(activity.currentParcel!!.id)
                        activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                            activity.createInfoRow(activity.getString(R.string.min_hum), String.format("%.1f%%", minHum), revealed = false, valueTextRed = minHum < activity.currentParcel!!.humLow))
                        activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo).addView(
                            activity.createInfoRow(activity.getString(R.string.max_hum), String.format("%.1f%%", maxHum), revealed = false, valueTextRed = maxHum > activity.currentParcel!!.humHigh))
                    }
                }

                // The adapter receives the same dataList instance and the four alarm bounds of
                // currentParcel.
                val historyAdapter = HistoryAdapter(activity.dataList, activity.currentParcel!!.tempLow, activity.currentParcel!!.tempHigh, activity.currentParcel!!.humLow, activity.currentParcel!!.humHigh)
                activity.findViewById<ListView>(R.id.listViewHistory).adapter = historyAdapter

                val tempData = ArrayList<SimpleData>()
                val humData = ArrayList<SimpleData>()

                for (dataRecord in activity.dataList) {
                    val chartData = SimpleData()
                    chartData.value = dataRecord.temperature
                    // Chart points use milliseconds, converted from the snapped second timestamps.
                    // Each point carries the interval as its step.
                    chartData.timestamp = dataRecord.timestamp.toLong() * 1000L
                    chartData.step = activity.currentParcel!!.interval
                    tempData.add(chartData)
                    if (hasHumidity) {
                        val humChartData = SimpleData()
                        humChartData.value = dataRecord.humidity
                        humChartData.timestamp = dataRecord.timestamp.toLong() * 1000L
                        humChartData.step = activity.currentParcel!!.interval
                        humData.add(humChartData)
                    }
                }

                // Chart limits are truncated to Int, so a low bound of 2.9 is passed as 2.
                activity.findViewById<LineChartView>(R.id.lineChartView).setData(tempData, activity.currentParcel!!.tempLow.toInt(), activity.currentParcel!!.tempHigh.toInt())
                if (hasHumidity) {
                    activity.findViewById<LineChartView>(R.id.lineChartViewHum).setData(humData, activity.currentParcel!!.humLow.toInt(), activity.currentParcel!!.humHigh.toInt())
                } else {
                    // Without humidity, the humidity chart and its title are hidden, and humData
                    // stays empty.
                    activity.findViewById<TextView>(R.id.textViewTitleHum).visibility = View.GONE
                    activity.findViewById<LineChartView>(R.id.lineChartViewHum).visibility = View.GONE
                }
                // The sort flag only gates the GPS row here; sorting above happens regardless.
                // locationTime 0 means no row is written. The row uses the id of parcel, which in
                // the fallback branch is previousParcel.
                if (sort && activity.locationTime != 0L) {
                    // The safe call means a null repository skips the write. The !! on parcel
                    // fails if both the lookup and previousParcel gave nothing.
                    activity.parcelRepository?.addParcelGps(ParcelGps(activity.locationTime, parcel!!.id, activity.latitude, activity.longitude))
                }
                return
            }
            // Reached only when dataMap was empty.
            activity.showSnackBar(activity.findViewById<LinearLayout>(R.id.linearLayoutReportInfo), activity.getString(R.string.parcel_no_data))
            activity.findViewById<LinearLayout>(R.id.buttonsReceived).visibility = View.GONE
        }

        @JvmStatic
        fun showCommentDialog(activity: ReceiveParcelActivity) {
            // Builds a comment dialog whose result goes to CommentDialogListener for this
            // activity.
            val description = activity.getString(R.string.enter_comment)
            val positiveButton = activity.getString(R.string.comment_add)
            val commentDialog: DialogFragment = CommentDialog(description, activity.getString(R.string.cancel), positiveButton, CommentDialogListener(activity))
            // Before show(), the fragment's dialog is normally not created yet, so setting
            // isCancelable on the fragment is what blocks dismissal by back press or an outside
            // tap.
            commentDialog.isCancelable = false
            commentDialog.dialog?.setCancelable(false)
            commentDialog.show(activity.supportFragmentManager, "DialogComment")
        }
    }

    override fun finish() {
        super.finish()
        // Applies the activity's own enter and exit animations for the closing transition, right
        // after super.finish().
        overridePendingTransition(2130771999, 2130771998)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_parcel)

        // Location results go to ParcelLocationCallback. The callback is kept in a field so
        // onDestroy can unregister it.
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        // Updates arrive every second at high accuracy.
        val locationRequest = LocationRequest().apply {
            interval = 1000L
            fastestInterval = 1000L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        locationCallback = ParcelLocationCallback(this)
        // Updates are requested only on API 23 and later, and only with fine location already
        // granted. Otherwise no request is made, and locationTime stays as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Looper.myLooper() is the main looper here, because onCreate runs on the main
                // thread, so callbacks arrive on the UI thread.
                locationClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
            }
        }
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
        // The repository must exist before any reloadData call, which dereferences it with !!.
        parcelRepository = ParcelManager.getInstance(this)
        // A missing or wrong-typed device extra makes this cast throw, and the activity fails to
        // start.
        selectedDevice = intent.getSerializableExtra("device") as LBDevice
        title = selectedDevice!!.getDeviceName()

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val onTabSelectedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab:TabLayout.Tab) {
                // Tab positions map to views: 0 shows the info scroll view, 1 the history list and
                // 2 the charts. Each case hides the other two.
                when (tab.position) {
                    0 -> {
                        findViewById<View>(R.id.scrollViewInfo).visibility = View.VISIBLE
                        findViewById<View>(R.id.listViewHistory).visibility = View.GONE
                        findViewById<View>(R.id.linearCharts).visibility = View.GONE
                    }
                    1 -> {
                        findViewById<View>(R.id.scrollViewInfo).visibility = View.GONE
                        findViewById<View>(R.id.listViewHistory).visibility = View.VISIBLE
                        findViewById<View>(R.id.linearCharts).visibility = View.GONE
                    }
                    2 -> {
                        findViewById<View>(R.id.scrollViewInfo).visibility = View.GONE
                        findViewById<View>(R.id.listViewHistory).visibility = View.GONE
                        findViewById<View>(R.id.linearCharts).visibility = View.VISIBLE
                    }
                }
            }

            override fun onTabUnselected(tab:TabLayout.Tab) {}

            override fun onTabReselected(tab:TabLayout.Tab) {}
        }
        tabLayout.addOnTabSelectedListener(onTabSelectedListener)

        val buttonReportReceiveSend = findViewById<Button>(R.id.buttonReportReceiveSend)
        // The send handler passes the live dataList and requires currentParcel. reloadData hides
        // buttonsReceived when no parcel was found, which keeps these buttons out of reach.
        buttonReportReceiveSend.setOnClickListener {
            this.sendReport(parcelRepository!!, currentParcel!!, dataList)
        }

        val buttonReportReceivePrint = findViewById<Button>(R.id.buttonReportReceivePrint)
        buttonReportReceivePrint.setOnClickListener {
            this.printReport(parcelRepository!!, currentParcel!!)
        }

        // The receive flow starts from this dialog. ReceiveParcelListener gets the activity and
        // handles the user's choice; no code in this activity assigns receiveType.
        val dialogListener = ReceiveParcelListener(this)

        val title = getString(R.string.choose_receive_type)
        val cancelButtonText = getString(R.string.dialog_cancel)

        // The two options are offered in this order, intermediate first and all second.
        val receiveTypes = arrayOf(getString(R.string.receive_intermediate), getString(R.string.receive_all))

        val choiceDialog = ChoiceDialog(dialogListener, title, cancelButtonText, receiveTypes, null)
        choiceDialog.show(supportFragmentManager, "Dialog")
    }

    override fun onDestroy() {
        super.onDestroy()
        bleServer?.close()
        // Unregisters the same callback instance that was passed to requestLocationUpdates. A null
        // callback skips the call.
        locationCallback?.let { locationClient?.removeLocationUpdates(it) }
        // Passing null removes every pending callback and message on the handler, whatever its
        // token.
        this.handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The action bar home arrow, enabled in onCreate, closes the screen through finish, so the
        // custom transition applies.
        if (menuItem.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Inflates one label and value row. valueTextRed colours both texts red and is used to flag
     * values outside the alarm bounds. The revealed flag shows or hides the row's divider line.
     */
    fun createInfoRow(label: String, value: String, revealed: Boolean, valueTextRed: Boolean): View {
        val parcelInfoRow = View.inflate(this, R.layout.row_info, null)
        val infoRowTextViewLabel = parcelInfoRow.findViewById<TextView>(R.id.textViewInfoTitle)
        val infoRowTextViewValue = parcelInfoRow.findViewById<TextView>(R.id.textViewInfoDescription)
        infoRowTextViewLabel.text = label
        infoRowTextViewValue.text = value
        if (valueTextRed) {
            infoRowTextViewLabel.setTextColor(Color.RED)
            infoRowTextViewValue.setTextColor(Color.RED)
        }
        parcelInfoRow.findViewById<FrameLayout>(R.id.line).visibility = if (revealed) View.VISIBLE else View.GONE
        return parcelInfoRow
    }
}
