/*
 * Shows a list of parcels, one row per Parcel. Rows are recycled: each keeps a ViewHolder in its
 * tag, so the layout is inflated and its views looked up only once per row. refreshData swaps in a
 * new list and tells the list view to redraw, which runs getCount and getView again. The remove
 * button carries its row's current Parcel in its tag, so the one click listener set when the row
 * is made always reports the parcel the row now shows.
 */
package pl.draterel.parcellogger.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.model.Parcel

class ReportsAdapter(
    private var dataset: ArrayList<Parcel>?,
    private val reportListener: ReportListener?
) : BaseAdapter() {

    /**
     * Formats times to the minute, using the default locale and time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    interface ReportListener {
        fun onParcelRemove(parcel: Parcel)
    }

    override fun getCount(): Int {
        // A null list counts as empty, so no rows are drawn.
        return if (dataset != null) dataset!!.size else 0
    }

    /**
     * Expects 0 <= position < getCount(); a null list throws here.
     */
    override fun getItem(position: Int): Parcel {
        return dataset!![position]
    }

    fun refreshData(dataset: ArrayList<Parcel>?) {
        this.dataset = dataset
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var rowView = convertView
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.context).inflate(R.layout.item_report, parent, false)
            holder = ViewHolder()
            holder.container = rowView
            holder.textViewDeviceName = rowView.findViewById(R.id.textViewDeviceName)
            holder.textViewDeviceSN = rowView.findViewById(R.id.textViewDeviceSN)
            holder.buttonRemoveAdd = rowView.findViewById(R.id.buttonRemoveDevice)
            holder.imageViewChecked = rowView.findViewById(R.id.imageViewChecked)
            // The listener is attached once per inflated row and reads the button's tag only at
            // click time, so it follows the rebinding done below.
            holder.buttonRemoveAdd!!.setOnClickListener { v ->
                if (reportListener != null) {
                    reportListener.onParcelRemove(v.tag as Parcel)
                }
            }
            rowView.tag = holder
        } else {
            holder = rowView.tag as ViewHolder
        }
        val parcel = getItem(position)
        // The tag must be set on every bind, because a recycled row still holds the tag of the
        // parcel it showed before.
        holder.buttonRemoveAdd!!.tag = parcel
        holder.textViewDeviceName!!.text = parcel.name
        // Both branches set the background and the button, because a recycled row may still have
        // another parcel's gray look.
        if (parcel.hidden) {
            holder.container!!.setBackgroundColor(rowView.context.resources.getColor(R.color.semi_gray))
            holder.buttonRemoveAdd!!.visibility = View.GONE
        } else {
            holder.container!!.background = null
            holder.buttonRemoveAdd!!.visibility = View.VISIBLE
        }
        // A sent parcel shows its creation time; any other shows its receipt time. Both values are
        // epoch milliseconds passed to Date.
        val date = if (parcel.send) {
            dateFormat.format(Date(parcel.createdAt))
        } else {
            dateFormat.format(Date(parcel.receivedAt))
        }
        val mask = "SN: %d\n%s"
        // For example, deviceId 42 gives "SN: 42" on the first line and the formatted date on the
        // second.
        val address = String.format(mask, parcel.deviceId, date)
        holder.textViewDeviceSN!!.text = address
        return rowView
    }

    class ViewHolder {
        var container: View? = null
        var textViewDeviceName: TextView? = null
        var textViewDeviceSN: TextView? = null
        var buttonRemoveAdd: Button? = null
        var imageViewChecked: View? = null
    }
}
