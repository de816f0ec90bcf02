/*
 * Shows a list of choices titled with message and reports the tapped position, or a press of the
 * cancel button, to the listener. When icons are given, each row comes from IntentAdapter, which
 * pairs a name with the icon at the same index. Otherwise the builder's plain item list shows
 * data. Both branches add the same cancel button, which calls onNeutralClick.
 */
package pl.draterel.parcellogger.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ChoiceDialog(
    private val listener: DialogListener?,
    var message: String,
    var cancelButtonText: String,
    private val data: Array<String>,
    private val icons: Array<Drawable>?
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity!!
        val dialogBuilder = AlertDialog.Builder(context)
        // IntentAdapter takes its row count from data but reads icons by the same position, so
        // icons needs at least as many entries as data.
        if (icons != null) {
            dialogBuilder.setTitle(message)
                .setAdapter(
                    IntentAdapter(data, icons),
                    DialogInterface.OnClickListener { _, i ->
                        listener?.onSelectedItem(i)
                    })
                .setNegativeButton(cancelButtonText) { _, _ ->
                    listener?.onNeutralClick()
                }
        } else {
            dialogBuilder.setTitle(message)
                .setItems(data) { _, i ->
                    listener?.onSelectedItem(i)
                }
                .setNegativeButton(cancelButtonText) { _, _ ->
                    listener?.onNeutralClick()
                }
        }
        return dialogBuilder.create()
    }
}
