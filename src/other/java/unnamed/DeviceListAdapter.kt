/*
 * Feeds a list view with one row per SessionInfo, reusing row views through a ViewHolder kept in
 * each view's tag. Each bind writes the session's fields into the details text and asks
 * ParcelRepository's selectedIds whether to show the check mark and which button label to use.
 * Button clicks hand that row's SessionInfo to the optional listener.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

class DeviceListAdapter(
    context: Context,
    dataset: ArrayList<SessionInfo>?,
    val listener: OnDeviceClickListener?
) : BaseAdapter() {
    /**
     * Must stay non-null, because getCount, getItem and getView all dereference it with !!. Assign
     * an empty list instead of null.
     */
    var dataset: ArrayList<SessionInfo>?
    val unitsLabel: String

    init {
        // A null constructor list becomes an empty one, so the adapter starts with zero rows
        // instead of failing.
        this.dataset = dataset ?: ArrayList()
        this.unitsLabel = context.getString(R.string.temperature_short)
    }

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
        val holder: ViewHolder

        val view: View
        // Only new rows inflate the layout and look up their children. Recycled rows reuse the
        // holder stored in their tag, which avoids repeating the findViewById calls.
        if (convertView == null) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.device_row_item, parent, false)
            holder = ViewHolder()
            holder.nameView = view.findViewById(R.id.device_name)
            holder.detailsView = view.findViewById(R.id.device_details)
            holder.actionButton = view.findViewById(R.id.button)
            holder.imageViewChecked = view.findViewById(R.id.imageViewChecked)

            // The listener is attached once per inflated row. It reads the SessionInfo from the
            // button's tag rather than capturing one, and that tag is rewritten on every bind
            // below, so a recycled row reports its current item.
            holder.actionButton!!.setOnClickListener { v ->
                if (listener != null) {
                    listener.onDeviceClick(v.tag as SessionInfo)
                }
            }

            holder.actionButton!!.setText(R.string.action_connect)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val info = dataset!![position]

        holder.nameView!!.text = info.baseName

        // Status 1 adds posY as a whole-number percentage: with %.0f, 45.6 becomes 46%. posY must
        // therefore be a floating-point value.
        if (info.sessionStatus == 1) {
            holder.detailsView!!.text = String.format(
                "SN: %d\n%s°C  %.0f%%\n%s %d%%",
                info.sessionId, info.posX, info.posY,
                unitsLabel, info.pageCount
            )
        } else {
            holder.detailsView!!.text = String.format(
                "SN: %d\n%s°C\n%s% d%%",
                info.sessionId, info.posX,
                unitsLabel, info.pageCount
            )
        }

        holder.actionButton!!.tag = info

        val repository = ParcelRepository.getInstance(view.context)

        // Both branches set the check mark and the label, because a recycled row may still show
        // the other state from its previous item.
        if (repository.selectedIds.get(info.sessionId)) {
            holder.imageViewChecked!!.setVisibility(View.VISIBLE)
            holder.actionButton!!.setText(R.string.action_disconnect)
        } else {
            holder.imageViewChecked!!.setVisibility(View.GONE)
            holder.actionButton!!.setText(R.string.action_connect)
        }

        return view
    }

    class ViewHolder {
        var nameView: TextView? = null
        var detailsView: TextView? = null
        var actionButton: Button? = null
        var imageViewChecked: View? = null
    }

    interface OnDeviceClickListener {
        fun onDeviceClick(device: SessionInfo?)
    }
}
