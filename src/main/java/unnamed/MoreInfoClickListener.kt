package unnamed

import android.content.Intent
import android.view.View
import pl.draterel.parcellogger.activities.CommentsActivity
import pl.draterel.parcellogger.activities.ParcelReportActivity

/**
 * The report's "show comments" button: opens the comments of the report's parcel.
 */
class MoreInfoClickListener(private val activity: ParcelReportActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(activity, CommentsActivity::class.java)
        intent.putExtra("parcelId", activity.intent.getIntExtra("parcelId", 0))
        activity.startActivity(intent)
    }
}
