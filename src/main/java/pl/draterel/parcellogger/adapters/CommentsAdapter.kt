/*
 * Supplies ListView rows for a list of parcel comments, each showing a formatted creation time and
 * the comment text. The whole list is swapped through refreshData, which tells the list to redraw.
 * getView inflates item_comment only when no recycled row is given, and otherwise reuses the
 * ViewHolder stored in the row's tag.
 */
package pl.draterel.parcellogger.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.ArrayList
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.model.ParcelComment

class CommentsAdapter(dataset: ArrayList<ParcelComment>?) : BaseAdapter() {

    /**
     * One formatter serves every row; it prints year, month and day separated by slashes, then
     * hours in 24-hour form and minutes.
     */
    val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

    var dataset: ArrayList<ParcelComment>? = arrayListOf()

    /**
     * A null list becomes an empty one, so getCount and getItem always see a non-null dataset.
     */
    init {
        this.dataset = dataset ?: arrayListOf()
    }

    class ViewHolder {
        var textViewCommentDate: TextView? = null
        var textViewCommentDetail: TextView? = null
    }

    fun refreshData(dataset: ArrayList<ParcelComment>?){
        this.dataset = dataset ?: arrayListOf()
        notifyDataSetChanged()
    }

    override fun getCount() = dataset!!.size

    override fun getItem(position: Int): ParcelComment = dataset!!.get(position)

    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        var view: View

        if (convertView == null) {
            view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_comment, parent, false)

            holder = ViewHolder().apply {
                textViewCommentDate = view.findViewById(R.id.textViewCommentDate)
                textViewCommentDetail = view.findViewById(R.id.textViewCommentDetail)
            }

            // Keeping the holder in the tag lets the else branch recover the child views without
            // searching the layout again.
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val comment: ParcelComment = getItem(position)

        holder.textViewCommentDate?.text = simpleDateFormat.format(comment.createdAt)
        holder.textViewCommentDetail?.text = comment.text

        return view
    }
}
