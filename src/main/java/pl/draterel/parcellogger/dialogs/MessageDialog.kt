package pl.draterel.parcellogger.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Alert dialog to display a message.
 *
 * @property message The main text to be displayed.
 * @property negativeButtonText Text to be displayed on the left button in
 *           the dialog.
 * @property positiveButtonText Text to be displayed on the right button in
 *           the dialog.
 */
class MessageDialog(
    private var listener: DialogListener?,
    private var message: String?,
    private var negativeButtonText: String?,
    private var positiveButtonText: String?,
    private var neutralButtonText: String? = null
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity!!
        val dialogBuilder = AlertDialog.Builder(context)
        // Back press and outside taps do not cancel the dialog.
        dialogBuilder.setCancelable(false)
        // Negative and neutral buttons are added only when their text is non-null. The positive
        // listener is always registered.
        negativeButtonText?.also {
            dialogBuilder.setNegativeButton(it) { _, _ ->
                listener?.onNegativeClick()
            }
        }
        neutralButtonText?.also {
            dialogBuilder.setNeutralButton(it) { _, _ ->
                listener?.onNeutralClick()
            }
        }
        dialogBuilder.setMessage(message)
            .setPositiveButton(positiveButtonText) { _, _ ->
                listener?.onPositiveClick()
            }
        return dialogBuilder.create()
    }

    /**
     * Called when a dialog is cancelled. Calls [DialogListener.onNeutralClick]
     * listener.
     */
    override fun onCancel(dialog: DialogInterface) {
        // A cancel reports onNeutralClick, the same callback as the neutral button, so a listener
        // cannot tell the two apart.
        super.onCancel(dialog)
        listener?.onNeutralClick()
    }
}
