/*
 * Lists devices as rows that show a name, a serial, the temperature, an optional humidity and the
 * battery level. A press on a row's button is forwarded to the DeviceListener given at
 * construction. Each row also asks ParcelManager whether that device's parcel has been read, and
 * the answer sets a check mark and the button's label. refreshData swaps the device list and
 * triggers a redraw, and rows are recycled with a ViewHolder in the view tag.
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

class ReceiveAdapter(context: Context?, dataset: ArrayList<LBDevice>?, private val deviceListener: DeviceListener?) : BaseAdapter() {

    private var dataset: ArrayList<LBDevice>? = arrayListOf()
    private var batteryText: String? = null

    init {
        this.dataset = dataset ?: arrayListOf()
        // The battery label is resolved once here from the given context and is placed before the
        // percentage in every row.
        batteryText = context?.getString(R.string.battery_level)
    }

    class ViewHolder {
        var textViewDeviceName: TextView? = null
        var textViewDeviceSN: TextView? = null
        var buttonRemoveAdd: Button? = null
        var imageViewChecked: View? = null
    }

    fun refreshData(dataset: ArrayList<LBDevice>?){
        this.dataset = dataset ?: arrayListOf()
        notifyDataSetChanged()
    }

    override fun getCount() = dataset!!.size

    override fun getItem(position: Int): LBDevice = dataset!!.get(position)

    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        var view: View

        if (convertView == null) {
            view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_device, parent, false)

            holder = ViewHolder().apply {
                textViewDeviceName = view.findViewById(R.id.textViewDeviceName)
                textViewDeviceSN = view.findViewById(R.id.textViewDeviceSN)
                buttonRemoveAdd = view.findViewById(R.id.buttonRemoveDevice)
                imageViewChecked = view.findViewById(R.id.imageViewChecked)
                // The listener is attached only when a row is inflated, so it cannot hold a fixed
                // device. Instead it reads whichever device getView last bound to the button,
                // which stays right after the row is recycled.
                buttonRemoveAdd!!.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        deviceListener?.onDeviceAction(v!!.tag as LBDevice)
                    }

                })
            }

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val device: LBDevice = getItem(position)

        holder.textViewDeviceName?.text = device.getDeviceName()
        // Type 1 devices get an extra humidity figure rounded to a whole percent. For example,
        // deviceId 42, humidity 55.6 and battery 80 give the line SN: 42, then the temperature in
        // its string form with °C and 56%, then the battery label with 80%.
        if (device.deviceType == 1)
            holder.textViewDeviceSN!!.text = String.format("SN: %d\n%s°C  %.0f%%\n%s %d%%", device.deviceId, device.temperature, device.humidity, batteryText, device.battery)
        else
            holder.textViewDeviceSN!!.text = String.format("SN: %d\n%s°C\n%s %d%%", device.deviceId, device.temperature, batteryText, device.battery)

        // The button's click listener reads the device from this tag
        holder.buttonRemoveAdd!!.tag = device

        view.context.let {
            // Both branches set the visibility and the label, so a recycled row drops the state of
            // the device it showed before.
            if (ParcelManager.getInstance(it).isParcelRead(device.deviceId)) {
                holder.imageViewChecked!!.visibility = View.VISIBLE
                holder.buttonRemoveAdd!!.setText(R.string.report_title)
            } else {
                holder.imageViewChecked!!.visibility = View.GONE
                holder.buttonRemoveAdd!!.setText(R.string.receive)
            }
        }

        return view
    }

    /**
     * Implemented by the host to react when a row's button is pressed; it receives the device
     * bound to that row.
     */
    interface DeviceListener {

        fun onDeviceAction(device: LBDevice)
    }

}
