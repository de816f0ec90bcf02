/*
 * Provides the Fragment counterparts of the Activity snackbar and keyboard helpers, without the
 * indefinite error variant. Each snackbar helper does nothing for a null root view. Otherwise it
 * shows a short snackbar with white message text, plus a red background for errors or an action
 * that runs the given listener.
 */
package pl.draterel.parcellogger

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

fun Fragment.showErrorSnackBar(rootView: View?, message: String) {
    rootView?.let {
        val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_SHORT)
        val view = snackbar.view

        view.setBackgroundColor(Color.RED)
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        snackbar.show()
    }
}

fun Fragment.showSnackBar(rootView: View?, message: String) {
    rootView?.let {
        val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_SHORT)
        val view = snackbar.view
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        snackbar.show()
    }
}

fun Fragment.showSnackBarWithAction(rootView: View?, message: String, action: String, onClickListener: View.OnClickListener) {
    rootView?.let {
        val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_SHORT)
        val view = snackbar.view
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        // Tapping the action runs the listener and dismisses the snackbar.
        snackbar.setAction(action, onClickListener)
        snackbar.show()
    }
}

fun Fragment.closeKeyboard() {
    // Both the input method service and the focused view come from the host activity the fragment
    // is attached to.
    val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    activity?.currentFocus?.let { manager.hideSoftInputFromWindow(it.windowToken, 0) }
}
