/*
 * Routes dialog clicks to the ListDialogFragment's listener. Kinds 0 and 2 pass the clicked index
 * to onItemClick, and kinds 1 and 3 call onCancel. Any other kind, or a null listener, makes the
 * click do nothing.
 */
package unnamed

import android.content.DialogInterface

class DialogClickListener(private val kind: Int, private val dialogFragment: ListDialogFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        when (kind) {
            0 -> {
                dialogFragment.listener?.onItemClick(i)
            }
            1 -> {
                dialogFragment.listener?.onCancel()
            }
            2 -> {
                dialogFragment.listener?.onItemClick(i)
            }
            3 -> {
                dialogFragment.listener?.onCancel()
            }
        }
    }

}
