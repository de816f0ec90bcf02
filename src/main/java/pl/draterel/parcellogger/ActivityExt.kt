/*
 * Shows Material snackbars on a given root view and starts activities with a fixed slide
 * transition, as extensions on Activity and Context. Each snackbar helper does nothing for a null
 * root view and otherwise colours the message text white. The error variants also paint the
 * background red. The launch helpers build an explicit Intent for the reified type through
 * newIntent, let the caller configure it in the init lambda, start it and then override the
 * pending transition.
 */
package pl.draterel.parcellogger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar

/**
 * This error snackbar stays on screen until dismissed, because LENGTH_INDEFINITE has no timeout.
 * Its action label comes from the ok string resource, and the action runs the given listener.
 */
fun Activity.showErrorStillSnackBar(rootView: View?, message: String, onClickListener: View.OnClickListener) {
    rootView?.let {
        val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_INDEFINITE)
        val view = snackbar.view

        view.setBackgroundColor(Color.RED)
        // snackbar_text is the TextView inside the snackbar layout that holds the message.
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)

        snackbar.setAction(getString(R.string.ok), onClickListener)
        snackbar.show()
    }
}

fun Activity.showErrorSnackBar(rootView: View?, message: String) {
    rootView?.let {
        val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_SHORT)
        val view = snackbar.view

        view.setBackgroundColor(Color.RED)
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        snackbar.show()
    }
}

fun Activity.showSnackBar(rootView: View?, message: String) {
    rootView?.let {
        val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_SHORT)
        val view = snackbar.view
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        snackbar.show()
    }
}

fun Activity.showSnackBarWithAction(rootView: View?, message: String, action: String, onClickListener: View.OnClickListener) {
    rootView?.let {
        val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_SHORT)
        val view = snackbar.view
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        snackbar.setAction(action, onClickListener)
        snackbar.show()
    }
}

fun Activity.closeKeyboard() {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With no focused view, the keyboard is left as it is.
    currentFocus?.let { manager.hideSoftInputFromWindow(it.windowToken, 0) }
}

/**
 * The default requestCode of -1 is negative, so startActivityForResult returns no result and acts
 * like a plain start.
 */
inline fun <reified T : Activity> Activity.launchActivity(requestCode : Int = -1, options: Bundle? = null,
                                                          noinline init: Intent.() -> Unit = {}) {
    val intent = newIntent<T>(this)
    intent.init()
    this.startActivityForResult(intent, requestCode, options)
    // This is called straight after starting the activity so that the transition applies to that
    // launch.
    this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
}

/**
 * After starting, the receiver is cast to Activity so that the same slide transition can be
 * applied.
 */
inline fun <reified T : Activity> Context.launchActivity(options: Bundle? = null,
                                                         noinline init: Intent.() -> Unit = {}) {
    val intent = newIntent<T>(this)
    intent.init()
    startActivity(intent, options)
    (this as Activity).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
}

inline fun <reified T : Any> newIntent(context: Context): Intent = Intent(context, T::class.java)
