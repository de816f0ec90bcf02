package pl.draterel.parcellogger.dialogs

/**
 * Listen to user input.
 */
interface DialogListener {
    /**
     * Every callback is a no-op by default, so implementers override only those they handle.
     */
    fun onPositiveClick() {
        // Not implemented is default.
    }

    fun onNeutralClick() {
        // Not implemented is default.
    }

    fun onNegativeClick() {
        // Not implemented is default.
    }

    fun onSelectedItem(index: Int) {
        // Not implemented is default.
    }
}
