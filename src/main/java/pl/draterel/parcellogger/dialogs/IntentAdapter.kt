/*
 * Supplies the rows with an icon and a name that ChoiceDialog shows when icons are given,
 * inflating item_intent for each row. A new row stores a ViewHolder in its tag, holding its text
 * view and image view. A recycled convertView reuses that holder, skipping the lookups, and only
 * gets new content. The row count follows names alone.
 */
package pl.draterel.parcellogger.dialogs

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import pl.draterel.parcellogger.R

class IntentAdapter(
    private val names: Array<String>,
    private val icons: Array<Drawable>
) : BaseAdapter() {
    class ViewHolder {
        var imageView: ImageView? = null
        var textView: TextView? = null
    }

    override fun getCount() = names.size

    /**
     * Items carry no data object and no distinct id, because the dialog's click listener uses only
     * the position.
     */
    override fun getItem(pos: Int) = null

    override fun getItemId(pos: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView:View
        val holder: ViewHolder
        if (convertView == null) {
            rowView = LayoutInflater.from(parent.context).inflate(R.layout.item_intent, parent, false)
            holder = ViewHolder().apply {
                textView = rowView.findViewById(R.id.textView)
                imageView = rowView.findViewById(R.id.imageView)
            }
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ViewHolder
        }
        holder.textView!!.text = names[position]
        holder.imageView!!.setImageDrawable(icons[position])
        return rowView
    }
}
