package unnamed

import android.view.View
import pl.draterel.parcellogger.activities.ReceiveParcelActivity

/**
 * The comments row's button on the receive screen: opens the comment dialog.
 */
class ShowCommentsClickListener(private val activity: ReceiveParcelActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        ReceiveParcelActivity.showCommentDialog(activity)
    }
}
