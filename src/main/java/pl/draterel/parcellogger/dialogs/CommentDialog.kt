/*
 * Asks for a free-text comment in a dialog that cannot be cancelled, built around the
 * dialog_comment layout. When the positive button is pressed, the entered text goes to the
 * listener. The negative button is added only when its text is non-null, and it closes the dialog
 * without calling the listener.
 */
package pl.draterel.parcellogger.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pl.draterel.parcellogger.R

class CommentDialog(
    private var message: String,
    private var negativeButtonText: String?,
    private var positiveButtonText: String?  = null,
    private var listener: InputTextDialogListener
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity!!
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setMessage(message)
        dialogBuilder.setCancelable(false)
        negativeButtonText?.also {
            dialogBuilder.setNegativeButton(it) { _, _ -> }
        }
        val view = View.inflate(activity, R.layout.dialog_comment, null)
        val editText = view.findViewById<EditText>(R.id.editTextParcelComment)
        dialogBuilder.setView(view)
        // The text is trimmed first, so input made only of whitespace arrives as an empty string.
        dialogBuilder.setPositiveButton(positiveButtonText) { _, _ ->
            listener.onInputTextDialogSet(editText.text.toString().trim())
        }
        return dialogBuilder.create()
    }
}
