/*
 * Adapts a list of DataRecord entries for a list view. Each row shows a date, a temperature and,
 * when present, a humidity, and any value outside the configured limits is drawn in red. Row
 * widgets are looked up once and cached in a ViewHolder stored in the row's tag, so recycled rows
 * reuse them. The dataset is a public property and must be non-null whenever the list queries the
 * adapter.
 */
package unnamed

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date

class HistoryAdapter(
    var dataset: ArrayList<DataRecord>?,
    private val minTemp: Float,
    private val maxTemp: Float,
    private val minHumidity: Float,
    private val maxHumidity: Float
) : BaseAdapter() {
    private class ViewHolder {
        var dateView: TextView? = null
        var tempView: TextView? = null
        var humidityView: TextView? = null
    }

    @SuppressLint("SimpleDateFormat")
    private val dateFormat: SimpleDateFormat
    override fun getCount(): Int {
        return dataset!!.size
    }

    override fun getItem(position: Int): Any {
        return dataset!![position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    @SuppressLint("DefaultLocale")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            val inflater = LayoutInflater.from(parent.context)
            view = inflater.inflate(R.layout.list_item_dev_history, parent, false)
            holder = ViewHolder()
            holder.dateView = view.findViewById(R.id.list_item_history_date)
            holder.tempView = view.findViewById(R.id.list_item_history_temp)
            holder.humidityView = view.findViewById(R.id.list_item_history_humidity)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        //Date
        val record = dataset!![position]
        // The timestamp is taken as seconds: 90 becomes Date(90000), which is then formatted in
        // the device's default time zone.
        holder.dateView?.text = dateFormat.format(Date(record.timestamp * 1000L))

        //Temperature
        holder.tempView?.text = String.format("%.1f°C", record.temperature)
        // Both limits count as in range: with minTemp 2 and maxTemp 8, a reading of 8.0 stays
        // black and 8.1 turns red.
        if (record.temperature > maxTemp || record.temperature < minTemp) {
            holder.tempView?.setTextColor(Color.RED)
        } else {
            holder.tempView?.setTextColor(Color.BLACK)
        }

        //Humidity
        if (record.hasHumidity) {
            holder.humidityView?.text = String.format("%.1f%%", record.humidity)
            if (record.humidity > maxHumidity || record.humidity < minHumidity) {
                holder.humidityView?.setTextColor(Color.RED)
            } else {
                holder.humidityView?.setTextColor(Color.BLACK)
            }
        } else {
            // Without humidity the text is cleared, so a recycled row shows no stale value.
            holder.humidityView?.text = ""
        }
        return view
    }

    init {
        dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
    }
}
