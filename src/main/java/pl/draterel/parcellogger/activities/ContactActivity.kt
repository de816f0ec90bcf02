/*
 * Contact screen whose buttons open a web page, an email chooser, a map search or the dialler. All
 * buttons share one click handler that switches on the view id. The six phone buttons fall through
 * to the else branch and supply their number through the view tag.
 */
package pl.draterel.parcellogger.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import pl.draterel.parcellogger.R

class ContactActivity : AppCompatActivity(), View.OnClickListener {
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.hold_activity, R.anim.close_activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contact)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        findViewById<Button>(R.id.button_www).setOnClickListener(this)
        findViewById<Button>(R.id.button_mail).setOnClickListener(this)
        findViewById<Button>(R.id.button_tel1).setOnClickListener(this)
        findViewById<Button>(R.id.button_tel2).setOnClickListener(this)
        findViewById<Button>(R.id.button_tel3).setOnClickListener(this)
        findViewById<Button>(R.id.button_tel4).setOnClickListener(this)
        findViewById<Button>(R.id.button_tel5).setOnClickListener(this)
        findViewById<Button>(R.id.button_tel6).setOnClickListener(this)

        findViewById<ImageButton>(R.id.button_map).setOnClickListener(this)
    }

    /**
     * Holds the tel: URI of the most recently tapped phone button; each tap overwrites it.
     */
    private var lastPhone: String? = null
    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_mail -> {
                // ACTION_SEND with a chooser lets the user pick any mail-capable app; the address
                // goes in EXTRA_EMAIL as a one-element array.
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/html"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@company.example"))
                startActivity(Intent.createChooser(emailIntent, getString(R.string.email_app)))
            }

            R.id.button_www -> {
                // Any exception from parsing or starting the browser is swallowed, so a device
                // without a browser ignores the tap.
                try {
                    val uri = Uri.parse("http://www.company.example")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (exception: Exception) {
                    // ignored
                }
            }

            R.id.button_map -> {
                val gmmIntentUri = Uri.parse("geo:0.000000, 0.000000?q=company")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                // Restricting the intent to one map app's package makes resolveActivity return
                // null when that app is absent, which shows the install toast instead of crashing.
                mapIntent.setPackage("com.google.android.apps.maps")
                if (mapIntent.resolveActivity(packageManager) != null) {
                    startActivity(mapIntent)
                } else {
                    Toast.makeText(this, getString(R.string.install_map_app), Toast.LENGTH_LONG).show()
                }
            }

            else -> {
                // phone buttons carry the number in their tag
                lastPhone = "tel:%s".format(view.tag as String)
                // The tag cast above requires each phone button's tag to be a String; a tag of
                // "123" yields "tel:123".
                val uri = if (lastPhone != null) Uri.parse(lastPhone) else null
                // Like the web button, a device with no app that handles it leaves the tap doing
                // nothing.
                try {
                    // ACTION_VIEW on a tel: URI opens the dialler with the number filled in,
                    // without placing the call.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (exception: ActivityNotFoundException) {
                    // ignored
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
