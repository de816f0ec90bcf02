/*
 * Builds an AlertDialog titled with the message that lists the strings, drawn by IconListAdapter
 * when icons are given and as plain items otherwise, with a cancel button; each click goes to a
 * DialogClickListener holding a kind number and this fragment.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Silences the lint check against fragments whose arguments come through a constructor rather than
 * a default one.
 */
@SuppressLint("ValidFragment")
class ListDialogFragment(val listener: ChoiceListener?, private var message: String, private var cancelButtonText: String, private val data: Array<String>, private val icons: Array<Drawable>?) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment is not attached to an activity when the dialog is built.
        val builder = AlertDialog.Builder(activity!!)
        // Kinds 0 and 1 mark the icon list and 2 and 3 the plain list. DialogClickListener treats
        // even kinds as item clicks and odd kinds as cancel.
        if (icons != null) {
            builder.setTitle(message)
            builder.setAdapter(IconListAdapter(data, icons), DialogClickListener(0, this))
            builder.setNegativeButton(cancelButtonText,
                DialogClickListener(1, this)
            )
        } else {
            builder.setTitle(message)
            builder.setItems(data,
                DialogClickListener(2, this)
            )
            builder.setNegativeButton(cancelButtonText,
                DialogClickListener(3, this)
            )
        }
        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
