/*
 * Builds a read-only report screen for one parcel, looked up through the repository by the integer
 * "parcelId" intent extra. onCreate fills an info column with label/value rows and, for a received
 * parcel with stored data, also fills a history list and one or two line charts. A tab bar
 * switches which of the three panes is visible. The fields parcel, repository and readings are set
 * during onCreate and read again later by the send and print button listeners.
 */
package pl.draterel.parcellogger.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Date
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.view.LineChartView
import pl.draterel.parcellogger.adapters.HistoryAdapter
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.model.Data
import pl.draterel.parcellogger.model.Parcel
import pl.draterel.parcellogger.view.SimpleData
import unnamed.MoreInfoClickListener

class ParcelReportActivity : ParcelActivity() {
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

    /**
     * Assigned in onCreate before any row is added to it.
     */
    private lateinit var infoLayout: LinearLayout
    /**
     * Stays null when the repository returns no parcel for the id; the tab trimming and both
     * button listeners check for that.
     */
    private var parcel: Parcel? = null
    private lateinit var repository: ParcelManager
    /**
     * Set only when the parcel is received and has stored data, so the send listener can pass
     * null.
     */
    private var readings: ArrayList<Data>? = null

    /**
     * Tworzy pojedynczy rząd informacji
     *
     * @param title Tytuł informacji
     * @param description Opis informacji
     * @param showLine czy pokazać podkreślenie
     * @param alarm czy podświetlić na czerwono
     * @return obiekt View
     */
    fun createInfoRow(title: String, description: String, showLine: Boolean, alarm: Boolean): View {
        // Inflated with no parent and returned detached; the caller must add it to a layout. Each
        // call inflates a fresh row, which is why the red colour is only ever set and never reset.
        val row = View.inflate(this, R.layout.row_info, null)
        val textViewTitle = row.findViewById<TextView>(R.id.textViewInfoTitle)
        val textViewDescription = row.findViewById<TextView>(R.id.textViewInfoDescription)
        textViewTitle.text = title
        textViewDescription.text = description
        if (alarm) {
            textViewTitle.setTextColor(Color.RED)
            textViewDescription.setTextColor(Color.RED)
        }
        val lineFrameLayout = row.findViewById<FrameLayout>(R.id.line)
        // GONE also drops the divider's space, unlike INVISIBLE; every call in this class passes
        // false.
        lineFrameLayout.visibility = if (showLine) View.VISIBLE else View.GONE
        return row
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parcel_report)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        infoLayout = findViewById<LinearLayout>(R.id.infoLayout)
        val scrollViewInfo = findViewById<ScrollView>(R.id.scrollViewInfo)
        title = getString(R.string.parcel_report)
        repository = ParcelManager.getInstance(this)
        // A missing extra falls back to id 0, which is still passed to getParcel.
        val parcelId = intent.getIntExtra("parcelId", 0)
        parcel = repository.getParcel(parcelId)
        // Local copy so the smart cast to non-null holds, since parcel is a mutable property.
        val p = parcel
        if (p != null) {
            // A null value becomes the text "null".
            infoLayout.addView(createInfoRow(getString(R.string.sensor_number), "${p.deviceId}", false, false))
            infoLayout.addView(createInfoRow(getString(R.string.sensor_name), "${p.name}", false, false))
            // Rząd komentarzy z przyciskiem zamiast opisu
            val commentsTitle = getString(R.string.comments)
            val showComments = getString(R.string.show_comments)
            // Uses a separate layout that has a button instead of a description text; its divider
            // is hidden like the other rows.
            val commentsRow = View.inflate(this, R.layout.row_info_button, null)
            val textViewInfoTitle = commentsRow.findViewById<TextView>(R.id.textViewInfoTitle)
            val buttonMoreInfo = commentsRow.findViewById<TextView>(R.id.buttonMoreInfo)
            textViewInfoTitle.text = commentsTitle
            buttonMoreInfo.text = showComments
            val commentsLine = commentsRow.findViewById<FrameLayout>(R.id.line)
            commentsLine.visibility = View.GONE
            buttonMoreInfo.setOnClickListener(MoreInfoClickListener(this))
            infoLayout.addView(commentsRow)
            // Date(Long) reads createdAt as epoch milliseconds, unlike the reading timestamps
            // further down, which are multiplied by 1000.
            infoLayout.addView(createInfoRow(getString(R.string.date_created), dateFormat.format(Date(p.createdAt)), false, false))
            // Shows the interval divided by 60 with no unit appended.
            infoLayout.addView(createInfoRow(getString(R.string.save_interval), "${p.interval / 60}", false, false))
            // String.format uses the default locale, so the decimal separator may be a comma; for
            // example 8 gives "8.0°C".
            infoLayout.addView(createInfoRow(getString(R.string.alarm_temp_low), String.format("%.1f°C", p.tempLow), false, false))
            infoLayout.addView(createInfoRow(getString(R.string.alarm_temp_high), String.format("%.1f°C", p.tempHigh), false, false))
            // Equal humidity bounds, such as both 0, are taken to mean humidity is not tracked;
            // the same test later hides the humidity statistics and chart.
            if (p.humLow != p.humHigh) {
                infoLayout.addView(createInfoRow(getString(R.string.alarm_humidity_low), String.format("%.1f%%", p.humLow), false, false))
                infoLayout.addView(createInfoRow(getString(R.string.alarm_humidity_high), String.format("%.1f%%", p.humHigh), false, false))
            }
            // Measured statistics, the history list and the charts are filled only for a received
            // parcel that has stored data; otherwise only the settings rows appear.
            if (p.received) {
                if (repository.hasData(p.id)) {
                    val hasHumidity = p.humLow != p.humHigh
                    val minTemp = repository.getTempMin(p.id)
                    val maxTemp = repository.getTempMax(p.id)
                    // The alarm is strict: with tempLow 2.0, a minimum of 1.5 turns red, while
                    // exactly 2.0 does not.
                    infoLayout.addView(createInfoRow(getString(R.string.min_temp), String.format("%.1f°C", minTemp), false, minTemp < p.tempLow))
                    infoLayout.addView(createInfoRow(getString(R.string.max_temp), String.format("%.1f°C", maxTemp), false, maxTemp > p.tempHigh))
                    if (hasHumidity) {
                        val minHum = repository.getHumMin(p.id)
                        val maxHum = repository.getHumMax(p.id)
                        infoLayout.addView(createInfoRow(getString(R.string.min_hum), String.format("%.1f%%", minHum), false, minHum < p.humLow))
                        infoLayout.addView(createInfoRow(getString(R.string.max_hum), String.format("%.1f%%", maxHum), false, maxHum > p.humHigh))
                    }
                    // Stored in the field, not a local, so the send button can pass the same list
                    // later.
                    readings = repository.getAllData(p.id)
                    val adapter = HistoryAdapter(readings!!, p.tempLow, p.tempHigh, p.humLow, p.humHigh)
                    val listViewHistory = findViewById<ListView>(R.id.listViewHistory)
                    listViewHistory.adapter = adapter
                    val tempArray = ArrayList<SimpleData>()
                    val humArray = ArrayList<SimpleData>()
                    // Local copy of the mutable property for the smart cast.
                    val history = readings
                    if (history != null) {
                        for (r in history) {
                            val entry = SimpleData()
                            entry.value = r.temperature
                            // The 1000L makes the product a Long even if timestamp is an Int, so a
                            // value of seconds such as 1700000000 becomes 1700000000000 without
                            // overflow.
                            entry.timestamp = r.timestamp * 1000L
                            entry.step = p.interval
                            tempArray.add(entry)
                            if (hasHumidity) {
                                val humidityEntry = SimpleData()
                                humidityEntry.value = r.humidity
                                humidityEntry.timestamp = r.timestamp * 1000L
                                humidityEntry.step = p.interval
                                humArray.add(humidityEntry)
                            }
                        }
                    }
                    val lineChartView = findViewById<LineChartView>(R.id.lineChartView)
                    // toInt truncates toward zero, so bounds of 7.9 and -2.5 reach the chart as 7
                    // and -2.
                    lineChartView.setData(tempArray, p.tempLow.toInt(), p.tempHigh.toInt())
                    if (hasHumidity) {
                        val lineChartViewHum = findViewById<LineChartView>(R.id.lineChartViewHum)
                        lineChartViewHum.setData(humArray, p.humLow.toInt(), p.humHigh.toInt())
                    } else {
                        // Without humidity, both its title and its chart are removed from the
                        // layout.
                        val textViewTitleHum = findViewById<TextView>(R.id.textViewTitleHum)
                        textViewTitleHum.visibility = View.GONE
                        val lineChartViewHum = findViewById<LineChartView>(R.id.lineChartViewHum)
                        lineChartViewHum.visibility = View.GONE
                    }
                }
            }
        }
        val tabLayoutReport = findViewById<TabLayout>(R.id.tabLayoutReport)
        // Each position shows exactly one pane and hides the other two; nothing happens on
        // unselect or reselect, so the first pane's visibility comes from the layout.
        tabLayoutReport.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        scrollViewInfo.visibility = View.VISIBLE
                        val listViewHistory = findViewById<ListView>(R.id.listViewHistory)
                        listViewHistory.visibility = View.GONE
                        val linearCharts = findViewById<LinearLayout>(R.id.linearCharts)
                        linearCharts.visibility = View.GONE
                    }
                    1 -> {
                        scrollViewInfo.visibility = View.GONE
                        val listViewHistory = findViewById<ListView>(R.id.listViewHistory)
                        listViewHistory.visibility = View.VISIBLE
                        val linearCharts = findViewById<LinearLayout>(R.id.linearCharts)
                        linearCharts.visibility = View.GONE
                    }
                    2 -> {
                        scrollViewInfo.visibility = View.GONE
                        val listViewHistory = findViewById<ListView>(R.id.listViewHistory)
                        listViewHistory.visibility = View.GONE
                        val linearCharts = findViewById<LinearLayout>(R.id.linearCharts)
                        linearCharts.visibility = View.VISIBLE
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Przesyłka wysłana, ale jeszcze nieodebrana: bez zakładek historii i wykresów
        if (parcel?.send == true) {
            if (!parcel!!.received) {
                // Removing index 1 twice drops both later tabs, because after the first removal
                // the former third tab moves to index 1. Only position 0 remains, so the
                // listener's other branches can no longer be reached.
                tabLayoutReport.removeTabAt(1)
                tabLayoutReport.removeTabAt(1)
            }
        }
        val buttonReportSend = findViewById<Button>(R.id.buttonReportSend)
        buttonReportSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Does nothing while parcel is null; readings may be null when no data was loaded.
                parcel?.let { sendReport(repository, it, readings) }
            }
        })
        val buttonReportPrint = findViewById<Button>(R.id.buttonReportPrint)
        buttonReportPrint.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Unlike the send action, printing is given no readings list.
                parcel?.let { printReport(repository, it) }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow shown by the action bar settings in onCreate closes the screen through
            // the finish override below.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Animacja wyskakiwania okna
    override fun finish() {
        super.finish()
        // Called after super.finish() so that every exit through finish, including the up arrow,
        // plays this animation pair.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }
}
