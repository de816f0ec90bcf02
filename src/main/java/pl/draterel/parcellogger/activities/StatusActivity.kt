/*
 * Shows an information screen whose text is built from the version name, a fixed build timestamp
 * and the system id, and whose up button leads back. Its finish override adds the closing
 * animation whether the user leaves by the up button or any other way that calls finish.
 */
package pl.draterel.parcellogger.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.common.Utils

class StatusActivity : AppCompatActivity() {

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val textView = findViewById<TextView>(R.id.textViewAppInfo)
        val version = "${Utils.getVersionName(this)} " +
                "(${dateFormat.format(Date(1610547568234L))})"
        // The version text and Utils.getSystemId with flag false are passed as format arguments to
        // the activityAboutContent string.
        textView.text = getString(R.string.activityAboutContent, version, Utils.getSystemId(this, false))
    }

    override fun finish() {
        super.finish()
        // Placed after super.finish so the close animation replaces the default exit transition.
        overridePendingTransition(R.anim.animate_close_exit, R.anim.animate_close_enter)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
