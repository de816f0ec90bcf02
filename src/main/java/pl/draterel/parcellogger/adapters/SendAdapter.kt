/*
 * Shows a list of LBDevice entries, each with an action button, and recycles rows through a
 * ViewHolder kept in the row's tag. The constructor and refreshData replace a null list with an
 * empty one, so getCount can unwrap it. On every bind, ParcelManager is asked whether a parcel is
 * set up for the device's id. The answer switches the checkmark on or off and changes the button
 * label between edit and give. A click passes the device stored in the button's tag to the
 * DeviceListener.
 */
package pl.draterel.parcellogger.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

import java.util.ArrayList

import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.model.LBDevice

class SendAdapter(
    context: Context?,
    dataset: ArrayList<LBDevice>?,
    private val deviceListener: DeviceListener?
) : BaseAdapter() {

    private var dataset: ArrayList<LBDevice>? = dataset
    private val batteryText: String?

    interface DeviceListener {
        fun onDeviceAction(device: LBDevice)
    }

    init {
        // Makes sure the list is non-null, which getCount and getItem rely on.
        if (dataset == null) this.dataset = ArrayList()
        // The battery label is read once; with no context it stays null, and the format then
        // prints "null".
        batteryText = context?.getString(R.string.battery_level)
    }

    fun setDataset(dataset: ArrayList<LBDevice>?) {
        // Unlike refreshData, this stores the list as given, null included, and does not ask the
        // list to redraw.
        this.dataset = dataset
    }

    fun getDataset(): ArrayList<LBDevice>? {
        return dataset
    }

    fun refreshData(dataset: ArrayList<LBDevice>?) {
        this.dataset = dataset
        if (this.dataset == null) this.dataset = ArrayList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return dataset!!.size
    }

    override fun getItem(position: Int): LBDevice {
        return dataset!![position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var rowView = convertView
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
            holder = ViewHolder()
            holder.textViewDeviceName = rowView.findViewById(R.id.textViewDeviceName)
            holder.textViewDeviceSN = rowView.findViewById(R.id.textViewDeviceSN)
            holder.buttonRemoveAdd = rowView.findViewById(R.id.buttonRemoveDevice)
            holder.imageViewChecked = rowView.findViewById(R.id.imageViewChecked)
            // The listener is attached once per inflated row and reads the tag set on each bind,
            // so it acts on the device the row shows now.
            holder.buttonRemoveAdd!!.setOnClickListener { v -> if (deviceListener != null) deviceListener.onDeviceAction(v.tag as LBDevice) }
            holder.buttonRemoveAdd!!.setText(R.string.give)
            rowView.tag = holder
        } else holder = rowView.tag as ViewHolder
        val device = getItem(position)
        holder.textViewDeviceName!!.text = device.getDeviceName()
        // Type 1 devices also show humidity, rounded by %.0f; for example 45.6 is shown as "46%".
        // All other types show only temperature and battery.
        if (device.deviceType == 1) {
            val mask = "SN: %d\n" +
                    "%s°C  %.0f%%\n%s %d%%"
            val address = String.format(mask, device.deviceId, device.temperature, device.humidity, batteryText, device.battery)
            holder.textViewDeviceSN!!.text = address
        } else {
            val mask = "SN: %d\n" +
                    "%s°C\n%s% d%%"
            val address = String.format(mask, device.deviceId, device.temperature, batteryText, device.battery)
            holder.textViewDeviceSN!!.text = address
        }
        // The tag is reset on each bind, because a recycled row still holds the previous device.
        holder.buttonRemoveAdd!!.tag = device
        // The lookup runs on every bind for the device's id. The label set when the row was
        // inflated is always overwritten here.
        if (ParcelManager.getInstance(rowView.context).isParcelConfigured(device.deviceId)) {
            holder.imageViewChecked!!.visibility = View.VISIBLE
            holder.buttonRemoveAdd!!.setText(R.string.edit)
        } else {
            holder.imageViewChecked!!.visibility = View.GONE
            holder.buttonRemoveAdd!!.setText(R.string.give)
        }
        return rowView
    }

    class ViewHolder {
        var textViewDeviceName: TextView? = null
        var textViewDeviceSN: TextView? = null
        var buttonRemoveAdd: Button? = null
        var imageViewChecked: View? = null
    }
}
