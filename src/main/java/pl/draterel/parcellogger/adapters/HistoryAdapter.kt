/*
 * Renders stored readings as ListView rows with a time, a temperature and an optional humidity.
 * Each value is red when it falls outside the bounds given to the constructor and black otherwise.
 * The bounds stay fixed for the adapter's life, while refreshData swaps the readings and asks the
 * list to redraw. Rows are recycled through a ViewHolder kept in the view tag.
 */
package pl.draterel.parcellogger.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.model.Data

/**
 * alarmLow and alarmHigh bound the temperature, and humLow and humHigh bound the humidity. The
 * checks use strict comparisons, so a value exactly equal to a bound counts as in range.
 */
class HistoryAdapter(private var dataset: ArrayList<Data>?,
                     private val alarmLow: Float,
                     private val alarmHigh: Float,
                     private val humLow: Float,
                     private val humHigh: Float) : BaseAdapter() {

    private val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

    class ViewHolder {
        var textViewHistoryDate: TextView? = null
        var textViewHistoryValue: TextView? = null
        var textViewHistoryValue2: TextView? = null
    }

    fun refreshData(dataset: ArrayList<Data>){
        this.dataset = dataset
        notifyDataSetChanged()
    }

    override fun getCount() = dataset!!.size

    override fun getItem(position: Int): Data = dataset!!.get(position)

    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        var view: View

        if (convertView == null) {
            view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_history, parent, false)

            holder = ViewHolder().apply {
                textViewHistoryDate = view.findViewById(R.id.textViewHistoryDate)
                textViewHistoryValue = view.findViewById(R.id.textViewHistoryValue)
                textViewHistoryValue2 = view.findViewById(R.id.textViewHistoryValue2)
            }

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val data: Data = getItem(position)

        // The timestamp is multiplied by 1000 to turn seconds into the milliseconds Date expects;
        // for example, 60 becomes 60,000.
        holder.textViewHistoryDate?.text = simpleDateFormat.format(Date(data.timestamp * 1000L))

        // One decimal place is shown, so 21.46 becomes 21.5°C; the decimal separator follows the
        // default locale.
        holder.textViewHistoryValue?.text = String.format("%.1f°C", data.temperature)
        // Both colors are set so a recycled row never keeps the red of an earlier reading. With
        // alarmHigh at 8.0, a reading of 8.4 shows red and 8.0 stays black.
        if (data.temperature > alarmHigh || data.temperature < alarmLow)
            holder.textViewHistoryValue?.setTextColor(Color.RED)
        else
            holder.textViewHistoryValue?.setTextColor(Color.BLACK)

        // Rows without humidity get an empty second field, so old text from a recycled row never
        // shows. Its color is left as it was, but nothing is visible.
        if (data.hasHumidity) {
            holder.textViewHistoryValue2?.text = String.format("%.1f%%", data.humidity)
            if (data.humidity > humHigh || data.humidity < humLow)
                holder.textViewHistoryValue2?.setTextColor(Color.RED)
            else
                holder.textViewHistoryValue2?.setTextColor(Color.BLACK)
        } else {
            holder.textViewHistoryValue2?.text = ""
        }

        return view
    }

}
