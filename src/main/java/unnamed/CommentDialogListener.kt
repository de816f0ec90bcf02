package unnamed

import pl.draterel.parcellogger.activities.ReceiveParcelActivity
import pl.draterel.parcellogger.dialogs.InputTextDialogListener
import pl.draterel.parcellogger.model.ParcelComment

/**
 * Stores the comment typed in the comment dialog for the parcel on the screen; an empty one is
 * dropped.
 */
class CommentDialogListener(private val activity: ReceiveParcelActivity) : InputTextDialogListener {
    override fun onInputTextDialogSet(text: String) {
        val parcel = activity.currentParcel ?: return
        if (text.isEmpty()) return
        activity.parcelRepository!!.addParcelComment(ParcelComment(0, System.currentTimeMillis(), parcel.id, text))
    }
}
