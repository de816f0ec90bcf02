/*
 * Receives text entered in a dialog, as CommentDialog passes it after trimming.
 */
package pl.draterel.parcellogger.dialogs

interface InputTextDialogListener {
    fun onInputTextDialogSet(text: String)
}
